/*
 * Collects the constants shared by the iris and face recognition code: log tags, image sizes,
 * device model codes, negative error and quality codes, slot indices into info and reserved
 * arrays, mode and setting keys, frame-status bit flags and enrollment limits. Nothing here holds
 * state or runs code. Every member is a compile-time constant, so the compiler copies its value
 * into each user, and those users must be rebuilt when a value changes. Some values are built from
 * others by arithmetic, and a number of different names share one value, which matters wherever
 * codes are compared, mapped back to names or used as switch labels.
 */
package com.belvaria.irisalgo.util;

/**
 * Interface fields are implicitly public, static and final, so the repeated modifiers change
 * nothing. A class that implements the interface can use every name unqualified, while other code
 * writes IKALGConstant.NAME.
 */
public interface IKALGConstant {
    // log tags
    public final static String TAG_DEVICE = "iris_device";
    /**
     * All four tags begin with the same "iris_" prefix, so a log filter on that prefix catches
     * device output and all three info levels together.
     */
    public final static String TAG_LEVELI = "iris_info_i";
    public final static String TAG_LEVELD = "iris_info_d";
    public final static String TAG_LEVELV = "iris_info_v";
    //----------------------------------------------------------
    // resized image for display
    public final static int IK_DISPLAY_IMG_WIDTH = 480;
    /**
     * The size is the product of the width and height, 480 * 270 = 129600, so it follows either
     * one if it changes. It equals IKALG_F_ImSize, which is built the same way from its own width
     * and height.
     */
    public final static int IK_DISPLAY_IMG_HEIGHT = 270;
    public final static int IK_DISPLAY_IMG_SIZE =
            IK_DISPLAY_IMG_WIDTH * IK_DISPLAY_IMG_HEIGHT;

    /**
     * This header length is added to the pixel count in IK_ISO_DATA_SIZE below.
     */
    public final static int IK_ISO_HEADER_LEN = 68;
    /**
     * 640 * 480 + 68 = 307268. The 640 and 480 are literals here, not IKALG_Iris_ImW and
     * IKALG_Iris_ImH, so changing those constants leaves this size as it is.
     */
    public final static int IK_ISO_DATA_SIZE =
            640 * 480 + IK_ISO_HEADER_LEN;
    //----------------------------Video------------------------
    public final static int IK_MIN_REC_TIME = 10;
    /**
     * IK_MIN_REC_TIME and IK_MAX_REC_TIME bound a range of 10 to 30. The code gives no unit for
     * either.
     */
    public final static int IK_MAX_REC_TIME = 30;

    /**
     * FRONT_CAMERA is true and BACK_CAMERA is false, so one boolean picks the camera and negating
     * it selects the other.
     */
    public final static boolean BACK_CAMERA = false;
    public final static boolean FRONT_CAMERA = true;

    /**
     * DETECT_OPENEYE_ONE has the same value as IR_QE_KD_CloseEye (-8181). DETECTFAKEEYE and
     * SELECTFAKEEYE equal LD_Fake_Iris_Line and LD_Fake_Iris_Line_Weak (-8701, -8702). Two names
     * with one value cannot both be case labels in a single switch, because Java rejects duplicate
     * labels.
     */
    public final static int DETECT_OPENEYE_ONE = -8181;
    public final static int DETECT_OPENEYE_TWO = -8106;
    public final static int DETECTFAKEEYE = -8701;
    public final static int SELECTFAKEEYE = -8702;
    public final static float DETEYE_ROI_RATIO = 0.8f;

    public final static int g_constIREnrollImgNum = 3;
    public final static int g_constIRRecogImgNum = 3;
    public final static int g_constIRFaceEnrollImgNum = 3;
    public final static int g_constIREnrollTimeNum = 5;
    /**
     * IKMDefault (67) equals IKMUSBSUNPLUS and IKMCOMMON67. IKMMP50 (68) equals IKMSTQC_SingleEye,
     * IKMSP50 and IKMSP51. An incoming model code of 67 or 68 therefore cannot be mapped back to
     * one name.
     */
    public final static int IKMDefault = 67;
    public final static int IKMUSBUVC100 = 10;
    public final static int IKMMP50 = 68;
    public final static int IKMP7 = 54;

    //The maximum time waiting for ID
    public final static int gIRMaxIdenTime = 30000;
    /**
     * These limits are compared in the same unit as gIRMaxIdenTime above. The sub-optimal enroll
     * limit (20000) is smaller than the full enroll limit (120000). gIRMaxIdenFailedCount is a
     * count, not a time.
     */
    public final static int gIRMaxEnrollTime = 120000;
    public final static int gIRSubOptimalEnrollTime = 20000;
    public final static int gIRMaxIdenFailedCount = 3000;
    public final static int gIRMinEnrollImgNum = 2;
    /**
     * IKMGM12E is a device model code, from the same family as the other IKM values, even though
     * it sits among the timing limits.
     */
    public final static int IKMGM12E = 74;

    public static final int IKMZTES2004 = 57;
    public static final int IKMHonorU10 = 58;
    public static final int IKMUSB132_850 = 59;
    public static final int IKMUSB132_810 = 60;

    /**
     * The ERR_ codes form a small band of their own, from -1001 to -1011, separate from the -8000
     * and -2100 bands. -1009 and -1010 are not defined in this interface.
     */
    public final static int ERR_OVERTIME = -1001;
    public final static int ERR_NOFEATURE = -1002;


