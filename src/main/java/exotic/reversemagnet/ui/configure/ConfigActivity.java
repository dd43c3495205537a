/*
 * Configures one Bluetooth LE device, passed in the starting intent: it reads the device's
 * settings into the form, lets the user change them, and writes them back. Once services are
 * discovered, readAllCharacteristics fills readQueue, and reads are chained one per
 * onCharacteristicRead callback. When that queue is empty, readFinished queues the first writes
 * and may offer a firmware update. Writes go through writeQueue and writeNext, which sends one
 * characteristic at a time and continues from onCharacteristicWrite; when the queue is empty,
 * writeFinished ends loading and may close the screen. isLoading, shared by the listeners, keeps
 * values set from the device's reading from being written straight back. Leaving after loading
 * writes back the master status read at connection; saving writes every setting and records the
 * address as known.
 */
package exotic.reversemagnet.ui.configure;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import exotic.reversemagnet.ExoticPreferences;
import exotic.reversemagnet.R;
import exotic.reversemagnet.ReverseMagnetBluetooth;
import exotic.reversemagnet.model.Device;
import exotic.reversemagnet.model.Remote;
import exotic.reversemagnet.ui.configure.color.ColorActivity;
import exotic.reversemagnet.ui.configure.remote.AddRemoteActivity;
import exotic.reversemagnet.ui.dfu.DfuActivity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * GATT callbacks do not run on the main thread, so every view change they cause goes through
 * runOnUiThread, while the listeners below run on the main thread and share the same fields.
 */
public class ConfigActivity extends AppCompatActivity {

    private static final String TAG = "ConfigActivity";

    private static final String TAG_CONFIRM_DIALOG = "TAG_CONFIRM";

    /**
     * Extra key holding the BluetoothDevice to configure; getStartingIntent puts it and onCreate
     * expects it to be present, since initViews reads the device's address.
     */
    public static final String INTENT_DEVICE = "INTENT_DEVICE";

    /**
     * Request codes must stay distinct, because onActivityResult tells the four results apart only
     * by this number.
     */
    private static final int REQUEST_ENABLE_BT = 4;

    private static final int REQUEST_CODE_ADD_REMOTE = 1;
    private static final int REQUEST_CODE_MODIFY_REMOTE = 2;
    private static final int REQUEST_CODE_COLOR = 3;

    /**
     * Number of remote slots sent on every save: writeRemotes queues the REMOTE characteristic
     * this many times, one slot per write.
     */
    public static final int MAX_REMOTES = 10;
    /**
     * Color used until the device's RGB reading arrives, and the fallback when the color screen
     * returns no color extra.
     */
    private static final int DEFAULT_COLOR = Color.RED;

    /**
     * Firmware below 3.2.3 counts as outdated in isFWOutdated, which sets hasToUpdate and leads
     * readFinished to the update prompt.
     */
    private static final int LAST_FW_MAJOR_VERSION = 3;
    private static final int LAST_FW_MIDDLE_VERSION = 2;
    private static final int LAST_FW_MINOR_VERSION = 3;

    /**
     * Pending GATT operations, drained one per callback. Writes are queued from the main thread
     * and sent from the GATT callbacks, so their queue is a concurrent one.
     */
    private Queue<BluetoothGattCharacteristic> readQueue = new ArrayDeque<>();
    private Queue<BluetoothGattCharacteristic> writeQueue = new ConcurrentLinkedQueue<>();
    /**
     * True while a write waits for its onCharacteristicWrite; the stack refuses another meanwhile.
     */
    private volatile boolean writing;


    /**
     * First byte of MASTER_STATUS as read at connection; writeMasterStatus(false) writes it back,
     * so leaving returns the device to this mode.
     */
    private byte previousMasterStatus;
    /**
     * Trimmed UTF-8 text of FW_VERSION, handed to isFWOutdated.
     */
    private String currentFWVersion;

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothDevice device;
    private BluetoothGatt bluetoothGatt;

    private EditText nameText;
    private CheckBox defaultCheckBox;
    private Button forgetButton;
    private Button saveButton;

    /**
     * Display color. Only whether each of red, green and blue is non-zero reaches the device; see
     * writeColor.
     */
    private int currentColor;
    /**
     * Mirrors COLOR_ACTIVATION: true is written as 1 and false as 0, and any non-zero byte read
     * back gives true.
     */
    private boolean lowBattery;
    private Button colorPickerButton;

    /**
     * Toggle whose mode writeLedStatus sends; ledListener moves it so it points at the checked
     * toggle.
     */
    private ToggleButton selectedLed;
    private ToggleButton led1;
    private ToggleButton led2;
    private ToggleButton led3;
    private SeekBar intensitySlider;

    private RecyclerView remotesRecyclerView;
    private ConfigRemoteAdapter remoteAdapter;
    private List<Remote> remoteList;
    /**
     * Position of the remote being edited, set on click and used when its
     * REQUEST_CODE_MODIFY_REMOTE result returns.
     */
    private int remotePos;
    /**
     * Slot number for the next REMOTE write; writeRemotes resets it to 0 and writeNext advances it
     * once per REMOTE write.
     */
    private int writingRemotePos;

    /**
     * Taken once in onCreate, so writeTime sends the time the screen opened, not the time of the
     * write.
     */
    private Date currentTime;

    private View loadingView;
    private TextView loadingText;
    private ProgressBar progressView;
    private Button forceQuitButton;

