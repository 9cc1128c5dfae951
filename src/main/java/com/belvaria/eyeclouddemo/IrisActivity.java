/*
 * Runs iris recognition from a phone screen through an EyeCloudClient, shows the parsed result
 * fields and, when printing is on, prints a certificate for a match. Settings live in Config.txt
 * under a folder on external storage as tag-delimited text; writeConfigFile seeds it, readFile
 * loads it and ReadXML pulls single values out of it, here and in the server's result packets. A
 * capture starts in onRecogClick, runs inside the client, and comes back through ECListener, which
 * moves to the UI thread to fill the text fields through setTextFields. Threshold settings go out
 * to the Settings screen as extras and come back in onActivityResult, which writes them into the
 * static fields and pushes them to the client with setEyeCloudVariables. An accelerometer listener
 * stops a running capture while the phone is not held upright.
 */
package com.belvaria.eyeclouddemo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvaria.eyecloudclient.EyeCloudClient;
import com.belvaria.eyecloudclient.OnEyeCloudClientReturnListener;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Holds the settings in static fields, so their values outlive a recreated instance of this
 * activity as long as the process lives, while views and the client belong to each instance.
 */
public class IrisActivity extends Activity {
    /**
     * Created first in onCreate; almost every other method calls it, so nothing may use it before
     * onCreate has run.
     */
    private EyeCloudClient myEyeCloudClient = null;
    private static final int REQUEST_CODE_Enroll = 39303;
    private static final int REQUEST_CODE_SETTINGS = 39304;

    /**
     * Server address, language and remote URL as read from Config.txt; the address is used to
     * build the web service URL for pinging and recognition.
     */
    private static String IPAddress = "";
    private static String Language = "";
    private static String REMOTEURL = "";

    /**
     * True means sound on; the client is told the opposite through setMute.
     */
    private static boolean SOUND = true;
    private static int CAPTURE_TIMEOUT_SECONDS;
    private static int EYE_SWITCH_MILLISECOND_WAIT;
    private static int DEVICE_IMAGER_TYPE;
    private static int GAIN_FRONT;
    private static int SHUTTER_SPEED_FRONT;

    /**
     * Capture timeout passed to the client in setEyeCloudVariables and replaced from the Settings
     * result; it starts at 30 until Settings returns.
     */
    private static int TIMEOUTSECONDS = 30;

    private static int RECOG_CAPTURE_COUNT;
    private static int RECOG_MAX_DIAMETER;
    private static int RECOG_MAX_SATURATION_PERCENT;
    private static int RECOG_MIN_DIAMETER;
    private static int RECOG_MIN_EYE_OPENNESS_PERCENT;
    private static int RECOG_MIN_FOCUS_PERCENT;
    private static int RECOG_MIN_SATURATION_PERCENT;

    private static int ENROLL_CAPTURE_COUNT;
    private static int ENROLL_MAX_DIAMETER;
    private static int ENROLL_MAX_SATURATION_PERCENT;
    private static int ENROLL_MIN_DIAMETER;
    private static int ENROLL_MIN_EYE_OPENNESS_PERCENT;
    private static int ENROLL_MIN_FOCUS_PERCENT;
    private static int ENROLL_MIN_SATURATION_PERCENT;

    /**
     * Startup values, overwritten from Config.txt and from the Settings result; TILT decides
     * whether the sensor listener may stop captures.
     */
    private static Boolean VERBOSE=false;
    private static Boolean PRINTING = false;
    private static Boolean RETURNFACE = true;
    private static Boolean PROCESS_HALF_IMAGE_SATURATION=false;
    private static Boolean SENDFACE=false;
    private static Boolean TERMINALSTATION=false;
    private static Boolean TILT=true;

    /**
     * Wall-clock time in milliseconds when the last recognition started; ECListener subtracts it
     * from the finish time.
     */
    private static Long StartTime = 0L;

    public ImageView FaceImage = null;

    public Button mCaptureBtn = null;
    public TextView NameText = null;
    public TextView DobText = null;
    public TextView SexText = null;
    public TextView PINText = null;
    public TextView NatText = null;
    public TextView HDText = null;
    public TextView MBitsText = null;
    public TextView DurationText = null;
    public TextView EyeText = null;
    public TextView CameraText = null;
    public TextView DBSizeText = null;
    public TextView TV_EyeOpenness=null;
    public TextView TV_Focus=null;
    public TextView TV_Diam=null;
    public TextView TV_Sat=null;
    public TextView TV_Shutter=null;
    public CheckBox CB_Left=null;
    public CheckBox CB_Right=null;
    public CheckBox CB_RearCamera=null;
    public CheckBox CB_Flash=null;

    public EditText ET_Flash=null;
    private ImageView IV_Sound=null;

    /**
     * Both IA and ThisApp refer to this activity, for use inside anonymous classes where this
     * would mean the inner object.
     */
    private IrisActivity IA = this;

    /**
     * Set while PrintSection sends a certificate to the printer and cleared when it finishes.
     */
    boolean PrinterBusy=false;

    /**
     * Becomes true once a result is on screen; the next tap on the enroll button then clears the
     * screen instead of opening enrollment.
     */
    private boolean ClearScreen=false;

    /**
     * Gate checked by onSettingsButtonClick; when false the Settings screen is not opened.
     */
    public Boolean SettingsAllowed=true;

    /**
     * Eye selection for the current recognition, computed from the two eye checkboxes in
     * onRecogClick.
     */
    public int EyeType=0;

    /**
     * Folder that holds Config.txt and, if present, IP.txt; saveFile creates it when missing.
     */
    private String featurePath = Environment.getExternalStorageDirectory().toString() + "/BelvaRia";

    /**
     * Shared printer object, fetched in onCreate and used by the printing threads.
     */
    MyPrinter Printer=null;

    IrisActivity ThisApp = this;

    /**
     * Codes sent with each recognition request; SetProviderConsumer picks them from the configured
     * IP before each capture.
     */
    String ProviderCode="UNHCR";
    String ConsumerCode="WFP";

    /**
     * A null active network means no connection of any kind, which onCreate treats as a reason to
     * close the activity.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }

    /**
     * Flash count, kept in step with the flash text box and sent both to the client and to the
     * enroll screen.
     */
    int count = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the client is built, because the client receives view ids
        // from this layout.
        setContentView(R.layout.activity_iris_identify);

        myEyeCloudClient = new EyeCloudClient
                (
                        this,
                        R.id.iv_camera,
                        R.id.captureContainer,
                        R.id.eye,
                        R.id.iv_mask,
                        R.id.progressBar,
                        R.id.ie_final_result
                );

        // Config.txt is created with defaults when missing, so the read below always has tags to
        // search; a key not found yields an empty string.
        writeConfigFile();
        String ConfigStr = readFile(featurePath, "Config.txt");
        IPAddress = ReadXML(ConfigStr, "IP");
        Language = ReadXML(ConfigStr, "Language");
        REMOTEURL= ReadXML(ConfigStr, "REMOTEURL");
        String SoundStr = ReadXML(ConfigStr, "SOUND");

