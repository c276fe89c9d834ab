/*
 * Runs every plug-in call once, in a fixed order, on a simulated phone, and prints each result
 * together with the log lines that call produced. A local GameServer is started on the Parse
 * server URL from the resources before any call, and it is stopped in a finally block. The static
 * CldComm and CldParse calls come only after both objects are built over the activity. show()
 * keeps a cursor into the shared ShadowLog, so each call's output carries only the lines added
 * since the previous print. dialog() and started() turn the latest dialog or the next started
 * activity into text for show().
 */
package com.teldatec.androidplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import gameserver.GameServer;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays Unity's part and no more: on a device set up as a phone and the game would have it, with
 * the game's-server stand-in running, it calls each job of the plug-in once, in order, and prints
 * what came back or happened. Not a test: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Set once by Device.start() in run(); started() reads the activities launched from it.
     */
    private Activity mActivity;
    /**
     * Index of the first ShadowLog entry that show() has not yet looked at; it only grows, so each
     * log line is considered exactly once across the whole run.
     */
    private int mLogsShown;

    /**
     * Prints the call's result, then walks the log entries added since the last call. For example,
     * with 5 logs and a cursor of 3, entries 3 and 4 are checked and the cursor ends at 5.
     */
    private void show(String job, Object value) {
        System.out.println(job + " -> " + value);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; mLogsShown < logs.size(); mLogsShown++) {
            ShadowLog.LogItem item = logs.get(mLogsShown);
            // Only these three tags are printed. Entries under other tags are skipped, but the
            // cursor still moves past them.
            if (Arrays.asList(CldComm.sLogTag, "KeyHash:", "Unity").contains(item.tag))
                System.out.println("    log " + item.tag + ": " + item.msg.trim());
        }
    }

    /**
     * Reads the most recently shown AlertDialog and lists the text of each of its three buttons
     * that is visible. AlertDialog hides the buttons that were given no text, so the alert in
     * CldCommTest would produce "buttons [OK]".
     */
    private static String dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String text = "dialog title '" + shadowOf(dialog).getTitle() + "', message '" + shadowOf(dialog).getMessage() + "', buttons";
        for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL})
            text += dialog.getButton(which).getVisibility() == View.VISIBLE ? " [" + dialog.getButton(which).getText() + "]" : "";
        return text;
    }

    /**
     * getNextStartedActivity removes the intent it returns from the queue, so each call reports
     * the next activity started and not the same one again.
     */
    private String started() {
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        // When the plug-in wraps its intent in a chooser, the chooser title is reported and the
        // wrapped intent is described in its place.
        if (Intent.ACTION_CHOOSER.equals(intent.getAction()))
            return "chooser '" + intent.getStringExtra(Intent.EXTRA_TITLE) + "' for "
                + describe((Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT));
        return describe(intent);
    }

    /**
     * Builds one line from the action, the optional type and data, and then every extra.
     */
    private static String describe(Intent intent) {
        String text = "intent " + intent.getAction() + (intent.getType() != null ? " type " + intent.getType() : "")
            + (intent.getData() != null ? " data " + intent.getData() : "");
        Bundle extras = intent.getExtras();
        // A TreeSet sorts the extra keys so the printed order is stable from run to run; an intent
        // with no extras prints no extras.
        for (String key : extras == null ? new TreeSet<String>() : new TreeSet<>(extras.keySet())) {
            Object value = extras.get(key);
            // String arrays, such as an EXTRA_EMAIL list, are expanded with Arrays.toString,
            // because their own toString would print only an identity string.
            text += ", " + key + "=" + (value instanceof String[] ? Arrays.toString((String[]) value) : value);
        }
        return text;
    }

    @Test
    public void run() throws Exception {
        mActivity = Device.start();
        // The server URL is read from the same string resource the plug-in uses, so GameServer
        // listens at the place Parse will call.
        String parseServer = mActivity.getString(R.string.ParseServer);
        GameServer server = new GameServer(parseServer);
        // Both codes are stored for the telephony ID that Device sets, so the syncData call at the
        // end should report both codes for this device.
        server.addGiftCode(Device.DEVICE_ID, "WELCOME-100-COINS");
        server.addGiftCode(Device.DEVICE_ID, "GOLDEN-SHOVEL");
        try {
            CldComm comm = new CldComm(mActivity);
            new CldParse(mActivity);
            show("start", "CldComm and CldParse built, Parse server " + parseServer);
            CldComm.debugLog("Hello from Unity");
            show("debugLog", "logged");
            CldComm.alert("Welcome back to the farm!");
            show("alert", dialog());
            CldComm.toast("Coins saved");
            show("toast", "toast '" + ShadowToast.getTextOfLatestToast() + "'");
            CldComm.debugToast("not shown");
            // With debug mode off, debugToast adds no toast, so the count still includes only the
            // "Coins saved" toast.
            show("debugToast, debug mode off", ShadowToast.shownToastCount() + " toast(s) so far");
            // Debug mode is static state, so it stays on for every later call in this run.
            CldComm.enableDebugMode(true);
            CldComm.debugToast("debug mode on");
            show("debugToast, debug mode on", "toast '" + ShadowToast.getTextOfLatestToast() + "'");
            CldComm.appUpdate("Version 1.1 brings new crops.", "https://example.com/farm-1.1.apk");
            show("appUpdate", dialog());
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The main looper is idled so that anything the click left queued has run before
            // started() reads the launched activity.
            shadowOf(Looper.getMainLooper()).idle();
            show("appUpdate, 'Update now' clicked", started());
            CldComm.urlView("https://example.com/news");
            show("urlView", started());
            CldComm.mailTo("support@example.com", true);
            show("mailTo", started());
            CldComm.share("Look at my farm!", "friend@example.com", "file:///sdcard/screenshot.jpg");
            show("share", started());
            // commit() writes synchronously, so sharedPrefs() on the next line already sees the
            // 120 coins.
            CldComm.sharedPrefsEditor().putInt("coins", 120).commit();
            show("sharedPrefsEditor, sharedPrefs", CldComm.sharedPrefs().getAll());
            show("getTimeValue", CldComm.getTimeValue());
            show("getDeviceInfo", comm.getDeviceInfo());
            show("getDeviceToken", CldComm.getDeviceToken());
            show("getUniquePsuedoID", CldComm.getUniquePsuedoID());
            show("getIMSICode", CldComm.getIMSICode());
            show("getCountryIso, getCurCountryNo, getLangCode",
                CldComm.getCountryIso() + ", " + CldComm.getCurCountryNo() + ", " + CldComm.getLangCode());
            show("getDeviceType", CldComm.getDeviceType());
            // These values come from the meta-data that Device.start() puts into the activity's
            // package info.
            show("getMetaDataByName(umeng_key), getUMengKey, getUMengChannel, getUMengChannel1, getUMengChannel2, getUMengSwitchStr, getUMengOfflineStr",
                Arrays.asList(CldComm.getMetaDataByName("umeng_key"), CldComm.getUMengKey(), CldComm.getUMengChannel(),
                    CldComm.getUMengChannel1(), CldComm.getUMengChannel2(), CldComm.getUMengSwitchStr(), CldComm.getUMengOfflineStr()));
            show("getPackName, getAppVersionCode, getAppVersionName, getExtLibVersion", Arrays.asList(CldComm.getPackName(),
                CldComm.getAppVersionCode(), CldComm.getAppVersionName(), "'" + CldComm.getExtLibVersion() + "'"));
            // The next three calls report only through the log; show() prints those lines under
            // the plug-in tag and the "KeyHash:" tag.
            comm.printSignature();
            show("printSignature", "see log");
            comm.printHashKey("com.teldatec.bubblebear");
            show("printHashKey(com.teldatec.bubblebear)", "see log");
            // parseSignature is given the DER bytes of the bubblebear signing certificate that
            // Device installs.
            comm.parseSignature(Device.certificate());
            show("parseSignature", "see log");
            show("getResFileContent(mmiap.xml)", comm.getResFileContent("mmiap.xml", mActivity));
            show("getMMChannel", comm.getMMChannel());
            CldParse.syncData();
            // The sync answer arrives through a main-looper callback. unityMessage() idles the
            // looper until the Unity line appears, so the toast read next belongs to the sync.
            Device.unityMessage();
            show("syncData", "toast '" + ShadowToast.getTextOfLatestToast() + "'");
        } finally {
            // Stopping the server in finally frees its port even when a call in the run throws.
            server.stop();
        }
    }
}
