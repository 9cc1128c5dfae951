/*
 * Shows the capture settings handed over in the launching intent's extras so the user can edit
 * them, and hands them back when Back is pressed. onCreate binds the views and fills them from the
 * extras: integers become decimal text, booleans set checkboxes, and strings are copied as they
 * are. onBackPressed reads every field back as a String, encodes each checkbox as "1" or "0", sets
 * RESULT_OK and finishes. Several keys are read under one name and returned under another, so the
 * caller has to parse the result strings under the return keys.
 */
package com.belvaria.eyeclouddemo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

public class Settings extends Activity{

    /**
     * Recognition thresholds, filled from RECOG_* extras and returned under Recog* keys.
     */
    EditText ET_RecogCaptureCount = null;
    EditText ET_RecogEyeOpenness = null;
    EditText ET_RecogFocus = null;
    EditText ET_RecogDMin = null;
    EditText ET_RecogDMax = null;
    EditText ET_RecogSMin = null;
    EditText ET_RecogSMax = null;


    /**
     * Enrollment thresholds, filled from ENROLL_* extras and returned under Enroll* keys.
     */
    EditText ET_EnrollCaptureCount = null;
    EditText ET_EnrollEyeOpenness = null;
    EditText ET_EnrollFocus = null;
    EditText ET_EnrollDMin = null;
    EditText ET_EnrollDMax = null;
    EditText ET_EnrollSMin = null;
    EditText ET_EnrollSMax = null;

    /**
     * Filled from GAIN_FRONT and returned as Gain_Front.
     */
    EditText ET_Gain_Front = null;
    EditText ET_Timeout = null;
    /**
     * Filled from SHUTTER_SPEED_FRONT and returned as ShutterSpeed_Front.
     */
    EditText ET_AE_Rear = null;

    EditText ET_Language = null;

    CheckBox CB_HalfImage = null;
    CheckBox CB_MUTE = null;
    EditText ET_RemoteURL = null;
    EditText ET_IPAddress = null;

    CheckBox CB_Printing = null;
    CheckBox CB_ReturnFace = null;
    CheckBox CB_Verbose = null;


    /**
     * Shows "V" followed by the package versionName.
     */
    TextView TV_Version = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // The extras are read throughout onCreate, so this activity has to be started with an
        // intent that carries them.
        final Bundle extras = getIntent().getExtras();

        TV_Version = (TextView)findViewById(R.id.TV_Version);
        ET_Language = (EditText)findViewById(R.id.ET_Language);


        ET_IPAddress = (EditText)findViewById(R.id.ET_IPAddress);

        CB_Printing = (CheckBox)findViewById(R.id.checkBoxPrinting);
        CB_ReturnFace = (CheckBox)findViewById(R.id.checkBoxFace);
        CB_Verbose = (CheckBox)findViewById(R.id.checkBoxVerbose);

        // Bundle.getBoolean returns false for a missing key, so an absent flag leaves the box
        // unchecked.
        CB_Printing.setChecked(extras.getBoolean("PRINTING"));
        CB_ReturnFace.setChecked(extras.getBoolean("RETURNFACE"));
        CB_Verbose.setChecked(extras.getBoolean("VERBOSE"));

        // The IP and LANGUAGE strings are shown as stored and returned under the same keys.
        ET_IPAddress.setText(extras.getString("IP"));
        ET_Language.setText(extras.getString("LANGUAGE"));

        try {
            // This looks up the running app's own package, with no extra info flags.
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = "V"+pinfo.versionName;
            TV_Version.setText(versionName);
        } catch (final PackageManager.NameNotFoundException e) {
            // If the lookup fails, the version label keeps its layout text.
            ;
        }

        ET_RecogCaptureCount = (EditText) findViewById(R.id.ImgCount);
        ET_RecogEyeOpenness = (EditText) findViewById(R.id.EyeOpennessTextBox);
        ET_RecogFocus = (EditText) findViewById(R.id.FocusTextBox);
        ET_RecogDMin = (EditText) findViewById(R.id.MinDiameterTextBox);
        ET_RecogDMax= (EditText) findViewById(R.id.MaxDiameterTextBox);

        ET_RecogSMin = (EditText) findViewById(R.id.MinSaturationTextBox);
        ET_RecogSMax = (EditText) findViewById(R.id.MaxSaturationTextBox);

        ET_EnrollCaptureCount = (EditText) findViewById(R.id.EnrollImgCount);
        ET_EnrollEyeOpenness = (EditText) findViewById(R.id.EnrollEyeOpennessTextBox);
        ET_EnrollFocus = (EditText) findViewById(R.id.EnrollFocusTextBox);
        ET_EnrollDMin = (EditText) findViewById(R.id.EnrollMinDiameterTextBox);
        ET_EnrollDMax= (EditText) findViewById(R.id.EnrollMaxDiameterTextBox);

        ET_EnrollSMin = (EditText) findViewById(R.id.EnrollMinSaturationTextBox);
        ET_EnrollSMax = (EditText) findViewById(R.id.EnrollMaxSaturationTextBox);

        ET_Gain_Front = (EditText) findViewById(R.id.backGainBox);

        ET_RemoteURL = (EditText) findViewById(R.id.ET_RemoteURL);
        ET_AE_Rear = (EditText) findViewById(R.id.backAEBox);


        ET_Timeout = (EditText) findViewById(R.id.ET_Timeout);

