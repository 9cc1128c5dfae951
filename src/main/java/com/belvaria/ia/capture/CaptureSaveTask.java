/*
 * Runs iris enrollment capture on a background thread. doInBackground polls imageSource for image
 * batches and passes each image to the native enrollment routine for the left eye, the right eye,
 * or both. Whenever an eye's running result reaches three images, enrollGroup merges that batch
 * into the eye's selection set and into a rotating 30-image group buffer, then decides whether the
 * eye is complete. The loop reads and writes shared singletons (ThresholdConfig, DnSmpDetect,
 * IKALGImageInfo, SecurityState) and the static EyeImageHolder buffers. On success, one random UID
 * is stamped into both eyes' templates, onPostExecute packs the selected images for the completion
 * listener, and finishAndRelease drops all buffers and calls the exit listener. A timeout, an
 * invalid eye mode, requestStop or cancellation end the loop early.
 */
package com.belvaria.ia.capture;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.belvaria.iris.capture.AlgoListeners;
import com.belvaria.ia.state.GroupEnrollInfo;
import com.belvaria.ia.state.SelectInfo;
import com.belvaria.ia.state.ThresholdConfig;
import com.belvaria.ia.state.SecurityState;
import com.belvaria.ia.eye.EyeImageHolder;
import com.belvaria.irisalgo.bean.IKALGImageInfo;
import com.belvaria.irisalgo.util.Config;
import com.belvaria.irisalgo.util.EnrFeatrueStruct;
import com.belvaria.irisalgo.util.EnumDeviceType;
import com.belvaria.irisalgo.util.IKALGConstant;
import com.belvaria.irisalgo.util.IrisInfo;
import com.belvaria.scanner.settings.CaptureConfig;
import com.drarovex.scanner.util.ImageUtil;

import drarovex.algo.algorithm.GlassDetectionInfo;
import drarovex.algo.algorithm.IrisImageInfo;
import drarovex.algo.algorithm.IrisMatchIndex;
import drarovex.algo.algorithm.JIrisImageInfoArray;
import drarovex.algo.algorithm.irIrisRecognition;

import java.lang.ref.SoftReference;

/**
 * The String arguments are ignored and the Integer result is a result code. Progress goes straight
 * to onCaptureProgressListener from the background thread, not through publishProgress.
 */
public class CaptureSaveTask extends AsyncTask<String, Integer, Integer> {
	/**
	 * 是否异步停止
	 */
	private volatile boolean stopRequested = false;
	/**
	 * These are one-element arrays so that enrollGroup can reset the caller's enrollment result in
	 * place through its inputEnrollResult parameter.
	 */
	private int[] leftEnrollResult = new int[1];
	private int[] rightEnrollResult = new int[1];

	/**
	 * Recomputed at the top of every loop pass and compared with timeoutMillis.
	 */
	private long elapsedMillis = 0; // 采集运行时间
	/**
	 * 工作模式，0或1时进行采集
	 */
	private int workMode = -1;
	private ImageSource imageSource;
	private CaptureConfig captureSettings;

	/**
	 * 采集完成回调监听器实例
	 */
	public AlgoListeners.OnExitListener onExitListener = null;
	public AlgoListeners.OnCaptureCompleteListener onCaptureCompleteListener = null;
	public AlgoListeners.OnCaptureProgressListener onCaptureProgressListener = null;

	/**
	 * The constructor always overwrites this default with either 60000 or 1000 times the
	 * configured value.
	 */
	private int timeoutMillis = 120 * 1000;
	/**
	 * A value of 1 means this eye still needs images. enrollGroup sets it to 0 through its needed
	 * parameter once the eye is complete, and the success check clears both.
	 */
	private int[] leftNeeded =  new int[1];
	private int[] rightNeeded = new int[1];
	/**
	 * Set to 2 when capture runs and -1 otherwise. The loop exits on success only once
	 * irisEnrStage reaches this value.
	 */
	private int captureMode = -1;
	/**
	 * Holds twelve 512-byte enrollment templates, indexed by enrolled image number. enrollGroup
	 * identifies new images against them.
	 */
	private byte[] leftTemplate;
	private byte[] rightTemplate;
	/**
	 * Filled by copyImageForEye and read in onPostExecute when full images are saved.
	 */
	private byte[] leftLocImage;
	private byte[] rightLocImage;
	private byte[] leftImageData;
	private byte[] rightImageData;
	private boolean forceCapture;
	/**
	 * Count of images accepted into each eye's selection set. It grows in steps of 3 and can be
	 * rebuilt by the group merge in enrollGroup.
	 */
	private int[] leftCount = new int[1];
	private int[] rightCount = new int[1];
	private SelectInfo leftInfoSet;
	private SelectInfo rightInfoSet;
	/**
	 * Rotating per-eye buffers of the last 30 images and templates, used to rebuild a selection
	 * when repeated batches fail the duplicate check.
	 */
	private GroupEnrollInfo leftGroup;
	private GroupEnrollInfo rightGroup;
	private IKALGImageInfo imageInfo;
	private SecurityState securityState;
	private ThresholdConfig enrollStatus;
	/**
	 * 0 and 3 capture both eyes, 1 only the left, 2 only the right. Any other value makes
	 * doInBackground return IKALG_Invalid_EyeMode.
	 */
	private int eyeMode;
	private GlassDetectionInfo glassInfo;
	private DnSmpDetect detector;
	/**
	 * The settings are read once here, so later changes to captureSettings other than the need
	 * count have no effect on this task.
	 */
	public CaptureSaveTask(ImageSource imageSource, Context baseContext, CaptureConfig captureSettings) {
		leftTemplate = new byte[6144];
		rightTemplate = new byte[6144];

		this.imageSource = imageSource;
		this.captureSettings = captureSettings;
		forceCapture = captureSettings.isForceCapture();
		imageInfo = IKALGImageInfo.getInstance();		
		securityState = SecurityState.getInstance();
		glassInfo=GlassDetectionInfo.getInstance();
		detector = DnSmpDetect.getInstance();
		eyeMode = detector.irisMode;
		if(Config.DEVICE_SINGLE_EYE)// 单目模式更新左右目模式
			eyeMode = 1;
		workMode = detector.workModeX;
		timeoutMillis = captureSettings.getOverTime();
		// Only values from 30 to 60 seconds are accepted. For example, 45 gives 45000 ms, while 20
		// or 90 fall back to 60000 ms.
		if (timeoutMillis < 30 || timeoutMillis > 60) {
			timeoutMillis = 60 * 1000;
		}else{
			timeoutMillis=timeoutMillis*1000;
		}
		// This writes to the shared settings object, so callers see a need count of at least 3
		// after construction.
		if (captureSettings.getIrisNeedCount() < 3) {//最小需求采集数量为3张
			captureSettings.setIrisNeedCount(3);
		}
		
		enrollStatus = ThresholdConfig.getInstance();//采集数据的保存对象
		// Publishes this task's work mode to the shared ThresholdConfig.
		enrollStatus.workMode = workMode;
		leftInfoSet = new SelectInfo(); //左眼采集信息集合对象
		rightInfoSet = new SelectInfo();//右眼采集信息集合对象
		// Every slot must hold an object before resetEnrollState, copyInfo and copyImageForEye
		// write into it.
		initInfoSet(leftInfoSet);
		initInfoSet(rightInfoSet);
		leftGroup = new GroupEnrollInfo();//左眼分组采集信息集合对象
		rightGroup = new GroupEnrollInfo();
		initGroup(leftGroup);
		initGroup(rightGroup);
	}

