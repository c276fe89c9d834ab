/*
 * Static helpers that let other code reach Android services through one shared CldComm instance.
 * The constructor stores the Activity and publishes itself in sCldComm, and many static methods
 * read the Activity from there, so an instance must be constructed before they are called. UI work
 * such as alerts, toasts and the update dialog is wrapped in a CldRunnable that carries its
 * argument and is posted with runOnUiThread. Other methods build mail and share intents, read
 * manifest meta-data and package version data, derive a device identifier cached in default shared
 * preferences, map the SIM or locale country to a number, and read a channel value from a bundled
 * XML resource.
 */
package com.teldatec.androidplugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.UUID;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CldComm {
    /**
     * Tag used by debugLog, the alert logging and parseSignature; it is public and non-final, so
     * callers can change it at runtime.
     */
    public static String sLogTag = "Hexa Farm";
    private Activity mActivity;

    /**
     * Each construction replaces the shared instance, so static helpers act on the Activity of the
     * most recently created CldComm.
     */
    public CldComm(Activity obj) {
        mActivity = obj;
        sCldComm = this;
    }

    public static void debugLog(String desc) {
        Log.i(sLogTag, desc );
    }

    /**
     * The text travels through the runnable's parameter and is cast back to String in run, so the
     * dialog is built on the UI thread. The OK button has no listener and only dismisses the
     * dialog.
     */
    public static void alert(String text) {
        CldRunnable cr = new CldRunnable() {
            public void run() {
                String str = (String)mParam;
                AlertDialog.Builder builder = new AlertDialog.Builder(sCldComm.mActivity);
                builder.setMessage(str);
                builder.setNeutralButton("OK", null);

                Log.d(sLogTag, "Showing alert dialog: " + str);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        };
        cr.setParam(text);
        sCldComm.mActivity.runOnUiThread(cr);

    }

    /**
     * The flag is static, so it applies to every later debugToast call until changed again; it
     * starts as false.
     */
    public static void enableDebugMode(boolean val) {
        sIsDebugMode = val;
    }

    public static void debugToast(String text) {
        if (sIsDebugMode)
            toast(text);
    }

    /**
     * Like alert, the message is handed over through the runnable's parameter so the Toast is
     * created on the UI thread.
     */
    public static void toast(String text) {
        CldRunnable cr = new CldRunnable() {
            public void run() {
                String str = (String)mParam;
                Toast.makeText(sCldComm.mActivity, str, Toast.LENGTH_SHORT).show();
            }
        };
        cr.setParam(text);
        sCldComm.mActivity.runOnUiThread(cr);

    }

    public String mUpdateUrl = null;
    /**
     * The content is wrapped in a one-element array and read back as String[] in run. The Later
     * button and the cancel listener do nothing beyond letting the dialog close.
     */
    public static void appUpdate(String updateContent, final String updateUrl) {
        final String[] arr = new String[1];
        arr[0] = updateContent;
        // The shared instance keeps the latest URL; each dialog's button opens the URL of its own
        // call.
        sCldComm.mUpdateUrl = updateUrl;

        CldRunnable cr = new CldRunnable() {
            public void run() {
                String content = ((String[])mParam)[0];
                AlertDialog.Builder builder = new AlertDialog.Builder(sCldComm.mActivity);
                builder.setMessage(content);
                builder.setTitle("Version Update");
                builder.setPositiveButton("Update now", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int id) {
                        urlView(updateUrl);
                    }
                });
                builder.setNegativeButton("Later", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                    }
                });


                AlertDialog dialog = builder.create();
                dialog.show();
            }
        };
        cr.setParam(arr);
        sCldComm.mActivity.runOnUiThread(cr);
    }

    /**
     * Default preferences of the stored Activity; getDeviceToken keeps its cached value here under
     * "AppDeviceID".
     */
    public static SharedPreferences sharedPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(sCldComm.mActivity);
    }

    /**
     * Returns a fresh editor on each call, so changes must be committed on that same editor
     * object.
     */
    public static SharedPreferences.Editor sharedPrefsEditor() {
        return sharedPrefs().edit();
    }

	/**
	 * Integer division truncates, so 1999 ms gives 1 second.
	 */
	public static long getTimeValue(){
		// Milliseconds converted to seconds.
		return new Date().getTime() / 1000;
	}

    /**
     * If no installed app handles the URI, startActivity throws ActivityNotFoundException, which
     * this method does not catch.
     */
    public static void urlView(String url) {
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		sCldComm.mActivity.startActivity(intent);
	}

    /**
     * The subject carries the app version code, and the body carries the cached device token
     * prefixed with "PlayID : ".
     */
    public static void mailTo(String mailTo, boolean checkVip) {
        Uri.parse(mailTo);

        int versionCode = getAppVersionCode();
        String deviceToken = "PlayID : " + getDeviceToken();
        String version     = Integer.toString(versionCode);
        // For example, version code 12 gives "V12 VIP" with checkVip and "V12 " with a trailing
        // space without it.
        if (checkVip) version += " VIP"; else version += " ";

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{mailTo});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "From Hexa Farm V" + version);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, deviceToken);
        // The message/rfc822 type asks the chooser for apps that handle email messages.
        emailIntent.setType("message/rfc822");
        CldComm.sCldComm.mActivity.startActivity(Intent.createChooser(emailIntent, "Choose Email Client"));
    }

    /**
     * Sends the JPEG stream at the given URI together with the text, subject and one recipient
     * through a chooser; the receiving app decides which extras it uses.
     */
    public static void share(String text, String mail, String screenshotFileUri) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/jpeg");
		
		intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(screenshotFileUri));
		
		intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{mail});
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Hexa Farm");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, text);

		sCldComm.mActivity.startActivity(Intent.createChooser(intent, "Share with"));
    }
    
    /**
     * Null until the first constructor call; the static helpers dereference it directly.
     */
    private static CldComm  sCldComm = null;
    private static boolean sIsDebugMode = false;


    /**
     * Returns a JSON object with "mac" and "device_id" keys, or null if any exception is thrown
     * along the way.
     */
    public String getDeviceInfo() {
        Context context = this.mActivity;
        try {
            JSONObject json = new JSONObject();
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String device_id = tm.getDeviceId();

            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            String mac = wm.getConnectionInfo().getMacAddress();
            json.put("mac", mac);
            // A null or empty telephony ID is replaced by the MAC; if that is also empty, the
            // secure ANDROID_ID setting is used.
            if (TextUtils.isEmpty(device_id)) {
                device_id = mac;
            }

            if (TextUtils.isEmpty(device_id)) {
                device_id = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            }

            json.put("device_id", device_id);

            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * On the first call, the token is computed with getDeviceInfo2 and stored; later calls return
     * the stored value. An empty or missing stored value triggers recomputation, so a token that
     * comes back empty is computed again next time.
     */
    public static String getDeviceToken() {
        SharedPreferences pref = CldComm.sharedPrefs();
        String token = pref.getString("AppDeviceID", null);

        if (TextUtils.isEmpty(token)) {
            token = sCldComm.getDeviceInfo2();

            SharedPreferences.Editor editor = CldComm.sharedPrefsEditor();
            editor.putString("AppDeviceID", token);
            // commit writes synchronously and returns a success flag, which is ignored here.
            editor.commit();
        }

        return token;
    }

    /**
     * Same fallback order as getDeviceInfo, but it returns the bare string. The pseudo ID is used
     * only when an exception is thrown, not when all three sources are empty.
     */
    public String getDeviceInfo2() {
        Context context = this.mActivity;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String device_id = tm.getDeviceId();

            if (TextUtils.isEmpty(device_id)) {
                WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                device_id = wm.getConnectionInfo().getMacAddress();
            }

            if (TextUtils.isEmpty(device_id)) {
                device_id = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            }

            return device_id;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return getUniquePsuedoID();
    }

    /**
     * Builds "88" followed by 13 digits, each the length modulo 10 of a Build field; for example,
     * a BOARD of 12 characters contributes "2". The result depends only on build properties, so it
     * is stable for a given device build.
     */
    public static String getUniquePsuedoID() {
        String m_szDevIDShort = "88"

            + Build.BOARD.length() % 10
            + Build.BRAND.length() % 10
            + Build.CPU_ABI.length() % 10
            + Build.DEVICE.length() % 10
            + Build.DISPLAY.length() % 10
            + Build.HOST.length() % 10
            + Build.ID.length() % 10
            + Build.MANUFACTURER.length() % 10
            + Build.MODEL.length() % 10
            + Build.PRODUCT.length() % 10
            + Build.TAGS.length() % 10
            + Build.TYPE.length() % 10
            + Build.USER.length() % 10;

        try {
            String serial = android.os.Build.class.getField("SERIAL").get(null).toString();

            // The UUID takes the hashCode of the digit string as its most significant bits and the
            // serial's hashCode as its least. Each int hash is sign-extended to a long, so the
            // upper 32 bits of each half are all zeros or all ones.
            return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
        } catch (Exception e) {
            // Reached when the SERIAL field is absent or reading it fails; the literal "serial"
            // supplies a fixed second hash instead.
            return new UUID(m_szDevIDShort.hashCode(), "serial".hashCode()).toString();
        }
    }
    /**
     * Parses the first five characters of the subscriber ID as an int, for example "310260..."
     * gives 31026. Any failure, including a null ID or one shorter than five characters, leaves
     * the result at 0.
     */
    public static int getIMSICode()  {
        Context context = sCldComm.mActivity;
        int countryID = 0;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imsiCode = tm.getSubscriberId();
            countryID = Integer.parseInt(imsiCode.substring(0, 5));
        } catch(Exception e) {
            e.printStackTrace();
        }

        return countryID;
    }

    /**
     * Prefers the SIM country and falls back to the locale's country when that is empty. Either
     * way the result is upper-cased and trimmed, so "us" becomes "US".
     */
    public static String getCountryIso()  {
        Context context = sCldComm.mActivity;

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String CountryID = "";
        if (tm != null) {
            CountryID= tm.getSimCountryIso();
        }

        if (CountryID.equals("")) {
            Configuration config = context.getResources().getConfiguration();
            CountryID = config.locale.getCountry();
       }

        CountryID = CountryID.toUpperCase().trim();

        return CountryID;
    }

    /**
     * Maps 18 ISO codes to 1 through 18; for example, "JP" gives 13. Any other code, including an
     * empty one, gives 0.
     */
    public static int getCurCountryNo() {
        String CountryID = getCountryIso();

        if( CountryID.equals("US")) return  1;
        if( CountryID.equals("AU")) return  2;
        if( CountryID.equals("GB")) return  3;
        if( CountryID.equals("CA")) return  4;
        if( CountryID.equals("CN")) return  5;
        if( CountryID.equals("FR")) return  6;
        if( CountryID.equals("IT")) return  7;
        if( CountryID.equals("DE")) return  8;
        if( CountryID.equals("ES")) return  9;
        if( CountryID.equals("NL")) return 10;
        if( CountryID.equals("RU")) return 11;
        if( CountryID.equals("KR")) return 12;
        if( CountryID.equals("JP")) return 13;
        if( CountryID.equals("HU")) return 14;
        if( CountryID.equals("PT")) return 15;

        if( CountryID.equals("AR")) return 16;
        if( CountryID.equals("HK")) return 17;
        if( CountryID.equals("TW")) return 18;

        return 0;
    }

    /**
     * Reads the locale's country code rather than its language, upper-cased and trimmed. For a
     * locale such as en_GB this returns "GB".
     */
    public static String getLangCode()  {
        Context context = sCldComm.mActivity;

        Configuration config = context.getResources().getConfiguration();
        String LangID = config.locale.getCountry();
        LangID = LangID.toUpperCase().trim();

        return LangID;
    }

    public static String getDeviceType() {
        return android.os.Build.DEVICE;
    }


    /**
     * This getter and those below read manifest meta-data entries through getMetaDataByName, so a
     * missing key yields "unknown".
     */
    public static String getUMengKey() {
        return getMetaDataByName("umeng_key");
    }

    public static String getUMengChannel() {
        return getUMengChannel2();
    }

    /**
     * Appends an underscore and the country ISO to the channel, so channel "abc" in "US" gives
     * "abc_US"; an empty ISO returns the plain channel.
     */
    public static String getUMengChannel1() {
        String iso = getCountryIso();
        if (iso.equals(""))
            return getUMengChannel2();

        return getUMengChannel2()+"_"+iso;
    }

    public static String getUMengChannel2() {
        return getMetaDataByName("umeng_channel");
    }

    public static String getUMengSwitchStr() {
        return getMetaDataByName("umeng_switch");
    }

    public static String getUMengOfflineStr() {
        return getMetaDataByName("umeng_offline");
    }

    /**
     * Values are converted with toString, so numeric meta-data comes back as its decimal text. An
     * absent key or a package lookup failure both return "unknown".
     */
    public static String getMetaDataByName(String name) {
        Activity context = sCldComm.mActivity;
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object obj = appInfo.metaData.get(name);
            if( obj == null) return "unknown";
            return obj.toString();
        } catch(PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return "unknown";
    }

    public static String getExtLibVersion() {
        return "";
    }

    public static String getPackName() {
        Context context = sCldComm.mActivity;
        return context.getPackageName();
    }

    /**
     * Returns -1 when the package lookup fails.
     */
    public static int getAppVersionCode() {
        Context context = sCldComm.mActivity;
        int versioncode = -1;
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packinfo = pm.getPackageInfo(sCldComm.mActivity.getPackageName(), 0);
            versioncode = packinfo.versionCode;
        } catch(PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versioncode;
    }

    /**
     * Returns "unknown" when the package lookup fails.
     */
    public static String getAppVersionName() {
        Context context = sCldComm.mActivity;
        String versionname = "unknown";
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packinfo = pm.getPackageInfo(sCldComm.mActivity.getPackageName(), 0);
            versionname = packinfo.versionName;
        } catch(PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionname;
    }

    /**
     * Reads the first signing certificate of a fixed package name and logs its details through
     * parseSignature. Any exception, including a missing package, is printed and ignored.
     */
    public void printSignature() {
        try {
            PackageInfo info = mActivity.getPackageManager().getPackageInfo("com.teldatec.bubblebear", PackageManager.GET_SIGNATURES);
            byte[] signatureByte = info.signatures[0].toByteArray();
            parseSignature(signatureByte);
        } catch (Exception e) {
            e.printStackTrace();
        }

	}


    /**
     * For each signature of the named package, logs the Base64 form of its SHA digest.
     * Base64.DEFAULT appends a line break to the encoded text.
     */
    public void printHashKey(String packagePath) {
        try {
            PackageInfo info = mActivity.getPackageManager().getPackageInfo(packagePath, PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects the DER bytes of an X.509 certificate, as returned by Signature.toByteArray, and
     * logs the public key's string form and the certificate serial number.
     */
    public void parseSignature(byte[] signature) {
		try {
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
			X509Certificate cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(signature));
			String pubKey = cert.getPublicKey().toString();
			String signNumber = cert.getSerialNumber().toString();
			Log.d(sLogTag, "pubKey:" + pubKey);
            Log.d(sLogTag, "signNumber:" + signNumber);
        } catch (CertificateException e) {
			e.printStackTrace();
		}
	}

    /**
     * Name of a classpath resource read by getMMChannel; its parsed value is cached in sMMChannel
     * for all instances.
     */
    private final static String CHANNEL_FILE = "mmiap.xml";
    public static String sMMChannel = null;

    /**
     * Loads the file through the class loader of the context's class rather than from Android
     * assets. Lines are concatenated without separators, so "<a>" and "<b>" on two lines become
     * "<a><b>". Returns null if the resource is missing or reading fails.
     */
    public String getResFileContent(String fileName, Context context){
        InputStream resNode = context.getClass().getClassLoader().getResourceAsStream(fileName);
        if( resNode == null ) {
            return null;
        }

        StringBuilder fileContents = new StringBuilder();

        BufferedReader reader = new BufferedReader(new InputStreamReader(resNode));
        try {
            while(reader.ready()) {
                String contentBuf = reader.readLine();
                fileContents.append(contentBuf);
            }

            reader.close();
        }catch(IOException e){
            return  null;
        }
        return fileContents.toString();
    }



    /**
     * After the first successful parse, the cached static value is returned without rereading the
     * file. A missing file returns null without caching, so a later call tries again.
     */
    public String getMMChannel() {
        if (sMMChannel != null)
            return sMMChannel;

        String fileData = getResFileContent(CHANNEL_FILE, mActivity);
        if (fileData == null)
            return null;

        try {
            XmlPullParserFactory xmlFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = xmlFactory.newPullParser();
            // Android's default charset is UTF-8, which matches the encoding given to the parser.
            byte[] byteArr = fileData.getBytes();
            parser.setInput(new ByteArrayInputStream(byteArr), "utf-8");

            int parserEvent = parser.getEventType();
            while (parserEvent != XmlPullParser.END_DOCUMENT) {
                switch (parserEvent) {
                    case XmlPullParser.START_DOCUMENT:
                        break;

                    case XmlPullParser.START_TAG:
                        if ("channel".equals(parser.getName())) {
                            // nextText moves the parser to the matching end tag, and the loop
                            // continues, so with several channel elements the last one wins; for
                            // example, <x><channel>42</channel></x> yields "42".
                            sMMChannel = parser.nextText();
                        }
                        break;
                }

                parserEvent = parser.next();
            }
        } catch (XmlPullParserException e) {
            // Clearing the cache on a parse or read error makes the next call try again.
            sMMChannel = null;
        } catch (IOException e) {
            sMMChannel = null;
        }

        return sMMChannel;
    }

}
