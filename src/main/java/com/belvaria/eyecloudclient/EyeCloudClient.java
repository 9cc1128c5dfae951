/*
 * Runs one screen's iris capture and EyeCloud request. A public EC_ call starts the shared
 * IrisPresenter with thresholds from IntSettings. The capture callback then collects each eye's
 * result, checks glare, builds a tagged text packet and sends it on a new thread. Preview frames
 * reach the screen through one static callback, which forwards them to whichever client last
 * started a capture. The capturing flag allows one request at a time per client and is cleared
 * when the capture ends. The reply goes to the listener together with the capture's elapsed
 * seconds.
 */
package com.belvaria.eyecloudclient;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belvaria.irisalgo.util.EnrFeatrueStruct;
import com.belvaria.irisalgo.util.EnumDeviceType;
import com.belvaria.scanner.callback.CameraPreviewCallback;
import com.belvaria.scanner.callback.IrisCaptureCallback;
import com.belvaria.scanner.model.CameraManager;
import com.belvaria.scanner.model.EyePosition;
import com.belvaria.scanner.presenter.IrisConfig;
import com.belvaria.scanner.presenter.IrisPresenter;

import java.io.ByteArrayOutputStream;

/**
 * The EyeCloud client of one screen: captures the asked eye(s) with the iris scanner, shows the
 * preview and progress in the screen's views, sends the templates with the request to the
 * EyeCloud host (directly, or through the remote web service when a remote URL is set) and hands
 * the reply to the listener.
 */
public class EyeCloudClient {

    /** An in-out parameter of the web service calls. */
    public static class Holder<T> {
        public T value;
    }

    public static class Function {
        public static final long SUCCESS = 0;
        public static final long FAIL = -1;
    }

    /** Capture thresholds for recognition and enrolment, and the camera's gain and shutter speed. */
    public static class IntSettings {
        /**
         * Recog values feed recognition captures, and Enroll values feed every other function
         * (enrol, modify, delete), as request picks them by function == 1.
         */
        public int RecogMinDiameter = 130, RecogMaxDiameter = 250;
        public int RecogMinEyeOpennessPercent = 40, RecogMinFocusPercent = 40;
        public int RecogMinSaturationPercent = 0, RecogMaxSaturationPercent = 5;
        public int EnrollMinDiameter = 130, EnrollMaxDiameter = 250;
        public int EnrollMinEyeOpennessPercent = 50, EnrollMinFocusPercent = 50;
        public int EnrollMinSaturationPercent = 0, EnrollMaxSaturationPercent = 5;
        /**
         * request sends FrontShutterSpeed and FrontGain to the camera when either is above zero.
         */
        public int FrontGain, RearGain, FrontShutterSpeed, RearShutterSpeed;
    }

    /** The quality of the last capture of one eye. */
    public static class CaptStruct {
        /**
         * Filled by keepQuality from the first template of each captured eye.
         */
        public int EyeOpennessPercent;
        public int FocusPercent;
        public int IrisDiameter;
        public int SaturationPercent;
        public int ShutterSpeed;
    }

    /**
     * Indexed by the function code request receives: 1 Recog, 2 Enroll, 3 Modify, 4 Delete. Slot 0
     * fills the gap so the codes need no shift.
     */
    private static final String[] FUNCTIONS = {"", "Recog", "Enroll", "Modify", "Delete"};
    /** The client whose screen shows the camera now; the scanner is shared by every screen. */
    private static volatile EyeCloudClient active;
    /**
     * One static callback serves the shared scanner. It reads active once into a local, so a
     * concurrent EC_OnDestroy clearing the field cannot null it between the check and the call.
     */
    private static final CameraPreviewCallback PREVIEW = (data, width, height) -> {
        EyeCloudClient client = active;
        if (client != null) {
            client.showPreview(data, width, height);
        }
    };

    private final Activity activity;
    private final ImageView cameraView, eyeView, maskView;
    private final View container;
    private final ProgressBar progressBar;
    private final TextView resultView;

    private IntSettings settings = new IntSettings();
    private int captureTimeoutSeconds = 30;
    private int eyeSwitchMilliSecondWait = 500;
    private String remoteURL = "";
    private String language = "EN";
    private boolean verbose, mute, flash;
    private int flashCount = 1;

    /**
     * Set by request and cleared in the capture's end. It is volatile because isCaptureOnGoing and
     * EC_StopIrisCapture may read it from other threads than the capture callback.
     */
    private volatile boolean capturing;
    /**
     * Slot 0 is the left eye and slot 1 the right, the same order captured uses.
     */
    private final CaptStruct[] captStructs = {new CaptStruct(), new CaptStruct()};
    /**
     * The newest preview frame, written by showPreview and cut by showEye.
     */
    private Bitmap lastPreview;

