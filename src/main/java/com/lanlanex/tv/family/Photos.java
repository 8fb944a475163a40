package com.lanlanex.tv.family;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The on-TV photo album, stored in files/photos/. Uploaded photos are fitted and rotated
 * upright once, here, on import.
 */
public final class Photos {

  /** Default long side for a screen-fit decode, and the lower bound for an import. */
  static final int MAX_SIDE = 1920;

  /**
   * Pixel budget for one decode; larger photos are down-sampled per axis until they fit
   * under it.
   */
  static final long MAX_DECODE_PIXELS = 8_000_000L;

  /** Keep at most this many photos; the oldest are dropped on import. */
  static final int MAX_PHOTOS = 60;

  private Photos() {}

  public static File dir(Context ctx) {
    File d = new File(ctx.getFilesDir(), "photos");
    if (!d.exists()) d.mkdirs();
    return d;
  }

  /** Newest first. */
  public static List<File> list(Context ctx) {
    File[] files = dir(ctx).listFiles();
    List<File> out = new ArrayList<>();
    if (files == null) return out;
    for (File f : files) {
      if (f.isFile() && f.length() > 0 && f.getName().endsWith(".jpg")) out.add(f);
    }
    out.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
    return out;
  }

  /** Import one upload with the default focus point. */
  public static synchronized boolean importUpload(Context ctx, File file) {
    return importUpload(ctx, file, new int[] {Focus.DEFAULT_X, Focus.DEFAULT_Y});
  }

  /**
   * Take one uploaded file and leave a cover-sized, EXIF-upright JPEG in the album, with the
   * focus point encoded in its name. The oldest photos beyond {@link #MAX_PHOTOS} are dropped.
   */
  public static synchronized boolean importUpload(Context ctx, File file, int[] focus) {
    // The cover side is worked out from the upright shape, so the decode keeps enough pixels to
    // crop any screen.
    final Bitmap fitted = decodeUpright(file, coverSide(file));
    if (fitted == null) return false;

    File target = dir(ctx);
    // Written under a fixed non-.jpg name, so list() skips it until the rename; synchronized keeps
    // two imports from sharing it.
    File tmp = new File(target, "incoming.tmp");
    File out =
        new File(
            target,
            "p_"
                + System.currentTimeMillis()
                + "_"
                + (int) (Math.random() * 100_000)
                + Focus.nameTag(focus)
                + ".jpg");
    try (FileOutputStream fos = new FileOutputStream(tmp)) {
      if (!fitted.compress(Bitmap.CompressFormat.JPEG, 88, fos)) return false;
      // Closed before the rename so every byte is on disk first; the second close from
      // try-with-resources does no harm.
      fos.close();
      if (!tmp.renameTo(out)) return false;

      List<File> all = list(ctx);
      // list() is newest first, so index MAX_PHOTOS onward holds only the oldest files, the new
      // one included if its timestamp is older.
      for (int i = MAX_PHOTOS; i < all.size(); i++) all.get(i).delete();
    } catch (Exception e) {
      return false;
    } finally {
      fitted.recycle();
      // After a successful rename this file no longer exists; this only removes a partial write.
      tmp.delete();
    }
    return true;
  }

