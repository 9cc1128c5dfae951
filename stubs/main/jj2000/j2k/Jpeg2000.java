// Stand-in for the JPEG 2000 codec (jj2000.j2k), which cannot be had here: it writes the PGM
// header for real; its lossless compression is zlib's (java.util.zip), not a JPEG 2000 codestream.
package jj2000.j2k;

import java.io.ByteArrayOutputStream;
import java.util.zip.DeflaterOutputStream;

public class Jpeg2000 {
    private static final Jpeg2000 instance = new Jpeg2000();

    public static Jpeg2000 getInstance() {
        return instance;
    }

    /** An 8-bit binary PGM file of the grey image. */
    public static byte[] addPGMHeader(byte[] data, int width, int height) {
        byte[] header = ("P5\n" + width + " " + height + "\n255\n").getBytes();
        byte[] out = new byte[header.length + width * height];
        System.arraycopy(header, 0, out, 0, header.length);
        System.arraycopy(data, 0, out, header.length, width * height);
        return out;
    }

    public byte[] compressWithLossless(byte[] image, String format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DeflaterOutputStream zip = new DeflaterOutputStream(out)) {
            zip.write(image);
        } catch (java.io.IOException e) {
            return null;
        }
        return out.toByteArray();
    }
}
