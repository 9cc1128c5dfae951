// Stand-in for the native iris recognition library (drarovex.algo.algorithm), which cannot be had
// here. Plain Java, computed from the images it is given: it resamples and crops frames, finds the
// pupil and iris in an eye crop, scores focus and visibility, codes the iris ring into bits (8 rings
// x 240 angles, each bit: brighter than its ring's mean) with a mask of usable samples, and compares
// codes by their Hamming distance over the bits both masks keep, trying small rotations.
// Templates: enrolment 512 bytes, recognition 1024 bytes; both start with "IK", a version, the kind
// (0 enrolment, 1 recognition) and a 20-byte UID, then the 240-byte code and the 240-byte mask; the
// recognition template adds the unwrapped ring (8 x 64 grey samples).
package drarovex.algo.algorithm;

import java.security.SecureRandom;
import java.util.Arrays;

public class irIrisRecognition {
    static final int RINGS = 8, ANGLES = 240, CODE = RINGS * ANGLES / 8;
    static final int UID = 4, CODE_AT = 32, MASK_AT = CODE_AT + CODE, STRIP_AT = 512;
    /** Codes closer than this fraction of differing bits are the same iris. */
    static final double SAME_IRIS = 0.32;
    static final int NO_IRIS = -8201, NO_MATCH = -8601, BAD_GALLERY = -8610, RADIUS_RANGE = -8705;
    static final int MIN_FOCUS = 10, MIN_VISIBLE = 30;

    /** Downsamples (box average) a rows x cols grey image, turned by rotation degrees, mirrored if l2r is 1. */
    public static int IKIRYChannelToDnIm(byte[] src, int rows, int cols, byte[] dst, int dstRows, int dstCols,
                                         int factor, int rotation, int l2r) {
        if (src == null || dst == null || factor <= 0 || dst.length < dstRows * dstCols) {
            return -1;
        }
        for (int r = 0; r < dstRows; r++) {
            for (int c = 0; c < dstCols; c++) {
                int cc = l2r == 1 ? dstCols - 1 - c : c;
                int sr, sc;
                if (rotation == 90) { sr = (dstCols - 1 - cc) * factor; sc = r * factor; }
                else if (rotation == 180) { sr = (dstRows - 1 - r) * factor; sc = (dstCols - 1 - cc) * factor; }
                else if (rotation == 270) { sr = cc * factor; sc = (dstRows - 1 - r) * factor; }
                else { sr = r * factor; sc = cc * factor; }
                int sum = 0, n = 0;
                for (int y = sr; y < sr + factor && y < rows; y++) {
                    for (int x = sc; x < sc + factor && x < cols; x++) {
                        sum += src[y * cols + x] & 0xFF;
                        n++;
                    }
                }
                dst[r * dstCols + c] = (byte) (n == 0 ? 0 : sum / n);
            }
        }
        return 0;
    }

    /** Cuts dstRows x dstCols windows at (top, left) from a rows x cols image; outside pixels are 0. */
    public static int IKIRCropIRImFromYChannel(byte[] src, int rows, int cols, byte[] left, int leftCut, int leftTop,
                                               int leftLeft, byte[] right, int rightCut, int rightTop, int rightLeft,
                                               int dstRows, int dstCols, int rotation, int l2r) {
        if (leftCut == 1) crop(src, rows, cols, left, leftTop, leftLeft, dstRows, dstCols);
        if (rightCut == 1) crop(src, rows, cols, right, rightTop, rightLeft, dstRows, dstCols);
        return 0;
    }

    static void crop(byte[] src, int rows, int cols, byte[] dst, int top, int left, int dstRows, int dstCols) {
        for (int r = 0; r < dstRows; r++) {
            int y = top + r;
            for (int c = 0; c < dstCols; c++) {
                int x = left + c;
                dst[r * dstCols + c] = y >= 0 && x >= 0 && y < rows && x < cols ? src[y * cols + x] : 0;
            }
        }
    }

    /** Copies the outRows x outCols window at (top, left) of a grey image into opaque ARGB pixels. */
    public static int IKIRYChannelROIToBitmap8888(byte[] src, int width, int height, int top, int left, int outRows,
                                                  int outCols, int[] argb, int rotation, int mode, int flag) {
        byte[] window = new byte[outRows * outCols];
        crop(src, height, width, window, top, left, outRows, outCols);
        for (int i = 0; i < window.length && i < argb.length; i++) {
            int v = window[i] & 0xFF;
            argb[i] = 0xFF000000 | v << 16 | v << 8 | v;
        }
        return 0;
    }

