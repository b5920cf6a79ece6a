/*
 * Gathers static helpers shared across screens: environment flags, device identity, token caching,
 * the account app, local data queries and id-to-name lookups in resource arrays. A static
 * initializer reads the flags from system properties once, when the class loads, and initEnv can
 * read them again. The token and the unread reply count are public static fields shared by every
 * caller. Local queries go through the content resolver and turn each row into a map, closing the
 * cursor in finally.
 */
package com.obtatec.telepath.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Log;

import com.obtatec.telepath.R;
import com.obtatec.telepath.Telepath;
import com.obtatec.telepath.application.TelepathApp;
import com.obtatec.telepath.remote.RemoteException;
import com.obtatec.telepath.remote.RemoteInvoker;
import com.obtatec.telepath.vos.UserInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

/**
 * 公用工具: 运行环境, 设备信息, 帐号与 token, 本地数据读取, 资源数组中 id 与名称的转换.
 */
public class CommonUtil {
    private static final String TAG = "CommonUtil";

    private static final String GN_ACCOUNT_PACKAGE = "com.obtatec.account";
    /**
     * The zip path lies under the app's private data folder; getSystemLogAndCompressor creates
     * that folder before writing.
     */
    private static final String LOG_ZIP = "/data/data/com.obtatec.telepath/zip/log.zip";
    /**
     * The path ends with the query parameter name, so the version code is appended directly after
     * it.
     */
    private static final String UPDATE_CHECK_PATH = "/tlp-api/apk/check.do?versionCode=";

    /**
     * 未读回复的条数, 各界面共用
     */
    public static int mNewReplyCount = 0;

    /**
     * 服务器颁发的 token, 由 getAppToken 获取
     */
    public static String mAppToken = null;

    private static boolean sTestEnv;
    private static boolean sUserEdition;
    private static boolean sCommonUI2;

    static {
        // Runs initEnv when the class loads, so the flags are set before any isTestEnv,
        // isUserEdition or isCommonUI2 call.
        initEnv();
    }

    /**
     * 读取运行设置 (系统属性): telepath.testEnv 测试服务器, telepath.userEdition 用户版本,
     * telepath.commonUI2 新界面; 默认为正式服务器, 促销员版本, 旧界面.
     */
    public static void initEnv() {
        // Boolean.getBoolean is true only when the system property exists and equals true ignoring
        // case. A missing or other value gives false, which yields the defaults: production
        // server, promoter edition and old UI.
        sTestEnv = Boolean.getBoolean("telepath.testEnv");
        sUserEdition = Boolean.getBoolean("telepath.userEdition");
        sCommonUI2 = Boolean.getBoolean("telepath.commonUI2");
    }

    public static boolean isTestEnv() {
        return sTestEnv;
    }

    public static boolean isUserEdition() {
        return sUserEdition;
    }

    public static boolean isCommonUI2() {
        return sCommonUI2;
    }

    public static String getAppToken(String userId) throws RemoteException {
        return getAppToken(userId, false);
    }

    /**
     * 返回缓存的 token; 没有缓存或要求刷新时向服务器重新登录获取.
     */
    public static String getAppToken(String userId, boolean refresh) throws RemoteException {
        // A null token or refresh set to true triggers a login with the current test flag and
        // IMEI; otherwise the cached token is returned. If login throws, mAppToken keeps its old
        // value because the assignment never happens.
        if (refresh || mAppToken == null) {
            mAppToken = RemoteInvoker.login(isTestEnv(), getImei(), userId);
        }
        return mAppToken;
    }

    public static String getImei() {
        // Uses the application context held in TelepathApp.sConext, so callers need no context of
        // their own.
        return getImei(TelepathApp.sConext);
    }

    public static String getImei(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // Reading the device id needs the phone-state permission; without it the call lands in
            // the SecurityException branch. Both that case and a null id give an empty string, so
            // callers never get null.
            String imei = tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (SecurityException e) {
            return "";
        }
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getRomVersion() {
        return Build.DISPLAY;
    }

    /**
     * 首次调用时生成, 之后从配置文件中读取
     */
    public static String getUUID(Context context) {
        // The first call stores a random UUID under key uuid, and later calls return that same
        // value. commit writes synchronously, so the value is saved before it is returned.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String uuid = sp.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            sp.edit().putString("uuid", uuid).commit();
        }
        return uuid;
    }