	/**
	 * 初始化采集集合
	 * @param infoSet
	 */
	private static void initInfoSet(SelectInfo infoSet) {
		// Slots get fresh IrisImageInfo objects. Counters start at zero.
		infoSet.count = 0;
		infoSet.total = 0;
		for (int i = 0; i < infoSet.images.length; i++) {
			infoSet.images[i] = new IrisImageInfo();
		}
	}
	
	/**
	 * Same preparation as initInfoSet, for the rotating group buffer, with the write index set
	 * back to the start.
	 */
	private static void initGroup(GroupEnrollInfo group){
		group.total = 0;
		group.count = 0;
		group.currentIndex = 0;
		for( int i = 0; i < group.eyeImages.length; i++ ){
			group.eyeImages[i] = new IrisImageInfo();
		}
	}

	/**
	 * 释放信息集合中所有采集数据所占用的内存
	 * @param infoSet
	 */
	private static void releaseInfoSet(SelectInfo infoSet) {
		// Called only from finishAndRelease, which then drops the set itself. After this, the
		// images slots are null.
		if (infoSet == null)
			return;
		infoSet.count = 0;
		infoSet.total = 0;
		for (int i = 0; i < infoSet.images.length; i++) {
			infoSet.images[i] = null;
		}
	}
	/**
	 * 释放组合采集集合中所有采集数据的内存
	 * @param group
	 */
	private static void releaseGroup(GroupEnrollInfo group){
		// Clears group counters and nulls its image slots. It does not touch groupEnrTp or the
		// match arrays.
		if (group == null)
			return;
		group.total = 0;
		group.count = 0;
		group.currentIndex = 0;
		for( int i = 0; i < group.eyeImages.length; i++ ){
			group.eyeImages[i] = null;
		}
	}

	/**
	 * Clears an eye's progress only if that eye is still needed and prevIrisTarget names it: 0
	 * means both, 1 left, 2 right, -1 neither. The total field is set to 1 for left and 2 for
	 * right. Both retry fields are cleared at the end, so a reset happens at most once per
	 * request.
	 */
	private void resetEnrollState() {
		if (leftNeeded[0] == 1
				&&	((detector.prevIrisTarget == 1) || (detector.prevIrisTarget == 0))) {
			leftCount[0] = 0;
			enrollStatus.leftIrisProgress = 0;

			if (leftInfoSet != null) {
				leftInfoSet.count = 0;
				leftInfoSet.total = 1;
				// Initializes only the first need-count slots, so images must have at least that
				// many entries.
				for (int i = 0; i < captureSettings.getIrisNeedCount(); i++) {
					irIrisRecognition.IKIRInitIrisInfo(leftInfoSet.images[i]);
				}
			}

			// Also clears the native three-image accumulation buffer, so the next IKIREnrollment
			// round starts from zero.
			for (int i = 0; i < 3; i++) {
				irIrisRecognition.IKIRInitIrisInfo(EyeImageHolder.leftEnrollImages.IrisImageInfoArray[i]);
			}
			EyeImageHolder.leftEnrollImages.count = 0;
			leftEnrollResult[0] = 0;
		}
		if( rightNeeded[0] == 1 
						&& ((detector.prevIrisTarget == 2) || (detector.prevIrisTarget == 0))) 
		{
			rightCount[0] = 0;
			enrollStatus.rightIrisProgress = 0;

			if (rightInfoSet != null) {
				rightInfoSet.count = 0;
				rightInfoSet.total = 2;
				for (int i = 0; i < captureSettings.getIrisNeedCount(); i++) {
					irIrisRecognition.IKIRInitIrisInfo(rightInfoSet.images[i]);
				}
			}
			for (int i = 0; i < 3; i++) {
				irIrisRecognition.IKIRInitIrisInfo(EyeImageHolder.rightEnrollImages.IrisImageInfoArray[i]);
			}
			EyeImageHolder.rightEnrollImages.count = 0;
			rightEnrollResult[0] = 0;
		}
		detector.retryFrames = 0;
		detector.prevIrisTarget = -1;
	}