    public static void IKIRInitIrisInfo(IrisImageInfo info) {
        info.imType = -1;
        info.irisRow = info.irisCol = info.irisRadius = info.pupilRow = info.pupilCol = info.pupilRadius = 0;
        info.focusScore = info.percentVisible = info.irisVisiblePercent = info.QualityScore = info.processStatus = 0;
        info.Saturation = 0;
        Arrays.fill(info.irisEnrTemplate, (byte) 0);
        Arrays.fill(info.irisRecTemplate, (byte) 0);
        Arrays.fill(info.irisInfoUnkonwn, 0);
    }

    public static void IKIRCopyIrisInfo(IrisImageInfo dst, IrisImageInfo src) {
        dst.imType = src.imType; dst.imageH = src.imageH; dst.imageW = src.imageW;
        dst.irisRow = src.irisRow; dst.irisCol = src.irisCol; dst.irisRadius = src.irisRadius;
        dst.pupilRow = src.pupilRow; dst.pupilCol = src.pupilCol; dst.pupilRadius = src.pupilRadius;
        dst.focusScore = src.focusScore; dst.percentVisible = src.percentVisible;
        dst.irisVisiblePercent = src.irisVisiblePercent; dst.QualityScore = src.QualityScore;
        dst.Saturation = src.Saturation; dst.processStatus = src.processStatus;
        System.arraycopy(src.imageData, 0, dst.imageData, 0, dst.imageData.length);
        System.arraycopy(src.locImage, 0, dst.locImage, 0, dst.locImage.length);
        System.arraycopy(src.irisEnrTemplate, 0, dst.irisEnrTemplate, 0, dst.irisEnrTemplate.length);
        System.arraycopy(src.irisRecTemplate, 0, dst.irisRecTemplate, 0, dst.irisRecTemplate.length);
        System.arraycopy(src.irisInfoUnkonwn, 0, dst.irisInfoUnkonwn, 0, dst.irisInfoUnkonwn.length);
    }

    /**
     * Reads the two 640x480 eye crops stacked in roi (left on top) where info marks them cut, and
     * fills the two records; returns how many hold an iris, or -8201 if none does.
     */
    public static int IKIRGetROIImageKD(byte[] roi, int rows, int cols, EyeDetectionInfo info,
                                        IrisImageInfo left, IrisImageInfo right) {
        int found = 0;
        int size = cols * (rows / 2);
        if (info.lImFlag != -1) {
            System.arraycopy(roi, 0, left.imageData, 0, size);
            found += analyse(left, 1) ? 1 : 0;
        }
        if (info.rImFlag != -1) {
            System.arraycopy(roi, size, right.imageData, 0, size);
            found += analyse(right, 2) ? 1 : 0;
        }
        return found > 0 ? found : NO_IRIS;
    }