    /**
     * fakeDetectOn and fakeDetectOff are 1 and 0, so the value can double as an on/off int flag.
     */
    public final static int fakeDetectOn = 1;
    public final static int fakeDetectOff = 0;
    public final static int EnrollDelayTime = 3000;
    public final static int gIREnrollImgNum = 3;
    /**
     * 3 + 6 = 9. Raising gIREnrollImgNum raises this maximum with it and keeps six extra slots
     * above the base count.
     */
    public final static int gIREnrollImgNumMax = gIREnrollImgNum + 6;
    public final static int gIRKeepEnrN = 0;
    public final static int gIREnrMinBlinkCount = 0;
    public final static int ERR_IDENFAILED = -1003;
    public final static int ERR_ONGLASSENROLL = -1004;
    public final static int ERR_TOOCLOSE = -1005;
    public final static int ERR_EXCEEDMAXMATCHCAPACITY = -1006;
    public final static int ERR_IDEN = -1007;
    public final static int ERR_ENROLL_ERRORFEATURE = -1008;
    public final static int ERR_ENROLL_CONVERTERROR = -1011;
    /**
     * The IC_ codes sit in the -88xx range. -8815, -8810, -8804 and -8805 appear in this
     * interface.
     */
    public final static int IC_ExceedMaxMatchCapacity = -8815;
    public final static int IC_Invalid_CPUID = -8810;

    public final static int IC_Invalid_HWID = -8804;
    /**
     * The MOBILE100 series codes are 2 (A), 4 (E) and 8 (ER), spread through this block rather
     * than grouped together.
     */
    public final static int MOBILE100A = 2;

    public final static int IC_Invalid_Mac = -8805;

    public final static int MOBILE100E = 4;
    //-----------------------device models-------------------
    public static final int IKMUSBOV580 = 6;
    public static final int IKMUSBM21C = 20;
    public static final int IKMUSBOV5650 = 50;
    public static final int IKMKB = 52;
    public static final int IKMBR01 = 51;
    public static final int IKMK910 = 53;
    public static final int IKMEREB = 55;
    public static final int IKMG730 = 56;
    public final static int QE_GlassFrameInIris = -8185;
    public final static int MOBILE100ER = 8;
    public static final int IKMLenovoMixx = 66;
    public static final int IKME601 = 71;
    /**
     * IKMA780 and IKMS1 are both 62, IKME601 shares 71 with IndoorOx3501, and IKMOPPO_CPH1613
     * shares 72 with IKMCOMMON_RAW and OutdoorOx3502. Device checks on these values cannot tell
     * the named models apart.
     */
    public static final int IKMA780 = 62;
    public static final int IKMK80M = 63;
    public static final int IKMCoolpadY90 = 64;
    public static final int IKMOPPO_CPH1613 = 72;
    public final static int IKMUSBSUNPLUS = 67;
    public static final int IKMS1 = 62;