	@Override
	protected Integer doInBackground(String... arg0) {
		// The need flags and capture mode are recomputed on every run, not taken from the
		// constructor.
		leftNeeded[0] = 0;
		rightNeeded[0] = 0;
		captureMode = -1;
		int resultCode = 0;
		// Capture runs only in work modes 0 and 1. Any other mode sets irisEnrStage to -1, so the loop
		// body never runs unless faceEnrStage is 1.
		if (workMode == 0 || workMode == 1) {
			enrollStatus.irisEnrStage = 1;
			captureMode = 2;
			// eyeMode comes from detector.irisMode, or 1 on single-eye devices.
			switch (eyeMode) {
			case 0:
				leftNeeded[0] = 1;
				rightNeeded[0] = 1;
				break;
			case 1:
				leftNeeded[0] = 1;
				rightNeeded[0] = 0;
				break;
			case 2:
				leftNeeded[0] = 0;
				rightNeeded[0] = 1;
				break;
			case 3:
				leftNeeded[0] = 1;
				rightNeeded[0] = 1;
				break;
			default:
				resultCode = IKALGConstant.IKALG_Invalid_EyeMode;
				break;
			}
			
		}else{
			enrollStatus.irisEnrStage = -1;//做全局标志
			captureMode = -1;
			leftNeeded[0] = 0;
			rightNeeded[0] = 0;
		}
		// Fails before any capture begins, so no reset or progress callback happens.
		if (resultCode != 0){
			return IKALGConstant.IKALG_Invalid_EyeMode;
		}
		//单目处理
		if(Config.DEVICE_SINGLE_EYE){
			// A single-eye device captures only the left eye, whatever the switch above chose.
			leftNeeded[0] = 1;
			rightNeeded[0] = 0;
		}
		// The detector gets the same need flags, and the loop keeps it in step whenever
		// enrollGroup clears one.
		detector.leftNeeded = leftNeeded[0];
		detector.rightNeeded = rightNeeded[0];

		long startTime, currentTime;
		startTime = System.currentTimeMillis();

		// Target 0 makes the first resetEnrollState clear every needed eye.
		detector.prevIrisTarget = 0;
		resetEnrollState();
		//采集开始
		while (!isCancelled() && !stopRequested && (1 == enrollStatus.irisEnrStage || 1 == enrollStatus.faceEnrStage)) {
			try {
				// 测试采集超时
				currentTime = System.currentTimeMillis();
				elapsedMillis = currentTime - startTime;
				
				// For example, with a 45-second setting, the first pass after 45000 ms returns
				// ERR_OVERTIME. onPostExecute then reports that code with null structures.
				if( elapsedMillis > timeoutMillis ){
					resultCode = IKALGConstant.ERR_OVERTIME;
					return resultCode;
				}

				// enrollGroup sets retryFrames to 1 after a duplicate batch. This pass then resets
				// the eye named by prevIrisTarget before capturing more.
				if (detector.retryFrames == 1) {
					resetEnrollState();
					detector.retryFrames = 0;
					detector.prevIrisTarget = -1;
				}

				// 图像数据采集（用于算法单元）
				ImageBatch algoImage = imageSource.takeSelectedImage();
				
				// When no batch is ready, progress is still reported, and the timeout check runs
				// again on the next pass.
				if (algoImage == null) {
					Log.d("iris_info_v", "SaveCaptureInfoAsyncTask takeSelectedImage() algoImage : " + algoImage);
					if (workMode == 0 || workMode == 1 ) {
						notifyProgress(enrollStatus.leftIrisProgress, enrollStatus.rightIrisProgress, captureSettings.getIrisNeedCount());
					}
					continue;
				}
				//针对每幅图像采集判断
				for (IrisImageInfo image : algoImage.images) {
					// The value placed in slot 99 depends only on forceCapture and
					// SelectImageTask.captureOverTime. Without forceCapture it is always 0.
					if (forceCapture) {
						if (SelectImageTask.captureOverTime)
							image.irisInfoUnkonwn[99] = 0x205;
						else
							image.irisInfoUnkonwn[99] = 0x206;
						Log.d("iris_info_d", "Enroll: forceCapture: " + forceCapture+ "captureOverTime: "
								+ SelectImageTask.captureOverTime + " irisInfoUnkonwn[99]: "+ image.irisInfoUnkonwn[99]);
					} else {
						image.irisInfoUnkonwn[99] = 0;
					}
				
					// Image type 0 is fed to both eyes, 1 only to the left, 2 only to the right.
					if (leftNeeded[0] == 1 && (image.imType == 1 || image.imType == 0)) {
						// Integer halving turns the configured diameters into radius bounds. For
						// example, a diameter of 201 gives a radius of 100.
						image.irisInfoUnkonwn[IKALGConstant.InfoSpace_UserSpecMinRd] = DnSmpDetect.minimumDiameter / 2;
						image.irisInfoUnkonwn[IKALGConstant.InfoSpace_UserSpecMaxRd] = DnSmpDetect.maximumDiameter / 2;
						// The native call accumulates into EyeImageHolder.leftEnrollImages. Its
						// result is treated as the number of images gathered in the current round,
						// and 3 or more triggers grouping.
						leftEnrollResult[0] = irIrisRecognition.IKIREnrollment(EyeImageHolder.leftEnrollImages, image);//调用算法模块
						Log.d("iris_info_v", "SaveCaptureInfoAsyncTask IKIREnrollment() resultL : " + leftEnrollResult[0]);

						//更新UI、存储值、进行范围错误和风险错误标志设置
						DnSmpDetect.irisDiameter = (int) (2 *image.irisRadius);
						imageInfo.leftEnrollResult = leftEnrollResult[0];
						detector.flagDetectError(leftEnrollResult[0]);						
						irIrisRecognition.IKIRGDresultInfoUpdate8Loc(image, leftEnrollResult[0], glassInfo);//判断是否戴眼镜
																
						if((Config.IfDetectFakeEye || Config.IfDetectContactLenses))
							detector.flagRangeError(leftEnrollResult[0]);
							
						//UI界面显示更新参数
						if (leftEnrollResult[0] > 0) {
							// Progress is the images already accepted plus the current round. For
							// example, 3 accepted and a result of 2 give 5.
							enrollStatus.leftIrisProgress = leftCount[0] + leftEnrollResult[0];
							Config.totalEnrImNumL = enrollStatus.leftIrisProgress;
						}

						// When blinkThreshold is positive and both eyes have at least three
						// images, blinkState is latched to 1 once and strongFakeCount is
						// reset.
						if( detector.blinkThreshold > 0 && securityState.blinkState == 0 && enrollStatus.leftIrisProgress >= 3 && enrollStatus.rightIrisProgress >= 3 ){
							securityState.blinkState = 1;
							securityState.strongFakeCount = 0;
						}

						// Runs only when the result is exactly 3, which is the same condition that
						// leads into enrollGroup. This fills the left ISO data and saved images
						// before grouping.
						if( (Config.ifSTQC || Config.SAVE_IMAGEDATA) && leftEnrollResult[0] == 3 ){
							copyImageForEye(EyeImageHolder.leftEnrollImages.IrisImageInfoArray[0], true);
						}

						if (leftEnrollResult[0] >= 3) {
							int enrGroupResult = enrollGroup( 1, leftCount, leftEnrollResult, leftNeeded, leftTemplate, leftInfoSet, EyeImageHolder.leftEnrollImages, enrollStatus, leftGroup);
							// Exposes the group count and grouping outcome through the
							// IKALGImageInfo singleton.
							imageInfo.leftGroupCount = leftGroup.count;
							imageInfo.leftGroupEnrMode = enrGroupResult;
						}
						//结束左眼采集
						detector.leftNeeded = leftNeeded[0];
					}

					if (rightNeeded[0] == 1) {

						// Unlike the left branch, the type check is nested. The steps below mirror
						// the left eye, using the right-eye buffers.
						if (image.imType == 2 || image.imType == 0 ) {
							image.irisInfoUnkonwn[IKALGConstant.InfoSpace_UserSpecMinRd] = DnSmpDetect.minimumDiameter / 2;
							image.irisInfoUnkonwn[IKALGConstant.InfoSpace_UserSpecMaxRd] = DnSmpDetect.maximumDiameter / 2;
							rightEnrollResult[0] = irIrisRecognition.IKIREnrollment(EyeImageHolder.rightEnrollImages, image);
							Log.d("iris_info_v", "SaveCaptureInfoAsyncTask IKIREnrollment: resultR = " + rightEnrollResult[0]);
							
							DnSmpDetect.irisDiameter = (int) (2 *image.irisRadius);							
							imageInfo.rightEnrollResult = rightEnrollResult[0];
							detector.flagDetectError(rightEnrollResult[0]);
							irIrisRecognition.IKIRGDresultInfoUpdate8Loc(image, rightEnrollResult[0], glassInfo);//判断是否戴眼镜
							if(Config.IfDetectFakeEye || Config.IfDetectContactLenses)
								detector.flagRangeError(rightEnrollResult[0]);

							if (rightEnrollResult[0] > 0) {
								// For example, rightCount 6 and a result of 1 show progress 7.
								enrollStatus.rightIrisProgress = rightCount[0] + rightEnrollResult[0];
								Config.totalEnrImNumR = enrollStatus.rightIrisProgress;
							}

							if( detector.blinkThreshold > 0 && securityState.blinkState == 0 && enrollStatus.leftIrisProgress >= 3 && enrollStatus.rightIrisProgress >= 3 ){
								securityState.blinkState = 1;
								securityState.strongFakeCount = 0;
							}

							if ((Config.ifSTQC || Config.SAVE_IMAGEDATA)
									&& rightEnrollResult[0] == 3) {
								copyImageForEye(
										EyeImageHolder.rightEnrollImages.IrisImageInfoArray[0],
										false);
							}
							if (rightEnrollResult[0] >= 3) {
								// Target 2 marks this as the right eye, so a completed right eye
								// adds 2 to successEyes.
								int enrGroupResult = enrollGroup( 2, rightCount, rightEnrollResult, rightNeeded, rightTemplate, rightInfoSet, EyeImageHolder.rightEnrollImages, enrollStatus, rightGroup);
								imageInfo.rightGroupCount = rightGroup.count;
								imageInfo.rightGroupEnrMode = enrGroupResult;
							}
							// Mirrors a possible clearing of rightNeeded by enrollGroup.
							detector.rightNeeded = rightNeeded[0];
							//结束右眼采集
						}
					}
				}
				
				Log.d("iris_info_v", "SaveCaptureInfoAsyncTask while end irisWorkMode: " + workMode 
						+ ", leftExistedNum：" + enrollStatus.leftIrisProgress + ", rightExistedNum:" + enrollStatus.rightIrisProgress 
						+ ", getIrisNeedCount:" + captureSettings.getIrisNeedCount());
				//UI界面进度显示
				if (workMode == 0 || workMode == 1) {
					notifyProgress(enrollStatus.leftIrisProgress, enrollStatus.rightIrisProgress,
							captureSettings.getIrisNeedCount());
				}
				//所需眼睛采集成功，即可结束
				if (captureMode == 2 && ((enrollStatus.successEyes == eyeMode && enrollStatus.successEyes != -1) || 
				    (eyeMode == 0 && enrollStatus.successEyes >= 0))) {
					// Clearing both flags stops further enrollment calls. irisEnrStage 2 then
					// satisfies the exit check below.
					leftNeeded[0] = 0;
					detector.leftNeeded = 0;
					rightNeeded[0] = 0;
					detector.rightNeeded = 0;
					enrollStatus.irisEnrStage = 2;
				}
				
				Log.d("iris_info_v", "SaveCaptureInfoAsyncTask while end enrStatus.successEyes: " + enrollStatus.successEyes);
				// The loop exits on success only when irisEnrStage equals captureMode, which is 2. The UID
				// is applied only when irisEnrStage is 2.
				if( enrollStatus.irisEnrStage == captureMode && (enrollStatus.irisEnrStage == 2 || enrollStatus.faceEnrStage == 2) ){
					//采集完成，生成随机UID，并设置到所有符合条件的模板里
					if (enrollStatus.irisEnrStage == 2) {
						// Runs before the loop ends, so the UIDs are already stamped when
						// onPostExecute copies the templates.
						applyRandomUid(leftInfoSet, rightInfoSet);
					}
					break;
				}
			} catch (InterruptedException e) {
				// The interrupt flag is restored and the loop goes on. It ends only through its
				// own conditions, the timeout or the success break.
				e.printStackTrace();
				Thread.currentThread().interrupt();
			}
		} // while
		// Reached after cancellation, requestStop, the stage flags changing, or the success break.
		// resultCode is 0 on each of these paths.
		return resultCode;
	}