    /**
     * True from creation until the first write batch finishes. While true, values set from the
     * device's reading are not written back, Save is ignored, and back or up closes without
     * writing anything.
     */
    private boolean isLoading = true;
    /**
     * Read by writeFinished: when true, emptying the write queue closes the screen. Save and exit
     * set it; each single-setting write and readFinished clear it.
     */
    private boolean shouldExitAfterWrite = false;
    /**
     * Set when the device reports LED status 0, so that readFinished also queues led1's mode.
     */
    private boolean shouldWriteDefaultLedStatus = false;
    /**
     * Set when the firmware version read is outdated; readFinished then offers the update.
     */
    private boolean hasToUpdate;

    private ExoticPreferences preferences;

    /**
     * Builds the intent onCreate expects, with the device under INTENT_DEVICE.
     */
    public static Intent getStartingIntent(Context context, BluetoothDevice device) {
        Intent intent = new Intent(context, ConfigActivity.class);
        intent.putExtra(INTENT_DEVICE, device);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);

        // Must be read before initViews, which uses the device's address to decide whether Forget
        // is enabled.
        device = getIntent().getParcelableExtra(INTENT_DEVICE);

        currentColor = DEFAULT_COLOR;
        lowBattery = false;
        preferences = new ExoticPreferences(this);


        currentTime = new Date();

        remoteList = new ArrayList<>();

        // Views come before Bluetooth because the GATT callbacks write into them.
        initViews();

        // Either connects now or asks for Bluetooth to be enabled, and then connects from
        // onActivityResult.
        initBluetooth();

        hasToUpdate = false;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                // The connection waits for Bluetooth to be on.
                if (resultCode == RESULT_OK) {
                    connectAndRead();
                }
                break;
            case REQUEST_CODE_ADD_REMOTE:
                if (resultCode == RESULT_OK) {
                    // EXTRA_REMOTE carries the Remote built by AddRemoteActivity.
                    Remote remote = data.getParcelableExtra("EXTRA_REMOTE");
                    // Appended at the end; on save, slot numbers follow list positions, and
                    // writeRemotes sends only positions 0 to MAX_REMOTES - 1.
                    remoteList.add(remote);
                    remoteAdapter.notifyDataSetChanged();
                } else {
                    Log.d(TAG, "New remote cancelled");
                }
                break;
            case REQUEST_CODE_MODIFY_REMOTE:
                if (resultCode == RESULT_OK) {
                    Remote remote = data.getParcelableExtra("EXTRA_REMOTE");
                    // Replaced in place, so the remote keeps its position and therefore its slot
                    // on the next save.
                    remoteList.set(remotePos, remote);
                    Log.d(TAG, "Remote " + remotePos + " modified");
                    remoteAdapter.notifyDataSetChanged();
                } else {
                    Log.d(TAG, "Remote " + remotePos + " modification cancelled");
                }
                break;
            case REQUEST_CODE_COLOR:
                if (resultCode == RESULT_OK) {
                    currentColor = data.getIntExtra("EXTRA_COLOR", DEFAULT_COLOR);
                    lowBattery = data.getBooleanExtra("EXTRA_BATTERY", false);
                    Log.d(TAG, "Color selected : " + currentColor);
                    Log.d(TAG, "Low Battery : " + lowBattery);
                    colorPickerButton.setBackgroundColor(currentColor);
                    // Only RGB is queued here. writeNext sends it at once unless a write is in
                    // flight, in which case it goes out from that write's callback; with the flag
                    // cleared, finishing does not close the screen.
                    shouldExitAfterWrite = false;
                    writeColor();
                    writeNext(bluetoothGatt);
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers a screen left before Bluetooth was enabled, when no GATT client
        // exists yet.
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            Log.d(TAG, "bluetooth disconnected");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up follows the same two paths as back: a plain close during loading, and the
                // master-status restore afterwards.
                if (isLoading) {
                    emergencyExit();
                } else {
                    exitWithoutSaving();
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        if (!isLoading) {
            exitWithoutSaving();
        } else {
            emergencyExit();
        }
    }

    /**
     * Only the master status read at connection is queued, which undoes the MODE_ON forced in
     * readFinished; the screen closes from writeFinished once that write's callback empties the
     * queue. Without a connection nothing can be written, so the screen closes at once.
     */
    private void exitWithoutSaving() {
        if (bleConnected) {
            shouldExitAfterWrite = true;
            showLoading();
            showLoadingText(R.string.resetLedStatus);
            writeMasterStatus(false);
            writeNext(bluetoothGatt);
        } else {
            finish();
        }
    }

    /**
     * Closes the GATT client without writing, so the device keeps whatever mode it has when the
     * screen is left.
     */
    private void emergencyExit() {
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
        }
        finish();
    }


    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        initColorPicker();

        initSlider();

        initRecyclerView();

        initModeButton();

        initLoadingViews();

        nameText = findViewById(R.id.et_device_name);

        defaultCheckBox = findViewById(R.id.cb_device_default);