    public static final int IKMUSB21BL50 = 21;
    public static final int IKMUSB21BL55 = 22;
    public static final int IKMUSB21BL55LowQE = 25;
    public static final int IKMUSB21BS35 = 23;
    public static final int IKMUSB21BS40 = 24;
    public final static int IKMSTQC_SingleEye = 68;
    // IKMSP50, IKMSP51 and IKMMP50 use the same value
    public final static int IKMSP50 = 68;
    public final static int IKMSP51 = IKMSP50;
    public final static int IKMSTQC_Dual = 69;
    /**
     * 70 + 1 = 71 and 70 + 2 = 72 are folded at compile time, so they behave exactly like the
     * literals 71 and 72.
     */
    public final static int IndoorOx3501 = 70 + 1;
    public final static int OutdoorOx3501 = 38;
    public final static int IndoorOx3502 = 127;
    public final static int OutdoorOx3502 = 72;
    public final static int IKMCOMMON_RAW = 70 + 2;
    /**
     * IKMCOMMON67 is defined through IKMUSBSUNPLUS, not as a literal, so it changes if that
     * constant changes.
     */
    public final static int IKMCOMMON67 = IKMUSBSUNPLUS;
    //-----------------------reserved parameter / info indices----------------
    public static final int IK_RESERVEDPARA_BLINK = 0;
    public static final int IK_RESERVEDPARA_I2FMODE = 1;
    public static final int IK_RESERVEDPARA_QUALITYMODE = 2;
    public static final int IK_RESERVEDPARA_LEN = 50;
    public static final int IK_RESERVEDINFO_FACEPROGRESS = 1;
    public static final int IK_RESERVEDINFO_BLINK = 0;
    //for debug
    public static final int IK_RESERVEDINFO_DEBUG_DISTANCE = 37;
    /**
     * The debug slots 37 to 49 fill the top of the IK_RESERVEDINFO_LEN (50) array, and 49 is the
     * last valid index. Adding a slot above 49 needs a larger length. The QE slots (42, 43) are
     * numbered below the enroll slots (44, 45), although they are listed after them.
     */
    public static final int IK_RESERVEDINFO_DEBUG_GETROI = 38;
    public static final int IK_RESERVEDINFO_DEBUG_FRAMENUM = 39;
    public static final int IK_RESERVEDINFO_DEBUG_DETECT = 40;
    public static final int IK_RESERVEDINFO_DEBUG_SELECT = 41;
    public static final int IK_RESERVEDINFO_DEBUG_LEFT_ENROLL = 44;
    public static final int IK_RESERVEDINFO_DEBUG_RIGHT_ENROLL = 45;
    public static final int IK_RESERVEDINFO_DEBUG_LEFT_QE = 42;
    public static final int IK_RESERVEDINFO_DEBUG_RIGHT_QE = 43;
    public static final int IK_RESERVEDINFO_DEBUG_LEFT_GROUPENRCOUNT = 46;
    public static final int IK_RESERVEDINFO_DEBUG_RIGHT_GROUPENRCOUNT = 47;
    public static final int IK_RESERVEDINFO_DEBUG_LEFT_GROUPENRMODE = 48;
    public static final int IK_RESERVEDINFO_DEBUG_RIGHT_GROUPENRMODE = 49;
    public static final int IK_RESERVEDINFO_LEN = 50;
    /**
     * -1 is also used by IR_DEFAULT_MACTH_INDEX, IR_WORK_MODE_NULL, IKALG_Im_None,
     * IKALG_Dist_TooFar and IR_Invalid_ID_Dist. A -1 result can only be read with the call that
     * returned it in mind.
     */
    public final static int ERROR_IDENFAILED = -1;
    public final static int ERROR_EMPTY_FEATURE = -2;
    public final static int ERROR_OVERLOADED_FEATURE = -3;
    //---------------------used for IKBio algorithm----------------
    public final static int ALGSUCCESS = 0;
    //--------------------------------------------------------------------------
    // license code Version Error (include CPUID)
    public static final int IR_InvalidLicense = -8013;
    // Invalid Device Info Error (include HardwareID)
    public static final int IR_Invalid_Device = -8014;
    // Get Device Information Error (include Hardware ID)
    public static final int IR_CantGetDeviceInfo = -8012;
    /**
     * -8015 continues the license and device codes -8012 to -8014 above.
     */
    public static final int IR_Invalid_Image = -8015;
    //-----Error Code (Private Error Code)----------------------------------------
    //private error code: 8000 ---8999
    //---------------------------------------------------------------
    public final static int IR_FUN_SUCCESS = 0;
    // default error
    public final static int IR_DEFAULT_ERR = (-8000);
    // image input error
    public final static int IR_IMAGE_IN_BAD_STATUS = IR_DEFAULT_ERR - 1;
    // bad image size error
    public final static int IR_LOC_BAD_IMSIZE = IR_DEFAULT_ERR - 2;
    // INPUT BAD Image Number ERROR
    public final static int IR_BAD_IM_NUM = IR_DEFAULT_ERR - 3;
    // DATE ERROR
    public final static int IR_MATCH_BAD_DATE = IR_DEFAULT_ERR - 6;
    /**
     * The literal -8006 equals IR_MATCH_BAD_DATE (-8000 - 6), but it is written out rather than
     * derived, so it stays put if IR_DEFAULT_ERR changes.
     */
    public static final int ERR_INVALIDDATE = -8006;
    // DEVICE ERROR
    public final static int IR_MATCH_BAD_DEVICE = IR_DEFAULT_ERR - 5;
    /**
     * The same holds here: the literal -8005 equals IR_MATCH_BAD_DEVICE, but it is not derived
     * from IR_DEFAULT_ERR.
     */
    public static final int ERR_INVALIDDEVICE = -8005;
    /**
     * -8000 - 9 = -8009 and -8000 - 10 = -8010. With -8008 and -8007 below and IR_BAD_INPUT
     * (-8004) further down, the band from -8001 to -8010 is fully used.
     */
    public final static int IR_InValid_ImConvert = IR_DEFAULT_ERR - 9;
    public  final static  int  IR_NOQualitySet4InputDevice = IR_DEFAULT_ERR - 10;
    // no valid dog error
    public final static int IR_NO_Valid_Dog = IR_DEFAULT_ERR - 8;
    // select reference image error
    public final static int IR_SELECTIM_NOTENOUGHIM = IR_DEFAULT_ERR - 7;
    //---------------------------------------------------------------
    // image quality error define
    public final static int IR_QE_BAD_IMQUALITY = -8100;
    /**
     * IR_DeveloperError and IR_QE_BAD_IMQUALITY both hold -8100, so a returned -8100 matches both
     * names.
     */
    public final static int IR_DeveloperError = -8100;
    public final static int IR_QE_BAD_REFLECTION = -8101;
    /**
     * DEFOCUS is -8103 and MOTION_BLUR is -8104. HEAVY_OCCLUSION is -8106, and OFF_AXIS_VIEWANGLE
     * is -8103 - 14 = -8117, which falls between TOO_SMALL_IRIS (-8116) and OUT_BOUNDARY (-8118).
     */
    public final static int IR_QE_DEFOCUS = -8100 - 3;
    public final static int IR_QE_MOTION_BLUR = -8100 - 4;
    public final static int IR_QE_HEAVY_OCCLUSION = -8100 - 6;
    public final static int IR_QE_OFF_AXIS_VIEWANGLE = IR_QE_DEFOCUS - 14;
    public final static int IR_QE_OUT_BOUNDARY = -8118;
    public final static int IR_QE_TOO_BIG_IRIS = -8119;
    public final static int IR_LOC_WearGlass = -8341;
    public final static int IR_LOC_WearGlassPupil = -8342;
    public final static int IR_QE_WEAR_CONTACTLENS = -8141;
    public final static int IR_QE_TOO_SMALL_IRIS = -8116;

    public final static int IKALG_FaceHandle_Error = -2176;

    public final static int IR_QE_TOO_SMALL_PUPIL = -8115;
    /**
     * -8103 - 88 = -8191, and IR_PF_ERROR is -8191 - 39 = -8230. Both are chained from
     * IR_QE_DEFOCUS, so changing that constant moves both of them.
     */
    public final static int IR_QE_BadSaturationLow = IR_QE_DEFOCUS - 88;
    public final static int IR_PF_ERROR = IR_QE_BadSaturationLow - 39;
    public final static int IR_QE_BAD_QUALITYSCORE = -8102;
    public final static int IR_QE_CantGetDistance = -8232;
    /**
     * Unlike its neighbours, this is a positive threshold value, not an error code.
     */
    public final static int IR_QE_ED_MinValidOccScore = 1;

    //---------------------------------------------------------------
    // QE KD ERROR
    public final static int IR_QE_KD_CloseEye = -8181;
    public final static int IR_KD_Invalid_Value = -8210;
    public final static int IR_KD_InvalidDistance = -8211;
    public final static int IR_KD_Stable4Blink = -8212;
    /**
     * This is the base of the segmentation codes that follow: -8302 (inner), -8303 (outer) and
     * -8304 (out of range).
     */
    public final static int IR_SG_DEFAULT_ERR = -8300;
    // SEG error
    public final static int IR_SG_FAIL_INNER = IR_SG_DEFAULT_ERR - 2;
    public final static int IR_SG_FAIL_OUTER = IR_SG_DEFAULT_ERR - 3;
    // out of range
    public final static int IR_SG_OUTOFRANGE = IR_SG_DEFAULT_ERR - 4;
    //---------------------------------------------------------------
    // LOC error
    public final static int IR_QE_BadSaturationHigh = IR_QE_DEFOCUS - 89;
    /**
     * IR_QE_BadSaturationHigh is -8103 - 89 = -8192, next to BadSaturationLow (-8191).
     * IR_LOC_MARK_ERR is -8000 - 340 = -8340, just above IR_LOC_WearGlass (-8341) and
     * IR_LOC_WearGlassPupil (-8342).
     */
    public static final int IR_LOC_MARK_ERR = IR_DEFAULT_ERR - 340;

