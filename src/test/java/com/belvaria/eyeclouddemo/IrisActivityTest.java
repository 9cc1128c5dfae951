package com.belvaria.eyeclouddemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.belvaria.scanner.EyeFrames;
import com.belvaria.scanner.IrisPresenterTest;
import com.belvaria.scanner.presenter.IrisPresenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import standin.EyeCloudServer;

@RunWith(RobolectricTestRunner.class)
public class IrisActivityTest {
    static final byte[] ANNA = EyeFrames.frame(21, 22), BORIS = EyeFrames.frame(23, 24);
    EyeCloudServer server;
    File config;

    @Before
    public void setUp() throws Exception {
        server = EyeCloudServer.start(0);
        ShadowBuild.setModel("HCTX_LS_5512");
        config = new File(Environment.getExternalStorageDirectory(), "BelvaRia/Config.txt");
        writeConfig("");
    }

    @After
    public void tearDown() {
        try {
            IrisPresenter.getInstance().release();
        } catch (IllegalStateException noScanner) {
        }
        server.stop();
    }

    void writeConfig(String remoteURL) throws Exception {
        config.getParentFile().mkdirs();
        Files.write(config.toPath(), ("<IP>" + server.address() + "</IP><Language>EN</Language><REMOTEURL>" + remoteURL
                + "</REMOTEURL><SOUND>1</SOUND>").getBytes(StandardCharsets.UTF_8));
    }

