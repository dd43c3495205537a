/*
 * Drives ConfigActivity under Robolectric against a Lamp fake whose writes list records each
 * written value as a string, and checks both what the screen shows and the exact order of those
 * strings. The open helpers build and set up the activity and then let posted work run. The
 * no-argument form also clears the writes made while opening, so each test sees only the writes
 * its own steps cause. Dialogs are answered through the latest shown AlertDialog. Screens the
 * config screen launches, such as ColorActivity and AddRemoteActivity, are built from the intent
 * it started, and their result is handed back with receiveResult.
 */
package exotic.reversemagnet.ui;

import static exotic.reversemagnet.ReverseMagnetBluetooth.Characteristic.*;
import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import exotic.reversemagnet.ExoticPreferences;
import exotic.reversemagnet.Lamp;
import exotic.reversemagnet.R;
import exotic.reversemagnet.Ui;
import exotic.reversemagnet.ui.configure.ConfigActivity;
import exotic.reversemagnet.ui.configure.color.ColorActivity;
import exotic.reversemagnet.ui.configure.remote.AddRemoteActivity;
import exotic.reversemagnet.ui.dfu.DfuActivity;
import exotic.reversemagnet.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {
    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    /**
     * A fresh lamp fake per test; before calling open(), tests shape it through set, failing and
     * slowWrites to control what the screen reads and how its writes go.
     */
    private final Lamp lamp = Lamp.reverseMagnet(ADDRESS);
    /**
     * Built on the Robolectric application so tests can seed known addresses and read back what
     * the activity remembered or forgot.
     */
    private final ExoticPreferences preferences = new ExoticPreferences(RuntimeEnvironment.getApplication());

    private ConfigActivity open(Intent intent) {
        // setup() takes the activity through create, start and resume; the idle afterwards lets
        // the work posted while opening run before any assertion.
        ConfigActivity activity = Robolectric.buildActivity(ConfigActivity.class, intent).setup().get();
        Ui.idle(100);
        return activity;
    }

    private ConfigActivity open() {
        ConfigActivity activity = open(ConfigActivity.getStartingIntent(RuntimeEnvironment.getApplication(), lamp.device));
        // Opening writes to the lamp (the first test sees a switch-on write and a time write), so
        // clearing here leaves only the writes caused by the test's own steps; this is why the
        // leaving tests expect a single write.
        lamp.writes.clear();
        return activity;
    }

    private static <T extends View> T view(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static boolean checked(View parent, int id) {
        return ((CompoundButton) parent.findViewById(id)).isChecked();
    }

    private static View remoteRow(Activity activity, int position) {
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, so this
        // only reaches rows already bound on screen.
        return ((RecyclerView) view(activity, R.id.rv_remote_list)).findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * A finger's tap on the middle of the row's view with the given id, given to the row as the
     * screen gives it.
     */
    private static void tap(View row, int id) {
        View target = row.findViewById(id);
        int[] rowAt = new int[2];
        int[] at = new int[2];
        row.getLocationInWindow(rowAt);
        target.getLocationInWindow(at);
        // The tap point is the target's centre in the row's own coordinates: the target's window
        // offset minus the row's, plus half the target's size. For example, a target at x 200 in a
        // row starting at x 16, with width 48, gives 184 + 24 = 208.
        float x = at[0] - rowAt[0] + target.getWidth() / 2f;
        float y = at[1] - rowAt[1] + target.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Dispatching through the row instead of calling performClick on the target lets the row's
        // own touch handling see the gesture; the remotes test relies on this to show that the
        // toggle stays as it was and the edit screen opens.
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event follows 50 ms after the down, well under the long-press delay, so this
        // counts as a plain tap.
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Ui.idle(100);
    }

    /**
     * Clicks one button of the most recently shown AlertDialog, given as a DialogInterface.BUTTON_
     * constant, then idles so whatever the click triggers has run.
     */
    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        Ui.idle(100);
    }

    @Test
    public void tappingALampReadsItIntoTheScreenThenSwitchesItOnAndSetsTheTime() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Requires MainActivity to have registered exactly one LE scan callback; handing it an
        // advertisement makes the lamp appear in the list.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback()
                .onLeScan(lamp.device, -60, Lamp.advertisement("Kitchen", 1000, 4, false, 2));
        Ui.idle(100);
        ((RecyclerView) view(main, R.id.device_list)).findViewHolderForAdapterPosition(1).itemView.performClick();

        // ConfigActivity is opened with the intent MainActivity actually started on the row click,
        // so this covers the real hand-off rather than getStartingIntent.
        ConfigActivity activity = open(shadowOf(main).getNextStartedActivity());

        assertEquals("Kitchen", ((TextView) view(activity, R.id.et_device_name)).getText().toString());
        assertTrue(checked(activity.getWindow().getDecorView(), R.id.cb_device_default));
        assertTrue(checked(activity.getWindow().getDecorView(), R.id.tb_led2));
        assertFalse(checked(activity.getWindow().getDecorView(), R.id.tb_led1));
        // Intensity and colour are the lamp fake's values as read during opening.
        assertEquals(40, ((SeekBar) view(activity, R.id.sb_device_intensity)).getProgress());
        assertEquals(Color.RED, ((ColorDrawable) view(activity, R.id.btn_color_picker).getBackground()).getColor());
        assertEquals(View.GONE, view(activity, R.id.rl_loading).getVisibility());
        // Exactly two writes follow the read: the switch-on value first, then a time value whose
        // eight upper-case hex digits change with the clock, hence the pattern instead of a fixed
        // string.
        assertEquals(2, lamp.writes.size());
        assertEquals("0102=01", lamp.writes.get(0));
        assertTrue(lamp.writes.get(1).matches("0602=[0-9A-F]{8}"));
    }

    @Test
    public void aLampOpenedWithBluetoothOffIsReadOnceTheUserTurnsItOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ConfigActivity activity = open();
        Intent enable = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        // No GATT link exists yet, because the screen waits for the answer to the enable request
        // before connecting.
        assertNull(lamp.gatt);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Bluetooth is enabled in the shadow before the result is delivered, so the screen finds
        // it on when it reacts to RESULT_OK and then reads the lamp.
        shadowOf(activity).receiveResult(enable, Activity.RESULT_OK, null);
        Ui.idle(100);
        assertEquals("Kitchen", ((TextView) view(activity, R.id.et_device_name)).getText().toString());
        assertEquals(View.GONE, view(activity, R.id.rl_loading).getVisibility());
    }

    @Test
    public void ledsInTheirDefaultStateAreSetToTheFirstLed() {
        lamp.set(LEDS_STATUS, 0);
        // open(Intent) keeps the writes made while opening, so they are cleared by hand here and
        // the last one is the one checked.
        lamp.writes.clear();
        open(ConfigActivity.getStartingIntent(RuntimeEnvironment.getApplication(), lamp.device));

        assertEquals("0202=02", lamp.writes.get(lamp.writes.size() - 1));
    }

    @Test
    public void failedReadShowsTheErrorAndTheForceQuitButton() {
        // Making the firmware-version read fail stops loading; the screen then shows the error and
        // the force-quit button, and hides the progress bar.
        lamp.failing = FW_VERSION;
        ConfigActivity activity = open();

        assertTrue(Ui.shows(activity, R.string.errorReadingDataQuit));
        assertTrue(Ui.shows(activity, R.string.cantReadDevice));
        assertTrue(view(activity, R.id.btn_force_quit).isShown());
        assertEquals(View.GONE, view(activity, R.id.pb_progress).getVisibility());
    }

    @Test
    public void ledsIntensityAndPickedColourAreWrittenAtOnce() {
        ConfigActivity activity = open();
        // Set only after opening, so the reads are not slowed; the list must still hold each of
        // the three changes once, in the order they were made.
        lamp.slowWrites = true;

        view(activity, R.id.tb_led3).performClick();
        ((SeekBar) view(activity, R.id.sb_device_intensity)).setProgress(80);
        // The colour screen is built from the intent the picker button started, its done item is
        // pressed, and its result code and data are passed back as the activity result.
        view(activity, R.id.btn_color_picker).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        ColorActivity colors = Robolectric.buildActivity(ColorActivity.class, pick).setup().get();
        shadowOf(colors).clickMenuItem(R.id.action_done);
        shadowOf(activity).receiveResult(pick, shadowOf(colors).getResultCode(), shadowOf(colors).getResultIntent());
        Ui.idle(200);

        assertFalse(checked(activity.getWindow().getDecorView(), R.id.tb_led2));
        // Intensity 80 goes out as 50, its hex form (5 × 16 = 80); toggling the third LED also
        // unchecks the second.
        assertEquals(asList("0202=07", "0203=50", "0303=640000"), lamp.writes);
    }

    @Test
    public void ledTogglesActAsOneGroup() {
        ConfigActivity activity = open();
        View screen = activity.getWindow().getDecorView();

        // The first LED starts unchecked (see the first test), so this click checks it and
        // unchecks the second.
        view(activity, R.id.tb_led1).performClick();
        assertTrue(checked(screen, R.id.tb_led1));
        assertFalse(checked(screen, R.id.tb_led2));

        // A second click on the checked toggle leaves it checked, as in a radio group, and writes
        // the same value the default-state test expects.
        view(activity, R.id.tb_led1).performClick();
        assertTrue(checked(screen, R.id.tb_led1));
        assertEquals("0202=02", lamp.writes.get(lamp.writes.size() - 1));
    }

    @Test
    public void saveRemembersTheLampWritesEverySettingAndCloses() {
        ConfigActivity activity = open();
        ((TextView) view(activity, R.id.et_device_name)).setText("Desk");

        view(activity, R.id.btn_save).performClick();

        assertTrue(preferences.getKnownAddresses().contains(ADDRESS));
        // "Desk" is written as the hex of its ASCII bytes (44 65 73 6B). The next record is the
        // hex of 1, 0, 7, 30, 22, 15, 0x41 (30 → 1E, 22 → 16, 15 → 0F), the same remote the
        // remotes test sets, and the loop adds one empty record for each of slots 1 to 9.
        List<String> expected = new ArrayList<>(asList("0303=640000", "0302=00", "0508=4465736B", "0402=0100071E160F41"));
        for (int slot = 1; slot < 10; slot++) {
            expected.add("0402=000" + slot + "0000000000");
        }
        // Intensity 40, read at opening, goes out as 28 (2 × 16 + 8 = 40); the last write is the
        // same mode value written when leaving without saving.
        expected.addAll(asList("0203=28", "0202=05", "0204=01", "0102=02"));
        // Comparing the whole list pins the order, so reordering the save steps fails this test.
        assertEquals(expected, lamp.writes);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedSaveShowsTheError() {
        ConfigActivity activity = open();
        // The failure is set after opening, so every read succeeds and only the name write made
        // during save fails.
        lamp.failing = DEVICE_NAME;

        view(activity, R.id.btn_save).performClick();
        Ui.idle(100);

        assertTrue(Ui.shows(activity, R.string.errorWritingDataQuit));
        assertTrue(Ui.shows(activity, R.string.cantWriteDevice));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void leavingWithoutSavingRestoresTheModeOrDropsTheLink() {
        ConfigActivity back = open();
        back.onBackPressed();
        assertEquals(singletonList("0102=02"), lamp.writes);
        // open() clears the writes again, so the up-button check sees only its own write.
        ConfigActivity up = open();
        shadowOf(up).clickMenuItem(android.R.id.home);
        assertEquals(singletonList("0102=02"), lamp.writes);
        assertTrue(back.isFinishing() && up.isFinishing());

        // Built without the idle that open() adds, so the lamp is still loading when back is
        // pressed; the link is then closed instead of a mode being written.
        ConfigActivity loading = Robolectric.buildActivity(ConfigActivity.class,
                ConfigActivity.getStartingIntent(RuntimeEnvironment.getApplication(), lamp.device)).setup().get();
        loading.onBackPressed();
        assertTrue(loading.isFinishing() && shadowOf(lamp.gatt).isClosed());

        lamp.failing = MASTER_STATUS;
        // A failed mode read ends loading in the error state; force quit from there also closes
        // the link.
        ConfigActivity failed = open();
        view(failed, R.id.btn_force_quit).performClick();
        assertTrue(failed.isFinishing() && shadowOf(lamp.gatt).isClosed());
    }

    @Test
    public void forgetMakesTheLampUnknownAndRestoresTheMode() {
        // Stored before opening, so forgetting has an address to remove.
        preferences.addKnownAddress(ADDRESS);
        ConfigActivity activity = open();

        view(activity, R.id.btn_forget).performClick();

        assertFalse(preferences.getKnownAddresses().contains(ADDRESS));
        assertEquals(singletonList("0102=02"), lamp.writes);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firmwareBelow323OffersTheUpdate() {
        // 3.2.2 is below 3.2.3, so opening offers the update; answering no shows the cancel toast,
        // writes the mode value and finishes.
        lamp.set(FW_VERSION, "3.2.2");
        ConfigActivity no = open();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(no.getString(R.string.cancel), ShadowToast.getTextOfLatestToast());
        assertEquals(singletonList("0102=02"), lamp.writes);
        assertTrue(no.isFinishing());

        ConfigActivity yes = open();
        answer(DialogInterface.BUTTON_POSITIVE);
        // Yes closes the link first; the DfuActivity start is looked for only after idling a
        // second.
        assertTrue(shadowOf(lamp.gatt).isClosed());
        Ui.idle(1000);
        Intent update = shadowOf(yes).getNextStartedActivity();
        assertEquals(DfuActivity.class.getName(), update.getComponent().getClassName());
        // These are the same extras DfuTest's startUpdate builds by hand.
        assertEquals(ADDRESS, update.getStringExtra("adress"));
        assertEquals("ReverseMagnet lamp", update.getStringExtra("name"));
        assertTrue(yes.isFinishing());
    }

    @Test
    public void updateIsOfferedForAVersionWithoutDotsButNotFor323() {
        open();
        // With the fake's own version no dialog appears, while "323", which has no dots, still
        // brings up the offer.
        assertNull(ShadowDialog.getLatestDialog());
        lamp.set(FW_VERSION, "323");
        open();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void remotesAreListedEditedAndDeleted() {
        // Fourteen values make two seven-value records. The second starts with 0 and is not
        // listed, so the two items are this remote and the add row.
        lamp.set(REMOTE, 1, 0, 7, 30, 22, 15, 0x41, 0, 1, 8, 0, 9, 0, 0x7F);
        ConfigActivity activity = open();
        RecyclerView remotes = view(activity, R.id.rv_remote_list);
        assertEquals(2, remotes.getAdapter().getItemCount());
        View row = remoteRow(activity, 0);
        // The start and end times come from the record's values 7, 30 and 22, 15.
        assertEquals("07:30", ((TextView) row.findViewById(R.id.tv_start_date)).getText());
        assertEquals("22:15", ((TextView) row.findViewById(R.id.tv_end_date)).getText());
        assertTrue(checked(row, R.id.tg_monday) && checked(row, R.id.tg_sunday) && !checked(row, R.id.tg_tuesday));

        // The tap reaches the Monday toggle through the row, yet the toggle stays checked and the
        // edit screen starts.
        tap(row, R.id.tg_monday);
        assertTrue(checked(row, R.id.tg_monday));
        Intent edit = shadowOf(activity).getNextStartedActivity();
        // The edit screen is built from that intent, Tuesday is switched on and saved, and its
        // result is fed back as RESULT_OK.
        AddRemoteActivity screen = Robolectric.buildActivity(AddRemoteActivity.class, edit).setup().get();
        view(screen, R.id.tb_tuesday).performClick();
        view(screen, R.id.btn_save).performClick();
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        Ui.idle(100);
        assertTrue(checked(remoteRow(activity, 0), R.id.tg_tuesday));

        // The first delete is declined, so the count stays 2; the second is confirmed and leaves
        // only the add row.
        remoteRow(activity, 0).findViewById(R.id.btn_delete).performClick();
        Ui.idle(100);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, remotes.getAdapter().getItemCount());
        remoteRow(activity, 0).findViewById(R.id.btn_delete).performClick();
        Ui.idle(100);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, remotes.getAdapter().getItemCount());

        // The remaining row is the add row: clicking it opens AddRemoteActivity with no remote
        // extra.
        remoteRow(activity, 0).performClick();
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddRemoteActivity.class.getName(), add.getComponent().getClassName());
        assertNull(add.getParcelableExtra(AddRemoteActivity.EXTRA_REMOTE));
    }

    /**
     * Each child of the toggle's parent must be a TextView with one line and the same top as
     * Monday, so a wrapped or shifted day label fails.
     */
    private static void assertOneAlignedLine(View monday) {
        ViewGroup days = (ViewGroup) monday.getParent();
        for (int i = 0; i < days.getChildCount(); i++) {
            TextView day = (TextView) days.getChildAt(i);
            assertEquals(day.getText().toString(), 1, day.getLineCount());
            assertEquals(monday.getTop(), day.getTop());
        }
    }

    /**
     * Native graphics makes text measuring real, so line counts reflect actual wrapping on a
     * screen 360dp wide.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void dayLabelsStayOnOneAlignedLineOnANarrowScreen() {
        ConfigActivity activity = open();
        assertOneAlignedLine(remoteRow(activity, 0).findViewById(R.id.tg_monday));
        // A null remote opens the form for a new remote, whose day toggles are checked the same
        // way.
        Intent add = AddRemoteActivity.getStartingIntent(activity, null, "Kitchen", Color.BLUE);
        assertOneAlignedLine(Robolectric.buildActivity(AddRemoteActivity.class, add).setup().get().findViewById(R.id.tb_monday));
    }

    @Test
    public void addRowIsOfferedUntilTenRemotes() {
        // Ten seven-value records, each with first value 1 and second its slot from 0 to 9, the
        // rest zero.
        int[] ten = new int[70];
        for (int slot = 0; slot < 10; slot++) {
            ten[slot * 7] = 1;
            ten[slot * 7 + 1] = slot;
        }
        lamp.set(REMOTE, ten);
        ConfigActivity activity = open();

        RecyclerView.Adapter<?> remotes = ((RecyclerView) view(activity, R.id.rv_remote_list)).getAdapter();
        assertEquals(10, remotes.getItemCount());
        // All ten items are remotes and the last shares the first's view type, so with ten remotes
        // no add row is appended.
        assertEquals(remotes.getItemViewType(0), remotes.getItemViewType(9));
    }
}
