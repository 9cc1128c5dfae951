package com.belvaria.irisalgo.util;

import android.hardware.usb.UsbDevice;
import android.os.Build;

/**
 * The iris devices the SDK drives, with the camera and algorithm values of each. The current
 * device is the one set last, or, when none is set, the one whose model name the host reports
 * (android.os.Build.MODEL); null on a host that is none of them.
 */
public enum EnumDeviceType {
    /**
     * The first argument is matched against Build.MODEL, ignoring case. For 21B, SUNPLUS and 100A
     * it is also matched exactly against the USB product name.
     */
    CW_C70("CW_C70", 1, false, 1920, 1080, 0),
    CW_C71("CW_C71", 1, false, 1920, 1080, 0),
    DHHT_UVC("SUNPLUS", 0, true, 1920, 1080, 0),
    E601("E601", 1, false, 1920, 1080, 0),
    FST_FJDEV048("FJDEV048", 1, false, 1920, 1080, 0),
    FZ_LT_8001("LT_8001", 0, true, 1920, 1080, 0),
    FZ_LT_IRIS("LT_IRIS", 0, true, 1920, 1080, 0),
    GM_12E("GM_12E", 1, false, 1920, 1080, 90),
    HCTX_LS_5512("HCTX_LS_5512", 0, true, 1920, 1080, 0),
    JiaWeiA780("JiaWeiA780", 1, false, 1920, 1080, 0),
    Jiaotu_tc("Jiaotu_tc", 1, false, 1920, 1080, 0),
    LONGKE1("LONGKE1", 1, false, 1920, 1080, 0),
    MT_MT_TDI_4G("MT_TDI_4G", 1, false, 1920, 1080, 0),
    SP50("SP50", 1, false, 1920, 1080, 0),
    TB_TPS900("TPS900", 1, false, 1920, 1080, 0),
    USB_21B("21B", 0, true, 1920, 1080, 0),
    USB_UVC100("100A", 0, true, 1920, 1080, 0),
    VIVO_X9("VIVO_X9", 1, false, 1920, 1080, 0),
    YLT_BM5300("BM5300", 0, true, 1920, 1080, 0),
    YMCX_SP9832A("SP9832A", 1, false, 1920, 1080, 0),
    msm8916_64("msm8916_64", 1, false, 1920, 1080, 0);

    /** Camera exposure and gain defaults; the values used are configDefault / divisor. */
    public static class DeviceParam {
        /**
         * With these defaults the values used are 3000 / 10 = 300 for exposure and 40 / 10 = 4 for
         * gain.
         */
        public int configDefaultAE = 3000;
        public int divisorAE = 10;
        public int configDefaultGain = 40;
        public int divisorGain = 10;
    }

    /**
     * Limits for one work mode: iris diameters (in downsampled pixels) the detector accepts, and
     * distances in cm: where the user is told to move, where capture is possible, where crops
     * are taken, and the distance the fixed eye box assumes.
     */
    public static class IrisParam {
        public int minIrisD4ID, maxIrisD4ID;
        public int minSelfPosDist, maxSelfPosDist;
        public int minPossibleIrisDist, maxPossibleIrisDist;
        public int minIrisDist, maxIrisDist;
        public int suitablePosDist;
    }

    /**
     * Once set, this overrides the model lookup; setting null brings the lookup back.
     */
    private static EnumDeviceType currentDevice;

    private final String modelName;
    private final int cameraId;
    private final boolean backCamera;
    private final int previewWidth, previewHeight, rotateAngle;
    /**
     * State on an enum constant is shared process-wide by every user of that constant, as are
     * deviceParam and irisParam.
     */
    private int l2rFlag = 0;
    public final DeviceParam deviceParam = new DeviceParam();
    /**
     * One object per constant, overwritten by every setIrisParam call; callers all get this same
     * object back.
     */
    private final IrisParam irisParam = new IrisParam();

