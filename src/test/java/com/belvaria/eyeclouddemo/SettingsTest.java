/*
 * Checks that the Settings activity shows the values it is launched with and, on back, returns the
 * edited values as strings under its own result keys. Ints come back as decimal text and booleans
 * as "1" or "0".
 */
package com.belvaria.eyeclouddemo;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void editedValuesComeBackUnderTheResultKeysOnBack() {
        // Extras as IrisActivity.onSettingsButtonClick sends them.
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.putExtra("IP", "127.0.0.1:8080");
        i.putExtra("REMOTEURL", "");
        i.putExtra("LANGUAGE", "EN");
        // Int extras are expected back as decimal strings: 3 is shown as "3" in the count field,
        // and 40 comes back as "40".
        i.putExtra("RECOG_CAPTURE_COUNT", 3);
        i.putExtra("ENROLL_MIN_FOCUS_PERCENT", 40);
        i.putExtra("GAIN_FRONT", 7);
        i.putExtra("SHUTTER_SPEED_FRONT", 11);
        i.putExtra("TIMEOUTSECONDS", 20);
        // Booleans become "1" for true and "0" for false. RETURNFACE starts false, but the check
        // box is ticked below, so "1" is expected.
        i.putExtra("PRINTING", true);
        i.putExtra("RETURNFACE", false);
        // setup() runs the activity through create, start and resume, so its views hold the extras
        // before they are read.
        ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class, i).setup();
        Settings settings = controller.get();

        assertEquals("3", ((EditText) settings.findViewById(R.id.ImgCount)).getText().toString());
        ((EditText) settings.findViewById(R.id.ImgCount)).setText("5");
        ((EditText) settings.findViewById(R.id.ET_IPAddress)).setText("127.0.0.1:9090");
        ((CheckBox) settings.findViewById(R.id.checkBoxFace)).setChecked(true);
        // The back press is what sets the result that is read below. No other call finishes the
        // activity.
        settings.onBackPressed();

        ShadowActivity shadow = shadowOf(settings);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        // The result keys differ from the launch keys: RECOG_CAPTURE_COUNT comes back as
        // RecogCaptureCount, and ENROLL_MIN_FOCUS_PERCENT as EnrollFocus.
        assertEquals("5", result.getStringExtra("RecogCaptureCount"));
        assertEquals("40", result.getStringExtra("EnrollFocus"));
        assertEquals("7", result.getStringExtra("Gain_Front"));
        assertEquals("11", result.getStringExtra("ShutterSpeed_Front"));
        assertEquals("20", result.getStringExtra("TIMEOUTSECONDS"));
        assertEquals("127.0.0.1:9090", result.getStringExtra("IP"));
        assertEquals("EN", result.getStringExtra("LANGUAGE"));
        assertEquals("1", result.getStringExtra("PRINTING"));
        assertEquals("1", result.getStringExtra("ReturnFace"));
        // VERBOSE is never put into the launch intent, yet "0" is expected, so the activity fills
        // it in itself.
        assertEquals("0", result.getStringExtra("VERBOSE"));
        assertEquals("V1.0", ((android.widget.TextView) settings.findViewById(R.id.TV_Version)).getText().toString());
    }
}
