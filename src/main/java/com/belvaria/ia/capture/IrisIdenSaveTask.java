/*
 * Runs iris identification on a background thread. It takes batches of selected images from an
 * ImageSource and matches each image against the left and right feature lists through
 * irIrisRecognition, then reports one outcome to the success listener on the main thread. The
 * constructor captures shared singletons and resets the progress fields of ThresholdConfig.
 * doInBackground chooses which eyes to look for, then loops until a match, timeout, abort,
 * cancellation or requestStop. The outcome flags it sets are read by onPostExecute to pick the
 * reported code, and finish, reached from both onPostExecute and onCancelled, sets stopped and
 * notifies the exit listener.
 */
package com.belvaria.ia.capture;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.belvaria.iris.capture.AlgoListeners;
import com.belvaria.ia.state.MatchResult;
import com.belvaria.ia.state.SecurityState;
import com.belvaria.ia.state.ThresholdConfig;
import com.belvaria.irisalgo.bean.IKALGImageInfo;
import com.belvaria.irisalgo.util.Config;
import com.belvaria.irisalgo.util.FeatureList;
import com.belvaria.irisalgo.util.IKALGConstant;
import com.belvaria.sc.params.IdentifyConfig;

import drarovex.algo.algorithm.GlassDetectionInfo;
import drarovex.algo.algorithm.IrisImageInfo;
import drarovex.algo.algorithm.IrisMatchIndex;
import drarovex.algo.algorithm.JIrisImageInfoArray;
import drarovex.algo.algorithm.irIrisRecognition;

import java.lang.ref.SoftReference;
import java.util.Iterator;

/**
 * Progress and result are both MatchResult. A null result, or the ended flag, is reported as
 * failure whatever the result holds.
 */
public class IrisIdenSaveTask extends AsyncTask<String, MatchResult, MatchResult> implements IKALGConstant {


	@Override
	protected void onPostExecute(final MatchResult result) {
		if (identSuccessListener != null) {
			if (ended || result == null) {
				if (noSources) {
					identSuccessListener.onIdenSuccess(IKALGConstant.ERR_NOFEATURE, -1, -1);
				} else if (timedOut) {
					identSuccessListener.onIdenSuccess(IKALGConstant.ERR_OVERTIME, -1, -1);
				} else if (deviceAborted) {
					identSuccessListener.onIdenSuccess(-1006, -1, -1);
				} else if (identErrorShown) {
					identSuccessListener.onIdenSuccess(-1007, -1, -1);
				} else {
					identSuccessListener.onIdenSuccess(-1, -1, -1);
				}
			} else {
				// Success reports code 0 with the matched index and the accumulated eye bitmask
				// from successEyes (1 left, 2 right, 3 both).
				identSuccessListener.onIdenSuccess(0, result.minIndex,
						result.edgeFactor);
			}
		}
		// Runs even with no success listener, so the exit listener is still told the task ended.
		finish();
	}

	@Override
	protected void onCancelled() {
		// AsyncTask does not call onPostExecute for a cancelled task, so this is the only exit
		// notification on that path.
		finish();
		super.onCancelled();
	}

	/**
	 * Set by requestStop and finish. It is only tested at the top of the loop, so a batch already
	 * in progress still completes.
	 */
	private boolean stopped = false;
	/**
	 * Marks a terminal failure. onPostExecute reports failure when this is set, even if a result
	 * object is returned.
	 */
	private boolean ended = false;
	private boolean deviceAborted = false;
	/**
	 * Deadline in milliseconds, measured from the start of doInBackground.
	 */
	private int timeoutMs = 30000;
	private boolean noSources = false;
	private boolean timedOut = false;
	/**
	 * Assigned by the caller and called once from finish.
	 */
	public AlgoListeners.OnExitListener exitListener = null;
	private IKALGImageInfo imageInfo;
	private SecurityState algoState;

