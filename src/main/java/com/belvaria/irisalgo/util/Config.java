package com.belvaria.irisalgo.util;

/**
 * Switches of the iris algorithm layer. The counters hold how many images of each eye the
 * running enrolment has kept, and choose the images that get fake-eye checks.
 */
public class Config {
    /** Two-eye devices: capture, enrol and identify each eye the caller asks for. */
    public static boolean DEVICE_SINGLE_EYE = false;
    /**
     * Non-final statics: a change made anywhere applies to the whole process.
     */
    public static boolean IfDetectFakeEye = false;
    public static boolean IfDetectContactLenses = false;
    public static boolean IfEnableEnrollWithGlasses = true;
    public static boolean IfKind2 = false;
    public static boolean IfKind2AndCrop = false;
    public static boolean IfKind7 = false;
    public static boolean SAVE_IMAGEDATA = false;
    public static boolean ifIdenInEnroll = false;
    public static boolean ifSTQC = false;
    public static boolean ifShowIdenError = false;
    /**
     * These statics outlive one enrolment, so they must be back at 0 before the next one starts,
     * or its counts begin where the last ended.
     */
    public static int totalEnrImNumL = 0;
    public static int totalEnrImNumR = 0;
}
