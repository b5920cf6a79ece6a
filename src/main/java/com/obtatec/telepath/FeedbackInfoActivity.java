/*
 * Shows one stored feedback record (time, text and up to three thumbnails) and lets the user send
 * it again from the menu. The menu action checks the network, shows a waiting dialog that cannot
 * be cancelled, and starts a worker thread. That thread builds a Feedback from the base activity's
 * getters, adds the image files and an optional log archive, and passes it to RemoteInvoker. The
 * thread reports back only through mHandler messages, so the database update, file cleanup, dialog
 * dismissal and toast all run on the main thread.
 */
package com.obtatec.telepath;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatec.telepath.remote.RemoteInvoker;
import com.obtatec.telepath.remote.vo.Feedback;
import com.obtatec.telepath.util.CommonUtil;
import com.obtatec.telepath.vos.UserInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

// 反馈信息
public class FeedbackInfoActivity extends FeedbackBaseActivity {
    private static final String TAG = "FeedbackInfoActivity";
    private TextView mTime, mContent, mHolderAttach;
    private ImageView[] mHolderPicture = new ImageView[3];

    /**
     * Set by mHandler just before updateAfterSended writes it to the send_state column: 1 after
     * success, -1 after failure.
     */
    private int mSendState;                                         // 发送结果标志位

    /**
     * Holds the value returned by RemoteInvoker.saveFeedback and is stored as global_id in both
     * outcomes. It is assigned only when saveFeedback returns normally.
     */
    private int mSendBackValue;                                     // 发送后服务器返回值
    /**
     * Assigned on the worker thread from getmId() and later used as the _id in the row update.
     */
    private int mRecordItemId;                                      // 反馈记录项ID

    private ProgressDialog mWaitingDialog;
    private static final int SEND_SUCCESS = 21;
    private static final int SEND_FAIL = 22;

