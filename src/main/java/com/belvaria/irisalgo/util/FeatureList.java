package com.belvaria.irisalgo.util;

/**
 * A gallery of enrolment templates, 512 bytes each, laid end to end.
 */
public class FeatureList {
    /**
     * Holds the caller's array itself, not a copy. existedNum templates fill its first existedNum
     * × 512 bytes: 3 templates take 1536 bytes.
     */
    private final byte[] features;
    private final int existedNum;

    public FeatureList(byte[] features, int existedNum) {
        this.features = features;
        this.existedNum = existedNum;
    }

    public byte[] getFeatures() {
        return features;
    }

    public int getExistedNum() {
        return existedNum;
    }
}