	private IdentifyConfig appConfig;
	private int faceRequested = -1;
	private JIrisImageInfoArray leftEnrollImages;// 多帧录入的图片信息类
	private JIrisImageInfoArray rightEnrollImages;
	private int leftEnrollCount, rightEnrollCount;// 已经录入的左眼图片数
	public ImageSource imageQueue;// 待处理的图片序列
	/**
	 * Filled from the constructor's faceData argument, while rightFeatures comes from irisData.
	 * These are the galleries that left and right images are matched against.
	 */
	private FeatureList leftFeatures;// 左眼图片的特征信息
	private FeatureList rightFeatures;
	public AlgoListeners.OnIdenSuccessListener identSuccessListener;
	/**
	 * Copied from detector.irisMode. doInBackground reads 0 and 3 as both eyes, 1 as left and 2 as
	 * right, and any other value ends the task with a null result. Mode 0 is satisfied by either
	 * eye, but mode 3 needs both eyes.
	 */
	private int eyeMode;// 1为左眼 2为右眼
	/**
	 * Cleared once that eye matches. In eye mode 0 a match on either eye clears both flags.
	 */
	private int leftWanted = 0;// 查找需要标记 0为没找  1为找
	private int rightWanted = 0;
	private int facePending = 0;
	private int irisStage = -1;// 表示找的是不是这个
	private int faceStage = -1;// 同上
	/**
	 * Becomes 2 when the loop should return its match.
	 */
	private int finalStage = -1;
	/**
	 * Per-image results; they are reset at the start of every batch, not for every image.
	 */
	private int leftResult = -1;
	private int leftUidIndex = -1;
	private int leftScore = -1;
	private int rightResult = -1;
	private int rightUidIndex = -1;
	private int rightScore = -1;
	private DnSmpDetect detector;
	private FeatureList faceFeatures;// 人脸动态库
	private MatchResult emptyMatch;// 空匹配结果
	/**
	 * Reused holders for each eye; matchResult points at whichever eye matched last.
	 */
	private MatchResult leftMatch;// 左眼匹配结果
	private MatchResult rightMatch;// 右眼匹配结果
	/**
	 * Filled by the native identification and fusion calls. Its matchIndex becomes minIndex except
	 * for the two device types tested below.
	 */
	private IrisMatchIndex matchIndexHolder;
	/**
	 * Stays 0 unless resetState sets it to -1, so the mode 0 branch near the end of the loop is
	 * the one normally taken.
	 */
	private int mode;

	private int irisMode = -1;// 虹膜识别状态
	/**
	 * Stays null until an eye matches. It is returned on every exit path, so a timeout after a
	 * partial match in mode 3 returns a non-null result with ended set.
	 */
	private MatchResult matchResult;// 匹配结果
	private GlassDetectionInfo glassInfo;
	private int fusionLeftFlag = -1;
	private int fusionRightFlag = -1;
	private int fusionMode = -1;
	private int fusionParam = -1;
	private boolean identErrorShown = false;
	private ThresholdConfig idenState;

	/**
	 * Writing the reset values into the shared ThresholdConfig means its progress fields describe
	 * only this task's run.
	 */
	public IrisIdenSaveTask(final Context irisService_in,
                            final ImageSource activity,
                            final FeatureList faceData,
                            final FeatureList irisData,
                            final FeatureList minFaceData,
                            final IdentifyConfig strech) {
		imageQueue = activity;
		leftFeatures = faceData;
		rightFeatures = irisData;
		faceFeatures = minFaceData;
		appConfig = strech;
		imageInfo = IKALGImageInfo.getInstance();
		algoState = SecurityState.getInstance();
		glassInfo = GlassDetectionInfo.getInstance();
		detector = DnSmpDetect.getInstance();
		eyeMode = detector.irisMode;
		irisMode = detector.workModeX;
		faceRequested = -1;

		idenState = ThresholdConfig.getInstance();
		idenState.successEyes = -1;
		idenState.sharpFactor = -1;
		idenState.leftHit = 0;
		idenState.rightIrisProgress = 0;
		idenState.fakeEyeNum = 0;
		idenState.irisIdenStage = -1;
		idenState.faceIdenStage = -1;
		idenState.workMode = -1;
		// The -1 written just above is overwritten straight away. workMode ends up holding the
		// detector's work mode.
		idenState.workMode = irisMode;

		// Only 10 to 30 seconds are accepted. For example, an overTime of 15 gives 15000 ms, while
		// 5 or 45 falls back to 30000 ms.
		if (appConfig.getOverTime() >= 10 && appConfig.getOverTime() <= 30) {
			timeoutMs = appConfig.getOverTime() * 1000;
		} else {
			timeoutMs = 30000;
		}

		// All three holders start at -1, so a field that is never set reads -1.
		emptyMatch = new MatchResult();
		leftMatch = new MatchResult();
		rightMatch = new MatchResult();
		emptyMatch.minIndex = -1;
		emptyMatch.minNum = -1;
		emptyMatch.edgeFactor = -1;
		leftMatch.minIndex = -1;
		leftMatch.minNum = -1;
		leftMatch.edgeFactor = -1;
		rightMatch.minIndex = -1;
		rightMatch.minNum = -1;
		rightMatch.edgeFactor = -1;
		matchIndexHolder = new IrisMatchIndex();
	}