        // Any SOUND value other than "0", including a missing tag, turns sound on.
        if (SoundStr.equals("0"))
            SOUND=false;
        else
            SOUND=true;

        String VerboseStr = ReadXML(ConfigStr, "Verbose");
        if (VerboseStr.equals("1"))
            VERBOSE=true;
        myEyeCloudClient.setVerbose(VERBOSE);
        myEyeCloudClient.setLanguage(Language);

        // The sentinel value -88 for the remote URL switches tilt monitoring off and keeps the URL
        // from being passed to the client.
        if (REMOTEURL.equals("-88"))
        {
            TILT=false;
        }
        else
        {
            TILT=true;
            myEyeCloudClient.setRemoteURL(REMOTEURL);
        }

        // Network calls run on a separate thread so the UI thread does not block; this thread
        // reads the IP again from Config.txt before using it.
        Thread t = new Thread() {
            public void run() {
                writeConfigFile();
                String Config = readFile(featurePath, "Config.txt");
                IPAddress = ReadXML(Config, "IP");
                EyeCloudClient.Holder<Long> TimeDiff = new EyeCloudClient.Holder<Long>();
                EyeCloudClient.Holder<Long> ConnectionTime = new EyeCloudClient.Holder<Long>();
                EyeCloudClient.Holder<String> TimeStr = new EyeCloudClient.Holder<String>();
                myEyeCloudClient.EC_GetTimeDifference(TimeDiff, ConnectionTime, TimeStr);

                myEyeCloudClient.EC_PingHost("http://" + IPAddress + "/eyeCloudWSH/eyeCloudWSH.asmx");
            }
        };
        t.start();

        // Must come before initUI, which reads DEVICE_IMAGER_TYPE to set up the rear camera
        // checkbox.
        getInternalSettings();
        initUI();

         Printer=MyPrinter.getInstance();

        // Connecting to the printer happens off the UI thread and only when printing is on and the
        // printer is not ready yet.
        Thread p = new Thread()
        {
            public void run()
            {
                if (PRINTING)
                if (!Printer.PrinterReady())
                {
                    Printer.StartMyPrinter(ThisApp);
                }
            }
        };
        p.start();

        // Checked after the background threads have started; with no network the user is told and
        // the activity finishes.
        if (!isNetworkConnected()) {
            Toast.makeText(IA, "No Internet Connection. App won't start without internet.", Toast.LENGTH_LONG).show();
            finish();
        }

        // Locks the screen to portrait, matching the upright check done by the sensor listener.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Copies the client's current capture settings and quality thresholds into the static fields,
     * which the Settings screen receives as extras.
     */
    private void getInternalSettings()
    {
        // The recognition and enroll limits come from this one settings object; timeout, eye
        // switch wait and imager type come from separate getters.
        EyeCloudClient.IntSettings intSettings = myEyeCloudClient.getInternalSettings();
        CAPTURE_TIMEOUT_SECONDS = myEyeCloudClient.getCaptureTimeoutSeconds();
        EYE_SWITCH_MILLISECOND_WAIT = myEyeCloudClient.getEyeSwitchMilliSecondWait();
        DEVICE_IMAGER_TYPE = myEyeCloudClient.getDeviceImagerType();

        GAIN_FRONT = intSettings.FrontGain;
        SHUTTER_SPEED_FRONT = intSettings.FrontShutterSpeed;

        RECOG_MAX_DIAMETER = intSettings.RecogMaxDiameter;
        RECOG_MAX_SATURATION_PERCENT = intSettings.RecogMaxSaturationPercent;
        RECOG_MIN_DIAMETER = intSettings.RecogMinDiameter;
        RECOG_MIN_EYE_OPENNESS_PERCENT = intSettings.RecogMinEyeOpennessPercent;
        RECOG_MIN_FOCUS_PERCENT = intSettings.RecogMinFocusPercent;
        RECOG_MIN_SATURATION_PERCENT = intSettings.RecogMinSaturationPercent;

        ENROLL_MAX_DIAMETER = intSettings.EnrollMaxDiameter;
        ENROLL_MAX_SATURATION_PERCENT = intSettings.EnrollMaxSaturationPercent;
        ENROLL_MIN_DIAMETER = intSettings.EnrollMinDiameter;
        ENROLL_MIN_EYE_OPENNESS_PERCENT = intSettings.EnrollMinEyeOpennessPercent;
        ENROLL_MIN_FOCUS_PERCENT = intSettings.EnrollMinFocusPercent;
        ENROLL_MIN_SATURATION_PERCENT = intSettings.EnrollMinSaturationPercent;
    }

    /**
     * Only writes Config.txt when it does not exist, so existing settings are never overwritten
     * here; failures to save are ignored.
     */
    private void writeConfigFile()
    {
        if (!fileExists(featurePath, "Config.txt")) {
            String data = "";
            // IP.txt is copied as-is, so it must already contain the IP tag pair for ReadXML to
            // find the address later.
            if (fileExists(featurePath, "IP.txt")) {
                data = readFile(featurePath, "IP.txt");
            } else {
                data = "<IP>192.168.1.1</IP>";
            }
            // Defaults appended after the IP part: language EN, an empty remote URL and sound on;
            // no Verbose tag, so verbose stays off.
            data+= "<Language>EN</Language><REMOTEURL></REMOTEURL><SOUND>1</SOUND>";
            try {
                saveFile(featurePath, "Config.txt", data.getBytes("UTF-8"));
            }
            catch (Exception e) {

            }
        }
    }

