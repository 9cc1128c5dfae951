/*
 * Lazily created process-wide holder. Its construction allocates the two static enrollment arrays
 * and fills four slots of each with new IrisImageInfo objects. The static fields are null until
 * getInstance first runs, and later calls leave them untouched. The volatile instance with
 * double-checked locking lets the constructor run only once.
 */
package com.belvaria.ia.eye;

import drarovex.algo.algorithm.IrisImageInfo;
import drarovex.algo.algorithm.JIrisImageInfoArray;

public class EyeImageHolder {
    
    public static JIrisImageInfoArray leftEnrollImages = null;
    public static JIrisImageInfoArray rightEnrollImages = null;

    private static volatile EyeImageHolder instance = null;
    public static EyeImageHolder getInstance() {
        // 先检查实例是否存在，如果不存在才进入下面的同步块
        if (instance == null) {
            // 同步块，线程安全的创建实例
            synchronized (EyeImageHolder.class) {
                // 再次检查实例是否存在，如果不存在才真正的创建实例
                if (instance == null) {
                    instance = new EyeImageHolder();
                    
                }
            }
        }
        return instance;
    }
    
    private EyeImageHolder() {
        leftEnrollImages = new JIrisImageInfoArray();
        rightEnrollImages = new JIrisImageInfoArray();
        for (int i = 0; i < 4; i++) {
            leftEnrollImages.IrisImageInfoArray[i] = new IrisImageInfo();
            rightEnrollImages.IrisImageInfoArray[i] = new IrisImageInfo();
        }
    }

}