    public static boolean hasActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives null, which counts as offline; a network that exists but is not
        // yet connected also gives false.
        return info != null && info.isConnected();
    }

    /**
     * 帐号服务报告的状态是否为已登录; 服务未连接时为否.
     */
    public static boolean providerCheckUserLogin(Context context) {
        try {
            // The status text is parsed as JSON and only a status value of login counts. A null
            // interface, bad JSON, a missing key or a remote failure all throw, land in the catch
            // and give false.
            String info = TelepathApp.sGNAccountInterface.getAccountStatus();
            return "login".equals(new JSONObject(info).getString("status"));
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isInstalledGNAccountApk() {
        try {
            // The package lookup is only an existence test; the returned info is discarded.
            TelepathApp.sConext.getPackageManager().getPackageInfo(GN_ACCOUNT_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 打开应用市场中帐号应用的安装页面
     */
    public static void installGNAccountAPK() {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + GN_ACCOUNT_PACKAGE));
        // NEW_TASK is required because the start comes from the application context rather than an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            TelepathApp.sConext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no store to install " + GN_ACCOUNT_PACKAGE);
        }
    }

    public static String getApkName() {
        return TelepathApp.sConext.getString(R.string.apk_name);
    }

    public static String getCheckUpdateApkUrl(String versionCode) {
        // The host depends on the test flag; versionCode is appended as given, without URL
        // encoding.
        return (isTestEnv() ? "http://staging.example" : "http://api.example") + UPDATE_CHECK_PATH
                + versionCode;
    }

    /**
     * 把设备日志 (logcat -d) 压缩为 LOG_ZIP; 读不到日志时仍写出压缩包.
     */
    public static void getSystemLogAndCompressor() throws IOException {
        File zip = new File(LOG_ZIP);
        // Creates the zip folder on first use; mkdirs returns false when it already exists, and
        // that result is ignored.
        zip.getParentFile().mkdirs();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        try {
            out.putNextEntry(new ZipEntry("log.txt"));
            try {
                // logcat -d dumps the current log buffer and exits, so the copy loop ends at end
                // of stream.
                InputStream in = Runtime.getRuntime().exec(new String[] { "logcat", "-d" })
                        .getInputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                in.close();
            } catch (IOException e) {
                Log.w(TAG, "no system log: " + e);
            }
            out.closeEntry();
        } finally {
            // Closing in finally releases the file even when putNextEntry or closeEntry throws.
            out.close();
        }
    }

    /**
     * 按宽高取图片的缩略图, 图片无法解码时返回 null.
     */
    public static Bitmap getResizeBitmap(Context context, String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass decodes only the bounds, which gives the image size without allocating
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // The sample size is the smaller of the two ratios and at least 1. For example, a
        // 4000x3000 image asked at 200x200 gives min(20, 15) = 15, and the decoder may round that
        // down to a power of two. An unreadable file leaves both bounds at -1, giving 0 and then
        // 1. extractThumbnail then crops and scales the result to exactly width by height.
        options.inSampleSize = Math.max(1,
                Math.min(options.outWidth / width, options.outHeight / height));
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        return bitmap == null ? null : ThumbnailUtils.extractThumbnail(bitmap, width, height);
    }

    public static String formatTime(Context context, Long millis) {
        // The pattern follows the device's 24-hour setting, adding an am/pm marker only in 12-hour
        // mode.
        String pattern = DateFormat.is24HourFormat(context) ? "yyyy-MM-dd kk:mm" : "yyyy-MM-dd h:mm aa";
        return DateFormat.format(pattern, millis).toString();
    }

    /**
     * 用户的反馈记录, 按发送时间由新到旧.
     */
    public static ArrayList<Map<String, Object>> getFeedbackList(Context context, String userId) {
        // Each row becomes a map keyed by short names rather than column names: info_type becomes
        // type, attac_path becomes attach, thumb_path becomes thumbnail. Text columns read as
        // empty strings when NULL, so values can be used without null checks.
        ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        // String.valueOf on a null userId gives the text null, so only rows whose account_id is
        // that text would match.
        Cursor c = context.getContentResolver().query(Telepath.FEEDBACK_INFO_CONTENT_URI, null,
                "account_id=?", new String[] { String.valueOf(userId) }, "send_time DESC");
        try {
            while (c.moveToNext()) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("id", intOf(c, "_id"));
                map.put("global_id", intOf(c, "global_id"));
                map.put("time", c.getLong(c.getColumnIndex("send_time")));
                map.put("type", intOf(c, "info_type"));
                map.put("tag", intOf(c, "info_tag"));
                map.put("sendLog", intOf(c, "send_log"));
                map.put("version", textOf(c, "version"));
                map.put("content", textOf(c, "content"));
                map.put("attach", textOf(c, "attac_path"));
                map.put("state", intOf(c, "send_state"));
                map.put("phoneId", textOf(c, "phone_id"));
                map.put("thumbnail", textOf(c, "thumb_path"));
                map.put("contact", textOf(c, "contact"));
                map.put("reply_count", intOf(c, "reply_count"));
                map.put("have_read", intOf(c, "have_read"));
                map.put("new_reply_version", intOf(c, "new_reply_version"));
                map.put("reply_version", intOf(c, "reply_version"));
                list.add(map);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * 所有反馈的回复
     */
    public static ArrayList<Map<String, Object>> getFeedbackReplyList(Context context) {
        // Null selection and arguments select every reply row, still ordered by reply_time.
        return getReplies(context, null, null);
    }

    /**
     * 一条反馈的回复, 按回复时间排序
     */
    public static ArrayList<Map<String, Object>> getReplyList(Context context, int globalId) {
        return getReplies(context, "global_id=?", new String[] { String.valueOf(globalId) });
    }

    private static ArrayList<Map<String, Object>> getReplies(Context context, String selection,
            String[] args) {
        ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        // A sort on reply_time with no direction is ascending, so the oldest reply comes first.
        Cursor c = context.getContentResolver().query(Telepath.REPLY_INFO_CONTENT_URI, null,
                selection, args, "reply_time");
        try {
            while (c.moveToNext()) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("global_id", intOf(c, "global_id"));
                map.put("time", c.getLong(c.getColumnIndex("reply_time")));
                map.put("content", textOf(c, "content"));
                list.add(map);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * 用户的销售记录, 以 customer_info 的列名为键
     */
    public static ArrayList<Map<String, Object>> getSaleRecordList(Context context, String userId) {
        ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        Cursor c = context.getContentResolver().query(Telepath.CUSTOMER_INFO_CONTENT_URI, null,
                "account_id=?", new String[] { String.valueOf(userId) }, "send_time DESC");
        try {
            while (c.moveToNext()) {
                Map<String, Object> map = new HashMap<String, Object>();
                // Every column is copied as text through textOf, numeric ones included, so callers
                // parse numbers themselves and never meet null values.
                for (String column : c.getColumnNames()) {
                    map.put(column, textOf(c, column));
                }
                list.add(map);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * 本地保存的促销员资料: name, sex, region, store; 没有时为空.
     */
    public static HashMap<String, Object> getLocalData(Context context, String accountId) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        Cursor c = context.getContentResolver().query(Telepath.SALEMAN_INFO_CONTENT_URI, null,
                "account_id=?", new String[] { String.valueOf(accountId) }, null);
        try {
            // Only the first matching row is used. With no row the map stays empty, and
            // getAreaCode checks for exactly that case.
            if (c.moveToFirst()) {
                map.put("name", textOf(c, "name"));
                map.put("sex", intOf(c, "sex"));
                // The district column is exposed under the key region, as an Integer.
                map.put("region", intOf(c, "district"));
                map.put("store", textOf(c, "store_name"));
            }
        } finally {
            c.close();
        }
        return map;
    }

    /**
     * 下一级地区的 id 与名称, parentId 为 -1 时为省一级.
     */
    public static ArrayList<Map<Integer, String>> getCityList(Context context, int parentId) {
        ArrayList<Map<Integer, String>> list = new ArrayList<Map<Integer, String>>();
        // Rows come back sorted by id, and each list entry is a single-entry map from area id to
        // name, so list position follows id order.
        Cursor c = context.getContentResolver().query(Telepath.AREACODE_CONTENT_URI, null,
                "pid=?", new String[] { String.valueOf(parentId) }, "id");
        try {
            while (c.moveToNext()) {
                Map<Integer, String> map = new HashMap<Integer, String>();
                map.put(intOf(c, "id"), textOf(c, "name"));
                list.add(map);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * 上一级地区: {上级 id, 上级名称, 本级 id, 本级名称}; 找不到时上级 id 为 -1, 名称为空.
     */
    public static String[] getParentCity(Context context, int id) {
        // Defaults are set before the query, so an unknown id still returns four entries: parent
        // id -1, empty names and its own id at index 2.
        String[] areas = { "-1", "", String.valueOf(id), "" };
        Cursor c = context.getContentResolver().query(
                Uri.withAppendedPath(Telepath.PARENT_AREACODE_CONTENT_URI, String.valueOf(id)),
                null, null, null, null);
        try {
            if (c.moveToFirst()) {
                for (int i = 0; i < areas.length; i++) {
                    // Copies the first four columns by position, so the provider's column order
                    // must be parent id, parent name, id, name.
                    areas[i] = c.getString(i);
                }
            }
        } finally {
            c.close();
        }
        return areas;
    }

    /**
     * 当前用户 (促销员) 所在区县的 id, 没有资料时为 0.
     */
    public static int getAreaCode(Context context) {
        HashMap<String, Object> map = getLocalData(context, UserInfo.getInstance().mUserId);
        // An empty map means no saved profile and gives 0; otherwise the stored district Integer
        // is unboxed.
        return map.isEmpty() ? 0 : (Integer) map.get("region");
    }

    public static int getColorIdByName(Context context, String name) {
        // Walks color_array and returns the id at the same index, so the two arrays must stay in
        // the same order. If the third name matches, the third id is returned; no match gives -1.
        String[] names = context.getResources().getStringArray(R.array.color_array);
        int[] ids = context.getResources().getIntArray(R.array.color_array_id);
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return ids[i];
            }
        }
        return -1;
    }

    public static String getColorNameById(Context context, int id) {
        return nameById(context, R.array.color_array, R.array.color_array_id, id);
    }

    public static String getAgeNameById(Context context, int id) {
        return nameById(context, R.array.age_array, R.array.age_array_id, id);
    }

    public static String getCustomerTypeById(Context context, int id) {
        return nameById(context, R.array.identity_array, R.array.identity_array_id, id);
    }

    public static String getBuyResonById(Context context, int id) {
        return nameById(context, R.array.buy_reason_array, R.array.buy_reason_array_id, id);
    }

    /**
     * 性别 id 在 sex_array_id 中的位置, 找不到时为 0.
     */
    public static int getSexIndexById(Context context, int id) {
        // Returns a position, not the id, so it can select a row in a list built from the matching
        // names. An unknown id falls back to position 0, the first entry.
        int[] ids = context.getResources().getIntArray(R.array.sex_array_id);
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Shared by the id-to-name lookups: it scans the id array and returns the name at the matching
     * index, or an empty string. The two arrays must line up index by index.
     */
    private static String nameById(Context context, int namesId, int idsId, int id) {
        String[] names = context.getResources().getStringArray(namesId);
        int[] ids = context.getResources().getIntArray(idsId);
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return names[i];
            }
        }
        return "";
    }

    /**
     * getColumnIndex gives -1 for a name missing from the cursor's columns, so a renamed column
     * fails when it is read.
     */
    private static int intOf(Cursor c, String column) {
        return c.getInt(c.getColumnIndex(column));
    }

    /**
     * NULL 读作空串, 调用者可直接 toString()
     */
    private static String textOf(Cursor c, String column) {
        String value = c.getString(c.getColumnIndex(column));
        return value == null ? "" : value;
    }
}
