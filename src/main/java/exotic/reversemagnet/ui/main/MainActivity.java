/*
 * Lists nearby Bluetooth LE devices whose name starts with "ReverseMagnet", in a known section for
 * addresses saved in preferences and an unknown section for the rest, and writes on, off or auto
 * modes to them. A scan starts on each resume and from the scan button, and stops after
 * SCAN_PERIOD or in onStop. Mode writes drain writeModeQueue one device at a time: writeNext opens
 * a GATT connection carrying a SendModeGattCallback with the mode. That callback's writeDone
 * closes the connection, then continues or abandons the queue. The isWriting flag disables the
 * mode buttons and sections while writes run.
 */
package exotic.reversemagnet.ui.main;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;

import exotic.reversemagnet.ExoticPreferences;
import exotic.reversemagnet.R;
import exotic.reversemagnet.model.Device;
import exotic.reversemagnet.ui.configure.ConfigActivity;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

public class MainActivity extends AppCompatActivity implements SendModeGattCallback.Callback, Section.OnItemClickListener {

    private static final String TAG = "MainActivity";

    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Scan length in milliseconds: 10000 ms, so each scan ends after 10 s unless it is stopped
     * earlier.
     */
    private static final long SCAN_PERIOD = 10000;

    private SectionedRecyclerViewAdapter mainDevicesAdapter;
    /**
     * The {@link RecyclerView} used to display data
     */
    private RecyclerView recyclerView;
    /**
     * Last value pushed to the UI by setWriting, which uses it to skip calls that would not change
     * anything.
     */
    private boolean isWriting = false;

    /**
     * Digit table for bytesToHex, indexed by a nibble value from 0 to 15.
     */
    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Created in initBluetooth and used here only for the scan timeout, so
     * removeCallbacksAndMessages(null) in scanLeDevice clears just that timer.
     */
    private Handler handler;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Most recent connection opened by writeNext; it is closed in writeDone and in onStop.
     */
    private BluetoothGatt bluetoothGatt;
    private boolean scanning;

    private Button buttonOn;
    private Button buttonOff;
    private Button buttonAuto;
    private Button buttonScan;


    private ExoticPreferences preferences;

    /**
     * Devices still waiting for a mode write; each one carries its target mode on the Device
     * object.
     */
    private Queue<Device> writeModeQueue;
    /**
     * Saved addresses, reread from preferences at each scan start; addDeviceIfNew sorts devices by
     * membership in this set.
     */
    private Set<String> knownAddresses;

    /**
     * Lists passed to the two sections and edited in place by the scan code.
     */
    private List<Device> knownDevices = new ArrayList<>();
    private List<Device> unknownDevices = new ArrayList<>();

    /**
     * Built once in initViews; updateSections attaches each one to the adapter only when its list
     * gains a device.
     */
    private Section knownDevicesSection;
    private Section unknownDevicesSection;

    /**
     * Client for the App Indexing API.
     */
    private GoogleApiClient client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        preferences = new ExoticPreferences(this);
        writeModeQueue = new ArrayDeque<>();

        // initViews must run before onStart, which reads buttonScan, and initBluetooth creates the
        // handler that scanLeDevice uses from onResume.
        initViews();
        initBluetooth();

        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    @Override
    protected void onStart() {
        super.onStart();

        client.connect();

        updateScanButton();

        checkPermissions();

        AppIndex.AppIndexApi.start(client, getIndexApiAction());
    }

