/*
 * Drives the firmware-update screens with the progress and error broadcasts the update service
 * would send, posted locally by the progress and error helpers, and checks which services get
 * started. getNextStartedService hands out starts one by one in order, so startUpdate's connection
 * check consumes the UART service start before startedDfu looks at the update service. The last
 * test drives the library's DFUActivity through a subclass that records each status it is told. It
 * checks how startDFU fills the service intent and how each broadcast turns into a status.
 */
package exotic.reversemagnet.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalrivik.es_bluetooth.UartService;
import com.dalrivik.es_dfu.DFUActivity;
import com.dalrivik.es_dfu.DFUStatus;
import com.dalrivik.es_dfu.DfuService;

import exotic.reversemagnet.Lamp;
import exotic.reversemagnet.R;
import exotic.reversemagnet.Ui;
import exotic.reversemagnet.ui.dfu.DfuActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.dalrivik.es_dfu.DFUStatus.*;

@RunWith(RobolectricTestRunner.class)
public class DfuTest {
    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    private final Application application = RuntimeEnvironment.getApplication();

    /**
     * What DfuService broadcasts of the update's progress.
     */
    private static void progress(Context context, int value) {
        // Sent for the address every test uses, then idled 300 ms so the screen has handled it
        // before assertions run.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DATA, value).putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, ADDRESS));
        Ui.idle(300);
    }

