// Stand-in for the native iris algorithm's eye detection result (drarovex.algo.algorithm).
// Positions are in the coordinates of the image that was searched; l* is the left eye, r* the right.
package drarovex.algo.algorithm;

public class EyeDetectionInfo {
    public int lBgR, lBgC, lROIH, lROIW, lImFlag = -1, lIrisRow, lIrisCol, lIrisRadius;
    public int rBgR, rBgC, rROIH, rROIW, rImFlag = -1, rIrisRow, rIrisCol, rIrisRadius;
    public int captureDistance;
    public int[] streamInf = new int[IKConstant.IR_VIDEO_HIST_INFO_LEN];
}
