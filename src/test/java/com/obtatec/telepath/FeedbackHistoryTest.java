/*
 * Robolectric tests for the feedback history list, the detail screen reached from a failed row,
 * and the reply screen reached from a sent row. setUp seeds two feedback_info rows through the
 * content resolver: a sent one with a server id and two local reply rows, and a failed one whose
 * picture and thumbnail files sit under Host.APP_DIR. Each test launches screens through Host,
 * drives clicks, then reads the rows back with column() to check state, files and toasts. The
 * static CommonUtil.mNewReplyCount is set to 1 before every test, and the telepath.commonUI2
 * property is cleared after each one so a layout switch does not carry into the next test.
 */
package com.obtatec.telepath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.obtatec.telepath.remote.RemoteInvoker;
import com.obtatec.telepath.remote.vo.Feedback;
import com.obtatec.telepath.util.CommonUtil;
import com.obtatec.telepath.vos.UserInfo;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 4, 5 and 6: the feedback history, a feedback's detail with resend, and its replies.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedbackHistoryTest {

    private ContentResolver mResolver;
    /**
     * Server id returned by saveFeedback. It is stored as the sent row's global_id and is the key
     * of that row's reply rows.
     */
    private int mSentGlobalId;
    /**
     * Local _id of the sent row; column() looks rows up by this.
     */
    private long mSentId;
    /**
     * Local _id of the failed row, which has send_state -1 and global_id 0.
     */
    private long mFailedId;
    /**
     * Reassigned in setUp to the copy under APP_DIR/pics. The tests expect a successful resend or
     * a delete to remove that copy.
     */
    private File mPicture;
    private File mThumbnail;

    @Before
    public void setUp() throws Exception {
        // The server is started before saveFeedback below, so the sent row gets an id issued by
        // the server.
        Host.startServer();
        Host.prepare(true);
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The same id is written as account_id by insert and passed to getAppToken, so the seeded
        // rows match the user who is signed in.
        UserInfo.getInstance().mUserId = "10086";
        Feedback feedback = new Feedback();
        feedback.setType(1);
        feedback.setTag(2);
        feedback.setDescription("已发送的反馈");
        mSentGlobalId = RemoteInvoker.saveFeedback(false, CommonUtil.getAppToken("10086"), feedback);
        // This adds the reply on the server side. The local reply rows are written separately
        // below.
        Host.addReply(mSentGlobalId, "第一条回复");
        // rows as FeedbackManagerActivity stores them: a sent one with two replies, unread, and
        // a failed one with a picture and its thumbnail under the app's folder
        mSentId = insert(1, 2, "已发送的反馈", 1, mSentGlobalId, "", "", 2, 1, 5);
        // Index 2 with time 2000 is inserted before index 1 with time 1000. The reply screen test
        // can then only pass if replies are ordered by time rather than by insertion.
        reply(mSentGlobalId, 2, "第二条回复", 2000);
        reply(mSentGlobalId, 1, "第一条回复", 1000);
        // Files.copy does not create parent folders, so both folders must exist first.
        new File(Host.APP_DIR + "/pics").mkdirs();
        new File(Host.APP_DIR + "/thumbs").mkdirs();
        // A 3000-byte PNG, small enough to attach.
        mPicture = FeedbackManagerActivityTest.picture(3000);
        File stored = new File(Host.APP_DIR + "/pics/" + mPicture.getName());
        java.nio.file.Files.copy(mPicture.toPath(), stored.toPath());
        mPicture = stored;
        // nanoTime gives each run its own thumbnail name. Files.copy without REPLACE_EXISTING
        // would fail on a name that already exists.
        mThumbnail = new File(Host.APP_DIR + "/thumbs/" + System.nanoTime());
        java.nio.file.Files.copy(FeedbackManagerActivityTest.picture(0).toPath(), mThumbnail.toPath());
        // Each path ends in "$", the separator that attac_path and thumb_path are split on. The
        // row has state -1, global id 0, no replies and a have_read of 0.
        mFailedId = insert(3, 0, "没发出去的建议 " + System.nanoTime(), -1, 0, mPicture.getPath() + "$",
                mThumbnail.getPath() + "$", 0, 0, 0);
        // The field is static and survives between tests, so it is reset here. One unread sent row
        // corresponds to a count of 1.
        CommonUtil.mNewReplyCount = 1;
    }

    @After
    public void tearDown() {
        System.clearProperty("telepath.commonUI2");
    }

    /**
     * Writes a feedback_info row with fixed phone, version and contact values, and returns the new
     * _id parsed from the Uri the insert returns.
     */
    private long insert(int type, int tag, String content, int state, int globalId, String attach,
            String thumbs, int replyCount, int haveRead, int newReplyVersion) {
        ContentValues c = new ContentValues();
        c.put("account_id", "10086");
        c.put("info_type", type);
        c.put("info_tag", tag);
        c.put("phone_id", "101");
        c.put("version", "1.0");
        c.put("contact", "13900000000");
        c.put("content", content);
        c.put("attac_path", attach);
        c.put("thumb_path", thumbs);
        c.put("send_state", state);
        // A sent row is dated 60 s earlier than a failed one. The failed row therefore sorts
        // newest and sits at list position 0, which row() relies on.
        c.put("send_time", System.currentTimeMillis() - (state == 1 ? 60000 : 0));
        c.put("send_log", 0);
        c.put("global_id", globalId);
        c.put("reply_count", replyCount);
        c.put("have_read", haveRead);
        c.put("new_reply_version", newReplyVersion);
        return ContentUris.parseId(mResolver.insert(Telepath.FEEDBACK_INFO_CONTENT_URI, c));
    }

    private void reply(int globalId, int index, String text, long time) {
        ContentValues c = new ContentValues();
        c.put("global_id", globalId);
        c.put("index_id", index);
        c.put("content", text);
        c.put("reply_time", time);
        mResolver.insert(Telepath.REPLY_INFO_CONTENT_URI, c);
    }

    /**
     * Returns null when the column is missing, through optString's fallback. The delete tests
     * compare with null to see that a row is gone.
     */
    private static String column(long id, String column) {
        return Host.row(Telepath.FEEDBACK_INFO_CONTENT_URI, "_id=" + id).optString(column, null);
    }

    private static ListView list(HistoryRecordActivity history) {
        ListView list = history.findViewById(R.id.history_list);
        // Waits until every adapter item has a child view, so getChildAt can reach both rows. This
        // assumes the whole list fits on screen.
        Host.idleUntil(() -> list.getChildCount() == list.getAdapter().getCount());
        return list;
    }

    /** The row views, newest first: the failed one, then the sent one. */
    private static View row(HistoryRecordActivity history, int position) {
        return list(history).getChildAt(position);
    }

    @Test
    public void historyListsTheRowsAndOpensTheReplyOrTheInfoScreen() throws Exception {
        HistoryRecordActivity history = Host.launch(HistoryRecordActivity.class, null);
        ListView list = list(history);
        assertEquals(2, list.getAdapter().getCount());
        View sent = row(history, 1);
        assertEquals("应用异常", ((TextView) sent.findViewById(R.id.feedback_type)).getText().toString());
        // The reply badge reads as the row's reply_count, 2, followed by the reply_alert text.
        assertEquals("2" + history.getString(R.string.reply_alert),
                ((TextView) sent.findViewById(R.id.reply_alert)).getText().toString());
        // Bold content marks the sent row, whose have_read is 1 (unread).
        assertEquals(Typeface.BOLD, ((TextView) sent.findViewById(R.id.feedback_content)).getTypeface().getStyle());
        assertEquals(View.GONE, sent.findViewById(R.id.send_again).getVisibility());
        View failed = row(history, 0);
        assertEquals("改进建议", ((TextView) failed.findViewById(R.id.feedback_type)).getText().toString());
        assertEquals(View.VISIBLE, failed.findViewById(R.id.send_again).getVisibility());

        // The position is also passed as the item id.
        list.performItemClick(sent, 1, 1);
        Intent reply = Host.nextStarted(1000);
        assertEquals(FeedbackReplyActivity.class.getName(), reply.getComponent().getClassName());
        assertEquals(mSentGlobalId, reply.getIntExtra("feedbackglobalid", 0));
        // The extra carries the row's have_read value, 1 for this unread row.
        assertEquals(1, reply.getIntExtra("haveread", 0));
        list.performItemClick(failed, 0, 0);
        Intent info = Host.nextStarted(1000);
        assertEquals(FeedbackInfoActivity.class.getName(), info.getComponent().getClassName());
        // The detail intent carries the path without its trailing "$" separator.
        assertEquals(mPicture.getPath(), info.getStringArrayExtra("feedbackimagepath")[0]);
    }

    @Test
    public void signedOutTheHistoryRestartsOnceAndThenStays() throws Exception {
        Host.assertRestartsOnceSignedOut(HistoryRecordActivity.class);
    }

    @Test
    public void resendFromTheRowUploadsItOrSaysItFailed() throws Exception {
        HistoryRecordActivity history = Host.launch(HistoryRecordActivity.class, null);
        // The first resend is made to fail. The row must stay at -1 and keep its picture.
        Host.failNext("/tlp-api/fb/save.do");
        row(history, 0).findViewById(R.id.send_again).performClick();
        Host.idleUntil(() -> history.getString(R.string.send_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("-1", column(mFailedId, "send_state"));
        assertTrue(mPicture.exists());

        // With the server working, a resend sets state 1 and a nonzero global id, deletes both
        // files and hides the resend button.
        row(history, 0).findViewById(R.id.send_again).performClick();
        Host.idleUntil(() -> "1".equals(column(mFailedId, "send_state")));
        assertNotEquals("0", column(mFailedId, "global_id"));
        assertFalse(mPicture.exists());
        assertFalse(mThumbnail.exists());
        assertEquals(View.GONE, row(history, 0).findViewById(R.id.send_again).getVisibility());
    }

    @Test
    public void longPressDeletesOneRowWithItsRepliesFilesAndUnreadCount() throws Exception {
        HistoryRecordActivity history = Host.launch(HistoryRecordActivity.class, null);
        ListView list = list(history);
        // The listener is called directly on the sent row (position 1, id 1). Option 0 of the
        // chooser it starts leads to the delete confirmation.
        list.getOnItemLongClickListener().onItemLongClick(list, row(history, 1), 1, 1);
        Host.choose(history, Host.nextStarted(1000), 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(history.getString(R.string.dialog_note_delete), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deleting the unread sent row also removes its reply rows and lowers mNewReplyCount from
        // 1 to 0; one row is left in the list.
        Host.idleUntil(() -> column(mSentId, "_id") == null);
        assertEquals(0, Host.count(Telepath.REPLY_INFO_CONTENT_URI, null));
        assertEquals(0, CommonUtil.mNewReplyCount);
        assertEquals(1, list.getAdapter().getCount());

        // under CommonUI2 the context menu deletes
        System.setProperty("telepath.commonUI2", "true");
        // The property is set before initEnv and before the next launch, so the new history screen
        // uses the context menu path.
        CommonUtil.initEnv();
        history = Host.launch(HistoryRecordActivity.class, null);
        // With the sent row gone, the failed row is now at position 0.
        row(history, 0).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Host.idleUntil(() -> true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idleUntil(() -> column(mFailedId, "_id") == null);
        assertFalse(mPicture.exists());
        assertFalse(mThumbnail.exists());
    }

    @Test
    public void batchDeleteCountsTheTickedRowsAndRemovesThemAll() throws Exception {
        HistoryRecordActivity history = Host.launch(HistoryRecordActivity.class, null);
        ListView list = list(history);
        history.getActionBar().getCustomView().findViewById(R.id.batchdelete).performClick();
        Host.idleUntil(() -> true);
        // The root view of all_check is searched, because the batch bar's title and checkbox are
        // found from there rather than through the list.
        View bar = history.getWindow().getDecorView().findViewById(R.id.all_check).getRootView();
        TextView title = bar.findViewById(R.id.title);
        assertEquals("已选择0项", title.getText().toString());

        // In batch mode a row click ticks its box instead of opening a screen, so the title counts
        // 1.
        list.performItemClick(row(history, 1), 1, 1);
        Host.idleUntil(() -> ((CheckBox) row(history, 1).findViewById(R.id.checkBox)).isChecked());
        assertEquals("已选择1项", title.getText().toString());
        CheckBox all = bar.findViewById(R.id.all_check);
        // Ticking all_check selects both rows at once, which brings the count to 2.
        all.setChecked(true);
        assertEquals("已选择2项", title.getText().toString());

        history.getWindow().getDecorView().findViewById(R.id.menu_delete).performClick();
        Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idleUntil(() -> Host.count(Telepath.FEEDBACK_INFO_CONTENT_URI, null) == 0);
        assertEquals(0, list.getAdapter().getCount());
        // The unread sent row was among those deleted, so the count drops from 1 to 0.
        assertEquals(0, CommonUtil.mNewReplyCount);
        // Batch delete is disabled once the list is empty.
        assertFalse(history.getActionBar().getCustomView().findViewById(R.id.batchdelete).isEnabled());
    }

    /**
     * Opens the history, clicks the row for the given id (failed at 0, sent at 1) and returns the
     * intent it started. The callers launch that intent as the detail or reply screen.
     */
    private Intent opened(long id) throws Exception {
        HistoryRecordActivity history = Host.launch(HistoryRecordActivity.class, null);
        int position = id == mFailedId ? 0 : 1;
        list(history).performItemClick(row(history, position), position, position);
        return Host.nextStarted(1000);
    }

    @Test
    public void detailShowsTheRecordAndItsMenuResendsIt() throws Exception {
        FeedbackInfoActivity info = Host.launch(FeedbackInfoActivity.class, opened(mFailedId));
        assertEquals(column(mFailedId, "content"),
                ((TextView) info.findViewById(R.id.content)).getText().toString());
        assertEquals(CommonUtil.formatTime(info, Long.valueOf(column(mFailedId, "send_time"))),
                ((TextView) info.findViewById(R.id.time)).getText().toString());
        // The failed row has a single attachment, so only the first picture view shows.
        assertEquals(View.VISIBLE, info.findViewById(R.id.attach_picture).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.attach_picture2).getVisibility());

        // The menu item with id menu_delete is the resend action on this screen. On success the
        // screen finishes and the row gets state 1 and a server id.
        shadowOf(info).clickMenuItem(R.id.menu_delete);
        Host.idleUntil(info::isFinishing);
        assertEquals("1", column(mFailedId, "send_state"));
        assertNotEquals("0", column(mFailedId, "global_id"));
        assertFalse(mPicture.exists());
        assertEquals(info.getString(R.string.send_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void detailResendFailureSaysSoAndNoNetworkSendsNothing() throws Exception {
        FeedbackInfoActivity info = Host.launch(FeedbackInfoActivity.class, opened(mFailedId));
        // On failure the screen stays open, the row stays at -1 and the picture is kept.
        Host.failNext("/tlp-api/fb/save.do");
        shadowOf(info).clickMenuItem(R.id.menu_delete);
        Host.idleUntil(() -> info.getString(R.string.send_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("-1", column(mFailedId, "send_state"));
        assertFalse(info.isFinishing());
        assertTrue(mPicture.exists());

        // With no network, a resend only shows no_network_message, and no dialog is left showing.
        Host.network(false);
        ShadowToast.reset();
        shadowOf(info).clickMenuItem(R.id.menu_delete);
        Host.idleUntil(() -> true);
        assertEquals(info.getString(R.string.no_network_message), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void repliesShowInTimeOrderAndTheUnreadOneIsMarkedRead() throws Exception {
        FeedbackReplyActivity replies = Host.launch(FeedbackReplyActivity.class, opened(mSentId));
        ListView list = replies.findViewById(R.id.replylist);
        // Three children: the feedback itself first, then its two replies.
        Host.idleUntil(() -> list.getChildCount() == 3);
        assertEquals("已发送的反馈", ((TextView) list.getChildAt(0).findViewById(R.id.content)).getText().toString());
        // The reply with time 1000 comes before the one with time 2000, even though it was
        // inserted second.
        assertEquals("第一条回复", ((TextView) list.getChildAt(1).findViewById(R.id.reply_content)).getText().toString());
        assertEquals("第二条回复", ((TextView) list.getChildAt(2).findViewById(R.id.reply_content)).getText().toString());
        assertEquals(CommonUtil.formatTime(replies, 2000L),
                ((TextView) list.getChildAt(2).findViewById(R.id.reply_time)).getText().toString());
        // Opening the replies marks the row read (have_read 0), copies new_reply_version 5 into
        // reply_version, and lowers the count from 1 to 0.
        assertEquals("0", column(mSentId, "have_read"));
        assertEquals("5", column(mSentId, "reply_version"));
        assertEquals(0, CommonUtil.mNewReplyCount);

        // read again, or unread with the count already at 0: never below 0
        ContentValues unread = new ContentValues();
        unread.put("have_read", 1);
        // have_read is set back to 1 while the count is already 0. Reopening must clear have_read
        // again and leave the count at 0, not -1.
        mResolver.update(Telepath.FEEDBACK_INFO_CONTENT_URI, unread, "_id=" + mSentId, null);
        Host.launch(FeedbackReplyActivity.class, opened(mSentId));
        assertEquals(0, CommonUtil.mNewReplyCount);
        assertEquals("0", column(mSentId, "have_read"));
    }
}
