/*
 * Static helpers for the picture steps. They resolve a folder and name to a File, save and load
 * bitmaps, turn a photo upright from its EXIF orientation, and cut the centred square out of a
 * bitmap. They also tell a GIF by its header and show one in a WebView. existsFile, deleteFile and
 * saveImage all go through getFile, so a relative folder always lands under the app's files dir.
 */
package com.norreza.melodigramandroid.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.norreza.melodigramandroid.MyApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * File and picture helpers shared by the screens.
 */
public class Utils {

    /**
     * A folder that does not start with "/" is taken as relative to the app's files dir, like
     * MyApplication's FOLDER_ names; the PATH_ names are absolute.
     */
    private static File getFile(String folder, String name) {
        // E.g. folder "grams" and name "a.png" give files/grams/a.png. The folder itself is not
        // created here; createFolder does that.
        File dir = folder.startsWith("/") ? new File(folder)
                : new File(MyApplication.getContext().getFilesDir(), folder);
        return new File(dir, name);
    }

    public static void createFolder(String path) {
        File folder = new File(path);
        // mkdirs also makes missing parents. Its result is not checked, so a folder that cannot be
        // made shows up only when a later write fails.
        if (!folder.exists())
            folder.mkdirs();
    }

    public static boolean existsFile(String folder, String name) {
        return getFile(folder, name).exists();
    }

    public static boolean deleteFile(String folder, String name) {
        // Returns false when the file was not there or could not be removed.
        return getFile(folder, name).delete();
    }

    /**
     * Writes the bitmap as a PNG. A failed write reaches the caller's IOException catch.
     */
    public static void saveImage(Bitmap bitmap, String folder, String name) throws IOException {
        FileOutputStream out = new FileOutputStream(getFile(folder, name));
        try {
            // PNG is lossless, so the quality of 100 has no effect. The finally closes the file
            // even when compress throws.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }

    /**
     * Null when the path is unset or the file cannot be decoded.
     */
    public static Bitmap getImageFromFile(String path) {
        if (path == null)
            return null;
        return BitmapFactory.decodeFile(path);
    }

    /**
     * The picture at path turned upright by its EXIF orientation; null when it cannot be decoded.
     * The path is the app's copy of the picked uri, so the copy is what is read.
     */
    public static Bitmap rotateImage(String path, Uri uri, Context context) {
        Bitmap bitmap = getImageFromFile(path);
        if (bitmap == null)
            return null;

        int degrees = 0;
        try {
            // The orientation is read from the same file that was decoded; a missing tag counts as
            // normal.
            int orientation = new ExifInterface(path).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Only the three plain rotations are handled. Mirrored orientations fall through with
            // 0 degrees, and the bitmap is returned unrotated.
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
                degrees = 90;
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
                degrees = 180;
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
                degrees = 270;
        } catch (IOException e) {
            // An unreadable EXIF block leaves degrees at 0, so the decoded bitmap is returned as
            // it is.
            e.printStackTrace();
        }
        if (degrees == 0)
            return bitmap;

        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // E.g. a 4000x3000 shot tagged ROTATE_90 comes back 3000x4000; filtering smooths the
        // resampled pixels.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * The centred square whose side is the bitmap's shorter side.
     */
    public static Bitmap cropImage(Bitmap bitmap) {
        // E.g. 1200x800 gives side 800 and offsets (200, 0), so the middle 800x800 is kept; an odd
        // difference rounds the offset down.
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2,
                (bitmap.getHeight() - side) / 2, side, side);
    }

    /**
     * The crop screen shows the picture in a centred square as wide as the screen, so the part of
     * the view's drawing it keeps is the centred square.
     */
    public static Bitmap cropImageScaled(Bitmap drawing) {
        return cropImage(drawing);
    }

    /**
     * True when the file starts with a GIF header; false for a null path or an unreadable file.
     */
    public static boolean isGifImage(String path) {
        if (path == null)
            return false;
        byte[] header = new byte[4];
        try {
            FileInputStream in = new FileInputStream(path);
            try {
                // A file shorter than four bytes, or a read that returns fewer, counts as not a
                // GIF.
                if (in.read(header) != header.length)
                    return false;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return false;
        }
        // The four bytes are compared as text against the start of the GIF signature.
        return new String(header).equals("GIF8");
    }

    /**
     * Shows the GIF file at path, animated, as wide as the WebView.
     */
    public static void initWebViewGIf(WebView webView, String path) {
        WebSettings settings = webView.getSettings();
        // File access has to be on for the page to load its img from a file URI.
        settings.setAllowFileAccess(true);
        // Zero margin and padding remove the body's default inset, so the image meets the
        // WebView's edges and its height follows the aspect ratio.
        String html = "<html><body style=\"margin:0;padding:0\"><img src=\"file://" + path
                + "\" style=\"width:100%\"/></body></html>";
        webView.loadDataWithBaseURL("file://" + path, html, "text/html", "utf-8", null);
    }
}