        // Bundle.getInt returns 0 for a missing key, so an absent threshold shows as "0"; for
        // example, no RECOG_CAPTURE_COUNT gives the text "0".
        ET_RecogCaptureCount.setText(Integer.toString(extras.getInt("RECOG_CAPTURE_COUNT")));
        ET_RecogEyeOpenness.setText(Integer.toString(extras.getInt("RECOG_MIN_EYE_OPENNESS_PERCENT")));
        ET_RecogFocus.setText(Integer.toString(extras.getInt("RECOG_MIN_FOCUS_PERCENT")));
        ET_RecogDMin.setText(Integer.toString(extras.getInt("RECOG_MIN_DIAMETER")));
        ET_RecogDMax.setText(Integer.toString(extras.getInt("RECOG_MAX_DIAMETER")));
        ET_RecogSMin.setText(Integer.toString(extras.getInt("RECOG_MIN_SATURATION_PERCENT")));
        ET_RecogSMax.setText(Integer.toString(extras.getInt("RECOG_MAX_SATURATION_PERCENT")));

        ET_EnrollCaptureCount.setText(Integer.toString(extras.getInt("ENROLL_CAPTURE_COUNT")));
        ET_EnrollEyeOpenness.setText(Integer.toString(extras.getInt("ENROLL_MIN_EYE_OPENNESS_PERCENT")));
        ET_EnrollFocus.setText(Integer.toString(extras.getInt("ENROLL_MIN_FOCUS_PERCENT")));
        ET_EnrollDMin.setText(Integer.toString(extras.getInt("ENROLL_MIN_DIAMETER")));
        ET_EnrollDMax.setText(Integer.toString(extras.getInt("ENROLL_MAX_DIAMETER")));
        ET_EnrollSMin.setText(Integer.toString(extras.getInt("ENROLL_MIN_SATURATION_PERCENT")));
        ET_EnrollSMax.setText(Integer.toString(extras.getInt("ENROLL_MAX_SATURATION_PERCENT")));

        // Gain and timeout are read as ints, while REMOTEURL is read as a string.
        ET_Gain_Front.setText(Integer.toString(extras.getInt("GAIN_FRONT")));
        ET_RemoteURL.setText(extras.getString("REMOTEURL"));
        ET_Timeout.setText(Integer.toString(extras.getInt("TIMEOUTSECONDS")));

        // The rear AE box shows the front shutter speed value.
        ET_AE_Rear.setText(Integer.toString(extras.getInt("SHUTTER_SPEED_FRONT")));




        // Portrait is requested after all views are filled.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Back always returns RESULT_OK with the current text, replacing the default back handling;
     * nothing is validated, so an empty field comes back as "".
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();


        // Every value goes back as the raw field text rather than a number.
        intent.putExtra("RecogCaptureCount", ET_RecogCaptureCount.getText().toString());
        intent.putExtra("RecogEyeOpenness", ET_RecogEyeOpenness.getText().toString());
        intent.putExtra("RecogFocus", ET_RecogFocus.getText().toString());
        intent.putExtra("RecogDMin", ET_RecogDMin.getText().toString());
        intent.putExtra("RecogDMax", ET_RecogDMax.getText().toString());
        intent.putExtra("RecogSMin", ET_RecogSMin.getText().toString());
        intent.putExtra("RecogSMax", ET_RecogSMax.getText().toString());

        intent.putExtra("EnrollCaptureCount", ET_EnrollCaptureCount.getText().toString());
        intent.putExtra("EnrollEyeOpenness", ET_EnrollEyeOpenness.getText().toString());
        intent.putExtra("EnrollFocus", ET_EnrollFocus.getText().toString());
        intent.putExtra("EnrollDMin", ET_EnrollDMin.getText().toString());
        intent.putExtra("EnrollDMax", ET_EnrollDMax.getText().toString());
        intent.putExtra("EnrollSMin", ET_EnrollSMin.getText().toString());
        intent.putExtra("EnrollSMax", ET_EnrollSMax.getText().toString());

        // The return key differs from the GAIN_FRONT key used for input.
        intent.putExtra("Gain_Front", ET_Gain_Front.getText().toString());

        intent.putExtra("TIMEOUTSECONDS", ET_Timeout.getText().toString());
        intent.putExtra("REMOTEURL", ET_RemoteURL.getText().toString());
        // The value comes from the rear AE box and is returned under the front shutter speed key.
        intent.putExtra("ShutterSpeed_Front", ET_AE_Rear.getText().toString());

        intent.putExtra("IP", ET_IPAddress.getText().toString());
        intent.putExtra("LANGUAGE", ET_Language.getText().toString());

        // Checkbox state is encoded as the string "1" or "0", not as a boolean extra.
        if(CB_Printing.isChecked()){
            intent.putExtra("PRINTING", "1");
        }else {
            intent.putExtra("PRINTING", "0");
        }

        // The key is read as RETURNFACE but returned as ReturnFace.
        if(CB_ReturnFace.isChecked()){
            intent.putExtra("ReturnFace", "1");
        }else {
            intent.putExtra("ReturnFace", "0");
        }

        if(CB_Verbose.isChecked()){
            intent.putExtra("VERBOSE", "1");
        }else {
            intent.putExtra("VERBOSE", "0");
        }

        setResult(RESULT_OK, intent);
        finish();
    }
}
