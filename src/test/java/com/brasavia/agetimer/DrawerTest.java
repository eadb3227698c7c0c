/*
 * Drives MainActivity's navigation drawer under Robolectric. It clicks rows by position, opens and
 * closes the drawer, and checks what follows: the started activity, the stored timers, toasts and
 * the soft keyboard. Helpers from MainActivityTest launch the activity, advance the main looper
 * and reach the preference file. The row numbers follow the drawer's item order, so adding or
 * reordering items means changing them here.
 */
package com.brasavia.agetimer;

import static com.brasavia.agetimer.MainActivityTest.idle;
import static com.brasavia.agetimer.MainActivityTest.launch;
import static com.brasavia.agetimer.MainActivityTest.prefs;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    // Rows of the drawer's list: header 0, timers 1, add 2, delete all 3, divider 4, rate 5.
    static View row(MainActivity activity, int position) {
        // The drawer's list is the first child of the library's slider layout; getChildAt returns
        // a laid-out child, whose index matches the adapter position only while the list is
        // scrolled to the top.
        ListView drawer = (ListView) ((ViewGroup) activity.findViewById(com.mikepenz.materialdrawer.R.id.slider_layout)).getChildAt(0);
        return drawer.getChildAt(position);
    }

    static void click(MainActivity activity, int position) {
        ListView drawer = (ListView) row(activity, position).getParent();
        // performItemClick runs the list's item click listener as a tap would, passing the
        // adapter's id for that position.
        drawer.performItemClick(row(activity, position), position, drawer.getItemIdAtPosition(position));
        // Lets work posted by the click run before the caller asserts.
        idle(100);
    }

    // Robolectric draws no frames, so the drawer's slide is run as each frame's draw runs it.
    static void slide(DrawerLayout layout) {
        // Fifty steps of 20 ms move the looper one second in all, and computeScroll moves the
        // drawer after each step.
        for (int i = 0; i < 50; i++) {
            idle(20);
            layout.computeScroll();
        }
    }

    static DrawerLayout openDrawer(MainActivity activity) {
        DrawerLayout layout = (DrawerLayout) activity.findViewById(com.mikepenz.materialdrawer.R.id.drawer_layout);
        layout.openDrawer(Gravity.START);
        slide(layout);
        return layout;
    }

    @Test
    public void addOpensAddActivity() {
        MainActivity activity = launch().get();
        click(activity, 2);
        assertEquals(AddActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deleteAllRemovesEveryTimerAndShowsTutorial() {
        // Two timers under non-adjacent keys, so delete all must clear more than a run of keys
        // from 0.
        prefs().edit().putString("3", "Trip;1/1/2019;11:00").putString("7", "Exam;2/1/2020;13:30").commit();
        MainActivity activity = launch().get();
        // The tutorial text stays hidden while timers exist, so its return below shows the list
        // was emptied.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.textView).getVisibility());
        click(activity, 3);
        assertTrue(prefs().getAll().isEmpty());
        assertEquals(activity.getString(R.string.menu_deleted_all), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textView).getVisibility());
        // Delete all must not open another screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void rateShowsNoIdeaAndLongPressShowsItsName() {
        MainActivity activity = launch().get();
        click(activity, 5);
        assertEquals(activity.getString(R.string.menu_no_idea), ShadowToast.getTextOfLatestToast());
        // A long press on the rate row shows that item's name as a toast.
        row(activity, 5).performLongClick();
        assertEquals(activity.getString(R.string.AgeTimer_Nav_Rate), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backClosesOpenDrawerThenLeaves() {
        MainActivity activity = launch().get();
        DrawerLayout layout = openDrawer(activity);
        assertTrue(layout.isDrawerOpen(Gravity.START));
        // The first back press only closes the open drawer; slide lets the closing run before
        // isDrawerOpen is read.
        activity.onBackPressed();
        slide(layout);
        assertFalse(layout.isDrawerOpen(Gravity.START));
        assertFalse(activity.isFinishing());
        // Once the drawer is closed, back leaves the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void openingDrawerHidesKeyboard() {
        prefs().edit().putString("3", "Trip;1/1/2019;11:00").commit();
        MainActivity activity = launch().get();
        // The name view of the first timer row acts as the focused view the keyboard is shown for.
        View name = ((ListView) activity.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.view2);
        // Robolectric's activity reports focus as the test sets it.
        shadowOf(activity).setCurrentFocus(name);
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(name, 0);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        // Opening the drawer must hide the keyboard shown above.
        openDrawer(activity);
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }
}