    /**
     * Created during field initialisation, so it is bound to the main thread's looper and its
     * messages may touch views.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // On success the row is updated first, then the attachment files are deleted, and
                // then the screen is closed.
                case SEND_SUCCESS:                                  // 发送成功
                    mSendState = 1;                                 // 1:发送成功 ,-1:发送失败
                    updateAfterSended(mRecordItemId);               // 修改记录项状态信息
                    deleteAttachFiles();                            // 删除附件文件
                    if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
                        mWaitingDialog.dismiss();
                    }
                    Toast.makeText(FeedbackInfoActivity.this, getString(R.string.send_success), Toast.LENGTH_LONG).show();
                    finish();
                    break;
                // On failure the files stay and the activity stays open, so the user can send
                // again.
                case SEND_FAIL:                                     // 发送失败
                    mSendState = -1;                                // 1:发送成功 ,-1:发送失败
                    updateAfterSended(mRecordItemId);               // 修改记录项状态信息
                    if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
                        mWaitingDialog.dismiss();
                    }
                    Toast.makeText(FeedbackInfoActivity.this, getString(R.string.send_fail), Toast.LENGTH_LONG).show();
                    break;
            }
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.FeedbackInfoTheme);
        setContentView(R.layout.feedbackinfo_resend);
        getData();
        initActionbar();
        initView();
        initData();
    }

    private void initData() {
        mTime.setText(CommonUtil.formatTime(this, getFeedbackTime()));
        mContent.setText(getFeedbackContent());
        // The attachment section is shown only when getHasAttach() is non-empty.
        if(!getHasAttach().isEmpty()){
            mHolderAttach.setVisibility(View.VISIBLE);
            // The loop stops at the shortest of three arrays. With 5 image paths and 2 thumbnails,
            // only slots 0 and 1 are filled. Slots it never reaches keep their layout visibility.
            for (int i = 0; i < getImagePaths().length && i < mHolderPicture.length && i < getThumbnailPaths().length; i++) {
                // The small thumbnail file is decoded rather than the full image. A thumbnail that
                // fails to decode hides its slot.
                Bitmap decodeBitmap = BitmapFactory.decodeFile(getThumbnailPaths()[i]);
                if (decodeBitmap != null) {
                    mHolderPicture[i].setVisibility(View.VISIBLE);
                    mHolderPicture[i].setImageBitmap(decodeBitmap);
                } else {
                    mHolderPicture[i].setVisibility(View.GONE);
                }
            }
        }
    }

    private void initView() {
        mTime = (TextView) findViewById(R.id.time);
        mContent = (TextView) findViewById(R.id.content);
        mHolderAttach = (TextView) findViewById(R.id.attach);
        mHolderPicture[0] = (ImageView) findViewById(R.id.attach_picture);
        mHolderPicture[1] = (ImageView) findViewById(R.id.attach_picture2);
        mHolderPicture[2] = (ImageView) findViewById(R.id.attach_picture3);

        // Built once and reused for every send. Because it cannot be cancelled, only mHandler
        // dismisses it.
        mWaitingDialog = new ProgressDialog(this);
        mWaitingDialog.setCancelable(false);
        mWaitingDialog.setMessage(getString(R.string.wating));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.feedbackinfo_resend_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_delete: {
                // The network check comes before the dialog, so nothing is shown and no thread
                // starts while offline.
                if (!CommonUtil.hasActiveNetwork(this)) {
                    Toast.makeText(this, getString(R.string.no_network_message),
                            Toast.LENGTH_SHORT).show();
                } else {
                    if (mWaitingDialog != null) {
                        mWaitingDialog.show();
                    }
                    sendFeedback();
                }
            }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void sendFeedback() {
        // Blocking network and file work runs off the main thread. Its only link back to the UI is
        // the two handler messages.
        Thread sendThread = new Thread() {
            @Override
            public void run() {
                try {
                    mRecordItemId = getmId();
                    final List<File> attachments = new ArrayList<File>();
                    // Empty path entries are skipped, so unused picture slots add no attachment.
                    for (int i = 0; i < getImagePaths().length; i++) {
                        if (!getImagePaths()[i].isEmpty()) {
                            File photo = new File(getImagePaths()[i]);
                            attachments.add(photo);
                        }
                    }
                    // When getmSendLog() is 1, the system log is first collected and compressed,
                    // then the archive at the fixed path is attached.
                    if (getmSendLog() == 1) {
                        CommonUtil.getSystemLogAndCompressor();
                        File log = new File("/data/data/com.obtatec.telepath/zip/log.zip");
                        attachments.add(log);
                    }
                    Feedback feedback = new Feedback();
                    feedback.setType(getmFeedbackTypeId());
                    feedback.setModel(getmPhoneId());
                    feedback.setTag(getmFeedbackTagId());
                    feedback.setDescription(getFeedbackContent());
                    feedback.setVersion(getmVersion());
                    feedback.setAttachments(attachments);
                    feedback.setContact(getmContact());
                    // Any exception raised in run, including one from log compression, goes to
                    // SEND_FAIL instead of SEND_SUCCESS.
                    mSendBackValue = RemoteInvoker.saveFeedback(CommonUtil.isTestEnv(), CommonUtil.getAppToken(UserInfo.getInstance().mUserId), feedback);
                    Log.i(TAG, "sendThread   success");
                    mHandler.sendEmptyMessage(FeedbackInfoActivity.SEND_SUCCESS);
                } catch (Exception e) {
                    Log.i(TAG, "Exception: sendThread");
                    mHandler.sendEmptyMessage(FeedbackInfoActivity.SEND_FAIL);
                    e.printStackTrace();
                }
            }
        };
        sendThread.start();
    }

    /**
     * Updates only the row whose _id matches itemId and stamps send_time with the current epoch
     * milliseconds.
     */
    private void updateAfterSended(int itemId) {
        ContentValues cv = new ContentValues();
        cv.put("global_id", mSendBackValue);
        cv.put("send_state", mSendState);
        cv.put("send_time", System.currentTimeMillis());
        getContentResolver().update(Telepath.FEEDBACK_INFO_CONTENT_URI, cv, "_id=" + itemId, null);
    }

    private void deleteAttachFiles() {
        // Both arrays are indexed together, so the loop stops at the shorter one.
        for (int i = 0; i < getImagePaths().length && i < getThumbnailPaths().length; i++) {
            // An image file is deleted only when its path starts with /data. The matching
            // thumbnail is always deleted if it exists.
            if (getImagePaths()[i].startsWith("/data")) {
                File file = new File(getImagePaths()[i]);
                if (file.exists()) {
                    file.delete();
                }
            }
            File file = new File(getThumbnailPaths()[i]);
            if (file.exists()) {
                file.delete();
            }
        }
    }

}
