/*
 * Checks CldComm's calls one behaviour at a time on a simulated phone. Device.start() builds a
 * fresh device before each test, a new CldComm is made over its activity, and the telephony shadow
 * is kept so a test can change the SIM values partway through. Tests read the results through
 * Robolectric shadows: dialogs, toasts, started intents, logs and preferences. Several tests
 * change a device value and then call again, so the order of setter and call inside each test is
 * what defines the case being checked.
 */
package com.teldatec.androidplugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CldCommTest {
    private Activity mActivity;
    private CldComm mComm;
    /**
     * The shadow of this activity's TelephonyManager; its setters change what the plug-in reads on
     * the next call.
     */
    private ShadowTelephonyManager mTelephony;

    @Before
    public void start() throws Exception {
        mActivity = Device.start();
        mComm = new CldComm(mActivity);
        // The service is taken from the same activity CldComm was given, so changes to the shadow
        // reach the plug-in.
        mTelephony = shadowOf(mActivity.getSystemService(TelephonyManager.class));
    }

    private static List<ShadowLog.LogItem> logs(String tag) {
        return ShadowLog.getLogsForTag(tag);
    }

    /** The intent that a chooser started by the plug-in offers. */
    private Intent chosen() {
        // Removes the next started activity from the queue and asserts that it is a chooser
        // wrapping a SEND intent. A second call returns the next chooser, which is how the mailTo
        // test checks two mails.
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent intent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent;
    }

    @Test
    public void debugLogWritesAnInfoLineUnderTheLogTag() {
        CldComm.debugLog("level 3 cleared");
        // get(0) is the first line logged under the plug-in tag in this test; it must be an INFO
        // line carrying the exact text.
        ShadowLog.LogItem item = logs(CldComm.sLogTag).get(0);
        assertEquals(Log.INFO, item.type);
        assertEquals("level 3 cleared", item.msg);
    }

    @Test
    public void alertShowsTheTextWithAnOkButton() {
        CldComm.alert("No network");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No network", shadowOf(dialog).getMessage());
        // A single neutral button reading "OK" is expected, with no positive or negative button.
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
    }

    @Test
    public void debugToastIsShownOnlyWhileDebugModeIsOn() {
        CldComm.enableDebugMode(false);
        CldComm.toast("Saved");
        CldComm.debugToast("hidden");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        // A count of 1 shows that the hidden debugToast added nothing while debug mode was off.
        assertEquals(1, ShadowToast.shownToastCount());
        CldComm.enableDebugMode(true);
        CldComm.debugToast("shown");
        assertEquals("shown", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appUpdateOpensEachDialogsOwnUrlOrLater() {
        // Two update dialogs are open at the same time. Pressing the negative button on the second
        // closes it and starts nothing, while the positive button on the first opens the first
        // URL; this shows each dialog keeps its own URL rather than the latest one.
        CldComm.appUpdate("Version 2 is out", "https://example.com/v2");
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        CldComm.appUpdate("Version 3 is out", "https://example.com/v3");
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Version Update", shadowOf(second).getTitle());
        assertEquals("Version 3 is out", shadowOf(second).getMessage());

        second.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(second.isShowing());
        assertNull(shadowOf(mActivity).getNextStartedActivity());

        assertEquals("Update now", first.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Uri.parse("https://example.com/v2"), shadowOf(mActivity).getNextStartedActivity().getData());
    }

    @Test
    public void urlViewStartsAViewActivityForTheUrl() {
        CldComm.urlView("https://example.com/news");
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.com/news"), intent.getData());
    }

    @Test
    public void mailToAddressesTheMailWithVersionVipAndToken() {
        CldComm.mailTo("support@example.com", true);
        Intent vip = chosen();
        // With vip true, the subject must start with "From " and end with " V1 VIP", and the body
        // must be "PlayID : " followed by Device.DEVICE_ID. With vip false, the subject ends with
        // " V1 " instead.
        assertEquals("message/rfc822", vip.getType());
        assertArrayEquals(new String[] {"support@example.com"}, vip.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(vip.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("From "));
        assertTrue(vip.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(" V1 VIP"));
        assertEquals("PlayID : " + Device.DEVICE_ID, vip.getStringExtra(Intent.EXTRA_TEXT));

        CldComm.mailTo("support@example.com", false);
        assertTrue(chosen().getStringExtra(Intent.EXTRA_SUBJECT).endsWith(" V1 "));
    }

    @Test
    public void shareSendsTheScreenshotAsJpegWithAddressAndText() {
        // The screenshot path is expected back as a Uri in EXTRA_STREAM with the JPEG type, the
        // address in a one-element EXTRA_EMAIL array, and the text unchanged.
        CldComm.share("My farm!", "friend@example.com", "file:///sdcard/shot.jpg");
        Intent intent = chosen();
        assertEquals("image/jpeg", intent.getType());
        assertEquals(Uri.parse("file:///sdcard/shot.jpg"), intent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertArrayEquals(new String[] {"friend@example.com"}, intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("My farm!", intent.getStringExtra(Intent.EXTRA_TEXT));
        assertNotNull(intent.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void sharedPrefsAreTheDefaultPreferences() {
        assertTrue(CldComm.sharedPrefsEditor().putInt("coins", 120).commit());
        assertEquals(120, CldComm.sharedPrefs().getInt("coins", 0));
        // The value is also read through PreferenceManager directly, which shows that
        // sharedPrefs() is the app's default preferences file.
        assertEquals(120, PreferenceManager.getDefaultSharedPreferences(mActivity).getInt("coins", 0));
    }

    @Test
    public void getTimeValueIsWholeSecondsNow() {
        // The result is bracketed by whole-second readings taken before and after the call; a
        // millisecond value would fall outside that bracket and fail.
        long before = System.currentTimeMillis() / 1000;
        long now = CldComm.getTimeValue();
        assertTrue(before <= now && now <= System.currentTimeMillis() / 1000);
    }

    /**
     * Both device-ID readings must agree: the device_id field of getDeviceInfo's JSON and
     * getDeviceInfo2's plain string.
     */
    private void assertDeviceId(String expected) throws Exception {
        assertEquals(expected, new JSONObject(mComm.getDeviceInfo()).getString("device_id"));
        assertEquals(expected, mComm.getDeviceInfo2());
    }

    /**
     * Walks the expected order: the telephony ID first; the MAC once that ID is empty; then
     * ANDROID_ID once the MAC is null. After READ_PHONE_STATE is revoked, getDeviceInfo gives null
     * and getDeviceInfo2 gives the pseudo ID.
     */
    @Test
    public void deviceIdFallsBackFromTelephonyIdToMacToAndroidIdAndOnAThrow() throws Exception {
        assertEquals(Device.MAC, new JSONObject(mComm.getDeviceInfo()).getString("mac"));
        assertDeviceId(Device.DEVICE_ID);
        mTelephony.setDeviceId("");
        assertDeviceId(Device.MAC);
        Device.setMac(mActivity, null);
        Settings.Secure.putString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertDeviceId("9774d56d682e549c");

        mTelephony.setReadPhoneStatePermission(false);
        assertNull(mComm.getDeviceInfo());
        assertEquals(CldComm.getUniquePsuedoID(), mComm.getDeviceInfo2());
    }

    @Test
    public void getDeviceTokenIsWorkedOutOnceAndKeptUnderAppDeviceID() {
        assertEquals(Device.DEVICE_ID, CldComm.getDeviceToken());
        assertEquals(Device.DEVICE_ID, CldComm.sharedPrefs().getString("AppDeviceID", null));
        mTelephony.setDeviceId("490154203237518");
        assertEquals(Device.DEVICE_ID, CldComm.getDeviceToken());

        CldComm.sharedPrefsEditor().putString("AppDeviceID", "").commit();
        assertEquals("490154203237518", CldComm.getDeviceToken());
    }

    @Test
    public void getUniquePsuedoIDIsAUuidOfTheBuildFields() {
        String id = CldComm.getUniquePsuedoID();
        // Parsing and reprinting the ID proves it is a UUID in canonical form. Repeating the call
        // proves it is stable, and changing Build.DEVICE proves that field feeds into it.
        assertEquals(id, UUID.fromString(id).toString());
        assertEquals(id, CldComm.getUniquePsuedoID());
        ShadowBuild.setDevice(android.os.Build.DEVICE + "x");
        assertNotEquals(id, CldComm.getUniquePsuedoID());
    }

    @Test
    public void getIMSICodeIsTheFirstFiveDigitsOrZero() {
        // The IMSI "310260000000000" gives 31026, its first five digits. The four-digit "4600"
        // gives 0, and so does null.
        assertEquals(31026, CldComm.getIMSICode());
        mTelephony.setSubscriberId("4600");
        assertEquals(0, CldComm.getIMSICode());
        mTelephony.setSubscriberId(null);
        assertEquals(0, CldComm.getIMSICode());
    }

    @Test
    public void countryComesFromTheSimElseTheLocale() {
        // The SIM country "gb" gives "GB" and 3, and " tw", leading space included, still gives
        // 18. An unlisted "br" gives 0. An empty SIM country falls back to the locale, giving
        // "US", 1 and a language code of "US".
        assertEquals("GB", CldComm.getCountryIso());
        assertEquals(3, CldComm.getCurCountryNo());
        mTelephony.setSimCountryIso(" tw");
        assertEquals(18, CldComm.getCurCountryNo());
        mTelephony.setSimCountryIso("kr");
        assertEquals(12, CldComm.getCurCountryNo());
        mTelephony.setSimCountryIso("br");
        assertEquals(0, CldComm.getCurCountryNo());
        mTelephony.setSimCountryIso("");
        assertEquals("US", CldComm.getCountryIso());
        assertEquals(1, CldComm.getCurCountryNo());
        assertEquals("US", CldComm.getLangCode());
    }

    @Test
    public void getDeviceTypeIsBuildDevice() {
        ShadowBuild.setDevice("starlte");
        assertEquals("starlte", CldComm.getDeviceType());
    }

    @Test
    public void uMengCallsReadTheGamesMetaData() {
        // umeng_switch was stored as an int and umeng_offline as a boolean, yet both come back as
        // strings, and an absent key reads "unknown". Channel1 is the channel plus "_" and the
        // country, here "googleplay_GB". With a region-less "en" locale and no SIM country,
        // channel1 is the bare channel.
        assertEquals("5f1a2b3c4d5e6f7a8b9c0d1e", CldComm.getUMengKey());
        assertEquals("googleplay", CldComm.getUMengChannel());
        assertEquals("googleplay", CldComm.getUMengChannel2());
        assertEquals("googleplay_GB", CldComm.getUMengChannel1());
        assertEquals("1", CldComm.getUMengSwitchStr());
        assertEquals("false", CldComm.getUMengOfflineStr());
        assertEquals("unknown", CldComm.getMetaDataByName("umeng_message_secret"));
        RuntimeEnvironment.setQualifiers("en");
        mTelephony.setSimCountryIso("");
        assertEquals("googleplay", CldComm.getUMengChannel1());
    }

    @Test
    public void packageAndVersionAreThePlugInsOwn() {
        // The package and versions are those of the test app the plug-in runs in; the extension
        // library version is an empty string.
        assertEquals("com.teldatec.androidplugin", CldComm.getPackName());
        assertEquals(1, CldComm.getAppVersionCode());
        assertEquals("1.0", CldComm.getAppVersionName());
        assertEquals("", CldComm.getExtLibVersion());
    }

    @Test
    public void signatureFactsOfBubbleBearAreLogged() {
        // The signature of com.teldatec.bubblebear, installed by Device, is logged as a pubKey
        // line naming RSA followed by a signNumber line. Its key hash is logged under "KeyHash:"
        // with a trailing newline, while a package that is not installed adds no KeyHash line.
        mComm.printSignature();
        List<ShadowLog.LogItem> lines = logs(CldComm.sLogTag);
        assertTrue(lines.get(0).msg.startsWith("pubKey:"));
        assertTrue(lines.get(0).msg.contains("RSA"));
        assertEquals("signNumber:6179146699977751122", lines.get(1).msg);

        mComm.printHashKey("com.teldatec.bubblebear");
        assertEquals("UZuYselKpddv7ORmOcTUj56lSbc=\n", logs("KeyHash:").get(0).msg);
        mComm.printHashKey("com.example.absent");
        assertEquals(1, logs("KeyHash:").size());
    }

    @Test
    public void mmChannelIsTheChannelOfMmiapXml() {
        // mmiap.xml is read from the resources as text; an absent file gives null; getMMChannel
        // returns the channel value from that file.
        assertTrue(mComm.getResFileContent("mmiap.xml", mActivity).contains("><data>    <channel>"));
        assertNull(mComm.getResFileContent("absent.xml", mActivity));
        assertEquals("3003961431", mComm.getMMChannel());
    }
}