    private static void error(Context context) {
        // Reports a disconnection error for that same address.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(DfuBaseService.BROADCAST_ERROR)
                .putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.ERROR_DEVICE_DISCONNECTED)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, ADDRESS));
        Ui.idle(300);
    }

    private DfuActivity startUpdate() {
        // Sets up the lamp fake and a UART service on it; the screen must start UartService on
        // opening, which assertConnected checks.
        Lamp.reverseMagnet(ADDRESS);
        Lamp.serveUartService();
        // The same extras ConfigActivity passes when the update is accepted.
        Intent start = new Intent(application, DfuActivity.class).putExtra("adress", ADDRESS).putExtra("name", "ReverseMagnet lamp");
        DfuActivity screen = Robolectric.buildActivity(DfuActivity.class, start).setup().get();
        Ui.idle(100);
        assertConnected();
        return screen;
    }

    private void assertConnected() {
        // Consumes the next started service, so each call checks one further start of UartService.
        assertEquals(UartService.class.getName(), shadowOf(application).getNextStartedService().getComponent().getClassName());
    }

    private Intent startedDfu(String address, int firmware) {
        Intent dfu = shadowOf(application).getNextStartedService();
        assertEquals(DfuService.class.getName(), dfu.getComponent().getClassName());
        assertEquals(address, dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        // 0 is the fallback when the extra is missing, and no R.raw id equals 0.
        assertEquals(firmware, dfu.getIntExtra(DfuBaseService.EXTRA_FILE_RES_ID, 0));
        return dfu;
    }

    @Test
    public void updatesTheBootloaderThenTheFirmwareOfTheLampFoundAgainInDfuMode() {
        DfuActivity screen = startUpdate();
        Button program = screen.findViewById(R.id.buttonProgram);
        TextView status = screen.findViewById(R.id.progressText);
        // Programming stays disabled until the bootloader update completes.
        assertFalse(program.isEnabled());

        screen.findViewById(R.id.buttonBootloader).performClick();
        startedDfu(ADDRESS, R.raw.bootloader_reversemagnet);
        progress(screen, DfuBaseService.PROGRESS_CONNECTING);
        assertEquals(screen.getString(R.string.connecting), status.getText());
        // A plain value such as 42 is a percentage, shown as "42%" and on the progress bar.
        progress(screen, 42);
        assertEquals("42%", status.getText());
        assertEquals(42, ((ProgressBar) screen.findViewById(R.id.progress)).getProgress());
        progress(screen, DfuBaseService.PROGRESS_COMPLETED);
        assertTrue(program.isEnabled());

        // After the bootloader, the lamp is looked for again under another address and name; this
        // scan result is what gets found.
        Lamp target = new Lamp("AA:BB:CC:DD:EE:02", "DfuTarg");
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .addScanResult(new ScanResult(target.device, null, -50, 0));
        // Programming connects to UartService again and then starts the update for the second
        // address with the reversemagnet_v3_2_3 resource.
        program.performClick();
        Ui.idle(1000);
        assertConnected();
        startedDfu("AA:BB:CC:DD:EE:02", R.raw.reversemagnet_v3_2_3);
        progress(screen, DfuBaseService.PROGRESS_COMPLETED);
        // The screen finishes within three seconds of completion.
        Ui.idle(3000);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anErrorIsShownWithATone() {
        DfuActivity screen = startUpdate();
        screen.findViewById(R.id.buttonBootloader).performClick();

        error(screen);

        TextView status = screen.findViewById(R.id.statusText);
        // A disconnection error shows the leaving-error text in red, plays one tone, and the
        // screen finishes after two more seconds.
        assertEquals(screen.getString(R.string.leavingerror), status.getText());
        assertEquals(Color.RED, status.getCurrentTextColor());
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        Ui.idle(2000);
        assertTrue(screen.isFinishing());
    }

    /**
     * A caller of the library's DFUActivity.
     */
    public static class Caller extends DFUActivity {
        /**
         * Holds what setDfuStatus received, in the order it arrived.
         */
        final List<Object> told = new ArrayList<>();

        @Override
        public void setDfuStatus(DFUStatus status, Object data) {
            // Data wins when present, so a percentage is recorded as its number and every other
            // event as its status.
            told.add(data == null ? status : data);
        }
    }

    @Test
    public void dfuStartsByPathUriOrRawIdAndItsEventsBecomeStatuses() {
        Caller caller = Robolectric.buildActivity(Caller.class).setup().get();

        // startDFU puts a path string into EXTRA_FILE_PATH, a Uri into EXTRA_FILE_URI and a raw id
        // into EXTRA_FILE_RES_ID; its last argument sets EXTRA_KEEP_BOND.
        caller.startDFU(ADDRESS, "Lamp", "/sdcard/firmware.zip", 4, false);
        assertEquals("/sdcard/firmware.zip", shadowOf(application).getNextStartedService().getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        caller.startDFU(ADDRESS, "Lamp", Uri.parse("content://files/firmware.zip"), 4, false);
        assertEquals(Uri.parse("content://files/firmware.zip"),
                shadowOf(application).getNextStartedService().getParcelableExtra(DfuBaseService.EXTRA_FILE_URI));
        caller.startDFU(ADDRESS, "Lamp", R.raw.reversemagnet_v3_2_3, 4, true);
        assertTrue(startedDfu(ADDRESS, R.raw.reversemagnet_v3_2_3).getBooleanExtra(DfuBaseService.EXTRA_KEEP_BOND, false));

        for (int value : new int[]{DfuBaseService.PROGRESS_CONNECTING, DfuBaseService.PROGRESS_STARTING,
                DfuBaseService.PROGRESS_ENABLING_DFU_MODE, 42, DfuBaseService.PROGRESS_VALIDATING,
                DfuBaseService.PROGRESS_DISCONNECTING, DfuBaseService.PROGRESS_COMPLETED, DfuBaseService.PROGRESS_ABORTED}) {
            progress(caller, value);
        }
        error(caller);
        // Eight progress broadcasts and one error are expected to give ten entries, with
        // onDfuCompleted twice in a row, so one broadcast yields two statuses.
        assertEquals(Arrays.asList(onDeviceConnecting, onDfuProcessStarting, onEnablingDfuMode, 42, onFirmwareValidating,
                onDeviceDisconnecting, onDfuCompleted, onDfuCompleted, onDfuAborted, onError), caller.told);
    }
}
