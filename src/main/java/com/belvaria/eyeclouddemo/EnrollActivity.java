/*
 * Collects a person's identity details and an eye selection, then asks an EyeCloudClient to
 * enroll, modify or delete that person at a web service whose address comes from Config.txt. Each
 * button handler validates the form, records the pending operation in EnrollDeleteModify and the
 * eye choice in EyeType, disables the controls and calls the client with ECListener. The listener
 * later re-enables the controls and reports the outcome according to EnrollDeleteModify. When the
 * face box is ticked, enrolling first launches the system camera, and onActivityResult recovers
 * the photo, decodes it and sends the enroll request with that bitmap. onCreate must run before
 * any handler, because it builds the client and loads IP and REMOTEURL.
 */
package com.belvaria.eyeclouddemo;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.belvaria.eyecloudclient.EyeCloudClient;
import com.belvaria.eyecloudclient.OnEyeCloudClientReturnListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

/**
 * Activity behind the enroll screen; the button handlers onEnroll, onModify, onDelete and
 * onCallCancelEnroll take a View and are bound from the layout rather than registered here.
 */
public class EnrollActivity extends Activity {
    /**
     * Read from the client in onCreate and used by initUI to decide whether the operator may
     * toggle the rear-camera box: type 3 enables it, and any other type disables it.
     */
    private static int DEVICE_IMAGER_TYPE;
    private Camera camera;
    /**
     * Static, so the temp photo path and its File and content Uri outlive this instance;
     * setsFilePath always updates all three together.
     */
    public static String sFilePath = "";
    public static File CurrentFile;
    public static Uri CurrentUri;
    private Button mEnrollBtn, mModifyBtn;
    private EyeCloudClient myEyeCloudClient = null;

    public CheckBox CheckBoxRearCamera = null;
    /**
     * Self-reference, so code inside the anonymous listener and runnables can reach the activity
     * as a Context without qualifying this.
     */
    public EnrollActivity IA = this;
    public CheckBox LeftCheckBox = null;
    public CheckBox RightCheckBox = null;
    public CheckBox FaceCheckBox = null;
    public RadioButton MaleRadioButton = null;
    public RadioButton FemaleRadioButton = null;
    public EditText NameEditText = null;
    public EditText ForeignNameEditText = null;
    public EditText DOBEditText = null;
    public EditText NationalityEditText = null;
    public EditText ApplicationDataEditText = null;
    public TextView PINTextView = null;
    public String LastSaturation = "";
    public String LastDiameter = "";
    public String LastEyeOpenness = "";
    public String LastShutter = "";
    public String LastFocus = "";

    private static Boolean BMP = false;

    /**
     * Request code that onActivityResult matches to recognise the camera result started by
     * onEnroll.
     */
    private int CAMERA_REQUEST = 100;
    /**
     * Pending operation code shared by the handlers, ECListener and onActivityResult: 1 is enroll,
     * 2 is delete and 3 is modify. It stays 0 until a handler first sets it, and ECListener does
     * nothing for 0.
     */
    private int EnrollDeleteModify = 0;
    /**
     * Eye selection sent to the client: 1 for the left eye only, 2 for the right eye only, 3 for
     * both. It is reset to 0 at the start of each handler.
     */
    private int EyeType = 0;
    /**
     * Holds the identity fragment built by onEnroll, so that onActivityResult can still send it
     * after the camera returns.
     */
    private String EnrolXML = "";
    private String ModifyXML = "";

    private boolean Rear = false;
    /**
     * Mirrors the enabled state last set by enableButtons; onDelete reads it to ignore clicks
     * while a request is running.
     */
    private boolean enableCapture = true;

