/*
 * Checks ES_Protocol framing both ways. A frame built by fill passes validate and returns its
 * fields through getLastData. Truncated frames, a changed second magic byte and a changed checksum
 * are refused.
 */
package com.dalrivik.es_bluetooth;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.Arrays;

public class ES_ProtocolTest {
    private final byte[] frame = ES_Protocol.fill((byte) 1, (byte) 2, (byte) 0x10, new byte[]{5, 6});

    @Test
    public void fillBuildsAFrameThatValidatesIntoItsData() {
        // The last byte, 0xE5, is the XOR of the nine before it: 0xAA^0x55 = 0xFF, then ^1, ^2,
        // ^0x0A, ^0, ^0x10, ^5 and ^6 end at 0xE5.
        assertArrayEquals(new byte[]{(byte) 0xAA, 0x55, 1, 2, 10, 0, 0x10, 5, 6, (byte) 0xE5}, frame);

        assertTrue(ES_Protocol.validate(frame));
        ES_Struct data = ES_Protocol.getLastData();
        assertArrayEquals(new byte[]{5, 6}, data.mPayload);
        assertEquals(1, data.source);
        assertEquals(2, data.recipient);
        assertEquals(10, data.size);
    }

    @Test
    public void validateRejectsShortFramesBadMagicAndBadChecksum() {
        assertFalse(ES_Protocol.validate(Arrays.copyOf(frame, 7)));
        assertFalse(ES_Protocol.validate(Arrays.copyOf(frame, 9)));

        byte[] badMagic = frame.clone();
        badMagic[1] = 0x56;
        // The checksum is corrected for the changed byte, so only the magic is wrong.
        badMagic[9] ^= 0x56 ^ 0x55;
        assertFalse(ES_Protocol.validate(badMagic));

        byte[] badChecksum = frame.clone();
        badChecksum[9]++;
        assertFalse(ES_Protocol.validate(badChecksum));
    }
}
