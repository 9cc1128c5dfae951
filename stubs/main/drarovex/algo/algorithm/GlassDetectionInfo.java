// Stand-in for the native iris algorithm's glasses detection state (drarovex.algo.algorithm):
// counts the selected frames whose eye crops show large specular highlights, as lenses do.
package drarovex.algo.algorithm;

public class GlassDetectionInfo {
    private static final GlassDetectionInfo instance = new GlassDetectionInfo();
    public int frames;
    public int glassFrames;
    /** 0: no glasses; 1: most frames show lens reflections. */
    public int finalRes;

    public static GlassDetectionInfo getInstance() {
        return instance;
    }
}
