/*
 * The host's part of a run, shared by the start and the tests: the backend stand-in
 * (stubs/server.py), the account app stand-in registered with Robolectric, the device's app
 * folder, and waiting for work that the app hands to other threads.
 */
package com.obtatec.telepath;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.obtatec.account.AccountService;
import com.obtatec.account.aidl.GNAccountInterface;
import com.obtatec.telepath.util.CommonUtil;
import com.obtatec.telepath.vos.UserInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

public final class Host {

    public static final String APP_DIR = "/data/data/com.obtatec.telepath";
    public static final String IMEI = "860000000000001";

    private static Process sServer;

    private Host() {
    }

    /**
     * Starts stubs/server.py unless something answers on port 80; the process started here is
     * stopped, alone, when the JVM ends.
     */
    public static synchronized void startServer() throws Exception {
        if (sServer != null || answers()) {
            return;
        }
        sServer = new ProcessBuilder("python3", "stubs/server.py").inheritIO().start();
        final Process server = sServer;
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        long end = System.currentTimeMillis() + 10000;
        while (!answers()) {
            if (System.currentTimeMillis() > end || !server.isAlive()) {
                throw new IllegalStateException("stubs/server.py did not start");
            }
            Thread.sleep(50);
        }
    }

    private static boolean answers() {
        try (Socket socket = new Socket("127.0.0.1", 80)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Installs the account app stand-in (its binder for the bind action, its package), the
     * gallery, and the device's facts: an IMEI, mounted external storage, the app's folder.
     */
    public static void install(Application app) {
        Intent bind = new Intent(GNAccountInterface.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.obtatec.account", AccountService.class.getName()),
                new AccountService().onBind(bind));
        PackageInfo account = new PackageInfo();
        account.packageName = "com.obtatec.account";
        shadowOf(app.getPackageManager()).installPackage(account);
        Robolectric.setupContentProvider(Gallery.class, "media");
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(IMEI);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new File(APP_DIR).mkdirs();
    }

    /**
     * Signs the stand-in account in or out, clears what the app keeps in statics between runs
     * of one process, and lets the app's binding connect.
     */
    public static Application prepare(boolean signedIn) {
        AccountService.sLoggedIn = signedIn;
        UserInfo.getInstance().clear();
        CommonUtil.mAppToken = null;
        CommonUtil.mNewReplyCount = 0;
        CommonUtil.initEnv();
        shadowOf(Looper.getMainLooper()).idle();
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Gives the stand-in account a salesman row, as a saved profile does.
     */
    public static void addSalesman() {
        ContentValues row = new ContentValues();
        row.put("account_id", AccountService.sUserId);
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(Telepath.SALEMAN_INFO_CONTENT_URI, row);
    }

    /**
     * Brings an activity up as the device would: the main looper runs between onCreate and
     * onResume, so the service bound in onCreate connects first.
     */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        shadowOf(Looper.getMainLooper()).idle();
        controller.start().postCreate(null).resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * Turns the device's network (a connected Wi-Fi) on or off.
     */
    public static void network(boolean on) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
                .setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(null,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * Answers a chooser screen that the requester opened: launches it, taps the row at position
     * and hands its result back.
     */
    public static Activity choose(Activity requester, Intent request, int position)
            throws ClassNotFoundException {
        Activity chooser = launch(Class.forName(request.getComponent().getClassName())
                .asSubclass(Activity.class), request);
        AdapterView<?> rows = find(chooser.getWindow().getDecorView(), AdapterView.class);
        rows.performItemClick(null, position, position);
        shadowOf(requester).receiveResult(request, shadowOf(chooser).getResultCode(),
                shadowOf(chooser).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return chooser;
    }

    /**
     * The first view of that type in the tree, or null.
     */
    public static <V extends View> V find(View root, Class<V> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                V found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Idles the main looper until the condition holds, giving worker threads time (10 s at most).
     */
    public static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The next screen that the app asks for, waiting at most millis; null when none comes.
     */
    public static Intent nextStarted(long millis) throws InterruptedException {
        Intent next = null;
        long end = System.currentTimeMillis() + millis;
        while (next == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) {
                Thread.sleep(20);
            }
        }
        return next;
    }

    /**
     * The next start of this screen within a second, past the other screens started before it.
     */
    private static Intent nextStartOf(Class<?> screen) throws InterruptedException {
        Intent next;
        do {
            next = nextStarted(1000);
        } while (next != null && !screen.getName().equals(next.getComponent().getClassName()));
        return next;
    }

    /**
     * Opened signed out, the screen starts itself again once, and that instance stays.
     */
    public static void assertRestartsOnceSignedOut(Class<? extends Activity> screen) throws Exception {
        prepare(false);
        launch(screen, null);
        Activity restarted = launch(screen, nextStartOf(screen));
        assertNull(nextStartOf(screen));
        assertFalse(restarted.isFinishing());
    }

    /**
     * How many rows of the app's store the selection finds.
     */
    public static int count(Uri uri, String selection, String... args) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null,
                selection, args, null)) {
            return c.getCount();
        }
    }

    /**
     * The newest row that the selection finds, column by column; empty when there is none.
     */
    public static JSONObject row(Uri uri, String selection, String... args) {
        JSONObject row = new JSONObject();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null,
                selection, args, "_id DESC")) {
            if (c.moveToFirst()) {
                for (int i = 0; i < c.getColumnCount(); i++) {
                    row.put(c.getColumnName(i), c.getString(i));
                }
            }
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        return row;
    }

    /**
     * What the backend stand-in stored.
     */
    public static JSONObject store() throws Exception {
        return new JSONObject(request("GET", "/stub/store", null));
    }

    /**
     * The newest item of that kind (feedback, sales, logs) that the backend stand-in holds with
     * key = value; null when there is none.
     */
    public static JSONObject held(String kind, String key, String value) {
        try {
            JSONArray items = store().getJSONArray(kind);
            for (int i = items.length() - 1; i >= 0; i--) {
                if (value.equals(items.getJSONObject(i).optString(key))) {
                    return items.getJSONObject(i);
                }
            }
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Makes the backend stand-in fail the next request to that path, as a broken server would.
     */
    public static void failNext(String path) throws Exception {
        request("POST", "/stub/fail", "path=" + path);
    }

    /**
     * Adds a reply on the backend stand-in, as the service staff would.
     */
    public static void addReply(int feedbackId, String text) throws Exception {
        request("POST", "/stub/reply", "feedbackId=" + feedbackId + "&text="
                + java.net.URLEncoder.encode(text, "UTF-8"));
    }

    private static String request(String method, String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://api.example" + path)
                .openConnection();
        c.setRequestMethod(method);
        if (form != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }
}
