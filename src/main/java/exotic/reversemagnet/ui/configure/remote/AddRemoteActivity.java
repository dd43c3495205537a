/*
 * Screen for creating or editing one Remote: a start time, an end time and seven day toggles,
 * shown next to a name and color that are only displayed. onCreate takes the Remote from the
 * intent or, if none was passed, builds one with the current time for both ends and Monday to
 * Friday selected; initViews then fills the buttons and toggles from it. Tapping a time button
 * opens TimePickerFragment, which calls timeSet on the host activity to store and show the picked
 * time. save builds a fresh Remote from the stored times and current toggles and returns it with
 * RESULT_OK; up navigation returns RESULT_CANCELED.
 */
package exotic.reversemagnet.ui.configure.remote;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import exotic.reversemagnet.R;
import exotic.reversemagnet.model.Remote;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class AddRemoteActivity extends AppCompatActivity {

    /**
     * Keys for the start intent; EXTRA_REMOTE also carries the edited Remote back in the result.
     */
    public static final String EXTRA_REMOTE = "EXTRA_REMOTE";
    public static final String EXTRA_NAME = "EXTRA_NAME";
    public static final String EXTRA_COLOR = "EXTRA_COLOR";
    /**
     * Bundle keys for the picked times, saved as epoch milliseconds.
     */
    private static final String STATE_START = "STATE_START";
    private static final String STATE_END = "STATE_END";

    private String name;
    private int color;
    private Remote remote;
    /**
     * The times being edited; they start from the Remote and are replaced by timeSet,
     * independently of the remote field.
     */
    private Date startDate;
    private Date endDate;
    private Button startButton;
    private Button endButton;
    private ToggleButton toggleMonday;
    private ToggleButton toggleTuesday;
    private ToggleButton toggleWednesday;
    private ToggleButton toggleThursday;
    private ToggleButton toggleFriday;
    private ToggleButton toggleSaturday;
    private ToggleButton toggleSunday;

    /**
     * 24-hour HH:mm text for the two time buttons, e.g. 07:05.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

    public static Intent getStartingIntent(Context context, Remote remote, String name, int color){
        Intent intent = new Intent(context, AddRemoteActivity.class);
        intent.putExtra(EXTRA_REMOTE, remote);
        intent.putExtra(EXTRA_NAME, name);
        intent.putExtra(EXTRA_COLOR, color);
        return intent;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up returns RESULT_CANCELED and consumes the item; any other item is left to the
        // superclass.
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_remote);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A missing Remote extra means a new entry is being created.
        remote = getIntent().getParcelableExtra(EXTRA_REMOTE);
        name = getIntent().getStringExtra(EXTRA_NAME);
        color = getIntent().getIntExtra(EXTRA_COLOR, Color.RED);
        if(remote == null){
            startDate = new Date();
            endDate = new Date();
            // Default for a new entry: both times are now, and the flags are true for the five
            // weekdays and false for the weekend, in Monday-first order.
            remote = new Remote(
                    startDate,
                    endDate,
                    new boolean[] {true, true, true, true, true, false, false});
        } else {
            startDate = remote.startDate;
            endDate = remote.endDate;
        }
        // Times picked before the screen was recreated, e.g. by a rotation, are kept. The day
        // toggles restore their own state.
        if (savedInstanceState != null) {
            // Runs after the intent values are read, so the saved times replace them;
            // onSaveInstanceState writes both keys every time.
            startDate = new Date(savedInstanceState.getLong(STATE_START));
            endDate = new Date(savedInstanceState.getLong(STATE_END));
        }

        initViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // startDate and endDate are non-null here because onCreate assigns both on every path
        // before the screen is shown.
        outState.putLong(STATE_START, startDate.getTime());
        outState.putLong(STATE_END, endDate.getTime());
    }

    /**
     * Initializes all views
     */
    private void initViews() {
        startButton = findViewById(R.id.btn_remote_start);
        startButton.setText(sdf.format(startDate));
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picker id 0 means start and 1 means end; timeSet uses the same ids to decide
                // which time to replace.
                showTimePickerDialog(0, startDate);
            }
        });

        endButton = findViewById(R.id.btn_remote_end);
        endButton.setText(sdf.format(endDate));
        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePickerDialog(1, endDate);
            }
        });


        View colorView = findViewById(R.id.view_color);
        // Color and name are display only and are not part of the saved Remote.
        colorView.setBackgroundColor(color);

        TextView nameTextView = findViewById(R.id.tv_name);
        nameTextView.setText(name);

        toggleMonday = findViewById(R.id.tb_monday);
        toggleTuesday = findViewById(R.id.tb_tuesday);
        toggleWednesday = findViewById(R.id.tb_wednesday);
        toggleThursday = findViewById(R.id.tb_thursday);
        toggleFriday = findViewById(R.id.tb_friday);
        toggleSaturday = findViewById(R.id.tb_saturday);
        toggleSunday = findViewById(R.id.tb_sunday);
        // Toggles are filled from remote, which for a new entry is the Monday to Friday default.
        toggleMonday.setChecked(remote.days[0]);
        toggleTuesday.setChecked(remote.days[1]);
        toggleWednesday.setChecked(remote.days[2]);
        toggleThursday.setChecked(remote.days[3]);
        toggleFriday.setChecked(remote.days[4]);
        toggleSaturday.setChecked(remote.days[5]);
        toggleSunday.setChecked(remote.days[6]);

        Button saveButton = findViewById(R.id.btn_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });
    }

    /**
     * Updates the remote
     */
    private void updateRemote(){
        // Builds a new Remote object from the stored times and each toggle's current state in
        // Monday-first order.
        remote = new Remote(
                startDate,
                endDate,
                new boolean[] {
                        toggleMonday.isChecked(),
                        toggleTuesday.isChecked(),
                        toggleWednesday.isChecked(),
                        toggleThursday.isChecked(),
                        toggleFriday.isChecked(),
                        toggleSaturday.isChecked(),
                        toggleSunday.isChecked()
                });
    }

    /**
     * Static and public with its state kept in the arguments bundle, so the fragment manager can
     * recreate it through the default constructor, for instance after a rotation.
     */
    public static class TimePickerFragment extends DialogFragment
            implements TimePickerDialog.OnTimeSetListener {

        private static final String ARGS_ID = "ARGS_ID";
        private static final String ARGS_DATE = "ARGS_DATE";

        public static TimePickerFragment newInstance(int viewId, Date initValue) {
            Bundle args = new Bundle();
            args.putInt(ARGS_ID, viewId);
            // The Date is passed as epoch milliseconds and rebuilt in onCreateDialog.
            args.putLong(ARGS_DATE, initValue.getTime());

            TimePickerFragment fragment = new TimePickerFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the given time as the default values for the picker
            long timestamp = getArguments().getLong(ARGS_DATE);
            Date date = new Date(timestamp);

            Calendar c = Calendar.getInstance();
            c.setTime(date);

            // Only hour and minute of the given time are offered, in the device's 12 or 24-hour
            // setting.
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);

            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), this, hour, minute,
                    DateFormat.is24HourFormat(getActivity()));
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Pass the chosen time back to the activity
            AddRemoteActivity activity = (AddRemoteActivity) getActivity();
            // The host must be an AddRemoteActivity; the stored id tells it which time was picked,
            // with 0 if the key is missing.
            activity.timeSet(getArguments().getInt(ARGS_ID, 0), hourOfDay, minute);
        }
    }


    /**
     * Notifies the activity of a time being set
     * @param id The id of the picker (0 for start, 1 for end)
     * @param hour The hour
     * @param minute The minute
     */
    private void timeSet(int id, int hour, int minute){
        // The calendar starts at the current date and time and only hour and minute are replaced,
        // so the day and seconds come from now. For example timeSet(1, 18, 30) sets endDate to
        // today at 18:30 plus the current seconds and shows 18:30.
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        switch (id){
            case 0:
                startDate = calendar.getTime();
                startButton.setText(sdf.format(startDate));
                break;
            case 1:
                endDate = calendar.getTime();
                endButton.setText(sdf.format(endDate));
                break;
            // Any other id changes nothing.
            default:
        }
    }


    /**
     * Shows a time picker
     * @param id The id of the picker (0 for start, 1 for end)
     * @param initValue The original value
     */
    public void showTimePickerDialog(int id, Date initValue) {
        DialogFragment newFragment = TimePickerFragment.newInstance(id, initValue);
        newFragment.show(getSupportFragmentManager(), "timePicker");
    }

    /**
     * Saves the remote and finishes the activity
     */
    private void save(){
        Intent data = new Intent();
        // The Remote is rebuilt right before it is sent, so it reflects the last picked times and
        // the toggles at the moment of saving.
        updateRemote();
        data.putExtra(EXTRA_REMOTE, remote);
        setResult(RESULT_OK, data);
        finish();
    }
}
