package com.obtatec.telepath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        Host.startServer();
    }

    @Test
    public void signedInWelcomeOpensTheFeedbackScreen() {
        Host.prepare(true);
        WelcomeActivity welcome = Host.launch(WelcomeActivity.class, null);
        assertNotNull(welcome.findViewById(R.id.login_button));
        Host.idleUntil(() -> welcome.isFinishing());
        Intent next = shadowOf(welcome).getNextStartedActivity();
        while (next != null && next.getComponent() == null) {
            next = shadowOf(welcome).getNextStartedActivity();
        }
        assertEquals(FeedbackManagerActivity.class.getName(), next.getComponent().getClassName());
    }
}