    public final static int IR_Bad_Image_Type = -8400;
    public final static int IR_NoMatch_Image_Type = -8401;

    /**************** ENROLL ERRORCODE **********/
    public final static int IR_FE_CODING_ERR = -8500;
    /**
     * -8500 - 1 = -8501. The enroll codes run from -8500 to -8508 with no gaps.
     */
    public final static int IR_ENROLL_ERR = IR_FE_CODING_ERR - 1;
    public final static int IR_FE_HEAVY_OCC_IM_ERR = -8502;
    public final static int IR_FE_HEAVY_OCC_CODE_ERR = -8503;
    public final static int IR_FE_INVALID_UID = -8504;
    public final static int IR_FE_INVALID_UIDLen = -8505;
    public final static int IR_FE_INVALID_MTINDEX = -8506;
    public final static int IR_FE_NEQ_UID = -8507;
    public final static int IR_FE_INVALID_FEATURE = -8508;


    //---------------------------------------------------------------
    // MATCH ERROR
    public final static int IR_FM_MATCH_ERR = -8600;
    /**
     * NO_MATCH is -8000 - 601 = -8601. From it, FINDTABLE is -8605, BASEWIN_TEST is -8612 and
     * BAD_STREAMMT is -8613. Those three, and BAD_MATCHSTRATEGY (-8603), move if IR_DEFAULT_ERR
     * changes, while the literal codes between them do not.
     */
    public final static int IR_MATCH_NO_MATCH = IR_DEFAULT_ERR-601 ;
    public final static int IR_MATCH_BAD_FINDMODE = -8602;
    public final static int IR_MATCH_BAD_MATCHSTRATEGY = IR_DEFAULT_ERR- 603;
    public final static int IR_MATCH_BAD_MTTHRESHOLD = -8604;
    public static final int IR_MATCH_BAD_FINDTABLE = IR_MATCH_NO_MATCH - 4 ;
    public final static int IR_MATHC_BAD_CGVERSION = -8610;
    public final static int IR_MATCH_BAD_MATCHPARA = -8611;
    public final static int IR_MATCH_BAD_STREAMMT = IR_MATCH_NO_MATCH -12 ;
    public final static int IR_MATCH_BASEWIN_TEST = IR_MATCH_NO_MATCH- 11;
    public final static int IR_MATCH_BAD_EXISTNUM = -8614;
    /**
     * -1 is an index sentinel. It lies below every valid array index, so it can never be confused
     * with a real match position.
     */
    public final static int IR_DEFAULT_MACTH_INDEX = -1;
    public final static int FM_MinCascadeMatchScoreInt = 0;
    //-----------------------------------------------------------------------------
    // work modes
    public final static int IR_WORK_MODE_NULL = -1;
    /**
     * ENR and I_ENR are both 0, while REC, I_REC and I_CAP are all 1. Face modes use 2 and 3, and
     * the B modes use 4 and 5. IKALG_WorkMode_Idle, Enroll and Iden repeat the -1, 0 and 1 scheme.
     */
    public final static int  IR_WORK_MODE_ENR = 0;
    public final static int IR_WORK_MODE_REC = 1;
    public final static int IR_WORK_MODE_I_ENR = 0;
    public final static int IR_WORK_MODE_I_REC = 1;
    public final static int IR_WORK_MODE_I_CAP = 1;
    public final static int IR_WORK_MODE_F_ENR = 2;
    public final static int IR_WORK_MODE_F_REC = 3;
    public final static int IR_WORK_MODE_B_ENR = 4;
    public final static int IR_WORK_MODE_B_REC = 5;
    public final static int IR_BAD_WORKMODE = -8231;

    /**
     * Each flag takes its own bit, so the two can be combined: PREVIEW | LIGHT = 0x3. A flag is
     * tested with a bitwise AND.
     */
    public static final int RESERVE_INFO_I_CONSTANT_PREVIEW = 0X00000001;
    public static final int RESERVE_INFO_I_CONSTANT_LIGHT = 0X00000002;

    //----------------------------------------------------------------------------
    // HISTOGRAM INFO
    public final static int IR_VIDEO_HIST_INFO_LEN = 50;
    /**
     * 0 is the value of this constant in this interface.
     */
    public final static int KD_POINTNUM = 0;
    /**
     * These match IKALG_Im_None (-1) and IKALG_Im_UndefIris (0). IR_IM_F_TYPE and IR_IM_Face (4)
     * match IKALG_Im_Face. The IR_IM_EYE_LEFT, RIGHT and BOTH values further down (1, 2, 3) match
     * the IKALG left, right and both types.
     */
    public final static int IR_IM_EYE_NONE = -1;
    public final static int IR_IM_EYE_UNDEF = 0;
    public final static int IR_IM_F_TYPE = 4;
    public final static int IR_IM_Face = 4;
    public final static int IR_VIDEO_WROK_MODE = 0;

