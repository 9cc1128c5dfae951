/*
 * Holds caller-set options and their defaults for enroll, identify and capture. IrisPresenter
 * copies these fields into the algorithm's own config objects when a task starts.
 */
package com.belvaria.scanner.presenter;

public interface IrisConfig {
    public static final int LimitNumber = 50;

    /**
     * 注册需要的参数
     */
    class EnrollConfig implements IrisConfig {
        /**
         * Enroll and capture both use work mode 0 and identify uses 1. These are static, so
         * callers cannot change them per call.
         */
        public static final int workMode = 0;

        public int overTime = 60; //超时

        public int reserve = 0; //自定义信息存储图片

        public int irisNeedCount = 9; //虹膜图片数量

        public int irisMode = 3; // 虹膜模式

        public boolean singleUse = false;

    }

    /**
     * 辨识需要的参数
     */
    class IdentifyConfig implements IrisConfig {
        public static final int workMode = 1;

        public int overTime = 30; //超时

        public int reserve = 0; //自定义信息存储图片

        public int irisMode = 0; // 虹膜模式

    }

    /**
     * 采集需要的参数
     */
    class CaptureConfig implements IrisConfig {
        public static final int workMode = 0;

        public int overTime = 60; //超时

        public int reserve = 0; //自定义信息存储图片

        public int irisNeedCount = 9; //虹膜图片数量

        public int irisMode = 3; // 虹膜模式

        /**
         * The capture thresholds default to 0 and are copied unchanged onto the settings capture
         * config by IrisPresenter.
         */
        public int thresholdIrisDiameterLower = 0;

        public int thresholdIrisDiameterUpper = 0;

        public int thresholdPercentVisible = 0;

        public int thresholdFocusScore = 0;
    }
}
