/*
 * Checks a hot-update server for newer plugin bundles, downloads and installs them, and can
 * restart the app afterwards. checkUpdate starts the flow: requestUpdateInfo posts a signed query
 * from a worker thread and hands the parsed reply to CheckHandler, which calls back on the thread
 * that began the check. If any listed bundle is newer, a progress dialog opens and downloadUpdates
 * fetches each archive on another worker thread. UpdateHandler then relays progress, the final
 * result and a delayed restart back to that thread. Each request is signed with an app id, key and
 * channel read from the installed APK's trailing bytes, with the manifest meta-data as the
 * fallback.
 */
package net.jaltador.small;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.anfeng.pay.AnFengSDK;
import com.anfeng.pay.CornerView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import net.jaltador.small.util.FileStore;
import net.jaltador.small.util.HashUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeManager {

    /**
     * Used for toasts, the progress dialog, package queries and restarting, so it must be able to
     * host an AlertDialog.
     */
    private Context context;
    /**
     * Replaced on each requestUpdateInfo call; the worker thread reads this field when it posts
     * its result.
     */
    private CheckHandler checkHandler;
    /**
     * Replaced on each downloadUpdates call; it also carries the delayed restart message, what 10,
     * sent by checkUpdate.
     */
    private UpdateHandler upgradeHandler;
    private TextView progressText;
    private MyProgressBar progressBar;
    /**
     * appId, appKey and channelId stay unset until buildParams fills them from the APK trailer or
     * from meta-data.
     */
    private String appId;
    private String appKey;
    private String channelId;

    /**
     * Null when no download is running or when building the dialog failed, so the progress and
     * dismiss code both check it first.
     */
    private AlertDialog progressDialog;

    /**
     * Debug mode switches to the plain http form of the same endpoint.
     */
    private String getHotUpdateUrl() {

        String url = "https://hotupdate.example/api/app/hot_update";
        if (AnFengSDK.isDebugMode()) {
            url = "http://hotupdate.example/api/app/hot_update";
        }
        return url;
    }

    public UpgradeManager(Context context) {
        this.context = context;
    }

    /**
     * The listener is called once the check finds nothing to do, or once a download ends without a
     * restart. When an update succeeds and AnFengSDK.isRestartApp is set, the process is killed
     * instead and the listener is never called.
     */
    public void checkUpdate(final FinishListener listener) {
        requestUpdateInfo(new CheckCallback() {

            @Override
            public void onUpgradeInfo(UpgradeInfo info) {
                boolean needUpgrade;
                // Installed versions are read on the calling thread when the reply arrives, not
                // when the request was sent.
                Map<String, Integer> currentVersions = Small.getBundleVersions();
                if (info != null) {
                    needUpgrade = false;
                    for (UpdateInfo updateInfo : info.updates) {
                        //服务器版本号大于当前版本号才更新
                        Integer cv = currentVersions.get(updateInfo.packageName);
                        // A bundle with no installed version counts as version 5788. With a server
                        // version of 5800, the test is 5788 < 5800 and 5788 < 5800, so the bundle
                        // is upgraded. A server version of 5788 fails the test and the entry is
                        // disabled.
                        if (cv == null) cv = 5788;
                        // Entries that fail either test get enabled=false, which makes
                        // downloadUpdates skip them, while any single passing entry is enough to
                        // start the download.
                        if (5788 < updateInfo.version && cv < updateInfo.version) {
                            needUpgrade = true;
                        } else {
                            updateInfo.enabled = false;
                        }
                    }
                } else {
                    needUpgrade = false;
                }

                // A null info, which covers no network, a non-200 reply, a non-zero code or a
                // parse error, ends the check the same way as when no bundle is newer.
                if (!needUpgrade) {
                    listener.onFinish();
                } else {
                    // The dialog is built before the download thread starts, so the first progress
                    // message already finds progressBar and progressText set.
                    progressDialog = createProgressDialog();
                    downloadUpdates(info, new DownloadCallback() {

                        @Override
                        public void onResult(boolean isUpdated) {
                            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                            progressDialog = null;

                            Toast.makeText(context, isUpdated ? "更新成功" : "更新失败", Toast.LENGTH_SHORT).show();
                            // The restart is sent as message 10 with a three-second delay, which
                            // leaves time for both toasts to appear before restartApp kills the
                            // process.
                            if (isUpdated && AnFengSDK.isRestartApp) {
                                Toast.makeText(context, "游戏重启中,请稍后", Toast.LENGTH_SHORT).show();
                                upgradeHandler.sendEmptyMessageDelayed(10, 3 * 1000);
                            } else {
                                listener.onFinish();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Every failure path still posts message 1 with a null object, so the callback always runs
     * exactly once for each call.
     */
    private void requestUpdateInfo(CheckCallback callback) {
        // A Handler built without a Looper binds to the calling thread's Looper, so this must be
        // called from a thread that has one, such as the main thread.
        checkHandler = new CheckHandler(callback);
        new Thread() {
            @Override
            public void run() {
                // With no network the server is never contacted and the result is a null info.
                if (!isNetworkAvailable(context)) {
                    Message.obtain(checkHandler, 1, null).sendToTarget();
                    return;
                }

                try {
                    String ret = postRequest(getHotUpdateUrl());
                    if (ret != null) {
                        JSONObject retJson = new JSONObject(ret);
                        int code = retJson.getInt("code");
                        // Only code 0 is parsed, and a missing "updates" array or a missing pkg,
                        // version or url field throws, which also ends in a null info.
                        if (code == 0) {
                            JSONObject data = retJson.getJSONObject("data");
                            // The manifest is optional and left null when absent; downloadUpdates
                            // then skips the manifest step.
                            JSONObject manifest = data.has("manifest") ? data.getJSONObject("manifest") : null;
                            JSONArray updatesJson = data.getJSONArray("updates");
                            int count = updatesJson.length();
                            List<UpdateInfo> updates = new ArrayList<>(count);
                            for (int i = 0; i < count; i++) {
                                JSONObject updateJson = updatesJson.getJSONObject(i);
                                UpdateInfo updateInfo = new UpdateInfo();
                                updateInfo.packageName = updateJson.getString("pkg");
                                updateInfo.version = updateJson.getInt("version");
                                updateInfo.downloadUrl = updateJson.getString("url");
                                updates.add(updateInfo);
                            }
                            UpgradeInfo info = new UpgradeInfo();
                            info.manifest = manifest;
                            info.updates = updates;
                            Message.obtain(checkHandler, 1, info).sendToTarget();
                        } else {
                            Message.obtain(checkHandler, 1, null).sendToTarget();
                        }
                    } else {
                        Message.obtain(checkHandler, 1, null).sendToTarget();
                    }
                } catch (Exception e) {
                    // Any exception, including a JSON error, is reported as a null info rather
                    // than passed to the caller.
                    e.printStackTrace();
                    Message.obtain(checkHandler, 1, null).sendToTarget();
                }
            }
        }.start();
    }

    /**
     * The manifest is applied first, and a failure there ends the run with false before any
     * download starts. Each enabled bundle is then downloaded to its patch path with a ".tmp"
     * suffix and checked. It is installed only if it passes that check. A package that fails the
     * check sets the result to false, but the remaining bundles are still processed.
     */
    private void downloadUpdates(final UpgradeInfo info, DownloadCallback callback) {
        // Set before the thread starts, because the worker posts every progress and result message
        // through this field.
        upgradeHandler = new UpdateHandler(callback);
        new Thread() {
            @Override
            public void run() {
                File tmp = null;
                InputStream input = null;
                OutputStream output = null;
                try {
                    boolean ok;
                    // The false argument is passed through to Small.updateManifest unchanged.
                    if (info.manifest != null) {
                        ok = Small.updateManifest(info.manifest, false);
                    } else {
                        ok = true;
                    }
                    if (!ok) {
                        Message.obtain(upgradeHandler, 1, false).sendToTarget();
                    } else {
                        for (UpdateInfo updateInfo : info.updates) {
                            // Entries disabled in checkUpdate because they were not newer are
                            // skipped.
                            if (!updateInfo.enabled) continue;
                            Bundle bundle = Small.getBundle(updateInfo.packageName);
                            File patchFile = bundle.getPatchFile();
                            // Writing to a sibling temporary file keeps the current patch file
                            // untouched until the new one passes the check.
                            tmp = new File(patchFile.getPath() + ".tmp");
                            HttpURLConnection connection = (HttpURLConnection) new URL(updateInfo.downloadUrl).openConnection();
                            connection.setConnectTimeout(5000);
                            connection.setReadTimeout(5000);
                            input = connection.getInputStream();
                            // getContentLength returns -1 when the server sends no length, and in
                            // that case no progress messages are posted.
                            long contentLength = connection.getContentLength();
                            output = new FileOutputStream(tmp);
                            byte[] buffer = new byte[1024];
                            int read = 0;
                            long total = 0;
                            int preIndex = 0;
                            int curIndex = 0;
                            while ((read = input.read(buffer)) != -1) {
                                output.write(buffer, 0, read);
                                total = total + read;
                                // Percent is computed in long arithmetic: 1024 of 2048 bytes gives
                                // 100*1024/2048 = 50. A message is posted only when the whole
                                // percent changes, and preIndex starts at 0, so 0% is never sent.
                                // The count restarts for each bundle, so the bar runs from 0 to
                                // 100 once per file.
                                if (contentLength > 0 && total <= contentLength) {
                                    curIndex = (int) (100L * total / contentLength);
                                    if (curIndex != preIndex) {
                                        preIndex = curIndex;
                                        Message.obtain(upgradeHandler, 2, curIndex).sendToTarget();
                                    }
                                }
                            }
                            output.flush();
                            output.close();
                            input.close();
                            // The archive must hold assets/config.ini with pkg=anfeng.
                            // bundle.upgrade() is then called, the old patch is deleted, and the
                            // temporary file is renamed into its place.
                            if (isAnfengPackage(tmp)) {
                                bundle.upgrade();
                                if (patchFile.exists()) {
                                    patchFile.delete();
                                }
                                tmp.renameTo(patchFile);
                            } else {
                                tmp.delete();
                                // A rejected archive fails the whole result, but the loop goes on
                                // with the other bundles.
                                ok = false;
                            }
                        }
                        // Reports true only if the manifest step and every enabled download passed
                        // the package check.
                        Message.obtain(upgradeHandler, 1, ok).sendToTarget();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Only the streams of the bundle that was in progress are still open here,
                    // since earlier ones were closed after their copy finished.
                    try {
                        if (output != null) output.close();
                        if (input != null) input.close();
                    } catch (IOException ignored) {
                    }
                    // Only the temporary file of the failing bundle is removed; patches already
                    // installed earlier in the loop stay in place.
                    if (tmp != null) {
                        tmp.delete();
                    }
                    Message.obtain(upgradeHandler, 1, false).sendToTarget();
                }
            }
        }.start();
    }

    /**
     * True only when the archive's config holds the key pkg with the exact value "anfeng"; a
     * missing file or key gives false.
     */
    private boolean isAnfengPackage(File apk) throws Exception {
        HashMap<String, String> config = readPackageConfig(apk);
        String value = config.get("pkg");
        return value != null && value.equals("anfeng");
    }

    /**
     * Entry names come from a ZipInputStream scan, while the matching entry's bytes are read
     * through the ZipFile opened on the same file. Only the entry named exactly assets/config.ini
     * is parsed.
     */
    private HashMap<String, String> readPackageConfig(File file) throws Exception {
        HashMap<String, String> config = new HashMap<String, String>();
        ZipFile zipFile = new ZipFile(file);
        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
        ZipInputStream zipInputStream = new ZipInputStream(bis);
        ZipEntry ze;
        while ((ze = zipInputStream.getNextEntry()) != null) {
            if (!ze.isDirectory() && ze.getName().equals("assets/config.ini")) {
                // The reader uses the platform default charset.
                BufferedReader reader = new BufferedReader(new InputStreamReader(zipFile.getInputStream(ze)));
                String line;
                while ((line = reader.readLine()) != null) {
                    Log.e("UpgradeManager", line);
                    // A line is kept only when it splits into exactly two parts, and both parts
                    // are trimmed. "pkg = anfeng" gives pkg and anfeng. "a=b=c" gives three parts
                    // and "pkg=" gives one, so both are dropped. For a repeated key, the last line
                    // wins.
                    String[] s = line.split("=");
                    if (s.length == 2) {
                        config.put(s[0].trim(), s[1].trim());
                    }
                }
            }
            zipInputStream.closeEntry();
        }
        zipInputStream.close();
        zipFile.close();
        return config;
    }

    /**
     * Schedules the launcher intent one second ahead through AlarmManager and then kills its own
     * process, so the app starts again fresh and reloads the updated bundles.
     */
    public void restartApp() {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // FLAG_ONE_SHOT lets the pending intent fire only once, and FLAG_IMMUTABLE keeps its
        // content fixed.
        PendingIntent restartIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        //退出程序
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartIntent); // 1秒钟后重启应用
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Returns true as soon as any reported network is in the CONNECTED state, and false if the
     * ConnectivityManager or the network list is unavailable.
     */
    @SuppressLint("MissingPermission")
    private static final boolean isNetworkAvailable(Context context) {

        boolean available = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            NetworkInfo[] allNetworkInfo = connectivityManager
                    .getAllNetworkInfo();

            if (allNetworkInfo != null) {
                for (int i = 0; i < allNetworkInfo.length; i++) {

                    if (allNetworkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }

        // Only reached when no network was found connected, and available is still false at this
        // point.
        return available;
    }

    //发送http(s)请求
    public String postRequest(String reqUrl) throws Exception {
        // Sends the signed query as the POST body and returns the response text on HTTP 200, or
        // null for any other status. Connection and read timeouts are five seconds each.
        @SuppressLint("NewApi") URL url = new URL(reqUrl);
        HttpURLConnection huc = (HttpURLConnection) url.openConnection();
        huc.setRequestMethod("POST");
        huc.setReadTimeout(5000);
        huc.setConnectTimeout(5000);
        huc.setDoOutput(true);
        huc.setDoInput(true);
        // Building the query also loads appId, appKey and channelId through buildParams.
        String query = buildSignedQuery();
        huc.getOutputStream().write(query.getBytes());
        huc.getOutputStream().flush();
        huc.getOutputStream().close();
        // On a non-200 reply the connection is not read or disconnected here, and the caller
        // treats the null result as no update information.
        if (huc.getResponseCode() == HttpURLConnection.HTTP_OK) {
            return readResponse(huc);
        }
        return null;
    }

    //组装参数
    private Map<String, String> buildParams() {
        // The channel data embedded at the end of the APK takes priority. Meta-data is used when
        // that data is empty or is not valid JSON. parseCloudConfig may set appId before it throws
        // on a later key, and readMetaData then overwrites the fields when meta-data exists.
        String str = readApkChannel(context);
        if (TextUtils.isEmpty(str)) {
            try {
                readMetaData(context);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            try {
                parseCloudConfig(str);
            } catch (JSONException e) {
                try {
                    readMetaData(context);
                } catch (PackageManager.NameNotFoundException e1) {
                    e1.printStackTrace();
                }
            }
        }
        // Missing values such as a null channelId are turned into empty strings later, in
        // buildSignedQuery.
        Map<String, String> params = new HashMap<String, String>();
        params.put("_appid", appId);
        params.put("_type", "json");
        // The timestamp is also used to build the signing token, so the same map entry must feed
        // both the query and the signature.
        params.put("_timestamp", System.currentTimeMillis() + "");
        params.put("_rid", channelId);
        params.put("_sign_type", "md5_16");
        params.put("_device_id", getDeviceId(context));
        params.put("_version", getPayBundleVersion());
        params.put("_app_version", getAppVersionName());
        return params;
    }

    /**
     * Returns the installed version of the com.anfeng.pay bundle, or "5788" when it is not
     * installed, matching the default used in checkUpdate.
     */
    public static String getPayBundleVersion() {
        Integer ver = Small.getBundleVersions().get("com.anfeng.pay");
        if (ver == null) ver = 5788;
        return String.valueOf(ver);
    }

    /**
     * Returns an empty string if the package info cannot be found.
     */
    public String getAppVersionName() {
        String versionName = "";
        try {
            versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Gives a random id that persists in a file named .afuniqueid. A stored non-empty value wins
     * over the newly made one. If no file exists, the new id is written. If reading or writing
     * fails, the new id is returned but not saved, so the next call can give a different value.
     */
    public static String getDeviceId(Context context) {

        boolean isExternal = false;
        // Below Android M the permission is granted at install time, so external storage is always
        // chosen there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                isExternal = true;
            } else {
                isExternal = false;
            }
        } else {
            isExternal = true;
        }

        // Generated up front so there is a value to return even when every file operation fails.
        String uniqueid = generateUuid();

        try {
            File storageDir;
            if (isExternal) {
                storageDir = Environment.getExternalStorageDirectory();
            } else {
                storageDir = context.getFilesDir();
            }
            String filename = ".afuniqueid";
            File tempFile = new File(storageDir, filename);

            // An existing but empty file keeps the fresh id, and the fresh id is not written back
            // to it.
            if (tempFile.exists()) {
                String readUUID = FileStore.read(tempFile);
                if (!TextUtils.isEmpty(readUUID)) {
                    uniqueid = readUUID;
                }
            } else {
                try {
                    FileStore.write(tempFile, uniqueid);
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        } finally {
            // Returning from finally also swallows any exception thrown in the try block.
            return uniqueid;
        }
    }

    /**
     * Hashes a random UUID string with HashUtil.hash and lowercases the result.
     */
    private static String generateUuid() {
        String uuid = UUID.randomUUID().toString();
        return HashUtil.hash(uuid).toLowerCase();
    }

    /**
     * Looks in the last 1024 bytes of the installed APK for a string that runs to the end of the
     * file and is preceded by its own length. That length is stored in two bytes, low byte first.
     * Files shorter than 1024 bytes, and tails with no match, give an empty string.
     */
    public String readApkChannel(Context context) {
        String channelStr = "";
        try {
            RandomAccessFile apkFile = new RandomAccessFile(context.getPackageCodePath(), "r");
            // The file length is narrowed to int, so the seek offset is valid only for files under
            // 2 GB.
            int length = (int) apkFile.length();
            if (length >= 1024) {
                apkFile.seek(length - 1024);
                byte[] tail = new byte[1024];
                apkFile.read(tail, 0, 1024);
                apkFile.close();
                // Candidate string lengths are tried from shortest to longest, and the first match
                // wins.
                for (int i = 1; i < 1023; i++) {
                    // For i = 21, a 20-byte string sits at tail[1004..1023], and its length bytes
                    // sit at tail[1002] (20) and tail[1003] (0). That gives 256*0 + 20 + 1 = 21 =
                    // i. When the file ends in two zero bytes, i = 1 matches first and the result
                    // is empty, so buildParams falls back to meta-data.
                    if (i == 256 * (tail[(1024 - i)] & 0xFF) + (tail[(1024 - i - 1)] & 0xFF) + 1) {
                        // Decoded with the platform default charset.
                        channelStr = new String(tail, 1024 - i + 1, i - 1);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return channelStr;
    }

    //解析
    private void parseCloudConfig(String str) throws JSONException {
        // AF_APPID must be a JSON integer, and AF_CHANNELID may be any JSON value, which is turned
        // into text. A missing key throws JSONException, and buildParams handles that.
        JSONObject jsonObject = new JSONObject(str);
        appId = String.valueOf(jsonObject.getInt("AF" + "_APPID"));
        appKey = jsonObject.getString("AF" + "_APPKEY");
        channelId = jsonObject.get("AF" + "_CHANNELID").toString();
    }

    /**
     * Reads the same three keys from the application's manifest meta-data. If there is no
     * meta-data at all, the fields keep whatever values they already had.
     */
    private void readMetaData(Context context) throws PackageManager.NameNotFoundException {
        ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        android.os.Bundle bundle = applicationInfo.metaData;
        if (bundle != null) {
            // getInt returns 0 when the key is missing, so a missing app id becomes "0".
            appId = String.valueOf(bundle.getInt("AF" + "_APPID"));
            appKey = bundle.getString("AF" + "_APPKEY");
            channelId = bundle.get("AF" + "_CHANNELID").toString();
        }
    }

    /**
     * 计算SHA-1摘要（十六进制）
     */
    public static String sha1Hex(String inStr) {
        // Returns 40 lowercase hex characters for the 20-byte digest, or null if SHA-1 is not
        // available. The input is encoded with the platform default charset.
        MessageDigest md = null;
        String outStr = null;
        try {
            md = MessageDigest.getInstance("SHA-1");
            byte[] digest = md.digest(inStr.getBytes());//输出的字符串长度是40个字符
            StringBuffer hexString = new StringBuffer();
            // toHexString drops leading zeros, so the byte 0x0A gives "a", which is padded to "0a"
            // to keep two characters per byte.
            for (int i = 0; i < digest.length; i++) {
                String shaHex = Integer.toHexString(digest[i] & 0xFF);
                if (shaHex.length() < 2) {
                    hexString.append(0);
                }
                hexString.append(shaHex);
            }
            outStr = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return outStr;
    }

    /**
     * 获取带签名的请求参数
     */
    private String buildSignedQuery() throws Exception {
        // Builds a body of sorted key=value pairs followed by _sign. The signature is SHA-1 over
        // the same pairs plus "key=" and a token, where the token is SHA-1 of appKey followed by
        // the timestamp.
        StringBuilder query = new StringBuilder();
        Map<String, String> params = buildParams();
        List<String> keys = new ArrayList<String>(params.keySet());
        // Sorting makes the signed string match key for key, in an order the server can rebuild.
        // Because '_' sorts before letters, _app_version comes before _appid, and _timestamp comes
        // before _type.
        Collections.sort(keys);
        StringBuilder signedStr = new StringBuilder();
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            String value = params.get(key);
            // Null or empty values become "", so the key is still sent and signed.
            if (TextUtils.isEmpty(value)) {
                value = "";
            }
            query.append(key + "=" + URLEncoder.encode(value, "utf-8") + "&");
            signedStr.append(key + "=" + URLEncoder.encode(value, "utf-8") + "&");
        }
        // appKey is only set once buildParams has run above. If it is still null, string
        // concatenation turns it into "null".
        String token = sha1Hex(appKey + params.get("_timestamp"));
        // The signed string keeps its trailing '&' before "key=", for example
        // "..._version=5788&key=<token>".
        String signedString = sha1Hex(signedStr.append("key=").append(token).toString());
        query.append("_sign=").append(signedString.toLowerCase());
        return query.toString();
    }

    /**
     * 解析服务器返回信息
     */
    private static String readResponse(HttpURLConnection conn) throws IOException {
        // Joins the lines without separators, which keeps JSON intact but removes line breaks. A
        // read error is logged and null is returned, and the connection is always disconnected.
        String ret = null;
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuffer sb = new StringBuffer();
            String line = null;
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }
            ret = sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The reader is closed before disconnect(), and an exception from close() would reach
            // the caller.
            if (in != null) in.close();
            conn.disconnect();
        }
        return ret;
    }

    ///////////////////////////////////////
    //https 所需
    public static class TrustAllHostnameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String arg0, SSLSession arg1) {
            return true;
        }
    }

    @SuppressLint("TrulyRandom")
    public static SSLSocketFactory createTrustSocketFactory() {
        SSLContext ctx;
        try {
            ctx = SSLContext.getInstance("TLS");
            ctx.init(null, new TrustManager[]{new TrustAllManager()},
                    new SecureRandom());
            return ctx.getSocketFactory();
        } catch (Exception e) {
            return null;
        }
    }

    private static class TrustAllManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain,
                                       String authType) throws CertificateException {

        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain,
                                       String authType) throws CertificateException {

        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * 外部存储根目录
     */
    public final static File BASE_DIR = new File(Environment.getExternalStorageDirectory(), "anfengdatabase");

    /**
     * Like CACHE_DIR, it is created when the class loads, through the static block.
     */
    public final static File DOWNLOAD_DIR = new File(BASE_DIR, "download");

    public final static File CACHE_DIR = new File(BASE_DIR, "cache");

    /**
     * Unlike the other directories, this one is not created by the static block.
     */
    public final static File TEMP_DIR = new File(BASE_DIR, "temp");

    static {
        // Runs on the first use of UpgradeManager. Failures to create the directories are ignored,
        // because the mkdirs result is not checked.
        ensureDirs(BASE_DIR, DOWNLOAD_DIR, CACHE_DIR);
    }

    private final static char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * Creates each missing directory with its parents. A null array is accepted and does nothing.
     */
    public static void ensureDirs(File... files) {
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (!files[i].exists()) {
                    files[i].mkdirs();
                }
            }
        }
    }

    /**
     * Signals to the caller that the update step is over and the app can go on.
     */
    public static interface FinishListener {
        void onFinish();
    }

    /**
     * Receives the parsed server reply, or null when there is nothing to apply.
     */
    private static interface CheckCallback {
        void onUpgradeInfo(UpgradeInfo info);
    }

    /**
     * Receives true only when the manifest and every enabled bundle were installed.
     */
    private static interface DownloadCallback {
        void onResult(boolean isUpdated);
    }

    /**
     * Runs on the Looper of the thread that called downloadUpdates, so the dialog and views are
     * updated only from that thread.
     */
    private class UpdateHandler extends Handler {

        private DownloadCallback callback;

        public UpdateHandler(DownloadCallback callback) {
            this.callback = callback;
        }

        @Override
        public void handleMessage(Message msg) {
            // Message codes are 1 for the final Boolean result, 2 for an Integer percent, and 10
            // for the delayed restart.
            switch (msg.what) {
                case 1:
                    callback.onResult((Boolean) msg.obj);
                    break;
                // Progress is dropped when the dialog failed to build or is already gone, so a
                // late message does not touch the views.
                case 2:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressBar.setProgress((Integer) msg.obj);
                        progressText.setText("游戏更新中,请稍后:" + msg.obj + "%");
                    }
                    break;
                // Message 10 comes from checkUpdate, not from the download thread.
                case 10:
                    restartApp();
                    break;
            }
        }
    }

    /**
     * Delivers the single result of requestUpdateInfo on the Looper of the thread that called it.
     */
    private static class CheckHandler extends Handler {

        private CheckCallback callback;

        public CheckHandler(CheckCallback callback) {
            this.callback = callback;
        }

        /**
         * A null obj is passed through as a null UpgradeInfo.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    callback.onUpgradeInfo((UpgradeInfo) msg.obj);
                    break;
            }
        }
    }

    /**
     * The manifest is null when the reply had none, and updates holds one entry per element of the
     * server's "updates" array.
     */
    private static class UpgradeInfo {
        public JSONObject manifest;
        public List<UpdateInfo> updates;

        @Override
        public String toString() {
            return "UpgradeInfo{" +
                    "manifest=" + manifest +
                    ", updates=" + updates +
                    '}';
        }
    }

    /**
     * One downloadable bundle taken from the server reply.
     */
    private static class UpdateInfo {
        public String packageName;
        public int version;
        public String downloadUrl;
        /**
         * Starts as true, and checkUpdate clears it for bundles that are not newer than the
         * installed version.
         */
        public boolean enabled = true;

        @Override
        public String toString() {
            return "UpdateInfo{" +
                    "packageName='" + packageName + '\'' +
                    ", version=" + version +
                    ", downloadUrl='" + downloadUrl + '\'' +
                    ", enable=" + enabled +
                    '}';
        }
    }

    /**
     * Draws a light-gray rounded track and then the same shape in blue, clipped to the progress
     * fraction. It works in dp units for the corner radius.
     */
    private class MyProgressBar extends View {//自定义进度条

        private float cornerRadius;
        private float max;
        private float progress;
        private Paint paint;
        private RectF bounds;
        private float density;
        private Rect clipBounds;

        public void setCornerRadius(float cornerRadius) {
            this.cornerRadius = cornerRadius;
        }

        /**
         * progress is divided by max in onDraw, so setMax must be called before the first draw;
         * createProgressDialog sets it to 100.
         */
        public void setProgress(float progress) {
            this.progress = progress;
            invalidate();
        }

        /**
         * Redraws right away, like setProgress.
         */
        public void setMax(float max) {
            this.max = max;
            invalidate();
        }

        public MyProgressBar(Context context) {
            super(context);
            // Density is read once here and used to turn the dp corner radius into pixels.
            density = context.getResources().getDisplayMetrics().density;
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }

        /**
         * Both layers use the same bounds, so the filled part has the same rounded ends as the
         * track.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int width = getWidth();
            int height = getHeight();

            if (bounds == null) bounds = new RectF();
            // The top padding is applied at both the top and the bottom, so the bar stays centred
            // vertically.
            bounds.set(0, getPaddingTop(), width, height - getPaddingTop());

            canvas.save();
            paint.setColor(Color.LTGRAY);
            canvas.drawRoundRect(bounds, density * cornerRadius, density * cornerRadius, paint);
            canvas.restore();

            canvas.save();
            paint.setColor(0xFF6791FD);//当前进度
            // With a width of 200 px, progress 50 and max 100, the fill is clipped to 200 * 0.5 =
            // 100 px.
            int w = (int) (width * (progress / max));
            if (clipBounds == null) clipBounds = new Rect();
            clipBounds.set(0, 0, w, height);
            // Clipping, rather than drawing a shorter rectangle, keeps the rounded ends of a
            // partial fill cut straight at the progress edge.
            canvas.clipRect(clipBounds);
            canvas.drawRoundRect(bounds, density * cornerRadius, density * cornerRadius, paint);
            canvas.restore();
        }
    }

    /**
     * Builds a non-cancelable dialog with a logo, a percent text and the custom bar inside a
     * CornerView, 265 dp wide. If the logo asset cannot be opened, the IOException is logged and
     * null is returned, so later progress updates are skipped.
     */
    private AlertDialog createProgressDialog() {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int padY = dpToPx(context, 10);
        int padX = dpToPx(context, 35);
        linearLayout.setPadding(padX, 0, padX, padY);

        linearLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        int marginTop = dpToPx(context, 10);
        linearLayoutParams.setMargins(0, marginTop, 0, 0);

        AlertDialog alertDialog = null;
        try {
            // Logo choice: up to DENSITY_XHIGH (320) uses _l, above DENSITY_XXHIGH (480) uses _h,
            // and anything in between, such as 400 dpi, uses _m.
            int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
            String bmName = "ic_logo_title_m.png";
            // The views are only created after the logo loads, so a missing asset leaves
            // progressText and progressBar from any earlier dialog.
            if (densityDpi <= DisplayMetrics.DENSITY_XHIGH) {
                bmName = "ic_logo_title_l.png";
            } else if (densityDpi > DisplayMetrics.DENSITY_XXHIGH) {
                bmName = "ic_logo_title_h.png";
            }

            InputStream is = context.getAssets().open(bmName);
            ImageView imageView = new ImageView(context);
            imageView.setImageBitmap(decodeBitmap(is));
            is.close();
            imageView.setLayoutParams(linearLayoutParams);
            linearLayout.addView(imageView);

            progressText = new TextView(context);
            progressText.setText("游戏更新中,请稍后:0%");
            progressText.setGravity(Gravity.CENTER);
            progressText.setTextColor(Color.parseColor("#ff000000"));
            progressText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            progressText.setLayoutParams(linearLayoutParams);
            linearLayout.addView(progressText);

            progressBar = new MyProgressBar(context);
            progressBar.setLayoutParams(linearLayoutParams);
            progressBar.setCornerRadius(8);
            progressBar.setMax(100);
            int padTop = dpToPx(context, 5);
            progressBar.setPadding(0, padTop, 0, 0);
            // These params replace the shared ones set above, giving the bar a fixed 15 dp height
            // and a wrap_content width.
            progressBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(context, 15)));
            linearLayout.addView(progressBar);

            CornerView cornerView = new CornerView(context);
            cornerView.setCorner(10);
            cornerView.addView(linearLayout);

            // The dialog cannot be cancelled, so the user cannot dismiss it while the download is
            // running; only the download callback closes it.
            alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setCancelable(false);
            // show() runs before setContentView and the width change, so both apply to the
            // dialog's window after it is created.
            alertDialog.show();

            alertDialog.setContentView(cornerView);
            Window window = alertDialog.getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = dpToPx(context, 265);
            window.setAttributes(layoutParams);

        } catch (IOException e) {
            e.printStackTrace();
        }

        return alertDialog;
    }

    /**
     * Scales by densityDpi/160 and rounds to the nearest pixel. At 420 dpi, 35 dp gives 2.625 * 35
     * + 0.5 = 92.375, which becomes 92 px. At 480 dpi, 10 dp gives 30 px.
     */
    public static int dpToPx(Context context, int dp) {
        return (int) (0.5 + context.getResources().getDisplayMetrics().densityDpi / 160.f * dp);
    }

    /**
     * Returns the decoded bitmap, or null if the stream cannot be decoded. The caller still owns
     * and closes the stream.
     */
    public Bitmap decodeBitmap(InputStream is) {
        return BitmapFactory.decodeStream(is);
    }

}
