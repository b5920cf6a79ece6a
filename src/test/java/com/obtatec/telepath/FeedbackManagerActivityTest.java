/*
 * Robolectric tests for FeedbackManagerActivity: filling and sending the feedback form, picture
 * limits and the picture toolbar, the variants chosen by system properties, failure handling, the
 * back prompt, and fetching replies on a connectivity broadcast. open() prepares a signed-in
 * promoter with a salesman row and launches the screen into mScreen, which every helper then acts
 * on. Type and model are picked through a chooser activity handled by Host.choose. Pictures come
 * from an options dialog followed by a faked activity result. Toolbar buttons are reached by
 * reflection into the private popup. After a send, tests check the payload the server received
 * through held(), and the stored row through lastRow(). The system properties are cleared after
 * each test.
 */
package com.obtatec.telepath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obtatec.telepath.toolbar.ImageViewToolbar;
import com.obtatec.telepath.util.CommonUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 2 and 3: sending feedback from FeedbackManagerActivity, and fetching its replies.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedbackManagerActivityTest {

    /**
     * Holds the screen from the latest open(). A second open() in the same test replaces it.
     */
    private FeedbackManagerActivity mScreen;

    @Before
    public void setUp() throws Exception {
        // Only the server is started here. Tests that set a property do so before calling open().
        Host.startServer();
    }

    @After
    public void tearDown() {
        System.clearProperty("telepath.userEdition");
        System.clearProperty("telepath.commonUI2");
    }

    /**
     * Opens the feedback screen for a signed-in promoter who has a salesman row.
     */
    private void open() throws Exception {
        // prepare(true) and addSalesman run before launch, so the screen starts with a signed-in
        // promoter who has a salesman row.
        Host.prepare(true);
        Host.addSalesman();
        mScreen = Host.launch(FeedbackManagerActivity.class, null);
    }

    private View view(int id) {
        return mScreen.findViewById(id);
    }

    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    private void chooseType(int position) throws Exception {
        // Clicking the field starts a chooser activity, and Host.choose picks the item at the
        // given position on mScreen.
        view(R.id.feedback_typeSP).performClick();
        Host.choose(mScreen, Host.nextStarted(1000), position);
    }

    private void chooseModel(int position) throws Exception {
        view(R.id.phone_typeET).performClick();
        Host.choose(mScreen, Host.nextStarted(5000), position);
    }

    /**
     * Clicking an empty slot shows an options dialog. The callers below use item 0 for the camera
     * and item 1 for the gallery.
     */
    private Intent addPicture(int slot, int which) throws Exception {
        view(slot).performClick();
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(options.isShowing());
        shadowOf(options).clickOnItem(which);
        return Host.nextStarted(1000);
    }

    private void pickFromGallery(int slot, File picture) throws Exception {
        Intent pick = addPicture(slot, 1);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Gallery.add supplies the content Uri that the screen receives as the picked picture.
        shadowOf(mScreen).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Gallery.add(picture)));
    }

    private void takePhoto(int slot) throws Exception {
        Intent capture = addPicture(slot, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // A camera result with no output Uri carries its picture as a Bitmap in the "data" extra,
        // which is faked here.
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        shadowOf(mScreen).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", photo));
    }

    /**
     * A real PNG file, padded with zeros to the given size.
     */
    static File picture(long size) throws Exception {
        // createTempFile gives each call its own file name, which the send tests use as the
        // attachment key.
        File file = File.createTempFile("pic", ".png");
        Bitmap bitmap = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (RandomAccessFile padded = new RandomAccessFile(file, "rw")) {
            // max() means padding only ever grows the file. picture(0) keeps the bare PNG, and
            // picture(3000) adds zero bytes after the image data up to 3000 bytes.
            padded.setLength(Math.max(size, padded.length()));
        }
        return file;
    }

    private void pressToolbar(ImageViewToolbar toolbar, int textId) throws Exception {
        // mPopup is private, so reflection is the only way to reach the popup's buttons.
        Field popup = ImageViewToolbar.class.getDeclaredField("mPopup");
        popup.setAccessible(true);
        View content = ((PopupWindow) popup.get(toolbar)).getContentView();
        assertTrue(((PopupWindow) popup.get(toolbar)).isShowing());
        String label = mScreen.getString(textId);
        // Clicks the first button whose text matches the label. If none matches, the test fails
        // with an AssertionError.
        for (int i = 0; i < ((android.view.ViewGroup) content).getChildCount(); i++) {
            Button button = (Button) ((android.view.ViewGroup) content).getChildAt(i);
            if (label.contentEquals(button.getText())) {
                button.performClick();
                Host.idleUntil(() -> true);
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    /**
     * Opens the slot's toolbar, presses replace, picks the gallery item and delivers the given Uri
     * as its result.
     */
    private void replaceFromGallery(int slot, ImageViewToolbar toolbar, Uri picked) throws Exception {
        view(slot).performClick();
        pressToolbar(toolbar, R.string.replace);
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(options.isShowing());
        shadowOf(options).clickOnItem(1);
        shadowOf(mScreen).receiveResult(Host.nextStarted(1000), Activity.RESULT_OK, new Intent().setData(picked));
    }

    private void send() {
        view(R.id.send).performClick();
    }

    private static JSONObject held(String description) {
        // Finds the feedback the server received by its description. A null result means nothing
        // reached the server.
        return Host.held("feedback", "description", description);
    }

    private static JSONObject lastRow() {
        // A null selection returns the last row. The test for required fields reads length 0 as an
        // empty table.
        return Host.row(Telepath.FEEDBACK_INFO_CONTENT_URI, null);
    }

    /**
     * Fills and sends a feedback with a gallery picture and a photo; returns its description.
     */
    private String sendFilledFeedback() throws Exception {
        // Type position 1 is sent as type "1" with tag "2", and model position 1 is sent as "102".
        chooseType(1);
        chooseModel(1);
        type(R.id.versionET, "ROM 2.0");
        type(R.id.phone_numET, "13900000000");
        String description = "屏幕闪烁 " + System.nanoTime();
        type(R.id.descriptionET, description);
        pickFromGallery(R.id.add_pictureIV, picture(2000));
        takePhoto(R.id.add_pictureIV2);
        // The third slot only appears once the first two are filled.
        assertEquals(View.VISIBLE, view(R.id.add_pictureIV3).getVisibility());
        send();
        // Waits until send_state leaves 0, the pending state: 1 means sent and -1 means failed.
        Host.idleUntil(() -> !"0".equals(lastRow().optString("send_state")));
        return description;
    }

    @Test
    public void sendsTheFormWithPicturesAndLogAndClearsIt() throws Exception {
        open();
        String description = sendFilledFeedback();

        JSONObject held = held(description);
        assertEquals("1", held.getString("type"));
        assertEquals("2", held.getString("tag"));
        assertEquals("102", held.getString("model"));
        assertEquals("ROM 2.0", held.getString("version"));
        assertEquals("13900000000", held.getString("contact"));
        // A promoter send carries from "true". The user edition sends "false".
        assertEquals("true", held.getString("from"));
        JSONObject files = held.getJSONObject("files");
        // Three files: the gallery picture, the photo, and log.zip, because the log box stays
        // ticked for this type.
        assertEquals(3, files.length());
        assertTrue(files.has("log.zip"));

        JSONObject row = lastRow();
        assertEquals("1", row.getString("send_state"));
        assertEquals(held.getString("id"), row.getString("global_id"));
        assertEquals(description, row.getString("content"));
        // Two picture paths joined by "$".
        assertEquals(2, row.getString("attac_path").split("\\$").length);
        assertEquals("1", row.getString("send_log"));
        assertEquals(mScreen.getString(R.string.send_success), ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) view(R.id.descriptionET)).getText().toString());
        assertEquals(View.GONE, view(R.id.add_pictureIV2).getVisibility());
    }

    @Test
    public void signedOutTheScreenRestartsOnceAndThenStays() throws Exception {
        Host.assertRestartsOnceSignedOut(FeedbackManagerActivity.class);
    }

    @Test
    public void typeAndDescriptionAreRequired() throws Exception {
        open();
        type(R.id.descriptionET, "没有类型");
        send();
        // The type is checked before the description, so the type toast comes first.
        assertEquals(mScreen.getString(R.string.toast_choose_feedback_type), ShadowToast.getTextOfLatestToast());
        chooseType(0);
        // A description of only spaces counts as empty.
        type(R.id.descriptionET, "   ");
        send();
        assertEquals(mScreen.getString(R.string.toast_intpu_discription), ShadowToast.getTextOfLatestToast());
        assertEquals(0, lastRow().length());
    }

    @Test
    public void picturesOverFiveMegabytesAreRefusedAndTheToolbarReplacesOrDeletes() throws Exception {
        open();
        // A 3 MB picture fits in the first slot. A further 2500 KB is refused, because 3145728 +
        // 2560000 = 5705728 bytes goes over 5 MB (5242880 bytes).
        File big = picture(3 * 1024 * 1024);
        pickFromGallery(R.id.add_pictureIV, big);
        pickFromGallery(R.id.add_pictureIV2, picture(2500 * 1024));
        assertEquals(mScreen.getString(R.string.attach_too_large), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, view(R.id.add_pictureIV3).getVisibility());

        File second = picture(1000);
        File third = picture(1100);
        // Slots two and three take 1000 and 1100 bytes, which keeps the total under 5 MB.
        pickFromGallery(R.id.add_pictureIV2, second);
        pickFromGallery(R.id.add_pictureIV3, third);
        // deleting the first moves the others down
        view(R.id.add_pictureIV).performClick();
        pressToolbar(mScreen.mImageViewToolbar1, R.string.delete);
        // replacing the (new) first puts a new picture in its place
        File replacement = picture(1200);
        replaceFromGallery(R.id.add_pictureIV, mScreen.mImageViewToolbar1, Gallery.add(replacement));
        // a replacement over the limit, or a pick with no file, removes the slot: the rest move down
        takePhoto(R.id.add_pictureIV3);
        // The oversized replacement removes slot two, and the photo moves down. With two pictures
        // left, slot three shows again as an empty add slot.
        replaceFromGallery(R.id.add_pictureIV2, mScreen.mImageViewToolbar2, Gallery.add(picture(5 * 1024 * 1024)));
        assertEquals(mScreen.getString(R.string.attach_too_large), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, view(R.id.add_pictureIV3).getVisibility());
        // A Uri with no file behind it also removes slot two, leaving one picture, so slot three
        // hides.
        replaceFromGallery(R.id.add_pictureIV2, mScreen.mImageViewToolbar2, Uri.parse("content://nothing/1"));
        assertEquals(View.GONE, view(R.id.add_pictureIV3).getVisibility());
        // a picture that can't be shown is still attached
        File undecodable = File.createTempFile("pic", ".png");
        Files.write(undecodable.toPath(), "not a picture".getBytes());
        pickFromGallery(R.id.add_pictureIV2, undecodable);

        // Type 3 unticks the log box, so only the replacement and the undecodable file are sent.
        // The photo was removed above and no log.zip is added.
        chooseType(3);
        String description = "换图 " + System.nanoTime();
        type(R.id.descriptionET, description);
        send();
        Host.idleUntil(() -> "1".equals(lastRow().optString("send_state")));
        JSONObject files = held(description).getJSONObject("files");
        assertEquals(2, files.length());
        assertTrue(files.has(replacement.getName()));
        assertTrue(files.has(undecodable.getName()));
        // Removing an attachment leaves the file it was picked from in place.
        assertTrue(big.exists());
    }

    @Test
    public void typeThreeUnticksAndLocksTheLogBoxInBothChoosers() throws Exception {
        open();
        // Type 3 unticks the log box and makes it unclickable, and type 0 restores both.
        CheckBox log = (CheckBox) view(R.id.log_check);
        chooseType(3);
        assertFalse(log.isChecked());
        assertFalse(log.isClickable());
        chooseType(0);
        assertTrue(log.isChecked());
        assertTrue(log.isClickable());

        // Under commonUI2 the type is chosen in an AlertDialog on the same screen rather than in a
        // chooser activity. The field then shows the chosen entry of feedback_type_user_array.
        System.setProperty("telepath.commonUI2", "true");
        open();
        log = (CheckBox) view(R.id.log_check);
        view(R.id.feedback_typeSP).performClick();
        AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(types).clickOnItem(3);
        assertFalse(log.isChecked());
        assertEquals(mScreen.getResources().getStringArray(R.array.feedback_type_user_array)[3],
                ((EditText) view(R.id.feedback_typeSP)).getText().toString());
    }

    @Test
    public void theUserEditionTakesModelAndVersionFromTheDevice() throws Exception {
        // The user edition fills the model with Build.MODEL, disables the field and hides
        // phone_type. The payload then sends that model with from "false".
        System.setProperty("telepath.userEdition", "true");
        open();
        EditText model = (EditText) view(R.id.phone_typeET);
        assertEquals(Build.MODEL, model.getText().toString());
        assertFalse(model.isEnabled());
        assertEquals(View.GONE, view(R.id.phone_type).getVisibility());
        chooseType(2);
        String description = "发热 " + System.nanoTime();
        type(R.id.descriptionET, description);
        send();
        Host.idleUntil(() -> "1".equals(lastRow().optString("send_state")));
        JSONObject held = held(description);
        assertEquals(Build.MODEL, held.getString("model"));
        assertEquals("false", held.getString("from"));
    }

    @Test
    public void aFailingServerOrNoNetworkMarksTheRowFailedWithNoServerIdAndOpensTheHistory() throws Exception {
        open();
        // The first send succeeds. Its server id is kept so the later reply fetch can be checked
        // against it.
        String sent = String.valueOf(held(sendFilledFeedback()).getInt("id"));
        // Only the next save fails. The new row must end at -1 and the history screen must open.
        Host.failNext("/tlp-api/fb/save.do");
        chooseType(0);
        String failed = "服务器出错 " + System.nanoTime();
        type(R.id.descriptionET, failed);
        send();
        Host.idleUntil(() -> failed.equals(lastRow().optString("content"))
                && "-1".equals(lastRow().optString("send_state")));
        assertEquals(HistoryRecordActivity.class.getName(),
                Host.nextStarted(1000).getComponent().getClassName());
        assertEquals(mScreen.getString(R.string.feedback_send_fail), ShadowToast.getTextOfLatestToast());
        // the earlier send's server id, and so its replies, stay its own
        assertEquals("0", lastRow().getString("global_id"));
        Host.addReply(Integer.parseInt(sent), "已收到");
        // The connectivity broadcast starts a reply fetch. The earlier row gets reply_count 1
        // while the failed row stays at 0.
        mScreen.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idleUntil(() -> "1".equals(Host.row(Telepath.FEEDBACK_INFO_CONTENT_URI, "global_id=?", sent)
                .optString("reply_count")));
        assertEquals("0", lastRow().getString("reply_count"));

        // Offline, the row is stored as failed and the history opens, but the server receives
        // nothing.
        Host.network(false);
        chooseType(0);
        String offline = "没有网络 " + System.nanoTime();
        type(R.id.descriptionET, offline);
        send();
        Host.idleUntil(() -> offline.equals(lastRow().optString("content"))
                && "-1".equals(lastRow().optString("send_state")));
        assertEquals(HistoryRecordActivity.class.getName(),
                Host.nextStarted(1000).getComponent().getClassName());
        assertEquals(null, held(offline));
    }

    @Test
    public void backAsksFirstOnlyWhenADescriptionIsTyped() throws Exception {
        open();
        type(R.id.descriptionET, "写了一半");
        mScreen.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        // A typed description makes back ask with confirm_quit first. Yes then finishes the
        // screen.
        assertEquals(mScreen.getString(R.string.confirm_quit), shadowOf(ask).getMessage().toString());
        assertFalse(mScreen.isFinishing());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idleUntil(() -> mScreen.isFinishing());

        open();
        mScreen.onBackPressed();
        assertTrue(mScreen.isFinishing());
        // With an empty form, back finishes at once with result code 101.
        assertEquals(101, shadowOf(mScreen).getResultCode());
    }

    @Test
    public void aConnectedNetworkFetchesAndStoresTheRepliesOfSentFeedback() throws Exception {
        open();
        String description = sendFilledFeedback();
        int globalId = held(description).getInt("id");
        Host.addReply(globalId, "您好，已转交工程师");
        Host.addReply(globalId, "已在新版本修复");

        // This broadcast makes the screen fetch and store the two server replies for the sent row.
        mScreen.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idleUntil(() -> replies(globalId) == 2);
        JSONObject row = lastRow();
        assertEquals("2", row.getString("reply_count"));
        // have_read 1 marks the row unread, as the history screen expects.
        assertEquals("1", row.getString("have_read"));
        assertNotEquals("0", row.getString("new_reply_version"));
        // The count is per feedback, not per reply: one feedback with two new replies counts 1.
        // The action bar badge shows it.
        assertEquals(1, CommonUtil.mNewReplyCount);
        TextView count = (TextView) mScreen.getActionBar().getCustomView().findViewById(R.id.count);
        assertEquals(View.VISIBLE, count.getVisibility());
        assertEquals("1", count.getText().toString());

        // the same replies again: stored once
        CommonUtil.mNewReplyCount = 0;
        mScreen.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idleUntil(() -> CommonUtil.mNewReplyCount == 1);
        assertEquals(2, replies(globalId));

        // read up to the newest version: nothing new comes, nothing changes
        ContentValues read = new ContentValues();
        // Copying new_reply_version into reply_version marks the row as read up to the newest
        // version, so the next fetch finds nothing new.
        read.put("reply_version", row.getString("new_reply_version"));
        mScreen.getContentResolver().update(Telepath.FEEDBACK_INFO_CONTENT_URI, read,
                "global_id=" + globalId, null);
        CommonUtil.mNewReplyCount = 0;
        mScreen.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // No state changes on this path, so there is nothing to wait for. The sleep gives the
        // fetch time to finish before the asserts.
        Thread.sleep(1500);
        Host.idleUntil(() -> true);
        assertEquals(0, CommonUtil.mNewReplyCount);
        assertEquals(2, replies(globalId));
    }

    /**
     * Counts the reply rows stored for one server id.
     */
    private static int replies(int globalId) {
        return Host.count(Telepath.REPLY_INFO_CONTENT_URI, "global_id=?", String.valueOf(globalId));
    }
}
