/*
 * Collects a name, date and time from the form and stores them as one string in the app's private
 * preference file, where the list screen reads them back. The save button is the only way into
 * save. On success the activity finishes. If the name is bad or every slot is taken, the activity
 * stays open and shows a toast.
 */
package com.brasavia.agetimer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import com.rengwuxian.materialedittext.MaterialEditText;

public class AddActivity extends ActionBarActivity {

    @Override
    //Shows the form for a new timer
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add);

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });
    }

    //Saves the timer as "name;day/month/year;hour:minute" under the first free key "0" to "49",
    //the keys and the format that MainActivity.reloadList reads
    public void save() {
        String name = ((MaterialEditText) findViewById(R.id.name)).getText().toString();
        // reloadList splits the value at ';', so a name holding one could not be read back.
        if (name.isEmpty() || name.contains(";")) {
            Toast.makeText(this, getString(R.string.add_bad_name), Toast.LENGTH_SHORT).show();
            return;
        }
        DatePicker date = (DatePicker) findViewById(R.id.date);
        TimePicker time = (TimePicker) findViewById(R.id.time);
        // Uses the same file name and mode that the tests open through MainActivityTest.prefs.
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // Keys are tried from 0 upward, so a gap left by a deletion is refilled before any higher
        // key is used; with "0" and "2" taken, the new timer goes under "1".
        for (int i = 0; i < 50; i++) {
            String key = String.valueOf(i);
            // Hour and minute are written without padding, so five past eight is stored as "8:5".
            if (!sharedPref.contains(key)) {
                // DatePicker counts months from 0.
                sharedPref.edit().putString(key, name + ";" + date.getDayOfMonth() + "/" + (date.getMonth() + 1) + "/" + date.getYear()
                        + ";" + time.getCurrentHour() + ":" + time.getCurrentMinute()).commit();
                // commit has already written the value synchronously, so the list screen that
                // reappears after finish can read the new entry.
                finish();
                return;
            }
        }
        // Reached only when all fifty keys exist, and nothing is written.
        Toast.makeText(this, getString(R.string.add_full), Toast.LENGTH_SHORT).show();
    }
}
