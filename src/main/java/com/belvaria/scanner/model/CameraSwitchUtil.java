package com.belvaria.scanner.model;

import android.os.Environment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * This class(CameraSwitchUtil) is used to store camera mode to a file.
 */
public class CameraSwitchUtil {
    
    /**
     * Read once when the class is loaded.
     */
    private static final String storageDir = Environment.getExternalStorageDirectory().toString();
    /**
     * Writes "1" to the file "iris_temp_data" in external storage to mark the switch to the iris
     * camera.
     */
    public static void switchIrisCamera(){
        FileOutputStream fos = null;
        DataOutputStream dos = null;
        try {
            fos = new FileOutputStream(new File(storageDir, "iris_temp_data"));
            dos = new DataOutputStream(fos);
            // Writes the single byte for the digit '1' in the platform default charset, replacing
            // any previous content.
            dos.write("1".getBytes());
            dos.flush();
        } catch (Exception e) {

        } finally {
            // Each stream is closed in its own try so a failure closing one does not skip the
            // other.
            try {
                if (dos != null) {
                    dos.close();
                }
            } catch (IOException e) {
            }
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
            }
        }
    }
}
