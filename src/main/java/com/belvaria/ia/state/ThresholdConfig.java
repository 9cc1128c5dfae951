/*
 * Process-wide holder of public int fields, all zero until assigned. getInstance is synchronized
 * so only one instance is created, but the fields themselves are read and written without any
 * lock.
 */
package com.belvaria.ia.state;

public class ThresholdConfig {
    
    private static ThresholdConfig instance = null;
    
    public static synchronized ThresholdConfig getInstance(){
        if(instance == null){
            instance = new ThresholdConfig();
        }
        return instance;
    }
    
    public int faceEnrStage;
    public int irisEnrStage;
    public int sharpFactor;
    public int workMode;
    public int successEyes;
    public int rightIrisProgress;
    public int fakeEyeIrisNum;
    public int contactLensNum;
    public int leftIrisProgress;
    public int leftHit;
    public int irisIdenStage;
    public int faceIdenStage;
    public int fakeEyeNum;
    public int irisEnrStatus;
    public int faceEnrStatus;
}
