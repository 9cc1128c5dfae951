// Stand-in for the native library ("Image") behind com.drarovex.scanner.util.ImageUtil, which cannot
// be had here: a Robolectric shadow that skips loading it and mirrors images in Java.
package standin;

import com.drarovex.scanner.util.ImageUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ImageUtil.class)
public class ShadowImageUtil {
    @Implementation
    protected static void __staticInitializer__() {
    }

    /** Copies a rows x cols grey image, each row reversed when mirror is set. */
    @Implementation
    protected static int nativeImageMirror(byte[] src, byte[] dst, int rows, int cols, boolean mirror) {
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                dst[r * cols + c] = src[r * cols + (mirror ? cols - 1 - c : c)];
            }
        }
        return 0;
    }
}