    public EyeCloudClient(Activity activity, int cameraViewId, int containerId, int eyeViewId, int maskViewId,
                          int progressBarId, int resultViewId) {
        this.activity = activity;
        cameraView = activity.findViewById(cameraViewId);
        container = activity.findViewById(containerId);
        eyeView = activity.findViewById(eyeViewId);
        maskView = activity.findViewById(maskViewId);
        progressBar = activity.findViewById(progressBarId);
        resultView = activity.findViewById(resultViewId);
        // Hidden until request starts a capture, and hidden again when it ends.
        container.setVisibility(View.GONE);
    }

    public IntSettings getInternalSettings() {
        return settings;
    }

    public void setInternalSettings(IntSettings settings) {
        this.settings = settings;
    }

    public int getCaptureTimeoutSeconds() {
        return captureTimeoutSeconds;
    }

    public void setCaptureTimeoutSeconds(int seconds) {
        captureTimeoutSeconds = seconds;
    }

    public int getEyeSwitchMilliSecondWait() {
        return eyeSwitchMilliSecondWait;
    }

    public void setEyeSwitchMilliSecondWait(int milliSeconds) {
        eyeSwitchMilliSecondWait = milliSeconds;
    }

    /** 1: the iris camera faces the user (front); 2: it is on the back (rear). */
    public int getDeviceImagerType() {
        EnumDeviceType device = EnumDeviceType.getCurrentDevice();
        // No recognised device counts as rear.
        return device != null && device.isFrontCamera() ? 1 : 2;
    }