    EnumDeviceType(String modelName, int cameraId, boolean backCamera, int previewWidth, int previewHeight,
                   int rotateAngle) {
        this.modelName = modelName;
        this.cameraId = cameraId;
        this.backCamera = backCamera;
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        this.rotateAngle = rotateAngle;
    }

    public static EnumDeviceType getCurrentDevice() {
        if (currentDevice != null) {
            return currentDevice;
        }
        for (EnumDeviceType device : values()) {
            // The first constant in declaration order whose name matches wins.
            if (device.modelName.equalsIgnoreCase(Build.MODEL)) {
                return device;
            }
        }
        // Null on an unknown host, so every caller must handle null.
        return null;
    }

    public static void setCurrentDevice(EnumDeviceType device) {
        currentDevice = device;
    }

    public static boolean isSpecificDevice(EnumDeviceType device) {
        return getCurrentDevice() == device;
    }

    /** The UVC model whose name the USB device reports as its product; others run as the 100A. */
    public static EnumDeviceType createEnumDeviceFromUsbDevice(UsbDevice usbDevice) {
        // A null device or a null product name falls through to the 100A.
        String product = usbDevice == null ? null : usbDevice.getProductName();
        for (EnumDeviceType device : new EnumDeviceType[]{USB_21B, DHHT_UVC, USB_UVC100}) {
            if (device.modelName.equals(product)) {
                return device;
            }
        }
        return USB_UVC100;
    }

    /** Loads the limits of work mode x (0 enrolment, 1 identification); y is the focus mode. */
    public IrisParam setIrisParam(int xWorkMode, int yWorkMode) {
        // Any xWorkMode other than 1 gets the enrolment limits.
        boolean identify = xWorkMode == 1;
        // Identification is looser than enrolment: diameters 24–90 instead of 30–70, and capture
        // from 15–60 cm instead of 20–45 cm.
        irisParam.minIrisD4ID = identify ? 24 : 30;
        irisParam.maxIrisD4ID = identify ? 90 : 70;
        irisParam.minSelfPosDist = 20;
        irisParam.maxSelfPosDist = 50;
        irisParam.minPossibleIrisDist = 10;
        irisParam.maxPossibleIrisDist = 70;
        irisParam.minIrisDist = identify ? 15 : 20;
        irisParam.maxIrisDist = identify ? 60 : 45;
        irisParam.suitablePosDist = 30;
        return irisParam;
    }

    public String getModelName() {
        return modelName;
    }

    public int getDeviceType() {
        // Depends on declaration order, so adding or reordering constants renumbers the devices:
        // CW_C70 is 50 and msm8916_64 is 70.
        return 50 + ordinal();
    }

    public int getCameraId() {
        return cameraId;
    }

    public boolean isBackCamera() {
        return backCamera;
    }

    public boolean isFrontCamera() {
        return !backCamera;
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    public int getRotateAngle() {
        return rotateAngle;
    }

    /** UVC frame format: 1 (MJPEG) for the 21B, 0 (YUYV) otherwise. */
    public int getIntParam() {
        return this == USB_21B ? 1 : 0;
    }

    public int l2rFlag() {
        return l2rFlag;
    }

    public void setL2rFlag(int l2rFlag) {
        this.l2rFlag = l2rFlag;
    }

    public int getMinBrightness() {
        return 40;
    }

    public int getMaxBrightness() {
        return 1500;
    }

    /** Default eye positions in the downsampled (1/4) preview, used when detection fails. */
    public int getDefaultLeftIrisRow() {
        // For a 1920 × 1080 preview: row 1080 / 8 = 135, columns 200 and 280, radius 1080 / 48 =
        // 22, truncated.
        return previewHeight / 8;
    }

    public int getDefaultRightIrisRow() {
        return previewHeight / 8;
    }

    public int getDefaultLeftIrisCol() {
        // The multiplication comes before the division, so integer division loses nothing: 1920 ×
        // 5 / 48 = 200.
        return previewWidth * 5 / 48;
    }

    public int getDefaultRightIrisCol() {
        return previewWidth * 7 / 48;
    }

    public int getDefaultIrisRadius() {
        return previewHeight / 48;
    }
}
