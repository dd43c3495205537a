/*
 * Drives MainActivity's lamp list under Robolectric by feeding advertisements into the single
 * registered LE scan callback, then checks rows, buttons, toasts and the writes the lamp fakes
 * record. start() stores the known addresses before the activity is built, and known lamps are
 * listed ahead of others. The mode buttons connect to one lamp at a time. The tests check that a
 * failure on one lamp leaves the rest untouched, shows an error and re-enables the buttons.
 */
package exotic.reversemagnet.ui;

import static exotic.reversemagnet.ReverseMagnetBluetooth.Characteristic.MASTER_STATUS;
import static exotic.reversemagnet.ReverseMagnetBluetooth.Characteristic.RGB;
import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import exotic.reversemagnet.ExoticPreferences;
import exotic.reversemagnet.Lamp;
import exotic.reversemagnet.R;
import exotic.reversemagnet.ReverseMagnetBluetooth;
import exotic.reversemagnet.Ui;
import exotic.reversemagnet.ui.main.MainActivity;
import exotic.reversemagnet.ui.main.StateButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Which of these two fakes counts as known depends on the addresses each test passes to
     * start().
     */
    private final Lamp known = Lamp.reverseMagnet("AA:BB:CC:DD:EE:01");
    private final Lamp other = Lamp.reverseMagnet("AA:BB:CC:DD:EE:02");
    /**
     * Replaced by each start(), so after a second start the helpers look at the new screen.
     */
    private MainActivity activity;

    private void start(String... knownAddresses) {
        for (String address : knownAddresses) {
            // Stored before the activity is built so it already treats these lamps as known when
            // listing them.
            new ExoticPreferences(RuntimeEnvironment.getApplication()).addKnownAddress(address);
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void advertise(Lamp lamp, String name, int battery, int mode) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback()
                .onLeScan(lamp.device, -60, Lamp.advertisement(name, battery, 1, true, mode));
        Ui.idle(100);
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.device_list);
    }

    private <T extends View> T row(int position, int view) {
        // Rows are looked up by adapter position; as the scan test shows, lamp rows start at 1.
        return list().findViewHolderForAdapterPosition(position).itemView.findViewById(view);
    }

    private int scanIcon() {
        Button scan = activity.findViewById(R.id.btn_scan);
        // Index 1 of getCompoundDrawables is the top drawable, and its source resource id tells
        // the scanning icon from the idle one.
        return shadowOf(scan.getCompoundDrawables()[1]).getCreatedFromResId();
    }

    @Test
    public void scanListsKnownLampsFirstSkipsOthersAndStopsAfterTenSeconds() {
        start(known.device.getAddress());
        Button scan = activity.findViewById(R.id.btn_scan);
        // Scanning starts on its own when the screen opens, with the button disabled meanwhile.
        assertFalse(scan.isEnabled());
        assertEquals(R.drawable.ic_scan_disabled, scanIcon());

        advertise(other, "Hall", 1000, 1);
        advertise(known, "Kitchen", 1000, 3);
        // A device named Speaker gets no row.
        advertise(new Lamp("AA:BB:CC:DD:EE:03", "Speaker"), "Speaker", 1000, 1);

        // Four items for two lamps: known Kitchen sits at 1 though advertised second, and Hall at
        // 3, so positions 0 and 2 are not lamp rows.
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("Kitchen", ((TextView) row(1, R.id.tv_device_name)).getText().toString().trim());
        assertEquals("Hall", ((TextView) row(3, R.id.tv_device_name)).getText().toString().trim());
        // Mode 3 in the advertisement shows as AUTO, with the blue colour and the remote icon.
        assertEquals("AUTO", ((TextView) row(1, R.id.sb_device_master)).getText());
        assertEquals(Color.BLUE, ((ColorDrawable) row(1, R.id.color).getBackground()).getColor());
        assertEquals(View.VISIBLE, row(1, R.id.iv_device_remote).getVisibility());

        // After ten seconds the scan stops, its callback is removed, and the button and its icon
        // come back.
        Ui.idle(10_000);
        assertTrue(scan.isEnabled());
        assertEquals(R.drawable.ic_scan, scanIcon());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());

        // Starting a new scan empties the list at once.
        scan.performClick();
        assertFalse(scan.isEnabled());
        assertEquals(0, list().getAdapter().getItemCount());
    }

    @Test
    public void repeatReplacesItsRowAndLowBatteryIsToldOnce() {
        start();
        advertise(known, "Kitchen", 1000, 1);
        advertise(other, "Hall", 0, 1);
        advertise(known, "Kitchen", 0, 1);

        // Kitchen's repeat replaces its row instead of adding one, so the count stays 3 and the
        // row shows the battery-0 icon.
        assertEquals(3, list().getAdapter().getItemCount());
        ImageView battery = row(1, R.id.iv_device_battery);
        assertEquals(R.drawable.ic_battery_level_0_black_24dp, shadowOf(battery.getDrawable()).getCreatedFromResId());
        assertEquals(1, ShadowToast.shownToastCount());
        // The only toast is for Hall; its text is the name, sixteen NUL characters from new
        // char[16], a space and the low-battery string.
        assertEquals("Hall" + new String(new char[16]) + " " + activity.getString(R.string.lowBattery), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onOffAutoWriteEachKnownLampOneConnectionAtATime() {
        start(known.device.getAddress(), other.device.getAddress());
        advertise(known, "Kitchen", 1000, 2);
        advertise(other, "Hall", 1000, 2);
        Button on = activity.findViewById(R.id.button_on);

        on.performClick();
        // Right after the click the button is disabled and only the first lamp is being written;
        // the second gets its link only after the first is done.
        assertFalse(on.isEnabled());
        assertNull(other.gatt);
        Ui.idle(100);

        // After the idle each lamp has the same single write and the button is enabled again.
        assertEquals(singletonList("0102=01"), known.writes);
        assertEquals(singletonList("0102=01"), other.writes);
        assertTrue(on.isEnabled());
    }

    @Test
    public void failedModeWriteDropsTheQueueAndTellsTheUser() {
        start(known.device.getAddress(), other.device.getAddress());
        advertise(known, "Kitchen", 1000, 1);
        advertise(other, "Hall", 1000, 1);
        // The first lamp's mode write fails, so the second is never connected and the error is
        // shown.
        known.failing = MASTER_STATUS;

        activity.findViewById(R.id.button_auto).performClick();
        Ui.idle(100);

        assertNull(other.gatt);
        assertTrue(activity.findViewById(R.id.button_auto).isEnabled());
        assertTrue(Ui.shows(activity, R.string.errorWritingDevice));
    }

    @Test
    public void aLampThatCannotTakeItsModeEndsTheWriteWithTheError() {
        Lamp bare = new Lamp("AA:BB:CC:DD:EE:03", "ReverseMagnet");
        Lamp odd = new Lamp("AA:BB:CC:DD:EE:04", "ReverseMagnet");
        // Each of these two lamps is given only an RGB value, odd under the MASTER service, while
        // known's write is made to return busy. In every case the mode click must end with the
        // link closed, the on button enabled and nothing recorded.
        bare.set(RGB, 0);
        odd.set(ReverseMagnetBluetooth.Service.MASTER, RGB, 0);
        List<Lamp> lamps = asList(bare, odd, known);
        start(bare.device.getAddress(), odd.device.getAddress(), known.device.getAddress());
        for (Lamp lamp : lamps) {
            advertise(lamp, "Lamp", 1000, 1);
        }

        for (int i = 0; i < lamps.size(); i++) {
            // The three known lamps fill positions 1 to 3 in advertisement order.
            row(i + 1, R.id.sb_device_master).performClick();
            if (lamps.get(i) == known) {
                // Set right after the click, while known's link is open but before the idle lets
                // the write go out.
                shadowOf(known.gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
            }
            Ui.idle(100);
            assertTrue(shadowOf(lamps.get(i).gatt).isClosed());
            assertTrue(activity.findViewById(R.id.button_on).isEnabled());
        }
        assertTrue(Ui.shows(activity, R.string.errorWritingDevice));
        assertTrue(known.writes.isEmpty());
    }

    @Test
    public void everyKnownRowAfterAnOtherLampCyclesAndWritesThatLampsMode() {
        Lamp terrace = Lamp.reverseMagnet("AA:BB:CC:DD:EE:03");
        start(known.device.getAddress(), terrace.device.getAddress());
        advertise(other, "Guest room", 1000, 1);
        advertise(known, "Living room", 1000, 3);
        advertise(terrace, "Terrace", 1000, 2);
        // The unknown lamp is listed last, at 4, with its mode button hidden.
        assertEquals(View.INVISIBLE, row(4, R.id.sb_device_master).getVisibility());

        for (Lamp lamp : asList(known, terrace)) {
            int position = lamp == known ? 1 : 2;
            StateButton state = row(position, R.id.sb_device_master);
            assertEquals(View.VISIBLE, state.getVisibility());

            // A click moves the mode on: Living room goes from AUTO (mode 3) to ON, and Terrace
            // (mode 2) to AUTO, each with one recorded write.
            state.performClick();
            Ui.idle(100);

            assertEquals(lamp == known ? "ON" : "AUTO", ((TextView) row(position, R.id.sb_device_master)).getText());
            assertEquals(singletonList(lamp == known ? "0102=01" : "0102=03"), lamp.writes);
        }
    }

    @Test
    public void bottomNavigationOpensTutorialAndMailAndKeepsScanSelected() {
        start();
        BottomNavigationView navigation = activity.findViewById(R.id.bottom_navigation);

        navigation.setSelectedItemId(R.id.action_tuto);
        // Choosing the tutorial item starts a view intent for the tutorial address from resources.
        Intent tutorial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tutorial.getAction());
        assertEquals(activity.getString(R.string.tutoURL), tutorial.getDataString());

        navigation.setSelectedItemId(R.id.action_contact);
        // Contact opens a chooser wrapping a mail intent whose subject and text come from
        // resources.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@vendor.example", mail.getData().getSchemeSpecificPart());
        assertEquals(activity.getString(R.string.contactMailSubject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(activity.getString(R.string.contactMailMessage), mail.getStringExtra(Intent.EXTRA_TEXT));

        // Neither item takes the selection: scan stays checked.
        assertTrue(navigation.getMenu().findItem(R.id.action_scan).isChecked());
    }

    @Test
    public void asksForLocationAndForBluetoothWhenDisabled() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        start();

        assertTrue(asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // The first started activity is skipped; the enable request comes second.
        shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());

        // Denying fine location under request code 1 shows the need-permission message.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        Ui.idle(100);
        assertTrue(Ui.shows(activity, R.string.needBTPermission));

        // With a rationale due, a new start shows the message and requests fine location alone.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        start();
        Ui.idle(100);
        assertTrue(Ui.shows(activity, R.string.needBTPermission));
        assertEquals(singletonList(Manifest.permission.ACCESS_FINE_LOCATION),
                asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }
}
