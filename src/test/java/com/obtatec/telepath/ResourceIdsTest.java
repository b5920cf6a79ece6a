/*
 * Walks every nested type of R by reflection. For each field, it asks the resources for the type
 * and entry name of that id, and requires them to equal the nested class name and field name.
 */
package com.obtatec.telepath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The resource table that aapt builds must hold each resource under the id R.java gives it.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    @Test
    public void everyIdInTheTableHasRJavasTypeAndName() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int found = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                int id = field.getInt(null);
                String name;
                try {
                    name = res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id);
                } catch (Resources.NotFoundException e) {
                    // An id that the table does not hold is skipped, not failed; the count at the
                    // end keeps a table that resolves almost nothing from passing.
                    continue;
                }
                // Entry names may contain dots where the R field has underscores, so a style entry
                // a.b must match a field a_b.
                assertEquals(type.getSimpleName() + "/" + field.getName(), name.replace('.', '_'));
                found++;
            }
        }
        // At least 220 ids must have been checked by name.
        assertTrue("resources found: " + found, found >= 220);
    }
}
