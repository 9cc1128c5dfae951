// Stand-in for the native iris algorithm's constants (drarovex.algo.algorithm), which cannot be had
// here: the layout of EyeDetectionInfo.streamInf used by this plain Java replacement.
package drarovex.algo.algorithm;

public interface IKConstant {
    int IR_VIDEO_WROK_MODE = 0;
    int IR_VIDEO_KP_BLINK = 32;
    int IR_KD_POINTNUM = 8;
    int IR_VIDEO_KP_L01R = 50;
    int IR_VIDEO_KP_L01C = IR_VIDEO_KP_L01R + IR_KD_POINTNUM;
    int IR_VIDEO_KP_R01R = IR_VIDEO_KP_L01C + IR_KD_POINTNUM;
    int IR_VIDEO_KP_R01C = IR_VIDEO_KP_R01R + IR_KD_POINTNUM;
    int IR_VIDEO_KP_KDLRD = IR_VIDEO_KP_R01C + IR_KD_POINTNUM;
    int IR_VIDEO_KP_KDRRD = IR_VIDEO_KP_KDLRD + 1;
    int IR_VIDEO_KP_LOPEN = IR_VIDEO_KP_KDRRD + 1;
    int IR_VIDEO_KP_ROPEN = IR_VIDEO_KP_LOPEN + 1;
    int IR_VIDEO_HIST_INFO_LEN = 100;
}
