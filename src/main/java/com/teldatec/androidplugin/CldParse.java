/*
 * Connects the app to a Parse server. The constructor initializes the SDK, and syncData calls the
 * cloud function syncGiftCode with the cached device token. The reply goes to the Unity object
 * Main through its SyncDataEnd method: an empty string on failure, or the returned text on
 * success.
 */
package com.teldatec.androidplugin;

import android.app.Activity;

import com.parse.FunctionCallback;
import com.parse.Parse;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

/**
 * The statics keep the most recent instance and Activity; syncData relies on them, so it needs a
 * constructed CldParse. Parse is set up from the ParseAppId, ParseClientKey and ParseServer string
 * resources.
 */
public class CldParse {
    static CldParse mInst;
    static Activity mActivity;
    public CldParse( Activity act ) {
        mActivity = act;
        mInst = this;

        String ParseAppId     = act.getString(R.string.ParseAppId);
        String ParseClientKey = act.getString(R.string.ParseClientKey);
        String ParseServer    = act.getString(R.string.ParseServer);

        Parse.initialize(
            new Parse.Configuration.Builder(act)
                .applicationId(ParseAppId)
                .clientKey(ParseClientKey)
                .server(ParseServer)
                .build()
        );
    }

    /**
     * Only the dispatch happens on the UI thread; callFunctionInBackground performs the network
     * call off it, and the callback arrives later.
     */
    public static void syncData() {
        CldRunnable cr = new CldRunnable() {
            public void run() {
                mInst._syncData();
            }
        };

        mActivity.runOnUiThread(cr);
    }

    /**
     * The device token comes from CldComm's shared preferences, so a CldComm instance must also
     * exist. The debug toasts appear only when CldComm debug mode is on.
     */
    void _syncData() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("device", CldComm.getDeviceToken());
        ParseCloud.callFunctionInBackground("syncGiftCode", 
            params, new FunctionCallback<String>() {
                public void done(String json, ParseException e) {
                    if (e != null) {
                        // handle Cloud response
                        CldComm.debugToast("sync fail");
                        // The Unity receiver must treat an empty message as the failure case.
                        UnityPlayer.UnitySendMessage("Main", "SyncDataEnd", "");
                    } else {
                        // handle Cloud response
                        CldComm.debugToast("sync ok");
                        UnityPlayer.UnitySendMessage("Main", "SyncDataEnd", json);
                    }
                }
        });
    }

}