    /*************************************************************************
     purpose:video and scan information
     *************************************************************************/
    public final static int IR_VIDEO_Org_LR_DIST = 40;
    /**
     * All four KP coordinate constants below are 2, so they cannot be used as separate slots of
     * one array.
     */
    public final static int IR_VIDEO_KP_FLAG = 1;
    public final static int IR_VIDEO_KP_L01C = 2;
    public final static int IR_VIDEO_KP_L01R = 2;
    public final static int IR_VIDEO_KP_R01C = 2;
    public final static int IR_VIDEO_KP_R01R = 2;
    // open status of the left eye
    public final static int IR_VIDEO_KP_LOPEN = 27 + 3 + 0;
    // open status of the right eye
    public final static int IR_VIDEO_KP_ROPEN = 27 + 3 + 1;
    // blink found
    public final static int IR_VIDEO_KP_BLINK = 27 + 3 + 2;
    /**
     * 27 + 3 + n gives slots 30 to 36: LOPEN 30, ROPEN 31, BLINK 32, LRJUDGE 33, KDLRD 34, KDRRD
     * 35 and DO_BLINK_DET 36.
     */
    public final static int IR_VIDEO_KP_LRJUDGE = 27 + 3 + 3;
    public final static int IR_VIDEO_KP_KDLRD = 27 + 3 + 4;
    public final static int IR_VIDEO_KP_KDRRD = 27 + 3 + 5;
    public final static int IR_VIDEO_KP_DO_BLINK_DET = 27 + 3 + 6;
    /**
     * 42 + n gives slots 42 to 48. The right-eye origin (44, 45) comes before the left (46, 47).
     * The highest slot, 48, stays inside IR_VIDEO_HIST_INFO_LEN (50).
     */
    public final static int IR_VIDEO_ID_RD = 42 + 0;
    public final static int IR_VIDEO_ID_TYPE = 42 + 1;
    public final static int IR_VIDEO_ORG_R_COL = 42 + 2;
    public final static int IR_VIDEO_ORG_R_ROW = 42 + 3;
    public final static int IR_VIDEO_ORG_L_COL = 42 + 4;
    public final static int IR_VIDEO_ORG_L_ROW = 42 + 5;
    public static final int IR_VIDEO_GLASS_EYEMED = 42 + 6;

    /**
     * These three values are read from or written to the InfoSpace_GlassPosFlag slot (38) listed
     * below.
     */
    public final static int IR_GlassPos_Unknown = 0;
    public final static int IR_GlassPos_HeadUp = 1;
    public final static int IR_GlassPos_HeadDown = 2;

    /**
     * The two unknown-info lengths are both 100, and the iris variant is 30.
     */
    public final static int IR_UnknownInfoLen = 100;
    public final static int IR_UnkonwIrisInfoLen = 30;
    public final static int IKCLOUD_UNKNOWN_INFO_LEN = 100;

    //-----------------------------------------------------------------------------
    // info space indices
    public final static int InfoSpace_DevTypePos = 0;
    /**
     * The indices 0 to 58 address one info array, so an array must hold at least 59 entries for
     * every index to be valid. Slots 12, 43 and 45 each carry two names.
     */
    public final static int InfoSpace_QEFairThPos = 1;
    public final static int InfoSpace_QEGoodThPos = 2;
    public final static int InfoSpace_QEExcellentThPos = 3;
    public final static int InfoSpace_PFRefInIm = 4;
    public final static int InfoSpace_PFRefInIris = 5;
    public final static int InfoSpace_IDIrisRd = 6;
    public final static int InfoSpace_SpotPtInPupil = 7;
    public final static int InfoSpace_CaptureDist = 8;
    public final static int InfoSpace_PseudoUID = 9;
    public final static int InfoSpace_MaxMtScore = 10;
    public final static int InfoSpace_MaxMtIndex = 11;
    public final static int InfoSpace_MatchedNum = 12;
    /**
     * CGQE_Rt uses the same slot, 12, as MatchedNum, so writing one overwrites the other in a
     * shared array.
     */
    public final static int InfoSpace_CGQE_Rt = 12;
    public final static int InfoSpace_ImIndex = 13;
    public final static int InfoSpace_EnrNum = 14;
    public final static int InfoSpace_QEOccThPos = 15;
    public final static int InfoSpace_KD1R = 16;
    public final static int InfoSpace_KD2R = 17;
    public final static int InfoSpace_KD3R = 18;
    public final static int InfoSpace_KD4R = 19;
    public final static int InfoSpace_KD5R = 20;
    public final static int InfoSpace_KD6R = 21;
    public final static int InfoSpace_KD7R = 22;
    public final static int InfoSpace_KD1C = 23;
    public final static int InfoSpace_KD2C = 24;
    public final static int InfoSpace_KD3C = 25;
    public final static int InfoSpace_KD4C = 26;
    public final static int InfoSpace_KD5C = 27;
    public final static int InfoSpace_KD6C = 28;
    public final static int InfoSpace_KD7C = 29;
    public final static int InfoSpace_OpenLevel = 30;
    public final static int InfoSpace_Rd2LRDistRatio = 31;
    public final static int InfoSpace_KDIrisRd = 32;
    public final static int InfoSpace_GlassFlag = 33;
    public final static int InfoSpace_IDIRIsSameIm = 34;
    public final static int InfoSpace_IrisKDPupilRd = 35;
    public final static int InfoSpace_IrisKDIrisRd = 36;
    public final static int InfoSpace_GetRoiRatio = 37;
    public final static int InfoSpace_GlassPosFlag = 38;
    public final static int InfoSpace_IdEyeType = 39;
    public final static int InfoSpace_MinIrisRd = 40;
    public final static int InfoSpace_MaxIrisRd = 41;
    public final static int InfoSpace_OrgLRDist = 42;
    public final static int InfoSpace_FakeEye = 43;
    /**
     * FakeSetting shares slot 43 with FakeEye.
     */
    public final static int InfoSpace_FakeSetting = 43;
    public final static int InfoSpace_WorkMode = 44;
    public final static int InfoSpace_OutDoorFlag = 45;
    /**
     * RedEyeSetting shares slot 45 with OutDoorFlag.
     */
    public final static int InfoSpace_RedEyeSetting = 45;
    public final static int InfoSpace_DevSubType = 46;
    public final static int InfoSpace_UserSpecMinRd = 47;
    public final static int InfoSpace_UserSpecMaxRd = 48;
    public final static int InfoSpace_IDFixBoxFlag = 49;
    public final static int InfoSpace_UserSpecMinOcc = 50;
    public final static int InfoSpace_LDSpotPosRow = 51;
    public final static int InfoSpace_LDSpotPosCol = 52;
    public final static int InfoSpace_Ant_AllowUserSpecMetric = 53;
    public final static int InfoSpace_UserSpecMinFocusValue = 54;
    public final static int InfoSpace_UserSpecMinSaturation = 55;
    public final static int InfoSpace_UserSpecMaxSaturation = 56;
    public final static int InfoSpace_UserSpecMaxInterlaceValue = 57;
    public final static int InfoSpace_UserSpecAllowGlass = 58;

