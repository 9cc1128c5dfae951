/*
 * Drives the IrisPresenter singleton through capture, enrolment, identification, offline template
 * matching and its stop, pause and release cycle. Each task test starts the presenter with a
 * callback that writes into lists or one-element arrays. feed then pushes EyeFrames frames into
 * the shadowed camera's preview callback until a check on those records holds or a time limit
 * passes. setUp sets the device model and builds the presenter with a preview callback that
 * records frame sizes. tearDown releases the presenter after each test.
 */
package com.belvaria.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;

import com.belvaria.ia.capture.DnSmpDetect;
import com.belvaria.irisalgo.util.EnrFeatrueStruct;
import com.belvaria.irisalgo.util.FeatureList;
import com.belvaria.scanner.callback.IrisProcessCallback;
import com.belvaria.scanner.callback.CameraPreviewCallback;
import com.belvaria.scanner.callback.IrisCaptureCallback;
import com.belvaria.scanner.model.CameraManager;
import com.belvaria.scanner.model.EyePosition;
import com.belvaria.scanner.presenter.IrisConfig;
import com.belvaria.scanner.presenter.IrisPresenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class IrisPresenterTest {
    private IrisPresenter presenter;
    /**
     * Holds one {width, height} pair for each preview frame the presenter hands to its
     * CameraPreviewCallback.
     */
    private final List<int[]> previews = new ArrayList<>();

    @Before
    public void setUp() {
        // The model is set before getInstance, so anything that reads Build.MODEL while the
        // presenter starts sees this device type.
        ShadowBuild.setModel("HCTX_LS_5512");
        presenter = IrisPresenter.getInstance(RuntimeEnvironment.getApplication(),
                (CameraPreviewCallback) (data, width, height) -> previews.add(new int[]{width, height}));
    }

    @After
    public void tearDown() {
        // After release, the no-argument getInstance throws IllegalStateException, as the last
        // test shows.
        presenter.release();
    }

    /** Feeds the frames in turn until done or the time runs out. */
    public static void feed(BooleanSupplier done, long seconds, byte[]... frames) throws InterruptedException {
        // Takes the android Camera from inside the CameraManager wrapper, because Robolectric's
        // shadow of that class is what can inject preview frames.
        Camera camera = (Camera) CameraManager.getInstance().getCamera().getCamera();
        // The deadline is in wall-clock milliseconds: a limit of 30 seconds ends feeding 30000 ms
        // from now.
        long end = System.currentTimeMillis() + seconds * 1000;
        // done is checked before each frame, so a condition that already holds feeds nothing.
        // Frames cycle by i modulo their count, so a single frame is sent again and again.
        for (int i = 0; !done.getAsBoolean() && System.currentTimeMillis() < end; i++) {
            shadowOf(camera).invokePreviewCallback(frames[i % frames.length]);
            // Runs whatever has been posted to the main looper, so callbacks delivered there can
            // update the records before done is checked again.
            shadowOf(Looper.getMainLooper()).idle();
            // With a 20 ms pause per frame, a 30 second limit sends at most about 1500 frames.
            Thread.sleep(20);
        }
    }

    @Test
    public void captureOfBothEyesReturnsTemplatesForEach() throws Exception {
        List<EnrFeatrueStruct> results = new ArrayList<>();
        // Starts at 1 rather than 0, so a passing check of 0 shows that onCaptureComplete really
        // ran and wrote it.
        int[] status = {1};
        startCapture(results, status, new ArrayList<>());
        // One frame with two eyes (seeds 1 and 2). Feeding stops once a result for each eye has
        // arrived.
        feed(() -> results.size() == 2, 30, EyeFrames.frame(1, 2));
        assertEquals(0, status[0]);
        assertEquals(2, results.size());
        // The test expects the first result to be of image type 1 and the second of type 2, one
        // per eye in that order.
        assertEquals(1, results.get(0).irisInfo[0].ImgType);
        assertEquals(2, results.get(1).irisInfo[0].ImgType);
        // enrCount equals the irisNeedCount of 3 that startCapture sets.
        assertEquals(3, results.get(0).enrCount);
        assertTrue(previews.size() > 0);
        // The 1920x1080 frame comes out at a quarter of each side: 1920/4 = 480 and 1080/4 = 270.
        assertEquals(480, previews.get(0)[0]);
        assertEquals(270, previews.get(0)[1]);
    }

    /** Starts a capture of both eyes that records each result and the UI statuses. */
    private void startCapture(List<EnrFeatrueStruct> results, int[] status, List<Integer> uiStatuses) {
        IrisConfig.CaptureConfig config = new IrisConfig.CaptureConfig();
        config.irisNeedCount = 3;
        // overTime matches the 30 second feed limit that the capture tests use.
        config.overTime = 30;
        presenter.startCapture(config, new IrisCaptureCallback() {
            public void onEyeDetected(boolean found, EyePosition l, EyePosition r, int distance) { }
            // status keeps only the last report, while results keeps every one, a null feature set
            // included.
            public void onCaptureComplete(int s, EnrFeatrueStruct features) { status[0] = s; results.add(features); }
            public void onAlgoExit() { }
            public void onUIStatusUpdate(int s) { uiStatuses.add(s); }
            public void onCaptureProgress(int progress, int max) { }
        });
    }

    @Test
    public void captureWithSavingOnReturnsEachEyesImages() throws Exception {
        List<EnrFeatrueStruct> results = new ArrayList<>();
        int[] status = {1};
        // saveImage(true) must come before startCapture for images to be kept. The finally block
        // turns it off again even if feed throws.
        presenter.saveImage(true);
        try {
            startCapture(results, status, new ArrayList<>());
            feed(() -> results.size() == 2, 30, EyeFrames.frame(1, 2));
        } finally {
            presenter.saveImage(false);
        }
        assertEquals(0, status[0]);
        assertEquals(2, results.size());
        for (EnrFeatrueStruct eye : results) {
            // Both the full image and the local crop must have more than 1000 nonzero bytes, so
            // each eye's result really carries pixel data.
            assertTrue(nonZero(eye.irisInfo[0].imgData) > 1000);
            assertTrue(nonZero(eye.irisInfo[0].localImg) > 1000);
        }
        // The two eyes' images must differ, so each result holds its own eye rather than one image
        // given twice.
        assertFalse(java.util.Arrays.equals(results.get(0).irisInfo[0].imgData, results.get(1).irisInfo[0].imgData));
        // Each eye's crop is mirrored as its image is: the iris shows at the same places in both.
        for (EnrFeatrueStruct eye : results) {
            // Counts the indices where the crop is nonzero and holds the same byte as the full
            // image. More than half of the crop's nonzero bytes must agree.
            int same = 0;
            for (int i = 0; i < 640 * 480; i++) {
                byte crop = eye.irisInfo[0].localImg[i];
                same += crop != 0 && crop == eye.irisInfo[0].imgData[i] ? 1 : 0;
            }
            assertTrue(same + " of " + nonZero(eye.irisInfo[0].localImg), same > nonZero(eye.irisInfo[0].localImg) / 2);
        }
    }

    /**
     * Returns the number of nonzero bytes: {0, 5, 0, -1} gives 2.
     */
    static int nonZero(byte[] data) {
        int count = 0;
        for (byte b : data) {
            count += b != 0 ? 1 : 0;
        }
        return count;
    }

    @Test
    public void captureOnADeviceTypeOfNoneOfTheSdksDevicesGetsNoTemplates() throws Exception {
        List<EnrFeatrueStruct> results = new ArrayList<>();
        List<Integer> uiStatuses = new ArrayList<>();
        int[] status = {1};
        startCapture(results, status, uiStatuses);
        // Sets parameter 1 to 12345 after the capture has started. The test then expects status
        // -1001, a null result and UI status -8005.
        DnSmpDetect.getInstance().setParameter(1, 12345);
        // Feeding ends at the first result. The 40 second limit is longer than the capture's 30
        // second overTime.
        feed(() -> !results.isEmpty(), 40, EyeFrames.frame(1, 2));
        assertEquals(-1001, status[0]);
        assertNull(results.get(0));
        assertTrue(uiStatuses.contains(-8005));
    }

    /** Records what an enrolment or identification reports. */
    public static class Recorder implements IrisProcessCallback {
        /**
         * Gets one entry for each onEnrollComplete call, in the order they arrive.
         */
        public final List<EnrFeatrueStruct> enrolled = new ArrayList<>();
        final List<Integer> progress = new ArrayList<>();
        /**
         * Stays null until onIdentifyComplete runs. The tests set it back to null before each run
         * so that they can detect the next report.
         */
        public int[] identified;
        boolean exited;

        public void onEyeDetected(boolean found, EyePosition eye, int distance) { }
        public void onEnrollComplete(int stage, EnrFeatrueStruct results) { enrolled.add(results); }
        public void onIdentifyComplete(int result, int index, int eyes) { identified = new int[]{result, index, eyes}; }
        public void onAlgoExit() { exited = true; }
        public void onUIStatusUpdate(int status) { }
        public void onEnrollProgress(int count, int max) { progress.add(count); }
    }

    /**
     * Joins one 512-byte enrol template (mode 0) per seed. For seeds 5, 6 and 7 this gives 1536
     * bytes, with seed 6's template at offset 512, which is index 1.
     */
    static byte[] gallery(long... seeds) {
        byte[] gallery = new byte[512 * seeds.length];
        for (int i = 0; i < seeds.length; i++) {
            byte[] template = IrisPresenter.getInstance().generateTemplateFromImage(EyeFrames.eyeImage(seeds[i]), 0);
            System.arraycopy(template, 0, gallery, 512 * i, 512);
        }
        return gallery;
    }

    @Test
    public void enrolmentOfTheLeftEyeReportsProgressAndItsTemplates() throws Exception {
        Recorder recorder = new Recorder();
        IrisConfig.EnrollConfig config = new IrisConfig.EnrollConfig();
        // irisMode 1 asks for the left eye only. Only one enrolment report is expected below.
        config.irisMode = 1;
        // Ten needed images take a fourth triple after nine.
        config.irisNeedCount = 10;
        presenter.startEnroll(config, recorder);
        assertTrue(presenter.isActive());
        // In the frame, seed 3 is drawn first and seed 4 second. The checks below tie the enrolled
        // templates to seed 3.
        feed(() -> !recorder.enrolled.isEmpty(), 60, EyeFrames.frame(3, 4));
        assertEquals(1, recorder.enrolled.size());
        EnrFeatrueStruct left = recorder.enrolled.get(0);
        // The report carries nine images, not the ten asked for, and its image at index 2 is of
        // type 1.
        assertEquals(9, left.enrCount);
        assertEquals(1, left.irisInfo[2].ImgType);
        assertTrue(recorder.progress.contains(3));
        // The presenter is no longer active once enrolment has reported, without any stop call.
        assertFalse(presenter.isActive());
        // The enrolled templates are the left eye's (seed 3), not the right one's.
        presenter.setIrisData(new FeatureList(left.irisInfo[0].irisEnrTemplate, 1));
        // Against a one-template gallery, matchIdentity returns index 0 for the enrolled eye and
        // -1 for the other eye.
        assertEquals(0, presenter.matchIdentity(IrisPresenter.getInstance()
                .generateTemplateFromImage(EyeFrames.eyeImage(3), 1)));
        assertEquals(-1, presenter.matchIdentity(IrisPresenter.getInstance()
                .generateTemplateFromImage(EyeFrames.eyeImage(4), 1)));
    }

    @Test
    public void identificationFindsTheEnrolledEyeAndTimesOutOnAnother() throws Exception {
        // Loads three left-eye templates (seeds 5, 6 and 7) and null for the other two arguments.
        presenter.setIrisData(new FeatureList(gallery(5, 6, 7), 3), null, null);
        Recorder recorder = new Recorder();
        IrisConfig.IdentifyConfig config = new IrisConfig.IdentifyConfig();
        config.overTime = 10;
        presenter.startIdentify(config, recorder);
        // Seed 6 is the second template in the gallery, so its match is reported at index 1.
        feed(() -> recorder.identified != null, 20, EyeFrames.frame(6));
        assertEquals(0, recorder.identified[0]);
        assertEquals(1, recorder.identified[1]);

        recorder.identified = null;
        presenter.startIdentify(config, recorder);
        // Seed 8 is not in the gallery. With overTime 10 and a 20 second feed limit, -1001 is
        // expected.
        feed(() -> recorder.identified != null, 20, EyeFrames.frame(8));
        assertEquals(-1001, recorder.identified[0]);

        // With both eyes asked for, a match of the left eye alone is no match.
        config.irisMode = 3;
        for (long right : new long[] {9, 6}) {
            // Each pass loads the same left gallery and a one-template right gallery. With right
            // seed 9 only the left eye matches, giving -1001; with right seed 6 both match, giving
            // 0.
            presenter.setIrisData(new FeatureList(gallery(5, 6, 7), 3), new FeatureList(gallery(right), 1), null);
            recorder.identified = null;
            presenter.startIdentify(config, recorder);
            // Both eyes in the frame use seed 6, so only the right gallery changes between passes.
            feed(() -> recorder.identified != null, 20, EyeFrames.frame(6, 6));
            assertEquals(right == 9 ? -1001 : 0, recorder.identified[0]);
        }
        // After the last pass, where both eyes matched, the third value reported is 3.
        assertEquals(3, recorder.identified[2]);
    }

    @Test
    public void identificationWithoutEnrolledDataEndsAtOnce() throws Exception {
        Recorder recorder = new Recorder();
        // No gallery at all. Identification is expected to report -1002 well within the 5 second
        // feed limit.
        presenter.setIrisData(null, null, null);
        presenter.startIdentify(new IrisConfig.IdentifyConfig(), recorder);
        feed(() -> recorder.identified != null, 5, EyeFrames.frame(6));
        assertEquals(-1002, recorder.identified[0]);
    }

    @Test
    public void offlineTemplatesMatchAndCheckCompatibility() {
        byte[] enrol = presenter.generateTemplateFromImage(EyeFrames.eyeImage(11), 0);
        // From the same image, mode 0 gives a 512-byte template and mode 1 gives a 1024-byte one.
        byte[] probe = presenter.generateTemplateFromImage(EyeFrames.eyeImage(11), 1);
        assertEquals(512, enrol.length);
        assertEquals(1024, probe.length);
        // An all-zero image yields no template at all.
        assertNull(presenter.generateTemplateFromImage(new byte[640 * 480], 0));

        // With no gallery set in this test, matchIdentity returns -2.
        assertEquals(-2, presenter.matchIdentity(probe));
        presenter.setIrisData(new FeatureList(gallery(10, 11, 12), 3));
        // Seed 11 is the second template of 10, 11 and 12, so index 1 is returned.
        assertEquals(1, presenter.matchIdentity(probe));
        assertEquals(-1, presenter.matchIdentity(presenter.generateTemplateFromImage(EyeFrames.eyeImage(13), 1)));

        long[] result = new long[1];
        // Returns 0 and writes the matching index, 1, into result[0]. 512 is the size of each
        // gallery template.
        assertEquals(0, presenter.checkCompatibility(probe, gallery(10, 11, 12), 512, result));
        assertEquals(1, result[0]);
        // An all-zero gallery and a null probe both give -1.
        assertEquals(-1, presenter.checkCompatibility(probe, new byte[1024], 512, result));
        assertEquals(-1, presenter.checkCompatibility(null, enrol, 512, result));
    }

    @Test
    public void tasksStopPauseResumeAndRelease() throws Exception {
        Recorder recorder = new Recorder();
        presenter.startEnroll(new IrisConfig.EnrollConfig(), recorder);
        assertTrue(presenter.isActive());
        presenter.updateReserveInfo(3);
        // stopAlgo ends the enrolment at once, with no frames fed.
        presenter.stopAlgo();
        assertFalse(presenter.isActive());

        presenter.startEnroll(new IrisConfig.EnrollConfig(), recorder);
        // pause makes the presenter inactive, and resume restarts the camera preview.
        presenter.pause();
        assertFalse(presenter.isActive());
        presenter.resume();
        Camera camera = (Camera) CameraManager.getInstance().getCamera().getCamera();
        assertTrue(shadowOf(camera).isPreviewing());

        // A closed camera opens and previews again.
        com.belvaria.scanner.device.BaseCamera wrapper = CameraManager.getInstance().getCamera();
        // After closeCamera, startPreview reopens the camera: it returns true and the camera it
        // now wraps is previewing.
        wrapper.closeCamera();
        assertTrue(wrapper.startPreview());
        assertTrue(shadowOf((Camera) wrapper.getCamera()).isPreviewing());

        // A controller is stopped once stop returns, and starts again after its task's exit has
        // shut its pool down.
        var capture = new com.belvaria.irisalgo.Capture(RuntimeEnvironment.getApplication()) {
            boolean shutDown() {
                return executor.isShutdown();
            }
        };
        capture.start(com.belvaria.scanner.settings.CaptureConfig.getInstance());
        capture.stop();
        assertTrue(capture.isStopped());
        // Idles the main looper for up to 5 seconds while waiting for the pool to shut down.
        for (long end = System.currentTimeMillis() + 5000; !capture.shutDown() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(capture.shutDown());
        // Starting again after the shutdown must give a running controller. The stop that follows
        // leaves no task behind.
        capture.start(com.belvaria.scanner.settings.CaptureConfig.getInstance());
        assertFalse(capture.isStopped());
        capture.stop();

        presenter.release();
        assertFalse(presenter.isActive());
        // After release, matchIdentity returns -1 and template generation returns null.
        assertEquals(-1, presenter.matchIdentity(new byte[1024]));
        assertNull(presenter.generateTemplateFromImage(EyeFrames.eyeImage(1), 0));
        try {
            IrisPresenter.getInstance();
            throw new AssertionError("released");
        } catch (IllegalStateException expected) {
        }
    }
}
