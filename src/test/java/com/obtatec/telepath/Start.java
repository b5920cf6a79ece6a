/*
 * The start: runs the app under Robolectric from its launcher, as a device would, and follows the
 * screens that the app itself opens, printing each screen's class and visible texts and writing a
 * picture of the last one to target/start.png. The host's part only: the backend stand-in, the
 * account app stand-in (its login screen answers when the app opens it), the device's app folder.
 *
 *   mvn -B -ntp -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 *       [-Dtelepath.signedIn=false] [-Dtelepath.userEdition=true] [-Dtelepath.commonUI2=true]
 */
package com.obtatec.telepath;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obtatec.account.activity.LoginActivity;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void run() throws Exception {
        Host.startServer();
        Host.prepare(!"false".equals(System.getProperty("telepath.signedIn")));
        Activity screen = Host.launch(WelcomeActivity.class, null);
        show(screen);
        Intent next;
        while ((next = Host.nextStarted(3000)) != null) {
            String target = next.getComponent() == null ? next.toString()
                    : next.getComponent().getClassName();
            if (LoginActivity.class.getName().equals(target)) {
                // the account app's login screen answers the screen that asked for it
                ShadowActivity login = shadowOf(
                        Robolectric.buildActivity(LoginActivity.class, next).setup().get());
                System.out.println("== account app: LoginActivity -> " + login.getResultCode());
                shadowOf(screen).receiveResult(next, login.getResultCode(), login.getResultIntent());
            } else if (target.startsWith("com.obtatec.telepath.")) {
                screen = Host.launch(Class.forName(target).asSubclass(Activity.class), next);
                show(screen);
            } else {
                System.out.println("== outside the app: " + target);
            }
        }
        View shown = screen.getWindow().getDecorView();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView());
            shown = dialog.getWindow().getDecorView();
        }
        Bitmap picture = Bitmap.createBitmap(shown.getWidth(), shown.getHeight(),
                Bitmap.Config.ARGB_8888);
        shown.draw(new Canvas(picture));
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture of the last screen: target/start.png");
    }

    private static void show(Activity screen) {
        System.out.println("== " + screen.getClass().getName()
                + (screen.isFinishing() ? " (finishing)" : ""));
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) {
                System.out.println("   " + text.getText());
            } else if (view instanceof EditText && text.getHint() != null) {
                System.out.println("   [" + text.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
