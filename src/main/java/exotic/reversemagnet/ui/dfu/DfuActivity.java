/*
 * Drives a two-stage Bluetooth update: a bootloader image goes to the device whose address came in
 * the intent, then a firmware image goes to the device that reappears under a new name and
 * address. The intent's address seeds a ConnectionProxy, whose connected() callback creates the
 * ScanProxy in state 1 and starts the firmware transfer in state 2. Each stage runs through the
 * inherited startDFU. Its events arrive in setDfuStatus(DFUStatus, Object) and drive the progress
 * bar, completion or error handling. The currentDfu stage number decides what completion does:
 * enable the program button, or tear down the connection and close the screen.
 */
package exotic.reversemagnet.ui.dfu;

import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrivik.es_bluetooth.BluetoothInfo;
import com.dalrivik.es_bluetooth.ConnectionActivity;
import com.dalrivik.es_bluetooth.ConnectionProxy;
import com.dalrivik.es_bluetooth.ScanProxy;
import com.dalrivik.es_bluetooth.ScannerActivity;
import com.dalrivik.es_dfu.DFUActivity;
import com.dalrivik.es_dfu.DFUStatus;

import exotic.reversemagnet.R;

import java.util.Observable;

public class DfuActivity extends DFUActivity  implements ConnectionActivity, ScannerActivity {
    private Button mButtonBootloader;
    private Button mButtonProgram;

    private ProgressBar mProgressBar;

    private TextView mTextPercentage;
    private TextView mTextStatus ;
    private Chronometer mChrono;

    /**
     * Target of the next startDFU call: the intent's device at first, replaced by the matching
     * scanned device before the firmware stage.
     */
    private String currentBleAdress;
    private String currentBleName;
    /**
     * First 11 characters of the original address; for an address written as AA:BB:CC:DD:EE:FF
     * that is AA:BB:CC:DD, which a rescanned device's address must contain to be accepted.
     */
    private String firstBeginningBleAdress;
    /**
     * 1 while the original device is in use, 2 once a scanned update target has been chosen;
     * connected() and addDevice both branch on it.
     */
    private int connectedState;
    /**
     * Raw resource of the image to send: the bootloader at first, the firmware from the program
     * step on.
     */
    private int currentPathID;
    /**
     * Stage in progress, 1 for bootloader and 2 for firmware; onTransferCompleted branches on it
     * and shows it in its toast.
     */
    private int currentDfu ;
    /**
     * Keeps the chronometer from restarting at the program step, so one reading covers both
     * stages.
     */
    private boolean chronoStarted;
    private ToneGenerator toneGenerator ;

