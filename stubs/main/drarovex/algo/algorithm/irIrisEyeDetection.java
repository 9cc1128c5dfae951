// Stand-in for the native eye detector (drarovex.algo.algorithm), which cannot be had here.
// Plain Java, computed from the downsampled image it is given: a pupil is a round, dark blob
// (grey 1..44; 0 is taken as blanked, not dark), its iris the ring around it up to the bright
// sclera (grey 200 and up). The eye on the image's left is the left eye; a lone eye stands for
// either. The distance comes from the iris size. The detector checks the device type it is given:
// any type that is not one of the SDK's own devices (EnumDeviceType) gets -8005, ERR_INVALIDDEVICE.
// No expiry date is known, so it checks no date and never answers -8006.
package drarovex.algo.algorithm;

import com.belvaria.irisalgo.util.EnumDeviceType;

import java.util.ArrayList;
import java.util.List;

public class irIrisEyeDetection {
    static final int PUPIL_MAX = 44;
    static final int SCLERA_MIN = 200;
    /** Iris diameter in full-resolution pixels times distance in cm (180 px at 30 cm). */
    static final int DISTANCE_K = 5400;
    static final int NO_EYE = -8001;
    static final int INVALID_DEVICE = -8005;

    public static void IKIRInitEyeDetectResInit(EyeDetectionInfo dr) {
        dr.lImFlag = dr.rImFlag = -1;
        dr.lBgR = dr.lBgC = dr.lROIH = dr.lROIW = dr.lIrisRow = dr.lIrisCol = dr.lIrisRadius = 0;
        dr.rBgR = dr.rBgC = dr.rROIH = dr.rROIW = dr.rIrisRow = dr.rIrisCol = dr.rIrisRadius = 0;
        dr.captureDistance = -1;
        java.util.Arrays.fill(dr.streamInf, 1, dr.streamInf.length, 0);
    }

    /** Finds up to two eyes in a rows x cols image; 0 when at least one was found. */
    public static int IKIRIrisDetection(byte[] im, int rows, int cols, int minDiameter, int maxDiameter,
                                        EyeDetectionInfo dr, int deviceType) {
        if (java.util.Arrays.stream(EnumDeviceType.values()).noneMatch(d -> d.getDeviceType() == deviceType)) {
            return INVALID_DEVICE;
        }
        List<int[]> eyes = new ArrayList<>();
        for (int[] pupil : findPupils(im, rows, cols, 4)) {
            int radius = irisRadius(im, rows, cols, pupil[0], pupil[1], pupil[2]);
            if (radius > 0 && 2 * radius >= minDiameter && (maxDiameter <= 0 || 2 * radius <= maxDiameter)) {
                eyes.add(new int[]{pupil[0], pupil[1], radius});
            }
        }
        if (eyes.isEmpty()) {
            return NO_EYE;
        }
        eyes.sort((a, b) -> a[1] - b[1]);
        int[] left = eyes.get(0);
        int[] right = eyes.get(eyes.size() - 1);
        setEye(dr, true, left);
        setEye(dr, false, right);
        dr.captureDistance = DISTANCE_K / ((left[2] + right[2]) * 4);
        dr.streamInf[30] = 2 * left[2];
        dr.streamInf[31] = 2 * right[2];
        dr.streamInf[IKConstant.IR_VIDEO_KP_BLINK] = 0;
        dr.streamInf[42] = (left[2] + right[2]) / 2;
        dr.streamInf[43] = 3;
        return 0;
    }

    private static void setEye(EyeDetectionInfo dr, boolean left, int[] eye) {
        int row = eye[0], col = eye[1], r = eye[2];
        int first = left ? IKConstant.IR_VIDEO_KP_L01R : IKConstant.IR_VIDEO_KP_R01R;
        for (int i = 0; i < IKConstant.IR_KD_POINTNUM; i++) {
            double a = 2 * Math.PI * i / IKConstant.IR_KD_POINTNUM;
            dr.streamInf[first + i] = row + (int) Math.round(r * Math.sin(a));
            dr.streamInf[first + IKConstant.IR_KD_POINTNUM + i] = col + (int) Math.round(r * Math.cos(a));
        }
        if (left) {
            dr.lImFlag = 1; dr.lIrisRow = row; dr.lIrisCol = col; dr.lIrisRadius = r;
            dr.lBgR = row - 2 * r; dr.lBgC = col - 2 * r; dr.lROIH = dr.lROIW = 4 * r;
            dr.streamInf[IKConstant.IR_VIDEO_KP_KDLRD] = r;
            dr.streamInf[IKConstant.IR_VIDEO_KP_LOPEN] = 100;
        } else {
            dr.rImFlag = 2; dr.rIrisRow = row; dr.rIrisCol = col; dr.rIrisRadius = r;
            dr.rBgR = row - 2 * r; dr.rBgC = col - 2 * r; dr.rROIH = dr.rROIW = 4 * r;
            dr.streamInf[IKConstant.IR_VIDEO_KP_KDRRD] = r;
            dr.streamInf[IKConstant.IR_VIDEO_KP_ROPEN] = 100;
        }
    }