    String config() throws Exception {
        return new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Idles the UI and, with a frame, shows it to the camera, until done. */
    static void waitFor(BooleanSupplier done, byte[] frame) throws Exception {
        if (frame != null) {
            IrisPresenterTest.feed(done, 60, frame);
        }
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    static EnrollActivity enrolScreen() {
        Intent intent = new Intent().putExtra("PRINTING", false).putExtra("REAR", true).putExtra("SOUND", false)
                .putExtra("FLASH", false).putExtra("FLASHCOUNT", 1);
        return Robolectric.buildActivity(EnrollActivity.class, intent).setup().get();
    }

    static void fill(EnrollActivity screen, String name, String nationality) {
        ((EditText) screen.findViewById(R.id.nameEditText3)).setText(name);
        ((EditText) screen.findViewById(R.id.DOBEditText2)).setText("1990-01-02");
        ((EditText) screen.findViewById(R.id.NATEditText2)).setText(nationality);
        ((RadioButton) screen.findViewById(R.id.femaleRadioButton)).performClick();
    }

    static String identify(IrisActivity screen, byte[] frame) throws Exception {
        ShadowToast.reset();
        screen.findViewById(R.id.btn_capture).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null, frame);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void startWritesConfigPingsTheHostAndShowsAClearedScreen() throws Exception {
        // Without Config.txt the app makes it from IP.txt (else from a fixed address, which no
        // test may call).
        config.delete();
        Files.write(new File(config.getParentFile(), "IP.txt").toPath(),
                ("<IP>" + server.address() + "</IP>").getBytes(StandardCharsets.UTF_8));
        IrisActivity screen = Robolectric.buildActivity(IrisActivity.class).setup().get();
        assertTrue(config().startsWith("<IP>" + server.address() + "</IP>"));
        assertTrue(config().contains("<Language>EN</Language><REMOTEURL></REMOTEURL><SOUND>1</SOUND>"));
        waitFor(() -> server.calls.contains("Ping"), null);
        assertEquals("Sex:", text(screen, R.id.SexTextBox));
        assertEquals("Shutter:", text(screen, R.id.ShutterTextView));
        assertEquals(R.drawable.belvaria_logo, shadowOf(((android.widget.ImageView) screen.findViewById(R.id.FaceImage))
                .getDrawable()).getCreatedFromResId());
    }

    @Test
    public void enrolThenIdentifyModifyAndDeleteByIris() throws Exception {
        EnrollActivity enrol = enrolScreen();
        fill(enrol, "Anna", "FRA");
        ((EditText) enrol.findViewById(R.id.name1EditText2)).setText("Anne");
        enrol.findViewById(R.id.btn_Enrol).performClick();
        waitFor(() -> !text(enrol, R.id.enrollPINTextView).isEmpty(), ANNA);
        assertEquals("100001", text(enrol, R.id.enrollPINTextView));
        assertTrue(server.people.get(0).xml.contains("<PersonName>Anna</PersonName><ForeignName>Anne</ForeignName>"));

        IrisActivity screen = Robolectric.buildActivity(IrisActivity.class).setup().get();
        assertEquals("Match found.", identify(screen, ANNA));
        assertEquals("Anna", text(screen, R.id.nameTextBox));
        assertEquals("100001", text(screen, R.id.EnrollPINTextView));
        assertEquals("Sex: F", text(screen, R.id.SexTextBox));
        assertEquals("Eye: Left", text(screen, R.id.EyeTextView));
        assertEquals("DBSize: 1", text(screen, R.id.DBSizeTextView));
        assertEquals("No match found.", identify(screen, BORIS));

        fill(enrol, "Anna Maria", "ITA");
        enrol.findViewById(R.id.btn_Modify).performClick();
        waitFor(() -> "Modified PIN 100001.".equals(ShadowToast.getTextOfLatestToast()), ANNA);
        assertEquals("Match found.", identify(screen, ANNA));
        assertEquals("Anna Maria", text(screen, R.id.nameTextBox));

        enrol.findViewById(R.id.btn_Delete).performClick();
        waitFor(() -> "Deleted PIN 100001.".equals(ShadowToast.getTextOfLatestToast()), ANNA);
        assertEquals("No match found.", identify(screen, ANNA));
        assertEquals("DBSize: 0", text(screen, R.id.DBSizeTextView));
    }

    /** Enrols a person on the host directly, from the made eye's image. */
    void enrolOnHost(String pin, String name, long leftSeed) {
        drarovex.algo.algorithm.IrisImageInfo eye = new drarovex.algo.algorithm.IrisImageInfo();
        eye.imageData = EyeFrames.eyeImage(leftSeed);
        eye.imType = 1;
        drarovex.algo.algorithm.irIrisRecognition.IKIRGetIrisFeature(eye, 0, 0);
        EyeCloudServer.Person person = new EyeCloudServer.Person();
        person.pin = pin;
        person.xml = "<PersonName>" + name + "</PersonName><Gender>1</Gender>";
        person.templates[0] = eye.irisEnrTemplate;
        server.people.add(person);
    }

    @Test
    public void enrolmentWithAFacePhotoReturnsTheFaceOnIdentification() throws Exception {
        EnrollActivity enrol = enrolScreen();
        fill(enrol, "Anna", "FRA");
        ((CheckBox) enrol.findViewById(R.id.faceCheckBox2)).setChecked(true);
        enrol.findViewById(R.id.btn_Enrol).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult camera = shadowOf(enrol).getNextStartedActivityForResult();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        android.graphics.Bitmap photo = android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(
                new File(Environment.getExternalStorageDirectory(), "BelvaRia/Images/Temp.jpg"))) {
            photo.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(enrol).receiveResult(camera.intent, android.app.Activity.RESULT_OK, null);
        waitFor(() -> !text(enrol, R.id.enrollPINTextView).isEmpty(), ANNA);
        assertTrue(server.people.get(0).face.length > 0);

        IrisActivity screen = Robolectric.buildActivity(IrisActivity.class).setup().get();
        assertEquals("Match found.", identify(screen, ANNA));
        assertTrue(((android.widget.ImageView) screen.findViewById(R.id.FaceImage)).getDrawable()
                instanceof android.graphics.drawable.BitmapDrawable);
    }

    @Test
    public void missingChoicesAndFieldsAreRefusedBeforeCapture() {
        IrisActivity screen = Robolectric.buildActivity(IrisActivity.class).setup().get();
        ((CheckBox) screen.findViewById(R.id.bothRadioButton)).setChecked(false);
        screen.findViewById(R.id.btn_capture).performClick();
        assertEquals("Please pick eye type.", ShadowToast.getTextOfLatestToast());

        EnrollActivity enrol = enrolScreen();
        String[] expected = {"Error. Please fill name.", "Error. Please pick the sex.",
                "Error. Please fill date of birth.", "Error. Please fill nationality 3 letter code."};
        EditText[] fields = {enrol.findViewById(R.id.nameEditText3), null, enrol.findViewById(R.id.DOBEditText2),
                enrol.findViewById(R.id.NATEditText2)};
        for (int i = 0; i < expected.length; i++) {
            enrol.findViewById(R.id.btn_Enrol).performClick();
            assertEquals(expected[i], ShadowToast.getTextOfLatestToast());
            if (fields[i] != null) {
                fields[i].setText(i == 0 ? "Anna" : "1990-01-02");
            } else {
                ((RadioButton) enrol.findViewById(R.id.maleRadioButton)).performClick();
            }
        }
        ((CheckBox) enrol.findViewById(R.id.leftCheckBox2)).setChecked(false);
        enrol.findViewById(R.id.btn_Enrol).performClick();
        assertEquals("Error. Please pick which eye you would like to capture.", ShadowToast.getTextOfLatestToast());
        assertTrue(server.people.isEmpty());
    }

    static android.hardware.SensorEvent event(int type, float... values) {
        return org.robolectric.shadows.SensorEventBuilder.newBuilder()
                .setSensor(org.robolectric.shadows.ShadowSensor.newInstance(type)).setValues(values).build();
    }

    @Test
    public void onlyATiltedAccelerometerStopsACaptureAndTheScreenLetsGoOfTheSensors() throws Exception {
        org.robolectric.android.controller.ActivityController<IrisActivity> controller = Robolectric.buildActivity(IrisActivity.class);
        IrisActivity screen = controller.get();
        android.hardware.SensorManager sensors = (android.hardware.SensorManager) screen.getSystemService(android.content.Context.SENSOR_SERVICE);
        for (int type : new int[] {android.hardware.Sensor.TYPE_ACCELEROMETER, android.hardware.Sensor.TYPE_MAGNETIC_FIELD}) {
            shadowOf(sensors).addSensor(org.robolectric.shadows.ShadowSensor.newInstance(type));
        }
        controller.setup();
        screen.findViewById(R.id.btn_capture).performClick();
        ShadowToast.reset();
        shadowOf(sensors).sendSensorEventToListeners(event(android.hardware.Sensor.TYPE_MAGNETIC_FIELD, 20f, -5f, -40f));
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertTrue(!screen.findViewById(R.id.btn_capture).isEnabled());
        shadowOf(sensors).sendSensorEventToListeners(event(android.hardware.Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.8f));
        assertEquals("Phone is tilted. Please make sure phone is in an upright position.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.findViewById(R.id.btn_capture).isEnabled());

        controller.pause().stop().destroy();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void cancellingACaptureEndsItWithAStatus() throws Exception {
        IrisActivity screen = Robolectric.buildActivity(IrisActivity.class).setup().get();
        screen.findViewById(R.id.btn_capture).performClick();
        assertTrue(!screen.findViewById(R.id.btn_capture).isEnabled());
        screen.findViewById(R.id.btn_cancel).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null, null);
        assertEquals("Iris capture stopped (-1020)", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.findViewById(R.id.btn_capture).isEnabled());
        assertTrue(server.calls.stream().noneMatch("EyeCloud"::equals));

        EnrollActivity enrol = enrolScreen();
        fill(enrol, "Anna", "FRA");
        enrol.findViewById(R.id.btn_Enrol).performClick();
        enrol.findViewById(R.id.btn_Cancel).performClick();
        waitFor(() -> "Iris capture stopped (-1020)".equals(ShadowToast.getTextOfLatestToast()), null);
        assertTrue(enrol.findViewById(R.id.btn_Enrol).isEnabled());
    }

    @Test
    public void bothEyesWithFlashThenClearScreenAndSound() throws Exception {
        enrolOnHost("200001", "Boris", 23);
        IrisActivity screen = Robolectric.buildActivity(IrisActivity.class).setup().get();
        ((CheckBox) screen.findViewById(R.id.FlashCheckBox)).setChecked(true);
        ((EditText) screen.findViewById(R.id.FlashEditText)).setText("2");
        ((CheckBox) screen.findViewById(R.id.rightRadioButton)).setChecked(true);
        assertEquals("Match found.", identify(screen, BORIS));
        assertEquals("Eye: Left", text(screen, R.id.EyeTextView));
        assertEquals("Boris", text(screen, R.id.nameTextBox));
        screen.findViewById(R.id.btn_clear).performClick();
        assertEquals("", text(screen, R.id.nameTextBox));
        assertEquals("Sex:", text(screen, R.id.SexTextBox));

        screen.findViewById(R.id.IV_Sound).performClick();
        assertTrue(config().contains("<SOUND>0</SOUND>"));
        assertEquals(R.drawable.soundoff, shadowOf(((android.widget.ImageView) screen.findViewById(R.id.IV_Sound))
                .getDrawable()).getCreatedFromResId());
        screen.findViewById(R.id.IV_Sound).performClick();
        assertTrue(config().contains("<SOUND>1</SOUND>"));
    }

    @Test
    public void settingsAreAppliedSavedAndAMatchPrintsTheCertificate() throws Exception {
        File paper = File.createTempFile("printer", ".bin");
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("printer", 0).edit()
                .putString("device", paper.getPath()).commit();
        enrolOnHost("200001", "Boris", 23);
        IrisActivity screen = Robolectric.buildActivity(IrisActivity.class).setup().get();
        screen.findViewById(R.id.btn_settings).performClick();
        Intent sent = shadowOf(screen).getNextStartedActivityForResult().intent;
        Settings settings = Robolectric.buildActivity(Settings.class, sent).setup().get();
        ((EditText) settings.findViewById(R.id.ET_Language)).setText("FR");
        ((EditText) settings.findViewById(R.id.FocusTextBox)).setText("45");
        ((EditText) settings.findViewById(R.id.ET_Timeout)).setText("40");
        ((CheckBox) settings.findViewById(R.id.checkBoxPrinting)).setChecked(true);
        settings.onBackPressed();
        shadowOf(screen).receiveResult(sent, android.app.Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        assertTrue(config().contains("<Language>FR</Language>"));
        assertTrue(config().contains("<IP>" + server.address() + "</IP>"));

        screen.findViewById(R.id.btn_settings).performClick();
        Intent again = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(45, again.getIntExtra("RECOG_MIN_FOCUS_PERCENT", 0));
        assertEquals(40, again.getIntExtra("TIMEOUTSECONDS", 0));
        assertEquals("FR", again.getStringExtra("LANGUAGE"));

        waitFor(() -> MyPrinter.getInstance().PrinterReady(), null);
        assertEquals("Match found.", identify(screen, BORIS));
        waitFor(() -> paper.length() > 0 && new String(readAll(paper), StandardCharsets.ISO_8859_1).contains("\u001dV\u0001"), null);
        String printed = new String(readAll(paper), StandardCharsets.ISO_8859_1);
        assertTrue(printed.contains("Certificate\n"));
        assertTrue(printed.contains("Boris\n"));
        assertTrue(printed.contains("200001\n"));
        assertEquals(Integer.valueOf(1), standin.ShadowPosUtil.power.get("printer"));
    }

    static byte[] readAll(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    @Test
    public void withARemoteURLIdentificationGoesThroughTheRemoteRelay() throws Exception {
        writeConfig("http://" + server.address() + "/eyecloudremote/eyecloudremote.asmx");
        enrolOnHost("200001", "Boris", 23);
        IrisActivity screen = Robolectric.buildActivity(IrisActivity.class).setup().get();
        waitFor(() -> server.calls.contains("GetTimeGMT"), null);
        assertEquals("Match found.", identify(screen, BORIS));
        assertEquals("Boris", text(screen, R.id.nameTextBox));
        assertTrue(server.remoteLog.get(0).startsWith("relay Recog to http://" + server.address()));
    }
}