    //-----------------------------------------------------------------------------
    // liveness detection
    public final static int LD_Fake_Iris_Line = -8701;
    /**
     * The liveness codes come in pairs: each strong code is followed by its weak form, one lower
     * (for example -8701 and -8702). -8709 to -8712 are not defined here.
     */
    public final static int LD_Fake_Iris_Line_Weak = -8702;
    public final static int LD_Fake_Iris_Freq = -8703;
    public final static int LD_Fake_Iris_Freq_Weak = -8704;
    public final static int LD_Fake_Iris_LBP = -8705;
    public final static int LD_Fake_Iris_LBP_Weak = -8706;
    public final static int LD_Fake_Iris_SIFT = -8707;
    public final static int LD_Fake_Iris_SIFT_Weak = -8708;
    public final static int LD_Fake_Contact_Lense_SIFT = -8713;
    public final static int LD_Fake_Contact_Lense_SIFT_Weak = -8714;
    public final static int LD_Fake_Contact_Iris_LBP = -8715;
    public final static int LD_Fake_Contact_Iris_LBP_weak = -8716;
    public final static int LD_IMAGE_EDGE_NONE = -8777;
    /**
     * -10000 lies outside the -8000 to -8999 band, so a range test on that band does not catch it.
     */
    public final static int IR_QE_Data_Interrupted = -10000;

    //-----------------------------------------------------------------------------
    // frame status bits
    public final static int IRIS_FRAME_STATUS_SUITABLE = 0;
    /**
     * Each status constant below is one bit, from bit 0 to bit 26. Flags are combined with | and
     * tested with (status & FLAG) != 0. For example, EYE_TOO_FAR | FOCUS_BLUR = 0x208. SUITABLE
     * (0) is the absence of every bit, so it is tested with == 0.
     */
    public final static int IRIS_FRAME_STATUS_BAD_IMAGE_QUALITY = 0x00000001;
    public final static int IRIS_FRAME_STATUS_EYE_NOT_FOUND = 0x00000002;
    public final static int IRIS_FRAME_STATUS_EYE_TOO_CLOSE = 0x00000004;
    public final static int IRIS_FRAME_STATUS_EYE_TOO_FAR = 0x00000008;
    public final static int IRIS_FRAME_STATUS_EYE_TOO_UP = 0x00000010;
    public final static int IRIS_FRAME_STATUS_EYE_TOO_DOWN = 0x00000020;
    public final static int IRIS_FRAME_STATUS_EYE_TOO_LEFT = 0x00000040;
    public final static int IRIS_FRAME_STATUS_EYE_TOO_RIGHT = 0x00000080;
    public final static int IRIS_FRAME_STATUS_MOTION_BLUR = 0x00000100;
    public final static int IRIS_FRAME_STATUS_FOCUS_BLUR = 0x00000200;
    public final static int IRIS_FRAME_STATUS_BAD_EYE_OPENNESS = 0x00000400;
    public final static int IRIS_FRAME_STATUS_BAD_EYE_DISTANCE = 0x00000800;
    public final static int IRIS_FRAME_STATUS_EXPOSURE_UNDER = 0x00001000;
    public final static int IRIS_FRAME_STATUS_EXPOSURE_OVER = 0x00002000;
    public final static int IRIS_FRAME_STATUS_WITH_GLASS = 0x00004000;
    public final static int IRIS_FRAME_STATUS_OUTDOOR = 0x00008000;
    /**
     * ATTACK (bit 16) is separate from the detailed attack bits LINE, FREQ, LBP and SIFT (bits 21
     * to 24), so a summary bit and a detail bit can be set in the same word.
     */
    public final static int IRIS_FRAME_STATUS_ATTACK = 0x00010000;
    public final static int IRIS_FRAME_STATUS_BLINK = 0x00020000;
    public final static int IRIS_FRAME_STATUS_UNAUTHORIZED_ATTACK = 0x00040000;
    /**
     * The glass flags use bits 14 (WITH_GLASS), 19 (GOOD), 25 (HEADUP) and 26 (HEADDOWN), all
     * separate, so several can be set at once.
     */
    public final static int IRIS_FRAME_STATUS_WITH_GLASS_GOOD = 0x00080000;
    public final static int IRIS_FRAME_STATUS_CONTACTLENS = 0x00100000;
    public final static int IRIS_FRAME_STATUS_ATTACK_LINE = 0x00200000;
    public final static int IRIS_FRAME_STATUS_ATTACK_FREQ = 0x00400000;
    public final static int IRIS_FRAME_STATUS_ATTACK_LBP = 0x00800000;
    public final static int IRIS_FRAME_STATUS_ATTACK_SIFT = 0x01000000;
    public final static int IRIS_FRAME_STATUS_WITH_GLASS_HEADUP = 0x02000000;
    public final static int IRIS_FRAME_STATUS_WITH_GLASS_HEADDOWN = 0x04000000;

