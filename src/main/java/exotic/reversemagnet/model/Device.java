/*
 * Models one device, built either from a scanned BluetoothDevice and its raw advertisement or from
 * a name and address alone. The first constructor walks the advertisement's length-type records.
 * If the last record read is manufacturer-specific (type 0xFF) and long enough, it unpacks
 * battery, color, remote and mode bits from two payload bytes and the name from the bytes after
 * them. Otherwise, as with the second constructor, the decoded fields keep their defaults.
 */
package exotic.reversemagnet.model;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.util.Arrays;

public class Device{

	private String name;
	private String address;
	private BluetoothDevice device = null;
	private int batteryValue;
	private int batteryLevel;
	private boolean hasRemotes;
	private int color;
	private byte mode;
	public static final byte MODE_ON = 0x01;
	public static final byte MODE_OFF = 0x02;
	public static final byte MODE_AUTO = 0x03;
	/**
	 * Lookup for bytesToHex, indexed by a nibble from 0 to 15.
	 */
	protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();

	public Device(BluetoothDevice device, byte[] advertiseData) {
		super();
		this.device = device;
		parseAdvertise(advertiseData);
		// The address comes from device, so device must not be null.
		address = device.getAddress();
	}


	private void parseAdvertise(byte[] advertiseData) {
		int currentPos = 0;
		int lastPos = currentPos;
		byte length = 0;
		byte type = 0;
		// Each record is a length byte and then length bytes that begin with the type, so the next
		// record starts length+1 bytes later. Example: 02 01 06 1A FF ... gives length 2 and type
		// 0x01 at 0; at 3, length 26 and type -1 stop the loop with lastPos 3.
		while (type != -1 && currentPos < advertiseData.length -1 ) {
			lastPos = currentPos;
			length = advertiseData[currentPos];
			if (length < 0) {
				break;
			}
			type = advertiseData[currentPos +  1];
			currentPos += length + 1;
			Log.d("Device", "Length : "+ length);
			Log.d("Device", "Type : " + type);
		}

		// A length of at least 23 gives at least 20 payload bytes: 2 header bytes plus the name.
		// The payload starts 4 bytes into the record and ends with it.
		if(type == (byte)-1 && length >= 23 && lastPos + 4 <= advertiseData.length ) //-1 = 0xFF
		{
			// With lastPos 3 and length 26 this copies indices 7 to 29, 23 bytes. If the checks
			// fail, name stays null and the other decoded fields stay zero.
			byte[] data = Arrays.copyOfRange(advertiseData, lastPos+4, lastPos + 1 + length );
			Log.d("Device", "advertise data : " + bytesToHex(data));
			// A little-endian 16-bit word: bits 0-9 battery, 10-12 color, 13 remote, 14-15 mode.
			// Example: bytes C0 67 give 0x67C0, so battery 960, color 1, remote 1, mode 1.
			int first2bytes = ((data[1] & 0xFF) << 8) | (data[0] & 0xFF);
			int battery = first2bytes & 0x03FF;
			int color = (first2bytes & 0x1C00) >> 10;
			int active_remote = (first2bytes & 0x2000) >> 13;
			int device_mode = (first2bytes & 0xC000) >> 14;
			// Up to 20 bytes in the platform default charset, as many as the record holds; any
			// padding bytes stay in the name.
			String name = new String(data, 2, Math.min(20, data.length - 2));
			Log.d("Device", "device_mode : " + Integer.toHexString(device_mode));
			Log.d("Device", "active_remote : " + Integer.toHexString(active_remote));
			Log.d("Device", "color : " + Integer.toHexString(color));
			Log.d("Device", "battery : " + Integer.toHexString(battery));
			Log.d("Device", "name : " +name);
			this.name = name;
			this.hasRemotes = (active_remote == 1);
			// Example: raw 960 gives 3840, which batteryValueToLevel maps to 4.
			this.batteryValue = battery*4;
			this.batteryLevel = batteryValueToLevel(batteryValue);
			this.mode = (byte) device_mode;
			// Starts as opaque black, and each color bit adds one full channel: bit 0 blue, bit 1
			// green, bit 2 red. Color 5 gives 0xFFFF00FF.
			this.color = 0xFF000000;
			if((color & 0x01) != 0)
			{
				this.color |= 0xFF0000FF;
			}
			if((color & 0x02) != 0)
			{
				this.color |= 0xFF00FF00;
			}
			if((color & 0x04) != 0)
			{
				this.color |= 0xFFFF0000;
			}
		}
	}


	/**
	 * Steps of 100 map to 0 to 4. For example, 3640 gives 2, and anything below 3500 gives 0.
	 */
	private int batteryValueToLevel(int batteryValue) {
		int level = 0;

		if(batteryValue >= 3800)
		{
			level = 4;
		}
		else if(batteryValue >= 3700)
		{
			level = 3;
		}
		else if(batteryValue >= 3600)
		{
			level = 2;
		}
		else if(batteryValue >= 3500)
		{
			level = 1;
		}

		return level;
	}


	/**
	 * Only name and address are set; device stays null and battery, color and mode stay zero.
	 */
	public Device(String deviceName, String deviceAddress) {
		super();
		this.name= deviceName;
		this.address = deviceAddress;
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	/**
	 * Two uppercase hex digits per byte, high nibble first; {0x0A, (byte)0xFF} gives "0AFF".
	 */
	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for ( int j = 0; j < bytes.length; j++ ) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	public int getBatteryValue() {
		return batteryValue;
	}

	public int getBatteryLevel() {
		return batteryLevel;
	}

	public int getColor() {
		return color;
	}


	public boolean hasRemotes() {
		return hasRemotes;
	}

	public byte getMode() {
		return mode;
	}

	/**
	 * Replaces the mode parsed from the advertisement; the byte is stored as given.
	 */
	public void setMode(byte mode) {
		this.mode = mode;
	}
}