    public void setRemoteURL(String url) {
        // A null URL becomes empty, so hasRemote can call startsWith without a check.
        remoteURL = url == null ? "" : url;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getLanguage() {
        return language;
    }

    /** Verbose: the result line also shows the scanner's status and the eye distance while capturing. */
    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    /** Flash: the camera light flashes flashCount times before a capture, to narrow the pupils. */
    public void setFlash(boolean flash) {
        this.flash = flash;
    }

    public void setFlashCount(int count) {
        flashCount = count;
    }

    public boolean isCaptureOnGoing() {
        return capturing;
    }

    public CaptStruct getEyeCaptStruct(boolean left) {
        return captStructs[left ? 0 : 1];
    }

    public Long EC_Recog(OnEyeCloudClientReturnListener listener, String providerCode, String consumerCode,
                         String hostURL, int eyeType, Bitmap face, boolean rear, boolean returnFace, String extra) {
        return request(1, listener, providerCode, consumerCode, hostURL, eyeType, face, returnFace, extra);
    }

    public Long EC_Enroll(OnEyeCloudClientReturnListener listener, String providerCode, String consumerCode,
                          String hostURL, int eyeType, Bitmap face, boolean rear, String personXML) {
        // Enrol, modify and delete never ask for the face back.
        return request(2, listener, providerCode, consumerCode, hostURL, eyeType, face, false, personXML);
    }

    public Long EC_Modify(OnEyeCloudClientReturnListener listener, String providerCode, String consumerCode,
                          String hostURL, int eyeType, Bitmap face, boolean rear, String personXML) {
        return request(3, listener, providerCode, consumerCode, hostURL, eyeType, face, false, personXML);
    }

    public Long EC_Delete(OnEyeCloudClientReturnListener listener, String providerCode, String consumerCode,
                          String hostURL, int eyeType, Bitmap face, boolean rear) {
        return request(4, listener, providerCode, consumerCode, hostURL, eyeType, face, false, "");
    }

    public void EC_StopIrisCapture() {
        if (capturing) {
            // Stops the shared scanner's algorithm only while this client has a capture running.
            IrisPresenter.getInstance().stopAlgo();
        }
    }

    public void EC_OnStop() {
        EC_StopIrisCapture();
    }

    public void EC_OnDestroy() {
        EC_StopIrisCapture();
        // Only the client that last started a capture releases the shared scanner, so closing
        // another screen leaves it running.
        if (active == this) {
            active = null;
            try {
                IrisPresenter.getInstance().release();
            } catch (IllegalStateException e) {
                // no scanner was started
            }
        }
    }

    /** True when the host answers its Ping. */
    public boolean EC_PingHost(String hostURL) {
        return new CallEyeCloudHost(hostURL).Ping();
    }

    /**
     * The remote service's clock less this device's (ms), the round trip's length (ms) and the
     * remote's GMT time; FAIL without a remote URL or when it does not answer.
     */
    public Long EC_GetTimeDifference(Holder<Long> timeDiff, Holder<Long> connectionTime, Holder<String> timeStr) {
        if (!hasRemote()) {
            return Function.FAIL;
        }
        CallEyeCloudRemote remote = new CallEyeCloudRemote(remoteURL);
        Holder<Long> remoteTime = new Holder<>();
        long start = System.currentTimeMillis();
        if (remote.GetTime(remoteTime) == Function.FAIL) {
            return Function.FAIL;
        }
        long end = System.currentTimeMillis();
        connectionTime.value = end - start;
        // Assumes the remote read its clock halfway through the call. For example, start 1000, end
        // 1200 and remote 5150 give connectionTime 200 and timeDiff 5150 - 1100 = 4050.
        timeDiff.value = remoteTime.value - (start + end) / 2;
        // The overall result is GetTimeGMT's, which also fills timeStr.
        return remote.GetTimeGMT(timeStr);
    }

    private boolean hasRemote() {
        // Any URL starting with http, including https, counts as a remote.
        return remoteURL.startsWith("http");
    }

    /** Starts the capture for a request; the rest runs when it ends. FAIL if one is running already. */
    private Long request(int function, OnEyeCloudClientReturnListener listener, String providerCode,
                         String consumerCode, String hostURL, int eyeType, Bitmap face, boolean returnFace,
                         String personXML) {
        // One capture per client at a time; capturing is cleared only when the callback's end
        // runs.
        if (capturing) {
            return Function.FAIL;
        }
        // Eye bits are 1 for left and 2 for right. Any eyeType other than 1 or 2 asks for both
        // (3).
        int eyes = eyeType == 1 ? 1 : eyeType == 2 ? 2 : 3;
        boolean recog = function == 1;
        IrisConfig.CaptureConfig config = new IrisConfig.CaptureConfig();
        config.irisMode = eyes;
        // Recognition needs three templates; the other functions take EnrollConfig's default
        // count.
        config.irisNeedCount = recog ? 3 : new IrisConfig.EnrollConfig().irisNeedCount;
        config.overTime = captureTimeoutSeconds;
        config.thresholdIrisDiameterLower = recog ? settings.RecogMinDiameter : settings.EnrollMinDiameter;
        config.thresholdIrisDiameterUpper = recog ? settings.RecogMaxDiameter : settings.EnrollMaxDiameter;
        config.thresholdPercentVisible = recog ? settings.RecogMinEyeOpennessPercent : settings.EnrollMinEyeOpennessPercent;
        config.thresholdFocusScore = recog ? settings.RecogMinFocusPercent : settings.EnrollMinFocusPercent;
        // Saturation is not part of the scanner's config. It is checked after capture, in
        // keepQuality.
        int maxSaturation = recog ? settings.RecogMaxSaturationPercent : settings.EnrollMaxSaturationPercent;

        // Set before the presenter is fetched, so the first preview frames already reach this
        // screen.
        active = this;
        capturing = true;
        IrisPresenter presenter = IrisPresenter.getInstance(activity, PREVIEW);
        CameraManager camera = CameraManager.getInstance();
        if (settings.FrontShutterSpeed > 0 || settings.FrontGain > 0) {
            camera.updateAEandGain(settings.FrontShutterSpeed, settings.FrontGain);
        }
        // Each round turns the white LED on and straight off again. With flash false the loop
        // never runs.
        for (int i = 0; flash && i < flashCount; i++) {
            camera.openFlashLED(CameraManager.FLASH_LED_WHITE);
            camera.closeFlashLED(CameraManager.FLASH_LED_WHITE);
        }
        container.setVisibility(View.VISIBLE);
        // The bar counts templates, so a recognition is full at 3.
        progressBar.setMax(config.irisNeedCount);
        progressBar.setProgress(0);
        resultView.setText("Look at the camera");
        // Taken after the flashes and view setup, so the reported seconds cover the capture itself
        // up to end.
        final long start = System.currentTimeMillis();
        final EnrFeatrueStruct[] captured = new EnrFeatrueStruct[2];
        presenter.startCapture(config, new IrisCaptureCallback() {
            // Makes end run only once. A later onAlgoExit or a second completion is ignored, so
            // the listener hears once per request.
            private boolean ended;

            public void onEyeDetected(boolean found, EyePosition left, EyePosition right, int distance) {
                // Shows the left eye when it is valid, otherwise the right. showEye does nothing
                // for an invalid position.
                showEye(left.valid ? left : right, distance);
            }

            public void onCaptureComplete(int status, EnrFeatrueStruct results) {
                if (status == 0 && results != null && results.enrCount > 0) {
                    // Each result holds one eye: ImgType 2 fills the right slot, and anything else
                    // fills the left.
                    captured[results.irisInfo[0].ImgType == 2 ? 1 : 0] = results;
                }
                // The capture is done when every asked eye has a result. Eyes 3 needs both slots;
                // eyes 2 needs only captured[1], since (2 & 1) is 0.
                boolean all = (eyes & 1) == 0 || captured[0] != null;
                all &= (eyes & 2) == 0 || captured[1] != null;
                // Any nonzero status ends the capture at once, and that status goes to the
                // listener.
                if (status != 0 || all) {
                    end(status == 0 ? "" : "Iris capture failed", status == 0 ? 0 : status);
                }
            }

            public void onAlgoExit() {
                end("Iris capture stopped", -1020);
            }

            public void onUIStatusUpdate(int status) {
                if (verbose && !ended) {
                    resultView.setText("Status " + status);
                }
            }

            public void onCaptureProgress(int progress, int maxProgress) {
                // Clamped so extra progress cannot overrun the bar's max.
                progressBar.setProgress(Math.min(progress, maxProgress));
            }

            private void end(String failure, long statusVal) {
                if (ended) {
                    return;
                }
                ended = true;
                capturing = false;
                container.setVisibility(View.GONE);
                double seconds = (System.currentTimeMillis() - start) / 1000.0;
                // Runs even after a failure, so the CaptStructs still record any eye captured. Its
                // refusal only replaces a success, using code -1021.
                String saturated = keepQuality(captured, maxSaturation);
                if (failure.isEmpty() && saturated != null) {
                    failure = saturated;
                    statusVal = -1021;
                }
                if (!failure.isEmpty()) {
                    resultView.setText(failure);
                    // A failure reports FAIL with an empty reply, an empty face and the reason as
                    // status text, and nothing is sent.
                    listener.onEyeCloudClientReturn(Function.FAIL, "", "", new byte[0], seconds, statusVal, failure);
                    return;
                }
                resultView.setText("Sending to EyeCloud");
                if (!mute) {
                    new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80).startTone(ToneGenerator.TONE_PROP_BEEP);
                }
                String packet = packet(function, providerCode, consumerCode, eyeType, captured, face, returnFace, personXML);
                // The network call runs on its own thread. send moves its view update onto the UI
                // thread.
                new Thread(() -> send(listener, hostURL, packet, returnFace, seconds)).start();
            }
        });
        return Function.SUCCESS;
    }

