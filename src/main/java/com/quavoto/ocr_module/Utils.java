/*
 * Static helpers that prepare OCR input and model files. One gives the app's files directory with
 * a trailing separator, and one copies an assets folder tree into a directory. Two more turn a
 * bitmap upright, either by EXIF orientation or by a plain clockwise angle. The rotations never
 * modify the source bitmap; they return it or a new one, so the caller decides what to recycle.
 */
package com.quavoto.ocr_module;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {

    /**
     * 应用私有目录（以 / 结尾），模型目录拼接在其后
     */
    public static String setPathForDefaultDataForLr(Context context, Class<?> clazz) {
        // The trailing separator lets callers append a model folder name directly.
        return context.getFilesDir().getAbsolutePath() + File.separator;
    }

    /**
     * 递归复制 assets 目录到 dstDir，assets 中不存在该目录时不复制
     */
    public static void copyDirectoryFromAssets(Context appCtx, String srcDir, String dstDir) {
        AssetManager assets = appCtx.getAssets();
        try {
            // list gives the entry names directly under srcDir. The target directory is created
            // before the null check, so it exists even when nothing is copied.
            String[] names = assets.list(srcDir);
            new File(dstDir).mkdirs();
            if (names == null) {
                return;
            }
            for (String name : names) {
                String srcSubPath = srcDir + File.separator + name;
                String dstSubPath = dstDir + File.separator + name;
                // An entry that lists children is treated as a folder and copied recursively; an
                // entry that lists nothing is opened as a file. For example, for srcDir "models"
                // and entry "ocr" the copy goes to dstDir/ocr.
                String[] children = assets.list(srcSubPath);
                if (children != null && children.length > 0) {
                    copyDirectoryFromAssets(appCtx, srcSubPath, dstSubPath);
                    continue;
                }
                // Streams the asset in 8 KB blocks and overwrites any existing destination file;
                // try-with-resources closes both streams even when a write fails.
                try (InputStream is = assets.open(srcSubPath); OutputStream os = new FileOutputStream(dstSubPath)) {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = is.read(buffer)) != -1) {
                        os.write(buffer, 0, len);
                    }
                }
            }
        } catch (IOException e) {
            // Any IOException stops the rest of the copy, including entries not yet reached, and
            // is only printed; the caller is not told.
            e.printStackTrace();
        }
    }

    /**
     * 按 EXIF 方向把图片转正；不回收传入的图片
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        // The mirror cases negate one axis of the scale. The transposed cases rotate by ±90 and
        // then mirror horizontally, because postScale applies after the rotation.
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            default:
                // NORMAL, UNDEFINED and any unknown value return the same bitmap object, not a
                // copy.
                return bitmap;
        }
        // createBitmap sizes the new bitmap to the transformed bounds, so a 90 or 270 turn of a
        // 600×120 image gives 120×600; true enables filtering for smoother edges.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * 顺时针旋转 angle 度；不回收传入的图片
     */
    public static Bitmap rotateBitmapForAngle(Bitmap bitmap, int angle) {
        // A null bitmap or a zero angle returns the argument itself; any other angle makes a new
        // bitmap, so a 90 turn of a 600×120 image gives 120×600.
        if (bitmap == null || angle == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
