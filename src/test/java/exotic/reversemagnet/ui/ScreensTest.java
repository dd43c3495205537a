/*
 * Robolectric tests that drive two configuration screens and one mode button by clicks and menu
 * items, then check what they hand back. Each screen is built from its own starting intent,
 * changed, and then saved, after which its result code and extras are read. Leaving by the home
 * item or by back must finish the screen with RESULT_CANCELED. The remote test also recreates the
 * screen to check that picked times are kept, and it reads its result after a parcel round trip.
 */
package exotic.reversemagnet.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;

import exotic.reversemagnet.R;
import exotic.reversemagnet.Ui;
import exotic.reversemagnet.model.Remote;
import exotic.reversemagnet.ui.configure.ModeButton;
import exotic.reversemagnet.ui.configure.color.ColorActivity;
import exotic.reversemagnet.ui.configure.remote.AddRemoteActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private static final SimpleDateFormat TIME = new SimpleDateFormat("HH:mm");

    /**
     * Gathers, depth first in child order, every view whose class simple name is ColorItem; the
     * children of a matching view are not searched, so an index into the list counts matches in
     * layout order.
     */
    private static void colourItems(View view, List<View> items) {
        if (view.getClass().getSimpleName().equals("ColorItem")) {
            items.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                colourItems(((ViewGroup) view).getChildAt(i), items);
            }
        }
    }

    /**
     * The result as the system hands it across: parcelled.
     */
    private static Intent result(Activity activity) {
        // The result intent is written to a parcel, and the data position is rewound to 0 so that
        // reading starts at the first byte written.
        Parcel parcel = Parcel.obtain();
        shadowOf(activity).getResultIntent().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        // The rebuilt extras get a class loader that can find Remote, which getParcelableExtra
        // needs to unmarshal it.
        intent.setExtrasClassLoader(Remote.class.getClassLoader());
        return intent;
    }

    @Test
    public void colourScreenOffersTheLampColoursAndReturnsThePickOnlyWhenDone() {
        Intent start = ColorActivity.getStartingIntent(RuntimeEnvironment.getApplication(), Color.GREEN, true);
        ColorActivity screen = Robolectric.buildActivity(ColorActivity.class, start).setup().get();
        CompoundButton lowBattery = screen.findViewById(R.id.cb_low_battery);
        assertTrue(lowBattery.isChecked());
        List<View> items = new ArrayList<>();
        colourItems(screen.findViewById(R.id.sp_palette), items);
        // The palette is expected to hold seven colour items.
        assertEquals(7, items.size());

        items.get(2).performClick();
        // The screen opened with low battery checked, so this click unchecks it; reading the extra
        // with a default of true proves that false was really stored.
        lowBattery.performClick();
        shadowOf(screen).clickMenuItem(R.id.action_done);

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(Color.BLUE, shadowOf(screen).getResultIntent().getIntExtra(ColorActivity.EXTRA_COLOR, 0));
        assertFalse(shadowOf(screen).getResultIntent().getBooleanExtra(ColorActivity.EXTRA_BATTERY, true));

        // Each cancel path gets a fresh screen, so up and back are each checked from an unchanged
        // state.
        ColorActivity up = Robolectric.buildActivity(ColorActivity.class, start).setup().get();
        shadowOf(up).clickMenuItem(android.R.id.home);
        ColorActivity back = Robolectric.buildActivity(ColorActivity.class, start).setup().get();
        back.onBackPressed();
        for (ColorActivity cancelled : Arrays.asList(up, back)) {
            assertTrue(cancelled.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        }
    }

    @Test
    public void remoteScreenStartsOnWeekdaysAndReturnsTheChosenTimesAndDays() {
        Intent start = AddRemoteActivity.getStartingIntent(RuntimeEnvironment.getApplication(), null, "Kitchen", Color.BLUE);
        ActivityController<AddRemoteActivity> controller = Robolectric.buildActivity(AddRemoteActivity.class, start).setup();
        AddRemoteActivity screen = controller.get();
        Button startTime = screen.findViewById(R.id.btn_remote_start);
        assertEquals(TIME.format(new Date()), startTime.getText());
        // A new remote (null) starts on weekdays only, so Friday is on and Saturday is off.
        assertTrue(((CompoundButton) screen.findViewById(R.id.tb_friday)).isChecked());
        assertFalse(((CompoundButton) screen.findViewById(R.id.tb_saturday)).isChecked());

        int[][] times = {{7, 30}, {22, 15}};
        int[] buttons = {R.id.btn_remote_start, R.id.btn_remote_end};
        // Opens each time button's picker in turn, sets 07:30 for the start and 22:15 for the end,
        // and confirms with the positive button.
        for (int i = 0; i < 2; i++) {
            screen.findViewById(buttons[i]).performClick();
            Ui.idle(100);
            TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
            picker.updateTime(times[i][0], times[i][1]);
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Recreating the activity checks that a picked time survives the screen being rebuilt.
        screen = controller.recreate().get();
        assertEquals("07:30", ((Button) screen.findViewById(R.id.btn_remote_start)).getText());
        // Monday goes from on to off and Sunday from off to on. With days ordered Monday to
        // Sunday, this gives false, then true for Tuesday to Friday, false for Saturday and true
        // for Sunday.
        screen.findViewById(R.id.tb_monday).performClick();
        screen.findViewById(R.id.tb_sunday).performClick();
        screen.findViewById(R.id.btn_save).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Remote remote = result(screen).getParcelableExtra(AddRemoteActivity.EXTRA_REMOTE);
        assertEquals("07:30", TIME.format(remote.startDate));
        assertEquals("22:15", TIME.format(remote.endDate));
        assertArrayEquals(new boolean[]{false, true, true, true, true, false, true}, remote.days);

        // Starting with the saved remote must show its end time and its Sunday choice, not the
        // defaults.
        AddRemoteActivity edit = Robolectric.buildActivity(AddRemoteActivity.class,
                AddRemoteActivity.getStartingIntent(RuntimeEnvironment.getApplication(), remote, "Kitchen", Color.BLUE)).setup().get();
        assertEquals("22:15", ((Button) edit.findViewById(R.id.btn_remote_end)).getText());
        assertTrue(((CompoundButton) edit.findViewById(R.id.tb_sunday)).isChecked());
        shadowOf(edit).clickMenuItem(android.R.id.home);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
        assertTrue(edit.isFinishing());
    }

    @Test
    public void modeButtonStepsThroughItsThreeImagesAndTellsItsListener() {
        ModeButton button = new ModeButton(RuntimeEnvironment.getApplication());
        List<Integer> told = new ArrayList<>();
        button.setListener(told::add);
        // From its initial mode, each click moves to the next image: mode 2, then 3, then back to
        // 1. The listener receives the same numbers in the same order.
        int[] images = {R.drawable.ic_mode_2_black_24dp, R.drawable.ic_mode_3_black_24dp, R.drawable.ic_mode_1_black_24dp};

        for (int image : images) {
            button.performClick();
            assertEquals(image, shadowOf(button.getDrawable()).getCreatedFromResId());
        }
        assertEquals(Arrays.asList(2, 3, 1), told);
    }
}
