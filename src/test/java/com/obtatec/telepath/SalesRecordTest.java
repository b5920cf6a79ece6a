package com.obtatec.telepath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 7 and 8: the sales record form and its drafts.
 */
@RunWith(RobolectricTestRunner.class)
public class SalesRecordTest {

    private UserRecordActivity mForm;
    private ContentResolver mResolver;

    @Before
    public void setUp() throws Exception {
        Host.startServer();
        Host.prepare(true);
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The form takes the region from this salesman row; 440305 must appear on every upload.
        ContentValues salesman = new ContentValues();
        salesman.put("account_id", "10086");
        salesman.put("district", 440305);
        mResolver.insert(Telepath.SALEMAN_INFO_CONTENT_URI, salesman);
        mForm = Host.launch(UserRecordActivity.class, null);
    }

    private View view(int id) {
        return mForm.findViewById(id);
    }

    private void choose(int field, int position) throws Exception {
        view(field).performClick();
        // Allows up to five seconds for the chooser screen to be requested.
        Host.choose(mForm, Host.nextStarted(5000), position);
    }

    private String scan() throws Exception {
        view(R.id.record_IMEI_ET).performClick();
        Intent scanner = Host.nextStarted(1000);
        // The IMEI field starts the scanner by this action; the test then answers it as a scanner
        // would.
        assertEquals("gn.com.google.zxing.client.android.SCAN", scanner.getAction());
        // Adds nanoTime modulo 10^8 to 860000000000000, which gives a 15-digit number that changes
        // per call, e.g. 860000012345678.
        String imei = String.valueOf(860000000000000L + System.nanoTime() % 100000000L);
        // The scanner's answer: RESULT_OK with the code under SCAN_RESULT.
        shadowOf(mForm).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", imei));
        return imei;
    }

    /** Model T2 Pro, colour 金色, a scanned IMEI, female, 18～25岁, 个体经营, 品牌. */
    private String fill() throws Exception {
        choose(R.id.record_phonetypeET, 1);
        choose(R.id.record_colorET, 0);
        String imei = scan();
        ((EditText) view(R.id.record_nameET)).setText("李四");
        ((Spinner) view(R.id.record_sexET)).setSelection(1);
        choose(R.id.record_ageET, 1);
        choose(R.id.record_identityET, 2);
        choose(R.id.record_buyreasonET, 0);
        return imei;
    }

    private static JSONObject held(String imei) {
        return Host.held("sales", "imei", imei);
    }

    private static JSONObject lastRow() {
        // With no selection, this is the newest customer row of any account, ordered by _id
        // descending.
        return Host.row(Telepath.CUSTOMER_INFO_CONTENT_URI, null);
    }

    private static int rows() {
        return Host.count(Telepath.CUSTOMER_INFO_CONTENT_URI, null);
    }