    @Override
    protected void onStop() {
        super.onStop();

        AppIndex.AppIndexApi.end(client, getIndexApiAction());

        scanLeDevice(false);

        if (bluetoothGatt != null) {
            // Re-enables the mode buttons before the open connection is closed.
            setWriting(false);
            bluetoothGatt.close();
        }

        client.disconnect();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new scan on every resume, replacing the list shown before.
        scanLeDevice(true);
        buttonScan.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_scan_disabled), null, null);
    }



    private void initBluetooth() {
        // Initializes Bluetooth adapter.
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // Ensures Bluetooth is available on the device and it is enabled. If not,
        // displays a dialog requesting user permission to enable Bluetooth.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            // startActivityForResult does not wait for the user's answer; setup continues, and
            // scanLeDevice skips scanning while the adapter is null.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }

        handler = new Handler();
    }

    private void initViews() {

        // Set views :
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        recyclerView = findViewById(R.id.device_list);
        mainDevicesAdapter = new SectionedRecyclerViewAdapter();

        // Both sections are built now but reach the adapter only through updateSections, once
        // their list has a device.
        knownDevicesSection = new Section(getString(R.string.known_devices), knownDevices, true, this);
        knownDevicesSection.setListener(this);

        unknownDevicesSection = new Section(getString(R.string.unknown_devices), unknownDevices, false, this);
        unknownDevicesSection.setListener(this);

        recyclerView.setAdapter(mainDevicesAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        buttonOn = findViewById(R.id.button_on);
        buttonOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Modes are written only to devices in the known list.
                writeModeForAllDevices(Device.MODE_ON);
            }
        });

        buttonOff = findViewById(R.id.button_off);
        buttonOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeModeForAllDevices(Device.MODE_OFF);

            }
        });

        buttonAuto = findViewById(R.id.button_auto);
        buttonAuto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeModeForAllDevices(Device.MODE_AUTO);
            }
        });

        buttonScan = findViewById(R.id.btn_scan);
        buttonScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scanLeDevice(true);
                buttonScan.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_scan_disabled), null, null);
            }
        });

        BottomNavigationView bnv = findViewById(R.id.bottom_navigation);
        bnv.getMenu().getItem(0).setChecked(false);
        bnv.getMenu().getItem(1).setChecked(true);
        bnv.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override

            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Returning true keeps the scan item selected; the tutorial and contact items
                // return false, so they open other apps without becoming the selected item.
                switch (item.getItemId()) {
                    case R.id.action_tuto:
                        Log.d(TAG, "onNavigationItemSelected: tutorial");
                        Intent tutorialIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.tutoURL)));
                        startActivity(tutorialIntent);
                        break;
                    case R.id.action_scan:
                        Log.d(TAG, "onNavigationItemSelected: find a lamp");
                        return true; // already here
                    case R.id.action_contact:
                        Log.d(TAG, "onNavigationItemSelected: contacts");
                        String subject = getString(R.string.contactMailSubject);
                        String message = getString(R.string.contactMailMessage);
                        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                "mailto","support@vendor.example", null));
                        i.putExtra(Intent.EXTRA_SUBJECT, subject);
                        i.putExtra(Intent.EXTRA_TEXT, message);
                        startActivity(Intent.createChooser(i,getString(R.string.chooseEmailClient)));
                        break;

                }
                return false;
            }
        });
    }

    private void checkPermissions() {
        // Fine location is requested at each start until it is granted; request code 1 is the one
        // onRequestPermissionsResult checks.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            // After a refusal the reason is shown, and the permission is requested again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                Snackbar.make(recyclerView, R.string.needBTPermission, Snackbar.LENGTH_LONG).show();
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        } else {
            // Permission already granted
            Log.d(TAG, "permission already granted");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array, as after an interrupted request, is handled like a
                // refusal and shows the same message.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "Permission granted");
                    // permission was granted
                } else {
                    Snackbar.make(recyclerView, R.string.needBTPermission, Snackbar.LENGTH_LONG).show();
                }
        }
    }

    /**
     * Updates the enabled status of the scan buttons.
     */
    private void updateScanButton() {
        // The button is usable only while no scan is running.
        buttonScan.setEnabled(!scanning);
    }

    /**
     * Starting a scan resets the whole list: both device lists are cleared and every section is
     * removed, then updateSections adds the sections back as matching devices are found. Passing
     * false, or having no adapter, goes to stopScan.
     */
    private void scanLeDevice(boolean enable) {
        // Without a Bluetooth adapter there is nothing to scan with.
        if (enable && bluetoothAdapter != null) {
            // Stops scanning after a pre-defined scan period. The timer of an earlier scan is
            // dropped, so it cannot end this one early.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopScan();
                }
            }, SCAN_PERIOD);

            // Reloaded for each scan, so a change in the saved addresses takes effect at the next
            // scan.
            knownAddresses = preferences.getKnownAddresses();

            scanning = true;
            updateScanButton();

            knownDevices.clear();
            unknownDevices.clear();
            mainDevicesAdapter.removeAllSections();
            mainDevicesAdapter.notifyDataSetChanged();

            bluetoothAdapter.startLeScan(leScanCallback);
            Log.d(TAG, "Scan started");
        } else {
            stopScan();
        }
    }

    private void stopScan() {
        // The guard makes repeated calls harmless, whether from the delayed stop or onStop.
        if (scanning) {
            scanning = false;
            updateScanButton();
            bluetoothAdapter.stopLeScan(leScanCallback);
            buttonScan.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_scan), null, null);
            Log.d(TAG, "Scan stopped");

        }

    }

    // Device scan callback.
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            // Results are applied on the UI thread, where the lists and the adapter are also
            // changed.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Each new advertisement from a listed device replaces its entry with a Device
                    // built from the fresh scan record.
                    if (device.getName() != null && device.getName().startsWith("ReverseMagnet")) {
                        Log.d(TAG, "Device " + device.getAddress() + "(name : " + device.getName() + ") advertise : " + bytesToHex(scanRecord));
                        addDeviceIfNew(new Device(device, scanRecord));
                        mainDevicesAdapter.notifyDataSetChanged();
                    } else {
                        Log.d(TAG, "unpaired device " + device.getAddress() + "(name : " + device.getName() + ")");
                    }
                }
            });
        }
    };

    /**
     * Example: with three known devices, all three get the new mode and enter the queue, and
     * writeNext writes them one after another. Clearing first drops devices left over from an
     * earlier batch. With no known devices, the call only turns the writing flag on and straight
     * off again.
     */
    private void writeModeForAllDevices(byte mode) {
        writeModeQueue.clear();
        for (Device knownDevice : knownDevices) {
            knownDevice.setMode(mode);
        }
        writeModeQueue.addAll(knownDevices);
        writeNext();

    }

    /**
     * Matches by address within the list chosen through knownAddresses. A device seen again
     * replaces its old entry at the same index and returns early, since its section is already
     * present. A new device is appended, and updateSections may then add its section.
     */
    private void addDeviceIfNew(Device device) {
        if (knownAddresses.contains(device.getAddress())) {
            for (int i = 0; i < knownDevices.size(); i++) {
                if (knownDevices.get(i).getAddress().equals(device.getAddress())) {
                    knownDevices.set(i, device);
                    return;
                }
            }
            knownDevices.add(device);
            updateSections();
        } else {
            for (int i = 0; i < unknownDevices.size(); i++) {
                if (unknownDevices.get(i).getAddress().equals(device.getAddress())) {
                    unknownDevices.set(i, device);
                    return;
                }
            }
            unknownDevices.add(device);
            updateSections();
        }
    }

    /**
     * Keeps the known section above the unknown one. Example: an unknown device found first adds
     * the unknown section. When a known device arrives later the adapter is not empty, so the
     * section at position 0 (the unknown one) is removed, the known section is added, and the
     * unknown section is added back after it.
     */
    private void updateSections() {
        // These keys must match the ones passed to removeSection and addSection below.
        String key = "knownDevicesSection";
        if (knownDevices.size() > 0 && mainDevicesAdapter.getSection(key) == null) {
            Section unknownDevicesSection = null;
            if (mainDevicesAdapter.getItemCount() != 0) {
                unknownDevicesSection = (Section) mainDevicesAdapter.getSectionForPosition(0);
            }

            if (unknownDevicesSection != null) {
                mainDevicesAdapter.removeSection("unknownDevicesSection");
            }

            mainDevicesAdapter.addSection(key, this.knownDevicesSection);

            if (unknownDevicesSection != null) {
                mainDevicesAdapter.addSection("unknownDevicesSection", unknownDevicesSection);
            }
        }

        key = "unknownDevicesSection";
        if (unknownDevices.size() > 0 && mainDevicesAdapter.getSection(key) == null) {
            mainDevicesAdapter.addSection(key, this.unknownDevicesSection);
        }
    }

    /**
     * Sets the writing flag, then connects to the head of the queue. SendModeGattCallback reports
     * through writeDone, which calls writeNext again, so the queue drains one device at a time; on
     * an empty queue the flag goes straight back to false.
     */
    private void writeNext() {
        setWriting(true);
        if (writeModeQueue.peek() != null) {
            Device deviceToWrite = writeModeQueue.remove();
            // autoConnect false asks for a direct connection; the device's own stored mode goes
            // into the callback.
            bluetoothGatt = deviceToWrite.getDevice().connectGatt(this, false, new SendModeGattCallback(deviceToWrite.getMode(), this));
        } else {
            Log.d(TAG, "Write done");
            setWriting(false);
        }
    }

    @Override
    public void writeDone(boolean success) {
        // Each connection is closed before the next one is opened. On failure the remaining
        // devices are dropped from the queue and never written, and the buttons are re-enabled.
        bluetoothGatt.close();
        if (success) {
            writeNext();
        } else {
            setWriting(false);
            writeModeQueue.clear();
            Log.e(TAG, "Write failed");
            Snackbar.make(recyclerView, R.string.errorWritingDevice, Snackbar.LENGTH_LONG).show();
        }
    }

    public void setWriting(final boolean writing) {
        // Acts only when the value changes; the view updates are posted with runOnUiThread, so
        // this method can also be called off the UI thread.
        if (writing != isWriting) {
            isWriting = writing;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    buttonOn.setEnabled(!writing);
                    buttonOff.setEnabled(!writing);
                    buttonAuto.setEnabled(!writing);
                    knownDevicesSection.setWriting(writing);
                    unknownDevicesSection.setWriting(writing);

                    mainDevicesAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * bytes to hex string conversion method, helps visualize advertising packet.
     */
    public static String bytesToHex(byte[] bytes) {
        // Two characters per byte, high nibble first. Example: byte 0xA5 (-91 as a Java byte)
        // masks to 165; 165 >>> 4 is 10, giving 'A', and 165 & 0x0F is 5, giving '5'. Without the
        // mask a negative byte stays negative as an int, and v >>> 4 would fall outside hexArray.
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }


    @Override
    public void onClick(Device device) {
        // Opens the configuration screen for the tapped device's underlying BluetoothDevice.
        Intent configIntent = ConfigActivity.getStartingIntent(this, device.getDevice());
        startActivity(configIntent);
    }

    @Override
    public void onStateClicked(Device device, int state) {
        // States 1, 2 and 3 map to on, off and auto; any other state leaves mode at 0, which is
        // still queued and written.
        byte mode = 0;
        switch (state) {
            case 1:
                mode = Device.MODE_ON;
                break;
            case 2:
                mode = Device.MODE_OFF;
                break;
            case 3:
                mode = Device.MODE_AUTO;
                break;
        }

        device.setMode(mode);

        // Handle ON OFF and AUTO here
        writeModeQueue.add(device);

        writeNext();

        mainDevicesAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the App Indexing action for the main page.
     */
    public Action getIndexApiAction() {
        // Describes this screen as a viewed main page for App Indexing; onStart and onStop pass it
        // to start and end.
        Thing object = new Thing.Builder()
                .setName("Main Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }
}