	/**
	 * Keeps copies of the raw frame and localization image, crops a 480x640 window from the frame,
	 * and stores it as the ISO data of selection slot 0 for the chosen eye.
	 */
	private void copyImageForEye(IrisImageInfo image, boolean isLeft) {
		if(isLeft){
				int radius;
				radius= (int) image.irisRadius;

				//抠图
				int bgRow = (int) (image.irisRow - 1.2 * radius);
				// bgRow and bgCol are only logged. For example, irisRow 100 and radius 100 give
				// -20, which is clamped to 1.
				int bgCol = (int) (image.irisCol - 1.6 * radius);
				if (bgRow <= 0)
					bgRow = 1;
				if (bgCol <= 0)
					bgCol = 1;

				Log.d("iris_info_d", "IrisR: " + image.irisRow + " IrisC: " + image.irisCol
						+ " Radius: " + image.irisRadius + ", bgRow:" + bgRow
						+ ", bgCol:" + bgCol);

				// 图像处理
				byte[] image0 = new byte[640 * 480];
				byte[] image1 = new byte[640 * 480];
				byte[] image2 = new byte[640 * 480];

				// Fresh copies are made so that later native calls on the enrollment buffer do not
				// change what onPostExecute saves.
				leftLocImage = new byte[image.locImage.length];
				leftImageData = new byte[image.imageData.length];
				System.arraycopy(image.locImage, 0, leftLocImage, 0,
						image.locImage.length);
				System.arraycopy(image.imageData, 0, leftImageData, 0,
						image.imageData.length);

				// The crop offsets center the window on the iris. For example, irisRow 300 and
				// irisCol 350 give offsets 60 and 30.
				irIrisRecognition.IKIRCropIRImFromYChannel(
						image.imageData, 480, 640, image2,1,
						(int) image.irisRow - 240, (int) image.irisCol - 320, image2, 0, 0, 0, 480, 640,0, 0);
				// Two mirror passes with opposite flags run through image0 and end back in image2.
				ImageUtil.nativeImageMirror(image2, image0, 480, 640, true);
				ImageUtil.nativeImageMirror(image0, image2, 480, 640, false);
				
				// On SP50 devices, the crop is copied into image1 and that buffer is used from
				// here on.
				if (EnumDeviceType.isSpecificDevice(EnumDeviceType.SP50)) {
					System.arraycopy(image2, 0, image1, 0, 480 * 640);
					image2 = image1;
				}

				leftInfoSet.images[0].isoWidth = 640;
				leftInfoSet.images[0].isoHeight = 480;
				
				// This branch writes into the existing isoIrisData buffer, which must already hold
				// 307200 bytes. The other branches allocate a new one. 307200 is 640 times 480.
				if (Config.IfKind2AndCrop) {// <注意>抠图
					leftInfoSet.images[0].isoIrisDataActualLen = 307200;
					System.arraycopy(image2, 0, leftInfoSet.images[0].isoIrisData, 0, leftInfoSet.images[0].isoIrisDataActualLen);
				}else if(Config.IfKind7){
					leftInfoSet.images[0].isoIrisDataActualLen = 307200;
					leftInfoSet.images[0].isoIrisData = new byte[307200];
					System.arraycopy(image2, 0, leftInfoSet.images[0].isoIrisData, 0, leftInfoSet.images[0].isoIrisDataActualLen);
				} else {
					leftInfoSet.images[0].isoIrisDataActualLen = 307200;
					leftInfoSet.images[0].isoIrisData = new byte[307200];
					System.arraycopy(image2, 0, leftInfoSet.images[0].isoIrisData, 0, leftInfoSet.images[0].isoIrisDataActualLen);

					// <注意>用于整幅图像保存
					ImageUtil.nativeImageMirror(image2, leftImageData, 480, 640, false);
					
				}
			}else{
					Log.d("iris_info_d", "IrisR: " + image.irisRow + " IrisC: " + image.irisCol
							+ " Radius: " + image.irisRadius);
			
					// 图像处理
					byte[] image0 = new byte[640 * 480];
					byte[] image1 = new byte[640 * 480];
					byte[] image2 = new byte[640 * 480];

					// The right branch does the same steps as the left one, writing to the
					// right-eye fields and rightInfoSet, without the background offsets.
					rightLocImage = new byte[image.locImage.length];
					System.arraycopy(image.locImage, 0, rightLocImage, 0,image.locImage.length);
					rightImageData = new byte[image.imageData.length];
					System.arraycopy(image.imageData, 0, rightImageData, 0,image.imageData.length);

					irIrisRecognition.IKIRCropIRImFromYChannel(
					image.imageData, 480, 640, image2,1,
					(int) image.irisRow - 240, (int) image.irisCol - 320, image2, 0, 0, 0, 480, 640,0, 0);
					ImageUtil.nativeImageMirror(image2, image0, 480, 640, true);
					ImageUtil.nativeImageMirror(image0, image2, 480, 640, false);

					if (EnumDeviceType.isSpecificDevice(EnumDeviceType.SP50)) {
						System.arraycopy(image2, 0, image1, 0, 480 * 640);
						image2 = image1;
					}
					
					rightInfoSet.images[0].isoWidth = 640;
					rightInfoSet.images[0].isoHeight = 480;
					
					
					// Same ISO storage rule as the left eye: only this branch reuses the existing
					// buffer.
					if (Config.IfKind2AndCrop) {// <注意>抠图
						rightInfoSet.images[0].isoIrisDataActualLen = 307200;
						System.arraycopy(image2, 0, rightInfoSet.images[0].isoIrisData, 0, rightInfoSet.images[0].isoIrisDataActualLen);
					}else if(Config.IfKind7){
						rightInfoSet.images[0].isoIrisDataActualLen =  307200;
						rightInfoSet.images[0].isoIrisData = new byte[307200];
						System.arraycopy(image2, 0, rightInfoSet.images[0].isoIrisData, 0, rightInfoSet.images[0].isoIrisDataActualLen);
					} else {
						rightInfoSet.images[0].isoIrisDataActualLen = 307200;
						rightInfoSet.images[0].isoIrisData = new byte[307200];
						System.arraycopy(image2, 0, rightInfoSet.images[0].isoIrisData, 0, rightInfoSet.images[0].isoIrisDataActualLen);

						// <注意>用于整幅图像保存
						ImageUtil.nativeImageMirror(image2, rightImageData, 480, 640, false);
						
					}				
		}
	}

