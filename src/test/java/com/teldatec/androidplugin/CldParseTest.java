/*
 * Checks CldParse.syncData from end to end against a local GameServer. With the server up and one
 * gift code stored for this device, Unity must receive the server's JSON and the toast must read
 * "sync ok". With no server, Unity gets an empty answer and the toast reads "sync fail". Setup
 * builds CldComm and CldParse over a fresh device and turns debug mode on.
 */
package com.teldatec.androidplugin;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import gameserver.GameServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CldParseTest {
    private Activity mActivity;

    @Before
    public void start() throws Exception {
        mActivity = Device.start();
        new CldComm(mActivity);
        new CldParse(mActivity);
        CldComm.enableDebugMode(true);
    }

    @Test
    public void syncDataSendsUnityTheServersAnswerForThisDevice() throws Exception {
        GameServer server = new GameServer(mActivity.getString(R.string.ParseServer));
        server.addGiftCode(Device.DEVICE_ID, "GIFT-1");
        try {
            CldParse.syncData();
            // The expected text is the object and method name, then the JSON result that
            // GameServer builds for Device.DEVICE_ID.
            assertEquals("Main.SyncDataEnd: {\"device\":\"" + Device.DEVICE_ID + "\",\"giftCodes\":[\"GIFT-1\"]}",
                Device.unityMessage());
            assertEquals("sync ok", ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop();
        }
    }

    @Test
    public void syncDataSendsUnityAnEmptyAnswerWhenTheServerIsDown() throws Exception {
        // No GameServer is started in this test, so nothing listens at the Parse server address.
        CldParse.syncData();
        assertEquals("Main.SyncDataEnd: ", Device.unityMessage());
        assertEquals("sync fail", ShadowToast.getTextOfLatestToast());
    }
}