    //-----------------------------------------------------------------------------
    // IKALG error codes
    public final static int IKALG_Default_Error = -2100;
    /**
     * -2100 - 1 = -2101. The derived codes fit into the literal sequence: EnrIden_Failed is -2106,
     * INVALID_LISENCE is -2115, Data_Interrupted is -2173 and EnrBadIndex is -2182.
     * IKALG_FaceHandle_Error (-2176), defined higher up, fills the gap between -2175 and -2177.
     */
    public final static int IKALG_Invalid_Input = IKALG_Default_Error - 1;
    public final static int IKALG_Invalid_Time = -2102;
    public final static int IKALG_Invalid_EyeMode = -2103;
    public final static int IKALG_Invalid_ImThread = -2104;
    public final static int IKALG_Invalid_TimeOut = -2105;
    public final static int IKALG_EnrIden_Failed =
            IKALG_Default_Error - 6;
    public final static int IKALG_Invalid_Threshold = -2107;
    public final static int IKALG_Invalid_Device = -2108;
    public final static int IKALG_BestIRIm_TypeErr = -2109;
    public final static int IKALG_Invalid_Micro = -2110;
    public final static int IKALG_Fea_Unmatch = -2111;
    public final static int IKALG_No_Valid_Iris_Image = -2112;
    public final static int IKALG_Extra_Fea_Failed = -2113;
    public final static int IKALG_CantOpenLogFile = -2114;
    public final static int IKALG_INVALID_LISENCE = IKALG_Default_Error - 15;
    public final static int IKALG_CropSubImErr = -2172;
    public final static int IKALG_Data_Interrupted =
            IKALG_Default_Error - 73;
    public final static int IKALG_Invalid_Setting = -2174;
    public final static int IKALG_Invalid_FaceSize = -2175;
    public final static int IKALG_AlgoHandle_Error = -2177;
    public final static int IKALG_NO_Blink = -2178;
    public final static int IKALG_InsecurityFrame = -2179;
    public final static int IKALG_AfterInsecurityFrame = -2180;
    public final static int IKALG_EnrReset = -2181;
    public final static int IKALG_EnrBadIndex = IKALG_AfterInsecurityFrame - 2;
    public final static int IKALG_DeviceUpsideDown = -2183;
    public final static int IKALG_NOLIVENESS = -2184;

    public final static int IKALG_Fun_Success = 0;

    /**
     * 640 * 480 = 307200, the same as IKALG_Iris_ImSize, but the two are computed from separate
     * width and height constants.
     */
    public final static int IKALG_Im_MaxW = 640;
    public final static int IKALG_Im_MaxH = 480;
    public final static int IKALG_Im_MaxSize = IKALG_Im_MaxW * IKALG_Im_MaxH;

    // image types
    public final static int IKALG_Im_None = -1;
    /**
     * Left is 1, right is 2 and both is 3. None (-1) and undefined (0) lie outside the eye types,
     * and face is 4.
     */
    public final static int IKALG_Im_UndefIris = 0;
    public final static int IKALG_Im_LeftIris = 1;
    public final static int IKALG_Im_RightIris = 2;
    public final static int IKALG_Im_BothIris = 3;
    public final static int IKALG_Im_Face = 4;

    /**
     * Module OFF is -1 while STATUS_OFF is 0, even though ON (1) and the done or success value (2)
     * agree. Passing a module value where a status value is expected therefore misreads OFF.
     */
    public static final int IKALG_Module_OFF = -1;
    public static final int IKALG_Module_ON = 1;
    public static final int IKALG_Module_SUCC = 2;
    public final static int IKALG_STATUS_OFF = 0;
    public final static int IKALG_STATUS_ON = 1;
    public final static int IKALG_STATUS_DONE = 2;
    public final static int IKALG_FLAG_NO = 0;
    public final static int IKALG_FLAG_YES = 1;

    public final static int IKALG_WorkMode_Idle = -1;
    public final static int IKALG_WorkMode_Enroll = 0;
    public final static int IKALG_WorkMode_Iden = 1;

    /**
     * Numerically, Both (3) equals Iris | Face (1 | 2).
     */
    public final static int IKALG_I2FMode_None = -1;
    public final static int IKALG_I2FMode_Undef = 0;
    public final static int IKALG_I2FMode_Iris = 1;
    public final static int IKALG_I2FMode_Face = 2;
    public final static int IKALG_I2FMode_Both = 3;

    // setting keys
    public final static int IKALG_Set_DeviceType = 1;
    /**
     * The setting keys run from 1 to 15 with no gaps, and 0 is not a key.
     */
    public final static int IKALG_Set_IrisWorkMode = 2;
    public final static int IKALG_Set_IrisMode = 3;
    public final static int IKALG_Set_FaceWorkMode = 4;
    public final static int IKALG_Set_Iris2FaceMode = 5;
    public final static int IKALG_Set_MinIrisD4ID = 6;
    public final static int IKALG_Set_MaxIrisD4ID = 7;
    public final static int IKALG_Set_MinSelfPosDist = 8;
    public final static int IKALG_Set_MaxSelfPosDist = 9;
    public final static int IKALG_Set_MinIrisDist = 10;
    public final static int IKALG_Set_MaxIrisDist = 11;
    public final static int IKALG_Set_MinFaceDist = 12;
    public final static int IKALG_Set_MaxFaceDist = 13;
    public final static int IKALG_Set_BlinkCheck = 14;
    public final static int IKALG_Set_MinSelection = 15;

    // distance status
    public final static int IKALG_Dist_TooFar = -1;
    /**
     * The sign shows the direction: -1 is too far, 0 is suitable and +1 is too close. Unknown
     * (100) sits outside that range, so a sign test does not catch it.
     */
    public final static int IKALG_Dist_Suitable = 0;
    public final static int IKALG_Dist_TooClose = 1;
    public final static int IKALG_Dist_Unknown = 100;

