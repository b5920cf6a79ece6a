/*
 * Launches the account check screen by an explicit class-name Intent, first signed out and then
 * signed in, and checks that the salesman table holds exactly one row for the test account after
 * each launch.
 */
package com.obtatec.telepath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 13: the account check screen, started by class name.
 */
@RunWith(RobolectricTestRunner.class)
public class TelepathActivityTest {

    /**
     * Counts salesman rows for the one account id that these tests expect the prepared state to
     * use.
     */
    private static int salesmanRows() {
        return Host.count(Telepath.SALEMAN_INFO_CONTENT_URI, "account_id=?", "13000000000");
    }

    @Test
    public void signedOutOpensTheLoginAndTheFirstCreationStoresTheSalesmanRow() throws Exception {
        Host.prepare(false);
        Intent byName = new Intent().setClassName("com.obtatec.telepath",
                "com.obtatec.telepath.TelepathActivity");
        Host.launch(TelepathActivity.class, byName);
        Intent login = Host.nextStarted(3000);
        assertEquals(WelcomeActivityTest.LOGIN, login.getComponent().getClassName());
        // The row is stored on the first creation even while signed out, before any login result
        // comes back.
        assertEquals(1, salesmanRows());

        Host.prepare(true);
        Host.launch(TelepathActivity.class, byName);
        // Signed in, the second launch starts nothing, and the unchanged count of 1 shows that no
        // duplicate row is added.
        assertNull(Host.nextStarted(1000));
        assertEquals(1, salesmanRows());
    }
}