        // Forget is enabled only for an address already stored as known. Save adds the address;
        // Forget removes it and then leaves with the same restore write as back.
        boolean isSaved = preferences.getKnownAddresses().contains(device.getAddress());
        forgetButton = findViewById(R.id.btn_forget);
        forgetButton.setEnabled(isSaved);
        forgetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preferences.removeKnownAddress(device.getAddress());
                forgetButton.setEnabled(false);
                exitWithoutSaving();
            }
        });

        saveButton = findViewById(R.id.btn_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Save is ignored until the first write batch completes, which comes after all
                // reads, so the form holds the device's values before they are written.
                if (!isLoading) {
                    saveDevice();
                }
            }
        });


    }

    private void initBluetooth() {
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        // A missing adapter and Bluetooth being off both go through the enable request; the
        // connection then waits for its result.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        } else {
            connectAndRead();
        }
    }

    private void connectAndRead() {
        // autoConnect false asks for a direct connection. Everything after this happens in
        // gattCallback, starting with onConnectionStateChange.
        bluetoothGatt = device.connectGatt(this, false, gattCallback);
    }

    private void initLoadingViews() {
        loadingView = findViewById(R.id.rl_loading);
        progressView = findViewById(R.id.pb_progress);
        loadingText = findViewById(R.id.tv_loading_text);


        forceQuitButton = findViewById(R.id.btn_force_quit);
        // Leaves without writing anything back, like emergencyExit.
        forceQuitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bluetoothGatt != null) {
                    bluetoothGatt.close();
                }
                finish();
            }
        });

        // isLoading starts true, so this text is shown as soon as the screen opens.
        showLoadingText(R.string.readingDeviceWait);
    }

    private void initModeButton() {
        led1 = findViewById(R.id.tb_led1);
        led1.setOnCheckedChangeListener(ledListener);
        // led1, checked in the layout, is the status written to a lamp whose LEDs are in their
        // default state.
        selectedLed = led1;

        led2 = findViewById(R.id.tb_led2);
        led2.setOnCheckedChangeListener(ledListener);

        led3 = findViewById(R.id.tb_led3);
        led3.setOnCheckedChangeListener(ledListener);
    }

    /**
     * Set from onConnectionStateChange; it decides whether leaving writes the master status back
     * or just closes.
     */
    private boolean bleConnected;
    /**
     * Makes led1, led2 and led3 act as a radio group and queues the chosen mode for writing.
     */
    private CompoundButton.OnCheckedChangeListener ledListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            ToggleButton ledButton = (ToggleButton) buttonView;
            if (!isChecked) {
                // Unchecking the selected toggle directly is undone by re-checking it, and the
                // same mode is queued again; this branch has no isLoading check.
                if (selectedLed == ledButton) {
                    selectedLed.setChecked(true);
                    shouldExitAfterWrite = false;
                    writeLedStatus();
                    writeNext(bluetoothGatt);
                }
            } else {
                // selectedLed moves to the new toggle before the old one is unchecked. That
                // uncheck fires this listener again with isChecked false, and because the old
                // toggle is no longer selected it stays off instead of being re-checked. Example:
                // led1 is selected and led2 is tapped; selectedLed becomes led2, led1 unchecks,
                // and its callback finds led1 != selectedLed and does nothing.
                if (selectedLed != null && selectedLed != ledButton) {
                    ToggleButton oldButton = selectedLed;
                    selectedLed = ledButton;
                    oldButton.setChecked(false);
                } else {
                    selectedLed = ledButton;
                }
                // Each direct change clears shouldExitAfterWrite, so the end of its write does not
                // close the screen. A status set from the lamp's reading is not written back.
                if (!isLoading) {
                    shouldExitAfterWrite = false;
                    writeLedStatus();
                    writeNext(bluetoothGatt);
                }
            }
        }
    };


    private void initRecyclerView() {
        remotesRecyclerView = findViewById(R.id.rv_remote_list);
        remoteAdapter = new ConfigRemoteAdapter(remoteList);
        remoteAdapter.setListener(new ConfigRemoteAdapter.OnItemClickListener() {
            @Override
            public void onRemoteClicked(Remote remote, int pos) {
                // Kept so the REQUEST_CODE_MODIFY_REMOTE result replaces the same position.
                remotePos = pos;
                Intent intent = AddRemoteActivity.getStartingIntent(ConfigActivity.this, remote, nameText.getText().toString(), currentColor);
                startActivityForResult(intent, REQUEST_CODE_MODIFY_REMOTE);
            }

            @Override
            public void onDeleteClicked(Remote remote, int pos) {
                // The position travels in the dialog's arguments and comes back through confirm.
                ConfirmDialogFragment confirmDialogFragment = ConfirmDialogFragment.newInstance(pos);
                confirmDialogFragment.show(getSupportFragmentManager(), TAG_CONFIRM_DIALOG);
            }

            @Override
            public void onNewRemote() {
                Intent intent = AddRemoteActivity.getStartingIntent(ConfigActivity.this, null, nameText.getText().toString(), currentColor);
                startActivityForResult(intent, REQUEST_CODE_ADD_REMOTE);
            }
        });
        remotesRecyclerView.setAdapter(remoteAdapter);
        remotesRecyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    private void initSlider() {
        intensitySlider = findViewById(R.id.sb_device_intensity);
        intensitySlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.d(TAG, "Intensity set to : " + progress);
                // An intensity set from the lamp's reading is not written back.
                if (!isLoading) {
                    shouldExitAfterWrite = false;
                    writeLedIntensity();
                    writeNext(bluetoothGatt);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    private void initColorPicker() {
        colorPickerButton = findViewById(R.id.btn_color_picker);
        colorPickerButton.setBackgroundColor(currentColor);
        colorPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current color and lowBattery go to the color screen; its result writes the
                // new RGB at once.
                Intent startingIntent = ColorActivity.getStartingIntent(ConfigActivity.this, currentColor, lowBattery);
                startActivityForResult(startingIntent, REQUEST_CODE_COLOR);
            }
        });
    }


    /**
     * The address is stored as known before any write, so it stays known even if a write fails.
     * Everything from writeAllCharacteristics is queued and then drained; the last write's
     * callback reaches writeFinished, which closes the screen because shouldExitAfterWrite is
     * true.
     */
    private void saveDevice() {
        shouldExitAfterWrite = true;
        showLoading();
        showLoadingText(R.string.writingDeviceWait);

        preferences.addKnownAddress(device.getAddress());

        writeAllCharacteristics();
        writeNext(bluetoothGatt);

    }

    /**
     * Queue order is send order, since writeQueue is FIFO. Master status goes last, so the
     * device's original mode is restored only after the other settings have been sent.
     */
    private void writeAllCharacteristics() {
        writeColor();
        writeColorActivation();
        writeName();
        writeRemotes();
        writeLedIntensity();
        writeLedStatus();
        writeLedDefaultState();
        writeMasterStatus(false);
    }


    /**
     * forceOn writes MODE_ON. Otherwise the status read at connection time is written back, so
     * leaving the screen returns the device to the state it was found in.
     */
    private void writeMasterStatus(boolean forceOn) {
        BluetoothGattService masterService = bluetoothGatt.getService(ReverseMagnetBluetooth.Service.MASTER);
        // Nothing is queued if the service is missing, and callers still call writeNext; an empty
        // queue goes straight to writeFinished.
        if (masterService != null) {
            Log.d(TAG, "Master found");
            BluetoothGattCharacteristic masterCharacteristic = masterService.getCharacteristic(ReverseMagnetBluetooth.Characteristic.MASTER_STATUS);

            masterCharacteristic.setValue(new byte[]{forceOn ? Device.MODE_ON : previousMasterStatus});
            writeQueue.add(masterCharacteristic);
        }
    }

    private void writeColor() {
        BluetoothGattService colorService = bluetoothGatt.getService(ReverseMagnetBluetooth.Service.COLOR);
        if (colorService != null) {
            Log.d(TAG, "Color Service found");
            BluetoothGattCharacteristic rgbCharacteristic = colorService.getCharacteristic(ReverseMagnetBluetooth.Characteristic.RGB);

            // Each channel is reduced to on or off and sent as 100 or 0. Example: Color.RED,
            // 0xFFFF0000, has only red non-zero and gives {100, 0, 0}; 0xFF804000 gives {100, 100,
            // 0}, which reads back as 0xFFFFFF00.
            boolean r = (currentColor & 0x00FF0000) >> 16 != 0;
            boolean g = (currentColor & 0x0000FF00) >> 8 != 0;
            boolean b = (currentColor & 0x000000FF) != 0;

            rgbCharacteristic.setValue(new byte[]{r ? (byte) 100 : 0, g ? (byte) 100 : 0, b ? (byte) 100 : 0});
            writeQueue.add(rgbCharacteristic);
        } else {
            Log.w(TAG, "No color service");
        }
    }

    private void writeColorActivation() {
        BluetoothGattService colorService = bluetoothGatt.getService(ReverseMagnetBluetooth.Service.COLOR);
        if (colorService != null) {
            Log.d(TAG, "Color Service found");
            BluetoothGattCharacteristic colorActivationCharacteristic = colorService.getCharacteristic(ReverseMagnetBluetooth.Characteristic.COLOR_ACTIVATION);
            // Written as 1 when lowBattery is true and 0 otherwise; onCharacteristicRead maps any
            // non-zero byte back to true.
            colorActivationCharacteristic.setValue(new byte[]{!lowBattery ? (byte) 0 : (byte) 1});
            writeQueue.add(colorActivationCharacteristic);
        } else {
            Log.w(TAG, "No color service");
        }
    }

    private void writeLedDefaultState() {
        BluetoothGattService ledService = bluetoothGatt.getService(ReverseMagnetBluetooth.Service.LEDS);
        if (ledService != null) {
            Log.d(TAG, "Led Service found");
            BluetoothGattCharacteristic ledDefaultState = ledService.getCharacteristic(ReverseMagnetBluetooth.Characteristic.LEDS_DEFAULT_STATE);
            // The checkbox state goes out as one byte, 1 for checked and 0 otherwise.
            boolean state = defaultCheckBox.isChecked();
            ledDefaultState.setValue(new byte[]{ !state ? (byte) 0 : (byte) 1});
            writeQueue.add(ledDefaultState);
        }
    }


    private void writeName() {
        BluetoothGattService deviceInformationService = bluetoothGatt.getService(ReverseMagnetBluetooth.Service.DEVICE_INFORMATION);
        if (deviceInformationService != null) {
            Log.d(TAG, "Device Information Service found");
            BluetoothGattCharacteristic deviceNameCharacteristic = deviceInformationService.getCharacteristic(ReverseMagnetBluetooth.Characteristic.DEVICE_NAME);

            // setValue(String) stores the text as UTF-8 bytes.
            deviceNameCharacteristic.setValue(nameText.getText().toString());
            writeQueue.add(deviceNameCharacteristic);
        }
    }

    private void writeLedIntensity() {
        BluetoothGattService ledService = bluetoothGatt.getService(ReverseMagnetBluetooth.Service.LEDS);
        if (ledService != null) {
            Log.d(TAG, "Led Service found");
            BluetoothGattCharacteristic ledIntensityCharacteristic = ledService.getCharacteristic(ReverseMagnetBluetooth.Characteristic.LEDS_INTENSITY);

            // Only the low eight bits of the progress are sent, so 200 goes out as 0xC8.
            byte intensity = (byte) intensitySlider.getProgress();

            ledIntensityCharacteristic.setValue(new byte[]{intensity});
            writeQueue.add(ledIntensityCharacteristic);
        }
    }

    private void writeLedStatus() {
        BluetoothGattService ledService = bluetoothGatt.getService(ReverseMagnetBluetooth.Service.LEDS);
        if (ledService != null) {
            Log.d(TAG, "Led Service found");
            BluetoothGattCharacteristic ledStatusCharacteristic = ledService.getCharacteristic(ReverseMagnetBluetooth.Characteristic.LEDS_STATUS);

            // Toggle to mode code: led1 is 2, led2 is 5 and led3 is 7, the same codes
            // onCharacteristicRead maps back to the toggles. With no toggle selected, nothing is
            // queued.
            byte mode;
            if (selectedLed == led1) {
                mode = 2;
            } else if (selectedLed == led2) {
                mode = 5;
            } else if (selectedLed == led3) {
                mode = 7;
            } else {
                Log.w(TAG, "writeLedStatus: unknown led status");
                return;
            }

            ledStatusCharacteristic.setValue(new byte[]{mode});
            writeQueue.add(ledStatusCharacteristic);
        }
    }

    private void writeTime() {
        BluetoothGattService timeService = bluetoothGatt.getService(ReverseMagnetBluetooth.Service.TIME);
        if (timeService != null) {
            Log.d(TAG, "Time Service found");
            BluetoothGattCharacteristic currentTimeCharacteristic = timeService.getCharacteristic(ReverseMagnetBluetooth.Characteristic.CURRENT_TIME);


            // When the default time zone is in daylight time now, its DST savings in seconds are
            // added; a zone with one hour of savings adds 3600.
            int DSTOffset = 0;
            if (TimeZone.getDefault().inDaylightTime(new Date())) {
                DSTOffset = TimeZone.getDefault().getDSTSavings() / 1000;
            }

            // Seconds since the Unix epoch, shifted by a fixed offset and the DST term, cast to
            // int and stored as an unsigned 32-bit value at offset 0.
            int timestamp = (int) (currentTime.getTime() / 1000) - 946681200 + DSTOffset;
            currentTimeCharacteristic.setValue(timestamp, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
            writeQueue.add(currentTimeCharacteristic);
        }
    }

    /**
     * The same characteristic object is queued MAX_REMOTES times. Its value is not set here but in
     * writeNext just before each send, using writingRemotePos, so the ten writes carry slots 0 to
     * 9.
     */
    private void writeRemotes() {
        BluetoothGattService remoteService = bluetoothGatt.getService(ReverseMagnetBluetooth.Service.REMOTES);
        if (remoteService != null) {
            Log.d(TAG, "Remote Service found");
            BluetoothGattCharacteristic remoteCharacteristic = remoteService.getCharacteristic(ReverseMagnetBluetooth.Characteristic.REMOTE);

            writingRemotePos = 0;
            for (int i = 0; i < MAX_REMOTES; i++) {
                writeQueue.add(remoteCharacteristic);
            }

        }

    }

    /**
     * Builds one 7-byte slot record: active flag, slot number, start hour, start minute, end hour,
     * end minute and day mask. Slots past the end of remoteList go out with the active flag 0;
     * example: with two remotes, slot 5 is {0, 5, 0, 0, 0, 0, 0}.
     */
    private void setRemoteValue(BluetoothGattCharacteristic remoteCharacteristic, int pos) {
        byte[] data = new byte[7];
        Arrays.fill(data, (byte) 0);

        if (pos < remoteList.size()) {
            Remote remote = remoteList.get(pos);

            // Only the hour and minute of each date are sent; the day part is dropped.
            Calendar c = Calendar.getInstance();
            c.setTime(remote.startDate);
            int startHour = c.get(Calendar.HOUR_OF_DAY);
            int startMinute = c.get(Calendar.MINUTE);
            c.setTime(remote.endDate);
            int endHour = c.get(Calendar.HOUR_OF_DAY);
            int endMinute = c.get(Calendar.MINUTE);

            // days[0] sets bit 0 up to days[6], which sets bit 6; example: days[0] and days[2]
            // give 0x05. The decoder in onCharacteristicRead uses the same bits.
            byte periodicity = 0;
            if (remote.days[0]) {
                periodicity |= 0x01;
            }
            if (remote.days[1]) {
                periodicity |= 0x02;
            }
            if (remote.days[2]) {
                periodicity |= 0x04;
            }
            if (remote.days[3]) {
                periodicity |= 0x08;
            }
            if (remote.days[4]) {
                periodicity |= 0x10;
            }
            if (remote.days[5]) {
                periodicity |= 0x20;
            }
            if (remote.days[6]) {
                periodicity |= 0x40;
            }

            data[0] = 1; //activate
            data[1] = (byte) pos;

            data[2] = (byte) startHour;
            data[3] = (byte) startMinute;
            data[4] = (byte) endHour;
            data[5] = (byte) endMinute;
            data[6] = periodicity;

        } else {
            data[1] = (byte) pos;
        }

        remoteCharacteristic.setValue(data);
    }


    /**
     * Only queues reads; readNext issues them one at a time. A missing service just leaves its
     * characteristics out, and readFinished still runs once the queue empties. REMOTE is read
     * once, and its single value is decoded as a run of 7-byte records.
     */
    private void readAllCharacteristics() {

        BluetoothGattService masterService = bluetoothGatt.getService(ReverseMagnetBluetooth.Service.MASTER);
        if (masterService != null) {
            Log.d(TAG, "Master Service found");
            BluetoothGattCharacteristic masterStatusCharacteristic = masterService.getCharacteristic(ReverseMagnetBluetooth.Characteristic.MASTER_STATUS);
            readQueue.add(masterStatusCharacteristic);
        }


        BluetoothGattService colorService = bluetoothGatt.getService(ReverseMagnetBluetooth.Service.COLOR);
        if (colorService != null) {
            Log.d(TAG, "Color Service found");
            BluetoothGattCharacteristic colorActivationCharacteristic = colorService.getCharacteristic(ReverseMagnetBluetooth.Characteristic.COLOR_ACTIVATION);
            readQueue.add(colorActivationCharacteristic);
            BluetoothGattCharacteristic rgbCharacteristic = colorService.getCharacteristic(ReverseMagnetBluetooth.Characteristic.RGB);
            readQueue.add(rgbCharacteristic);
        }


        BluetoothGattService deviceService = bluetoothGatt.getService(ReverseMagnetBluetooth.Service.DEVICE_INFORMATION);
        if (deviceService != null) {
            Log.d(TAG, "Device Information Service found");
            BluetoothGattCharacteristic deviceNameCharacteristic = deviceService.getCharacteristic(ReverseMagnetBluetooth.Characteristic.DEVICE_NAME);
            BluetoothGattCharacteristic FWVersionCharacteristic = deviceService.getCharacteristic(ReverseMagnetBluetooth.Characteristic.FW_VERSION);
            readQueue.add(deviceNameCharacteristic);
            readQueue.add(FWVersionCharacteristic);

        }


        BluetoothGattService remoteService = bluetoothGatt.getService(ReverseMagnetBluetooth.Service.REMOTES);
        if (remoteService != null) {
            Log.d(TAG, "Remote Service found");
            BluetoothGattCharacteristic remoteCharacteristic = remoteService.getCharacteristic(ReverseMagnetBluetooth.Characteristic.REMOTE);
            readQueue.add(remoteCharacteristic);
        }


        BluetoothGattService ledService = bluetoothGatt.getService(ReverseMagnetBluetooth.Service.LEDS);
        if (ledService != null) {
            Log.d(TAG, "Led Service found");
            BluetoothGattCharacteristic ledModeCharacteristic = ledService.getCharacteristic(ReverseMagnetBluetooth.Characteristic.LEDS_STATUS);
            readQueue.add(ledModeCharacteristic);

            BluetoothGattCharacteristic ledIntensityCharacteristic = ledService.getCharacteristic(ReverseMagnetBluetooth.Characteristic.LEDS_INTENSITY);
            readQueue.add(ledIntensityCharacteristic);

            BluetoothGattCharacteristic ledDefaultStateCharacteristic = ledService.getCharacteristic(ReverseMagnetBluetooth.Characteristic.LEDS_DEFAULT_STATE);
            readQueue.add(ledDefaultStateCharacteristic);
        }
    }

    /**
     * Each read is issued from the previous read's callback, since onCharacteristicRead calls back
     * here after a success; an empty queue hands over to readFinished.
     */
    private void readNext(BluetoothGatt gatt) {
        if (readQueue.peek() != null) {
            gatt.readCharacteristic(readQueue.remove());
        } else {
            readFinished(gatt);
        }
    }

    /**
     * Runs on the GATT callback thread after the last read. The first batch forces the master
     * status on and sets the clock, plus led1's mode when the device reported status 0. Its
     * completion ends loading through writeFinished, and clearing shouldExitAfterWrite keeps that
     * completion from closing the screen.
     */
    private void readFinished(BluetoothGatt gatt) {
        Log.d(TAG, "Read finished");
        shouldExitAfterWrite = false;

        Log.d(TAG, "---Writing initial values---");
        writeMasterStatus(true);
        writeTime();
        if (shouldWriteDefaultLedStatus) {
            writeLedStatus();
        }

        writeNext(bluetoothGatt);

        // startDfu posts its prompt to the UI thread, so it can appear while the first batch is
        // still being written.
        if (hasToUpdate){
            startDfu();
        }

    }

    /**
     * No further read is issued, so the rest of readQueue stays unread and readFinished does not
     * run. During loading, the overlay keeps the error text with the spinner hidden, and Save
     * stays ignored.
     */
    private void readFailed(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        Log.e(TAG, "Error reading " + characteristic.getUuid());

        if (isLoading) {
            showLoadingText(R.string.errorReadingDataQuit);
            hideLoading(false);
        }
        Snackbar.make(nameText, R.string.cantReadDevice, Snackbar.LENGTH_LONG).show();
    }


    /**
     * Writes are chained the same way: the next item goes out from onCharacteristicWrite, and an
     * empty queue calls writeFinished. While a write is in flight, items queued meanwhile wait for
     * its callback.
     */
    private synchronized void writeNext(BluetoothGatt gatt) {
        if (writing) {
            return;
        }
        if (writeQueue.peek() != null) {
            BluetoothGattCharacteristic characteristic = writeQueue.remove();
            // REMOTE entries get their bytes here rather than when queued, because all ten share
            // one characteristic object; setting them earlier would leave every write holding the
            // last slot's record.
            if (characteristic.getUuid().equals(ReverseMagnetBluetooth.Characteristic.REMOTE)) {
                setRemoteValue(characteristic, writingRemotePos);
                writingRemotePos++;
            }
            writing = true;
            // A write that is not started gets no onCharacteristicWrite, so writing is cleared
            // here to keep the next writeNext from returning early.
            if (!gatt.writeCharacteristic(characteristic)) {
                writing = false;
            }
            Log.d(TAG, "Writing next (" + writeQueue.size() + " more to go)");
        } else {
            Log.d(TAG, "All write done");
            writeFinished(gatt);
        }
    }

    /**
     * On the first completed batch, isLoading turns false and the overlay goes away; after that,
     * save and exit close the screen.
     */
    private void writeFinished(BluetoothGatt gatt) {
        if (isLoading) hideLoading(true);
        if (shouldExitAfterWrite) finish();
    }

    /**
     * Remaining items are not sent from here; they stay in writeQueue until a later writeNext
     * call.
     */
    private void writeFailed(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        Log.e(TAG, "Error writing " + characteristic.getUuid());

        if (isLoading) {
            showLoadingText(R.string.errorWritingDataQuit);
            hideLoading(false);
        }
        Snackbar.make(nameText, R.string.cantWriteDevice, Snackbar.LENGTH_LONG).show();
    }


    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            switch (newState) {
                case BluetoothGatt.STATE_CONNECTED:
                    Log.d(TAG, "Gatt STATE_CONNECTED");

                    bleConnected = true;
                    // Reads start only after discovery, because getService returns null until
                    // services are discovered.
                    gatt.discoverServices();
                    break;
                case BluetoothGatt.STATE_DISCONNECTED:
                    Log.d(TAG, "Gatt STATE_DISCONNECTED");

                    // hideLoading(false) hides only the spinner and leaves isLoading true, so the
                    // overlay stays with the retry text and back takes the emergency path.
                    if (isLoading) {
                        showLoadingText(R.string.deviceDisconnectionRetry);
                        hideLoading(false);
                    }
                    bleConnected = false;
                    Snackbar.make(intensitySlider, R.string.deviceDisconnection, Snackbar.LENGTH_LONG).show();
                    break;
                default:
                    Log.d(TAG, "GATT STATE_OTHER");
                    break;
            }
        }


        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // After a failed discovery nothing is read, and the overlay stays up.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                readAllCharacteristics();
                readNext(gatt);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                readFailed(gatt, characteristic);
            } else {

                if (characteristic.getUuid().equals(ReverseMagnetBluetooth.Characteristic.MASTER_STATUS)) {
                    // Only the first byte is kept.
                    previousMasterStatus = characteristic.getValue()[0];
                    Log.d(TAG, "Received master status : " + previousMasterStatus);

                } else if (characteristic.getUuid().equals(ReverseMagnetBluetooth.Characteristic.FW_VERSION)) {

                    try {
                        // trim drops surrounding whitespace and control bytes such as trailing
                        // zeros, so the dot-separated parts parse as numbers.
                        currentFWVersion = (new String(characteristic.getValue(), "UTF-8")).trim();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    Log.d(TAG, "Current FW Version : " + currentFWVersion);
                    if (isFWOutdated(currentFWVersion)){
                        hasToUpdate = true;
                    }


                } else if (characteristic.getUuid().equals(ReverseMagnetBluetooth.Characteristic.COLOR_ACTIVATION)) {
                    lowBattery = characteristic.getValue()[0] != 0;
                    Log.d(TAG, "Received color activation : " + lowBattery);

                } else if (characteristic.getUuid().equals(ReverseMagnetBluetooth.Characteristic.RGB)) {
                    byte[] rgb = characteristic.getValue();

                    // Alpha is forced to opaque and each channel becomes 0x00 or 0xFF; example:
                    // {100, 0, 0} gives 0xFFFF0000.
                    currentColor = 0xFF000000;
                    if (rgb[0] != 0) {
                        currentColor |= 0x00FF0000;
                    }
                    if (rgb[1] != 0) {
                        currentColor |= 0x0000FF00;
                    }

                    if (rgb[2] != 0) {
                        currentColor |= 0x000000FF;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            colorPickerButton.setBackgroundColor(currentColor);
                        }
                    });
                    Log.d(TAG, "Received color : " + currentColor);


                } else if (characteristic.getUuid().equals(ReverseMagnetBluetooth.Characteristic.DEVICE_NAME)) {
                    // Decoded as UTF-8 from offset 0 and copied into a final local for the UI
                    // runnable.
                    final String name = characteristic.getStringValue(0);
                    Log.d(TAG, "Received device name : " + name);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            nameText.setText(name);
                        }
                    });

                } else if (characteristic.getUuid().equals(ReverseMagnetBluetooth.Characteristic.LEDS_STATUS)) {
                    // Code to toggle: 2 is led1, 5 is led2 and 7 is led3. These setChecked calls
                    // run while isLoading is true, so the listener only moves the selection and
                    // writes nothing.
                    final byte led_status = characteristic.getValue()[0];
                    Log.d(TAG, "Received led status : " + led_status);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            switch (led_status) {
                                case 0:
                                    //Led in default state: led1, the default toggle, stays checked
                                    Log.w(TAG, "Led status in default state");
                                    shouldWriteDefaultLedStatus = true;
                                    break;
                                case 2:
                                    led1.setChecked(true);
                                    break;
                                case 5:
                                    led2.setChecked(true);
                                    break;
                                case 7:
                                    led3.setChecked(true);
                                    break;
                                default:
                                    Log.e(TAG, "Unknown led status");
                                    break;
                            }
                        }
                    });
                } else if (characteristic.getUuid().equals(ReverseMagnetBluetooth.Characteristic.LEDS_INTENSITY)) {
                    final byte led_intensity = characteristic.getValue()[0];
                    Log.d(TAG, "Received led intensity : " + led_intensity);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            intensitySlider.setProgress(led_intensity);
                        }
                    });
                } else if (characteristic.getUuid().equals(ReverseMagnetBluetooth.Characteristic.LEDS_DEFAULT_STATE)) {
                    final byte led_default = characteristic.getValue()[0];
                    Log.d(TAG, "Received led default : " + led_default);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            defaultCheckBox.setChecked(led_default != 0);
                        }
                    });
                } else if (characteristic.getUuid().equals(ReverseMagnetBluetooth.Characteristic.REMOTE)) {
                    final byte[] remotes = characteristic.getValue();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The device's list replaces the local one.
                            remoteList.clear();

                            Log.d(TAG, "Received remotes : " + bytesToHex(remotes));

                            // Records are 7 bytes long. The i + 6 < length test keeps only
                            // complete records, so a 15-byte value yields two and its last byte is
                            // ignored.
                            for (int i = 0; i < remotes.length && i + 6 < remotes.length; i += 7) {

                                int activate = remotes[i];
                                // The slot byte is not kept: remotes are listed in record order
                                // and get slot numbers from their list position on the next save.
                                byte reserved = remotes[i + 1];
                                int startHour = remotes[i + 2];
                                int startMinute = remotes[i + 3];
                                int endHour = remotes[i + 4];
                                int endMinute = remotes[i + 5];
                                byte periodicity = remotes[i + 6];

                                boolean[] days = new boolean[7];

                                days[0] = (periodicity & 0x01) != 0;
                                days[1] = (periodicity & 0x02) != 0;
                                days[2] = (periodicity & 0x04) != 0;
                                days[3] = (periodicity & 0x08) != 0;
                                days[4] = (periodicity & 0x10) != 0;
                                days[5] = (periodicity & 0x20) != 0;
                                days[6] = (periodicity & 0x40) != 0;

                                // Records with a zero active flag, such as cleared slots, are
                                // skipped.
                                if (activate != 0) {
                                    // The dates keep today's date and the current seconds; only
                                    // the hour and minute come from the record.
                                    Calendar c = Calendar.getInstance();
                                    c.set(Calendar.HOUR_OF_DAY, startHour);
                                    c.set(Calendar.MINUTE, startMinute);
                                    Date startDate = c.getTime();

                                    c.set(Calendar.HOUR_OF_DAY, endHour);
                                    c.set(Calendar.MINUTE, endMinute);
                                    Date endDate = c.getTime();

                                    remoteList.add(new Remote(startDate, endDate, days));
                                }

                            }
                            remoteAdapter.notifyDataSetChanged();
                        }
                    });

                }


                // Chains to the next read, and only after a successful read.
                readNext(gatt);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Cleared first so that the writeNext below is not blocked by the write that just
            // completed.
            writing = false;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "Written " + bytesToHex(characteristic.getValue()) + " to " + gatt.getDevice().getAddress() + " on " + characteristic.getUuid().toString());
                writeNext(gatt);
            } else {
                writeFailed(gatt, characteristic);
            }
        }
    };

    /**
     * Parses major.minor.patch and compares it field by field with 3.2.3. Examples: "3.1.9" gives
     * true, "3.2.3" gives false and "4.0.0" gives false. A version with no dot counts as outdated.
     */
    private boolean isFWOutdated(String currentFWVersion) {
        boolean result = true;
        if (currentFWVersion.contains(".")){
            String[] versions= currentFWVersion.split("\\.");
            int M = Integer.parseInt(versions[0]);
            int m = Integer.parseInt(versions[1]);
            int p = Integer.parseInt(versions[2]);

            if (M < LAST_FW_MAJOR_VERSION){
                result = true;
            }else if (M == LAST_FW_MAJOR_VERSION && m < LAST_FW_MIDDLE_VERSION){
                result = true;
            }else if (M == LAST_FW_MAJOR_VERSION && m == LAST_FW_MIDDLE_VERSION && p < LAST_FW_MINOR_VERSION){
                result = true;
            }else{
                result = false;
            }
        }
        return result;
    }

    /**
     * Asks before a remote is deleted. It is a static nested class so the system can re-create it,
     * and the position is carried in its arguments.
     */
    public static class ConfirmDialogFragment extends DialogFragment {
        private static final String ARGUMENT_ID = "ARG_ID";

        public static ConfirmDialogFragment newInstance(int position) {

            Bundle args = new Bundle();
            args.putInt(ARGUMENT_ID, position);

            ConfirmDialogFragment fragment = new ConfirmDialogFragment();
            fragment.setArguments(args);
            return fragment;
        }


        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.removeRemoteQuestion)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // The answer is handed to the hosting ConfigActivity; only Yes removes
                            // the remote.
                            int request = getArguments().getInt(ARGUMENT_ID);
                            ((ConfigActivity) getActivity()).confirm(request, true);

                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            int request = getArguments().getInt(ARGUMENT_ID);
                            ((ConfigActivity) getActivity()).confirm(request, false);
                        }
                    });
            return builder.create();
        }
    }

    /**
     * request is the adapter position given to ConfirmDialogFragment.newInstance. Removing it
     * shifts the following remotes down one position, and so down one slot on the next save.
     */
    private void confirm(int request, boolean confirmed) {
        if (confirmed) {
            remoteList.remove(request);
            remoteAdapter.notifyDataSetChanged();
        }
    }


    /**
     * The text changes only while isLoading is true, so messages after loading are dropped. The
     * check runs on the calling thread; the text is set on the UI thread.
     */
    private void showLoadingText(final int message) {
        if (isLoading) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingText.setText(message);
                }
            });
        }
    }

    /**
     * isLoading is set inside the posted runnable, so when this is called from a background thread
     * the flag turns true only once the UI thread runs it.
     */
    private void showLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isLoading = true;
                loadingView.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Success ends loading and removes the overlay. Failure keeps the overlay and isLoading but
     * hides the spinner, leaving the error text on screen.
     */
    private void hideLoading(final boolean success) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    isLoading = false;
                    loadingView.setVisibility(View.GONE);
                } else {
                    progressView.setVisibility(View.GONE);
                }
            }
        });
    }


    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Two upper-case hex digits per byte; masking with 0xFF keeps negative bytes from giving a
     * negative index. Example: {0x0A, (byte) 0xFF} gives "0AFF".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }


    /**
     * Asks on the UI thread. Yes closes the GATT client, then, 1000 ms later on the main thread,
     * starts DfuActivity with the device address and name and closes this screen. No shows a toast
     * and leaves the same way as back.
     */
    private void startDfu() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(ConfigActivity.this);
                builder.setMessage(getResources().getString(R.string.maj));
                builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        bluetoothGatt.close();
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Bundle b = new Bundle();
                                b.putString("adress", device.getAddress());
                                b.putString("name", device.getName());
                                final Intent newIntent = new Intent(ConfigActivity.this, DfuActivity.class);
                                newIntent.putExtras(b);
                                startActivity(newIntent);
                                finish();
                            }
                        }, 1000);
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.cancel), Toast.LENGTH_SHORT).show();
                        exitWithoutSaving();
                    }
                });
                builder.show();
            }
        });
    }

}