    /** The eye boxes for the detected eyes; -8014 when there is none to box. */
    public static int IKIRSetIDRt8FixedBox(byte[] im, int rows, int cols, int mode, int deviceType,
                                           int eyeDistance, int suitableDistance, int row, EyeDetectionInfo dr) {
        return dr.lImFlag == -1 && dr.rImFlag == -1 ? -8014 : 0;
    }

    /** Averages the per-eye distances (those above 0) into est[0]. */
    public static int IKIRGetDistEstimation(int deviceType, int captureDistance, int meanRadius, int mode,
                                            int leftDistance, int rightDistance, int[] est) {
        int n = (leftDistance > 0 ? 1 : 0) + (rightDistance > 0 ? 1 : 0);
        if (n == 0) {
            return -1;
        }
        est[0] = (Math.max(leftDistance, 0) + Math.max(rightDistance, 0)) / n;
        return 0;
    }

    /** Round dark blobs as {row, col, radius}, largest first. */
    static List<int[]> findPupils(byte[] im, int rows, int cols, int minArea) {
        List<int[]> found = new ArrayList<>();
        boolean[] seen = new boolean[rows * cols];
        int[] queue = new int[rows * cols];
        for (int start = 0; start < rows * cols; start++) {
            if (seen[start] || !dark(im[start])) {
                continue;
            }
            int head = 0, tail = 0, minR = rows, maxR = 0, minC = cols, maxC = 0;
            long sumR = 0, sumC = 0;
            queue[tail++] = start;
            seen[start] = true;
            while (head < tail) {
                int p = queue[head++], r = p / cols, c = p % cols;
                sumR += r; sumC += c;
                minR = Math.min(minR, r); maxR = Math.max(maxR, r);
                minC = Math.min(minC, c); maxC = Math.max(maxC, c);
                int[] next = {r > 0 ? p - cols : -1, r < rows - 1 ? p + cols : -1, c > 0 ? p - 1 : -1, c < cols - 1 ? p + 1 : -1};
                for (int q : next) {
                    if (q >= 0 && !seen[q] && dark(im[q])) {
                        seen[q] = true;
                        queue[tail++] = q;
                    }
                }
            }
            int h = maxR - minR + 1, w = maxC - minC + 1;
            boolean round = h * 2 >= w && w * 2 >= h && tail * 10 >= h * w * 6;
            if (tail >= minArea && round) {
                found.add(new int[]{(int) (sumR / tail), (int) (sumC / tail), (int) Math.round(Math.sqrt(tail / Math.PI))});
            }
        }
        found.sort((a, b) -> b[2] - a[2]);
        return found;
    }

    static boolean dark(byte b) {
        int v = b & 0xFF;
        return v > 0 && v <= PUPIL_MAX;
    }

    /** Median distance, over 16 directions, from the pupil centre to the sclera; 0 if not closed. */
    static int irisRadius(byte[] im, int rows, int cols, int row, int col, int pupilRadius) {
        int[] radii = new int[16];
        for (int d = 0; d < 16; d++) {
            double a = 2 * Math.PI * d / 16;
            for (int r = pupilRadius + 1; ; r++) {
                int y = row + (int) Math.round(r * Math.sin(a)), x = col + (int) Math.round(r * Math.cos(a));
                if (y < 0 || x < 0 || y >= rows || x >= cols || r > 8 * pupilRadius + 8) {
                    return 0;
                }
                if ((im[y * cols + x] & 0xFF) >= SCLERA_MIN) {
                    radii[d] = r;
                    break;
                }
            }
        }
        java.util.Arrays.sort(radii);
        return radii[8] > pupilRadius + 1 ? radii[8] : 0;
    }
}
