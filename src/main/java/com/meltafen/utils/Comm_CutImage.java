/*
 * Renders a view into a bitmap and saves bitmaps as PNG files in the shared Pictures directory.
 */
package com.meltafen.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Comm_CutImage {
    private static final String TAG = "Comm_CutImage";

    /**
     * Draws the view, at its current size, into a new bitmap.
     */
    public static Bitmap CutBitmapFromView(View view) {
        // The view must already be laid out; a width or height of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Saves the bitmap as a PNG in the shared Pictures folder.
     */
    public static void SaveImage(Bitmap bitmap) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The result is ignored; an existing directory is fine, and a missing one surfaces as a
        // write failure below.
        dir.mkdirs();
        // A millisecond timestamp name, so two saves in the same millisecond write the same file.
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".png");
        // try-with-resources closes the stream on both paths.
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            Log.i(TAG, "=== SDK Log ===: image saved " + file.getAbsolutePath());
        } catch (IOException e) {
            Log.e(TAG, "=== SDK Log ===: image not saved " + file.getAbsolutePath() + " " + e.getMessage());
        }
    }
}