    /** Locates the iris in info.imageData, scores it and codes it; imType is set only on success. */
    static boolean analyse(IrisImageInfo info, int type) {
        int rows = 480, cols = 640;
        byte[] im = info.imageData;
        int[] pupil = null;
        for (int[] p : irIrisEyeDetection.findPupils(im, rows, cols, 40)) {
            if (Math.abs(p[0] - rows / 2) < rows / 3 && Math.abs(p[1] - cols / 2) < cols / 3) {
                pupil = p;
                break;
            }
        }
        if (pupil == null) {
            info.imType = -1;
            return false;
        }
        int irisR = irIrisEyeDetection.irisRadius(im, rows, cols, pupil[0], pupil[1], pupil[2]);
        if (irisR == 0) {
            info.imType = -1;
            return false;
        }
        for (int i = 0; i < rows * cols; i++) {
            int dy = i / cols - pupil[0], dx = i % cols - pupil[1];
            info.locImage[i] = dy * dy + dx * dx <= irisR * irisR ? im[i] : 0;
        }
        info.pupilRow = pupil[0]; info.pupilCol = pupil[1]; info.pupilRadius = pupil[2];
        info.irisRow = pupil[0]; info.irisCol = pupil[1]; info.irisRadius = irisR;
        info.imageH = rows; info.imageW = cols;
        int edge = 0, saturated = 0;
        for (int d = 0; d < 16; d++) {
            double a = 2 * Math.PI * d / 16;
            edge += pixel(im, pupil[0] + (irisR + 2) * Math.sin(a), pupil[1] + (irisR + 2) * Math.cos(a))
                    - pixel(im, pupil[0] + (irisR - 3) * Math.sin(a), pupil[1] + (irisR - 3) * Math.cos(a));
        }
        info.focusScore = Math.max(0, Math.min(100, edge / 16));
        int[] samples = new int[RINGS * ANGLES];
        int usable = 0;
        for (int i = 0; i < samples.length; i++) {
            double rr = pupil[2] + (irisR - pupil[2]) * ((i / ANGLES) + 0.5) / RINGS;
            double a = 2 * Math.PI * (i % ANGLES) / ANGLES;
            samples[i] = pixel(im, pupil[0] + rr * Math.sin(a), pupil[1] + rr * Math.cos(a));
            if (samples[i] > irIrisEyeDetection.PUPIL_MAX && samples[i] < irIrisEyeDetection.SCLERA_MIN) usable++;
            if (samples[i] >= 250) saturated++;
        }
        info.percentVisible = info.irisVisiblePercent = usable * 100 / samples.length;
        info.Saturation = saturated * 100f / samples.length;
        info.QualityScore = (info.focusScore + info.percentVisible) / 2;
        info.irisInfoUnkonwn[12] = 0;
        code(samples, info.irisEnrTemplate, 0);
        code(samples, info.irisRecTemplate, 1);
        for (int i = 0; i < RINGS * 64; i++) {
            info.irisRecTemplate[STRIP_AT + i] = (byte) samples[(i / 64) * ANGLES + (i % 64) * ANGLES / 64];
        }
        info.imType = type;
        return true;
    }

    static int pixel(byte[] im, double y, double x) {
        int r = (int) Math.round(y), c = (int) Math.round(x);
        return r < 0 || c < 0 || r >= 480 || c >= 640 ? 0 : im[r * 640 + c] & 0xFF;
    }

    static void code(int[] samples, byte[] template, int kind) {
        Arrays.fill(template, (byte) 0);
        template[0] = 'I'; template[1] = 'K'; template[2] = 1; template[3] = (byte) kind;
        for (int ring = 0; ring < RINGS; ring++) {
            long sum = 0;
            int n = 0;
            for (int a = 0; a < ANGLES; a++) {
                int v = samples[ring * ANGLES + a];
                if (v > irIrisEyeDetection.PUPIL_MAX && v < irIrisEyeDetection.SCLERA_MIN) { sum += v; n++; }
            }
            for (int a = 0; a < ANGLES; a++) {
                int bit = ring * ANGLES + a, v = samples[bit];
                if (n > 0 && v > irIrisEyeDetection.PUPIL_MAX && v < irIrisEyeDetection.SCLERA_MIN) {
                    template[MASK_AT + bit / 8] |= 1 << (bit % 8);
                    if (v * n > sum) template[CODE_AT + bit / 8] |= 1 << (bit % 8);
                }
            }
        }
    }

    static boolean isTemplate(byte[] t, int at) {
        return t != null && t.length >= at + 512 && t[at] == 'I' && t[at + 1] == 'K';
    }

    /** Fraction of differing bits among those both masks keep, at the best of +-8 angular shifts; 1 if too few. */
    static double distance(byte[] a, int aAt, byte[] b, int bAt) {
        double best = 1;
        for (int shift = -8; shift <= 8; shift++) {
            int both = 0, differ = 0;
            for (int bit = 0; bit < RINGS * ANGLES; bit++) {
                int ring = bit / ANGLES, other = ring * ANGLES + Math.floorMod(bit % ANGLES + shift, ANGLES);
                if (get(a, aAt + MASK_AT, bit) && get(b, bAt + MASK_AT, other)) {
                    both++;
                    if (get(a, aAt + CODE_AT, bit) != get(b, bAt + CODE_AT, other)) differ++;
                }
            }
            if (both >= RINGS * ANGLES / 4) best = Math.min(best, differ / (double) both);
        }
        return best;
    }