	@Override
	protected MatchResult doInBackground(final String... folder) {
		long startTime = System.currentTimeMillis();
		// Stays nonzero unless a branch below accepts the sources, and any nonzero value returns
		// null before the loop starts.
		int ret = -2101;
		if (irisMode == 1) {// 如果为虹膜识别
			idenState.irisIdenStage = 1;// 找的是虹膜  找的值是1
			// Target value: irisIdenStage moves from 1 to 2 once the wanted eyes have matched.
			irisStage = 2;
			switch (eyeMode) {// 查找左右眼  1左2右3两种
				case 0:// 两种
					leftWanted = 1;
					rightWanted = 1;
					break;
				case 1:
					leftWanted = 1;
					rightWanted = 0;
					break;
				case 2: // 只看右边
					leftWanted = 0;
					rightWanted = 1;
					break;
				case 3:
					leftWanted = 1;
					rightWanted = 1;
					break;
				default:
					// An unknown eye mode sets no reason flag, so onPostExecute reports -1.
					resetState();
					ended = true;
					return null;
			}
		} else {
			// 重置
			idenState.irisIdenStage = -1;
			irisStage = -1;
			leftWanted = 0;
			rightWanted = 0;
		}

		// Face identification is enabled only when faceRequested is 1 and the face gallery is not
		// empty. Otherwise the face stage stays -1.
		if (faceRequested == 1
				&& faceFeatures.getExistedNum() > 0) {// 首先对人脸和虹膜检测状态进行判断
			idenState.faceIdenStage = 1;// 人脸识别状态
			faceStage = 2;
			facePending = 1;
		} else {
			idenState.faceIdenStage = -1;
			faceStage = -1;
			facePending = 0;
		}

		// With nothing to search, noSources makes onPostExecute report ERR_NOFEATURE.
		if (leftWanted == 0 && rightWanted == 0
				&& 0 == facePending) {// 如果没有要找的
			resetState();// 重置
			noSources = true;
			ended = true;
		} else if (1 == facePending && (faceFeatures == null || faceFeatures.getExistedNum() == 0)) {// 如果人脸要找的数量不为0 那么人脸库也不能没有数据
			resetState();
			noSources = true;
			ended = true;
		} else if (1 == leftWanted || 1 == rightWanted) { // 需要查找左眼或右眼
			if (eyeMode != 0) {
				// For modes 1, 2 and 3 on a dual-eye device, every wanted eye must have a
				// non-empty gallery. This check is skipped when Config.DEVICE_SINGLE_EYE is set.
				if (!Config.DEVICE_SINGLE_EYE// 双眼设备
						&& ((1 == leftWanted && (leftFeatures == null
						|| leftFeatures.getExistedNum() == 0)) || (1 == rightWanted
						&& (rightFeatures == null || rightFeatures
						.getExistedNum() == 0)))) {// 如果识别的是单眼而左边找的本来为1但是左边没有数据则抛弃一切数据。右眼同理
					resetState();
					noSources = true;
					ended = true;
				} else {
					detector.leftNeeded = leftWanted;
					detector.rightNeeded = rightWanted;
					ret = 0;
				}
			} else {
				// 如果左右动态库都没有数据 则抛弃
				if ((leftFeatures == null || leftFeatures.getExistedNum() == 0)
						&& (rightFeatures == null || rightFeatures
						.getExistedNum() == 0)) {
					resetState();// 重置状态
					noSources = true;
					ended = true;
				} else {
					// In mode 0 either eye is enough, so an eye with an empty gallery is dropped.
					// For example, an empty left list and 5 right entries give leftWanted 0 and
					// rightWanted 1.
					leftWanted = ((leftFeatures == null || leftFeatures
							.getExistedNum() == 0) ? 0 : leftWanted);
					rightWanted = ((rightFeatures == null || rightFeatures
							.getExistedNum() == 0) ? 0 : rightWanted);
					if ((leftWanted == 0) && (rightWanted == 0)) {// 若双眼均没有数据
						resetState();
						noSources = true;
						ended = true;
					} else {
						detector.leftNeeded = leftWanted;
						detector.rightNeeded = rightWanted;
						ret = 0;
					}
				}
			}
		} else {
			detector.leftNeeded = leftWanted;
			detector.rightNeeded = rightWanted;
			ret = 0;
		}

		if (ret != 0) {
			ended = true;
			return null;
		}
		leftResult = -1;
		leftUidIndex = -1;
		leftScore = -1;// 初始化
		rightResult = -1;
		rightUidIndex = -1;
		rightScore = -1;
		// Length 20 matches the length passed to the native UID calls and to zeroFill.
		byte[] leftUid = new byte[20];
		byte[] rightUid = new byte[20];
		byte[] faceUid = new byte[20];// 人脸动态UID
		// Resets the shared image info so values left over from an earlier run are not read.
		imageInfo.displayFrameNum = 0;
		imageInfo.detectResult = 9999;
		imageInfo.selectResult = 9999;
		imageInfo.leftQEResult = 9999;
		imageInfo.rightQEResult = 9999;
		imageInfo.leftEnrollResult = 9999;
		imageInfo.rightEnrollResult = 9999;
		imageInfo.leftGroupCount = 99;
		imageInfo.leftGroupEnrMode = 9;
		imageInfo.rightGroupCount = 99;
		imageInfo.rightGroupEnrMode = 9;
		imageInfo.getROIResult = 9999;

		try {
			// Discards frames queued before this run. An interrupt here only restores the thread's
			// interrupt flag.
			imageQueue.clearSelectedImage();
		} catch (final InterruptedException ex) {
			Thread.currentThread().interrupt();
		}

		leftEnrollCount = 0;
		rightEnrollCount = 0;
		leftEnrollImages = new JIrisImageInfoArray();
		rightEnrollImages = new JIrisImageInfoArray();
		// Each enrollment array gets four fresh image slots.
		for (int i = 0; i < 4; i++) {
			leftEnrollImages.IrisImageInfoArray[i] = new IrisImageInfo();
			rightEnrollImages.IrisImageInfoArray[i] = new IrisImageInfo();
		}
		// 接着关注耗时 如果等的过久 就终止
		while (!this.isCancelled() && !this.stopped
				&& (1 == idenState.irisIdenStage || 1 == idenState.faceIdenStage)) {// 如果需要找的是虹膜或者人脸
			try {
				leftResult = -1;
				leftUidIndex = -1;
				leftScore = -1;
				rightResult = -1;
				rightUidIndex = -1;
				rightScore = -1;
				zeroFill(leftUid);
				zeroFill(rightUid);
				zeroFill(faceUid);// 全部初始动态信息
				if ((leftFeatures == null || leftFeatures
						.getExistedNum() <= 0)// 如果要找的左眼 右眼和人脸均没有数据
						&& (rightFeatures == null || rightFeatures.getExistedNum() <= 0)
						&& (faceFeatures == null || faceFeatures.getExistedNum() <= 0)) {
					noSources = true;
					ended = true;
					return this.matchResult;
				}
				//如果工作模式是人脸或者虹膜 查找的时间大于设置的最大时间
				final long elapsed = System.currentTimeMillis() - startTime;
				if (elapsed > timeoutMs) {// 如果大于规定时间
					ended = true;
					timedOut = true;
					return this.matchResult;
				}

				//取得图片
				final ImageBatch sharpImage = imageQueue.takeSelectedImage();

				// A null batch or one with a negative timestamp is only logged, and the loop tries
				// again.
				if (null != sharpImage && sharpImage.timestamp >= 0) {
					final Iterator<IrisImageInfo> iter = sharpImage.images.iterator();
					while (true) {
						final IrisImageInfo oneImage;
						if (iter.hasNext()) {
							oneImage = iter.next();
						} else {
							break;
						}
						// Left identification accepts images of type 1 or 0.
						if (leftWanted == 1 && (oneImage.imType == 1
								|| oneImage.imType == 0)) {
							leftResult = irIrisRecognition.IKIRIdentification(
									leftFeatures.getFeatures(),
									leftFeatures.getExistedNum(),
									oneImage,matchIndexHolder);

							Log.d("iris_info_d", "SaveIdenImagesAsync IKIRIdentification: resultL = " + leftResult);
							// Code -8815 sets deviceAborted, which onPostExecute reports as -1006.
							if (leftResult == -8815) {
								deviceAborted = true;
								ended = true;
								return this.matchResult;
							}
							if (Config.IfDetectFakeEye
									|| Config.IfDetectContactLenses) {
								detector.flagRangeError(leftResult);
							}
							// A bad-version result from a non-empty gallery is reported as a
							// missing feature.
							if (leftResult == IKALGConstant.IR_MATHC_BAD_CGVERSION
									&& leftFeatures.getExistedNum()> 0) {
								noSources = true;
								ended = true;
								return this.matchResult;
							}
							detector.flagDetectError(leftResult);
							irIrisRecognition.IKIRGDresultInfoUpdate8Loc(oneImage,
									leftResult, glassInfo);// 更新眼镜信息
							// Score and best index are read from the image's info array after the
							// glass update.
							leftScore = oneImage.irisInfoUnkonwn[IKALGConstant.InfoSpace_MaxMtScore];
							leftUidIndex = oneImage.irisInfoUnkonwn[IKALGConstant.InfoSpace_MaxMtIndex];

							if (leftUidIndex >= 0) {// 把左侧匹配到的用户号更新
								irIrisRecognition.IKIRGetRandomUID8EnrCodes(
										leftFeatures.getFeatures(),
										leftFeatures.getExistedNum(), leftUidIndex,
										leftUid, 20);
							}

							// While blinkThreshold is positive and blinkState is not 2, a
							// match is turned into the rejection -2178 and blinkState is set
							// to 1. Later matches in the same state are rejected the same way.
							if (detector.blinkThreshold > 0
									&& (algoState.blinkState != 2)) { // 如果阈值大于0 并且全局信息！=2
								if (leftResult == 0) { // 匹配到了
									algoState.blinkState = 1;
									leftResult = IKALGConstant.IKALG_NO_Blink; // 经过阈值  拒绝
								}
							}
							if (leftResult == 0) {
								idenState.leftHit = 1;// 左眼标志位1
								// -1 becomes 1. Otherwise imType greater than 0 adds 1 and type 0
								// resets the value to 1. For example, after a right match (2), a
								// left match on a type 1 image gives 3, but on a type 0 image it
								// gives 1.
								idenState.successEyes = (idenState.successEyes == -1) ? 1
										: (oneImage.imType > 0) ? (idenState.successEyes + 1)
										: 1;
								leftWanted = 0;// 左眼查找 重置为0
								if (eyeMode == 0) {// 如果识别类型是两眼
									rightWanted = 0;// 右眼查找重置为0
								}

								int min = matchIndexHolder.matchIndex;
								// For these two device type values, the index in the image info
								// array replaces matchIndexHolder's value.
								if (oneImage.irisInfoUnkonwn[IKALGConstant.InfoSpace_DevTypePos] == 67
										|| oneImage.irisInfoUnkonwn[IKALGConstant.InfoSpace_DevTypePos] == 62) {
									min = oneImage.irisInfoUnkonwn[IKALGConstant.InfoSpace_MaxMtIndex];
								}
								leftMatch.minNum = 1;
								leftMatch.minIndex = min;
								leftMatch.edgeFactor = idenState.successEyes;
								matchResult = leftMatch;

								detector.endTime = System.currentTimeMillis();
							}
						}

						if (rightWanted == 1 && (oneImage.imType == 2
								|| oneImage.imType == 0)) {
							if (1 == oneImage.imType) {
								continue;
							}
							if (-1 == oneImage.imType) {
								continue;
							}
							rightResult = irIrisRecognition.IKIRIdentification(
									rightFeatures.getFeatures(),
									rightFeatures.getExistedNum(),
									oneImage, matchIndexHolder);

							Log.v("iris_info_d",
									"SaveIdenImagesAsync IKIRIdentification: resultIrisR = " + rightResult);
							if (rightResult == -8815) {
								deviceAborted = true;
								ended = true;
								return this.matchResult;
							}
							if (Config.IfDetectFakeEye
									|| Config.IfDetectContactLenses) {
								detector.flagRangeError(rightResult);
							}
							if ((rightResult == IKALGConstant.IR_MATHC_BAD_CGVERSION)
									&& (rightFeatures.getExistedNum()> 0)) {
								noSources = true;
								ended = true;
								return this.matchResult;
							}

							detector.flagDetectError(rightResult);
							irIrisRecognition.IKIRGDresultInfoUpdate8Loc(oneImage,
									rightResult, glassInfo);
							rightScore = oneImage.irisInfoUnkonwn[IKALGConstant.InfoSpace_MaxMtScore];
							rightUidIndex = oneImage.irisInfoUnkonwn[IKALGConstant.InfoSpace_MaxMtIndex];

							if (rightUidIndex >= 0) {
								irIrisRecognition.IKIRGetRandomUID8EnrCodes(
										rightFeatures.getFeatures(),
										rightFeatures.getExistedNum(),
										rightUidIndex, rightUid, 20);
							}

							if (detector.blinkThreshold > 0 && (algoState.blinkState != 2)) {// 如果缓存不是2
								if (rightResult == 0) {// 并且右眼匹配成功
									algoState.blinkState = 1;// 缓存=1
									rightResult = IKALGConstant.IKALG_NO_Blink;// 右眼错误
								}
							}

							if (rightResult == 0) {// 如果右眼匹配成功
								idenState.rightIrisProgress = 1;// 右眼标志位1 表示右眼成功
								// Same rule as the left eye with a weight of 2. For example, a
								// left match (1) followed by a right match on a type 2 image gives
								// 3.
								idenState.successEyes = (idenState.successEyes == -1) ? 2
										: (oneImage.imType > 0) ? (idenState.successEyes + 2)
										: 2;
								rightWanted = 0;
								if (eyeMode == 0) {
									leftWanted = 0;
								}

								int min = matchIndexHolder.matchIndex;
								if (oneImage.irisInfoUnkonwn[IKALGConstant.InfoSpace_DevTypePos] == 67
										|| oneImage.irisInfoUnkonwn[IKALGConstant.InfoSpace_DevTypePos] == 62) {
									min = oneImage.irisInfoUnkonwn[IKALGConstant.InfoSpace_MaxMtIndex];
								}
								rightMatch.minNum = 1;
								rightMatch.minIndex = min;
								rightMatch.edgeFactor = idenState.successEyes;
								matchResult = rightMatch;

								detector.endTime = System.currentTimeMillis();
							}
						}

						// Stops scanning the batch once successEyes equals the eye mode, or in
						// mode 0 once any eye has matched.
						if (idenState.successEyes == eyeMode
								|| (idenState.successEyes == 1 && eyeMode == 1)
								|| (idenState.successEyes == 2 && eyeMode == 2)
								|| (idenState.successEyes == 3 && eyeMode == 3)
								|| (idenState.successEyes != -1 && eyeMode == 0)) {// 如果是以上的几种情况
							break;
						}
						// Fusion runs only when neither eye matched alone, both eyes have a best
						// candidate, and IKIRIsEqualUID returns 0 for their UIDs. Otherwise
						// fusionResult is -1.
						if (leftResult != 0 && rightResult != 0) {// 如果二者都未成功
							fusionLeftFlag = 1;
							fusionRightFlag = 2;
							fusionMode = 0;
							fusionParam = -1;
							Log.v("iris_info_d",
									"SaveIdenImagesAsync IKIRIdentification IKIRIrisFaceFusion resultScoreL = " + leftScore + ", resultScoreR:" + rightScore);
							int fusionResult;
							if (leftUidIndex >= 0 && (rightUidIndex >= 0)
									&& (irIrisRecognition.IKIRIsEqualUID(leftUid,
									rightUid, 20) == 0)) {
								fusionLeftFlag = 3;
								fusionRightFlag = 3;
								fusionResult = irIrisRecognition.IKIRIrisFaceFusion(
										leftScore, fusionLeftFlag, rightScore,
										fusionRightFlag, fusionMode, fusionParam,matchIndexHolder);// 在此处进行双模态识别 配置一些参数
								Log.v("iris_info_d",
										"SaveIdenImagesAsync IKIRIdentification IKIRIrisFaceFusion fusionResult = " + fusionResult);
								if (detector.blinkThreshold > 0
										&& (algoState.blinkState != 2)) {
									if (fusionResult == 0) {
										algoState.blinkState = 1;
										fusionResult = IKALGConstant.IKALG_NO_Blink;
									}
								}
							} else {
								fusionResult = -1;
							}
							// A fused match credits each eye that has a candidate. Starting from
							// -1, this can go 1 then 3 when imType is greater than 0.
							if (fusionResult == 0) {// 双眼成功
								if (leftUidIndex >= 0) {
									leftWanted = 0;
									idenState.leftHit = 1;
									idenState.successEyes = (idenState.successEyes == -1) ? 1
											: (oneImage.imType > 0) ? (idenState.successEyes + 1)
											: 1;
									leftMatch.minNum = 1;
									leftMatch.minIndex = leftUidIndex;
									leftMatch.edgeFactor = idenState.successEyes;
									matchResult = leftMatch;
								}
								if (rightUidIndex >= 0) {
									rightWanted = 0;
									idenState.rightIrisProgress = 1;
									idenState.successEyes = (idenState.successEyes == -1) ? 2
											: (oneImage.imType > 0) ? (idenState.successEyes + 2)
											: 2;
									rightMatch.minNum = 1;
									rightMatch.edgeFactor = idenState.successEyes;
									rightMatch.minIndex = rightUidIndex;
									matchResult = rightMatch;
								}
							}
						}

						// Marks the iris search done (stage 2), which makes finalStage 2 below.
						// Mode 0 needs any match and the other modes need successEyes equal to the
						// eye mode.
						if (irisStage == 2) {
							if (idenState.successEyes == -1
									|| idenState.successEyes != eyeMode) {
								if (eyeMode == 0 && idenState.successEyes >= 0) {
									rightWanted = 0;
									leftWanted = 0;
									idenState.irisIdenStage = 2;
								}
							} else {
								rightWanted = 0;
								leftWanted = 0;
								idenState.irisIdenStage = 2;
							}
						}

						if (mode != 0
								&& (idenState.irisIdenStage == irisStage)
								&& (idenState.faceIdenStage == faceStage)) {
							if ((idenState.irisIdenStage == 2)
									|| (idenState.faceIdenStage == 2)) {
								finalStage = 2;
							}
						}

						if (this.mode == 0
								&& (idenState.irisIdenStage == 2 || idenState.faceIdenStage == 2)) {// 如果全部都检测到了  拍照数量达到要求
							finalStage = 2;
						}
						if (finalStage == 2) {
							// resetState also sets irisIdenStage to -1, so the loop condition
							// would end the loop anyway.
							if (null != matchResult) {
								resetState();
								algoState.faceEyeStatus = 0;
								return this.matchResult;
							}
						}

						// An image becomes an intermediate enrollment frame only if leftScore is
						// below 650, the type is not -1 and info slot 8 is below 60. A leftScore
						// still at -1 passes the score test. Frames with percentVisible below 40
						// are retyped to -1 before enrollment, and a retyped frame then fails the
						// right-eye check that follows.
						if (leftScore < 650&& oneImage.imType!= -1 && oneImage.irisInfoUnkonwn[8] < 60) {// 保存中间图片 左侧分数小于650分时   用于录入
							if (oneImage.percentVisible <40)
							{
								oneImage.imType = -1;
							}
							leftEnrollCount = irIrisRecognition.IKIREnrollment(
									leftEnrollImages, oneImage);
						}
						if (rightScore < 650 && oneImage.imType!= -1&& oneImage.irisInfoUnkonwn[8] < 60) {
							if (oneImage.percentVisible <40)
							{
								oneImage.imType= -1;
							}
							rightEnrollCount = irIrisRecognition.IKIREnrollment(
									rightEnrollImages, oneImage);
						}

						// After at least three frames are collected for each eye, faceEyeStatus is
						// flagged and the counts are reset. With Config.ifShowIdenError set, the
						// task ends and reports -1007.
						if ((leftEnrollCount >= 3) && (rightEnrollCount >= 3)) {
							algoState.faceEyeStatus = 262144;
							leftEnrollImages.count = 0;
							rightEnrollImages.count = 0;
							if (Config.ifShowIdenError) {
								identErrorShown = true;
								ended = true;
								return this.matchResult;
							}
						}
					}

					// A batch with no match, or in mode 3 without both eyes matched, goes back to the
					// loop unless the deadline has passed. Here elapsed was measured before the
					// blocking take.
					if ((this.matchResult == null || (eyeMode == 3 && idenState.successEyes != 3)) && !ended) {
						if (elapsed > timeoutMs) {
							resetState();
							ended = true;
							timedOut = true;
							return this.matchResult;
						}
						continue;
					}
					// Resets the start time right before the successful return.
					startTime = System.currentTimeMillis();
					return this.matchResult;
				} else {
					Log.d("iris_info_d", "SaveIdenImagesAsync takeSelectedImage: algoImage = " + sharpImage);
				}
			} catch (final InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
		}
		// Reached on cancellation, requestStop, or when both stages leave 1. ended is not set
		// here, so a non-null matchResult is reported as success.
		resetState();
		return this.matchResult;
	}

	/**
	 * Takes effect at the next loop check, after any blocking take and the current batch.
	 */
	public void requestStop() {
		stopped = true;
	}

	/**
	 * Called from both onPostExecute and onCancelled. onExit always receives false.
	 */
	private void finish() {
		stopped = true;
		System.gc();
		if (exitListener != null) {
			exitListener.onExit(false);
		}
	}

	/**
	 * Copies 20 zero bytes from a new array into arr. An arr shorter than 20 bytes throws
	 * IndexOutOfBoundsException.
	 */
	private static void zeroFill(byte[] arr) {
		byte[] array = new byte[20];
		System.arraycopy(new SoftReference<>(array).get(), 0, arr, 0, array.length);
	}

	/**
	 * Setting both stages to -1 ends the main loop. Clearing eyeMode and mode also makes the
	 * completion tests fail until new values are set. The returned 0 is ignored by every caller.
	 */
	private int resetState() {
		idenState.irisIdenStage = -1;
		idenState.faceIdenStage = -1;
		irisMode = -1;
		eyeMode = -1;
		faceRequested = -1;
		mode = -1;
		return 0;
	}

}