    /** Keeps each eye's capture quality; a reason to refuse it when it is more saturated than allowed. */
    private String keepQuality(EnrFeatrueStruct[] captured, int maxSaturation) {
        String refused = null;
        for (int eye = 0; eye < 2; eye++) {
            if (captured[eye] == null) {
                continue;
            }
            CaptStruct cs = captStructs[eye];
            cs.EyeOpennessPercent = captured[eye].irisInfo[0].PercentVisible;
            cs.FocusPercent = captured[eye].irisInfo[0].FocusScore;
            // The scanner gives a radius, so a radius of 95 is stored as diameter 190.
            cs.IrisDiameter = 2 * captured[eye].irisInfo[0].IrisRadius;
            cs.SaturationPercent = captured[eye].irisInfo[0].saturation;
            // Both eyes get the camera's current getAE value at the time of the check.
            cs.ShutterSpeed = CameraManager.getInstance().getCamera().getAE();
            // The check is strictly above the limit: with the default max of 5, saturation 5
            // passes and 6 is refused. One refused eye refuses the whole capture.
            if (cs.SaturationPercent > maxSaturation) {
                refused = "Too much glare on the eye";
            }
        }
        return refused;
    }

    /** The request as the host reads it: tagged fields, templates and face in base64. */
    private String packet(int function, String providerCode, String consumerCode, int eyeType,
                          EnrFeatrueStruct[] captured, Bitmap face, boolean returnFace, String personXML) {
        StringBuilder packet = new StringBuilder();
        packet.append("<Function>").append(FUNCTIONS[function]).append("</Function>")
                .append("<Provider>").append(providerCode).append("</Provider>")
                .append("<Consumer>").append(consumerCode).append("</Consumer>")
                .append("<EyeType>").append(eyeType).append("</EyeType>")
                .append("<Camera>99</Camera>")
                .append("<ReplyType>").append(returnFace ? 1 : 0).append("</ReplyType>");
        String[] sides = {"Left", "Right"};
        for (int eye = 0; eye < 2; eye++) {
            if (captured[eye] == null) {
                continue;
            }
            ByteArrayOutputStream enr = new ByteArrayOutputStream(), rec = new ByteArrayOutputStream();
            // Each template adds 512 enrolment bytes and 1024 recognition bytes. Three templates
            // give 1536 and 3072 bytes, which become 2048 and 4096 base64 characters.
            for (int i = 0; i < captured[eye].enrCount; i++) {
                enr.write(captured[eye].irisInfo[i].irisEnrTemplate, 0, 512);
                rec.write(captured[eye].irisInfo[i].irisRecTemplate, 0, 1024);
            }
            packet.append('<').append(sides[eye]).append("Enr>").append(base64(enr.toByteArray()))
                    .append("</").append(sides[eye]).append("Enr>")
                    .append('<').append(sides[eye]).append("Rec>").append(base64(rec.toByteArray()))
                    .append("</").append(sides[eye]).append("Rec>");
        }
        if (face != null) {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // The face is re-encoded as JPEG at quality 90, whatever its source.
            face.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            packet.append("<Face>").append(base64(jpeg.toByteArray())).append("</Face>");
        }
        // Person is always present. It is empty for delete, and for recognition it carries extra.
        return packet.append("<Person>").append(personXML).append("</Person>").toString();
    }

