/*
 * Shows a list of named timers that count up from a past moment or down to a future one, and
 * refreshes every row once a second. reloadList reads the entries from a private preference file
 * into three parallel lists: the names, the dates and their preference keys. The adapter's getView
 * reads those lists directly to build each row. A java.util.Timer started in onCreate invalidates
 * the list every second on the UI thread, so each visible row recomputes its interval against the
 * current time. The navigation drawer, the floating button and each row's trash icon add, clear or
 * delete entries, and each of those paths ends in reloadList or in AddActivity.
 */
package com.brasavia.agetimer;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melnykov.fab.FloatingActionButton;
import com.mikepenz.iconics.typeface.FontAwesome;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;

/**
 * Keeps the row data in fields that the lifecycle methods, the drawer listeners and the inner
 * adapter all share, so every one of them works on the same lists.
 */
public class MainActivity extends ActionBarActivity {

    /**
     * Reset to the current time at the start of each getView call and used as one end of that
     * row's interval; the value set at construction is overwritten before getView reads it.
     */
    DateTime nowDate = DateTime.now();


    private FloatingActionButton fab;
    /**
     * Also redrawn from the timer callback, which is why that callback posts its work to the UI
     * thread.
     */
    private ListView listView;

    /**
     * Created in onCreate and cancelled in onDestroy; its own thread runs MyTimerTask once a
     * second.
     */
    private Timer mTimer;
    private TimerTask mMyTimerTask;
    private ArrayAdapter<DateTime> adapter;

    /**
     * After each reloadList, position i of dateList, names and index describe the same entry, and
     * the trash handler relies on that to remove the right preference key.
     */
    List<DateTime> dateList = new ArrayList<DateTime>();
    List<String> names = new ArrayList<String>();
    /**
     * Holds the preference key of each loaded entry, which can differ from its row position: with
     * keys 0 and 3 stored, index is [0, 3], so deleting row 1 removes key 3.
     */
    List<String> index = new ArrayList<String>();


    @Override
    protected void onStart() {
        // Rebuilds the lists from the preference file whenever the activity becomes visible, so
        // the rows match what is stored each time it returns to the front.
        reloadList();
        super.onStart();
    }

    @Override
    //Launches the app
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        // The button starts hidden, without animation, and each reloadList shows it two seconds
        // later.
        fab.hide(false);

        //Drawer Code
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