	/**
	 * One 20-byte UID is shared by every template of both eyes. Left is stamped when successEyes (the eyes done)
	 * is neither -1 nor 2; right is stamped when it is 2 or 3. The method always returns 0.
	 */
	private int applyRandomUid(SelectInfo leftInfoSet, SelectInfo rightInfoSet) {
		// The same UID buffer goes to both eyes, so the templates of both eyes share it.
		byte[] uid = new byte[20];
		irIrisRecognition.IKIRGenerateRandomUID4EnrCodes(uid, 20);
		//左眼
		if( leftInfoSet != null && leftInfoSet.count >= captureSettings.getIrisNeedCount() && 				
				enrollStatus.successEyes != -1 
				&& enrollStatus.successEyes != 2
				) {
			// count is the need count set by enrollGroup, so every selected template is stamped.
			for( int i =0; i < leftInfoSet.count; i++ ){
				irIrisRecognition.IKIRSetRandomUID2EnrCodes(leftInfoSet.images[i].irisEnrTemplate, 1, uid, 20);
			}
		}
		//右眼
		if( rightInfoSet != null && rightInfoSet.count >= captureSettings.getIrisNeedCount() && 
				(enrollStatus.successEyes == 2 || enrollStatus.successEyes == 3)) {
			for( int i =0; i < rightInfoSet.count; i++ ){
				irIrisRecognition.IKIRSetRandomUID2EnrCodes(rightInfoSet.images[i].irisEnrTemplate, 1, uid, 20);
			}
		}
		return 0;
	}

