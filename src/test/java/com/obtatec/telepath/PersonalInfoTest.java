package com.obtatec.telepath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.obtatec.account.AccountService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 9: the promoter's personal info over the area table.
 */
@RunWith(RobolectricTestRunner.class)
public class PersonalInfoTest {

    /**
     * Replaced on every open, so the helpers always act on the newest instance of the screen.
     */
    private PersionalInfoActivity mScreen;
    private ContentResolver mResolver;
    private String mAccount;

    @Before
    public void setUp() throws Exception {
        Host.startServer();
        mAccount = "p" + System.nanoTime();
        AccountService.sUserId = mAccount;
        // Must come after the user id is set, so the app reads this account; prepare also clears
        // cached user info and tokens and idles the account binding.
        Host.prepare(true);
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @After
    public void tearDown() {
        // The static outlives the test within one process; 10086 is the account that
        // SalesRecordTest's salesman row uses.
        AccountService.sUserId = "10086";
    }

    private void open() {
        mScreen = Host.launch(PersionalInfoActivity.class, null);
        // The first load ends in one of two states: Save disabled on an empty form, or a name
        // filled in from a loaded profile. Without this wait, the assertions would race that load.
        Host.idleUntil(() -> !mScreen.findViewById(R.id.save).isEnabled() || text(R.id.nameET).length() > 0);
    }

    private String text(int id) {
        return ((EditText) mScreen.findViewById(id)).getText().toString();
    }

    private void choose(int field, int position) throws Exception {
        // The click requests a chooser screen; Host.choose launches that intent, taps the row and
        // hands its result back to this screen.
        mScreen.findViewById(field).performClick();
        Host.choose(mScreen, Host.nextStarted(1000), position);
    }

    /** 广东省 / 深圳市 / 南山区 */
    private void chooseArea() throws Exception {
        // Rows 3, 1 and 2 of the three lists give the area named above; a save stores it as codes
        // 440000, 440300 and 440305.
        choose(R.id.provinceET, 3);
        choose(R.id.cityET, 1);
        choose(R.id.regionET, 2);
    }

    private JSONObject localRow() {
        // The newest local row of this account, as column name to string; an empty object when
        // there is none.
        return Host.row(Telepath.SALEMAN_INFO_CONTENT_URI, "account_id=?", mAccount);
    }

    private int localRows() {
        return Host.count(Telepath.SALEMAN_INFO_CONTENT_URI, "account_id=?", mAccount);
    }

    /**
     * Writes a row straight into the table, as an earlier save would; the test expects district
     * 110105 to show as 北京市 and 朝阳区.
     */
    private void saveLocal(String name, int district) {
        ContentValues row = new ContentValues();
        row.put("account_id", mAccount);
        row.put("name", name);
        row.put("sex", 2);
        row.put("district", district);
        row.put("store_name", "本地门店");
        mResolver.insert(Telepath.SALEMAN_INFO_CONTENT_URI, row);
    }

    @Test
    public void aSavedProfileIsStoredUploadedAndShownFromTheServerOnReopen() throws Exception {
        open();
        // A fresh account has no profile, so Save starts off and the note is shown.
        assertFalse(mScreen.findViewById(R.id.save).isEnabled());
        assertEquals(View.VISIBLE, mScreen.findViewById(R.id.note).getVisibility());
        ((EditText) mScreen.findViewById(R.id.nameET)).setText("王五");
        ((Spinner) mScreen.findViewById(R.id.sexSP)).setSelection(1);
        chooseArea();
        ((EditText) mScreen.findViewById(R.id.net_pointET)).setText("南山旗舰店");
        // Once every required field holds a value, Save turns on and the note hides.
        assertTrue(mScreen.findViewById(R.id.save).isEnabled());
        assertEquals(View.GONE, mScreen.findViewById(R.id.note).getVisibility());

        // An always-true condition idles the main looper once, so pending work runs before the
        // click.
        Host.idleUntil(() -> true);
        mScreen.findViewById(R.id.save).performClick();
        // After the screen finishes, the checks below expect both the local row and the server
        // copy to exist.
        Host.idleUntil(mScreen::isFinishing);
        JSONObject row = localRow();
        assertEquals("440000", row.getString("province"));
        assertEquals("440300", row.getString("city"));
        assertEquals("440305", row.getString("district"));
        // Spinner position 1 is stored as sex 2.
        assertEquals("2", row.getString("sex"));
        // The server copy carries the region code, the store name as dealer, and a telephone that
        // the form never typed.
        JSONObject held = Host.store().getJSONObject("promoters").getJSONObject(mAccount);
        assertEquals(440305, held.getInt("regionId"));
        assertEquals("南山旗舰店", held.getString("dealer"));
        assertEquals("13800138000", held.getString("telephone"));

        // reopened without the local row: the server's profile comes back into it and the form
        mResolver.delete(Telepath.SALEMAN_INFO_CONTENT_URI, null, null);
        // open can return as soon as Save is disabled, so a second wait is needed for the server
        // profile to reach the name field.
        open();
        Host.idleUntil(() -> "王五".equals(text(R.id.nameET)));
        assertEquals("广东省", text(R.id.provinceET));
        assertEquals("深圳市", text(R.id.cityET));
        assertEquals("南山区", text(R.id.regionET));
        assertEquals("南山旗舰店", text(R.id.net_pointET));
        assertEquals(1, ((Spinner) mScreen.findViewById(R.id.sexSP)).getSelectedItemPosition());
        // The server profile is written back into the emptied table as exactly one row.
        assertEquals(1, localRows());
        // Backing out after a refill from the server leaves the default canceled result; the
        // local-only case below returns 101 instead.
        mScreen.onBackPressed();
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(mScreen).getResultCode());
    }

