package com.belvaria.irisalgo.util;

import android.util.Log;

import java.io.FileOutputStream;

public class FileUtil {
    /**
     * Writes the value as decimal text to a device control file, such as /dev/iris_gain. A
     * failure is logged only.
     */
    public static void writeIntParamToFile(int value, String fileName) {
        // The file is closed whether the write succeeds or fails. The digits are written in the
        // default charset, with no newline.
        try (FileOutputStream out = new FileOutputStream(fileName)) {
            out.write(Integer.toString(value).getBytes());
        } catch (Exception e) {
            Log.d("iris_info_d", "FileUtil writeIntParamToFile " + fileName + " error:" + e.getMessage());
        }
    }
}
