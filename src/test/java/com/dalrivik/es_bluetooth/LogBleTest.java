/*
 * Checks that LogBle entries get a bracketed date-and-time stamp, are kept in order, tell each
 * listener and are appended to a file in external storage.
 */
package com.dalrivik.es_bluetooth;

import static org.junit.Assert.*;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogBleTest {

    @Test
    public void entriesAreTimeStampedKeptToldAndAppendedToTheFile() throws Exception {
        // Disposing first gives a fresh instance, so the counts below see only these four entries.
        LogBle.get().dispose();
        LogBle log = LogBle.get();
        List<Object> told = new ArrayList<>();
        log.listen((observable, data) -> told.add(observable));

        log.info("connected");
        log.error("lost");
        log.transmit("T : 01");
        log.response("R : 02");

        assertEquals(4, log.getCount());
        assertEquals(4, told.size());
        LogInfo error = log.getPosition(1);
        assertEquals(LogInfo.TYPE.ERROR, error.type);
        assertEquals("lost", error.data);
        assertTrue(error.time.matches("\\[\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d\\] : "));
        log.clear();
        assertEquals(0, log.getCount());

        // The file is read after clear, so clear empties only the kept list. The error is third
        // from the end because two entries followed it.
        List<String> lines = Files.readAllLines(new File(Environment.getExternalStorageDirectory(), "logES_BLE.txt").toPath());
        assertEquals(error.toString(), lines.get(lines.size() - 3));
        assertTrue(lines.get(lines.size() - 1).endsWith("] : R : 02"));
        log.dispose();
    }
}