	/**
	 * 分组采集处理，irisTarget：左眼为1，右眼为2。
	 * @param irisTarget
	 * @param enrolledCount
	 * @param inputEnrollResult
	 * @param needed
	 * @param enrTemplates
	 * @param enrolledIrisInfoSet
	 * @param inputImageInfo
	 * @param enrollStatus
	 * @param group
	 * @return
	 */
	private int enrollGroup(int irisTarget, int[] enrolledCount, int[] inputEnrollResult, int[] needed, 
			byte[] enrTemplates, SelectInfo enrolledIrisInfoSet, JIrisImageInfoArray inputImageInfo, 
			ThresholdConfig enrollStatus, GroupEnrollInfo group) {
		int overflag = 0;//是否采集完成
		IrisMatchIndex identifyScore = new IrisMatchIndex();
		int sameIris = 0;//是否有相同的虹膜
		// The duplicate check runs only after at least three images are stored. sameIris stays 1
		// only if every one of the three new images is identified against the stored templates.
		// With ifIdenInEnroll off, differentIris stays true and no batch counts as a duplicate.
		if (enrolledCount[0] >= 3) {//最小需求数量
			sameIris = 1;
			for( int i = 0 ; i < 3; i++ ){//遍历当前采集的one眼三张图片
				boolean differentIris = true;
				if( Config.ifIdenInEnroll ){
					differentIris = irIrisRecognition.IKIRIdentification( enrTemplates, enrolledCount[0], inputImageInfo.IrisImageInfoArray[i], identifyScore) == 0;
				}				
				if( differentIris ){
					sameIris = 0;
					break;
				}
			}
			
			// The first duplicate asks for a reset of this eye only. A second duplicate before
			// that reset sets target 0, so both eyes are reset.
			if( sameIris == 1 ){
				 if(detector.retryFrames == 1) {
					 detector.prevIrisTarget = 0;
				 } else {
					 detector.prevIrisTarget = irisTarget;
					 detector.retryFrames = 1;
				 }
			}
		}
		
		//分组采集，组缓存最多30张，循环使用
		for(int i = 0; i< 3; i++){
			//是否正式将imageinfo数据copy，取决于上面的判断结果
			irIrisRecognition.IKIRMarkPreProcResults(inputImageInfo.IrisImageInfoArray[i]);
			
			// A duplicate batch is still marked and added to the group, but it is kept out of the
			// selection and the template buffer. Slot enrolledCount+i must exist in images.
			if( sameIris == 0 ){//如果是相同眼睛，则不更新到图像数据
				copyInfo(inputImageInfo.IrisImageInfoArray[i], 
						 enrolledIrisInfoSet.images[ enrolledCount[0] + i ] );
				// Each enrollment template takes 512 bytes, so slot n starts at n << 9. Example:
				// enrolledCount 3 and i 1 write at offset 2048. The 6144-byte buffers hold 12 such
				// slots.
				System.arraycopy(inputImageInfo.IrisImageInfoArray[i].irisEnrTemplate, 0, 
								enrTemplates, ( enrolledCount[0] + i ) << 9, 512);
			}
			//分组采集
			irIrisRecognition.IKIRCopyIrisInfo( group.eyeImages[group.currentIndex], inputImageInfo.IrisImageInfoArray[i] );
			
			System.arraycopy(inputImageInfo.IrisImageInfoArray[i].irisEnrTemplate, 0, 
					group.groupEnrTp, group.currentIndex << 9, 512);
			// The index wraps at 30. For example, starting at 27, three writes leave it at 0.
			group.currentIndex++;
			
			if( group.currentIndex >= 30 ) {
				group.currentIndex = 0;
			}
		}
		
		group.count += 3;

		// count and currentIndex both advance by 3 per call, so count modulo 30 must equal the
		// index. For example, count 33 matches index 3.
		if( group.count % 30 != group.currentIndex ) {//检查一下分组是否对齐到组的起始
			return IKALGConstant.IKALG_EnrBadIndex;
		}
		
		// Only a non-duplicate batch raises the eye's count, so duplicates never grow the
		// selection.
		if( sameIris == 0 ){//不是同一眼,则采集计数后加3
			enrolledCount[0] += 3;
		}

		boolean groupSameIris = false;
		final int KIND2_NEEDED = captureSettings.getIrisNeedCount();
		// Each group is three consecutive buffer images. For example, a count of 12 gives 4
		// groups, and at most 10 fit.
		final int groupCount = Math.min(group.count, 30)/3;//最多10组
		//当单个眼睛采集数量不足，而分组数量已超出需求
		if( enrolledCount[0] < KIND2_NEEDED 
				&& group.count > KIND2_NEEDED ){
			fillZeros(group.groupMtSum);//清0
			fillZeros(group.groupMtInfo);
			byte[] testEnrollData = new byte[1536];
			int maxSum = 0, maxIndex = -1;
			// Each pair of groups i < k is compared. The three 512-byte templates of group k (1536
			// bytes) are copied out, and each image of group i is identified against them until
			// one matches.
			for( int i = 0; i < groupCount-1; i++ ){
				for( int k = i+1; k < groupCount; k++ ){
					int j;
					//对比分组的每一张和测试模板的每一张
					for( j = 0; j < 3; j++ ){
						//判断3张混合 组1的3张和组2的3张
						System.arraycopy(group.groupEnrTp, (k*3) << 9, testEnrollData, 0, testEnrollData.length);
						
						groupSameIris = true;
						if( Config.ifIdenInEnroll ){
							groupSameIris = irIrisRecognition.IKIRIdentification( testEnrollData, 
									3, group.eyeImages[i*3 + j], identifyScore) == 0;
						}						
						if( groupSameIris){
							break;
						}
					}
					//将多组进行自验证，把相同的标记为1,并累加，最多的作为采集的数据
					if( groupSameIris ){
							// Matches are recorded both ways in a 10x10 table at i*10+k and
							// k*10+i, and each group's match total grows. On ties, the later group
							// becomes maxIndex.
							group.groupMtSum[i]++;
							group.groupMtInfo[ i*10 + k ] = 1;
							group.groupMtSum[k]++;
							group.groupMtInfo[ k*10 + i ] = 1;
							if( group.groupMtSum[i] >= maxSum ){//记录相同次数最多的一组
								maxSum = group.groupMtSum[i];
								maxIndex = i;
							}
							if( group.groupMtSum[k] >= maxSum ){
								maxSum = group.groupMtSum[k];
								maxIndex = k;
							}
					}
				}
			}
			//仅在最多组符合大于等于二时,清除原有的模板数据，使用最多组及与其相同的组的数据
			if( maxSum >= 2 ){
				// The selection is rebuilt from the best group, then from each group matched to it
				// in index order, until the need count is reached. For example, need 6, best group
				// 2, matched to group 0: copying 2 then 0 gives 6.
				enrolledIrisInfoSet.count = 0;
				enrolledCount[0] = 0;//清理采集数据
				for( int k = 0; k < 3; k++ ){
					copyInfo(group.eyeImages[maxIndex*3 + k], enrolledIrisInfoSet.images[enrolledCount[0] + k]);
				}
				enrolledCount[0] += 3;
				//最多组方式集合与与每一集合进行测试
				for( int i = 0; i < 10; i++ ){
					if( group.groupMtInfo[maxIndex*10 + i] == 1 ){
						for( int k = 0; k < 3; k++ ){
							copyInfo(group.eyeImages[i*3 + k], enrolledIrisInfoSet.images[enrolledCount[0] + k]);
						}
						enrolledCount[0] += 3;
					}
					//采集数量达到需求，视为采集完成
					if( enrolledCount[0] >= KIND2_NEEDED ){
						overflag = 1;
						break;
					}
				}
			}
		}
		//采集个数达到需求则完成，否则清理数据
		if (enrolledCount[0] >= KIND2_NEEDED) {
			// On completion, progress jumps to the need count and successEyes combines 1 for left
			// and 2 for right. For example, left then right gives 1, then 3.
			if (irisTarget == 1) {
				enrollStatus.leftIrisProgress = captureSettings.getIrisNeedCount();
				enrollStatus.successEyes = enrollStatus.successEyes <= 0 ? 1 : enrollStatus.successEyes + 1;
			} else {
				enrollStatus.rightIrisProgress = captureSettings.getIrisNeedCount();
				enrollStatus.successEyes = enrollStatus.successEyes <= 0 ? 2 : enrollStatus.successEyes + 2;
			}
			// Clearing the caller's flag stops further images from being sent to this eye.
			needed[0] = 0;
			// total takes the first image's type, and count is capped at the need count even if
			// more were copied. For example, 9 enrolled with need 6 gives 6.
			enrolledIrisInfoSet.total = enrolledIrisInfoSet.images[0].imType;
			enrolledIrisInfoSet.count = KIND2_NEEDED;
		} else {
			// Resets the native accumulation count and the caller's result, so the next three
			// images form a new round.
			inputImageInfo.count = 0;
			inputEnrollResult[0] = 0;
		}
		// Returns 1 only when the group merge completed the eye, and 0 otherwise. The earlier exit
		// returns IKALG_EnrBadIndex.
		return overflag == 1 ? overflag : 0;
	}

