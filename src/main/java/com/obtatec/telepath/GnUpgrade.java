/*
 * Runs an in-app self-update: a background thread fetches update info over HTTP, caches release
 * note, version, URL and size in a private preferences file, and reports each outcome to the
 * caller's Handler as an integer message. The caller then calls startDownload, which queues the
 * APK with the system DownloadManager and starts a thread that polls queryDownloadStatus every
 * five seconds while the state stays DOWNLOADING. setStatus mirrors each State change into
 * preferences, so the two-argument constructor of a later instance resumes it. install opens the
 * package installer only when the downloaded archive carries this app's own package name.
 */
package com.obtatec.telepath;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.obtatec.telepath.remote.HttpClientHelper;
import com.obtatec.telepath.remote.vo.ApkUpdateInfo;
import com.obtatec.telepath.util.CommonUtil;

import java.io.File;

import org.codehaus.jackson.map.type.SimpleType;
import org.codehaus.jackson.type.JavaType;

public class GnUpgrade {

    private static final String TAG = "TelePath";

    /**
     * Message codes posted to mHandler by startCheck, startDownload and queryDownloadStatus.
     */
    public static final int MESSAGE_CHECK_RESULT_OK = 230;

    public static final int MESSAGE_CHECK_RESULT_NETWORK_ERROR = 231;

    public static final int MESSAGE_CHECK_RESULT_NO_UPDATE = 232;

    public static final int MESSAGE_START_DOWNLOAD = 233;

    public static final int MESSAGE_ERROR_NO_SPACE = 234;

    public static final int MESSAGE_ERROR_NO_CARD = 235;

    public static final int MESSAGE_DOWNLOAD_COMPLETE = 236;

    public static final int MESSAGE_NO_ENOUGH_SPACE = 237;

    public static final int MESSAGE_NO_SDCARD = 238;

    public static final int MESSAGE_SHOW_WAITING_DIALOG = 239;

    public static final int MESSAGE_HIDE_WAITING_DIALOG = 240;

    /**
     * Preference keys; UPGRADE_PREFERENCES, UPGRADE_DL_ID, UPGRADE_BROWSER_IS_ACTIVE and this one
     * are also read by GnUpgradeReceiver, which opens the same preferences file.
     */
    public static final String UPGRADE_NEED_INSTALL_BACKGROUND = "upgrade_needInstall";

    public static final String UPGRADE_BROWSER_IS_ACTIVE = "upgrade_browserIsActive";

    public static final String AUTOOPENACTION = "gionee.intent.action.updateAutoOpen";

    public static final String UPGRADE_PREFERENCES = "upgrade_preferences";

    public static final String UPGRADE_DL_ID = "upgrade_downloadId";

    private static final String UPGRADE_DL_URL = "upgrade_downloadURL";

    private static final String UPGRADE_RELEASE_NOTE = "upgrade_releaseNote";

    private static final String UPGRADE_DISPLAY_VERSION = "upgrade_displayVersion";

    private static final String UPGRADE_DL_FILE_SIZE = "upgrade_downloadFileSize";

    private static final String UPGRADE_STATE = "upgrade_state";

    /**
     * Backs isNotify and setNotify; an absent entry reads as true.
     */
    private static final String UPGRADE_DONOT_DISPLAY_THIS_VERSION = "upgrade_donotDisplayThisVersion";

    private Context mContext;

    /**
     * Set only by the two-argument constructor, as is downloadManager; methods that post messages
     * or query downloads need that constructor.
     */
    private Handler mHandler;

    private SharedPreferences prefs;

    private Thread checkThread = null;

    private DownloadManager downloadManager = null;

    /**
     * Id returned by enqueue; it is also persisted under UPGRADE_DL_ID, and queries read the
     * persisted copy.
     */
    private long lastDownload = -1;

    private Uri uri = null;

    /**
     * Volatile because the check thread, the polling thread and the caller's thread all read and
     * write it.
     */
    private volatile State mStatus = State.INITIAL;

