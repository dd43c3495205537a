/*
 * Process-wide log of BLE events. Each info, error, transmit or response call stamps the text with
 * the time, keeps it in an in-memory list read by index, appends it to logES_BLE.txt in external
 * storage, and notifies observers. The file is opened in append mode when get first builds the
 * singleton. dispose closes it and drops the singleton, so the next get opens the file again with
 * an empty list. File errors are printed and logging goes on in memory.
 */
package com.dalrivik.es_bluetooth;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class LogBle extends Observable {

    private ArrayList< LogInfo> logs;

    private static LogBle minstance;
    public static LogBle get()
    {
        if( minstance == null)
            minstance = new LogBle();

        return minstance;
    }

    private OutputStreamWriter writer;
    private LogBle()
    {
        // If the file cannot be opened, writer stays null and entries are kept only in memory.
        final File logES_BLEtxt = new File(Environment.getExternalStorageDirectory(), "logES_BLE.txt");
        logs = new ArrayList<>();

        if (!logES_BLEtxt.exists()) {
            try {
                logES_BLEtxt.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            writer  = new OutputStreamWriter(new FileOutputStream(logES_BLEtxt, true), "utf-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void dispose()
    {
        if( writer != null)
        {
            try {
                writer.flush();
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The next get builds a fresh instance with a new list, so earlier entries are not carried
        // over.
        minstance = null;
    }

    /**
     * position must lie from 0 to getCount() - 1, or ArrayList throws IndexOutOfBoundsException.
     */
    public  LogInfo getPosition(int position)
    {
        return logs.get(position);
    }

    public int getCount()
    {return logs.size(); }

    public void clear() {logs.clear();}

    final private void log(final String info, LogInfo.TYPE type)
    {
        if (logs != null)
        {
            // Day-first stamp ending in " : ", so LogInfo.toString gives the time followed
            // directly by the text.
            final String date = new SimpleDateFormat("[dd/MM/yyyy HH:mm:ss] : ", Locale.FRANCE).format(Calendar.getInstance().getTime());
            LogInfo loginfo = new LogInfo(date, info, type);
            logs.add(loginfo);
            if(writer !=null) {
                try {
                    writer.write(loginfo.toString() + "\n");
                    // Each entry reaches the file at once, even if dispose is never called.
                    writer.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Observers get no argument; they read entries back through getCount and getPosition.
            setChanged();
            notifyObservers();
        }
    }

    public void listen(Observer observer)
    {
        addObserver(observer);
    }

    public void unlisten(Observer observer)
    {
        deleteObserver(observer);
    }

    public void info( final String info)
    {
        log(info, LogInfo.TYPE.INFO);
    }

    public void error( final String info)
    {
        log( info, LogInfo.TYPE.ERROR);
    }

    public void transmit( final String info)
    {
        log( info, LogInfo.TYPE.TRANSMIT);
    }

    public void response( final String info)
    {
        log( info, LogInfo.TYPE.RESPONSE);
    }
}
