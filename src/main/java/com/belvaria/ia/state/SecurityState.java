/*
 * Lazily created process-wide state, whose public fields are read and written without locking.
 * SelectImageTask reads unknownAlarmNum and sets or clears a glass bit in verifyFlags at
 * currentFrameIndex, which must stay within 0 to 9.
 */
package com.belvaria.ia.state;

public class SecurityState {
    
    private static SecurityState  instance = null;

    private SecurityState(){};
    
    public static synchronized SecurityState getInstance() {
        if(instance == null){
            instance = new SecurityState();
        }
        return instance;
    }

    public int currentFrameIndex = 0;
    public int validFrameNum = 0;
    public int faceEyeStatus = 0;
    public int frameDiff = 0;
    public int strongFakeCount = 0;
    public int dimFakeCount = 0;
    public int sideBlurFakeCount = 0;
    public int blinkCount = 0;
    public int blinkState = 0;
    public int unknownAlarmNum = 0;
    public int alarmMask = 0;
    public int alarmLevel = 0;
    public int antiNoiseFlag = 0;
    public int antiNoiseLevel = 0;
    public int antiNoiseSum = 0;
    public int enrollGlassNum = 0;
    public int confirmIrisNum = 0;
    public int[] verifyFlags = new int[10];

}