    /**
     * True while an automatic check is outstanding; an automatic check's failures are not
     * reported, and a manual request during it only clears this flag instead of starting a second
     * thread.
     */
    private Boolean mIsAuto = false;

    private Object syncObject = new Object();

    // The apkupdateinfo for update process
    public ApkUpdateInfo apkUpdateInfo;

    /**
     * Preferences-only constructor: mStatus stays INITIAL instead of the stored state, and there
     * is no Handler or DownloadManager.
     */
    public GnUpgrade(Context context) {
        mContext = context;
        prefs = mContext.getSharedPreferences(UPGRADE_PREFERENCES, Context.MODE_PRIVATE);
    }

    public GnUpgrade(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
        downloadManager = (DownloadManager) context
                .getSystemService(Context.DOWNLOAD_SERVICE);
        prefs = mContext.getSharedPreferences(UPGRADE_PREFERENCES, Context.MODE_PRIVATE);
        // Restores the persisted state by matching the stored int against each State value; an
        // unknown value leaves INITIAL. For example, a stored 7 resumes DOWNLOADCOMPLETE.
        int state = prefs.getInt(UPGRADE_STATE, State.INITIAL.getValue());
        for (State temp : State.values()) {
            if (temp.getValue() == state) {
                mStatus = temp;
                break;
            }
        }
    }

