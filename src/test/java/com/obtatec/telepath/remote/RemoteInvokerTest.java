/*
 * These tests drive RemoteInvoker and HttpClientHelper against the server Host starts, then check
 * what that server stored by reading Host.store() or looking a record up with Host.held. setUp
 * gives each test a fresh account and an app token made for it. Most tests save something carrying
 * a value unique to that run, such as a nanoTime suffix, and find the stored record by that value,
 * so records left by earlier tests on the same server can't match. Every RemoteInvoker call here
 * passes false as its first argument.
 */
package com.obtatec.telepath.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obtatec.telepath.Host;
import com.obtatec.telepath.application.TelepathApp;
import com.obtatec.telepath.remote.vo.BuyReason;
import com.obtatec.telepath.remote.vo.DeviceModel;
import com.obtatec.telepath.remote.vo.Distributor;
import com.obtatec.telepath.remote.vo.Feedback;
import com.obtatec.telepath.remote.vo.FeedbackReply;
import com.obtatec.telepath.remote.vo.IdentityVersionComb;
import com.obtatec.telepath.remote.vo.Promoter;
import com.obtatec.telepath.remote.vo.SalesRecord;
import com.obtatec.telepath.remote.vo.SystemLog;
import com.obtatec.telepath.remote.vo.WrapVersionData;
import com.obtatec.telepath.util.CommonUtil;
import com.obtatec.telepath.util.GNRSAHelper;
import com.obtatec.telepath.vos.UserInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.map.type.SimpleType;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 15: each public call of RemoteInvoker and HttpClientHelper against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteInvokerTest {

    /**
     * Unique per test, built from System.nanoTime in setUp; it is also the UserInfo user id and
     * the account the token is made for.
     */
    private String mAccount;
    /**
     * App token from CommonUtil.getAppToken for mAccount, passed to the calls that take a token.
     */
    private String mToken;

    @Before
    public void setUp() throws Exception {
        Host.startServer();
        Host.prepare(true);
        // The nanoTime suffix keeps this account apart from accounts earlier tests saved on the
        // same server.
        mAccount = "acct" + System.nanoTime();
        // Points the UserInfo singleton at the same account before the token is made, so both name
        // one user.
        UserInfo.getInstance().mUserId = mAccount;
        mToken = CommonUtil.getAppToken(mAccount);
    }

    /**
     * Looks up the stored record of one kind whose key field equals value. A miss throws an
     * AssertionError naming the kind, key and value, instead of returning null and failing later
     * with a NullPointerException.
     */
    private static JSONObject last(String kind, String key, String value) {
        JSONObject held = Host.held(kind, key, value);
        if (held == null) {
            throw new AssertionError("server holds no " + kind + " with " + key + "=" + value);
        }
        return held;
    }

    @Test
    public void loginIssuesATokenTheServerKeepsForTheAccount() throws Exception {
        // The token returned by login is the key under "tokens" in the server store, and that
        // entry keeps both the account and the IMEI sent.
        String token = RemoteInvoker.login(true, "860000000000001", mAccount);
        JSONObject held = Host.store().getJSONObject("tokens").getJSONObject(token);
        assertEquals(mAccount, held.getString("account"));
        assertEquals("860000000000001", held.getString("imei"));
    }

    @Test
    public void deviceModelsAreCachedInThePreferencesAndUpdatedOnDemand() throws Exception {
        // With an empty cache the models come from the server: three of them, the second named "T2
        // Pro" with one color listed first.
        List<DeviceModel> models = RemoteInvoker.getDeviceModels(false, 0).getData();
        assertEquals(3, models.size());
        assertEquals("T2 Pro", models.get(1).getName());
        assertEquals("金色", models.get(1).getColors().get(0).getName());

        // the second call reads the preferences, not the server
        TelepathApp.sGlobalSp.edit().putString("devicedatas",
                "{\"version\":1,\"data\":[{\"id\":7,\"name\":\"cached\"}]}").commit();
        // The cached JSON has version 1 and a single model named "cached", so getting that name
        // back proves the server was not asked.
        WrapVersionData<List<DeviceModel>> cached = RemoteInvoker.getDeviceModels(false, 0);
        assertEquals("cached", cached.getData().get(0).getName());

        // updateDeviceModels fetches again and replaces the cache: afterwards three models are
        // read back, and "deviceversion" holds the server's version 3 where 0 means nothing is
        // stored.
        RemoteInvoker.updateDeviceModels(false, 0);
        assertEquals(3, RemoteInvoker.getDeviceModels(false, 0).getData().size());
        assertEquals(3, TelepathApp.sGlobalSp.getLong("deviceversion", 0));
    }

    @Test
    public void savedPromoterIsReadBackByAccount() throws Exception {
        Promoter promoter = new Promoter();
        promoter.setAccount(mAccount);
        promoter.setTelephone("13800138000");
        promoter.setName("张三");
        promoter.setGender(2);
        promoter.setRegionId(110105);
        promoter.setDealer("朝阳门店");
        // A positive return is taken as success, the record id the server gave.
        assertTrue(RemoteInvoker.savePromoter(false, mToken, promoter) > 0);

        Promoter back = RemoteInvoker.getPromoter(false, mAccount, 0);
        assertEquals("张三", back.getName());
        assertEquals(2, back.getGender());
        assertEquals(110105, back.getRegionId());
        assertEquals("朝阳门店", back.getDealer());
        // An account the server has never seen gives null, not an exception.
        assertNull(RemoteInvoker.getPromoter(false, "nobody" + System.nanoTime(), 0));
    }

    @Test
    public void feedbackGoesAsAFormOrAsMultipartWithItsFiles() throws Exception {
        Feedback plain = feedback("无附件" + System.nanoTime());
        int plainId = RemoteInvoker.saveFeedback(false, mToken, plain);
        // Without attachments the feedback goes as a form, and the server keeps each field as
        // text: type 3 comes back as "3", the "from" field as "true", and "files" is empty.
        JSONObject held = last("feedback", "description", plain.getDescription());
        assertEquals(plainId, held.getInt("id"));
        assertEquals("3", held.getString("type"));
        assertEquals("true", held.getString("from"));
        assertEquals(0, held.getJSONObject("files").length());

        // A temporary file of 1234 zero bytes, so the size the server records can be checked
        // exactly.
        File picture = File.createTempFile("shot", ".jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(new byte[1234]);
        }
        Feedback withFile = feedback("有附件" + System.nanoTime());
        withFile.setAttachments(Collections.singletonList(picture));
        RemoteInvoker.saveFeedback(false, mToken, withFile);
        // With a file the feedback is sent as multipart, and the plain fields must still arrive:
        // the contact is checked, and the file is recorded under its own name with size 1234.
        held = last("feedback", "description", withFile.getDescription());
        assertEquals("13800000000", held.getString("contact"));
        assertEquals(1234, held.getJSONObject("files").getJSONObject(picture.getName()).getInt("size"));
    }

    private static Feedback feedback(String description) {
        Feedback feedback = new Feedback();
        feedback.setType(3);
        feedback.setModel("101");
        feedback.setDescription(description);
        feedback.setVersion("1.0");
        feedback.setContact("13800000000");
        return feedback;
    }

    @Test
    public void salesRecordSendsTheReasonIdsAndTheElseText() throws Exception {
        SalesRecord record = new SalesRecord();
        String imei = "imei" + System.nanoTime();
        record.setModel(102);
        record.setColor(3);
        record.setImei(imei);
        record.setCustGender(1);
        record.setCustAgeArea(2);
        record.setCustType(4);
        record.setRegionId(440305);
        // The two numeric reasons are ids and the text reason is the free "else" answer. The
        // server must get the ids joined as "28|31" and the text trimmed of its spaces in
        // buyReasonOth.
        record.setBuyReason(Arrays.asList(new BuyReason(28), new BuyReason(31), new BuyReason(" 送人 ")));
        int id = RemoteInvoker.saveSalesRecord(false, mToken, record);

        JSONObject held = last("sales", "imei", imei);
        assertEquals(id, held.getInt("id"));
        assertEquals("28|31", held.getString("buyReason"));
        assertEquals("送人", held.getString("buyReasonOth"));
        // Region and age band are ints on the record but arrive as text.
        assertEquals("440305", held.getString("region"));
        assertEquals("2", held.getString("ageArea"));
    }

    @Test
    public void repliesNewerThanTheAskedVersionComeBackElseNoUpdate() throws Exception {
        int id = RemoteInvoker.saveFeedback(false, mToken, feedback("等回复" + System.nanoTime()));
        IdentityVersionComb asked = new IdentityVersionComb();
        // Version 0 for the new feedback asks for any reply to it at all.
        asked.add(id, 0);
        try {
            // With no reply stored, the call throws INVALID_RECEIVE_DATA rather than returning an
            // empty list.
            RemoteInvoker.getFeedbackReplies(false, mToken, asked);
            fail("no reply yet");
        } catch (RemoteException e) {
            assertEquals(RemoteException.INVALID_RECEIVE_DATA, e.getErrorCode());
        }

        Host.addReply(id, "已收到");
        List<FeedbackReply> replies = RemoteInvoker.getFeedbackReplies(false, mToken, asked);
        assertEquals(1, replies.size());
        assertEquals(id, replies.get(0).getFeedbackId());
        assertEquals("已收到", replies.get(0).getReplies().get(0).getText());
        assertTrue(replies.get(0).getReplies().get(0).getReplyTime().getTime() > 0);

        IdentityVersionComb upToDate = new IdentityVersionComb();
        // The version of the reply just read, narrowed to int for add, marks the client as up to
        // date, so nothing newer exists.
        upToDate.add(id, (int) replies.get(0).getVersion());
        try {
            RemoteInvoker.getFeedbackReplies(false, mToken, upToDate);
            fail("nothing newer");
        } catch (RemoteException e) {
            assertEquals(RemoteException.INVALID_RECEIVE_DATA, e.getErrorCode());
        }
        // An empty request gives null without an error, unlike the two cases above, where
        // something was asked and nothing came back.
        assertNull(RemoteInvoker.getFeedbackReplies(false, mToken, new IdentityVersionComb()));
    }

    @Test
    public void distributorsAndPostData() throws Exception {
        // The server answers distributors with version 1 and two entries.
        WrapVersionData<List<Distributor>> distributors = RemoteInvoker.getDistributors(false, 0);
        assertEquals(1, distributors.getVersion());
        assertEquals(2, distributors.getData().size());

        String mark = "post" + System.nanoTime();
        // postData sends a ready-made form entity straight to the log URL; the record is found by
        // its unique description.
        HttpClientHelper.postData("http://api.example/tlp-api/fb/savelog.do", new UrlEncodedFormEntity(
                Collections.singletonList(new BasicNameValuePair("description", mark)), "UTF-8"));
        last("logs", "description", mark);
    }

    @Test
    public void systemLogIsUploadedWithItsSignature() throws Exception {
        File zip = File.createTempFile("log", ".zip");
        String uuid = "uuid" + System.nanoTime();
        SystemLog log = new SystemLog();
        log.setType(1000);
        log.setUuid(uuid);
        log.setImei("860000000000002");
        // The signature is uuid and IMEI joined by "_", encoded with the public key string. The
        // server sets signOk only when it checks out.
        log.setSign(GNRSAHelper.encode(uuid + "_860000000000002", GNRSAHelper.publicKeyString));
        log.setModel("T1");
        log.setDescription("crash");
        log.setVersion("rom-1");
        log.setAttachments(Collections.singletonList(zip));
        RemoteInvoker.sendSystemLog(false, log);

        JSONObject held = last("logs", "uuid", uuid);
        assertTrue(held.getBoolean("signOk"));
        assertEquals("1000", held.getString("type"));
        assertTrue(held.getJSONObject("files").has(zip.getName()));
    }

    /**
     * The timeout fails the test rather than hanging it if fetching and resending the token never
     * ends.
     */
    @Test(timeout = 60000)
    public void guardedCallsWithoutAValidTokenFetchOneAndResend() throws Exception {
        // Each round clears the token CommonUtil holds, then passes a missing or unknown token.
        // The save must still succeed, and the token CommonUtil holds afterwards must be one the
        // server issued.
        for (String stale : new String[] { null, "expired", null }) {
            CommonUtil.mAppToken = null;
            Promoter promoter = new Promoter();
            promoter.setAccount(mAccount);
            assertTrue(RemoteInvoker.savePromoter(false, stale, promoter) > 0);
            assertTrue(Host.store().getJSONObject("tokens").has(CommonUtil.mAppToken));
        }
    }

    /**
     * The timeout fails the test if a connection is never given back and a later request waits for
     * one.
     */
    @Test(timeout = 60000)
    public void failuresMapToTheirCodesAndGiveTheirConnectionsBack() throws Exception {
        // An unknown path fails with code -1. Asking twice shows that the first failure did not
        // leave its connection taken.
        assertCode(-1, "http://api.example/tlp-api/none.do");
        assertCode(-1, "http://api.example/tlp-api/none.do");
        // Port 1 on localhost refuses the connection, which must map to INVALID_NEWWORK.
        assertCode(RemoteException.INVALID_NEWWORK, "http://localhost:1/tlp-api/model/list.do");
        assertFalse(RemoteException.inDefinitiveError(404));
        // the client holds two connections to a host: both are free again
        assertEquals(2, RemoteInvoker.getDistributors(false, 0).getData().size());
    }

    /**
     * fail sits inside the try, but the AssertionError it throws is not a RemoteException, so the
     * catch does not swallow it. A call that succeeds still fails the test, with the URL as
     * message.
     */
    private static void assertCode(int code, String url) {
        try {
            HttpClientHelper.invokeByGet(url, "UTF-8", SimpleType.constructUnsafe(String.class));
            fail(url);
        } catch (RemoteException e) {
            assertEquals(url, code, e.getErrorCode());
        }
    }
}
