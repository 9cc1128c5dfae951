// Stand-in for the native iris algorithm's per-eye image record (drarovex.algo.algorithm): the
// 640x480 eye crop, where the pupil and iris lie in it, its quality and its templates.
package drarovex.algo.algorithm;

public class IrisImageInfo {
    /** -1: no image; 0: either eye; 1: left; 2: right. */
    public int imType = -1;
    public int imageH = 480, imageW = 640;
    public float irisRow, irisCol, irisRadius;
    public float pupilRow, pupilCol, pupilRadius;
    public int focusScore, percentVisible, irisVisiblePercent, pupilVisiblePercent, overallVisiblePercent;
    public int ifSpoofDetect, spoofValue, locMethod, numValidBits, processStatus, irisPos, pupilPos;
    public int QualityLevel, QualityScore;
    public float Saturation, SNR, interlaceValue;
    public byte[] imageData = new byte[640 * 480];
    /** The localised crop: the eye crop with all but the located iris blanked. */
    public byte[] locImage = new byte[640 * 480];
    public byte[] irisEnrTemplate = new byte[512];
    public byte[] irisRecTemplate = new byte[1024];
    public int[] irisInfoUnkonwn = new int[100];
    public int isoWidth, isoHeight, isoIrisDataActualLen;
    public byte[] isoIrisData;
}