  /** Decode a photo, fitted to {@code maxSide} and rotated upright per its EXIF orientation. */
  public static Bitmap decodeUpright(File file, int maxSide) {
    try {
      BitmapFactory.Options size = new BitmapFactory.Options();
      size.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(file.getAbsolutePath(), size);
      if (size.outWidth <= 0 || size.outHeight <= 0) return null;

      int side = Math.max(size.outWidth, size.outHeight);
      BitmapFactory.Options opts = new BitmapFactory.Options();
      opts.inSampleSize = 1;
      while (side / (opts.inSampleSize * 2) >= maxSide) opts.inSampleSize *= 2;
      // The budget wins over maxSide. Example: 8000x6000 at maxSide 4096 starts at 1 (48M), goes
      // to 2 (12M), and ends at 4 (2000x1500, 3M).
      while ((long) (size.outWidth / opts.inSampleSize) * (size.outHeight / opts.inSampleSize)
          > MAX_DECODE_PIXELS) {
        opts.inSampleSize *= 2;
      }
      Bitmap decoded = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
      if (decoded == null) return null;

      Matrix m = new Matrix();
      // Capped at 1, so a photo is never scaled up. The scale is set before the flips and
      // rotations are added.
      float s = Math.min(1f, (float) maxSide / Math.max(decoded.getWidth(), decoded.getHeight()));
      m.setScale(s, s);
      int exif = orientation(file);
      switch (exif) {
        case ExifInterface.ORIENTATION_ROTATE_90:
          m.postRotate(90);
          break;
        case ExifInterface.ORIENTATION_ROTATE_180:
          m.postRotate(180);
          break;
        case ExifInterface.ORIENTATION_ROTATE_270:
          m.postRotate(270);
          break;
        case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
          m.postScale(-1, 1);
          break;
        case ExifInterface.ORIENTATION_FLIP_VERTICAL:
          m.postScale(1, -1);
          break;
        case ExifInterface.ORIENTATION_TRANSPOSE:
          m.postRotate(90);
          m.postScale(-1, 1);
          break;
        case ExifInterface.ORIENTATION_TRANSVERSE:
          m.postRotate(270);
          m.postScale(-1, 1);
          break;
        default:
          break;
      }
      if (!m.isIdentity()) {
        Bitmap rotated =
            Bitmap.createBitmap(
                decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), m, true);
        // createBitmap can return the source when nothing changes, so recycle only a replaced
        // bitmap.
        if (rotated != decoded) decoded.recycle();
        decoded = rotated;
      }
      return decoded;
    } catch (Throwable t) {
      return null;
    }
  }

  /** How large to fit an import so it can be cropped to any screen without losing detail. */
  static int coverSide(File file) {
    BitmapFactory.Options size = new BitmapFactory.Options();
    size.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(file.getAbsolutePath(), size);
    int w = size.outWidth, h = size.outHeight;
    // Unreadable bounds give the floor; decodeUpright then returns null for the same file.
    if (w <= 0 || h <= 0) return MAX_SIDE;

    int oriented = orientation(file);
    if (oriented == ExifInterface.ORIENTATION_ROTATE_90
        || oriented == ExifInterface.ORIENTATION_ROTATE_270
        || oriented == ExifInterface.ORIENTATION_TRANSPOSE
        || oriented == ExifInterface.ORIENTATION_TRANSVERSE) {
      // These orientations turn the image a quarter turn, so the upright width and height trade
      // places.
      int t = w;
      w = h;
      h = t;
    }
    double ratio = (double) Math.max(w, h) / Math.min(w, h);
    // Portrait photos scale from the screen width, landscape ones from the screen height.
    int side =
        h > w
            ? (int) Math.ceil(MAX_SIDE * ratio)
            : (int) Math.ceil(Math.max(MAX_SIDE, 1080.0 * ratio));
    // Clamped to 1920..4096, so a 6:1 panorama asking for 6480 gets 4096.
    return Math.max(MAX_SIDE, Math.min(4096, side));
  }

  /**
   * Decode the slice of one import that will be cut to {@code wantW x wantH}, at window size.
   * Region decoding leaves the heap holding only the pixels on screen.
   */
  static Bitmap decodeWindow(File file, int wantW, int wantH) {
    try {
      BitmapFactory.Options size = new BitmapFactory.Options();
      size.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(file.getAbsolutePath(), size);
      if (size.outWidth <= 0 || size.outHeight <= 0) return null;

      // win is left, top, right, bottom in file pixels. No EXIF turn here: imports were written
      // upright.
      int[] win =
          Focus.window(
              size.outWidth, size.outHeight, wantW, wantH, Focus.ofName(file.getName()));
      BitmapFactory.Options opts = new BitmapFactory.Options();
      opts.inSampleSize = 1;
      while ((win[2] - win[0]) / (opts.inSampleSize * 2) >= wantW) opts.inSampleSize *= 2;

      BitmapRegionDecoder region =
          BitmapRegionDecoder.newInstance(file.getAbsolutePath(), false);
      try {
        return region.decodeRegion(new Rect(win[0], win[1], win[2], win[3]), opts);
      } finally {
        region.recycle();
      }
    } catch (Throwable t) {
      // Region decoding failed: fall back to a screen-fit decode.
      return decodeUpright(file, MAX_SIDE);
    }
  }

  private static int orientation(File file) {
    try {
      return new ExifInterface(file.getAbsolutePath())
          .getAttributeInt(
              ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
    } catch (Throwable t) {
      // Missing or unreadable EXIF is treated as upright.
      return ExifInterface.ORIENTATION_NORMAL;
    }
  }

  public static void clear(Context ctx) {
    File[] files = dir(ctx).listFiles();
    if (files == null) return;
    // Removes every file in the folder, including any leftover incoming.tmp.
    for (File f : files) f.delete();
  }

  public static int count(Context ctx) {
    return list(ctx).size();
  }
}
