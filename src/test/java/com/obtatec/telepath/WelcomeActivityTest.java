/*
 * Launches WelcomeActivity and FeedbackManagerActivity in both sign-in states and follows the
 * Intents they start. Signed in, the user reaches the feedback screen; signed out, the user
 * reaches the account app's LoginActivity, whose result is delivered back by hand. The tests also
 * cover a cancelled login, back, the login button with and without the account package, and when
 * the feedback screen moves on to the personal info or welcome screen.
 */
package com.obtatec.telepath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.obtatec.account.activity.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Job 1: the start at WelcomeActivity and signing in through the account app.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    /**
     * Also used by TelepathActivityTest to recognise the login start.
     */
    static final String LOGIN = LoginActivity.class.getName();

    @Before
    public void setUp() throws Exception {
        Host.startServer();
    }

    @After
    public void tearDown() {
        // One test sets this system property, and it would outlive that test method without being
        // cleared here.
        System.clearProperty("telepath.userEdition");
    }

    static String target(Intent intent) {
        // Returns null when nothing was started, which lets tests compare it directly; otherwise
        // the Intent must be explicit.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void signedInOpensTheFeedbackScreenAndThenThePersonalInfoScreen() throws Exception {
        Host.prepare(true);
        WelcomeActivity welcome = Host.launch(WelcomeActivity.class, null);
        // The login button's label is checked even though the signed-in screen finishes at once.
        assertEquals(welcome.getString(R.string.login_text),
                ((android.widget.Button) welcome.findViewById(R.id.login_button)).getText().toString());
        assertTrue(welcome.isFinishing());
        Intent feedback = Host.nextStarted(3000);
        assertEquals(FeedbackManagerActivity.class.getName(), target(feedback));

        // Launched with the Intent that welcome started; with no salesman row it goes on to the
        // personal info screen.
        Host.launch(FeedbackManagerActivity.class, feedback);
        assertEquals(PersionalInfoActivity.class.getName(), target(Host.nextStarted(3000)));
    }

    @Test
    public void aSalesmanRowOrTheUserEditionSkipsThePersonalInfoScreen() throws Exception {
        Host.prepare(true);
        // A salesman row keeps the feedback screen where it is; in the user edition the rows are
        // deleted, so only the property can explain that nothing starts.
        Host.addSalesman();
        Host.launch(FeedbackManagerActivity.class, null);
        assertNull(Host.nextStarted(1000));

        System.setProperty("telepath.userEdition", "true");
        Host.prepare(true);
        RuntimeEnvironment.getApplication().getContentResolver().delete(Telepath.SALEMAN_INFO_CONTENT_URI, null, null);
        Host.launch(FeedbackManagerActivity.class, null);
        assertNull(Host.nextStarted(1000));
    }

    @Test
    public void signedOutOpensTheLoginWhoseResultLeadsToTheFeedbackScreen() throws Exception {
        Host.prepare(false);
        WelcomeActivity welcome = Host.launch(WelcomeActivity.class, null);
        Intent login = Host.nextStarted(3000);
        // The login lives in the separate account package, not in the app.
        assertEquals("com.obtatec.account", login.getComponent().getPackageName());
        assertEquals(LOGIN, target(login));

        // Runs the account app's LoginActivity on the request and delivers its result code and
        // data to the welcome screen, as the system would.
        Activity account = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        shadowOf(welcome).receiveResult(login, shadowOf(account).getResultCode(),
                shadowOf(account).getResultIntent());
        assertEquals(FeedbackManagerActivity.class.getName(), target(Host.nextStarted(3000)));
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void loginClosedWithoutDataEndsWith101() throws Exception {
        Host.prepare(false);
        WelcomeActivity welcome = Host.launch(WelcomeActivity.class, null);
        Intent login = Host.nextStarted(3000);
        // A cancelled login with no data finishes the welcome screen with result 101.
        shadowOf(welcome).receiveResult(login, Activity.RESULT_CANCELED, null);
        assertTrue(welcome.isFinishing());
        assertEquals(101, shadowOf(welcome).getResultCode());
    }

    @Test
    public void loginButtonOpensTheLoginOrSaysTheAccountAppIsMissing() throws Exception {
        Host.prepare(false);
        WelcomeActivity welcome = Host.launch(WelcomeActivity.class, null);
        // Takes the automatic login start first, so the next check sees only the start made by the
        // button.
        Host.nextStarted(3000);
        welcome.findViewById(R.id.login_button).performClick();
        assertEquals(LOGIN, target(Host.nextStarted(1000)));

        // Without the account package, the button shows this dialog instead of starting anything.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("com.obtatec.account");
        welcome.findViewById(R.id.login_button).performClick();
        Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(welcome.getString(R.string.msg_not_install_gn_account_apk),
                shadowOf(alert).getMessage().toString());
        assertNull(Host.nextStarted(500));
    }

    @Test
    public void backEndsWith101() {
        Host.prepare(false);
        WelcomeActivity welcome = Host.launch(WelcomeActivity.class, null);
        // Back finishes with the same 101 as a cancelled login.
        welcome.onBackPressed();
        assertTrue(welcome.isFinishing());
        assertEquals(101, shadowOf(welcome).getResultCode());
    }

    @Test
    public void theFeedbackScreenSendsASignedOutUserToTheWelcomeScreen() throws Exception {
        Host.prepare(false);
        // Signed out, the feedback screen sends the user to the welcome screen.
        Host.launch(FeedbackManagerActivity.class, null);
        assertEquals(WelcomeActivity.class.getName(), target(Host.nextStarted(3000)));
    }
}