    /**
     * Folder that holds Config.txt, which onCreate reads for the IP and REMOTEURL tags.
     */
    private String configPath = Environment.getExternalStorageDirectory().toString() + "/BelvaRia";
    private String ConsumerCode = "";
    private String ProviderCode = "";
    /**
     * Folder for the temporary face photo Temp.jpg; getTempFileString creates it on demand.
     */
    private String featurePath = Environment.getExternalStorageDirectory().toString() + "/BelvaRia/Images";
    /**
     * Display names of every gallery image taken just before the camera starts, so
     * onActivityResult can tell which image is new.
     */
    public ArrayList<String> GalleryList = new ArrayList<String>();

    private String IP = "";
    private String REMOTEURL = "";

    // SOUND FOR GALAXY AND EYECLOUD
    private boolean SOUND = false;

    private boolean TILT = true;

    // GALAXY FLASH DEFAULT IS NOT ON, FALSE
    private boolean FLASH = false;
    /**
     * Default of 3 is overwritten in onCreate, where getInt yields 0 if the launching intent has
     * no FLASHCOUNT extra.
     */
    private int FLASHCOUNT = 3;


    // *****************************************************************************************************************
    // Called when an EyeCloud request returns; updates the UI on the main thread
    // *****************************************************************************************************************
    OnEyeCloudClientReturnListener ECListener = new OnEyeCloudClientReturnListener() {
        @Override
        public void onEyeCloudClientReturn(final Long ReturnValue, final String ReturnedPacket, String extra, byte[] data, Double number, final Long StatusVal, final String StatusStr) {
            // The result can arrive off the main thread, so every view change is posted with
            // runOnUiThread; touching views directly from another thread would throw.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Re-enables every control first, whatever the outcome, so a failed request
                    // never leaves the screen locked.
                    enableButtons(true);
                    if (EnrollDeleteModify == 1) {
                        IA.mEnrollBtn.setEnabled(true);
                        // The Long is unboxed for the comparison with -1. On failure, the PIN view
                        // shows the text of a tag named "Error " followed by the status number, or
                        // "" if the packet has no such tag.
                        if (ReturnValue == -1) {
                            PINTextView.setText(ReadXML(ReturnedPacket, "Error " + Long.toString(StatusVal)));
                            Toast.makeText(IA, StatusStr + " (" + Long.toString(StatusVal) + ")", Toast.LENGTH_LONG).show();
                        } else {
                            // A non-negative status means the service issued a PIN. For example, a
                            // packet holding <PIN>42</PIN> shows "42". A negative status keeps the
                            // old PIN text and puts the status and PIN in the toast instead.
                            if (StatusVal >= 0) {
                                PINTextView.setText(ReadXML(ReturnedPacket, "PIN"));
                                Toast.makeText(IA, StatusStr, Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(IA, StatusStr + " " + ReadXML(ReturnedPacket, "PIN"), Toast.LENGTH_LONG).show();
                            }
                        }
                    } else if (EnrollDeleteModify == 2) {
                        // Delete compares against the client's FAIL constant rather than -1, and a
                        // successful delete leaves the PIN view unchanged.
                        if (ReturnValue == EyeCloudClient.Function.FAIL) {
                            PINTextView.setText(ReadXML(ReturnedPacket, "Error " + Long.toString(StatusVal)));
                            Toast.makeText(IA, StatusStr + " (" + Long.toString(StatusVal) + ")", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(IA, StatusStr, Toast.LENGTH_LONG).show();
                        }
                    } else if (EnrollDeleteModify == 3) {
                        IA.mEnrollBtn.setEnabled(true);
                        if (ReturnValue == -1) {
                            PINTextView.setText(ReadXML(ReturnedPacket, "Error " + Long.toString(StatusVal)));
                            Toast.makeText(IA, StatusStr + " (" + Long.toString(StatusVal) + ")", Toast.LENGTH_LONG).show();
                        } else {
                            PINTextView.setText(ReadXML(ReturnedPacket, "PIN"));
                            Toast.makeText(IA, StatusStr, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
        }
    };

    /**
     * Picks the provider and consumer codes from the configured IP: one fixed address selects one
     * pair, and any other value, including an empty IP, selects the other pair. Each request path
     * calls this just before contacting the service.
     */
    void SetProviderConsumer() {
        if (IP.equals("192.168.20.50")) {
            ProviderCode = "IGTEST";
            ConsumerCode = "ROF";
        } else {
            ProviderCode = "UNHCR";
            ConsumerCode = "WFP";
        }
    }

    /**
     * Enables or disables every capture and request control together and records the state in the
     * enableCapture field, which the parameter shadows; hence the this qualifier.
     */
    private void enableButtons(boolean enableCapture) {
        this.enableCapture = enableCapture;
        LeftCheckBox.setEnabled(enableCapture);
        RightCheckBox.setEnabled(enableCapture);
        FaceCheckBox.setEnabled(enableCapture);
        CheckBoxRearCamera.setEnabled(enableCapture);
        mModifyBtn.setEnabled(enableCapture);
        mEnrollBtn.setEnabled(enableCapture);
    }

    /**
     * An empty path clears both CurrentFile and CurrentUri. Otherwise the Uri comes from
     * FileProvider, whose authority string must match a provider declared for the app, or
     * getUriForFile rejects the file.
     */
    public void setsFilePath(String path) {
        sFilePath = path;
        CurrentFile = null;
        CurrentUri = null;
        if (!sFilePath.equalsIgnoreCase("")) {
            CurrentFile = new File(sFilePath);
            CurrentUri = FileProvider.getUriForFile(this, "com.belvaria.eyeclouddemo.fileprovider", CurrentFile);
        }
    }

    /**
     * Always returns the same path, featurePath/Temp.jpg, so each face capture overwrites the
     * previous one. mkdir creates only the last folder, so the parent folder must already exist
     * for the Images folder to be made.
     */
    private String getTempFileString() {
        File dir1 = new File(featurePath);
        if (!dir1.exists()) {
            dir1.mkdir();
        }
        File extBaseDir = new File(featurePath, "Temp.jpg");
        return extBaseDir.getPath();
    }

    /**
     * Rebuilds GalleryList from scratch with the display name of every external image. If the
     * query returns no cursor or no rows, the list stays empty, and every gallery image will later
     * count as new.
     */
    private void FillPhotoList() {
        GalleryList.clear();
        String[] projection = new String[] {MediaStore.Images.Media.DISPLAY_NAME};
        Uri image = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor imagecursor = null;
        if (image != null) {
            imagecursor = managedQuery(image, projection, null, null, null);
        }
        if (imagecursor != null && imagecursor.moveToFirst()) {
            do
                GalleryList.add(imagecursor.getString(0));
            while (imagecursor.moveToNext());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.enrollayout);

        // The six view ids are the preview, container, eye, mask, progress and result views the
        // client draws into; they must exist in enrollayout.
        myEyeCloudClient = new EyeCloudClient(this, R.id.iv_camera2,
                R.id.captureContainer2,
                R.id.eye2,
                R.id.iv_mask2,
                R.id.progressBar2,
                R.id.ie_final_result2);

        // getExtras is used without a null check, so this activity expects to be started with an
        // intent carrying BMP, REAR, SOUND, FLASH and FLASHCOUNT.
        Bundle bundle = getIntent().getExtras();
        BMP = bundle.getBoolean("BMP");
        Rear = bundle.getBoolean("REAR");
        SOUND = bundle.getBoolean("SOUND");

        // FLASH == TRUE IN GALAXY MEANS HIGH POWERED LIGHTS COME ON BEFORE IRIS CAPTURE
        FLASH = bundle.getBoolean("FLASH");
        FLASHCOUNT = bundle.getInt("FLASHCOUNT");

        myEyeCloudClient.setMute(!SOUND);

        // Must be read before initUI, which uses it to set the rear-camera box.
        DEVICE_IMAGER_TYPE = myEyeCloudClient.getDeviceImagerType();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        IP = ReadXML(readFile(configPath, "Config.txt"), "IP");
        REMOTEURL = ReadXML(readFile(configPath, "Config.txt"), "REMOTEURL");
        myEyeCloudClient.setRemoteURL(REMOTEURL);
        myEyeCloudClient.setFlashCount(FLASHCOUNT);
        myEyeCloudClient.setFlash(FLASH);

        // initUI runs after the extras are read, because it applies Rear to the rear-camera
        // checkbox.
        initUI();

        // Stay in Portrait mode
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private void initUI() {
        mEnrollBtn = findViewById(R.id.btn_Enrol);
        mModifyBtn = findViewById(R.id.btn_Modify);
        PINTextView = findViewById(R.id.enrollPINTextView);

        LeftCheckBox = findViewById(R.id.leftCheckBox2);
        RightCheckBox = findViewById(R.id.rightCheckBox2);

        // ALSO CAPTURE A REGULAR FACE IMAGE
        FaceCheckBox = findViewById(R.id.faceCheckBox2);

        CheckBoxRearCamera = findViewById(R.id.RearCheckBox2);

        MaleRadioButton = findViewById(R.id.maleRadioButton);
        FemaleRadioButton = findViewById(R.id.femaleRadioButton);

        // Default selection is the left eye only, so a fresh screen yields EyeType 1.
        LeftCheckBox.setChecked(true);
        RightCheckBox.setChecked(false);
        FaceCheckBox.setChecked(false);

        // THE REAR CAMERA CHECKBOX CAN ONLY BE CHANGED BY THE OPERATOR FOR IMAGER TYPE 3
        if (DEVICE_IMAGER_TYPE == 3) {
            CheckBoxRearCamera.setChecked(false);
            CheckBoxRearCamera.setEnabled(true);
        } else {
            CheckBoxRearCamera.setEnabled(false);

            if (DEVICE_IMAGER_TYPE == 1)
                CheckBoxRearCamera.setChecked(false);
            else
                CheckBoxRearCamera.setChecked(true);
        }

        // Replaces the checked state chosen above with the caller's REAR extra; only the enabled
        // state from the imager-type branch remains.
        CheckBoxRearCamera.setChecked(Rear);

        // The two click listeners keep exactly one sex selected, even if the radio buttons are not
        // in a shared group.
        MaleRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MaleRadioButton.setChecked(true);
                FemaleRadioButton.setChecked(false);
            }
        });

        FemaleRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MaleRadioButton.setChecked(false);
                FemaleRadioButton.setChecked(true);
            }
        });

        NameEditText = findViewById(R.id.nameEditText3);
        ForeignNameEditText = findViewById(R.id.name1EditText2);
        DOBEditText = findViewById(R.id.DOBEditText2);
        NationalityEditText = findViewById(R.id.NATEditText2);
        ApplicationDataEditText = findViewById(R.id.appDataEditText2);
    }

