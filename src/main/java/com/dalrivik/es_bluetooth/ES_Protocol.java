/*
 * Builds and checks frames laid out as magic bytes 0xAA 0x55, source, recipient, a 16-bit
 * little-endian total length, opcode, payload and a final XOR checksum. fill produces such a
 * frame; validate checks one and, on success, stores its payload in a static ES_Struct that
 * getLastData returns until the next successful validate. Because mSize and ES_struct are static,
 * all callers share the last validated frame.
 */
package com.dalrivik.es_bluetooth;

public class ES_Protocol
{
    static private int mSize;
    private static ES_Struct ES_struct; //only for transmition

    private static final int BLUETOOTH_PACKET_SIZE = 19;

    /**
     * XOR of every byte; e.g. {0x01, 0x03} gives 0x02. Since fill stores the XOR of all earlier
     * bytes as the last byte, a whole valid frame XORs to 0, which validate tests.
     */
    private static byte computeCRC( byte[] payLoad)
    {
        byte res = 0;
        for (int i = 0; i < payLoad.length; i++)
        {res ^= payLoad[i];}

        return res;
    }

    public static byte [] fill(byte recipient, byte opcode, byte[] payLoad)
    {return fill((byte)0, recipient, opcode, payLoad);}

    public static byte [] fill(byte source, byte recipient, byte opcode, byte[] payLoad)
    {
        int length = (payLoad != null) ? payLoad.length : 0;
        // Seven header bytes and one checksum byte around the payload; e.g. a 3-byte payload gives
        // an 11-byte frame, with length bytes 0x0B, 0x00.
        byte [] cmd = new byte[2 + 1 + 1 + 2 + 1 + length + 1];
        int i = 0;

        cmd[i++] = (byte) 0xAA; // magic word 1 -> 0
        cmd[i++] = 0x55;        // magic word 2 -> 1
        cmd[i++] = source;      // source       -> 2
        cmd[i++] = recipient;   // dest         -> 3
        cmd[i++] = (byte) (cmd.length & 0xFF);     // size       -> 4
        cmd[i++] = (byte) (cmd.length >> 8);       // size       -> 5
        cmd[i++] = opcode;      // opcode       -> 6

        // insert payload
        for( int j=0; j<length; j++)
        { cmd[i++] = payLoad[j];} // position 7

        // Zeroing the slot first makes the XOR over the whole array equal the XOR of every byte
        // before it.
        cmd[i] = 0; // checksum -> 7/len-1 le dernier
        cmd[i] = computeCRC(cmd);

        return cmd;
    }

    public static boolean validate( byte[] recu)
    {
        boolean res = false;

            // Eight bytes is the smallest frame, one with an empty payload.
            if (recu.length >= 8 && recu[0] == (byte) 0xAA && recu[1] == 0x55)
            {
                // The declared length may be shorter than the buffer; only that many bytes are
                // checked and bytes after it are ignored.
                int length = (recu[4] & 0xFF) | ((recu[5] & 0xFF)<<8);
                if(length >= 8 && !(length>recu.length)) {
                    byte[] test = new byte[length];
                    System.arraycopy(recu, 0, test, 0, length);

                    if (computeCRC(test) == 0) {
                        // The payload is the declared length minus the 8 overhead bytes, starting
                        // at index 7; e.g. length 11 gives 3 bytes at indices 7 to 9.
                        mSize = length - 8;
                        // Sign extension applies here, so a source byte of 0x80 is stored as -128.
                        int source = recu[2];
                        int recipient = recu[3];
                        byte[] payload = new byte[mSize];
                        System.arraycopy(recu, 7, payload, 0, mSize);

                        ES_struct = new ES_Struct(payload, recipient, source, length, mSize);

                        res = true;
                    }
                }
        }

        return res;
    }

    public static ES_Struct getLastData()
    {return ES_struct; }

}