    @Test
    public void theChoosersWaitForTheirParentAndANewParentClearsTheLevelsBelow() throws Exception {
        open();
        // Before a province is chosen, the city and region clicks only toast the missing parent
        // and start no chooser.
        mScreen.findViewById(R.id.cityET).performClick();
        assertEquals(mScreen.getString(R.string.toast_choose_province), ShadowToast.getTextOfLatestToast());
        mScreen.findViewById(R.id.regionET).performClick();
        assertEquals(mScreen.getString(R.string.toast_choose_province_city), ShadowToast.getTextOfLatestToast());
        // With a province but no city, the region click asks for the city.
        choose(R.id.provinceET, 0);
        mScreen.findViewById(R.id.regionET).performClick();
        assertEquals(mScreen.getString(R.string.toast_choose_city), ShadowToast.getTextOfLatestToast());

        chooseArea();
        ((EditText) mScreen.findViewById(R.id.nameET)).setText("赵六");
        ((EditText) mScreen.findViewById(R.id.net_pointET)).setText("门店");
        assertTrue(mScreen.findViewById(R.id.save).isEnabled());
        // Another city empties the region, which is required again, so Save turns off even though
        // the name and store are filled.
        choose(R.id.cityET, 0);
        assertEquals("广州市", text(R.id.cityET));
        assertEquals("", text(R.id.regionET));
        assertFalse(mScreen.findViewById(R.id.save).isEnabled());
        choose(R.id.regionET, 0);
        assertEquals("荔湾区", text(R.id.regionET));
        // A new province clears both the city and the region below it.
        choose(R.id.provinceET, 2);
        assertEquals("", text(R.id.cityET));
        assertEquals("", text(R.id.regionET));
        assertFalse(mScreen.findViewById(R.id.save).isEnabled());
    }

    @Test
    public void withoutAServerProfileTheLocalRowShowsAndSavingUpdatesIt() throws Exception {
        // Only a local row exists for this fresh account, so the screen falls back to it.
        saveLocal("本地名字", 110105);
        open();
        Host.idleUntil(() -> "本地名字".equals(text(R.id.nameET)));
        assertEquals("北京市", text(R.id.provinceET));
        assertEquals("朝阳区", text(R.id.regionET));
        // Backing out of a screen filled from the local row gives result code 101.
        mScreen.onBackPressed();
        assertEquals(101, shadowOf(mScreen).getResultCode());

        // The second open reads the same local row again.
        open();
        Host.idleUntil(() -> "本地名字".equals(text(R.id.nameET)));
        ((EditText) mScreen.findViewById(R.id.nameET)).setText("改过的名字");
        chooseArea();
        mScreen.findViewById(R.id.save).performClick();
        Host.idleUntil(mScreen::isFinishing);
        JSONObject row = localRow();
        // Saving updates the existing row rather than adding a second one.
        assertEquals(1, localRows());
        assertEquals("改过的名字", row.getString("name"));
        assertEquals("440305", row.getString("district"));
    }

    @Test
    public void saveFailureSaysSoAndWithoutNetworkNothingIsWritten() throws Exception {
        open();
        ((EditText) mScreen.findViewById(R.id.nameET)).setText("孙七");
        chooseArea();
        ((EditText) mScreen.findViewById(R.id.net_pointET)).setText("门店");

        // With no network, the save is refused at once with a toast, and nothing reaches the local
        // table.
        Host.network(false);
        mScreen.findViewById(R.id.save).performClick();
        assertEquals(mScreen.getString(R.string.no_network_message), ShadowToast.getTextOfLatestToast());
        assertEquals(0, localRows());

        Host.network(true);
        Host.failNext("/tlp-api/promt/save.do");
        mScreen.findViewById(R.id.save).performClick();
        // A failed upload toasts send_fail and keeps the screen open, but the local row is already
        // written, so one row exists.
        Host.idleUntil(() -> mScreen.getString(R.string.send_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(mScreen.isFinishing());
        assertEquals(1, localRows());
    }
}
