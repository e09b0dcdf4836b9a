package com.cjt2325.cameralibrary.util;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {

    /** Writes the bitmap as a JPEG into folder dir of external storage; returns its path, or "" on failure. */
    public static String saveBitmap(String dir, Bitmap bitmap) {
        // The folder is under the external storage root. If it can't be made, opening the file
        // throws an IOException and "" is returned.
        File folder = new File(Environment.getExternalStorageDirectory(), dir);
        folder.mkdirs();
        // The name is the current millisecond, so two saves in the same millisecond overwrite each
        // other.
        File file = new File(folder, "picture_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            return file.getPath();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }
}