	private static void fillZeros(byte[] targets) {
		// A new byte array starts as all zero bytes, so copying it clears the target. zeros is
		// still strongly held, so the soft reference returns it.
		byte[] zeros = new byte[targets.length];
		System.arraycopy(new SoftReference<>(zeros).get(), 0, targets, 0, targets.length);
	}

	/**
	 * Copies the scalar fields and four arrays into the existing arrays of dest. The copy lengths
	 * come from dest, so each source array must be at least as long.
	 */
	private static void copyInfo( IrisImageInfo src, IrisImageInfo dest ){
		dest.focusScore = src.focusScore;	
		dest.ifSpoofDetect = src.ifSpoofDetect;
		dest.imageH = src.imageH;
		dest.imageW = src.imageW;
		dest.imType = src.imType;
		dest.interlaceValue = src.interlaceValue;
		dest.irisCol = src.irisCol;
		dest.irisPos = src.irisPos;
		dest.irisRadius = src.irisRadius;
		dest.irisRow = src.irisRow;
		dest.irisVisiblePercent = src.irisVisiblePercent;
		dest.locMethod = src.locMethod;
		dest.numValidBits = src.numValidBits;
		dest.overallVisiblePercent = src.overallVisiblePercent;
		dest.percentVisible = src.percentVisible;
		dest.processStatus = src.processStatus;
		dest.pupilCol = src.pupilCol;
		dest.pupilPos = src.pupilPos;
		dest.pupilRadius = src.pupilRadius;
		dest.pupilRow = src.pupilRow;
		dest.pupilVisiblePercent = src.pupilVisiblePercent;
		dest.QualityLevel = src.QualityLevel;
		dest.QualityScore = src.QualityScore;
		dest.Saturation = src.Saturation;
		dest.SNR = src.SNR;
		dest.spoofValue = src.spoofValue;
		
		System.arraycopy(src.imageData, 0, dest.imageData, 0, dest.imageData.length);
		System.arraycopy(src.locImage, 0, dest.locImage, 0, dest.locImage.length);
		System.arraycopy(src.irisEnrTemplate, 0, dest.irisEnrTemplate, 0, dest.irisEnrTemplate.length);
		System.arraycopy(src.irisRecTemplate, 0, dest.irisRecTemplate, 0, dest.irisRecTemplate.length);
	}

	/**
	 * The volatile flag is checked only at the loop head, so the batch being processed finishes
	 * first. The listeners then run from onPostExecute.
	 */
	public void requestStop() {
		stopRequested = true;
	}

	private void finishAndRelease() {
		// Also stops any loop still running, since cancellation may call this while doInBackground
		// is active.
		stopRequested = true;
		releaseInfoSet(leftInfoSet);
		releaseInfoSet(rightInfoSet);
		releaseGroup(leftGroup);
		releaseGroup(rightGroup);
		leftInfoSet = null;
		rightInfoSet = null;
		leftGroup = null;
		rightGroup = null;
		leftTemplate = null;
		rightTemplate = null;
		// After this the task's buffers are gone, so the task cannot supply data again. The exit
		// listener always receives true.
		System.gc();

		if (onExitListener != null)
			onExitListener.onExit(true);
	}