    public void onModify(View view) {
        EyeType = 0;
        EnrollDeleteModify = 3;

        // Maps the two eye boxes to EyeType; for example, left and right both ticked gives 3. With
        // neither ticked, the method stops before any state beyond EyeType and EnrollDeleteModify
        // changes.
        if (LeftCheckBox.isChecked() && RightCheckBox.isChecked())
            EyeType = 3;
        else if (LeftCheckBox.isChecked())
            EyeType = 1;
        else if (RightCheckBox.isChecked())
            EyeType = 2;
        else {
            Toast.makeText(IA, "Error. Please pick which eye you would like to capture.", Toast.LENGTH_LONG).show();
            return;
        }

        if (NameEditText.getText().toString().equals("")) {
            Toast.makeText(IA, "Error. Please fill name.", Toast.LENGTH_LONG).show();
            return;
        }

        if (!MaleRadioButton.isChecked() && !FemaleRadioButton.isChecked()) {
            Toast.makeText(IA, "Error. Please pick the sex.", Toast.LENGTH_LONG).show();
            return;
        }

        if (DOBEditText.getText().toString().equals("")) {
            Toast.makeText(IA, "Error. Please fill date of birth.", Toast.LENGTH_LONG).show();
            return;
        }

        // Requires exactly three characters; the code checks only the length, not whether they are
        // letters.
        if (NationalityEditText.getText().toString().length() != 3) {
            Toast.makeText(IA, "Error. Please fill nationality 3 letter code.", Toast.LENGTH_LONG).show();
            return;
        }

        // Gender is sent as "1" for male and "2" for female; the check above guarantees one of
        // them is selected.
        String gender = "";

        if (MaleRadioButton.isChecked())
            gender = "1";
        else
            gender = "2";

        // Field text is concatenated directly between tags, so any markup characters typed into a
        // field become part of the fragment. The empty and zero tags fill out a fixed set of
        // fields.
        ModifyXML = "<PersonName>" + NameEditText.getText().toString()
                + "</PersonName>" + "<ForeignName>"
                + ForeignNameEditText.getText().toString()
                + "</ForeignName>" + "<Gender>" + gender
                + "</Gender>" + "<DOB>" + DOBEditText.getText().toString()
                + "</DOB>" + "<Nationality>"
                + NationalityEditText.getText().toString()
                + "</Nationality>" + "<IdentityDocType>0</IdentityDocType>"
                + "<IdentityDocNo>0</IdentityDocNo>" + "<UserID></UserID>"
                + "<UserID1></UserID1>"
                + "<UserID2></UserID2>"
                + "<UserList1></UserList1>"
                + "<UserList2></UserList2>"
                + "<AppData>" + ApplicationDataEditText.getText().toString()
                + "</AppData>" + "<UserFlag1></UserFlag1>"
                + "<UserFlag2></UserFlag2>"
                + "<UserFlag3></UserFlag3>"
                + "<ActivityFlag></ActivityFlag>"
                + "<UserFlag3Date></UserFlag3Date>"
                + "<IrisImageFormat></IrisImageFormat>"
                + "<FaceImageFormat></FaceImageFormat>";

        // Controls stay disabled until ECListener runs or the user cancels.
        enableButtons(false);

        SetProviderConsumer();

        // Modify always sends a null face image; only enroll can attach a photo.
        myEyeCloudClient.EC_Modify(ECListener,
                ProviderCode,
                ConsumerCode,
                "http://" + IP + "/eyeCloudWSH/eyeCloudWSH.asmx",
                EyeType,
                null,
                CheckBoxRearCamera.isChecked(),
                ModifyXML);
    }/* end onModify */


