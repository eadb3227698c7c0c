/*
 * Checks the two ways save refuses input: a bad name and a full store. Both tests read the same
 * preference file that AddActivity writes, through the prefs helper of MainActivityTest.
 */
package com.brasavia.agetimer;

import static com.brasavia.agetimer.MainActivityTest.prefs;
import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddActivityTest {

    /**
     * Builds a new activity on each call, types the name and presses save, leaving the pickers at
     * their defaults; the activity is returned so the caller can check whether it finished.
     */
    static AddActivity save(String name) {
        AddActivity add = Robolectric.buildActivity(AddActivity.class).setup().get();
        ((TextView) add.findViewById(R.id.name)).setText(name);
        add.findViewById(R.id.save).performClick();
        return add;
    }

    @Test
    public void refusesEmptyNameAndNameWithSemicolon() {
        for (String name : new String[] {"", "Trip;2"}) {
            AddActivity add = save(name);
            assertFalse(add.isFinishing());
            assertEquals(add.getString(R.string.add_bad_name), ShadowToast.getTextOfLatestToast());
        }
        // Neither refused name may leave an entry behind.
        assertTrue(prefs().getAll().isEmpty());
    }

    @Test
    public void refusesWhenAllFiftyKeysAreTaken() {
        SharedPreferences.Editor editor = prefs().edit();
        for (int i = 0; i < 50; i++) {
            editor.putString(String.valueOf(i), "Trip;1/1/2019;11:00");
        }
        editor.commit();
        AddActivity add = save("Exam");
        assertFalse(add.isFinishing());
        assertEquals(add.getString(R.string.add_full), ShadowToast.getTextOfLatestToast());
        // Still fifty entries, so the new timer replaced no slot.
        assertEquals(50, prefs().getAll().size());
    }
}
