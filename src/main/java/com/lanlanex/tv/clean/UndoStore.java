package com.lanlanex.tv.clean;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class UndoStore {
    private UndoStore() {}

    private static final String UNDO_FILE = "clean_undo.txt";
    private static final String LEGACY_BACKUP = "clean_backup.json";

    public static UndoRecord load(Context context) {
        try {
            File file = new File(context.getFilesDir(), UNDO_FILE);
            // The current file takes precedence. The legacy backup is read only when the current
            // file is absent.
            if (!file.exists()) {
                // Fall back to the legacy backup; the next save removes it.
                file = new File(context.getFilesDir(), LEGACY_BACKUP);
            }
            if (!file.exists()) return new UndoRecord();
            String raw = new String(Files.readAllBytes(
                    file.toPath()), StandardCharsets.UTF_8);
            return UndoRecord.parse(raw);
        } catch (Exception gone) {
            return new UndoRecord();
        }
    }

    /** Use a same-directory atomic replacement. An interrupted write must leave
     * either the previous recovery record or the new one, never an empty file. */
    public static void save(Context context, UndoRecord record) throws Exception {
        File target = new File(context.getFilesDir(), UNDO_FILE);
        // An empty record deletes the file instead of writing one.
        if (record.isEmpty()) {
            target.delete();
        } else {
            // The temporary file sits in the same directory so the move can be atomic. A leftover
            // one from an earlier failure is overwritten.
            File temporary = new File(context.getFilesDir(), UNDO_FILE + ".tmp");
            Files.write(temporary.toPath(),
                    record.serialize().getBytes(StandardCharsets.UTF_8));
            // If the atomic move fails, this throws before the legacy backup is deleted.
            Files.move(temporary.toPath(), target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        }
        // The legacy backup is no longer needed once the current state is saved.
        new File(context.getFilesDir(), LEGACY_BACKUP).delete();
    }
}