                // The built drawer is kept in drawerResult so onBackPressed can check whether it
                // is open and close it.
                drawerResult = new Drawer()
                .withActivity(this)
                .withToolbar(toolbar)
                .withActionBarDrawerToggle(true)
                .withHeader(R.layout.drawer_header)
                .addDrawerItems(
                        new PrimaryDrawerItem().withName(getString(R.string.menu_timers)).withIcon(FontAwesome.Icon.faw_circle_o),
                        new PrimaryDrawerItem().withName(getString(R.string.menu_add)).withIcon(FontAwesome.Icon.faw_plus),
                        new PrimaryDrawerItem().withName(getString(R.string.menu_deleteall)).withIcon(FontAwesome.Icon.faw_trash),
                        new DividerDrawerItem(),
                        new SecondaryDrawerItem().withName(R.string.AgeTimer_Nav_Rate).withIcon(FontAwesome.Icon.faw_star_half_full)
                )
                .withOnDrawerListener(new Drawer.OnDrawerListener() {
                    @Override
                    public void onDrawerOpened(View drawerView) {
                        // Hide keyboard when a drawer have been opened
                        InputMethodManager inputMethodManager;
                        inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                        View focused = MainActivity.this.getCurrentFocus();
                        // getCurrentFocus returns null when no view in the window has focus, so
                        // the keyboard is hidden only when a focused view can supply a window
                        // token.
                        if (focused != null) {
                            inputMethodManager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
                        }

                    }
                    @Override
                    public void onDrawerClosed(View drawerView) {
                    }
                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {
                    }
                })
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id, IDrawerItem drawerItem) {
                        // Positions leave the header out: timers 0, add 1, delete all 2, divider
                        // 3, rate 4. Reordering the drawer items means updating these numbers.
                        if(position == 1) {
                            // callOnClick runs the listener that reloadList sets on the button,
                            // which starts AddActivity; callOnClick needs API level 15, hence the
                            // TargetApi annotation on this method.
                            fab.callOnClick(); //Open add dialogue on menu item ADD is clicked
                        }
                        if(position == 2) {
                                //Clear Saved Data from Preferences
                                SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPref.edit();
                                // clear removes every key in this preference file, not only the
                                // timer keys 0 to 49. commit writes synchronously before the list
                                // is rebuilt from the now empty file, and the rebuild brings the
                                // tutorial views back.
                                editor.clear();
                                editor.commit();
                                Toast.makeText(MainActivity.this, getString(R.string.menu_deleted_all), Toast.LENGTH_SHORT).show();
                                reloadList();
                        }
                        if(position == 4) {
                            Toast.makeText(MainActivity.this, getString(R.string.menu_no_idea), Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .withOnDrawerItemLongClickListener(new Drawer.OnDrawerItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id, IDrawerItem drawerItem) {
                        // show helper on long press
                        if (drawerItem instanceof SecondaryDrawerItem) {
                            // Only the rate entry is a SecondaryDrawerItem, and it was named by
                            // string resource id, so that id is resolved to text here.
                            Toast.makeText(MainActivity.this, getString(((SecondaryDrawerItem)drawerItem).getNameRes()), Toast.LENGTH_SHORT).show();
                        }
                        // Returning false reports the long press as not consumed.
                        return false;
                    }
                })
                .build();

        // mTimer To force update the format showing the number go up
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = new Timer();
        mMyTimerTask = new MyTimerTask();
        // The first tick comes after one second and then one every second; ticks run on the
        // timer's own thread, not the UI thread.
        mTimer.schedule(mMyTimerTask, 1000, 1000);

        //Setup View
        adapter = new ArraySwipeAdapterSample();
        listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(adapter);
        // Links the floating button to the list so that it hides and reappears as the list
        // scrolls.
        fab.attachToListView(listView);

    }
    /**
     * Runs on the java.util.Timer thread, which is why run hands its work to runOnUiThread.
     */
    class MyTimerTask extends TimerTask {

        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // invalidateViews redraws each visible row through getView, which reads the
                    // clock again, so the numbers advance by one second per tick.
                    listView.invalidateViews();
                }
            });

        }

    }

    /**
     * Rebuilds the three lists and the tutorial visibility from the preference file and re-arms
     * the floating button. It is called from onStart, onResume, the delete-all drawer item and
     * each trash click, all on the UI thread.
     */
    public void reloadList(){
        // The Handler binds to the calling thread's looper, here the UI thread, so fab.show runs
        // there two seconds later; each call posts another show.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                fab.show();
            }
        }, 2000);


        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        String defaultValue = "";

        // Clearing first keeps a repeated reload from appending duplicates of entries already
        // loaded.
        dateList.clear();
        names.clear();
        index.clear();

        // Only keys "0" to "49" are read, so gaps are skipped and an entry stored under any other
        // key never appears.
        for (int i = 0; i < 50; i++) {
            String key = String.valueOf(i);
            if (sharedPref.contains(key)) {
                index.add(key);
                String oneItem = sharedPref.getString(key, defaultValue);
                // Each value has the form name;day/month/year;hour:minute. For
                // Birthday;25/12/1990;14:30 the name is Birthday (before the first semicolon), the
                // date is 25/12/1990 (between the first and last) and the time is 14:30 (after the
                // last). A semicolon inside the name would push part of the name into the date
                // text, and a value with no semicolon makes indexOf return -1 and substring throw.
                String name = oneItem.substring(0, oneItem.indexOf(';'));
                String date = oneItem.substring(oneItem.indexOf(';')+1, oneItem.lastIndexOf(';'));
                String time = oneItem.substring(oneItem.lastIndexOf(';')+1);
                names.add(name);
                // The arguments are year, month, day, hour, minute and second, in the default time
                // zone. For 25/12/1990 the year is the text after the last slash (1990), the month
                // is the text between the slashes (12) and the day is the text before the first
                // (25); seconds are fixed at 0. Non-numeric parts throw NumberFormatException, and
                // Joda-Time rejects out-of-range fields.
                dateList.add(new DateTime(Integer.parseInt(date.substring(date.lastIndexOf('/')+1)),

                                        Integer.parseInt(date.substring(date.indexOf('/')+1, date.lastIndexOf('/'))),
                                        Integer.parseInt(date.substring(0,date.indexOf('/'))),

                        Integer.parseInt(time.substring(0, time.indexOf(':'))),
                        Integer.parseInt(time.substring(time.indexOf(':')+1)), 0));
            }
        }

        //Check if both lists are empty and if so show the tutorial
        if(names.isEmpty() && dateList.isEmpty()) {
            //Make tutorial visible
            TextView textView = (TextView) findViewById(R.id.textView);
            // names and dateList grow together, so both are empty only when no entry was loaded,
            // and only then are the tutorial text and image shown.
            textView.setVisibility(View.VISIBLE);
            TextView textView2 = (TextView) findViewById(R.id.textView2);
            textView2.setVisibility(View.VISIBLE);
            ImageView img = (ImageView) findViewById(R.id.imageView);
            img.setVisibility(View.VISIBLE);
        }else {
            //make tutorial invisible
            TextView textView = (TextView) findViewById(R.id.textView);
            // INVISIBLE hides the tutorial but keeps its layout space, unlike GONE.
            textView.setVisibility(View.INVISIBLE);
            TextView textView2 = (TextView) findViewById(R.id.textView2);
            textView2.setVisibility(View.INVISIBLE);
            ImageView img = (ImageView) findViewById(R.id.imageView);
            img.setVisibility(View.INVISIBLE);
        }
        // Setting the listener here replaces any earlier one, so repeated reloads leave a single
        // handler that opens AddActivity.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, AddActivity.class);
                startActivity(intent);
            }
        });


    }
    /**
     * Serves rows straight from the activity's dateList and names instead of from the
     * ArrayAdapter's own item storage, so getCount and getView follow those lists.
     */
    public class ArraySwipeAdapterSample extends ArrayAdapter {
        public ArraySwipeAdapterSample() {
            super(MainActivity.this, dateList.size());
        }
        public boolean isEmpty() {
            return false;
        }
        public boolean hasStableIds() {
            return false;
        }
        public Object getItem(int i)  {
            return null;
        }
        public long getItemId(int i)  {
            return i; }
        public int getViewTypeCount() { return 1; }
        public int getItemViewType(int i) { return 0; }
        public boolean areAllItemsEnabled() { return false; }
        /**
         * Each row reports itself disabled, so the ListView does not treat a tap on a row as an
         * item click; the trash icon's own listener still fires.
         */
        public boolean isEnabled(int i) { return false; }
        public void registerDataSetObserver(DataSetObserver dataSetObserver) { }
        public void unregisterDataSetObserver(DataSetObserver dataSetObserver) { }
        @Override
        public int getCount() {
            return dateList.size()  ;
        }
        @SuppressWarnings("unchecked")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent)  {
            final View result;

            // A recycled row view is reused as it is; every text, colour and icon below is
            // rewritten, so nothing from its previous position stays visible.
            if (convertView == null) {

                result = getLayoutInflater().inflate(R.layout.timer_list_fragment, parent, false);

            } else {
                result = convertView;
            }


            // The listener is attached on every bind and captures this call's position, so a
            // recycled view's trash icon acts on the row it now shows.
            result.findViewById(R.id.trash).setOnClickListener(

                    new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            Toast.makeText(MainActivity.this, getString(R.string.main_deleted_item), Toast.LENGTH_SHORT).show();
                            // The key is read from index at this position before reloadList clears
                            // the lists. apply updates the in-memory preferences at once, so the
                            // reload no longer sees the removed entry even though the disk write
                            // finishes later.
                            dateList.remove(position);
                            names.remove(position);
                            SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.remove(index.get(position));
                            editor.apply();
                            reloadList();
                        }
            });


            ImageView trash = (ImageView)result.findViewById(R.id.trash);
            trash.setEnabled(true);

            //get time of now
            nowDate = DateTime.now();

            Interval interval;

            // The row's MaterialEditText serves as the entry's label; it receives the name and a
            // left icon that shows which way the timer runs.
            MaterialEditText matText = (MaterialEditText)result.findViewById(R.id.view2);

            // Joda-Time rejects an Interval whose end is before its start, so the earlier moment
            // goes first. A future entry counts down with the alarm icon; a past or equal one
            // counts up with the clock icon.
            if(nowDate.isBefore(dateList.get(position).getMillis())) {
                interval = new Interval(nowDate, dateList.get(position));
                matText.setIconLeft(R.drawable.alarm);
            }else {
                interval = new Interval(dateList.get(position), nowDate );
                matText.setIconLeft(R.drawable.clock);
            }
            matText.setText(names.get(position));


            // Units come from whole standard days, hours, minutes and seconds, with a year taken
            // as 365 days. For 800 days, 5 hours, 3 minutes and 9 seconds: years 800/365 = 2, days
            // 800%365 = 70, hours 5, minutes 3, seconds 9.
            Duration duration = interval.toDuration();
            // Leading zero units are shown in the light colour until the first non-zero unit
            boolean allZero = true;
            Long tempTimeValue;
            TextView yearNumericTextView = (TextView) result.findViewById(R.id.yearsText);
            tempTimeValue = duration.getStandardDays()/365;
            if(tempTimeValue > 0) {
                allZero = false;
            }
            yearNumericTextView.setText(String.valueOf(tempTimeValue));
            if(tempTimeValue == 0 && allZero) {
                yearNumericTextView.setTextColor(getResources().getColor(R.color.Age_yearLight));
                TextView yearTextView = (TextView) result.findViewById(R.id.yearsUnder);
                yearTextView.setTextColor(getResources().getColor(R.color.Age_yearLight));
                allZero = true;
            }else {
                yearNumericTextView.setTextColor(getResources().getColor(R.color.Age_year));
                TextView yearTextView = (TextView) result.findViewById(R.id.yearsUnder);
                yearTextView.setTextColor(getResources().getColor(R.color.Age_year));

            }

            TextView daysNumericTextView = (TextView) result.findViewById(R.id.daysText);
            tempTimeValue = duration.getStandardDays()%365;
            daysNumericTextView.setText("");
            daysNumericTextView.setText(String.valueOf(tempTimeValue));
            if(tempTimeValue > 0) {
                allZero = false;
            }
            if(tempTimeValue == 0 && allZero){
                daysNumericTextView.setTextColor(getResources().getColor(R.color.Age_dayLight));
                TextView daysTextView = (TextView)result.findViewById(R.id.daysUnder);
                daysTextView.setTextColor(getResources().getColor(R.color.Age_dayLight));
            }else {
                daysNumericTextView.setTextColor(getResources().getColor(R.color.Age_day));
                TextView daysTextView = (TextView)result.findViewById(R.id.daysUnder);
                daysTextView.setTextColor(getResources().getColor(R.color.Age_day));
            }
            TextView hourNumericTextView = (TextView) result.findViewById(R.id.hoursText);
            tempTimeValue = duration.getStandardHours()%24;
            hourNumericTextView.setText(String.valueOf(tempTimeValue));
            if(tempTimeValue > 0) {
                allZero = false;
            }
            if (tempTimeValue == 0 && allZero) {
                hourNumericTextView.setTextColor(getResources().getColor(R.color.Age_hourLight));
                TextView hoursTextView = (TextView) result.findViewById(R.id.hoursUnder);
                hoursTextView.setTextColor(getResources().getColor(R.color.Age_hourLight));
                allZero = true;
            } else {
                hourNumericTextView.setTextColor(getResources().getColor(R.color.Age_hour));
                TextView hoursTextView = (TextView) result.findViewById(R.id.hoursUnder);
                hoursTextView.setTextColor(getResources().getColor(R.color.Age_hour));
            }
            TextView minuteNumericTextView = (TextView) result.findViewById(R.id.minutesText);
            tempTimeValue = duration.getStandardMinutes()%60;
            minuteNumericTextView.setText(String.valueOf(tempTimeValue));
            if(tempTimeValue > 0) {
                allZero = false;
            }
            if(tempTimeValue == 0 && allZero) {
                minuteNumericTextView.setTextColor(getResources().getColor(R.color.Age_minuteLight));
                TextView minutesTextView = (TextView) result.findViewById(R.id.minutesUnder);
                minutesTextView.setTextColor(getResources().getColor(R.color.Age_minuteLight));

                allZero = true;
            }else {
                minuteNumericTextView.setTextColor(getResources().getColor(R.color.Age_minute));
                TextView minutesTextView = (TextView) result.findViewById(R.id.minutesUnder);
                minutesTextView.setTextColor(getResources().getColor(R.color.Age_minute));
            }
            TextView secondNumericTextView = (TextView) result.findViewById(R.id.secondsText);
            tempTimeValue = duration.getStandardSeconds()%60;
            secondNumericTextView.setText(String.valueOf(tempTimeValue));
            if(tempTimeValue > 0) {
                allZero = false;
            }
            // Seconds are light only when every larger unit was zero too. At exactly 4 minutes,
            // the minutes value clears allZero, so a seconds value of 0 keeps the full colour
            // while years, days and hours stay light.
            if(tempTimeValue == 0 && allZero) {
                secondNumericTextView.setTextColor(getResources().getColor(R.color.Age_secondLight));
                TextView secondsTextView = (TextView) result.findViewById(R.id.secondsUnder);
                secondsTextView.setTextColor(getResources().getColor(R.color.Age_secondLight));
            }else {
                secondNumericTextView.setTextColor(getResources().getColor(R.color.Age_second));
                TextView secondsTextView = (TextView) result.findViewById(R.id.secondsUnder);
                secondsTextView.setTextColor(getResources().getColor(R.color.Age_second));
            }

            return result;
        }
    }

    @Override
    protected void onResume() {
        // Runs after onStart on every start, so a start rebuilds the list twice, while a pause and
        // resume without a stop rebuilds it once.
        reloadList();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The timer is started in onCreate, so a recreated activity starts its own.
        mTimer.cancel();
        super.onDestroy();
    }

    /**
     * Assigned in onCreate. This null initializer runs at construction, before onCreate, so it
     * does not overwrite the built drawer even though it is declared below that code.
     */
    private Drawer.Result drawerResult = null;


    //This prevents the drawer from CLOSING the app but simply closing the drawer
    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, and only when the drawer is closed does it fall
        // through to the default behaviour, which finishes the activity.
        if (drawerResult.isDrawerOpen()) {
            drawerResult.closeDrawer();
        }else {
            super.onBackPressed();
        }
    }

}
