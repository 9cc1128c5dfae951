/*
 * Enrols one eye for each of two seeds through the shared IrisPresenter and packs all their
 * enrolment templates into one gallery. It loads the gallery with setIrisData, then runs
 * identification for an enrolled eye and an unknown one. Each step gets a fresh Recorder callback
 * and is fed made frames with a condition that waits for the recorder's result. The presenter is
 * released once at the end.
 */
package com.belvaria.scanner;

import com.belvaria.irisalgo.util.EnrFeatrueStruct;
import com.belvaria.irisalgo.util.FeatureList;
import com.belvaria.scanner.callback.CameraPreviewCallback;
import com.belvaria.scanner.presenter.IrisConfig;
import com.belvaria.scanner.presenter.IrisPresenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/**
 * Example: enrols the left eyes of two made faces through the camera, then identifies one of
 * them and an eye that was never enrolled. Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
public class IrisScannerExample {
    @Test
    public void run() throws Exception {
        ShadowBuild.setModel("HCTX_LS_5512");
        IrisPresenter presenter = IrisPresenter.getInstance(RuntimeEnvironment.getApplication(),
                (CameraPreviewCallback) (data, width, height) -> { });
        // Six 512-byte slots: three templates for each of the two people, with person p owning
        // slots 3p to 3p+2.
        byte[] gallery = new byte[6 * 512];
        long[] people = {101, 202};
        for (int p = 0; p < people.length; p++) {
            IrisPresenterTest.Recorder recorder = new IrisPresenterTest.Recorder();
            IrisConfig.EnrollConfig enroll = new IrisConfig.EnrollConfig();
            enroll.irisMode = 1;
            enroll.irisNeedCount = 3;
            presenter.startEnroll(enroll, recorder);
            IrisPresenterTest.feed(() -> !recorder.enrolled.isEmpty(), 30, EyeFrames.frame(people[p], people[p] + 1));
            EnrFeatrueStruct left = recorder.enrolled.get(0);
            for (int i = 0; i < left.enrCount; i++) {
                // Template i of person p goes to slot 3p+i. For example, person 1's template 2
                // lands at byte (3+2)*512 = 2560. Up to three templates per person fit, matching
                // irisNeedCount.
                System.arraycopy(left.irisInfo[i].irisEnrTemplate, 0, gallery, (3 * p + i) * 512, 512);
            }
            System.out.println("enrolled eye " + people[p] + ": " + left.enrCount + " templates, iris radius "
                    + left.irisInfo[0].IrisRadius + ", focus " + left.irisInfo[0].FocusScore
                    + ", visible " + left.irisInfo[0].PercentVisible + "%");
        }
        // The 6 is the slot count. The gallery is loaded before any identification starts, so
        // there is something to match against.
        presenter.setIrisData(new FeatureList(gallery, 6), null, null);
        IrisConfig.IdentifyConfig identify = new IrisConfig.IdentifyConfig();
        identify.overTime = 10;
        // Eye 202 was enrolled above; eye 303 never was.
        for (long eye : new long[]{202, 303}) {
            IrisPresenterTest.Recorder recorder = new IrisPresenterTest.Recorder();
            presenter.startIdentify(identify, recorder);
            IrisPresenterTest.feed(() -> recorder.identified != null, 20, EyeFrames.frame(eye));
            // identified[0] of 0 means a match, and identified[1] is the slot. Slot/3 gives the
            // person, so slot 4 maps to people[1], eye 202.
            System.out.println("identify eye " + eye + ": " + (recorder.identified[0] == 0
                    ? "match, template " + recorder.identified[1] + " (eye " + people[recorder.identified[1] / 3] + ")"
                    : "no match (" + recorder.identified[0] + ")"));
        }
        presenter.release();
    }
}