    private static String base64(byte[] data) {
        // NO_WRAP leaves no line breaks inside a tag's base64 text.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    private void send(OnEyeCloudClientReturnListener listener, String hostURL, String packet, boolean returnFace,
                      double seconds) {
        Holder<String> reply = new Holder<>(), facePacket = new Holder<>(), statusStr = new Holder<>();
        Holder<Long> statusVal = new Holder<>();
        Long result;
        // With a remote URL, the packet goes through the remote service, addressed to hostURL.
        // Otherwise it goes straight to the host, along with the language.
        if (hasRemote()) {
            Holder<Double> totalTime = new Holder<>();
            result = new CallEyeCloudRemote(remoteURL).Do_EyeCloudWG2(hostURL, packet, reply, facePacket, totalTime,
                    statusVal, statusStr);
        } else {
            result = new CallEyeCloudHost(hostURL).EyeCloud(packet, returnFace ? 1 : 0, reply, facePacket, language,
                    statusVal, statusStr);
        }
        // An absent or empty face reply becomes an empty array, so the listener never gets null
        // for the face.
        byte[] returnedFace = facePacket.value == null || facePacket.value.isEmpty() ? new byte[0]
                : Base64.decode(facePacket.value, Base64.DEFAULT);
        String shown = statusStr.value;
        // Copied to a local because the view must be set on the UI thread, while send runs on its
        // own thread.
        activity.runOnUiThread(() -> resultView.setText(shown));
        listener.onEyeCloudClientReturn(result, reply.value == null ? "" : reply.value, "", returnedFace, seconds,
                statusVal.value, statusStr.value);
    }

    private void showPreview(byte[] data, int width, int height) {
        int[] argb = new int[width * height];
        for (int i = 0; i < argb.length; i++) {
            int v = data[i] & 0xFF;
            // Each grey byte becomes an opaque pixel with equal RGB, so 0x80 gives 0xFF808080.
            // Only the first width*height bytes of data are read.
            argb[i] = 0xFF000000 | v << 16 | v << 8 | v;
        }
        Bitmap preview = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        lastPreview = preview;
        activity.runOnUiThread(() -> cameraView.setImageBitmap(preview));
    }

    /** Shows the eye (a square cut around it from the preview) and, when verbose, its distance. */
    private void showEye(EyePosition eye, int distance) {
        Bitmap preview = lastPreview;
        if (preview == null || !eye.valid) {
            return;
        }
        int size = 48;
        // The eye position is divided by 4 and a 48-pixel square is centred there, then clamped
        // inside the preview. irisX 800 gives 176, while irisX 1900 on a 480-wide preview gives
        // 451, clamped to 432.
        int x = Math.max(0, Math.min(preview.getWidth() - size, eye.irisX / 4 - size / 2));
        int y = Math.max(0, Math.min(preview.getHeight() - size, eye.irisY / 4 - size / 2));
        Bitmap cut = Bitmap.createBitmap(preview, x, y, size, size);
        activity.runOnUiThread(() -> {
            eyeView.setImageBitmap(cut);
            maskView.setVisibility(View.VISIBLE);
            if (verbose) {
                resultView.setText("Eye at " + distance + " cm");
            }
        });
    }
}