    private ScanProxy scanProxy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dfu);

        mButtonBootloader = findViewById(R.id.buttonBootloader);
        mButtonProgram = findViewById(R.id.buttonProgram);
        mProgressBar = findViewById(R.id.progress);
        mTextPercentage = findViewById(R.id.progressText);
        mTextStatus = findViewById(R.id.statusText);
        mChrono = findViewById(R.id.chronoText);

        startDfuStuff();
        connectedState = 1 ;
        toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
    }

    private void startDfuStuff() {
        connectedState = 1 ;
        // Connects to the device named in the intent; its connected() callback arrives with
        // connectedState 1 and creates the scanner that the program step needs.
        ConnectionProxy.get().init(this, this, Decoder.get(), null, getIntent().getStringExtra("adress"));
        currentPathID = R.raw.bootloader_reversemagnet;

        currentBleName = getIntent().getStringExtra("name");
        currentBleAdress =  getIntent().getStringExtra("adress") ;
        // A missing 'adress' extra, or one shorter than 11 characters, makes this call throw.
        firstBeginningBleAdress = getIntent().getStringExtra("adress").substring(0, 11);
    }

    /**
     * Shared by both stages: sends the image in currentPathID to currentBleAdress, so those fields
     * must already hold the current stage's values.
     */
    public void initDfu(){
        mProgressBar.setVisibility(View.VISIBLE);
        startDFU(currentBleAdress, currentBleName, currentPathID, 4, false);
    }

    // dfu stuff is because dfu bootloader bootloaderChangeMode change bluetooth adress
    public void startDfuBootloader(View v) {
        // Starts timing at the bootloader step; startDfuProgram checks chronoStarted so it keeps
        // this base.
        mChrono.setBase(SystemClock.elapsedRealtime());
        mChrono.start();
        chronoStarted = true ;

        mButtonBootloader.setEnabled(false);
        mTextStatus.setText(getResources().getString(R.string.bootloaderprogramm));
        // Marks stage 1, so completion enables the program button instead of closing the screen.
        currentDfu = 1;
        setDfuStatus(getResources().getString(R.string.bootloaderupdate),-1);
        initDfu();
    }

    public void startDfuProgram(View v) {
        // Drops the bootloader-stage connection before scanning for the device under its new
        // address.
        ConnectionProxy.get().disconnect();
        ConnectionProxy.get().destroy();
        setDfuStatus(getResources().getString(R.string.Dfutargscan),-1);
        mTextStatus.setText(getResources().getString(R.string.firmwareprogramm));
        mButtonProgram.setEnabled(false);
        // From here on, initDfu sends the firmware image instead of the bootloader.
        currentPathID = R.raw.reversemagnet_v3_2_3;
        // start the chrono only if it is not already running :
        if(!chronoStarted){
            mChrono.setBase(SystemClock.elapsedRealtime());
            mChrono.start();
            chronoStarted = true ;
        }

        // short delay before starting the scan
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scanProxy.toggle();
                currentDfu = 2;
            }
        }, 500L);
    }

    @Override
    public void connected() {
        // State 1 is the first connection from startDfuStuff and only prepares the scanner; state
        // 2 is the connection opened by addDevice, and it starts the firmware transfer.
        switch(connectedState){
            case 1:
                scanProxy = new ScanProxy(this, this);
                break;
            case 2:
                setDfuStatus(getResources().getString(R.string.fwupdatestart),-1);
                initDfu();
                break;
        }
    }

    @Override
    public void servicesDiscovered() {

    }


    @Override
    public void update(Observable observable, Object o) {

    }

    /**
     * The toast appends the stage number, so the bootloader stage shows the end text followed by "
     * (1)".
     */
    void onTransferCompleted(){
        Toast.makeText(this, getResources().getString(R.string.DFUEnd) + " ("+currentDfu+")", Toast.LENGTH_SHORT).show();
        mProgressBar.setIndeterminate(false);
        switch(currentDfu){
            case 1:
                // Stage 1 done: colours the bootloader button and leaves only the program button
                // usable.
                mButtonBootloader.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                mButtonBootloader.setEnabled(false);
                mButtonProgram.setEnabled(true);
                break;
            case 2 :
                mButtonProgram.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                mButtonProgram.setEnabled(false);
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.dfu_success), Toast.LENGTH_SHORT).show();
                // Stage 2 done: teardown starts after 1 s, and manageEndDfu finishes the activity
                // 1.5 s after that, 2.5 s in all.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        manageEndDfu();
                    }
                }, 1000);
                break;
        }
    }

    /**
     * Shared end path for success and error: releases the proxy, hides the bar and finishes the
     * activity after 1.5 s.
     */
    private void manageEndDfu(){
        ConnectionProxy.get().disconnect();
        ConnectionProxy.get().destroy();
        mProgressBar.setVisibility(View.INVISIBLE);
        // close the activity after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 1500);
    }

    @Override
    public void onDestroy() {
        // Releases the proxy here as well, so it is released even when the screen is left without
        // reaching manageEndDfu.
        ConnectionProxy.get().disconnect();
        ConnectionProxy.get().destroy();
        super.onDestroy();
    }

    /**
     * Shows text over the bar; percent -1 switches the bar to indeterminate, and any other value
     * becomes the progress, e.g. 42 puts the bar at 42.
     */
    void setDfuStatus(String text, int percent){
        mTextPercentage.setText(text);
        if(percent != -1){
            mProgressBar.setIndeterminate(false);
            mProgressBar.setProgress(percent);
        }else {
            mProgressBar.setIndeterminate(true);
        }
        mProgressBar.invalidate();
    }

    @Override
    public void scanFinished() {

    }


    @Override
    public void addDevice(BluetoothInfo device) {
        // Accepts a scanned device only if its name contains "dfutarg" in any letter case, its
        // address contains the saved prefix, and connectedState is still 1. Setting state 2 makes
        // later results ignored and makes the next connected() start the firmware transfer.
        if(device.name != null && device.name.toLowerCase().contains("dfutarg") && device.adress.contains(firstBeginningBleAdress) && connectedState == 1) {
            ConnectionProxy.get().init(this, this, Decoder.get(), null, device.adress);
            setDfuStatus(getResources().getString(R.string.Dfutargconnexion),-1);
            currentBleName = device.name;
            currentBleAdress = device.adress;
            connectedState = 2;
            scanProxy.stop();
        }
    }

    @Override
    public void clearDevices() {

    }

    /**
     * Error path for aborted or failed transfers: releases the connection, shows the error text in
     * red, plays a 2.5 s alert tone, and after 450 ms hands over to manageEndDfu, which releases
     * the proxy again.
     */
    public void manageDfuError(){
        ConnectionProxy.get().disconnect();
        ConnectionProxy.get().destroy();
        mTextStatus.setText(getResources().getString(R.string.leavingerror));
        mTextStatus.setTextColor(Color.RED);
        toneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 2500);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                manageEndDfu();
            }
        }, 450);
    }

    @Override
    public void setDfuStatus(DFUStatus dfuStatus, Object o) {
        // Most events only set a status text with an indeterminate bar; progress, completion and
        // the two error events get their own handling, and unlisted events are ignored.
        switch(dfuStatus){
            case onDeviceConnecting:
                setDfuStatus(getResources().getString(R.string.connecting), -1);
                break;
            case onDfuProcessStarting:
                setDfuStatus(getResources().getString(R.string.dfustart), -1);
                break;
            case onEnablingDfuMode:
                setDfuStatus(getResources().getString(R.string.updateactivation), -1);
                break;
            case onProgressChanged:
                // The progress payload is unboxed as an Integer percent, e.g. 37 shows "37%" with
                // the bar at 37.
                int currentProgress = (int) o ;
                setDfuStatus(currentProgress + "%", currentProgress);
                break;
            case onFirmwareValidating:
                setDfuStatus(getResources().getString(R.string.firmwareValidation), -1);
                break;
            case onDeviceDisconnecting:
                setDfuStatus(getResources().getString(R.string.disconnecting), -1);
                break;
            case onDfuCompleted:
                onTransferCompleted();
                break;
            case onDfuAborted:
                manageDfuError();
                break;
            case onError:
                manageDfuError();
                break;
        }
    }

}