    /**
     * Performs the same validation and fragment building as onModify, but it can capture a face
     * photo before contacting the service.
     */
    public void onEnroll(View view) {
        EyeType = 0;
        EnrollDeleteModify = 1;

        if (LeftCheckBox.isChecked() && RightCheckBox.isChecked())
            EyeType = 3;
        else if (LeftCheckBox.isChecked())
            EyeType = 1;
        else if (RightCheckBox.isChecked())
            EyeType = 2;
        else {
            Toast.makeText(IA, "Error. Please pick which eye you would like to capture.", Toast.LENGTH_LONG).show();
            return;
        }

        if (NameEditText.getText().toString().equals("")) {
            Toast.makeText(IA, "Error. Please fill name.", Toast.LENGTH_LONG).show();
            return;
        }

        if (!MaleRadioButton.isChecked() && !FemaleRadioButton.isChecked()) {
            Toast.makeText(IA, "Error. Please pick the sex.", Toast.LENGTH_LONG).show();
            return;
        }

        if (DOBEditText.getText().toString().equals("")) {
            Toast.makeText(IA, "Error. Please fill date of birth.", Toast.LENGTH_LONG).show();
            return;
        }

        if (NationalityEditText.getText().toString().length() != 3) {
            Toast.makeText(IA, "Error. Please fill nationality 3 letter code.", Toast.LENGTH_LONG).show();
            return;
        }

        String gender = "";

        if (MaleRadioButton.isChecked())
            gender = "1";
        else
            gender = "2";

        EnrolXML = "<PersonName>" + NameEditText.getText().toString()
                + "</PersonName>" + "<ForeignName>"
                + ForeignNameEditText.getText().toString()
                + "</ForeignName>" + "<Gender>" + gender
                + "</Gender>" + "<DOB>" + DOBEditText.getText().toString()
                + "</DOB>" + "<Nationality>"
                + NationalityEditText.getText().toString()
                + "</Nationality>" + "<IdentityDocType>0</IdentityDocType>"
                + "<IdentityDocNo>0</IdentityDocNo>" + "<UserID></UserID>"
                + "<UserID1></UserID1>"
                + "<UserID2></UserID2>"
                + "<UserList1></UserList1>"
                + "<UserList2></UserList2>"
                + "<AppData>" + ApplicationDataEditText.getText().toString()
                + "</AppData>" + "<UserFlag1></UserFlag1>"
                + "<UserFlag2></UserFlag2>"
                + "<UserFlag3></UserFlag3>"
                + "<ActivityFlag></ActivityFlag>"
                + "<UserFlag3Date></UserFlag3Date>"
                + "<IrisImageFormat></IrisImageFormat>"
                + "<FaceImageFormat></FaceImageFormat>";


        // Disabled here for both branches; the camera branch re-enables on cancel or failure in
        // onActivityResult, and otherwise through ECListener.
        enableButtons(false);

        // Order matters here: the temp file and Uri must exist before the intent is built, and the
        // gallery snapshot must be taken before the camera starts so that the new photo can be
        // told apart afterwards.
        if (FaceCheckBox.isChecked()) {
            Intent callCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            setsFilePath(getTempFileString());
            callCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, CurrentUri);
            FillPhotoList();
            startActivityForResult(callCameraIntent, CAMERA_REQUEST);
        } else {
            SetProviderConsumer();

            // With no face photo wanted, the request goes out at once with a null bitmap.
            myEyeCloudClient.EC_Enroll(ECListener,
                    ProviderCode,
                    ConsumerCode,
                    "http://" + IP + "/eyeCloudWSH/eyeCloudWSH.asmx",
                    EyeType,
                    null,
                    CheckBoxRearCamera.isChecked(),
                    EnrolXML);
        }

    }/* end onEnroll */


    public void onDelete(View view) {

        // IGNORE THE CLICK WHILE A CAPTURE IS RUNNING
        if (!enableCapture)
            return;
        // Disabled before the eye check, so the no-eye branch below must re-enable the controls
        // before returning.
        enableButtons(false);

        EyeType = 0;
        EnrollDeleteModify = 2;

        if (LeftCheckBox.isChecked() && RightCheckBox.isChecked())
            EyeType = 3;
        else if (LeftCheckBox.isChecked())
            EyeType = 1;
        else if (RightCheckBox.isChecked())
            EyeType = 2;
        else {
            enableButtons(true);
            Toast.makeText(IA, "Error. Please pick which eye you would like to capture.", Toast.LENGTH_LONG).show();
            return;
        }

        enableButtons(false);

        SetProviderConsumer();

        // Delete sends no identity fragment, only the eye choice and camera side.
        myEyeCloudClient.EC_Delete(ECListener,
                ProviderCode,
                ConsumerCode,
                "http://" + IP + "/eyeCloudWSH/eyeCloudWSH.asmx",
                EyeType, null,
                CheckBoxRearCamera.isChecked());
    }/* end onDelete */


    /**
     * Clears the last capture readings and resets the enroll button's tag to "0" and its label to
     * "Enroll".
     */
    private void startCaptureTask(int queryTaskType) {
        LastSaturation = "";
        LastDiameter = "";
        LastEyeOpenness = "";
        LastShutter = "";
        LastFocus = "";

        mEnrollBtn.setTag("0");

        mEnrollBtn.setText("Enroll");
    }

    /**
     * Stops an iris capture in progress and unlocks the controls; no listener result is awaited
     * here.
     */
    public void onCallCancelEnroll(View view) {
        myEyeCloudClient.EC_StopIrisCapture();
        enableButtons(true);
    }

    /**
     * Clears the text fields and the PIN view; the sex selection and eye boxes keep their state.
     */
    private void ClearScreen() {
        NameEditText.setText("");
        ForeignNameEditText.setText("");
        NationalityEditText.setText("");
        ApplicationDataEditText.setText("");
        DOBEditText.setText("");
        PINTextView.setText("");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        bitmap2(null);
        // Only results for CAMERA_REQUEST are handled. Success recovers the photo and sends the
        // pending request; cancel or failure only re-enables the controls and shows a toast.
        if (requestCode == CAMERA_REQUEST) {
            if (resultCode == RESULT_OK) {
                try {
                    Thread.sleep(1 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Cursor imagecursor = null;
                String[] projection = new String[]{
                        MediaStore.Images.Media.SIZE,
                        MediaStore.Images.Media.DISPLAY_NAME,
                        MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media._ID
                };
                Uri image = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                boolean brk = false;
                if (CurrentFile != null) {
                    // The gallery is searched only when the camera wrote something to Temp.jpg; an
                    // empty file skips the search, and the camera's file is used as it is.
                    if (image != null && (CurrentFile.length() > 0)) {
                        imagecursor = managedQuery(image, projection, null, null, null);
                    }
                    if (imagecursor != null && imagecursor.moveToFirst()) {
                        do {
                            // Look for the first gallery image that was not there before the camera was started
                            brk = false;
                            for (String j : GalleryList) {
                                if (j.equalsIgnoreCase(imagecursor.getString(1))) {
                                    brk = true;
                                    break;
                                }
                            }
                            if (!brk) {
                                File TakenPhotoFile = new File(imagecursor.getString(2));
                                if (TakenPhotoFile.exists()) {
                                    // Replaces Temp.jpg only when the gallery copy is larger. For
                                    // example, a 40 KB temp file and a 2 MB gallery entry means
                                    // the gallery bytes are copied over; otherwise the camera's
                                    // file is kept.
                                    if (CurrentFile.length() < imagecursor.getLong(0)) {
                                        if (CurrentFile.delete()) {
                                            try {
                                                CurrentFile.createNewFile();
                                                FileChannel src = null, dst = null;
                                                try {
                                                    src = new FileInputStream(TakenPhotoFile).getChannel();
                                                    dst = new FileOutputStream(CurrentFile).getChannel();
                                                    // Copies the whole source channel from position 0;
                                                    // an IOException here is ignored, and the code goes
                                                    // on with whatever Temp.jpg then holds.
                                                    dst.transferFrom(src, 0, src.size());
                                                } finally {
                                                    if (src != null) src.close();
                                                    if (dst != null) dst.close();
                                                }
                                            } catch (IOException e) {
                                            }
                                        }
                                    }
                                }
                                // Removes the new gallery row by its _ID, whether or not it was
                                // copied, and the break ends the search after the first new image.
                                ContentResolver cr = getContentResolver();
                                cr.delete(
                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                        MediaStore.Images.Media._ID + "=" + imagecursor.getString(3),
                                        null
                                );
                                break;
                            }
                        } while (imagecursor.moveToNext());
                    }
                }
                // Decoded after the gallery's full-size copy has replaced the camera's file.
                Bitmap bitmap = BitmapFactory.decodeFile(featurePath + "/Temp.jpg");
                try {
                    // Deleted only after decoding, since the bitmap is read from this same file;
                    // the try catches any failure, including a null CurrentFile.
                    if (CurrentFile.exists())
                        CurrentFile.delete();
                } catch (Exception ex) {
                }
                SetProviderConsumer();

                // Dispatches on the pending operation with the decoded bitmap, which is null if
                // Temp.jpg could not be decoded. The listener then reports the result as usual.
                if (EnrollDeleteModify == 1) {
                    myEyeCloudClient.EC_Enroll(ECListener,
                            ProviderCode,
                            ConsumerCode,
                            "http://" + IP + "/eyeCloudWSH/eyeCloudWSH.asmx",
                            EyeType,
                            bitmap,
                            CheckBoxRearCamera.isChecked(),
                            EnrolXML);
                } else if (EnrollDeleteModify == 2) {
                    myEyeCloudClient.EC_Delete(ECListener,
                            ProviderCode,
                            ConsumerCode,
                            "http://" + IP + "/eyeCloudWSH/eyeCloudWSH.asmx",
                            EyeType,
                            bitmap,
                            CheckBoxRearCamera.isChecked());
                } else if (EnrollDeleteModify == 3) {
                    myEyeCloudClient.EC_Modify(ECListener,
                            ProviderCode,
                            ConsumerCode,
                            "http://" + IP + "/eyeCloudWSH/eyeCloudWSH.asmx",
                            EyeType,
                            bitmap,
                            CheckBoxRearCamera.isChecked(),
                            ModifyXML);
                }
            } else if (resultCode == RESULT_CANCELED) {
                enableButtons(true);
                Toast.makeText(this, "User cancelled face image capture.", Toast.LENGTH_SHORT).show();
            } else {
                // failed to capture image
                enableButtons(true);
                Toast.makeText(this, "Face image capture failed.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void bitmap2(Bitmap bitmap) {
    }

    /**
     * Returns the file's lines each followed by a newline character; for example, a file with
     * lines "a" and "b" gives "a\nb\n". A missing or unreadable file yields an empty string.
     */
    private String readFile(String dir, String filename) {
        try {
            File outputFile = new File(dir, filename);
            StringBuilder text = new StringBuilder();
            try {
                BufferedReader br = new BufferedReader(new FileReader(outputFile));
                String line;
                while ((line = br.readLine()) != null) {
                    text.append(line);
                    text.append('\n');
                }
                br.close();
            } catch (IOException e) {
            }
            return text.toString();
        } // try
        catch (Exception e) {
        }
        return "";
    } // readfile

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-inflates with a different layout and rebinds every view field through initUI, so the
        // ids that initUI looks up must also exist in that layout.
        setContentView(R.layout.activity_iris_identify);
        initUI();
    }

    @Override
    public void onBackPressed() {
        // Returns the rear-camera choice with result code -1, which is RESULT_OK, so the caller
        // can keep the operator's camera side.
        Intent BackIntent = new Intent();
        BackIntent.putExtra("REAR", CheckBoxRearCamera.isChecked());
        setResult(-1, BackIntent);
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        // Lets the client release its resources when the screen is hidden, and re-enables the
        // controls so that they are usable on return.
        myEyeCloudClient.EC_OnStop();
        enableButtons(true);

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        myEyeCloudClient.EC_OnDestroy();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    } // onResume

    /**
     * Returns the text between the first opening tag and the first closing tag of that name, or ""
     * if either tag is missing. For "<PIN>42</PIN>" with Tag "PIN", start is 0 and End is 7,
     * giving substring(5, 7) = "42"; the +2 skips the angle brackets around the name.
     */
    private String ReadXML(String TestXML, String Tag) {
        int start = TestXML.indexOf("<" + Tag + ">");
        if (start < 0)
            return "";
        int End = TestXML.indexOf("</" + Tag + ">");
        if (End < 0)
            return "";
        return TestXML.substring(start + 2 + Tag.length(), End);

    }

    private void TextBoxEnabled(boolean flag) {
    }

}/* end class */
