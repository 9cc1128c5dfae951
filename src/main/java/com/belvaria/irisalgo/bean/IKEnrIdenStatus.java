package com.belvaria.irisalgo.bean;

/**
 * Status of the running enrolment or identification, as shown to the user: where the eyes are,
 * the progress of each eye and the UI status code (uiueID).
 */
public class IKEnrIdenStatus {
    /**
     * One instance for the whole process; every reader sees the status written most recently.
     */
    private static final IKEnrIdenStatus instance = new IKEnrIdenStatus();

    public static class IrisPos {
        public int xPixelLeft, yPixelLeft, radiusLeft;
        public int xPixelRight, yPixelRight, radiusRight;
        public int dist;
    }

    public IrisPos irisPos = new IrisPos();
    public int workMode, irisMode;
    public int leftIrisProgress, rightIrisProgress;
    public int distEstimation, uiueID, detectType;
    /**
     * Fixed length of 50, allocated once along with the instance.
     */
    public int[] reservedInfo = new int[50];

    public static IKEnrIdenStatus getInstance() {
        return instance;
    }
}