    /**
     * 30 images per group and 10 groups give 300 images at most.
     */
    public final static int IKALG_EnrIrisGroupImNum = 30;
    public final static int IKALG_EnrIrisGroupNum = 10;
    public final static int IKALG_EnrollMinSelectionNum = 2;
    public final static int IKALG_UVCEnrollMinSelectionNum = 2;
    public final static int IKALG_MinRequiredMtGroupNum = 2;
    /**
     * Face distances run from 30 to 50 and iris distances from 20 to 40. The suitable value, 30,
     * lies in both ranges. The code gives no unit.
     */
    public static final int IKALG_MinFace_Dist = 30;
    public final static int IKALG_MaxFace_Dist = 50;
    public final static int IKALG_MinIris_Dist = 20;
    public final static int IKALG_MaxIris_Dist = 40;
    public final static int IKALG_suitblePos_Dist = 30;
    /**
     * Enrollment thresholds are stricter than recognition ones: open level 18 against 16, and
     * occlusion score 55 against 45.
     */
    public final static int IKALG_Min_OpenLevelREC4UI = 16;
    public final static int IKALG_Min_OpenLevelENR4UI = 18;
    public final static int IKALG_MinOccScoreIdenTh4UI = 45;
    public final static int IKALG_MinOccScoreEnrollTh4UI = 55;
    public final static int IKALG_Max_InterMatch_Score = 650;
    public final static int IKALG_Min_Angle = 0;
    public final static int IKALG_Max_Angle = 90;

    // UI instruction weights
    public final static int IKALG_UI_Min_Instruct_Frame_Num = 10;
    /**
     * The ranked weights fall from 3 to 2 to 1. AtOnce (10) and its debug value (50) are both
     * higher than all three.
     */
    public final static int IKALG_UI_Weight_AtOnce = 10;
    public final static int IKALG_UI_Weight_AtOnceDebug = 50;
    public final static int IKALG_UI_Weight_First = 3;
    public final static int IKALG_UI_Weight_Second = 2;
    public final static int IKALG_UI_Weight_Third = 1;

    // security
    public final static int IKALG_SECURITY_Attack_Line = 2;
    /**
     * Attack_Line and ENR_Glass share the value 2.
     */
    public final static int IKALG_SECURITY_ENR_Glass = 2;
    public final static int IKALG_SECURITY_Attack = 3;
    public final static int IKALG_SECURITY_UnAuth_Attack = 5;
    public final static int IKALG_Attack_Num_Th = 3;
    public final static int IKALG_Unauth_Attack_Max_Dist = 60;
    public final static int IKALG_Unauth_Attack_Min_Open = 40;

    public final static int IKALG_Iris_ImW = 640;
    public final static int IKALG_Iris_ImH = 480;
    public final static int IKALG_Iris_ImSize =
            IKALG_Iris_ImW * IKALG_Iris_ImH;
    /**
     * The recognition code length (1024) is twice the enroll code length (512).
     */
    public final static int IKALG_Iris_Enr_CodeLen = 512;
    public final static int IKALG_Iris_Rec_CodeLen = 1024;
    //-----------------------face---------------------------------------------
    public final static int IKALG_F_ImW = 480;
    public final static int IKALG_F_ImH = 270;
    public final static int IKALG_F_ImSize =
            IKALG_F_ImW * IKALG_F_ImH;
    /**
     * This is a literal, not derived from IKALG_F_ImW or IKALG_F_ImH, so it does not change when
     * they do.
     */
    public final static int IKALG_F_Detect_ImSize = 128640;
    public final static int IKALG_F_CodeLen = 800;
    public final static int IKALG_Face_Enr_CodeLen = 800;
    /**
     * These are indices into an eye-position array: left column 0, left row 1, right column 2 and
     * right row 3.
     */
    public final static int IKALG_F_EyeColL = 0;
    public final static int IKALG_F_EyeRowL = 1;
    public final static int IKALG_F_EyeColR = 2;
    public final static int IKALG_F_EyeRowR = 3;
    public final static int IKALG_Ali_Face_ImW = 200;
    public final static int IKALG_Ali_Face_ImH = 200;
    /**
     * 40000 is the product 200 * 200, but it is written as a literal, so changing
     * IKALG_Ali_Face_ImW or IKALG_Ali_Face_ImH does not update it.
     */
    public final static int IKALG_Ali_Face_ImSize = 40000;
    public final static int IKALG_Video_Info_Len = 10;
    //-------------------flag-------------------------------------
    public final static int IR_MAX_NUM_OF_MATCH = 2;
    /**
     * -8004 fills the one gap in the IR_DEFAULT_ERR band from -8001 to -8010.
     */
    public final static int IR_BAD_INPUT = -8004;
    public static final int IKALG_IdenMinSelectionNum = 1;

    public static final int ID_SingleEyeDetected = -8204;
    public static final int ID_NotSuitableDist = -8233;
    /**
     * -8233 - 1 = -8234, between NotSuitableDist (-8233) and Dist_Too_Far (-8235).
     */
    public static final int ID_Dist_Too_Near = ID_NotSuitableDist - 1;
    public static final int ID_Dist_Too_Far = -8235;
    public static final int IR_Invalid_ID_Dist = -1;

    public static final int IR_IM_EYE_BOTH = 3;
    public static final int IR_IM_EYE_RIGHT = 2;
    public static final int IR_IM_EYE_LEFT = 1;


    // Video status
    public static final int IKIR_Video_Status_Max_Len = 5;
    /**
     * The status window length runs from a minimum of 3 to a maximum of 5.
     */
    public static final int IKIR_Video_Status_Min_Len = 3;
    public final static int IKIR_Video_Status_Min_Statis = 3;
    public final static int IKIR_Video_Max_Discard_Im = 30;

    public final static int IKIR_Video_Min_Security_Frame_Num = 10;

    // enrollment limits
    public final static int IKIR_MinEnrIrisNum = 3;
    /**
     * Iris and face enrollment both require 3 to 12 samples. An enrollment UID may be at most 20
     * long.
     */
    public final static int IKIR_MaxEnrIrisNum = 12;
    public final static int IKIR_MinEnrFaceNum = 3;
    public final static int IKIR_MaxEnrFaceNum = 12;
    public final static int IKIR_EnrCodeUID_MaxLen = 20;
}
