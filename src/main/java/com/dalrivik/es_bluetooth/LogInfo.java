/*
 * One log entry with its time stamp, text and kind; toString joins stamp and text with nothing
 * between, relying on the separator LogBle puts at the end of the stamp.
 */
package com.dalrivik.es_bluetooth;

public class LogInfo
{
    public enum TYPE {INFO, ERROR, TRANSMIT, RESPONSE}

    public final String time;
    public final String data;
    public final TYPE type;

    public LogInfo(String time, final String data, final TYPE type)
    {
        this.time = time;
        this.data = data;
        this.type = type;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(time).append(data);
        return sb.toString();
    }
}