    static boolean get(byte[] t, int at, int bit) {
        return (t[at + bit / 8] >> (bit % 8) & 1) != 0;
    }

    /** Best of count 512-byte templates for a probe template; index -1 unless closer than SAME_IRIS. */
    static int match(byte[] gallery, int count, byte[] probe, IrisMatchIndex out) {
        if (gallery == null || count <= 0 || gallery.length < count * 512) {
            return BAD_GALLERY;
        }
        if (!isTemplate(probe, 0)) {
            return NO_IRIS;
        }
        double best = 1;
        int index = -1;
        for (int i = 0; i < count; i++) {
            double d = isTemplate(gallery, i * 512) ? distance(probe, 0, gallery, i * 512) : 1;
            if (d < best) { best = d; index = i; }
        }
        out.matchScore = (int) Math.round((1 - best) * 1000);
        out.matchIndex = best < SAME_IRIS ? index : -1;
        return out.matchIndex >= 0 ? 0 : NO_MATCH;
    }

    /** Matches the image's recognition code against the gallery; score in slot 10, best index in 11. */
    public static int IKIRIdentification(byte[] gallery, int count, IrisImageInfo image, IrisMatchIndex out) {
        int ret = match(gallery, count, image.irisRecTemplate, out);
        image.irisInfoUnkonwn[10] = ret == BAD_GALLERY ? 0 : out.matchScore;
        image.irisInfoUnkonwn[11] = out.matchIndex;
        image.irisInfoUnkonwn[8] = 100 - image.percentVisible;
        return ret;
    }

    public static int IKIRIdenMatch(byte[] gallery, int count, byte[] probe, IrisMatchIndex out) {
        return match(gallery, count, probe, out);
    }

    /**
     * 0 when the probe and the gallery's first template are templates of this format, with
     * result[0] the index of the gallery template (of templateSize bytes each) closest to the probe.
     */
    public static int IKIRCheckTemplateCompatiblity(byte[] probe, byte[] gallery, long templateSize, long[] result) {
        if (!isTemplate(probe, 0) || !isTemplate(gallery, 0) || templateSize < 512) {
            return -1;
        }
        double best = 2;
        for (int i = 0; (i + 1) * templateSize <= gallery.length; i++) {
            double d = distance(probe, 0, gallery, (int) (i * templateSize));
            if (d < best) { best = d; result[0] = i; }
        }
        return 0;
    }

    /** Adds a valid image to the batch (a new batch after three); returns the batch size or an error. */
    public static int IKIREnrollment(JIrisImageInfoArray batch, IrisImageInfo image) {
        if (image.imType == -1 || !isTemplate(image.irisEnrTemplate, 0)) {
            return NO_IRIS;
        }
        int minR = image.irisInfoUnkonwn[47], maxR = image.irisInfoUnkonwn[48];
        if ((minR > 0 && image.irisRadius < minR) || (maxR > 0 && image.irisRadius > maxR)) {
            image.irisInfoUnkonwn[12] = RADIUS_RANGE;
            return RADIUS_RANGE;
        }
        if (image.focusScore < MIN_FOCUS || image.percentVisible < MIN_VISIBLE) {
            return NO_IRIS;
        }
        if (batch.count >= 3) {
            batch.count = 0;
        }
        if (batch.IrisImageInfoArray[batch.count] == null) {
            batch.IrisImageInfoArray[batch.count] = new IrisImageInfo();
        }
        IKIRCopyIrisInfo(batch.IrisImageInfoArray[batch.count], image);
        return ++batch.count;
    }

    public static int IKIRImageSelection(int threshold, int mode, IrisImageInfo left, IrisImageInfo selectLeft,
                                         IrisImageInfo right, IrisImageInfo selectRight) {
        return select(left, selectLeft) + select(right, selectRight);
    }

    /** Keeps an image whose eye is open at least as much as slot 50 asks and that is in focus. */
    static int select(IrisImageInfo image, IrisImageInfo selected) {
        if (image.imType == -1 || image.percentVisible < image.irisInfoUnkonwn[50] || image.focusScore < MIN_FOCUS) {
            return 0;
        }
        IKIRCopyIrisInfo(selected, image);
        return 1;
    }

    public static void IKIRMarkPreProcResults(IrisImageInfo image) {
        image.processStatus = 1;
    }

