/*
 * Draws test images of text lines in black or a given colour on white, and turns them into files,
 * rotated copies or base64 PNG strings for the OCR front ends.
 */
package com.quavoto.ocr_module;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Images that the tests draw for the engine to read. */
public final class Drawing {
    private Drawing() {
    }

    /** Lines of text in the given colour on white, one line every 80 pixels. */
    public static Bitmap text(int color, String... lines) {
        // The height is 80 per line plus 40, which leaves room below the last baseline; two lines
        // give 600×200 with baselines at 80 and 160.
        Bitmap bitmap = Bitmap.createBitmap(600, 80 * lines.length + 40, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setTextSize(48);
        paint.setAntiAlias(true);
        for (int i = 0; i < lines.length; i++) {
            // x 20 is the left margin, and y is the baseline, not the top of the letters.
            canvas.drawText(lines[i], 20, 80 * (i + 1), paint);
        }
        return bitmap;
    }

    /** Black lines of text on white. */
    public static Bitmap text(String... lines) {
        return text(Color.BLACK, lines);
    }

    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        // A 90 or 270 degree turn swaps width and height; 180 keeps them.
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static File save(Bitmap bitmap, File file) throws IOException {
        // Any name not ending in .png is written as JPEG at quality 100; PNG ignores the quality
        // value.
        Bitmap.CompressFormat format = file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 100, out);
        }
        return file;
    }

    public static String base64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        // Always encodes PNG; the DEFAULT flag inserts line breaks into the encoded string.
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }
}
