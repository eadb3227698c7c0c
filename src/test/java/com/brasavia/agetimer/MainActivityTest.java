/*
 * Tests MainActivity end to end under Robolectric and provides the helpers the other test classes
 * import. Timers are seeded straight into the preference file, in the form AddActivity writes. The
 * Joda clock is pinned so that expected ages are exact, and the main looper is moved forward by
 * hand. tick also sleeps in real time, because the list is redrawn from a timer thread. realClock
 * runs after every test, so a pinned clock never carries into the next one.
 */
package com.brasavia.agetimer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.melnykov.fab.FloatingActionButton;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static SharedPreferences prefs() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    static void idle(long millis) {
        // idleFor runs every main-looper task due within the span and moves Robolectric's clock
        // forward by it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static ActivityController<MainActivity> launch() {
        // setup takes the activity through create, start and resume; the extra 100 ms runs tasks
        // it posted.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(100);
        return controller;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static ListView list(MainActivity activity) {
        return (ListView) activity.findViewById(R.id.list);
    }

    // Waits for MainActivity's one-second timer to redraw the list.
    static void tick() throws InterruptedException {
        // The sleep uses real time because the timer runs on its own thread, outside the looper
        // that idle controls; 1.5 s leaves a margin over one period, and idle then runs the
        // main-thread work queued meanwhile.
        Thread.sleep(1500);
        idle(100);
    }

    @After
    public void realClock() {
        // Puts Joda back on the system clock, undoing setCurrentMillisFixed.
        DateTimeUtils.setCurrentMillisSystem();
    }

    @Test
    public void launchWithoutTimersShowsTutorialAndAddButtonAfterTwoSeconds() {
        MainActivity activity = launch().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textView2).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageView).getVisibility());
        FloatingActionButton fab = (FloatingActionButton) activity.findViewById(R.id.fab);
        assertFalse(fab.isVisible());
        // Two seconds of looper time bring the hidden add button into view.
        idle(2000);
        assertTrue(fab.isVisible());
    }

    @Test
    public void listCountsUpFromPastDateAndDownToFutureDateEverySecond() throws Exception {
        // The clock is pinned, so Trip lies one year and one hour in the past and Exam one day,
        // one hour and thirty minutes ahead.
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2020, 1, 1, 12, 0, 0).getMillis());
        prefs().edit().putString("3", "Trip;1/1/2019;11:00").putString("7", "Exam;2/1/2020;13:30").commit();
        // Threads that exist before launch are recorded so the activity's own timer thread can be
        // picked out later.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.textView).getVisibility());
        // The row for key 3 is expected first and the row for key 7 second.
        View past = list(activity).getChildAt(0);
        View future = list(activity).getChildAt(1);
        assertEquals("Trip", text(past, R.id.view2));
        // 365 days and one hour: a zero below a non-zero unit keeps the normal colour.
        assertEquals("1 0 1 0 0", text(past, R.id.yearsText) + " " + text(past, R.id.daysText) + " "
                + text(past, R.id.hoursText) + " " + text(past, R.id.minutesText) + " " + text(past, R.id.secondsText));
        int dayColour = activity.getResources().getColor(R.color.Age_day);
        assertEquals(dayColour, ((TextView) past.findViewById(R.id.daysText)).getCurrentTextColor());
        assertEquals("Exam", text(future, R.id.view2));
        assertEquals("0 1 1 30 0", text(future, R.id.yearsText) + " " + text(future, R.id.daysText) + " "
                + text(future, R.id.hoursText) + " " + text(future, R.id.minutesText) + " " + text(future, R.id.secondsText));
        int yearLight = activity.getResources().getColor(R.color.Age_yearLight);
        // A zero leading unit takes the light year colour, unlike the zero day of the past row.
        assertEquals(yearLight, ((TextView) future.findViewById(R.id.yearsUnder)).getCurrentTextColor());

        // After one more second Trip's seconds count up to 1, and Exam's remaining time drops from
        // 1:30:00 to 1:29:59, so its seconds read 59.
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2020, 1, 1, 12, 0, 1).getMillis());
        tick();
        assertEquals("1", text(list(activity).getChildAt(0), R.id.secondsText));
        assertEquals("59", text(list(activity).getChildAt(1), R.id.secondsText));

        // Destroying the activity, as a rotation does, ends its timer thread.
        Set<Thread> timers = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // java.util.Timer names its threads "Timer-" followed by a number by default.
            if (!before.contains(thread) && thread.getName().startsWith("Timer-")) {
                timers.add(thread);
            }
        }
        assertEquals(1, timers.size());
        controller.pause().stop().destroy();
        for (Thread thread : timers) {
            // Waits up to two seconds for each timer thread to end.
            thread.join(2000);
            assertFalse(thread.isAlive());
        }
    }

    @Test
    public void addButtonOpensAddActivityWhichSavesUnderFirstFreeKeyAndListShowsIt() throws Exception {
        // Key "0" is taken, so the saved timer must land on "1".
        prefs().edit().putString("0", "Trip;1/1/2019;11:00").commit();
        ActivityController<MainActivity> main = launch();
        main.get().findViewById(R.id.fab).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(AddActivity.class.getName(), intent.getComponent().getClassName());
        // Main is paused and stopped while AddActivity is in front, as on a device.
        main.pause().stop();

        // AddActivity is built from the very intent that main started.
        AddActivity add = Robolectric.buildActivity(AddActivity.class, intent).setup().get();
        ((TextView) add.findViewById(R.id.name)).setText("Exam");
        ((DatePicker) add.findViewById(R.id.date)).updateDate(2030, 2, 14);
        // The date picker's month index 2 is stored as 3, and minute 5 is stored as an unpadded 5.
        TimePicker time = (TimePicker) add.findViewById(R.id.time);
        time.setCurrentHour(8);
        time.setCurrentMinute(5);
        add.findViewById(R.id.save).performClick();
        assertTrue(add.isFinishing());
        assertEquals("Exam;14/3/2030;8:5", prefs().getString("1", null));

        // Main returns to the front; after one tick its list must hold both timers, the new one
        // second.
        main.restart().start().resume();
        tick();
        assertEquals(2, list(main.get()).getChildCount());
        assertEquals("Exam", text(list(main.get()).getChildAt(1), R.id.view2));
    }

    @Test
    public void trashRemovesItsRowsTimerByKey() throws Exception {
        prefs().edit().putString("3", "Trip;1/1/2019;11:00").putString("7", "Exam;2/1/2020;13:30").commit();
        MainActivity activity = launch().get();
        // The trash button on the second row must delete only key 7.
        list(activity).getChildAt(1).findViewById(R.id.trash).performClick();
        assertEquals(activity.getString(R.string.main_deleted_item), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs().contains("3"));
        assertFalse(prefs().contains("7"));
        // The list is checked after a tick, so the next redraw has run.
        tick();
        assertEquals(1, list(activity).getChildCount());
        assertEquals("Trip", text(list(activity).getChildAt(0), R.id.view2));
    }
}