    /** Distance in cm from the iris radius in crop pixels; -1 without an image. */
    public static int IKIRQEGetOrgRd(IrisImageInfo image, int radius, int[] distance) {
        distance[0] = image.imType == -1 || radius <= 0 ? -1 : irIrisEyeDetection.DISTANCE_K / (2 * radius);
        return distance[0] < 0 ? -1 : 0;
    }

    /** Codes a raw 640x480 eye image: 0 with templates filled, or -8201 when no iris is found. */
    public static int IKIRGetIrisFeature(IrisImageInfo image, int mode, int deviceType) {
        return analyse(image, image.imType) ? 0 : NO_IRIS;
    }

    /** Fuses two eyes' scores; 0 when their mean reaches a slightly lower bar than one eye's. */
    public static int IKIRIrisFaceFusion(int leftScore, int leftFlag, int rightScore, int rightFlag, int mode,
                                         int param, IrisMatchIndex out) {
        out.matchScore = (leftScore + rightScore) / 2;
        return out.matchScore >= (1 - SAME_IRIS - 0.03) * 1000 ? 0 : -1;
    }

    public static int IKIRGenerateRandomUID4EnrCodes(byte[] uid, int length) {
        new SecureRandom().nextBytes(uid);
        return 0;
    }

    public static int IKIRSetRandomUID2EnrCodes(byte[] templates, int count, byte[] uid, int length) {
        for (int i = 0; i < count; i++) {
            System.arraycopy(uid, 0, templates, i * 512 + UID, length);
        }
        return 0;
    }

    public static int IKIRGetRandomUID8EnrCodes(byte[] templates, int count, int index, byte[] uid, int length) {
        if (index < 0 || index >= count) {
            return -1;
        }
        System.arraycopy(templates, index * 512 + UID, uid, 0, length);
        return 0;
    }

    public static int IKIRIsEqualUID(byte[] a, byte[] b, int length) {
        return Arrays.equals(Arrays.copyOf(a, length), Arrays.copyOf(b, length)) ? 0 : -1;
    }

    public static int IKIRGDresultInfoInit(GlassDetectionInfo glass, int deviceType, int frames, int mode) {
        glass.frames = glass.glassFrames = glass.finalRes = 0;
        return 0;
    }

    public static int IKIRGDresultInfoUpdate8ID(EyeDetectionInfo dr, GlassDetectionInfo glass) {
        return 0;
    }

    /** Counts a frame as seen through glasses when a kept eye has over 2% saturated iris samples. */
    public static int IKIRGDresultInfoUpdate8IS(IrisImageInfo left, IrisImageInfo right, GlassDetectionInfo glass) {
        glass.frames++;
        if ((left.imType != -1 && left.Saturation > 2) || (right.imType != -1 && right.Saturation > 2)) {
            glass.glassFrames++;
        }
        return 0;
    }

    public static int IKIRGDresultInfoUpdate8Loc(IrisImageInfo image, int result, GlassDetectionInfo glass) {
        return 0;
    }

    /** 0 unless most frames so far showed lens reflections (finalRes 1, returns -8104). */
    public static int IKIRGDresultInfoFinalize(GlassDetectionInfo glass) {
        glass.finalRes = glass.frames > 0 && glass.glassFrames * 2 > glass.frames ? 1 : 0;
        return glass.finalRes == 0 ? 0 : -8104;
    }

    public static int IKIRRBinitRemoveBlinkInfo(JRemoveBlinkInfoArray info) {
        info.lastMean = -1;
        info.previewFlag = 0;
        return 0;
    }

    /** Copies the frame and clears previewFlag when its brightness jumps by a fifth (a blink or flash). */
    public static int IKIRRBremoveBlinkImages(byte[] frame, byte[] out, int rows, int cols, JRemoveBlinkInfoArray info) {
        long sum = 0;
        for (int i = 0; i < rows * cols; i++) {
            sum += frame[i] & 0xFF;
        }
        int mean = (int) (sum / Math.max(1, rows * cols));
        info.previewFlag = info.lastMean < 0 || Math.abs(mean - info.lastMean) * 5 <= info.lastMean ? 1 : 0;
        info.lastMean = mean;
        System.arraycopy(frame, 0, out, 0, rows * cols);
        return 0;
    }
}
