/*
 * Builds the button straight from a context, as a caller in code would, and checks that its
 * setters reach the inner image and count views. It also checks that clear empties the count and
 * that the click listener and the enabled state are passed on to the inner record_view layout.
 */
package com.obtatec.telepath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 14: the reply count button, created in code as a caller would.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordViewTest {

    @Test
    public void imageCountEnabledStateAndClickReachTheInnerLayout() {
        RecordView button = new RecordView(RuntimeEnvironment.getApplication());
        button.setImgResId(R.drawable.gn_title);
        assertNotNull(((ImageView) button.findViewById(R.id.img_view)).getBackground());
        TextView count = button.findViewById(R.id.count);
        button.setReplyCount(3);
        assertEquals("3", count.getText().toString());
        button.clear();
        assertEquals("", count.getText().toString());

        boolean[] clicked = { false };
        // The one-element array lets the lambda record the click, because a captured local must be
        // effectively final.
        button.setOnClick(v -> clicked[0] = true);
        button.findViewById(R.id.record_view).performClick();
        assertTrue(clicked[0]);
        // Disabling the outer button also disables the inner layout that takes the clicks.
        button.setEnabled(false);
        assertFalse(button.findViewById(R.id.record_view).isEnabled());
        assertFalse(button.isEnabled());
    }
}