    /**
     * Decides from the current state whether to run the check thread. Returns true when a check
     * was started or an automatic one is already running, and false for DOWNLOADING, INSTALLING
     * and any other state.
     */
    public Boolean startCheck(Boolean isAuto) {

        // Runs first so that a finished download (DOWNLOADING to DOWNLOADCOMPLETE) or a failed one
        // (reset to INITIAL) is reflected before the switch below.
        queryDownloadStatus();
        checkThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "getClientUpgradeInfo: ");
                mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_SHOW_WAITING_DIALOG));
                // Null means the request failed; that case goes to the network-error branch below.
                apkUpdateInfo = getClientUpgradeInfo();
                if (apkUpdateInfo != null) {
                    try {
                        Log.i(TAG,
                                "currentVersionInfo: "
                                        + apkUpdateInfo.getModels().get(0)
                                                .getPath());
                        // Only the first model entry is used; an empty list throws here and lands
                        // in the catch, which reports no update.
                        String strUrl = apkUpdateInfo.getModels()
                                .get(0).getPath();

                        String releaseNote = apkUpdateInfo.getReleaseNote();
                        String displayVersion = apkUpdateInfo.getDisplayVersion();
                        String fileSize = apkUpdateInfo.getModels().get(0).getSize()+"";
                        synchronized (syncObject) {
                            // A version different from the cached one counts as new: its details
                            // are cached and notification is re-enabled if an earlier version was
                            // pending or downloaded. For example, cached "2.1" and fetched "2.2"
                            // take this branch.
                            if (!displayVersion.equals(prefs.getString(UPGRADE_DISPLAY_VERSION, ""))) {
                                Log.d(TAG, "sendMessage MESSAGE_CHECK_RESULT_OK");
                                prefs.edit().putString(UPGRADE_RELEASE_NOTE, releaseNote)
                                        .putString(UPGRADE_DISPLAY_VERSION,
                                                displayVersion)
                                        .putString(UPGRADE_DL_URL, strUrl)
                                        .putString(UPGRADE_DL_FILE_SIZE, fileSize).commit();
                                if (mStatus == State.DOWNLOADCOMPLETE || mStatus == State.READY_TO_DOWNLOAD) {
                                    setNotify(true);
                                }
                                setStatus(State.READY_TO_DOWNLOAD);
                                mHandler.sendMessage(mHandler
                                        .obtainMessage(MESSAGE_CHECK_RESULT_OK));
                            } else {
                                // Same version, already downloaded, and the APK is still on
                                // storage: completion is reported instead of offering the download
                                // again; the return also skips the mIsAuto reset.
                                if(mStatus == State.DOWNLOADCOMPLETE && updateApkExists()) {
                                    Log.d(TAG, "sendMessage MESSAGE_DOWNLOAD_COMPLETE");
                                    mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_DOWNLOAD_COMPLETE));
                                    return;
                                } else {
                                    setStatus(State.READY_TO_DOWNLOAD);
                                    Log.d(TAG, "State.READY_TO_DOWNLOAD "
                                            + "sendMessage MESSAGE_CHECK_RESULT_OK");
                                    mHandler.sendMessage(mHandler
                                            .obtainMessage(MESSAGE_CHECK_RESULT_OK));
                                }
                            }
                            // The automatic check is over, so a later manual call starts a fresh
                            // thread.
                            mIsAuto = false;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        synchronized (syncObject) {
                            // An automatic check fails silently; only a manual check reports the
                            // failure.
                            if (mIsAuto) {
                                mIsAuto = false;
                            } else {
                                mHandler.sendMessage(mHandler
                                        .obtainMessage(MESSAGE_CHECK_RESULT_NO_UPDATE));
                            }

                        }
                    }
                } else {
                    synchronized (syncObject) {
                        if (mIsAuto) {
                            mIsAuto = false;
                        } else {
                            mHandler.sendMessage(mHandler
                                    .obtainMessage(MESSAGE_CHECK_RESULT_NETWORK_ERROR));
                        }
                    }
                }
            }
        });
        // A new thread object is built on every call, because a Thread can be started only once.
        checkThread.setPriority(Thread.MIN_PRIORITY);

        switch (mStatus) {
        case INITIAL:
        case CHECKING:
            synchronized (syncObject) {
                // Automatic check: clears cached data and marks the run so that its failures stay
                // silent.
                if (isAuto) {
                    Log.d(TAG, "browser is starting now, auto check ");
                    mIsAuto = true;
                    setInitial();
                    checkThread.start();
                } else {
                    // A manual request while an automatic check runs reuses that thread; clearing
                    // the flag makes its failure get reported.
                    if (mIsAuto) {
                        Log.d(TAG,
                                "auto check is running, no need run the check thread again ");
                        mIsAuto = false;
                    } else {
                        Log.d(TAG,
                                "auto check is not running, start the check thread. ");
                        setInitial();
                        checkThread.start();
                    }
                }
            }
            return true;
        case READY_TO_DOWNLOAD:
        // States that already hold cached data re-check without clearing preferences, so the
        // same-version branch can recognise the earlier result.
        case DOWNLOADCOMPLETE:
            mIsAuto = isAuto;
            checkThread.start();
            return true;
        case DOWNLOADING:
            Toast.makeText(mContext,
                    mContext.getString(R.string.toast_downloading),
                    Toast.LENGTH_SHORT).show();
            break;
        case INSTALLING:
            String displayVersionInfo = getVersion(mContext, "");
            if (displayVersionInfo.equals(prefs.getString(
                    UPGRADE_DISPLAY_VERSION, ""))) {
                setInitial();
            } else {
                setInitial();
            }
            break;
        default:
            break;
        }
        return false;
    }

    /**
     * Clears the cached release note, version and URL, and resets the state; the file size and the
     * download id are kept.
     */
    private void setInitial() {
        lastDownload = -1;
        uri = null;
        prefs.edit().putString(UPGRADE_RELEASE_NOTE, "").commit();
        prefs.edit().putString(UPGRADE_DISPLAY_VERSION, "").commit();
        prefs.edit().putString(UPGRADE_DL_URL, "").commit();
        setStatus(State.INITIAL);
    }

    private State getStatus() {
        return mStatus;
    }

    private void setStatus(State state) {
        mStatus = state;
        // Each change is committed synchronously so that other instances, including the one the
        // receiver builds, read the current state.
        prefs.edit().putInt(UPGRADE_STATE, state.getValue()).commit();
    }

    public Boolean isNotify() {
        return prefs.getBoolean(
                UPGRADE_DONOT_DISPLAY_THIS_VERSION, true);
    }

    public void setNotify(Boolean bNotify) {
        prefs.edit()
                .putBoolean(UPGRADE_DONOT_DISPLAY_THIS_VERSION, bNotify)
                .commit();
    }

    public Boolean isActive() {
        return prefs.getBoolean(UPGRADE_BROWSER_IS_ACTIVE, false);
    }

    /**
     * Records whether the UI is active. When it becomes inactive, background install is allowed
     * (true by default) and a download is complete, the APK is installed at once.
     */
    public void setActive(Boolean bActive) {
        prefs.edit().putBoolean(UPGRADE_BROWSER_IS_ACTIVE, bActive).commit();
        if (prefs.getBoolean(UPGRADE_NEED_INSTALL_BACKGROUND, true)
                && !bActive) {
            if (State.DOWNLOADCOMPLETE == getStatus()) {
                install();
            }
        }
    }

    public String getNewVersionDesc() {
        return prefs.getString(UPGRADE_RELEASE_NOTE, "");
    }

    public String getNewVersion() {
        return prefs.getString(UPGRADE_DISPLAY_VERSION, "");
    }

    public String getFileSize() {
        return prefs.getString(UPGRADE_DL_FILE_SIZE, "0");
    }

    /**
     * Polls on a separate low-priority thread because queryDownloadStatus is the only place
     * DOWNLOADING changes to DOWNLOADCOMPLETE or INITIAL here.
     */
    public void checkDownloadStatus() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Polls while the download runs; success or failure ends it.
                while (State.DOWNLOADING == getStatus()) {
                    try {
                        // Sleeps before each query, so the first status read comes five seconds
                        // after the download starts.
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    queryDownloadStatus();
                }
            }
        });
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    public void installLater() {
    }

    /**
     * Clearing this flag stops setActive from installing in the background and makes the receiver,
     * once the package is replaced, restore the flag and open FeedbackManagerActivity.
     */
    public void installNow() {
        prefs.edit().putBoolean(UPGRADE_NEED_INSTALL_BACKGROUND, false).commit();
        install();
    }

    public void install() {
        // Same path that startDownload writes to and updateApkExists checks.
        String rootpath = Environment.getExternalStorageDirectory().getPath()
                + "/" + Environment.DIRECTORY_DOWNLOADS + "/"
                + CommonUtil.getApkName();
        PackageManager pm = mContext.getPackageManager();
        // A missing or unparsable archive (null info) or one from another package resets the whole
        // update state instead of launching the installer.
        if (!isOwnPackageArchive(pm, rootpath)) {
            Log.w(TAG, "install skipped, archive is not an update of this package: " + rootpath);
            setInitial();
            return;
        }
        // Marks INSTALLING so that the next startCheck resets to INITIAL.
        setStatus(State.INSTALLING);
        Log.i(TAG, "install " + rootpath);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.parse("file://" + rootpath),
                "application/vnd.android.package-archive");
        mContext.startActivity(intent);

    }

    private boolean isOwnPackageArchive(PackageManager pm, String path) {
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(path, 0);
        return archiveInfo != null
                && mContext.getPackageName().equals(archiveInfo.packageName);
    }

    /**
     * Needs mounted external storage; otherwise only MESSAGE_NO_SDCARD is posted.
     */
    public void startDownload() {
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            uri = Uri.parse(prefs.getString(UPGRADE_DL_URL, ""));
            Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS).mkdirs();
            String fileName = Environment.getExternalStorageDirectory()
                    .getPath()
                    + "/"
                    + Environment.DIRECTORY_DOWNLOADS
                    + "/"
                    + CommonUtil.getApkName();
            File apkFile = new File(fileName);
            // Removes a previous APK so that install and updateApkExists, which look for this
            // exact name, can only find the new download.
            if (apkFile.exists()) {
                apkFile.delete();
            }
            Log.i(TAG, "download uri.getPath: " + uri.getPath());
            // A URL with an empty path stops here, with no download queued and no message sent.
            if ("".equals(uri.getPath())) {
                return;
            }
            DownloadManager.Request dwreq = new DownloadManager.Request(uri);
            dwreq.setDescription("GN_Telepath");
            dwreq.setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS, CommonUtil.getApkName());
            dwreq.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            dwreq.setVisibleInDownloadsUi(false);
            lastDownload = downloadManager.enqueue(dwreq);
            // Persisting the id lets the receiver match the completion broadcast and lets
            // queryDownloadStatus find the download from any instance.
            prefs.edit().putLong(UPGRADE_DL_ID, lastDownload).commit();
            setStatus(State.DOWNLOADING);
            mHandler.sendMessage(mHandler
                    .obtainMessage(MESSAGE_START_DOWNLOAD));
            checkDownloadStatus();
        } else {
            mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_NO_SDCARD));
        }
    }

    /**
     * Looks up the persisted download id (0 when none is stored) and maps the DownloadManager
     * status onto State; when no row matches, nothing changes.
     */
    private void queryDownloadStatus() {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(prefs.getLong(UPGRADE_DL_ID, 0));
        Cursor cursor = downloadManager.query(query);
        if (cursor.moveToFirst()) {
            // get the status of the download
            int downloadStatus = cursor.getInt(cursor
                    .getColumnIndex(DownloadManager.COLUMN_STATUS));
            switch (downloadStatus) {
            case DownloadManager.STATUS_SUCCESSFUL:
                // Promotes only from DOWNLOADING; leaving that state also ends the polling loop.
                if (State.DOWNLOADING == getStatus()) {
                    setStatus(State.DOWNLOADCOMPLETE);
                }
                break;
            case DownloadManager.STATUS_PAUSED:
                break;
            // Known failure reasons get their own message, then the download entry is removed and
            // the update state reset.
            case DownloadManager.STATUS_FAILED:
                //get the error reason
                int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                switch (reason) {
                    case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                        mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_NO_ENOUGH_SPACE));
                        break;
                    case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                        mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_NO_SDCARD));
                        break;
                }
                downloadManager.remove(prefs.getLong(UPGRADE_DL_ID, 0));
                setInitial();
            case DownloadManager.STATUS_PENDING:
            case DownloadManager.STATUS_RUNNING:
            default:
                break;
            }
        }
        cursor.close();
    }

    private ApkUpdateInfo getClientUpgradeInfo() {
        // Sends the installed versionCode (default "1") in the check URL.
        String propUrl = CommonUtil
                .getCheckUpdateApkUrl(getVersion(mContext, "1"));
        ApkUpdateInfo apkUpdateInfo = null;
        try {
            // HttpClientHelper GETs the URL as UTF-8 and maps the body to this type; any exception
            // leaves the result null.
            JavaType jt = SimpleType
                    .constructUnsafe(ApkUpdateInfo.class);
            apkUpdateInfo = HttpClientHelper.invokeByGet(
                    propUrl, "UTF-8", jt);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return apkUpdateInfo;

    }

    /**
     * Returns the installed versionCode as a string, or the default if the package lookup fails.
     * For example, versionCode 15 gives "15".
     */
    public static String getVersion(Context context, String srtDefault) {
        String version = srtDefault;
        Log.v("version", version);
        try {
            version = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionCode + "";
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }
    
    public boolean updateApkExists() {
        String filePath = Environment.getExternalStorageDirectory()
        .getPath()
        + "/"
        + Environment.DIRECTORY_DOWNLOADS
        + "/"
        + CommonUtil.getApkName();
        File file = new File(filePath);
        return file.exists();
    }

    /**
     * The int values are what gets persisted; changing one would make stored states unmatched, so
     * they would load as INITIAL.
     */
    public enum State {
        INITIAL(1), CHECKING(2), READY_TO_DOWNLOAD(3), DOWNLOADING(4), DOWNLOAD_WAITING(
                5), DOWNLOAD_PAUSE(6), DOWNLOADCOMPLETE(7), INSTALLING(11), INSTALLCOMPLETE(
                12);
        private int value;

        State(int i) {
            this.value = i;
        }

        public int getValue() {
            return value;
        }
    }

}