    @Test
    public void theFormIsStoredUploadedAndCleared() throws Exception {
        // The form must be listed as a launcher entry of the app's package.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.obtatec.telepath");
        boolean listed = false;
        for (ResolveInfo info : mForm.getPackageManager().queryIntentActivities(launcher, 0)) {
            listed |= UserRecordActivity.class.getName().equals(info.activityInfo.name);
        }
        assertTrue(listed);

        String imei = fill();
        assertTrue(view(R.id.record_send).isEnabled());
        view(R.id.record_send).performClick();
        // The upload runs off the main thread; the row's send_state becomes 1 once it succeeds.
        Host.idleUntil(() -> "1".equals(lastRow().optString("send_state")));

        JSONObject held = held(imei);
        // The chosen rows reach the server as codes, not labels; for example, sex spinner position
        // 1 is sent as gender 2, and the region comes from the salesman row, not from the form.
        assertEquals("102", held.getString("model"));
        assertEquals("3", held.getString("color"));
        assertEquals("2", held.getString("gender"));
        assertEquals("2", held.getString("ageArea"));
        assertEquals("3", held.getString("type"));
        assertEquals("28", held.getString("buyReason"));
        assertEquals("440305", held.getString("region"));
        JSONObject row = lastRow();
        // The local row keeps the id that the server assigned.
        assertEquals(held.getString("id"), row.getString("global_id"));
        assertEquals("T2 Pro", row.getString("phone_name"));
        assertEquals("李四", row.getString("name"));
        // A successful send clears the form, so Send turns off again.
        assertEquals("", ((EditText) view(R.id.record_phonetypeET)).getText().toString());
        assertFalse(view(R.id.record_send).isEnabled());
        assertEquals(mForm.getString(R.string.send_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendIsEnabledOnlyWithTheRequiredFieldsAndTheElseText() throws Exception {
        View send = view(R.id.record_send);
        // Name and IMEI are not needed, but model, colour, age and identity alone still leave Send
        // off without a buy reason.
        assertFalse(send.isEnabled());
        choose(R.id.record_phonetypeET, 0);
        choose(R.id.record_colorET, 1);
        choose(R.id.record_ageET, 0);
        choose(R.id.record_identityET, 0);
        assertFalse(send.isEnabled());
        // Buy reason row 5 shows the free-text field and its star, and Send stays off until that
        // text is filled in.
        choose(R.id.record_buyreasonET, 5);
        assertEquals(View.VISIBLE, view(R.id.record_buyreason_elseET).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.star).getVisibility());
        assertFalse(send.isEnabled());
        ((EditText) view(R.id.record_buyreason_elseET)).setText("送给父母");
        assertTrue(send.isEnabled());

        // another model clears the colour, which is required again
        choose(R.id.record_phonetypeET, 1);
        assertEquals("", ((EditText) view(R.id.record_colorET)).getText().toString());
        assertFalse(send.isEnabled());
        choose(R.id.record_colorET, 2);
        assertTrue(send.isEnabled());
        String imei = scan();
        send.performClick();
        Host.idleUntil(() -> "1".equals(lastRow().optString("send_state")));
        // With a free-text reason, the upload carries buyReasonOth and has no buyReason key.
        assertEquals("送给父母", held(imei).getString("buyReasonOth"));
        assertFalse(held(imei).has("buyReason"));
    }

    @Test
    public void theColourWaitsForAModel() throws Exception {
        view(R.id.record_colorET).performClick();
        assertEquals(mForm.getString(R.string.msg_select_phone_type), ShadowToast.getTextOfLatestToast());
        choose(R.id.record_phonetypeET, 0);
        view(R.id.record_colorET).performClick();
        // Model row 0 offers two colours, handed to the chooser in the entryValue list.
        Intent colours = Host.nextStarted(1000);
        assertEquals(2, colours.getStringArrayListExtra("entryValue").size());
        assertEquals("黑色", colours.getStringArrayListExtra("entryValue").get(0));
    }

    @Test
    public void withoutNetworkTheRecordStaysUnsentAndAFailingServerSaysSo() throws Exception {
        String imei = fill();
        Host.network(false);
        // Offline, the record is still stored with send_state -1, the form is cleared, and nothing
        // reaches the server.
        view(R.id.record_send).performClick();
        Host.idleUntil(() -> true);
        assertEquals("-1", lastRow().optString("send_state"));
        assertEquals(mForm.getString(R.string.send_user_record_no_network), ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) view(R.id.record_IMEI_ET)).getText().toString());
        assertEquals(null, held(imei));

        Host.network(true);
        // The second fill makes a second row; the failed upload leaves it at -1 beside the first.
        fill();
        Host.failNext("/tlp-api/sr/save.do");
        view(R.id.record_send).performClick();
        Host.idleUntil(() -> mForm.getString(R.string.user_record_send_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("-1", lastRow().optString("send_state"));
        assertEquals(2, rows());
    }

    @Test
    public void backAsksFirstAndTheMenuOpensPersonalInfo() throws Exception {
        // Back only asks first; confirming finishes the form with result code 101.
        mForm.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mForm.getString(R.string.confirm_quit), shadowOf(ask).getMessage().toString());
        assertFalse(mForm.isFinishing());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idleUntil(mForm::isFinishing);
        assertEquals(101, shadowOf(mForm).getResultCode());

        // The menu item with id 1 opens the personal info screen.
        shadowOf(mForm).clickMenuItem(1);
        assertEquals(PersionalInfoActivity.class.getName(),
                Host.nextStarted(1000).getComponent().getClassName());
    }

    /** Stores two records without network through the form, then opens the drafts. */
    private DraftActivity drafts() throws Exception {
        // With the network off, each send stores its record as unsent, giving two drafts to list.
        Host.network(false);
        for (int i = 0; i < 2; i++) {
            fill();
            view(R.id.record_send).performClick();
            Host.idleUntil(() -> "-1".equals(lastRow().optString("send_state")));
            Thread.sleep(5);
        }
        view(R.id.record_draft).performClick();
        Intent open = Host.nextStarted(1000);
        Host.network(true);
        return Host.launch(DraftActivity.class, open);
    }

    private static View draftRow(DraftActivity drafts, int position) {
        ListView list = drafts.findViewById(R.id.draft_list);
        // Waits until the list has a child view for every adapter item, so getChildAt finds the
        // row at that position.
        Host.idleUntil(() -> list.getChildCount() == list.getAdapter().getCount());
        return list.getChildAt(position);
    }

    @Test
    public void draftsListTheRecordsAndResendAFailedOne() throws Exception {
        DraftActivity drafts = drafts();
        View row = draftRow(drafts, 0);
        assertEquals("T2 Pro", ((TextView) row.findViewById(R.id.draft_phonetype)).getText().toString());
        assertEquals("金色", ((TextView) row.findViewById(R.id.draft_color)).getText().toString());
        assertEquals(DateFormat.format("yyyy-MM-dd", System.currentTimeMillis()).toString(),
                ((TextView) row.findViewById(R.id.draft_time)).getText().toString());
        // An unsent draft shows its send button.
        assertEquals(View.VISIBLE, row.findViewById(R.id.draft_send).getVisibility());

        // The first resend fails and toasts; the second one succeeds, marks the row sent and hides
        // its button.
        Host.failNext("/tlp-api/sr/save.do");
        row.findViewById(R.id.draft_send).performClick();
        Host.idleUntil(() -> drafts.getString(R.string.send_fail).equals(ShadowToast.getTextOfLatestToast()));
        draftRow(drafts, 0).findViewById(R.id.draft_send).performClick();
        Host.idleUntil(() -> "1".equals(lastRow().optString("send_state")));
        Host.idleUntil(() -> draftRow(drafts, 0).findViewById(R.id.draft_send).getVisibility() == View.GONE);
        // The resent record still carries the salesman's region.
        assertEquals("440305", held(lastRow().getString("imei")).getString("region"));
    }

    @Test
    public void aTappedDraftReturnsToTheFormWhoseNextSendUpdatesItsRow() throws Exception {
        DraftActivity drafts = drafts();
        String newer = lastRow().getString("imei");
        // the older one is resent and moves to the top; a tap on the second row gives the newer
        draftRow(drafts, 1).findViewById(R.id.draft_send).performClick();
        Host.idleUntil(() -> draftRow(drafts, 0).findViewById(R.id.draft_send).getVisibility() == View.GONE);
        ListView list = drafts.findViewById(R.id.draft_list);
        // Tapping a row finishes the drafts screen with result code 140 and returns the record in
        // the item extra.
        list.performItemClick(draftRow(drafts, 1), 1, 1);
        assertTrue(drafts.isFinishing());
        assertEquals(140, shadowOf(drafts).getResultCode());
        assertEquals(newer, ((com.obtatec.telepath.vos.DraftItem) shadowOf(drafts).getResultIntent()
                .getParcelableExtra("item")).mImei);
        // the form of a new session, which has not loaded the colour lists
        mForm = Host.launch(UserRecordActivity.class, null);
        // The drafts result is passed in directly, with 140 as both the request code and the
        // result code.
        mForm.onActivityResult(140, 140, shadowOf(drafts).getResultIntent());
        assertEquals("T2 Pro", ((EditText) view(R.id.record_phonetypeET)).getText().toString());
        assertEquals("金色", ((EditText) view(R.id.record_colorET)).getText().toString());
        assertEquals("个体经营", ((EditText) view(R.id.record_identityET)).getText().toString());
        assertEquals(1, ((Spinner) view(R.id.record_sexET)).getSelectedItemPosition());
        assertTrue(view(R.id.record_send).isEnabled());
        // The restored colour shows even though the colour chooser cannot open yet, which the
        // click reports with a toast.
        view(R.id.record_colorET).performClick();
        assertEquals(mForm.getString(R.string.msg_phone_no_color_info), ShadowToast.getTextOfLatestToast());

        // Sending the restored draft updates its own row: there are still two rows, and the newest
        // by _id keeps the newer IMEI.
        view(R.id.record_send).performClick();
        Host.idleUntil(() -> "1".equals(lastRow().optString("send_state")));
        assertEquals(2, rows());
        assertEquals(newer, lastRow().getString("imei"));
    }
}
