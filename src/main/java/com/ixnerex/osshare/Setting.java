/*
 * Runs the settings screen. It reads four switch states and a background image URI from the
 * SettingsPrefsFile preferences, applies them to the window and switches, and then stores each
 * switch change as it happens. Turning the background switch on starts a chain: a storage
 * permission check on Android M and later, an image picker started with BACKGROUND_REQUEST_CODE,
 * then onActivityResult, which saves the picked URI, decodes the image and sets it as the window
 * background. Opening the screen sets the 'refresh' preference, and toggling system apps sets
 * 'reloadList', leaving both for other readers of the same file. A banner and an interstitial ad
 * are loaded, and the interstitial is shown as soon as it loads.
 */
package com.ixnerex.osshare;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.FileNotFoundException;
import java.io.InputStream;

public class Setting extends Activity {
    Switch backgroundSwitch, fullScreenSwitch, deselectAfterSwitch, showSysAppsSwitch ;
    LinearLayout settingsLinearLayout;
    /**
     * Request code that ties the image picker's result to its branch in onActivityResult.
     */
    public static final int BACKGROUND_REQUEST_CODE =0;
    public static final int PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1;
    public static final String SETTINGS_PREFS = "SettingsPrefsFile";
    Uri targetUri;
    Bitmap bitmap;
    /**
     * Static, so the decoded background can be reached without an instance of this screen; it is
     * set whenever an image is decoded here.
     */
    public static Drawable bg;
    private InterstitialAd mInterstitialAd;
    AdView adView;

