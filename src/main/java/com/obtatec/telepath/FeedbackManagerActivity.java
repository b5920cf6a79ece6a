/*
 * Collects a feedback report (type, device model, version, contact, description, up to three
 * pictures and an optional log archive), stores it as a local row, uploads it on a worker thread,
 * then updates the row with the result. Every worker thread reports back through mHandler, so all
 * widget and dialog changes run on the UI thread. The three picture slots are kept as parallel
 * arrays indexed by mImageIndex, which a slot click sets before the camera, gallery, replace or
 * delete paths read it. A connectivity receiver fetches server replies for feedback already sent
 * and saves them in the local reply table. The handler also drives GnUpgrade's update check and
 * install dialogs.
 */
package com.obtatec.telepath;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatec.telepath.application.TelepathApp;
import com.obtatec.telepath.remote.RemoteException;
import com.obtatec.telepath.remote.RemoteInvoker;
import com.obtatec.telepath.remote.vo.DeviceModel;
import com.obtatec.telepath.remote.vo.Feedback;
import com.obtatec.telepath.remote.vo.FeedbackReply;
import com.obtatec.telepath.remote.vo.IdentityVersionComb;
import com.obtatec.telepath.remote.vo.WrapVersionData;
import com.obtatec.telepath.toolbar.ImageViewToolbar;
import com.obtatec.telepath.util.CommonUtil;
import com.obtatec.telepath.util.Util;
import com.obtatec.telepath.vos.UserInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FeedbackManagerActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "TelePath";
	/**
	 * Upper bound on the combined attachment size: 5 * 1024 * 1024 = 5,242,880 bytes, checked
	 * against the sum of all three slots, not per picture.
	 */
	private static final long ATTACH_SIZE = 5 * 1024 * 1024;
	private static final int MESSAGE_REPLACE1 = 102;
	private static final int MESSAGE_DELETE1 = 103;
	private static final int MESSAGE_REPLACE2 = 104;
	private static final int MESSAGE_DELETE2 = 105;
	private static final int MESSAGE_REPLACE3 = 106;
	private static final int MESSAGE_DELETE3 = 107;
	private static final int MESSAGE_HIDE_VIEW = 108;
	private static final int SEND_SUCCESS = 14;
	private static final int SEND_FAIL = 15;
	private static final int NO_NETWORK = 18;
	private static final int DIALOG_CAMERA = 0;
	private static final int DIALOG_GALLERY = 1;
	private static final int SENDING = 13;
	private static final int GET_MODELS_SUCCESS = 16;
	private static final int GET_MODELS_FAIL = 17;
	private static final int MEMU_PERSIONAL_INFO = 1;
	private static final int MENU_GROUD = 0;
	private static final int MENU_UPGRADE = 2;
	private static final int MENU_CANCLE = 3;

	public static final int REQUEST_FOR_CAMERA = 11;
	public static final int REQUEST_FOR_GALLERY = 12;
	private static final int PICTURE_WIDTH = 50;
	private static final int PICTURE_HEIGHT = 50;

	private static final int LEFT_PANDING = 15;
	private static final int HIDE_VIEW_DELAY_TIME = 2000;
	private final static int DEFAULT_TYPE_ID = 3;
	private final static int DEFAULT_PHONE_TYPE_ID = -1;
	private static final int GET_REPLY_SUCCESS = 201;
	private static final int GET_REPLY_FAIL = 202;
	private static final int NO_REPLY_UPDATE = 203;
	private static final int REFRESH_DELAY_TIME = 200;
	private EditText mPhoneTypeET;
	private EditText mVirsionET;
	private EditText mDiscriptionET;
	private EditText mFeedbackType;
	private EditText mContactET;
	private Button mSendBtn;
	private ImageView[] mAddPictureIV;
	private ProgressBar mSendPB;
	private ArrayAdapter<CharSequence> mAdapter;
	private String mAccountNum;
	private String mPhoneTypeId;
	private List<FeedbackReply> mFeedbackReplyList;
	private ArrayList<HashMap<Integer, String>> listModelItem;
	private ImageButton mBackBtn; 
	private Button mRecord;
	private TextView mReplyCount;
	private Context mContext;
	private AlertDialog.Builder mBuilder;
	private AlertDialog mAddPictureDialog;
	private Watcher mWatcher;
	private CheckBox mLogCheck;
	private TextView mLogAlert;
	/**
	 * Directory that camera captures are written to; deleteAttachFiles only removes image paths
	 * starting with "/data", so files here are deleted while gallery picks stored elsewhere are
	 * left alone.
	 */
	static final String IMGAGE_DIR = "/data/data/com.obtatec.telepath/pics";
	static final File THUMBNAIL_DIR = new File("/data/data/com.obtatec.telepath/thumbs");
	/**
	 * Static, so it outlives one activity instance; it holds the provider Uri of the row inserted
	 * by the last send, and updateAfterSended and checkFeedback read the row id from it.
	 */
	private static Uri mInsertUri = null;
	private ArrayList<Map<String, Object>> mFeedbackList;
	private IdentityVersionComb mIdentityVersionComb;
	private int mFeedbackTagIdArray[];
	private int mFeedbackTypeIdArray[];
	/**
	 * Value returned by RemoteInvoker.saveFeedback; updateAfterSended stores it as the row's
	 * global_id, and getFeedbackReplyList later asks for replies only for rows whose global_id is
	 * not 0.
	 */
	private int mSendBackValue;
	/**
	 * Send state saved with the row: 3 after onCreate, 0 while a send is in flight (onBackPressed
	 * refuses to leave then), 1 after success and -1 after a failure or missing network.
	 */
	private int mSendState;
	private ProgressDialog mWaitingDialog;
	private boolean mIscheckLogin = false;
	/**
	 * Request code for the login, welcome and personal-info screens; onActivityResult finishes
	 * this screen and passes 101 on when one of them returns 101.
	 */
	private static int SEND_REQUEST = 1;

	/**
	 * Slot i of these three arrays and of mAttachSize describes picture slot i; an empty string
	 * marks a free slot, and saveFeedback stops collecting at the first one, so filled slots must
	 * stay packed at the front.
	 */
	private String mImageFilePaths[] = { "", "", "" };
	private String mThumbnailPaths[] = { "", "", "" }; 
	/**
	 * Slot that the next camera, gallery, replace or delete result applies to; onClick sets it to
	 * 0, 1 or 2 and updateAttachView advances it after a picture is added.
	 */
	private int mImageIndex = 0;
	private String mPathForCamera = "";
	private long mAttachSize[] = { 0, 0, 0 };
	private int mFeedbackTypeId = DEFAULT_TYPE_ID;
	private int mFeedbackTagId = DEFAULT_TYPE_ID;

	protected ImageViewToolbar mImageViewToolbar1;
	protected ImageViewToolbar mImageViewToolbar2;
	protected ImageViewToolbar mImageViewToolbar3;

	protected GnUpgrade mGnUpgrade;
	
	private static final int PINCTURE_COUNT = 3;

	TelepathApp mTelepathApp = null;
	/**
	 * Receives every result that worker threads and GnUpgrade post and runs it on the UI thread;
	 * the outer catch prints any exception so a bad message cannot crash the activity.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case SENDING:
					setSendingState();
					break;
				case SEND_SUCCESS:
					// Order matters: mSendState must be 1 before updateAfterSended writes it into
					// the row, and the attachment files are deleted before clearUpItems empties
					// the path arrays that deleteAttachFiles reads.
					mSendState = 1;
					// A SEND_FAIL already queued is dropped so it cannot also mark this row as
					// failed after success.
					mHandler.removeMessages(SEND_FAIL);
					updateAfterSended();
					if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
						mWaitingDialog.dismiss();
					}

					deleteAttachFiles();
					clearUpItems();
					Toast.makeText(mContext,mContext.getString(R.string.send_success), Toast.LENGTH_LONG).show();

					removeSendingState();
					mInsertUri = null;
					break;
				// Failure keeps the attachment files on disk, because only the success branch
				// calls deleteAttachFiles; the form is still cleared and the history screen is
				// opened.
				case SEND_FAIL:
					mSendState = -1;
					updateAfterSended();
					if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
						mWaitingDialog.dismiss();
					}

					clearUpItems();
					Toast.makeText(mContext,mContext.getString(R.string.feedback_send_fail), Toast.LENGTH_LONG).show();
					removeSendingState();
					goToHistoryRecord();
					break;
				// Posted by saveFeedback instead of starting the upload, so the row written there
				// with state 0 is changed to -1 here.
				case NO_NETWORK:
					mSendState = -1;
					updateAfterSended();
					if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
						mWaitingDialog.dismiss();
					}

					clearUpItems();
					Toast.makeText(mContext,mContext.getString(R.string.feedback_no_network), Toast.LENGTH_LONG).show();
					removeSendingState();
					goToHistoryRecord();
					break;
				case GET_MODELS_SUCCESS:
					mHandler.removeMessages(GET_MODELS_FAIL);
					if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
						mWaitingDialog.dismiss();
					}
					// listModelItem was filled by the phone-model thread before it posted this
					// message; the list is passed as "dataList" and the chooser's result comes
					// back in onActivityResult under result code 10.
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putParcelableArrayList("dataList", (ArrayList) listModelItem);
					bundle.putInt("location", 10);
					intent.putExtras(bundle);
					intent.setClass(FeedbackManagerActivity.this,
							SpinnerChooseDialog.class);
					startActivityForResult(intent, 10);
					break;
				case GET_MODELS_FAIL:
					if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
						mWaitingDialog.dismiss();
					}
					Toast.makeText(mContext,mContext.getString(R.string.getdata_fail), Toast.LENGTH_LONG).show();
					break;
				// The replace and delete messages come from the slot toolbars set up in initView;
				// they act on mImageIndex, which the slot click set before the toolbar was shown.
				case MESSAGE_REPLACE1:
					mAddPictureDialog.show();
					break;
				case MESSAGE_DELETE1:
					deleteAttachPicture();
					break;
				case MESSAGE_REPLACE2:
					mAddPictureDialog.show();
					break;
				case MESSAGE_DELETE2:
					deleteAttachPicture();
					break;
				case MESSAGE_REPLACE3:
					mAddPictureDialog.show();
					break;
				case MESSAGE_DELETE3:
					deleteAttachPicture();
					break;
				// Posted HIDE_VIEW_DELAY_TIME (2000 ms) after a filled slot's toolbar is shown, so
				// all three toolbars close on their own.
				case MESSAGE_HIDE_VIEW:
					mImageViewToolbar1.hide();
					mImageViewToolbar2.hide();
					mImageViewToolbar3.hide();
					break;
				// The global new-reply count is set to the number of feedback items that have
				// replies, not the number of reply messages, and the badge shows it; the list is
				// saved only when it is non-empty.
				case GET_REPLY_SUCCESS: {
					mFeedbackReplyList = (List<FeedbackReply>) msg.obj;
					if (mFeedbackReplyList != null && mFeedbackReplyList.size() > 0) {
						CommonUtil.mNewReplyCount = mFeedbackReplyList.size();
						mReplyCount.setVisibility(View.VISIBLE);
						mReplyCount.setText("" + CommonUtil.mNewReplyCount);
						saveFeedbackReply();
					}
					break;
				}
				// Shows the update dialog after GnUpgrade has filled apkUpdateInfo; the pending
				// hide timeout is removed so it cannot close the waiting dialog later.
				case GnUpgrade.MESSAGE_CHECK_RESULT_OK: {
					if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
						mWaitingDialog.dismiss();
						mWaitingDialog.setMessage(getString(R.string.wating));
						mHandler.removeMessages(GnUpgrade.MESSAGE_HIDE_WAITING_DIALOG);
					}
					// The local version comes from getVersionName, and the size is the first
					// model's bytes divided by 1024 twice and shown with two decimals, e.g.
					// 5,767,168 bytes gives "5.50".
					View view = LayoutInflater.from(mContext).inflate(R.layout.update_info, null);
					((TextView) view.findViewById(R.id.local_version)).setText(getVersionName(mContext, "0"));
					((TextView) view.findViewById(R.id.last_version)).setText(String.format(
							mContext.getString(R.string.string_last_version),
							mGnUpgrade.apkUpdateInfo.getDisplayVersion(),
							String.format("%.2f", mGnUpgrade.apkUpdateInfo.getModels().get(0).getSize() / 1024.0 / 1024)));
					((TextView) view.findViewById(R.id.release)).setText(mGnUpgrade.apkUpdateInfo.getReleaseNote());
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setTitle(R.string.check_update);
					builder.setView(view);
					builder.setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The network is checked again on tap, because it may have dropped
							// while the dialog was open.
							if (CommonUtil.hasActiveNetwork(mContext)) {
								mGnUpgrade.startDownload();
							} else {
								Toast.makeText(mContext,mContext.getString(R.string.no_network_message), Toast.LENGTH_SHORT).show();
							}
						}
					});
					builder.setNegativeButton(R.string.no_update_now, null);
					AlertDialog dialog = builder.create();
					dialog.show();
					break;
				}
				// Like the update dialog case, this closes the waiting dialog, restores its default
				// text and removes the hide timeout, then only shows a toast.
				case GnUpgrade.MESSAGE_CHECK_RESULT_NETWORK_ERROR: {
					if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
						mWaitingDialog.dismiss();
						mWaitingDialog.setMessage(getString(R.string.wating));
						mHandler.removeMessages(GnUpgrade.MESSAGE_HIDE_WAITING_DIALOG);
					}
					Toast.makeText(mContext,mContext.getString(R.string.no_new_version_message),
							Toast.LENGTH_SHORT).show();
					break;
				}
				// The same ProgressDialog is reused with a different message here; the check result,
				// download complete and hide branches set its text back to R.string.wating when
				// they close it.
				case GnUpgrade.MESSAGE_SHOW_WAITING_DIALOG:
				{
					if (mWaitingDialog != null) {
						mWaitingDialog.setMessage(getString(R.string.checking_now));
						mWaitingDialog.show();
					}
					// 6秒内未获取到消息，则自动关闭正在检查更新的dialog
					mHandler.sendEmptyMessageDelayed(GnUpgrade.MESSAGE_HIDE_WAITING_DIALOG, 6000);
					break;
				}
				// Timeout branch: closes the check dialog if it is still open and restores its
				// default text.
				case GnUpgrade.MESSAGE_HIDE_WAITING_DIALOG: {
					if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
						mWaitingDialog.dismiss();
						mWaitingDialog.setMessage(getString(R.string.wating));
					}
					break;
				}
				case GnUpgrade.MESSAGE_NO_SDCARD: {
					Toast.makeText(mContext,mContext.getString(R.string.no_sdcard_message),Toast.LENGTH_SHORT).show();
					break;
				}
				// Asks for confirmation before GnUpgrade.install; show() is wrapped in its own try
				// so a failure to show the dialog is ignored rather than reaching the outer catch.
				case GnUpgrade.MESSAGE_DOWNLOAD_COMPLETE: {
					if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
						mWaitingDialog.dismiss();
						mWaitingDialog.setMessage(getString(R.string.wating));
						mHandler.removeMessages(GnUpgrade.MESSAGE_HIDE_WAITING_DIALOG);
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setTitle(R.string.alert);
					builder.setMessage(R.string.install_apk_message);
					builder.setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mGnUpgrade.installNow();
						}
					});
					builder.setNegativeButton(R.string.cancel, null);
					AlertDialog dialog = builder.create();
					try {
						dialog.show();
					} catch (Exception e) {
					}
					break;
				}
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};
	private static final int IMPROVE_SUGGESTIONS = 3;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Sets up the custom action bar, loads the type and tag id arrays for the edition, hides
		// the model and version rows in the user edition, builds the views and picture dialog,
		// makes IMGAGE_DIR, and registers the connectivity receiver.
		super.onCreate(savedInstanceState);
		mTelepathApp = (TelepathApp) getApplicationContext();
		setTheme(R.style.TelepathTheme);
		setContentView(R.layout.feedback);
		ActionBar mActionBar = getActionBar();
		
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		View v = inflater.inflate(R.layout.feedback_bar, null, false);
		mBackBtn = (ImageButton) v.findViewById(R.id.backbtn);
		mRecord = (Button) v.findViewById(R.id.record);
		mReplyCount = (TextView) v.findViewById(R.id.count);
		mBackBtn.setOnClickListener(this);
		mRecord.setOnClickListener(this);
		
		mActionBar.setCustomView(v);
		
		// 当前用户是否登陆成功
		if (!CommonUtil.providerCheckUserLogin(this)
				&& !getIntent().getBooleanExtra("refreshed", false)) {
			// When the provider reports no logged-in user, a thread waits REFRESH_DELAY_TIME (200
			// ms) and then refresh() finishes this instance and starts a new one, which is marked
			// "refreshed" and so is not restarted again.
			new Thread() {
				@Override
				public void run() {
					SystemClock.sleep(REFRESH_DELAY_TIME);
					refresh();
				}
			}.start();
		}
		// mContext must be set before the ProgressDialog, GnUpgrade and initView below, since all
		// of them use it.
		mContext = this;
		mAccountNum = UserInfo.getInstance().mUserId;
		mWaitingDialog = new ProgressDialog(mContext);
		mWaitingDialog.setCancelable(false);
		mWaitingDialog.setMessage(getString(R.string.wating));
		// Both editions load mFeedbackTagIdArray; the type choosers index it with the same
		// position as mFeedbackTypeIdArray, so the two arrays must line up with
		// R.array.feedback_type_user_array.
		mFeedbackTagIdArray = getResources().getIntArray(
				R.array.feedback_tag_user_array_id);
		if (CommonUtil.isUserEdition()) {
			mFeedbackTypeIdArray = getResources().getIntArray(
					R.array.feedback_type_user_array_id);
		} else {
			mFeedbackTypeIdArray = getResources().getIntArray(
					R.array.feedback_type_array_id);
		}

		// GnUpgrade gets mHandler, so its results arrive as the GnUpgrade messages handled
		// above.
		mGnUpgrade = new GnUpgrade(mContext, mHandler);
		if (CommonUtil.isUserEdition()) {
			findViewById(R.id.phone_type).setVisibility(View.GONE);
			findViewById(R.id.phone_typeET).setVisibility(View.GONE);
			findViewById(R.id.version).setVisibility(View.GONE);
			findViewById(R.id.versionET).setVisibility(View.GONE);
			((TextView) findViewById(R.id.feedback_type))
					.setText(R.string.feedback_type_user);
		}

		initView();
		createAddPictureDialog();

		File dir = new File(IMGAGE_DIR);
		if (!dir.exists()) {
			dir.mkdir();
		}

		// The Uri is static, so it is reset here and no new instance can update a row inserted by
		// an earlier screen.
		mInsertUri = null;

		IntentFilter filter = new IntentFilter();  
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(connectionReceiver, filter); 
		
		// Any value other than 0 lets onBackPressed leave; 3 marks a screen where nothing has been
		// sent yet.
		mSendState = 3;
	}

	/**
	 * Builds the camera/album chooser once; camera results come back under REQUEST_FOR_CAMERA and
	 * gallery picks under REQUEST_FOR_GALLERY, both for the slot in mImageIndex at that time.
	 */
	private void createAddPictureDialog() {
		mBuilder = new AlertDialog.Builder(mContext)
		.setTitle(getResources().getString(R.string.option))
		.setItems(
				new String[] {
						getResources().getString(R.string.camera),
						getResources().getString(R.string.album) },
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						Log.i(TAG, "which = " + which);
						if (which == DIALOG_CAMERA) {
							Intent intent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							startActivityForResult(intent,
									REQUEST_FOR_CAMERA);
						} else if (DIALOG_GALLERY == which) {
							Intent intent = new Intent(
									Intent.ACTION_PICK,
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							startActivityForResult(intent, REQUEST_FOR_GALLERY);
						}
					}
				});
		// The cancel button is added only when isCommonUI2 is false.
		if(!CommonUtil.isCommonUI2()) {
			mBuilder.setNegativeButton(getResources().getString(R.string.cancle), null);
		}
		mAddPictureDialog = mBuilder.create();
	}

	/**
	 * Enables Send only when the trimmed description is non-empty; the Watcher text listener calls
	 * it after each text change.
	 */
	private void CheckInputItems() {
		String discription = mDiscriptionET.getText().toString().trim();
		if (discription.isEmpty()) {
			mSendBtn.setEnabled(false);
		} else {
			mSendBtn.setEnabled(true);
		}
	}

	/**
	 * Finds the form widgets and gives each picture slot an ImageViewToolbar whose replace and
	 * delete buttons post that slot's MESSAGE_REPLACE and MESSAGE_DELETE codes to mHandler.
	 */
	private void initView() {
		mFeedbackType = (EditText) findViewById(R.id.feedback_typeSP);
		mPhoneTypeET = (EditText) findViewById(R.id.phone_typeET);
		mVirsionET = (EditText) findViewById(R.id.versionET);
		mContactET = (EditText) findViewById(R.id.phone_numET);
		mDiscriptionET = (EditText) findViewById(R.id.descriptionET);
		mAddPictureIV = new ImageView[PINCTURE_COUNT];
		mAddPictureIV[0] = (ImageView) findViewById(R.id.add_pictureIV);
		mAddPictureIV[1] = (ImageView) findViewById(R.id.add_pictureIV2);
		mAddPictureIV[2] = (ImageView) findViewById(R.id.add_pictureIV3);
		mSendBtn = (Button) findViewById(R.id.send);

		mFeedbackType.setOnClickListener(this);
		mPhoneTypeET.setOnClickListener(this);
		mAddPictureIV[0].setOnClickListener(this);
		mAddPictureIV[1].setOnClickListener(this);
		mAddPictureIV[2].setOnClickListener(this);

		mImageViewToolbar1 = new ImageViewToolbar(mAddPictureIV[0]);
		mImageViewToolbar1.setHandler(mHandler);
		mImageViewToolbar1.setToolBarClickListener(
				-1, MESSAGE_REPLACE1, MESSAGE_DELETE1);

		mImageViewToolbar2 = new ImageViewToolbar(mAddPictureIV[1]);
		mImageViewToolbar2.setHandler(mHandler);
		mImageViewToolbar2.setToolBarClickListener(
				-1, MESSAGE_REPLACE2, MESSAGE_DELETE2);

		mImageViewToolbar3 = new ImageViewToolbar(mAddPictureIV[2]);
		mImageViewToolbar3.setHandler(mHandler);
		mImageViewToolbar3.setToolBarClickListener(
				-1, MESSAGE_REPLACE3, MESSAGE_DELETE3);

		mSendBtn.setOnClickListener(this);

		// In the user edition the model and ROM version come from the device, the model string
		// also serves as mPhoneTypeId, and both fields are locked.
		if (CommonUtil.isUserEdition()) {
			mPhoneTypeId = CommonUtil.getModel();
			mPhoneTypeET.setText(CommonUtil.getModel());
			mVirsionET.setText(CommonUtil.getRomVersion());
			mPhoneTypeET.setEnabled(false);
			mVirsionET.setEnabled(false);
		}
		mSendPB = (ProgressBar) findViewById(R.id.wait_pb);
		
		mLogCheck = (CheckBox)findViewById(R.id.log_check);
		// The log box starts checked, so a log archive is attached unless the user unticks it or
		// picks feedback type 3.
		mLogCheck.setChecked(true);
		
		mLogAlert = (TextView)findViewById(R.id.add_log);
	}

	/**
	 * Login is checked on every resume; when the account interface is not ready yet, the wait runs
	 * on a background thread so the UI thread never sleeps.
	 */
	@Override
	protected void onResume() {
		// 检测用户登录状态
		if (TelepathApp.getInstance().getsGNAccountInterface() == null) {
			// Polls every 5 ms and gives up after 41 tries (about 205 ms), then calls
			// checkUserLogin on this thread either way.
			new Thread(new Runnable() {
				int count = 0;
				@Override
				public void run() {
					while (TelepathApp.getInstance().getsGNAccountInterface() == null) {
						count++;
						SystemClock.sleep(5);
						if (count > 40) {
							break;
						}
					}
					checkUserLogin();
				}
			}).start();
		} else {
			checkUserLogin();
		}

		// Shows the badge from the shared CommonUtil.mNewReplyCount, so a count set on another
		// screen also shows here.
		if (CommonUtil.mNewReplyCount > 0) {
			mReplyCount.setVisibility(View.VISIBLE);
			mReplyCount.setText("" + CommonUtil.mNewReplyCount);
		} else {
			mReplyCount.setVisibility(View.GONE);
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		mIscheckLogin = false;
		super.onPause();
	}

	/**
	 * Deletes the attachment files still held in the slot arrays and unregisters the receiver that
	 * onCreate registered.
	 */
	@Override
	protected void onDestroy() {
		if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
			mWaitingDialog.dismiss();
		}
		
		deleteAttachFiles();
		
		if(connectionReceiver != null) {
			unregisterReceiver(connectionReceiver);
		}

		super.onDestroy();
	}

	/**
	 * Opens the welcome screen by explicit class name with SEND_REQUEST, so a 101 result closes
	 * this screen as well.
	 */
	private void gotoUserLoginActivity() {
		Log.i(TAG, "gotoUserLoginActivity");
		Intent intent = new Intent();
		intent.setClassName("com.obtatec.telepath",
				"com.obtatec.telepath.WelcomeActivity");
		startActivityForResult(intent, SEND_REQUEST);
	}

	/*
	 * 判断当前用户是否已经填写了个人信息，没有则跳转至编辑个人信息页面
	 */
	public void checkSaleManInfo() {
		// Looks up the personal-info row for the current user id; no cursor or zero rows opens the
		// edit screen, and any exception is ignored, so a failed query never redirects.
		String sql = "account_id=?";
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(
					Telepath.SALEMAN_INFO_CONTENT_URI, null, sql,
					new String[] { String.valueOf(UserInfo.getInstance().mUserId) }, null);
			if (cursor == null || cursor.getCount() <= 0) {
				// 若当前帐号未绑定，则标识用户未填写过个人信息，跳转至填写个人信息页面
				gotoEditSaleManInfoActivity();
			}
		} catch (Exception e) {

		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/*
	 * 跳转至编辑个人信息页面
	 */
	public void gotoEditSaleManInfoActivity() {
		Intent intent = new Intent();
		intent.setClassName("com.obtatec.telepath",
				"com.obtatec.telepath.PersionalInfoActivity");
		startActivityForResult(intent, SEND_REQUEST);
	}

	/*
	 * 判断当前用户是否登陆过，若未登陆则跳转至登陆页面；若已经登陆，则判断该用户是否填写了个人信息
	 */
	public void checkUserLogin() {
		// Parses the JSON account status: "unlogin" clears the stored phone number and user id and
		// opens login unless mIscheckLogin is set; "login" stores "tel_no" and "user_id", and only
		// the non-user edition goes on to the personal-info check.
		try {
			String info = TelepathApp.getInstance().getsGNAccountInterface()
					.getAccountStatus();
			Log.i(TAG, "info: " + info);

			if (info != null) {
				JSONObject json = new JSONObject(info);
				String status = json.getString("status");

				if ("unlogin".equals(status)) {
					// 未登录
					UserInfo.getInstance().mPhonenumber = null;
					UserInfo.getInstance().mUserId = null;
					if (!mIscheckLogin) {
						gotoUserLoginActivity();
					}
				} else if ("login".equals(status)) {
					// 已登录
					UserInfo.getInstance().mPhonenumber = json.getString("tel_no");
					UserInfo.getInstance().mUserId = json.getString("user_id");

					if (!CommonUtil.isUserEdition()) {
						checkSaleManInfo();
					}
				}
			}

		} catch (Exception e) {
			Log.i(TAG, "checkUserLogin error");
			e.printStackTrace();
		}

	}
	
	/**
	 * Finishes the screen when the account status is "unlogin"; a null status, a parse error or
	 * any other status leaves it open.
	 */
	public void checkOnBack() {
		try {
			String info = TelepathApp.getInstance().getsGNAccountInterface().getAccountStatus();

			if (info != null) {
				JSONObject json = new JSONObject(info);
				String status = json.getString("status");

				if ("unlogin".equals(status)) {
					// 未登录
					finish();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}


	@Override
	protected void onStart() {
		super.onStart();
	}
	
	/**
	 * Hides personal info in the user edition and upgrade under CommonUI2, and always hides the
	 * history item.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.i(TAG, "onCreateOptionsMenu");
		getMenuInflater().inflate(R.menu.feedback_menu, menu);
		if (CommonUtil.isUserEdition()) {
			menu.findItem(R.id.persionalinfo_menu).setVisible(false);
		}
		if (CommonUtil.isCommonUI2()) {
			menu.findItem(R.id.upgrade_menu).setVisible(false);
		}
		menu.findItem(R.id.history_record_menu).setVisible(false);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.persionalinfo_menu) {
			Intent intent = new Intent();
			intent.setClass(mContext, PersionalInfoActivity.class);
			startActivity(intent);
		} else if (item.getItemId() == R.id.upgrade_menu) {
			if (!CommonUtil.hasActiveNetwork(mContext)) {
				Toast.makeText(mContext,mContext.getString(R.string.no_network_message),Toast.LENGTH_SHORT).show();
				return true;
			}
			mGnUpgrade.startCheck(false);
		} else if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * While a send is in flight (state 0) a toast is shown and the screen stays open; an empty
	 * description leaves with result 101; otherwise Util.exitAlertDialog is asked to handle the
	 * exit.
	 */
	@Override
	public void onBackPressed() {
		if (mSendState == 0) {
			Toast.makeText(mContext, mContext.getString(R.string.waiting), Toast.LENGTH_SHORT).show();
		} else if ("".equals(mDiscriptionET.getText().toString().trim())) {
			setResult(101);
			finish();
		} else {
			Util.exitAlertDialog(this);
		}
	}

	/**
	 * Result 101 from the login or info screens ends this screen, but the method goes on
	 * afterward, so the later branches still run for that call.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SEND_REQUEST && resultCode == 101) {
			setResult(101);
			finish();
		}

		Log.i(TAG, "resultCode = " + resultCode + " requestCode = "
				+ requestCode);
		String txt;
		int id;
		// The switch uses resultCode because the choosers return 10 (phone model) and 142
		// (feedback type) as result codes carrying "txt" and "id" extras.
		switch (resultCode) {
		case 10:
			if (data != null) {
				Bundle b = data.getExtras();
				txt = b.getString("txt");
				mPhoneTypeId = "" + b.getInt("id");
				mPhoneTypeET.setText(txt);
			}
			break;
		// "id" is the chosen row's position, mapped through both id arrays; e.g. a type id of 3
		// unticks and locks the log box and greys its label, and any other id ticks and unlocks
		// it.
		case 142:
			if (data != null) {
				Bundle b = data.getExtras();
				txt = b.getString("txt");
				id = b.getInt("id");
				mFeedbackTypeId = mFeedbackTypeIdArray[id];
				mFeedbackTagId = mFeedbackTagIdArray[id];
				mFeedbackType.setText(txt);
				
				if(mFeedbackTypeId == IMPROVE_SUGGESTIONS) {
					mLogCheck.setChecked(false);
					mLogCheck.setClickable(false);
					mLogAlert.setTextColor(Color.GRAY);
				} else {
					mLogCheck.setChecked(true);
					mLogCheck.setClickable(true);
					mLogAlert.setTextColor(Color.DKGRAY);
				}
			}
			break;
		}

		// The camera's "data" extra is a small bitmap; it is written under IMGAGE_DIR with a name
		// built from the current time in milliseconds, and the bitmap is recycled whether or not
		// the write succeeds.
		if (requestCode == REQUEST_FOR_CAMERA && data != null) {
			String fileName = "/" + System.currentTimeMillis() + ".jpg";
			mPathForCamera = IMGAGE_DIR + fileName;
			Bitmap bitmap = data.getParcelableExtra("data");

			if (bitmap == null) {
				return;
			}

			try {
				saveBitmap(bitmap, mPathForCamera);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				bitmap.recycle();
			}

			// An older picture in this slot is deleted before the slot path is replaced, so
			// replacing a picture leaves no stray file behind.
			if (!mImageFilePaths[mImageIndex].isEmpty()) { // delete the old image file
				deleteAttachFile();
			}

			File file = new File(mPathForCamera);
			if (file.exists()) {
				mImageFilePaths[mImageIndex] = mPathForCamera;
				mAttachSize[mImageIndex] = file.length();
				Log.i(TAG, "mAttachSize = " + mAttachSize[mImageIndex]);
				if (!judgeAttachSize()) {
					Toast.makeText(mContext,mContext.getString(R.string.attach_too_large),Toast.LENGTH_LONG).show();
					return;
				}
				updateAttachView();
			}
		}

		// For gallery picks the MediaStore DATA column gives a file path; if the query gives none,
		// the pick is dropped and the slot is removed as a deleted picture is.
		if (requestCode == REQUEST_FOR_GALLERY && data != null) {
			if (!mImageFilePaths[mImageIndex].isEmpty()) { // delete the old image file
				deleteAttachFile();
			}
			Uri selectedImage = data.getData();
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			Cursor cursor = null;
			try {
				cursor = getContentResolver().query(selectedImage,
						filePathColumn, null, null, null);
				cursor.moveToFirst();
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				mImageFilePaths[mImageIndex] = cursor.getString(columnIndex);
			} catch (Exception e) {
				mImageFilePaths[mImageIndex] = null;
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
			if (mImageFilePaths[mImageIndex] == null) {
				mImageFilePaths[mImageIndex] = "";
				deleteAttachPicture();
				return;
			}
			
			Log.i(TAG, "Uri = " + selectedImage + " picturePath = " + mImageFilePaths[mImageIndex]);
			// The size comes from the file on disk; judgeAttachSize then either accepts it or
			// clears this slot again.
			mAttachSize[mImageIndex] = (new File(mImageFilePaths[mImageIndex])).length();
			Log.i(TAG, "mAttachSize = " + mAttachSize[mImageIndex]);
			if (judgeAttachSize()) {
				updateAttachView();
			} else {
				Toast.makeText(mContext,mContext.getString(R.string.attach_too_large),Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Adds up all three slot sizes; e.g. 2 MB + 2 MB + 1.5 MB = 5.5 MB exceeds ATTACH_SIZE, so
	 * only the slot in mImageIndex is emptied and removed, later pictures move down into it, and
	 * false is returned.
	 */
	private boolean judgeAttachSize() {
		double sizeTotal = 0;
		for (int i = 0; i < mAttachSize.length; i++) {
			sizeTotal += mAttachSize[i];
		}
		
		if (ATTACH_SIZE < sizeTotal) {
			mImageFilePaths[mImageIndex] = "";
			mAttachSize[mImageIndex] = 0;
			deleteAttachPicture();
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Makes a 50x50 preview, saves it as this slot's thumbnail and shows it, then advances
	 * mImageIndex and reveals the next slot; e.g. from slot 0 slot 1 appears and the index becomes
	 * 1, while from slot 2 the index becomes 3 and nothing is revealed.
	 */
	private void updateAttachView() {
		Bitmap newbm = CommonUtil.getResizeBitmap(mContext,
				mImageFilePaths[mImageIndex], PICTURE_WIDTH, PICTURE_HEIGHT);

		try {
			saveThumbnail(newbm);
		} catch (IOException e) {
			Log.w(TAG, "Error updateAttachView()", e);
		}

		if (newbm != null) {
			mAddPictureIV[mImageIndex].setImageBitmap(newbm);
			mAddPictureIV[mImageIndex].setScaleType(ImageView.ScaleType.CENTER_CROP);
		}

		// saveThumbnail must run before this increment because it records the thumbnail path under
		// the current mImageIndex.
		if (++mImageIndex < mAddPictureIV.length) {
			mAddPictureIV[mImageIndex].setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Writes the bitmap as PNG to THUMBNAIL_DIR under a name built from the current time in
	 * milliseconds and stores that path in mThumbnailPaths at mImageIndex; an open failure is only
	 * logged and writes nothing, as does a picture that could not be decoded (null), and the path
	 * is recorded either way.
	 */
	private void saveThumbnail(Bitmap thumbnail) throws IOException {
		// Find the dir to save thumbnails

		if (!THUMBNAIL_DIR.exists()) {
			THUMBNAIL_DIR.mkdir();
		}

		String name = "" + System.currentTimeMillis();

		File thumbnailFile = new File(THUMBNAIL_DIR, name);
		mThumbnailPaths[mImageIndex] = THUMBNAIL_DIR.getPath() + "/" + name;

		Log.i(TAG, "path = " + mThumbnailPaths[mImageIndex]);
		if (thumbnail == null) {
			return;
		}

		// Open the stream and write the image
		ParcelFileDescriptor fd = null;
		try {
			fd = ParcelFileDescriptor.open(thumbnailFile,
					ParcelFileDescriptor.MODE_READ_WRITE
							| ParcelFileDescriptor.MODE_CREATE);
		} catch (FileNotFoundException e) {
			Log.w(TAG, "Error setting wallpaper", e);
		}
		if (fd != null) {
			FileOutputStream fos = null;
			try {
				fos = new ParcelFileDescriptor.AutoCloseOutputStream(fd);
				thumbnail.compress(Bitmap.CompressFormat.PNG, 100, fos);
			} finally {
				if (fos != null) {
					fos.close();
				}
			}
		}
	}

	/**
	 * Writes the bitmap as PNG to the given path; if the file cannot be opened the error is only
	 * logged and nothing is written, which the caller detects because the file does not exist.
	 */
	private void saveBitmap(Bitmap bitmap, String saveDir) throws IOException {
		// Open the stream and write the image
		ParcelFileDescriptor fd = null;
		try {
			fd = ParcelFileDescriptor.open(new File(saveDir),
					ParcelFileDescriptor.MODE_READ_WRITE
							| ParcelFileDescriptor.MODE_CREATE);
		} catch (FileNotFoundException e) {
			Log.w(TAG, "Error setting wallpaper", e);
		}
		if (fd != null) {
			FileOutputStream fos = null;
			try {
				fos = new ParcelFileDescriptor.AutoCloseOutputStream(fd);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			} finally {
				if (fos != null) {
					fos.close();
				}
			}
		}
	}

	/**
	 * Inserts the form as a local row first, then uploads on a worker thread; the worker's result
	 * reaches the handler, which writes the final state back to the same row through mInsertUri.
	 */
	private void saveFeedback() {
		mSendBackValue = 0;
		String imagePaths = "";
		String thumbnailPaths = "";
		// Builds "$"-terminated lists and stops at the first slot missing an image or thumbnail;
		// e.g. slots a, b and an empty one give "a$b$".
		for (int i = 0; i < mImageFilePaths.length && i < mThumbnailPaths.length; i++) {
			if (mImageFilePaths[i].equals("") || mThumbnailPaths[i].equals("")) {
				break;
			}
			imagePaths += mImageFilePaths[i] + "$";
			thumbnailPaths += mThumbnailPaths[i] + "$";
		}

		ContentValues c = new ContentValues();

		c.put("account_id", UserInfo.getInstance().mUserId);
		c.put("info_type", mFeedbackTypeId);
		c.put("info_tag", mFeedbackTagId);
		c.put("phone_id", mPhoneTypeId);
		c.put("phone_name", mPhoneTypeET.getText().toString());
		c.put("version", mVirsionET.getText().toString());
		c.put("contact", mContactET.getText().toString());
		c.put("content", mDiscriptionET.getText().toString());
		c.put("attac_path", imagePaths);
		c.put("send_state", mSendState);
		c.put("send_time", System.currentTimeMillis());
		c.put("thumb_path", thumbnailPaths);
		c.put("send_log", (mLogCheck.isChecked())?1:0);

		// The row is inserted with send_state 0, the value onClick set before calling here.
		mInsertUri = getContentResolver().insert(
				Telepath.FEEDBACK_INFO_CONTENT_URI, c);

		Log.i(TAG, "saveFeedback() insert:  ACCOUNT_ID = " + UserInfo.getInstance().mUserId);

		// Reads the form widgets and slot arrays from this worker thread; any exception, including
		// a failed upload, is reported as SEND_FAIL.
		Thread sendThread = new Thread() {
			@Override
			public void run() {
				try {
					Log.i(TAG, "sendThread Start");
					List<File> attachments = new ArrayList<File>();
					for (int i = 0; i < mImageFilePaths.length; i++) {
						if (!mImageFilePaths[i].isEmpty()) {
							File image = new File(mImageFilePaths[i]);
							attachments.add(image);
						}
					}
					
					// When the log box is ticked, CommonUtil is asked to gather and compress the
					// system log, and the fixed log.zip path is added after the pictures.
					if(mLogCheck.isChecked()) {
						CommonUtil.getSystemLogAndCompressor();
						File logFile = new File("/data/data/com.obtatec.telepath/zip/log.zip");
						attachments.add(logFile);
					} 
						
					Feedback feedback = new Feedback();
					feedback.setType(mFeedbackTypeId);
					feedback.setTag(mFeedbackTagId);
					feedback.setModel(mPhoneTypeId);
					feedback.setDescription(mDiscriptionET.getText().toString());
					feedback.setVersion(mVirsionET.getText().toString());
					feedback.setAttachments(attachments);
					feedback.setContact(mContactET.getText().toString());

					// The returned value is kept as mSendBackValue so the success handler can save
					// it as the row's global_id.
					mSendBackValue = RemoteInvoker.saveFeedback(
							CommonUtil.isTestEnv(),
							CommonUtil.getAppToken(UserInfo.getInstance().mUserId),
							feedback);
					Log.i(TAG, "sendThread   success");

					mHandler.sendEmptyMessage(SEND_SUCCESS);
				} catch (Exception e) {
					Log.i(TAG, "Exception: sendThread send fail");
					mHandler.sendEmptyMessage(SEND_FAIL);
					e.printStackTrace();
				}
			}

		};

		// With no active network the thread is never started and the row is marked failed through
		// NO_NETWORK; otherwise SENDING locks the form first.
		if (!CommonUtil.hasActiveNetwork(mContext)) {
			mHandler.sendEmptyMessage(NO_NETWORK);
		} else {
			mHandler.sendEmptyMessage(SENDING);
			Log.i(TAG, "sendThread   sending");
			sendThread.start();
		}
	}

	/**
	 * Takes the second path segment of mInsertUri as the row id, so a Uri whose path is
	 * /feedback/42 gives 42, then saves global_id, the current send state and a new send time on
	 * that row.
	 */
	private void updateAfterSended() {
		if (mInsertUri != null) {
			long rowId = Long.parseLong(mInsertUri.getPathSegments().get(1));

			ContentValues c = new ContentValues();
			c.put("global_id", mSendBackValue);
			c.put("send_state", mSendState);
			c.put("send_time", System.currentTimeMillis());

			getContentResolver().update(Telepath.FEEDBACK_INFO_CONTENT_URI, c,
					"_id=" + rowId, null);
		}
	}

	/**
	 * Resets the form after a send ends; slot 0 goes back to the add button and slots 1 and 2 are
	 * hidden, matching a form with no pictures.
	 */
	private void clearUpItems() {
		mFeedbackType.setText("");
		mContactET.setText("");
		mDiscriptionET.setText("");

		mFeedbackTypeId = DEFAULT_TYPE_ID;
		
		int i;
		for (i = 0; i < mImageFilePaths.length
				&& i < mThumbnailPaths.length; i++) {
			mImageFilePaths[i] = "";
			
			mThumbnailPaths[i] = "";
			mAttachSize[i] = 0;
		}

		for (i = 0; i < mAddPictureIV.length; i++) {
			mAddPictureIV[i]
					.setImageResource(R.drawable.gn_attachment_add_bg);
			mAddPictureIV[i].setScaleType(ImageView.ScaleType.CENTER);
			if (i > 0) {
				mAddPictureIV[i].setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Deletes image files only under /data, which covers camera captures in IMGAGE_DIR, and always
	 * deletes thumbnails; the path arrays are left unchanged, so callers clear them afterward.
	 */
	private void deleteAttachFiles() {
		for (int i = 0; i < mImageFilePaths.length
				&& i < mThumbnailPaths.length; i++) {
			if (mImageFilePaths[i].startsWith("/data")) {
				File imageFile = new File(mImageFilePaths[i]);
				if (imageFile.exists()) {
					imageFile.delete();
				}
			}

			File thumbFile = new File(mThumbnailPaths[i]);
			if (thumbFile.exists()) {
				thumbFile.delete();
			}
		}
	}
	
	/**
	 * Same rule as deleteAttachFiles for the single slot in mImageIndex; the slot entries
	 * themselves are not cleared here.
	 */
	private void deleteAttachFile() {
		if (mImageFilePaths[mImageIndex].startsWith("/data")) {
			File imageFile = new File(mImageFilePaths[mImageIndex]);
			if (imageFile.exists()) {
				imageFile.delete();
			}
		}

		File thumbFile = new File(mThumbnailPaths[mImageIndex]);
		if (thumbFile.exists()) {
			thumbFile.delete();
		}
	}

	/**
	 * Removes the picture in mImageIndex by moving later slots down one and clearing the last,
	 * then redraws the slots; e.g. [a, b, c] with index 0 becomes [b, c, ""].
	 */
	private void deleteAttachPicture() {
		deleteAttachFile();
		
		int i, j;
		// When i reaches the last slot, j equals the array length, so the last slot is cleared
		// instead of read past the end.
		for (i = mImageIndex; i < mImageFilePaths.length
				&& i < mThumbnailPaths.length; i++) {
			j = i + 1;
			if (j != mImageFilePaths.length) {
				mImageFilePaths[i] = mImageFilePaths[j];
				mThumbnailPaths[i] = mThumbnailPaths[j];
				mAttachSize[i] = mAttachSize[j];
			} else {
				mImageFilePaths[i] = "";
				mThumbnailPaths[i] = "";
				mAttachSize[i] = 0;
			}
		}	
		// The first empty slot becomes the add button and later empty slots are hidden; filled
		// slots are redrawn from their saved thumbnail files.
		boolean flag = false;
		for (i = 0; i < mImageFilePaths.length; i++) {
			if (mImageFilePaths[i].isEmpty() && !flag) {
				mAddPictureIV[i].setImageResource(R.drawable.gn_attachment_add_bg);
				mAddPictureIV[i].setScaleType(ImageView.ScaleType.CENTER);
				flag = true;
			} else if (mImageFilePaths[i].isEmpty()){
				mAddPictureIV[i].setVisibility(View.GONE);
			} else {
				Bitmap bitmap = BitmapFactory.decodeFile(mThumbnailPaths[i]);
				mAddPictureIV[i].setImageBitmap(bitmap);
			}	
		}
	}

	/**
	 * Routes clicks from the action bar and the form; any view without its own case hides all
	 * three slot toolbars.
	 */
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.backbtn:
			finish();
			break;
		case R.id.feedback_typeSP:
			if (CommonUtil.isCommonUI2()) {
				createSpinnerDialog();
			} else {
				intent.putExtra("spinnerId", 142);
				intent.putExtra("entryId", R.array.feedback_type_user_array);
				intent.setClass(FeedbackManagerActivity.this,SpinnerListChooseDialog.class);
				startActivityForResult(intent, 142);	
			}		
			break;
		case R.id.phone_typeET:
			if (mWaitingDialog != null) {
				mWaitingDialog.show();
			}
			// Fetches device models with a waiting dialog open; each model becomes a single-entry
			// map from id to name, and the list is assigned to the field before GET_MODELS_SUCCESS
			// is posted because the handler reads it from there.
			Thread getPhoneType = new Thread() {
				@Override
				public void run() {
					try {
						listModelItem = new ArrayList<HashMap<Integer, String>>();

						WrapVersionData<List<DeviceModel>> deviceModelData = RemoteInvoker
								.getDeviceModels(CommonUtil.isTestEnv(), 0);
						List<DeviceModel> deviceModels = deviceModelData
								.getData();

						for (DeviceModel deviceModel : deviceModels) {
							HashMap<Integer, String> hm = new HashMap<Integer, String>();
							hm.put(deviceModel.getId(), deviceModel.getName());
							listModelItem.add(hm);
						}

						Log.i(TAG, "listImageItem = "
								+ String.valueOf(listModelItem));
						mHandler.sendEmptyMessage(GET_MODELS_SUCCESS);
					} catch (Exception e) {
						Log.i(TAG, "Exception: getPhoneType");
						mHandler.sendEmptyMessage(GET_MODELS_FAIL);
						e.printStackTrace();
					}
				}
			};

			getPhoneType.start();

			break;
		// A slot click first fixes mImageIndex; an empty slot opens the camera/album chooser, and
		// a filled one shows that slot's toolbar, which hides after 2000 ms.
		case R.id.add_pictureIV:
			mImageIndex = 0;
			if (mImageFilePaths[mImageIndex].isEmpty()) {
				mAddPictureDialog.show();
			} else {
				mImageViewToolbar1.show();
				mHandler.sendEmptyMessageDelayed(MESSAGE_HIDE_VIEW,
						HIDE_VIEW_DELAY_TIME);
			}
			break;

		case R.id.add_pictureIV2:
			mImageIndex = 1;
			if (mImageFilePaths[mImageIndex].isEmpty()) {
				mAddPictureDialog.show();
			} else {
				mImageViewToolbar2.show();
				mHandler.sendEmptyMessageDelayed(MESSAGE_HIDE_VIEW,
						HIDE_VIEW_DELAY_TIME);
			}
			break;

		case R.id.add_pictureIV3:
			mImageIndex = 2;
			if (mImageFilePaths[mImageIndex].isEmpty()) {
				mAddPictureDialog.show();
			} else {
				mImageViewToolbar3.show();
				mHandler.sendEmptyMessageDelayed(MESSAGE_HIDE_VIEW,
						HIDE_VIEW_DELAY_TIME);
			}
			break;
		// The send state becomes 0 before saveFeedback so the inserted row records it and
		// onBackPressed blocks leaving while the upload runs.
		case R.id.send:
			if (checkItemEmpty()) {
				mSendState = 0;
				saveFeedback();
			}
			break;
		case R.id.record:
			goToHistoryRecord();			
			break;
		default:
			mImageViewToolbar1.hide();
			mImageViewToolbar2.hide();
			mImageViewToolbar3.hide();
			break;
		}
	}
	
	/**
	 * CommonUI2 version of the type chooser; it applies the same id mapping and log-box rule as
	 * result code 142 in onActivityResult.
	 */
	private void createSpinnerDialog() {	
		ArrayList<String> arrayList = new ArrayList<String>(Arrays
                .asList(getResources().getStringArray(
                        R.array.feedback_type_user_array)));
		
		final String[] spinnerStrArray = arrayList.toArray(new String[0]);
		
		mBuilder = new AlertDialog.Builder(mContext)
				.setTitle(getResources().getString(R.string.option))
				.setItems(spinnerStrArray,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// which is the position in R.array.feedback_type_user_array and
							// indexes both id arrays, so all three arrays must keep the same
							// order.
							mFeedbackTypeId = mFeedbackTypeIdArray[which];
							mFeedbackTagId = mFeedbackTagIdArray[which];
							mFeedbackType.setText(spinnerStrArray[which]);
							if(mFeedbackTypeId == IMPROVE_SUGGESTIONS) {
								mLogCheck.setChecked(false);
								mLogCheck.setClickable(false);
								mLogAlert.setTextColor(Color.GRAY);
							} else {
								mLogCheck.setChecked(true);
								mLogCheck.setClickable(true);
								mLogAlert.setTextColor(Color.DKGRAY);
							}
						}
					});
		mBuilder.create().show();
	}

	/**
	 * Returns the installed versionName prefixed with "" (so a null name gives "null"), or the
	 * versionCode argument when the package cannot be found; the update dialog passes "0".
	 */
	public String getVersionName(Context context, String versionCode) {
		Log.v("version", versionCode);
		String versionName = "" + versionCode;
		try {
			// ---get the package info---
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(
					context.getPackageName(), 0);
			versionName = "" + pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return versionName;
		}
		return versionName;
	}

	private void clearEditTextFocus() {
		mDiscriptionET.clearFocus();
		mContactET.clearFocus();
	}

	/**
	 * Requires a chosen type and a non-blank description, checked in that order; only the first
	 * missing one gets a toast.
	 */
	private boolean checkItemEmpty() {
		boolean pass = false;
		if ("".equals(mFeedbackType.getText().toString().trim())) {
			Toast.makeText(
					mContext,
					mContext.getString(R.string.toast_choose_feedback_type),
					Toast.LENGTH_SHORT).show();
		} else if ("".equals(mDiscriptionET.getText().toString().trim())) {
			Toast.makeText(mContext,
					mContext.getString(R.string.toast_intpu_discription),
					Toast.LENGTH_SHORT).show();
		} else {
			pass = true;
		}
		return pass;
	}

	/**
	 * Locks every input and the navigation buttons during an upload; removeSendingState undoes
	 * each change in the same order.
	 */
	private void setSendingState() {
		mSendPB.setVisibility(View.VISIBLE);
		mSendBtn.setText(R.string.sending);
		mSendBtn.setEnabled(false);

		mFeedbackType.setEnabled(false);
		mContactET.setEnabled(false);
		mDiscriptionET.setEnabled(false);
		for (int i = 0; i < mAddPictureIV.length; i++) {
			mAddPictureIV[i].setEnabled(false);
		}
		mRecord.setEnabled(false);
		mBackBtn.setEnabled(false);
		mLogCheck.setEnabled(false);
	}

	private void removeSendingState() {
		mSendPB.setVisibility(View.GONE);
		mSendBtn.setText(R.string.send);
		mSendBtn.setEnabled(true);

		mFeedbackType.setEnabled(true);
		mContactET.setEnabled(true);
		mDiscriptionET.setEnabled(true);
		for (int i = 0; i < mAddPictureIV.length; i++) {
			mAddPictureIV[i].setEnabled(true);
		}
		mRecord.setEnabled(true);
		mBackBtn.setEnabled(true);
		mLogCheck.setEnabled(true);
	}

	/**
	 * Gathers global_id and reply_version for the user's local rows, skipping rows whose global_id
	 * is 0 (never sent), and asks the server for newer replies on a worker thread.
	 */
	private void getFeedbackReplyList() {
		// 1. 获取本地数据
		mFeedbackList = CommonUtil.getFeedbackList(this,
				UserInfo.getInstance().mUserId);

		mIdentityVersionComb = new IdentityVersionComb();
		// The values are read as strings and parsed, so a missing key or a non-number throws here
		// on the calling thread.
		for (Map<String, Object> map : mFeedbackList) {
			int global_id = Integer.parseInt(map.get("global_id").toString());
			int reply_version = Integer.parseInt(map.get("reply_version").toString());
			if (global_id != 0) {
				mIdentityVersionComb.add(global_id, reply_version);
			}
			Log.i("ReplyLog", "mIdentityVersionComb = " + mIdentityVersionComb);
		}

		Thread getFeedbackReplyThread = new Thread() {
			@Override
			public void run() {
				try {
					// The list travels in the message, so a later fetch cannot replace it while
					// the handler saves it.
					List<FeedbackReply> replies = RemoteInvoker.getFeedbackReplies(
							CommonUtil.isTestEnv(),
							CommonUtil.getAppToken(UserInfo.getInstance().mUserId),
							mIdentityVersionComb);

					if (replies != null) {
						Log.i("ReplyLog",
								"getFeedbackReplyList success   mFeedbackReplyLise.size = "
										+ replies.size());
					} else {
						Log.i("ReplyLog",
								"getFeedbackReplyList success   mFeedbackReplyList = "
										+ replies);
					}

					mHandler.sendMessage(mHandler.obtainMessage(GET_REPLY_SUCCESS, replies));
				} catch (RemoteException e) {
					// RemoteException code 1000 is treated as "no update" and any other code as
					// failure; only RemoteException is caught here.
					if (e.getErrorCode() == RemoteException.INVALID_RECEIVE_DATA) {
						Log.i("ReplyLog", "getFeedbackReplyList no update");
						mHandler.sendEmptyMessage(NO_REPLY_UPDATE);
					} else {
						Log.i("ReplyLog", "getFeedbackReplyList fail!!!!!!");
						mHandler.sendEmptyMessage(GET_REPLY_FAIL);
					}
					return;
				}
			}
		};

		getFeedbackReplyThread.start();
	}
	
	// 接收网络连接状态是否改变广播
	BroadcastReceiver connectionReceiver = new BroadcastReceiver() {  
	    // Fetches replies whenever the mobile or Wi-Fi network reports connected.
	    @Override  
	    public void onReceive(Context context, Intent intent) {  
	        ConnectivityManager connectMgr = (ConnectivityManager)  
	                getSystemService(Context.CONNECTIVITY_SERVICE);  
	        NetworkInfo mobNetInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);  
	        NetworkInfo wifiNetInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);  
	        if ((mobNetInfo != null && mobNetInfo.isConnected())
	                || (wifiNetInfo != null && wifiNetInfo.isConnected())) {  
	            // 网络连接成功，抓取反馈回复
	        	getFeedbackReplyList();
	        }
	    }  
	};

	// 将新回复的数据存储至本地数据库中，并更新对应反馈的回复条数和版本号
	private void saveFeedbackReply() {
		// For each feedback item, its existing reply rows are deleted before all replies are
		// inserted again, so fetching the same replies twice does not duplicate them.
		if (!mFeedbackReplyList.isEmpty()) {
			for (int i = 0; i < mFeedbackReplyList.size(); i++) {
				FeedbackReply feedbackReply = mFeedbackReplyList.get(i);
				List<FeedbackReply.ReplyContent> replyContentList = feedbackReply
						.getReplies();
				String sql = "global_id" + "="
						+ "'" + feedbackReply.getFeedbackId() + "'";
				getContentResolver().delete(
						Telepath.REPLY_INFO_CONTENT_URI, sql,
						null);
				for (int j = 0; j < replyContentList.size(); j++) {
					FeedbackReply.ReplyContent replyContent = replyContentList.get(j);

					ContentValues c = new ContentValues();
					c.put("global_id", feedbackReply
							.getFeedbackId());
					c.put("index_id", replyContent.getId());
					c.put("content", replyContent.getText());
					c.put("reply_time", replyContent.getReplyTime()
							.getTime());
					getContentResolver().insert(
							Telepath.REPLY_INFO_CONTENT_URI, c);
					Log.i("ReplyLog", "insert reply: global_id = "
							+ feedbackReply.getFeedbackId() + " index = "
							+ replyContent.getId() + " content = "
							+ replyContent.getText());
				}

				// 将对应版本号设定为新的版本号和对应的回复条数
				ContentValues c = new ContentValues();
				c.put("reply_count", replyContentList.size());
				c.put("have_read", 1);
				c.put("new_reply_version", Long.valueOf(feedbackReply.getVersion()));
				getContentResolver().update(
						Telepath.FEEDBACK_INFO_CONTENT_URI,
						c,
						"global_id" + "="
								+ feedbackReply.getFeedbackId(), null);

				Log.i("ReplyLog",
						"update feedback: global_id = "
								+ feedbackReply.getFeedbackId()
								+ " reply count = " + replyContentList.size());
			}
		}
	}

	// whether the inserted feedback row still exists in the local database
	public boolean checkFeedback() {
		// Returns false when nothing has been inserted, and also when the query throws, since the
		// catch leaves success at false.
		boolean success = false;
		if (mInsertUri == null) {
			return success;
		}

		long rowId = Long.parseLong(mInsertUri.getPathSegments().get(1));
		String where = "_id=" + rowId;

		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(
					Telepath.FEEDBACK_INFO_CONTENT_URI, null, where,
					null, null);

			if (cursor != null && cursor.getCount() > 0) {
				success = true;
			} else {
				success = false;
			}
		} catch (Exception e) {

		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return success;
	}

	/**
	 * Starts the history screen without finishing this one, so the send-fail and no-network paths
	 * leave this form open beneath it.
	 */
	private void goToHistoryRecord() {
		Intent intent = new Intent();
		intent.setClass(mContext, HistoryRecordActivity.class);
		mContext.startActivity(intent);
	}
	
	/**
	 * Replaces this instance with a fresh one; finish() runs first, so onDestroy of the old
	 * instance unregisters its receiver and deletes its attachment files.
	 */
	private void refresh() {
		finish();
		Intent intent = new Intent(FeedbackManagerActivity.this,
				FeedbackManagerActivity.class);
		intent.putExtra("refreshed", true);
		startActivity(intent);
	}
	
	private class RecordViewListener implements View.OnClickListener {
			@Override
			public void onClick(View v) {
				goToHistoryRecord();
			}			
	}

	/**
	 * Calls CheckInputItems after each edit so the Send button follows whether the description is
	 * empty.
	 */
	class Watcher implements TextWatcher {
		@Override
		public void afterTextChanged(Editable s) {
			CheckInputItems();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}
}
