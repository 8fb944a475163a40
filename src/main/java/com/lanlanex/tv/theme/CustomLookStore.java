/*
 * Keeps a user-made look in the app's files under "look": the look's code as look.json, an
 * installed picture.jpg and a staged draft.jpg. keepDraft crops an uploaded photo to 16:9, stores
 * it as the draft and returns a palette sampled from that crop. save moves the draft into place
 * and writes the JSON last. theme() builds a Theme from the stored look merged with its base
 * theme. Every public method except the two path getters is synchronized on the class and shares
 * the cached theme and the read flag. save and delete clear the flag so the next theme() call
 * reads the disk again.
 */
package com.lanlanex.tv.theme;

import android.content.Context;
import android.graphics.Bitmap;

import com.lanlanex.tv.family.Photos;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class CustomLookStore {
    private static final String DIR = "look";
    private static final String CODE = "look.json";
    private static final String PICTURE = "picture.jpg";
    private static final String DRAFT = "draft.jpg";
    private static final int WIDTH = 1920;
    private static final int HEIGHT = 1080;

    private static Theme cached;
    /**
     * cached may be null when no look exists, so this flag tells "already read, none found" from
     * "not read yet".
     */
    private static boolean read;

    private CustomLookStore() {
    }

    private static File dir(Context context) {
        File dir = new File(context.getFilesDir(), DIR);
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    public static File picture(Context context) {
        return new File(dir(context), PICTURE);
    }

    public static File draft(Context context) {
        return new File(dir(context), DRAFT);
    }

    public static synchronized boolean exists(Context context) {
        return theme(context) != null;
    }

    public static synchronized CustomLook load(Context context) {
        File file = new File(dir(context), CODE);
        if (!file.exists()) return null;
        try {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            CustomLook look = CustomLook.fromCode(text);
            // The picture flag stays true only while picture.jpg is really on disk.
            if (look != null) look.picture = look.picture && picture(context).exists();
            return look;
        } catch (Exception ignored) {
            return null;
        }
    }

    public static synchronized Theme theme(Context context) {
        if (read) return cached;
        CustomLook look = load(context);
        cached = null;
        if (look != null) {
            Theme base = Themes.byId(look.base);
            // Name and colours come from the look. Scene, font and the islamic flag come from its
            // base theme, and the id is always "custom".
            cached = new Theme("custom",
                    look.name, look.name,
                    look.bgTop, look.bgBottom, look.surface, look.text, look.textDim, look.accent,
                    look.dock(),
                    base.scene, true, base.islamic, base.fontAsset, base.id,
                    look.picture ? picture(context).getAbsolutePath() : null,
                    look.dim);
        }
        read = true;
        return cached;
    }

    public static synchronized int[] keepDraft(Context context, File source) {
        Bitmap original = Photos.decodeUpright(source, WIDTH);
        if (original == null) return null;
        Bitmap cropped = null;
        try {
            int width = original.getWidth();
            int height = original.getHeight();
            int cropWidth = width;
            // The largest centred 16:9 cut. A 1600×1200 image gives cropHeight 900 at y offset
            // 150. A 2400×900 image would need 1350, so the height is kept and cropWidth becomes
            // 1600 at x offset 400.
            int cropHeight = Math.round(width * HEIGHT / (float) WIDTH);
            if (cropHeight > height) {
                cropHeight = height;
                cropWidth = Math.round(height * WIDTH / (float) HEIGHT);
            }
            // createBitmap can hand back the original itself when the cut covers it all, which is
            // why finally compares the two before recycling.
            cropped = Bitmap.createBitmap(original, (width - cropWidth) / 2,
                    (height - cropHeight) / 2, cropWidth, cropHeight);
            // Written to a temporary file and renamed, so a failed write never leaves a
            // half-written draft.
            File temp = new File(dir(context), DRAFT + ".tmp");
            try (FileOutputStream writer = new FileOutputStream(temp)) {
                if (!cropped.compress(Bitmap.CompressFormat.JPEG, 88, writer)) return null;
            }
            File draft = draft(context);
            draft.delete();
            if (!temp.renameTo(draft)) return null;
            // Colours come from the cut that will really go up as the picture.
            int[] cells = new int[40 * 22];
            for (int row = 0; row < 22; row++) {
                for (int column = 0; column < 40; column++) {
                    cells[row * 40 + column] = cropped.getPixel(
                            Math.min(cropWidth - 1, (int) ((column + 0.5f) * cropWidth / 40)),
                            Math.min(cropHeight - 1, (int) ((row + 0.5f) * cropHeight / 22)));
                }
            }
            return CustomLook.palette(cells);
        } catch (Throwable ignored) {
            return null;
        } finally {
            if (cropped != null && cropped != original) cropped.recycle();
            original.recycle();
        }
    }

    /**
     * Saves the look and, when asked, moves the drafted picture into place.
     * The JSON is written last so it never points at a picture that was not moved.
     */
    public static synchronized boolean save(Context context, CustomLook look, boolean usePicture, boolean removePicture) {
        try {
            File installed = picture(context);
            File drafted = draft(context);
            // Removing wins over using, and deletes both the installed picture and the draft.
            if (removePicture) {
                installed.delete();
                drafted.delete();
            } else if (usePicture && drafted.exists()) {
                installed.delete();
                if (!drafted.renameTo(installed)) return false;
            }
            // The flag follows the disk after the move, so a look asking for a picture that is not
            // there saves without one.
            look.picture = installed.exists();
            File temp = new File(dir(context), CODE + ".tmp");
            File target = new File(dir(context), CODE);
            try (FileOutputStream writer = new FileOutputStream(temp)) {
                writer.write(look.toCode().getBytes(StandardCharsets.UTF_8));
            }
            target.delete();
            if (!temp.renameTo(target)) return false;
            // Forces theme() to rebuild on its next call, and PictureLayer is told to forget as
            // well.
            read = false;
            PictureLayer.forget();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static synchronized void delete(Context context) {
        // Deletes every file in the folder, including any leftover temporary files.
        File[] parts = dir(context).listFiles();
        if (parts != null) for (File part : parts) part.delete();
        read = false;
        PictureLayer.forget();
    }
}