    @SuppressLint("ResourceType")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // This runs on each creation of the screen, so 'refresh' is true after any visit; commit
        // writes it synchronously.
        SharedPreferences settings = getSharedPreferences(SETTINGS_PREFS, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("refresh", true);
        editor.commit();

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        // Loading is asynchronous, so the listener attached here still sees completion, and the ad
        // is shown the moment it loads.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                mInterstitialAd.show();
            }
        });

        // These are the defaults when nothing is stored yet: only deselectStatus starts on, and
        // bgUri is empty.
        boolean bgState = settings.getBoolean("bgSwitchState", false);
        boolean fullScreenState = settings.getBoolean("fullScreenState", false);
        boolean deselectStatus = settings.getBoolean("deselectStatus", true);
        boolean showSysAppsStatus = settings.getBoolean("showSysAppsStatus", false);
        String bgPath = settings.getString("bgUri","");
        settingsLinearLayout = findViewById(R.id.settingsLinearLayout);

        //finding switches
        backgroundSwitch = findViewById(R.id.backgroundswitch);
        fullScreenSwitch = findViewById(R.id.fullscreenswitch);
        deselectAfterSwitch = findViewById(R.id.deselectafter);
        showSysAppsSwitch = findViewById(R.id.showsysapps);

        // The states are restored before any listener is attached below, so these calls do not
        // rewrite preferences or open the picker.
        backgroundSwitch.setChecked(bgState);
        fullScreenSwitch.setChecked(fullScreenState);
        deselectAfterSwitch.setChecked(deselectStatus);
        showSysAppsSwitch.setChecked(showSysAppsStatus);

        // If the stored image cannot be opened, the flag is cleared and a dialog is shown. Any
        // other error shows errorMsg. Either way setup continues. The layout is painted black
        // only when no image was asked for, so a decoded image shows through it.
        if (bgState)
        {
            try
            {
                try
                {
                    InputStream bgStream = this.getContentResolver().openInputStream(Uri.parse(bgPath));
                    bg = new BitmapDrawable(getResources(),BitmapFactory.decodeStream(bgStream));
                    bgStream.close();
                    this.getWindow().setBackgroundDrawable(bg);
                }

                catch (FileNotFoundException e)
                {
                    settingsLinearLayout.setBackgroundColor(Color.BLACK);
                    SharedPreferences.Editor editor2 = settings.edit();
                    editor2.putBoolean("bgSwitchState", false);
                    editor2.commit();
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.fileNotFound).setTitle(getString(R.string.error))
                            .setIcon(android.R.drawable.ic_dialog_alert).setIconAttribute(android.R.attr.alertDialogIcon);
                    builder.setNeutralButton(getString(R.string.ok), null);
                    builder.create().show();
                }
            }
            catch (Exception e)
            {
                errorMsg(e.toString());
            }
        }
        else
        {
            settingsLinearLayout.setBackgroundColor(Color.BLACK);
        }

        // Each branch sets one flag and clears its opposite, so the window is not left carrying
        // both.
        if (fullScreenState)
        {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
        else
        {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }


        backgroundSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener()
        {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {

                // The switch stays on while the picker is open. A cancelled pick or a missing
                // permission turns it back off, which runs the else branch below.
                if (backgroundSwitch.isChecked())
                {
                    showWaitToast();

                    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                        readStoragePermission();
                    }
                    else if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M)
                    {
                        // Below M the storage permission is granted at install time, so the picker
                        // opens directly.
                        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(i, BACKGROUND_REQUEST_CODE);
                    }

                } else
                {
                    // Painting the layout black hides the window background without removing it,
                    // and the stored bgUri is not cleared here.
                    settingsLinearLayout.setBackgroundColor(Color.BLACK);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("bgSwitchState", false);
                    editor.commit();
                }
            }

        });

        fullScreenSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener()
        {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    // These are the same flag pairs as at start-up, applied at once and then
                    // stored, so the choice holds on the next visit.
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("fullScreenState", true);
                    editor.commit();
                }
                else
                {
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("fullScreenState", false);
                    editor.commit();
                }
            }
        });

        deselectAfterSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (deselectAfterSwitch.isChecked())
                {
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("deselectStatus", true);
                    editor.commit();
                }
                else
                {
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("deselectStatus", false);
                    editor.commit();
                }
            }

        });

        showSysAppsSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener()
        {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Both branches also set reloadList in the same commit, so any change of this
                // switch marks the list for a reload.
                if (showSysAppsSwitch.isChecked())
                {
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("showSysAppsStatus", true);
                    editor.putBoolean("reloadList", true);
                    editor.commit();
                }
                else
                {
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("showSysAppsStatus", false);
                    editor.putBoolean("reloadList", true);
                    editor.commit();
                }
            }

        });
    }

    @SuppressLint("WrongConstant")
    public void showWaitToast()
    {
        Toast.makeText(this, R.string.wait, Toast.LENGTH_SHORT).show();
    }

    /**
     * This is reached only on Android M and later. Without READ_EXTERNAL_STORAGE it unchecks the
     * switch, which runs the listener's off branch, stores bgSwitchState as false and paints
     * black, and then asks for the permission. The grant handler does not start the picker, so the
     * user must turn the switch on again. With the permission already held, it opens the image
     * picker.
     */
    @SuppressLint("WrongConstant")
    @TargetApi(Build.VERSION_CODES.M)
    public void readStoragePermission()
    {
        try {


            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED)
            {
                backgroundSwitch.setChecked(false);
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);

                return;
            }
            else
            {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, BACKGROUND_REQUEST_CODE);
            }
        }
        catch (Exception e)
        {
            errorMsg(e.toString());
        }
    }

    /**
     * Handles the picker's answer. On success, the flag and the picked URI are committed before
     * decoding, so a decode failure still leaves them stored. Any other result for the picker's
     * code unchecks the switch, whose listener stores the flag as false and paints black, and then
     * empties bgUri. Exceptions from either path end in errorMsg.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        try
        {
            super.onActivityResult(requestCode, resultCode, data);

            if ((resultCode == RESULT_OK) && (requestCode == BACKGROUND_REQUEST_CODE))
            {

                SharedPreferences settings = getSharedPreferences(SETTINGS_PREFS, MODE_PRIVATE);
                SharedPreferences.Editor editor2 = settings.edit();
                editor2.putBoolean("bgSwitchState", true);
                editor2.commit();

                //storing the Uri of the background image for the app
                targetUri = data.getData();
                SharedPreferences.Editor editor0 = settings.edit();
                editor0.putString("bgUri", targetUri.toString());
                editor0.commit();

                try
                {
                    InputStream bgStream = this.getContentResolver().openInputStream(targetUri);
                    bitmap = BitmapFactory.decodeStream(bgStream);
                    bgStream.close();
                    bg = new BitmapDrawable(getResources(),bitmap);
                    this.getWindow().setBackgroundDrawable(bg);
                    // This undoes any black painted on the layout earlier, which would otherwise
                    // hide the new window background.
                    settingsLinearLayout.setBackgroundColor(Color.TRANSPARENT);
                }
                catch (FileNotFoundException e)
                {
                    errorMsg(e.toString());
                }
            }
            else if (requestCode==BACKGROUND_REQUEST_CODE)
            {
                backgroundSwitch.setChecked(false);

                SharedPreferences settings = getSharedPreferences(SETTINGS_PREFS, MODE_PRIVATE);
                SharedPreferences.Editor editor2 = settings.edit();
                editor2.putString("bgUri", "");
                editor2.commit();
            }
        }
        catch (Exception e)
        {
            errorMsg(e.toString());
        }

    }

    /**
     * The granted toast appears only when this is the storage request and its first result is a
     * grant, and the method returns there. A different request code or a refusal falls through to
     * the denied toast. An empty result array throws, so errorMsg is shown and the denied toast is
     * skipped.
     */
    @SuppressLint("WrongConstant")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        try
        {
            if (requestCode == PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE)
            {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    Toast.makeText(this,R.string.permissiongranted, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }
        catch (Exception e)
        {
            errorMsg(e.toString());
            return;
        }
        Toast.makeText(this,R.string.permissiondenied, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the error text with a prompt to report it. The neutral button builds an email that
     * puts the app name, version, device maker and model, OS release and SDK level above the
     * error. If the package lookup fails, versionName stays null and prints as 'null'.
     */
    @SuppressLint("ResourceType")
    public void errorMsg(final String errormsg)
    {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(errormsg +"\nSend a report?").setTitle("Error")
                .setIcon(android.R.drawable.ic_dialog_alert).setIconAttribute(android.R.attr.alertDialogIcon);

        builder.setNeutralButton("Send Error Report",  new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {

                String versionName = null;
                try
                {
                    versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    e.printStackTrace();
                }

                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                // The message/rfc822 type limits the chooser to apps that declare it, which are
                // mail clients.
                emailIntent.setType("message/rfc822");

                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "reports@mail.example" });

                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Student Companion (CCE) Issue Report");

                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.app_name)+", \nV"+ versionName+ ", \n" + Build.MANUFACTURER +" "+Build.MODEL+", \nAndriod "+ Build.VERSION.RELEASE+ " SDK" +Build.VERSION.SDK_INT+"\n\n"+errormsg);


                try
                {

                    startActivity(emailIntent);

                }
                catch (ActivityNotFoundException ex2)
                {
                    // Reached when no installed app accepts the email intent, so a toast replaces
                    // the report.
                    Toast.makeText(Setting.this, R.string.noemailapp, Toast.LENGTH_SHORT).show();
                }

            }
        });

        AlertDialog dialog = builder.create();

        dialog.show();
    }
}
