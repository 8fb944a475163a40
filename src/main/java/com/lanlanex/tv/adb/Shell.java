package com.lanlanex.tv.adb;

/** Something that can run a shell command and return its output. */
public interface Shell {
    /**
     * Returns the command's whole output. AdbConnection blocks until the stream closes.
     */
    String run(String command) throws AdbException;
}
