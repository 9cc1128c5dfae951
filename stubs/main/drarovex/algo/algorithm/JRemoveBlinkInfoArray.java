// Stand-in for the native iris algorithm's blink-removal state (drarovex.algo.algorithm).
package drarovex.algo.algorithm;

public class JRemoveBlinkInfoArray {
    private static final JRemoveBlinkInfoArray instance = new JRemoveBlinkInfoArray();
    /** 1 when the last frame may be shown, 0 when it was taken as a blink. */
    public int previewFlag;
    public int lastMean = -1;

    public static JRemoveBlinkInfoArray getInstance() {
        return instance;
    }
}