	/**
	 * Finds all views, wires the flash controls, sets the rear camera checkbox from the imager
	 * type, registers the sensor listener and shows the empty result screen.
	 */
	private void initUI() {
        mCaptureBtn = (Button) findViewById(R.id.btn_capture);

        FaceImage = (ImageView)findViewById(R.id.FaceImage);

        NameText = (TextView)findViewById(R.id.nameTextBox);
        SexText = (TextView)findViewById(R.id.SexTextBox);
        DobText = (TextView)findViewById(R.id.DOBTextBox);
        PINText = (TextView)findViewById(R.id.EnrollPINTextView);
        NatText = (TextView)findViewById(R.id.NatTextBox);
        HDText = (TextView)findViewById(R.id.hdTextBox);
        MBitsText = (TextView)findViewById(R.id.MBitsTextBox);
        DurationText = (TextView)findViewById(R.id.DurationTextBox);
        EyeText = (TextView)findViewById(R.id.EyeTextView);
        CameraText = (TextView)findViewById(R.id.CameraTypeTextView);
        DBSizeText = (TextView)findViewById(R.id.DBSizeTextView);
        TV_EyeOpenness =(TextView) findViewById(R.id.EyeOpennessTextView);
        TV_Focus =(TextView) findViewById(R.id.FocusTextView);
        TV_Diam =(TextView) findViewById(R.id.DiameterTextView);
        TV_Sat =(TextView) findViewById(R.id.SaturationTextView);
        TV_Shutter =(TextView) findViewById(R.id.ShutterTextView);

        CB_RearCamera = (CheckBox) findViewById(R.id.checkFrontCamera);
        CB_Left = (CheckBox) findViewById(R.id.bothRadioButton);
        CB_Right = (CheckBox) findViewById(R.id.rightRadioButton);
        IV_Sound=(ImageView)findViewById(R.id.IV_Sound);

        CB_Flash = (CheckBox) findViewById(R.id.FlashCheckBox);
        ET_Flash = (EditText) findViewById(R.id.FlashEditText);
        // The box starts with the current flash count so the text and the field agree.
        ET_Flash.setText(Integer.toString(count));

        // The watcher acts only after the text has changed; the before and during callbacks do
        // nothing.
        ET_Flash.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)  {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Inside this method count refers to the field, since no parameter has that name;
                // text that does not parse as an integer, such as an empty box, leaves the
                // previous count in place.
                try {
                    count=Integer.parseInt(ET_Flash.getText().toString());

                    myEyeCloudClient.setFlashCount(count);
                }
                catch(Exception e)
                {

                }
            }
        });

        // Each change of the flash checkbox is passed straight to the client.
        CB_Flash.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                myEyeCloudClient.setFlash(isChecked);
            }
        });

        // Sends the starting flash state once, since the listeners only fire on later changes.
        myEyeCloudClient.setFlashCount(count);
        myEyeCloudClient.setFlash(CB_Flash.isChecked());


        // Adjust CB_RearCamera based on if device supports Rear Imager or not.
        if (DEVICE_IMAGER_TYPE == 3)
        {
            CB_RearCamera.setChecked(false);
            CB_RearCamera.setEnabled(true);
        }
        else
        {
            CB_RearCamera.setEnabled(false);
            // For every imager type but 3 the user cannot change the checkbox; type 1 leaves it
            // unchecked and any other type checks it.
            if (DEVICE_IMAGER_TYPE == 1)
            {
                CB_RearCamera.setChecked(false);
            }
            else
            {
                CB_RearCamera.setChecked(true);
            }
        }

        // These four text views are looked up here so they are set before any other code uses
        // them.
        spareText1 = (TextView)findViewById(R.id.a1);
        spareText2 = (TextView)findViewById(R.id.a2);
        spareText3 = (TextView)findViewById(R.id.a3);
        spareText4 = (TextView)findViewById(R.id.a4);

        // Both accelerometer and magnetic sensors feed the same listener, which acts only on
        // accelerometer events; onDestroy unregisters it.
        SensorManager sm = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        sm.registerListener(mySensorEventListener,
                sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
        sm.registerListener(mySensorEventListener,
                sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                SensorManager.SENSOR_DELAY_NORMAL);

        // Applies the loaded sound setting to the client and icon, then blanks the result fields.
        setSound();
        ClearScreen();
	}

    /**
     * Mutes the client when sound is off and switches the icon to match.
     */
    private void setSound()
    {
        myEyeCloudClient.setMute(!SOUND);

        if (SOUND)
            IV_Sound.setImageResource(R.drawable.soundon);
        else
            IV_Sound.setImageResource(R.drawable.soundoff);
    }

    /**
     * Toggles sound and rewrites the whole Config.txt, carrying the other four keys over from the
     * current file so only SOUND changes.
     */
    public void soundClick(View view) {
        SOUND=!SOUND;
        setSound();

        String SOUND_str = "0";
        if (SOUND)
            SOUND_str = "1";

        String Config = readFile(featurePath, "Config.txt");
        String IP_init = "<IP>" + ReadXML(Config, "IP") + "</IP>";
        String Language_init = "<Language>" + ReadXML(Config, "Language") + "</Language>";
        String URL_init = "<REMOTEURL>" + ReadXML(Config, "REMOTEURL") + "</REMOTEURL>";
        String VERBOSE_init = "<Verbose>" + ReadXML(Config, "Verbose") + "</Verbose>";
        String SOUND_init = "<SOUND>" + SOUND_str + "</SOUND>";
        // Tag order in the file does not matter, because ReadXML searches for each tag anywhere in
        // the text.
        String data = IP_init + Language_init+ URL_init + VERBOSE_init + SOUND_init;
        try {
            saveFile(featurePath, "Config.txt", data.getBytes("UTF-8"));
        }
        catch (Exception e) {
        }
    }



    /**
     * Starts a recognition: picks the eye mode, disables the capture button until ECListener or a
     * cancel re-enables it, and hands the request to the client.
     */
    public void onRecogClick(View v) {
        EyeType=0;
        // Both checkboxes give 4, left alone 1, right alone 2.
        if (CB_Left.isChecked() && CB_Right.isChecked())
            EyeType=4;
        else if (CB_Left.isChecked())
            EyeType=1;
        else if (CB_Right.isChecked())
            EyeType=2;
        else
        {
            // With no eye chosen the method returns before disabling the button or starting a
            // capture.
            Toast.makeText(IA, "Please pick eye type.", Toast.LENGTH_LONG).show();
            return;
        }

        mCaptureBtn.setEnabled(false);

        // Taken just before the request so ECListener can work out the total time the user waited.
        StartTime = System.currentTimeMillis();
        SetProviderConsumer();

        ClearScreen();

        // The web service URL is built from the configured IP; the result arrives asynchronously
        // in ECListener.
        myEyeCloudClient.EC_Recog(ECListener,
                ProviderCode,
                ConsumerCode,
                "http://" + IPAddress + "/eyeCloudWSH/eyeCloudWSH.asmx",
                EyeType,
                null,
                CB_RearCamera.isChecked(),
                RETURNFACE,
                "");
    }

    /**
     * Reads a whole file into a byte array sized from the file length with a single read call; an
     * IOException yields null.
     */
    public byte[] readFile(String path) {
        File file = new File(path);
        byte[] buffer = null;
        try {
            BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(
                    file));
            buffer = new byte[(int) file.length()];
            inputStream.read(buffer, 0, buffer.length);
            inputStream.close();
        }
        catch (IOException e) {
            buffer = null;
        }
        return buffer;
    }

    /**
     * When a result is still on screen, the first tap clears it; only a tap on a cleared screen
     * opens enrollment with the current printing, camera, sound and flash choices.
     */
    public void onClickEnroll(View v)
    {
        if (!ClearScreen) {
            Intent i = new Intent(this, EnrollActivity.class);

            i.putExtra("PRINTING",PRINTING);
            i.putExtra("REAR", CB_RearCamera.isChecked());
            i.putExtra("SOUND",SOUND);
            i.putExtra("FLASH", CB_Flash.isChecked());
            i.putExtra("FLASHCOUNT", count);

            startActivityForResult(i, REQUEST_CODE_Enroll);
        }
        else
        {
            ClearScreen=false;
            ClearScreen();
        }
    }

    /**
     * Clears the result fields and resets the flag so the next enroll tap opens enrollment
     * directly.
     */
    public void onClearScreanButton(View v)
    {
        ClearScreen=false;
        ClearScreen();
    }

    /**
     * Sends every current setting to the Settings screen as extras; its result comes back in
     * onActivityResult under REQUEST_CODE_SETTINGS.
     */
    public void onSettingsButtonClick(View v)
    {
        if (SettingsAllowed) {
            Intent i = new Intent(this, Settings.class);
            i.putExtra("PROCESS_HALF_IMAGE_SATURATION", PROCESS_HALF_IMAGE_SATURATION);
            i.putExtra("MUTE",SOUND);
            i.putExtra("CAPTURE_TIMEOUT_SECONDS", CAPTURE_TIMEOUT_SECONDS);
            i.putExtra("EYE_SWITCH_MILLISECOND_WAIT", EYE_SWITCH_MILLISECOND_WAIT);
            i.putExtra("DEVICE_IMAGER_TYPE", DEVICE_IMAGER_TYPE);
            i.putExtra("GAIN_FRONT", GAIN_FRONT);
            i.putExtra("REMOTEURL",REMOTEURL);
            i.putExtra("SHUTTER_SPEED_FRONT", SHUTTER_SPEED_FRONT);

            i.putExtra("TIMEOUTSECONDS", TIMEOUTSECONDS);
            i.putExtra("RECOG_CAPTURE_COUNT", RECOG_CAPTURE_COUNT);
            i.putExtra("RECOG_MAX_DIAMETER", RECOG_MAX_DIAMETER);
            i.putExtra("RECOG_MAX_SATURATION_PERCENT", RECOG_MAX_SATURATION_PERCENT);
            i.putExtra("RECOG_MIN_DIAMETER", RECOG_MIN_DIAMETER);
            i.putExtra("RECOG_MIN_EYE_OPENNESS_PERCENT", RECOG_MIN_EYE_OPENNESS_PERCENT);
            i.putExtra("RECOG_MIN_FOCUS_PERCENT", RECOG_MIN_FOCUS_PERCENT);
            i.putExtra("RECOG_MIN_SATURATION_PERCENT", RECOG_MIN_SATURATION_PERCENT);

            i.putExtra("ENROLL_CAPTURE_COUNT", ENROLL_CAPTURE_COUNT);
            i.putExtra("ENROLL_MAX_DIAMETER", ENROLL_MAX_DIAMETER);
            i.putExtra("ENROLL_MIN_SATURATION_PERCENT", ENROLL_MIN_SATURATION_PERCENT);
            i.putExtra("ENROLL_MAX_SATURATION_PERCENT", ENROLL_MAX_SATURATION_PERCENT);
            i.putExtra("ENROLL_MIN_DIAMETER", ENROLL_MIN_DIAMETER);
            i.putExtra("ENROLL_MIN_EYE_OPENNESS_PERCENT", ENROLL_MIN_EYE_OPENNESS_PERCENT);
            i.putExtra("ENROLL_MIN_FOCUS_PERCENT", ENROLL_MIN_FOCUS_PERCENT);

            i.putExtra("IP", IPAddress);

            i.putExtra("LANGUAGE", Language);
            i.putExtra("PRINTING",PRINTING);

            i.putExtra("RETURNFACE", RETURNFACE);
            i.putExtra("VERBOSE", VERBOSE);

            startActivityForResult(i, REQUEST_CODE_SETTINGS);
        }
    }

    /**
     * Stops the capture in the client and gives the user back the capture button.
     */
    public void onCallCancelRecog(View v)
    {
        myEyeCloudClient.EC_StopIrisCapture();
        mCaptureBtn.setEnabled(true);
    }

    /**
     * Chooses one of two code pairs: one specific configured IP gets the test pair, any other IP
     * gets the same pair the fields start with.
     */
    void SetProviderConsumer()
    {
        if (IPAddress.equals("192.168.20.50"))
        {
            ProviderCode="IGTEST";
            ConsumerCode="ROF";
        }
        else
        {
            ProviderCode="UNHCR";
            ConsumerCode="WFP";
        }
    }

    /**
     * Receives the client's result; the client may call this off the UI thread, so all view work
     * is posted with runOnUiThread.
     */
    OnEyeCloudClientReturnListener ECListener = new OnEyeCloudClientReturnListener() {
        @Override
        public void onEyeCloudClientReturn(final Long ReturnValue,
                                           final String ReturnedPacket,
                                           final String extra,
                                           final byte[] ReturnedFace,
                                           final Double CaptureTime,
                                           final Long StatusVal,
                                           final String StatusStr) {

            runOnUiThread(new Runnable() {
                public void run() {
                    // This is run when the capture thread is done.
                    // operate UI here
                    long endTime = System.currentTimeMillis();

                    //calculate time waiting for eyes to show.
                    long WaitEyes = endTime - StartTime;
                    double seconds = WaitEyes / 1000.0;
                    // Waiting time is total elapsed time minus the capture time the client
                    // reports, e.g. 12500 ms elapsed and CaptureTime 4.125 give 12.5 - 4.125 =
                    // 8.375 seconds.
                    Double TimeCaptured = seconds - CaptureTime;

                    // Recomputed from the checkboxes here rather than read from EyeType, so the
                    // value reflects the boxes at the time the result arrives.
                    int EyeTypes = 0;

                    mCaptureBtn.setEnabled(true);

                    if (CB_Left.isChecked() && CB_Right.isChecked())
                        EyeTypes = 4;
                    else if (CB_Left.isChecked())
                        EyeTypes = 1;
                    else if (CB_Right.isChecked())
                        EyeTypes = 2;

                    // The failure branch still shows whatever fields the packet carries, plus a
                    // toast with the status text and code.
                    if (ReturnValue == EyeCloudClient.Function.FAIL) {
                        String Sex = ReadXML(ReturnedPacket, "11");

                        String lhd = ReadXML(ReturnedPacket, "LeftHD");
                        String rhd = ReadXML(ReturnedPacket, "RightHD");
                        String DBSize = ReadXML(ReturnedPacket, "DBSize");
                        String TH = ReadXML(ReturnedPacket, "Threshold");
                        String Eye = ReadXML(ReturnedPacket, "10");

                        String Camera = ReadXML(ReturnedPacket, "9");
                        // Picks the non-zero distance: when the left value is anything but "0" it
                        // replaces the right one shown below.
                        if (!lhd.equals("0"))
                            rhd = lhd;

                        // A positive number is shown with grouping, e.g. 1234567 becomes 1,234,567
                        // in an English locale; a non-numeric value stays as received.
                        try {
                            if (!DBSize.equals("") && Double.parseDouble(DBSize) > 0)
                                DBSize = new DecimalFormat("#,###").format(Double.parseDouble(DBSize));
                        }
                        catch (Exception e) {

                        }

                        // Long decimals are cut to five characters, e.g. "0.31234" becomes
                        // "0.312".
                        if (rhd.length()>5)
                            rhd = rhd.substring(0,5);
                        if (TH.length()>5)
                            TH = TH.substring(0,5);

                        String TV = Double.toString(TimeCaptured);
                        if (TV.length()>5)
                            TV = TV.substring(0,5);

                        // Find the correct Eye Information Entry
                        String TEO = "";
                        String TFocus = "";
                        String TDiam = "";
                        String TSat = "";
                        String TShutter="";

                        // For mode 1, or mode 4 when the packet's field "10" is "1", the left-eye
                        // capture details are shown; mode 2 shows the right; other cases leave the
                        // quality fields empty.
                        if (EyeTypes==1 || ((EyeTypes == 3 || EyeTypes == 4) && ReadXML(ReturnedPacket, "10").equals("1")))
                        {
                            EyeCloudClient.CaptStruct cs = myEyeCloudClient.getEyeCaptStruct(true);
                            TEO = Integer.toString(cs.EyeOpennessPercent);
                            TFocus = Integer.toString(cs.FocusPercent);
                            TDiam = Integer.toString(cs.IrisDiameter);
                            TSat = Integer.toString(cs.SaturationPercent);
                            TShutter = Integer.toString(cs.ShutterSpeed);
                        }
                        else if (EyeTypes==2)
                        {
                            EyeCloudClient.CaptStruct cs = myEyeCloudClient.getEyeCaptStruct(false);
                            TEO = Integer.toString(cs.EyeOpennessPercent);
                            TFocus = Integer.toString(cs.FocusPercent);
                            TDiam = Integer.toString(cs.IrisDiameter);
                            TSat = Integer.toString(cs.SaturationPercent);
                            TShutter = Integer.toString(cs.ShutterSpeed);
                        }

                        Toast.makeText(IA, StatusStr + " (" + Long.toString(StatusVal) + ")", Toast.LENGTH_LONG).show();
                        IA.setTextFields(
                                ReadXML(ReturnedPacket, "13"),
                                "Sex: " + Sex,
                                "DOB: " + ReadXML(ReturnedPacket, "18"),
                                ReadXML(ReturnedPacket, "12"),
                                "Nat: " + ReadXML(ReturnedPacket, "16"),
                                "HD: " + rhd + " / " + TH,
                                "MBits: " + ReadXML(ReturnedPacket, "7"),
                                "Time: " + TV,
                                "Eye: " + Eye,
                                "En: " + Camera,
                                "DBSize: " + DBSize,
                                "EO: " + TEO + "%",
                                "Focus: " + TFocus + "%",
                                "Diam: " + TDiam,
                                "Sat: " + TSat + "%",
                                "Shutter: " + TShutter
                        );
                    } else {
                        // Success branch: same parsing as the failure branch, plus readable labels
                        // for camera, sex and eye, the returned face image and optional printing.
                        String Sex = ReadXML(ReturnedPacket, "11");
                        String lhd = ReadXML(ReturnedPacket, "LeftHD");
                        String rhd = ReadXML(ReturnedPacket, "RightHD");
                        String DBSize = ReadXML(ReturnedPacket, "DBSize");
                        String TH = ReadXML(ReturnedPacket, "Threshold");
                        String Eye = ReadXML(ReturnedPacket, "10");

                        String Camera = ReadXML(ReturnedPacket, "9");
                        // Here the left value is kept and replaced by the right one only when it
                        // is "0".
                        if (lhd.equals("0"))
                            lhd=rhd;

                        try {
                            if (!DBSize.equals("") && Double.parseDouble(DBSize) > 0)
                                DBSize = new DecimalFormat("#,###").format(Double.parseDouble(DBSize));
                        }
                        catch (Exception e) {

                        }

                        if (lhd.length()>5)
                            lhd = lhd.substring(0,5);
                        if (TH.length()>5)
                            TH = TH.substring(0,5);

                        // Numeric camera codes become display names; an unknown code is shown as
                        // received.
                        if (Camera.equals("1"))
                            Camera = "H100";
                        else if (Camera.equals("2"))
                            Camera = "EyeGuard";
                        else if (Camera.equals("3"))
                            Camera = "EyeTrust";
                        else if (Camera.equals("4"))
                            Camera = "EyeSign";
                        else if (Camera.equals("5"))
                            Camera = "EyeCash";
                        else if (Camera.equals("6"))
                            Camera = "EyeHood";
                        else if (Camera.equals("7"))
                            Camera = "EyeLite";
                        else if (Camera.equals("99"))
                            Camera = "Android";

                        // Code "2" is shown as F and "1" as M; other values pass through
                        // unchanged.
                        if (Sex.equals("2"))
                            Sex = "F";
                        else if (Sex.equals("1"))
                            Sex = "M";

                        if (ReadXML(ReturnedPacket, "10").equals("1"))
                            Eye = "Left";
                        else if (ReadXML(ReturnedPacket, "10").equals("2"))
                            Eye = "Right";

                        String TV = Double.toString(TimeCaptured);
                        String TEO = "";
                        String TFocus = "";
                        String TDiam = "";
                        String TSat = "";
                        String TShutter="";

                        // Find the correct Eye Information Entry
                        if (EyeTypes==1 || ((EyeTypes == 3 || EyeTypes == 4) && ReadXML(ReturnedPacket, "10").equals("1")))
                        {
                            EyeCloudClient.CaptStruct cs = myEyeCloudClient.getEyeCaptStruct(true);
                            TEO = Integer.toString(cs.EyeOpennessPercent);
                            TFocus = Integer.toString(cs.FocusPercent);
                            TDiam = Integer.toString(cs.IrisDiameter);
                            TSat = Integer.toString(cs.SaturationPercent);
                            TShutter = Integer.toString(cs.ShutterSpeed);
                        }
                        else if (EyeTypes==2)
                        {
                            EyeCloudClient.CaptStruct cs = myEyeCloudClient.getEyeCaptStruct(false);
                            TEO = Integer.toString(cs.EyeOpennessPercent);
                            TFocus = Integer.toString(cs.FocusPercent);
                            TDiam = Integer.toString(cs.IrisDiameter);
                            TSat = Integer.toString(cs.SaturationPercent);
                            TShutter = Integer.toString(cs.ShutterSpeed);
                        }

                        // Cut to five characters, e.g. "12.3456" becomes "12.34".
                        if (TV.length()>5)
                            TV = TV.substring(0,5);

                        IA.setTextFields(
                                ReadXML(ReturnedPacket, "13"),
                                "Sex: " + Sex,
                                "DOB: " + ReadXML(ReturnedPacket, "18"),
                                ReadXML(ReturnedPacket, "12"),
                                "Nat: " + ReadXML(ReturnedPacket, "16"),
                                "HD: " + lhd + " / " + TH,
                                "MBits: " + ReadXML(ReturnedPacket, "7"),
                                "Time: " + TV,
                                "Eye: " + Eye,
                                "En: "+Camera,
                                "DBSize: " + DBSize,
                                "EO: "+TEO+"%",
                                "Focus: "+TFocus+"%",
                                "Diam: "+TDiam,
                                "Sat: "+TSat+"%",
                                "Shutter: "+TShutter
                        );

                        boolean Face = false;
                        boolean Match = false;

                        // A non-empty face array is decoded and scaled to the image view's current
                        // size; a decode or scaling exception just marks the face as not shown.
                        try {
                            if (ReturnedFace.length > 0) {
                                Bitmap bm = BitmapFactory.decodeByteArray(ReturnedFace, 0, ReturnedFace.length);
                                IA.FaceImage.setImageBitmap(Bitmap.createScaledBitmap(bm, IA.FaceImage.getWidth(), IA.FaceImage.getHeight(), false));
                                Face = true;
                            }
                        } catch (Exception e) {
                            Face = false;
                        }

                        // Which match result counts as a match depends on the eye mode: mode 3
                        // needs "3", every other mode accepts "1" or "2".
                        String MatchRes = ReadXML(ReturnedPacket, "MatchResult");

                        // Each match starts a thread to print the certificate, since
                        // PrinterCertificate may connect to the printer and must not block the UI
                        // thread.
                        if (IA.EyeType == 3) {
                            if (MatchRes.equals("3")) {
                                Match = true;
                                Toast.makeText(IA, StatusStr, Toast.LENGTH_LONG).show();
                                Thread t = new Thread() {
                                    public void run() {
                                        PrinterCertificate(ReturnedPacket);
                                    }
                                };
                                t.start();
                            } else {
                                Toast.makeText(IA, StatusStr, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            if (MatchRes.equals("1") || MatchRes.equals("2")) {
                                Match = true;
                                Toast.makeText(IA, StatusStr, Toast.LENGTH_LONG).show();
                                Thread t = new Thread() {
                                    public void run() {
                                        PrinterCertificate(ReturnedPacket);
                                    }
                                };
                                t.start();
                            } else {
                                Toast.makeText(IA, StatusStr, Toast.LENGTH_LONG).show();
                            }
                        }

                        // Without a face image the view shows a check or uncheck picture for the
                        // match outcome instead.
                        if (!Face) {
                            if (Match) {
                                IA.FaceImage.setImageResource(R.drawable.check);
                            } else {
                                IA.FaceImage.setImageResource(R.drawable.uncheck);
                            }
                        }
                    }
                    // Set after both branches so the next enroll tap clears this result first.
                    ClearScreen=true;

                }//end of run
            });
        }
    };

    /**
     * Writes the sixteen result strings into their text views in parameter order; must be called
     * on the UI thread.
     */
    private void setTextFields(
            String TF_NameText,
            String TF_SexText,
            String TF_DOBText,
            String TF_PINText,
            String TF_NatText,
            String TF_HDText,
            String TF_MBitsText,
            String TF_DurationText,
            String TF_EyeText,
            String TF_CameraText,
            String TF_DBSizeText,
            String TF_EyeOpenness,
            String TF_Focus,
            String TF_Diam,
            String TF_Sat,
            String TF_Shutter
    )
    {
        NameText.setText(TF_NameText);
        SexText.setText(TF_SexText);
        DobText.setText(TF_DOBText);
        PINText.setText(TF_PINText);
        NatText.setText(TF_NatText);
        HDText.setText(TF_HDText);
        MBitsText.setText(TF_MBitsText);
        DurationText.setText(TF_DurationText);
        EyeText.setText(TF_EyeText);
        CameraText.setText(TF_CameraText);
        DBSizeText.setText(TF_DBSizeText);
        TV_EyeOpenness.setText(TF_EyeOpenness);
        TV_Focus.setText(TF_Focus);
        TV_Diam.setText(TF_Diam);
        TV_Sat.setText(TF_Sat);
        TV_Shutter.setText(TF_Shutter);
    }

    /**
     * Builds a settings object from the static fields, pushes it and the other values to the
     * client, then reads them back so the fields hold what the client now reports.
     */
    private void setEyeCloudVariables()
    {
        EyeCloudClient.IntSettings intSettings = new EyeCloudClient.IntSettings();
        intSettings.EnrollMaxDiameter = ENROLL_MAX_DIAMETER;
        intSettings.EnrollMaxSaturationPercent = ENROLL_MAX_SATURATION_PERCENT;
        intSettings.EnrollMinDiameter = ENROLL_MIN_DIAMETER;
        intSettings.EnrollMinEyeOpennessPercent = ENROLL_MIN_EYE_OPENNESS_PERCENT;
        intSettings.EnrollMinFocusPercent = ENROLL_MIN_FOCUS_PERCENT;
        intSettings.EnrollMinSaturationPercent = ENROLL_MIN_SATURATION_PERCENT;

        intSettings.RecogMaxDiameter = RECOG_MAX_DIAMETER;
        intSettings.RecogMaxSaturationPercent = RECOG_MAX_SATURATION_PERCENT;
        intSettings.RecogMinDiameter = RECOG_MIN_DIAMETER;
        intSettings.RecogMinEyeOpennessPercent = RECOG_MIN_EYE_OPENNESS_PERCENT;
        intSettings.RecogMinFocusPercent = RECOG_MIN_FOCUS_PERCENT;
        intSettings.RecogMinSaturationPercent = RECOG_MIN_SATURATION_PERCENT;

        intSettings.FrontGain = GAIN_FRONT;
        // The rear imager receives the same gain and shutter speed as the front one.
        intSettings.RearGain = GAIN_FRONT;
        intSettings.FrontShutterSpeed = SHUTTER_SPEED_FRONT;
        intSettings.RearShutterSpeed = SHUTTER_SPEED_FRONT;

        myEyeCloudClient.setCaptureTimeoutSeconds(TIMEOUTSECONDS);

        // Same -88 rule as onCreate, applied again because the remote URL may have changed in
        // Settings.
        if (REMOTEURL.equals("-88"))
        {
            TILT=false;
        }
        else
        {
            TILT=true;
            myEyeCloudClient.setRemoteURL(REMOTEURL);
        }

        myEyeCloudClient.setInternalSettings(intSettings);
        myEyeCloudClient.setEyeSwitchMilliSecondWait(EYE_SWITCH_MILLISECOND_WAIT);
        myEyeCloudClient.setMute(!SOUND);

        getInternalSettings();
    }

    /**
     * Shows the logo and resets every result field to its bare label.
     */
    private void ClearScreen()
    {
        FaceImage.setImageResource(R.drawable.belvaria_logo);
        setTextFields(
                "","Sex:","DOB:","","Nat:","HD:","MBits:","Time:","Eye:","En:","DBSize:","EO:","Focus:","Diam:","Sat:","Shutter:"
        );
    }

    /**
     * Returns the text between the first opening tag and the first closing tag of the key, or ""
     * when either tag is missing.
     */
    private String ReadXML(String value, String key)
    {
        int s = value.indexOf("<" + key + ">");
        if (s<0)
            return "";
        int f = value.indexOf("</" + key + ">");
        if (f<0)
            return "";
        // The opening tag adds two characters to the key, so the value starts at s + 2 + key
        // length; e.g. "<IP>1</IP>" with key "IP" gives s=0, start 4, f=5 and the result "1".
        return value.substring(s+2+key.length(), f);
    }

    /**
     * Reports whether the file exists in the folder; any exception while checking counts as not
     * existing.
     */
    private boolean fileExists(String folderPath, String file) {
        boolean result = false;
        try {
            File sdcard = new File(folderPath);
            File newFile = new File(sdcard, file);
            result = newFile.exists();

        } catch (Exception e) {
            result = false;
        }

        if (result) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Creates the folder when missing and replaces the file's contents with the given bytes;
     * errors are printed, not thrown.
     */
    private void saveFile(String folderPath, String name, byte[] binary) {
        File sdcard = new File(folderPath);
        if (!sdcard.exists()) {
            sdcard.mkdirs();
        }
        File file = new File(sdcard, name);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(binary, 0, binary.length);
            fos.close();
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the file's text with a newline after every line; a missing or unreadable file gives
     * the text read so far, often "".
     */
    private String readFile(String folderPath, String file) {
        try {
            File readFile = new File(folderPath, file);
            StringBuilder text = new StringBuilder();
            try {
                BufferedReader br = new BufferedReader(new FileReader(readFile));
                String line;
                // Config.txt is written without line breaks, so it reads back as one line followed
                // by a single newline.
                while ((line = br.readLine()) != null) {
                    text.append(line);
                    text.append('\n');
                }
                br.close();
            }
            catch (IOException e) {
            }
            return text.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Settings results update thresholds, printing, verbose, face return, address and language;
     * enroll results only restore the rear camera choice.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {

            case REQUEST_CODE_SETTINGS: {
                if (resultCode == RESULT_OK) {

                    // Each numeric extra must be a decimal integer string, since Integer.parseInt
                    // throws on null or non-numeric text.
                    RECOG_CAPTURE_COUNT = Integer.parseInt(data.getStringExtra("RecogCaptureCount"));
                    RECOG_MIN_EYE_OPENNESS_PERCENT = Integer.parseInt(data.getStringExtra("RecogEyeOpenness"));
                    RECOG_MIN_FOCUS_PERCENT = Integer.parseInt(data.getStringExtra("RecogFocus"));

                    RECOG_MIN_DIAMETER = Integer.parseInt(data.getStringExtra("RecogDMin"));
                    RECOG_MAX_DIAMETER = Integer.parseInt(data.getStringExtra("RecogDMax"));

                    RECOG_MIN_SATURATION_PERCENT = Integer.parseInt(data.getStringExtra("RecogSMin"));
                    RECOG_MAX_SATURATION_PERCENT = Integer.parseInt(data.getStringExtra("RecogSMax"));


                    ENROLL_CAPTURE_COUNT = Integer.parseInt(data.getStringExtra("EnrollCaptureCount"));
                    ENROLL_MIN_EYE_OPENNESS_PERCENT = Integer.parseInt(data.getStringExtra("EnrollEyeOpenness"));
                    ENROLL_MIN_FOCUS_PERCENT = Integer.parseInt(data.getStringExtra("EnrollFocus"));

                    ENROLL_MIN_DIAMETER = Integer.parseInt(data.getStringExtra("EnrollDMin"));
                    ENROLL_MAX_DIAMETER = Integer.parseInt(data.getStringExtra("EnrollDMax"));

                    ENROLL_MIN_SATURATION_PERCENT = Integer.parseInt(data.getStringExtra("EnrollSMin"));
                    ENROLL_MAX_SATURATION_PERCENT = Integer.parseInt(data.getStringExtra("EnrollSMax"));

                    GAIN_FRONT = Integer.parseInt(data.getStringExtra("Gain_Front"));
                    SHUTTER_SPEED_FRONT = Integer.parseInt(data.getStringExtra("ShutterSpeed_Front"));
                    TIMEOUTSECONDS= Integer.parseInt(data.getStringExtra("TIMEOUTSECONDS"));

                    // A printing value of "1" turns printing on and starts the printer on a
                    // separate thread if it is not ready; any other value turns it off.
                    String PrintString=data.getStringExtra("PRINTING");

                    if (PrintString.equals("1"))
                    {
                        PRINTING=true;
                        Thread t = new Thread()
                        {
                            public void run()
                            {
                                if (!Printer.PrinterReady())
                                {
                                    Printer.StartMyPrinter(ThisApp);
                                }
                            }
                        };
                        t.start();
                    }
                    else
                    {
                        PRINTING = false;
                    }

                    Boolean newVERBOSE=false;

                    String VERBOSE_Str = data.getStringExtra("VERBOSE");

                    if (VERBOSE_Str.equals("1"))
                        newVERBOSE=true;

                    myEyeCloudClient.setVerbose(VERBOSE);

                    String RawReturnFace=data.getStringExtra("ReturnFace");
                    if (RawReturnFace.equals("1"))
                        RETURNFACE=true;
                    else
                        RETURNFACE=false;

                    // Config.txt is rewritten only when address, language, verbose or remote URL
                    // changed; threshold changes are not stored in the file.
                    if (
                            !IPAddress.equals(data.getStringExtra("IP")) ||
                                    !Language.equals(data.getStringExtra("LANGUAGE")) ||
                                    VERBOSE != newVERBOSE
                                    ||
                                    !REMOTEURL.equals(data.getStringExtra("REMOTEURL"))
                            )
                    {
                        IPAddress = data.getStringExtra("IP");
                        REMOTEURL = data.getStringExtra("REMOTEURL");

                        // The language stored is the one the client reports after setLanguage, not
                        // the raw extra.
                        myEyeCloudClient.setLanguage(data.getStringExtra("LANGUAGE"));
                        Language=myEyeCloudClient.getLanguage();
                        VERBOSE = newVERBOSE;

                        myEyeCloudClient.setVerbose(VERBOSE);

                        String VERBOSE_init = "<Verbose>0</Verbose>";
                        if (VERBOSE)
                            VERBOSE_init = "<Verbose>1</Verbose>";

                        String SOUND_init = "<SOUND>0</SOUND>";
                        if (SOUND)
                            SOUND_init = "<SOUND>1</SOUND>";

                        // Writes all five keys in a different order than writeConfigFile; ReadXML
                        // does not depend on the order.
                        String data123 = "<REMOTEURL>"+REMOTEURL+"</REMOTEURL><IP>" + IPAddress + "</IP><Language>" + Language + "</Language>" + VERBOSE_init + SOUND_init;
                        try {
                            saveFile(featurePath, "Config.txt", data123.getBytes("UTF-8"));
                        } catch (Exception e) {
                        }
                    }

                    // Runs whether or not the address changed, so new thresholds and timeout reach
                    // the client every time Settings returns OK.
                    setEyeCloudVariables();
                }
            }

            break;

            case REQUEST_CODE_Enroll:

                if (resultCode == RESULT_OK) {
                    // The enroll screen returns the rear camera choice; a missing extra means
                    // unchecked.
                    CB_RearCamera.setChecked(data.getBooleanExtra("REAR", false));
                }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStop() {
        // Lets the client stop its work and re-enables the button, so a capture cut short by
        // leaving the screen does not leave it disabled.
        myEyeCloudClient.EC_OnStop();
        mCaptureBtn.setEnabled(true);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
		// Client cleanup comes first, then the sensor listener registered in initUI is removed
		// from every sensor.
		myEyeCloudClient.EC_OnDestroy();
        ((SensorManager)getSystemService(Context.SENSOR_SERVICE)).unregisterListener(mySensorEventListener);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
    	super.onResume();
    }

    /**
     * Explicit finish after the default back handling.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Called on a background thread; tries to connect when the printer is not ready and prints
     * only if it is ready afterwards.
     */
    public void PrinterCertificate(String data)
    {
        if (PRINTING) {

            if (!Printer.PrinterReady()) {
                Printer.StartMyPrinter(ThisApp);
            }

            if (Printer.PrinterReady()) {
                PrintSection(data);
            } else {
                // The toast must run on the UI thread because this method runs on a worker thread.
                this.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(IA, "Failed to connect to printer.", Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Prints one certificate from a result packet: logo, title, date and time, a QR code with the
     * parsed fields, name, PIN, a barcode, then feeds and cuts the paper.
     */
    public void PrintSection(String data)
    {
        PrinterBusy=true;

        String TransNo=ReadXML(data, "TransNo");

        String Name = "Name: " + ReadXML(data, "13");
        String PIN = "PIN: " + ReadXML(data, "12");
        String Sex = ReadXML(data, "11");

        String lhd = ReadXML(data, "LeftHD");
        String rhd = ReadXML(data, "RightHD");
        String DBSize = ReadXML(data, "DBSize");
        String TH = ReadXML(data, "Threshold");
        String Eye = ReadXML(data, "10");

        String Camera = ReadXML(data, "9");
        // Same rule as the success display: the left distance is used unless it is "0".
        if (lhd.equals("0"))
            lhd=rhd;

        try
        {
            // Only a positive numeric size gets the label and grouping; otherwise the raw value
            // goes into the QR text.
            if (!DBSize.equals("") && Double.parseDouble(DBSize)>0) DBSize="DB Size: "+new DecimalFormat("#,###").format(Double.parseDouble(DBSize));
        }
        catch(Exception e)
        {

        }

        if (lhd.length() > 5)
            lhd = "HD: " + lhd.substring(0, 5);
        if (TH.length() > 5)
            TH = "ThreadHold: " + TH.substring(0, 5);

        // Same camera code mapping as the screen, with a label prefix; unknown codes pass through.
        if (Camera.equals("1"))
            Camera = "Camera: H100";
        else if (Camera.equals("2"))
            Camera = "Camera: EyeGuard";
        else if (Camera.equals("3"))
            Camera = "Camera: EyeTrust";
        else if (Camera.equals("4"))
            Camera = "Camera: EyeSign";
        else if (Camera.equals("5"))
            Camera = "Camera: EyeCash";
        else if (Camera.equals("6"))
            Camera = "Camera: EyeHood";
        else if (Camera.equals("7"))
            Camera = "Camera: EyeLite";
        else if (Camera.equals("99"))
            Camera = "Camera: Android";

        if (Sex.equals("2"))
            Sex = "Sex: Female";
        else if (Sex.equals("1"))
            Sex = "Sex: Male";

        if (ReadXML(data, "10").equals("1"))
            Eye = "Eye: Left";
        else if (ReadXML(data, "10").equals("2"))
            Eye = "Eye: Right";

        Bitmap LogoImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.logo);
        Printer.SetLanguage("ENG");
        Printer.PrintLogo(LogoImage);
        Printer.WalkPrinter(2);

        Printer.PrintLine("Certificate", 1, 1);
        Printer.WalkPrinter(1);
        // The print time uses day/month/year with 24-hour time.
        String DateTime=new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
        Printer.PrintLine(DateTime, 0, 1);

        // The QR text holds one field per line, built from the labelled strings above.
        Printer.PrintQRCode("Verified by Example Agency "+TransNo+"\nTime: "+new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date())+"\n"+PIN+"\n"+Name+"\n"+Sex+"\n"+lhd+"\n"+TH+"\n"+DBSize+"\n"+Eye+"\n"+Camera+"\n");
        Printer.PrintLine(ReadXML(data, "13"), 1, 1);
        Printer.PrintLine(ReadXML(data, "12"), 0, 1);
        Printer.WalkPrinter(1);
        Printer.PrintBarCode("vendor.example");
        // Feeds extra lines before cutting so the printed content clears the cutter.
        Printer.WalkPrinter(6);
        Printer.CutPaper();

        PrinterBusy=false;
    }

    /**
     * Assigned in initUI from the layout.
     */
    public TextView spareText1 = null;
    public TextView spareText2 = null;
    public TextView spareText3 = null;
    public TextView spareText4 = null;

    private float[] accels = new float[3];
    private float[] mags = new float[3];
    private float[] values = new float[3];

    private float[] gravity;
    private float[] magnetic;
    private float azimuth;
    private float pitch;
    private float roll;

    // Stops an ongoing capture when the phone is not held upright.
    private SensorEventListener mySensorEventListener = new SensorEventListener()
    {
        // Counts accelerometer events so the upright check runs on the first event and then on
        // every 20th one.
        int counter=0;
        boolean FirstTime=true;

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy)
        {

        }

        @Override
        public void onSensorChanged(SensorEvent event)
        {
            // Acts only on accelerometer events and only while tilt monitoring is on; magnetic
            // field events are ignored here.
            if (TILT && event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                counter++;
                if (counter == 20 || FirstTime) {
                    FirstTime = false;
                    counter = 0;

                    // Only a running capture is stopped; outside a capture the readings are
                    // ignored.
                    if (myEyeCloudClient.isCaptureOnGoing()) {
                        // Upright means y-axis acceleration of at least 7.5, x within -3.5 to 3.5
                        // and z within -6.5 to 7.5; e.g. a phone lying flat reads z near 9.8,
                        // fails the check and the capture stops.
                        if (!(event.values[2] >= -6.5 &&
                                event.values[2] <= 7.5 &&
                                event.values[1] >= 7.5 &&
                                event.values[0] >= -3.5 &&
                                event.values[0] <= 3.5)) {
                            mCaptureBtn.setEnabled(true);
                            myEyeCloudClient.EC_StopIrisCapture();
                            Toast.makeText(IA, "Phone is tilted. Please make sure phone is in an upright position.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }
    };
}
