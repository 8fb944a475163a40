package com.lanlanex.tv.adb;

/** Thrown for any ADB protocol or usage error. */
public class AdbException extends Exception {
    /**
     * NotAuthorized extends this, so a single catch also covers a refused key.
     */
    public AdbException(String msg) { super(msg); }
    public AdbException(String msg, Throwable cause) { super(msg, cause); }
}
