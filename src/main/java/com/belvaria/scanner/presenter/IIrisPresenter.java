package com.belvaria.scanner.presenter;

import com.belvaria.irisalgo.util.FeatureList;
import com.belvaria.scanner.callback.IrisCaptureCallback;
import com.belvaria.scanner.callback.IrisProcessCallback;

/**
 * 虹膜操作接口
 */
public interface IIrisPresenter {
    /**
     * 启动注册
     *
     * @param enrollConfig    注册配置参数
     * @param processCallback 注册回调、算法运行时信息回调
     */
    void startEnroll(IrisConfig.EnrollConfig enrollConfig, IrisProcessCallback processCallback);

    /**
     * 启动采集
     *
     * @param captureConfig    采集配置参数
     * @param captureCallback  采集回调、算法运行时信息回调
     */
    void startCapture(IrisConfig.CaptureConfig captureConfig, IrisCaptureCallback captureCallback);

    /**
     * 启动辨识
     *
     * @param identifyConfig  辨识配置参数
     * @param processCallback 辨识回调、算法运行时信息回调
     */
    void startIdentify(IrisConfig.IdentifyConfig identifyConfig, IrisProcessCallback processCallback);

    /**
     * 停止注册/采集/辨识
     */
    void stopAlgo();

    /**
     * 释放算法库，注意此IrisPresenter不可用
     */
    void release();

    /**
     * 设置左眼、右眼、双眼虹膜数据给算法库
     */
    void setIrisData(FeatureList left, FeatureList right, FeatureList both);

    /**
     * 设置虹膜数据给算法库
     */
    void setIrisData(FeatureList singleIris);

    /**
     * 是否处于工作状态
     *
     * @return TRUE 处于相机预览、注册、采集、辨识任意状态 FALSE 已释放相机、处于暂停状态
     */
    boolean isActive();

    /**
     * 恢复运行
     */
    void resume();

    /**
     * 停止相机预览
     */
    void pause();

    /**
     * 保存图片
     *
     * @param isSaveImg TRUE 开启存图 FALSE 关闭存图
     */
    void saveImage(boolean isSaveImg);

    /**
     * 更新预留信息
     *
     * @param reserve 存图类型
     */
    void updateReserveInfo(int reserve);

    /**
     * 检查H和S特征兼容性
     * @param hObject H特征检测器
     * @param sGallery S特征检测器
     */
    long checkCompatibility(byte[] hObject, byte[] sGallery, long hFeatrueSize, long[] result);

    /**
     * 生成虹膜特征
     * @param irisImage 虹膜图像数据
     * @param irisLength 图像长度
     * @return 虹膜模板
     */
    byte[] generateTemplateFromImage(byte[] irisImage , int irisLength);

    /**
     * 开始匹配虹膜特征
     * @param iris 虹膜特征数据
     * @return 辨识结果
     */
    int matchIdentity(byte[] iris);
}
