/*
 * Builds a simulated phone for the plug-in tests and the example. start() creates an Activity with
 * Robolectric and grants network, phone-state and Wi-Fi permissions. It then gives the telephony
 * shadow a device ID, an IMSI and the SIM country "gb", and sets a Wi-Fi MAC. It also places UMeng
 * meta-data into the activity's own package info and installs com.teldatec.bubblebear, signed with
 * the certificate from the test resources. setMac lets a test change or clear the MAC later.
 * unityMessage polls the log for the first line under the "Unity" tag.
 */
package com.teldatec.androidplugin;

import static android.Manifest.permission.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Builds the game's Activity on a device with what a phone and the game give the plug-in: the
 * granted permissions, a SIM, a MAC, the game's meta-data and the signed package
 * com.teldatec.bubblebear.
 */
final class Device {
    /**
     * Kept as constants so tests can compare the plug-in's answers with the values set here.
     */
    static final String DEVICE_ID = "356938035643809";
    static final String IMSI = "310260000000000";
    static final String MAC = "a4:5e:60:c2:11:07";

    static Activity start() throws IOException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(
            INTERNET, ACCESS_NETWORK_STATE, READ_PHONE_STATE, ACCESS_WIFI_STATE);
        ShadowTelephonyManager tm = shadowOf(activity.getSystemService(TelephonyManager.class));
        tm.setDeviceId(DEVICE_ID);
        tm.setSubscriberId(IMSI);
        tm.setSimCountryIso("gb");
        setMac(activity, MAC);

        Bundle meta = new Bundle();
        meta.putString("umeng_key", "5f1a2b3c4d5e6f7a8b9c0d1e");
        meta.putString("umeng_channel", "googleplay");
        // Stored as an int and a boolean rather than strings, so the tests also check how the
        // plug-in turns them into text.
        meta.putInt("umeng_switch", 1);
        meta.putBoolean("umeng_offline", false);
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        // Edits the package info that the PackageManager returns for the activity's own package,
        // which is where the plug-in reads its meta-data.
        pm.getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = meta;
        PackageInfo bubbleBear = new PackageInfo();
        bubbleBear.packageName = "com.teldatec.bubblebear";
        bubbleBear.signatures = new Signature[] {new Signature(certificate())};
        pm.installPackage(bubbleBear);
        return activity;
    }

    static void setMac(Activity activity, String mac) {
        // A new WifiInfo replaces the connection info on each call; passing null leaves no MAC,
        // which is how a test moves past the MAC.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress(mac);
        shadowOf(activity.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
    }

    /** Idles the main looper, where Parse calls back, until Unity has a message: a minute at most. */
    static String unityMessage() throws InterruptedException {
        // Checks the log before each round, so it returns at once if the message is already there.
        // Otherwise it runs up to 1200 rounds of idling the looper and sleeping 50 ms.
        for (int i = 0; i < 1200 && ShadowLog.getLogsForTag("Unity").isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // If no Unity line appeared within those rounds, get(0) throws and the calling test or run
        // fails.
        return ShadowLog.getLogsForTag("Unity").get(0).msg;
    }

    /** The DER bytes of com.teldatec.bubblebear's signing certificate. */
    static byte[] certificate() throws IOException {
        // Read from the root of the test classpath.
        return Device.class.getResourceAsStream("/bubblebear.der").readAllBytes();
    }
}