	@Override
	protected void onCancelled() {
		finishAndRelease();
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(Integer result) {
		EnrFeatrueStruct enrFeatrueLStruct = new EnrFeatrueStruct();
		EnrFeatrueStruct enrFeatrueRStruct = new EnrFeatrueStruct();
		Log.d("iris_info_v", "SaveCaptureInfoAsyncTask onPostExecute() result : " + result);
		
		if (onCaptureCompleteListener != null) {
			// 封装左右眼的结构体

			if (result == 0) {
				int existedL = enrollStatus.leftIrisProgress;
				int existedR = enrollStatus.rightIrisProgress;
				boolean captureResultIsLeft = false;
				// The eye is packed only if progress is nonzero and at least the need count, which
				// enrollGroup sets on completion.
				if (existedL != 0
						&& captureSettings.getIrisNeedCount() <= existedL
						) {
					
					
					leftNeeded[0] = 0;
					captureResultIsLeft = true;
					
				}
				if (captureResultIsLeft) {
					// The struct's irisInfo array must have at least leftInfoSet.count entries.
					// Entries past count stay unset.
					for (int i = 0; i < leftInfoSet.count; i++) {
						enrFeatrueLStruct.irisInfo[i] = new IrisInfo();
						enrFeatrueLStruct.irisInfo[i].ImgHeight = leftInfoSet.images[i].imageH;
						enrFeatrueLStruct.irisInfo[i].ImgWidth = leftInfoSet.images[i].imageW;
						enrFeatrueLStruct.irisInfo[i].ImgType = leftInfoSet.images[i].imType;
						enrFeatrueLStruct.irisInfo[i].IrisRow = (int) leftInfoSet.images[i].irisRow;
						enrFeatrueLStruct.irisInfo[i].IrisCol = (int) leftInfoSet.images[i].irisCol;
						enrFeatrueLStruct.irisInfo[i].IrisRadius = (int) leftInfoSet.images[i].irisRadius;
						enrFeatrueLStruct.irisInfo[i].FocusScore = leftInfoSet.images[i].focusScore;
						enrFeatrueLStruct.irisInfo[i].PercentVisible = leftInfoSet.images[i].percentVisible;
						enrFeatrueLStruct.irisInfo[i].saturation =(int)leftInfoSet.images[i].Saturation;
						enrFeatrueLStruct.irisInfo[i].InterlaceValue = (int)leftInfoSet.images[i].interlaceValue;
						enrFeatrueLStruct.irisInfo[i].QualityScore=leftInfoSet.images[i].QualityScore;
						enrFeatrueLStruct.irisInfo[i].jpegImSize = leftInfoSet.images[i].imageData.length;
						enrFeatrueLStruct.irisInfo[i].isoIrisDataActualLen = leftInfoSet.images[i].isoIrisDataActualLen;
						enrFeatrueLStruct.irisInfo[i].isoHeight = leftInfoSet.images[i].isoHeight;
						enrFeatrueLStruct.irisInfo[i].isoWidth = leftInfoSet.images[i].isoWidth;
							
						System.arraycopy(leftInfoSet.images[i].irisEnrTemplate, 0, enrFeatrueLStruct.irisInfo[i].irisEnrTemplate, 0, leftInfoSet.images[i].irisEnrTemplate.length);
						System.arraycopy(leftInfoSet.images[i].irisRecTemplate, 0, enrFeatrueLStruct.irisInfo[i].irisRecTemplate, 0, leftInfoSet.images[i].irisRecTemplate.length);
						// copyImageForEye fills these fields whenever SAVE_IMAGEDATA is set and a
						// result equals 3, which every completed eye passes through. Each entry
						// gets the same full frame and mirrored localization image.
						if(Config.SAVE_IMAGEDATA){
							//全幅图像
							System.arraycopy(leftImageData, 0, enrFeatrueLStruct.irisInfo[i].imgData, 0, leftImageData.length);

							//抠图
							byte[] locImageL = new byte[leftLocImage.length];
							ImageUtil.nativeImageMirror(leftLocImage, locImageL, 480, 640, true);
							System.arraycopy(locImageL, 0, enrFeatrueLStruct.irisInfo[i].localImg, 0, leftLocImage.length);
						}
						
						// Only slot 0 carries ISO data, because copyImageForEye writes only
						// images[0].
						if(Config.ifSTQC){
							if(i==0){													
								
								if(leftInfoSet.images[0].isoIrisDataActualLen > 0){								
									enrFeatrueLStruct.irisInfo[0].isoIrisData = new byte[leftInfoSet.images[0].isoIrisDataActualLen];
									System.arraycopy(leftInfoSet.images[0].isoIrisData, 0,enrFeatrueLStruct.irisInfo[0].isoIrisData, 0, leftInfoSet.images[0].isoIrisDataActualLen);
								}							
							}
						}
					}
					// The count is capped at 9. For example, progress 12 reports 9.
					enrFeatrueLStruct.enrCount = existedL > 9 ? 9
							: existedL;
				}

				boolean captureResultIsRight = false;
				if (existedR != 0
						&& captureSettings.getIrisNeedCount() <= existedR
						) {
					
					captureResultIsRight = true;
					rightNeeded[0] = 0;
				
				}

				if (captureResultIsRight) {
					for (int i = 0; i < rightInfoSet.count; i++) {
						enrFeatrueRStruct.irisInfo[i] = new IrisInfo();
						enrFeatrueRStruct.irisInfo[i].ImgWidth = rightInfoSet.images[i].imageW;
						enrFeatrueRStruct.irisInfo[i].ImgHeight = rightInfoSet.images[i].imageH;
						enrFeatrueRStruct.irisInfo[i].ImgType = rightInfoSet.images[i].imType;
						enrFeatrueRStruct.irisInfo[i].IrisRow = (int) rightInfoSet.images[i].irisRow;
						enrFeatrueRStruct.irisInfo[i].IrisCol = (int) rightInfoSet.images[i].irisCol;
						enrFeatrueRStruct.irisInfo[i].IrisRadius = (int) rightInfoSet.images[i].irisRadius;
						enrFeatrueRStruct.irisInfo[i].FocusScore = rightInfoSet.images[i].focusScore;
						enrFeatrueRStruct.irisInfo[i].PercentVisible = rightInfoSet.images[i].percentVisible;
						enrFeatrueRStruct.irisInfo[i].saturation=(int)rightInfoSet.images[i].Saturation;
						enrFeatrueRStruct.irisInfo[i].InterlaceValue = (int)rightInfoSet.images[i].interlaceValue;
						enrFeatrueRStruct.irisInfo[i].QualityScore=rightInfoSet.images[i].QualityScore;
						enrFeatrueRStruct.irisInfo[i].jpegImSize = rightInfoSet.images[i].imageData.length;
						enrFeatrueRStruct.irisInfo[i].isoIrisDataActualLen = rightInfoSet.images[i].isoIrisDataActualLen;
						enrFeatrueRStruct.irisInfo[i].isoHeight = rightInfoSet.images[i].isoHeight;
						enrFeatrueRStruct.irisInfo[i].isoWidth = rightInfoSet.images[i].isoWidth;
							
						System.arraycopy(rightInfoSet.images[i].irisEnrTemplate, 0, enrFeatrueRStruct.irisInfo[i].irisEnrTemplate, 0, rightInfoSet.images[i].irisEnrTemplate.length);
						System.arraycopy(rightInfoSet.images[i].irisRecTemplate, 0, enrFeatrueRStruct.irisInfo[i].irisRecTemplate, 0, rightInfoSet.images[i].irisRecTemplate.length);
						if(Config.SAVE_IMAGEDATA){
							//全幅图像
							System.arraycopy(rightImageData, 0, enrFeatrueRStruct.irisInfo[i].imgData, 0, rightImageData.length);
							
							//抠图
							byte[] locImageR = new byte[EyeImageHolder.rightEnrollImages.IrisImageInfoArray[0].locImage.length];
							// For the right eye, the localization image is taken from slot 0 of
							// EyeImageHolder.rightEnrollImages, not from rightLocImage.
							ImageUtil.nativeImageMirror(EyeImageHolder.rightEnrollImages.IrisImageInfoArray[0].locImage, locImageR, 480, 640, true);
							System.arraycopy( locImageR, 0, enrFeatrueRStruct.irisInfo[i].localImg, 0,
									EyeImageHolder.rightEnrollImages.IrisImageInfoArray[0].locImage.length);
						}
						if(Config.ifSTQC){	
							if(i==0){														
								if(rightInfoSet.images[0].isoIrisDataActualLen > 0){
									enrFeatrueRStruct.irisInfo[0].isoIrisData =new byte[rightInfoSet.images[0].isoIrisDataActualLen] ;
									System.arraycopy(rightInfoSet.images[0].isoIrisData, 0,enrFeatrueRStruct.irisInfo[0].isoIrisData, 0, rightInfoSet.images[0].isoIrisDataActualLen);
								}							
							}
						}
					}
					// The same cap of 9 applies to the right eye.
					enrFeatrueRStruct.enrCount = existedR <= 9 ? existedR : 9;
				}
				// Both structures are always passed. An eye that did not complete has no filled
				// irisInfo entries and a default enrCount.
				onCaptureCompleteListener.onCaptureComplete(0, enrFeatrueLStruct, enrFeatrueRStruct, null);
			}else{
				onCaptureCompleteListener.onCaptureComplete(result, null, null, null);
			}
		}
		// Release happens after the listener returns, so the listener reads the data while it is
		// still held.
		finishAndRelease();
	}

	/**
	 * There is no null check, so onCaptureProgressListener must be set before execute whenever the
	 * work mode is 0 or 1. It is called on the background thread.
	 */
	private void notifyProgress(int existedL, int existedR, int neededCount) {
		onCaptureProgressListener.onCaptureProgress(existedL, existedR, neededCount);
	}
}
