/*
 * Drives the app's update check from the feedback and sales screens against the backend that Host
 * starts. The test plays the download manager's part by copying the served archive and
 * broadcasting completion, and checks that the installer opens only for the expected download and
 * package. It also covers the no-update and no-network toasts and the package-replaced broadcast.
 * For the error-log path, the service that the welcome screen starts receives a permission-guarded
 * broadcast and uploads a log that the backend then holds. Every test begins signed in with a
 * salesman row.
 */
package com.obtatec.telepath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.obtatec.telepath.util.CommonUtil;
import com.obtatec.telepath.util.GNRSAHelper;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 10 and 11: the update check with its download and install, and the error log upload.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateAndLogTest {

    private Context mApp;

    @Before
    public void setUp() throws Exception {
        Host.startServer();
        Host.prepare(true);
        mApp = RuntimeEnvironment.getApplication();
        // With a salesman row, the feedback screen does not go on to the personal info screen, as
        // WelcomeActivityTest shows, so that start cannot be mistaken for the install Intents
        // checked here.
        Host.addSalesman();
    }

    private FeedbackManagerActivity checkUpdate() {
        // Each call without a screen launches a new feedback screen before asking for the update.
        return checkUpdate(Host.launch(FeedbackManagerActivity.class, null));
    }

    private FeedbackManagerActivity checkUpdate(FeedbackManagerActivity screen) {
        // The screen's options menu is built into a PopupMenu's Menu anchored on the send view,
        // and the upgrade item is handed to onOptionsItemSelected as a tap would do; the same
        // screen can be asked again.
        android.view.Menu menu = new PopupMenu(screen, screen.findViewById(R.id.send)).getMenu();
        screen.onCreateOptionsMenu(menu);
        screen.onOptionsItemSelected(menu.findItem(R.id.upgrade_menu));
        return screen;
    }

    private static File apkFile() {
        // The public Downloads folder plus CommonUtil's apk name; the install Intents' data path
        // is compared with this file.
        return new File(Environment.getExternalStorageDirectory(),
                Environment.DIRECTORY_DOWNLOADS + "/" + CommonUtil.getApkName());
    }

    /** The download manager's part: fetch what was enqueued to where it was asked, then say so. */
    private void completeDownload(long id, String from) throws Exception {
        // The Downloads folder may not exist yet in the test's external storage, and the copy
        // below needs it.
        apkFile().getParentFile().mkdirs();
        // URL.openStream reads both the backend's http address and a file: URI, which is how the
        // other-package archive is fed in.
        try (InputStream in = new URL(from).openStream()) {
            Files.copy(in, apkFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Only this broadcast with the download id announces completion; the app decides from the
        // id whether the download is its own.
        mApp.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        Host.idleUntil(() -> true);
    }

    @Test
    public void aNewerVersionIsShownDownloadedInstalledAndTheScreenReopens() throws Exception {
        FeedbackManagerActivity screen = checkUpdate();
        // The dialog's custom view is filled in once the backend answers, so the wait also
        // requires that view, not only the dialog.
        Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The installed version is 1.0, and the backend offers 1.1 with a size shown as 0.00 and
        // the release text below.
        assertEquals("1.0", ((TextView) shadowOf(dialog).getView().findViewById(R.id.local_version)).getText().toString());
        assertEquals(mApp.getString(R.string.string_last_version, "1.1", "0.00"),
                ((TextView) shadowOf(dialog).getView().findViewById(R.id.last_version)).getText().toString());
        assertEquals("修复发送反馈时的问题",
                ((TextView) shadowOf(dialog).getView().findViewById(R.id.release)).getText().toString());

        // Confirming enqueues exactly one download and stores its id in the upgrade preferences,
        // which is read back to find that request.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idleUntil(() -> true);
        DownloadManager dm = mApp.getSystemService(DownloadManager.class);
        ShadowDownloadManager downloads = shadowOf(dm);
        assertEquals(1, downloads.getRequestCount());
        long id = mApp.getSharedPreferences(GnUpgrade.UPGRADE_PREFERENCES, 0).getLong(GnUpgrade.UPGRADE_DL_ID, -1);
        Uri from = shadowOf(downloads.getRequest(id)).getUri();
        assertEquals("/tlp-api/apk/telepath-update.apk", from.getPath());

        // The status is set on the request so that the app sees a successful download when it
        // looks the id up.
        shadowOf(downloads.getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        completeDownload(id, from.toString());
        assertInstallStarted();

        // asked again, the screen offers the downloaded archive; confirmed, the installer opens
        // and the replaced package opens the feedback screen
        ShadowAlertDialog.reset();
        // Asked again on the same screen, the archive is already there, so the app offers to
        // install it instead of downloading.
        checkUpdate(screen);
        Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mApp.getString(R.string.install_apk_message), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertInstallStarted();
        // Robolectric registers the manifest's receivers by action alone, so the package
        // installer's broadcast comes here without its package: data
        mApp.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED));
        // Only an install that this screen started leads the replaced package to reopen the
        // feedback screen; compare afterABackgroundInstallTheReplacedPackageOpensNothing.
        Intent feedback = Host.nextStarted(1000);
        assertEquals(FeedbackManagerActivity.class.getName(), feedback.getComponent().getClassName());
    }

    private void assertInstallStarted() throws Exception {
        // The install Intent is ACTION_VIEW with the package-archive MIME type, and its data
        // points at the downloaded file.
        Intent install = Host.nextStarted(1000);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apkFile().getPath(), install.getData().getPath());
    }

    @Test
    public void theSalesScreenAsksBeforeTheDownload() throws Exception {
        UserRecordActivity form = Host.launch(UserRecordActivity.class, null);
        // The sales form's menu item at index 2 runs the update check; this screen asks first with
        // update_apk_message and enqueues only after confirmation.
        shadowOf(form).clickMenuItem(2);
        Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mApp.getString(R.string.update_apk_message), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idleUntil(() -> shadowOf(mApp.getSystemService(DownloadManager.class)).getRequestCount() == 1);
    }

    @Test
    public void anArchiveOfAnotherPackageIsNotInstalled() throws Exception {
        // Download id 7 is stored as the app's own, yet the archive belongs to another package, so
        // no installer may open.
        mApp.getSharedPreferences(GnUpgrade.UPGRADE_PREFERENCES, 0).edit().putLong(GnUpgrade.UPGRADE_DL_ID, 7).commit();
        completeDownload(7, Paths.get("src/test/resources/other-package.apk").toUri().toString());
        assertNull(Host.nextStarted(500));
        // Id 8 does not match the stored 7, so even the expected archive is ignored.
        completeDownload(8, "http://api.example/tlp-api/apk/telepath-update.apk");
        assertNull(Host.nextStarted(500));
    }

    @Test
    public void noNewerVersionOrNoNetworkOnlySaySo() throws Exception {
        // With the installed versionCode raised to 2, the backend's offer is not newer, and only
        // the no-new-version toast appears.
        shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName()).versionCode = 2;
        checkUpdate();
        Host.idleUntil(() -> mApp.getString(R.string.no_new_version_message).equals(ShadowToast.getTextOfLatestToast()));

        Host.network(false);
        ShadowToast.reset();
        // Without a network the toast is checked right after the call, with no wait.
        checkUpdate();
        assertEquals(mApp.getString(R.string.no_network_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void afterABackgroundInstallTheReplacedPackageOpensNothing() throws Exception {
        // No update was started from the app here, so the broadcast alone must open nothing.
        mApp.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED));
        Host.idleUntil(() -> true);
        assertNull(Host.nextStarted(300));
    }

    @Test
    public void theServiceStartedByTheWelcomeScreenUploadsTheDeviceLog() throws Exception {
        Host.launch(WelcomeActivity.class, null);
        Intent start;
        // The welcome screen may start more than one service, so started services are drained
        // until the one with the START_SERVICE action.
        do {
            start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!"com.obtatec.telepath.action.START_SERVICE".equals(start.getAction()));
        // The action is resolved through the manifest to TelepathService;
        // ShadowImplicitServiceIntent lets this implicit Intent through because the app's
        // targetSdk is below 21.
        ResolveInfo service = mApp.getPackageManager().queryIntentServices(start, 0).get(0);
        assertEquals(TelepathService.class.getName(), service.serviceInfo.name);
        // Only create is run; the log broadcasts below rely on what the service sets up there.
        Robolectric.buildService(TelepathService.class, start).create();

        // nanoTime makes the description unique, so held finds only this run's log.
        String message = "java.lang.RuntimeException " + System.nanoTime();
        Intent report = new Intent("com.obtatec.telepath.action.FRAMEWORK_SEND_LOG");
        // a sender without the permission is not heard
        mApp.sendBroadcast(new Intent(report).putExtra("msg", "unheard " + message));
        // Sent with the receiver permission, so this one must reach the service and be uploaded.
        mApp.sendBroadcast(report.putExtra("msg", message), "com.obtatec.telepath.permission.SEND_LOG");
        // Once the heard log is held, the unheard one would have had its chance too, so its
        // absence is meaningful.
        Host.idleUntil(() -> held(message) != null);
        assertNull(held("unheard " + message));
        JSONObject log = held(message);
        // The upload carries the type, device ids, a signature check result, device details, and
        // the zipped log kept under the app folder.
        assertEquals("1000", log.getString("type"));
        assertEquals(CommonUtil.getUUID(mApp), log.getString("uuid"));
        assertEquals(Host.IMEI, log.getString("imei"));
        assertTrue(log.getBoolean("signOk"));
        assertEquals(CommonUtil.getModel(), log.getString("model"));
        assertEquals(CommonUtil.getRomVersion(), log.getString("version"));
        assertNotNull(log.getJSONObject("files").optJSONObject("log.zip"));
        assertTrue(new File(Host.APP_DIR + "/zip/log.zip").exists());
        assertNotNull(GNRSAHelper.publicKeyString);
    }

    private static JSONObject held(String description) {
        // Looks up the backend's "logs" record whose description equals the given message.
        return Host.held("logs", "description", description);
    }
}
