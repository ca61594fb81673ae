/*
 * Runs one GATT session with a tag. A 30-second main-thread timer disconnects unless it is
 * cancelled, and a successful connection starts service discovery. Discovery then either
 * subscribes to NOTIFY_UUID (when tagId is set) or reads the serial number. Once the notification
 * descriptor is written, KEY_UUID is read and decrypted into aesKey, which then encrypts
 * newPassword for RESPONSE_UUID and tagId for WRITE_UUID when notification states ask for it. The
 * gatt field carries the live connection between callbacks, and subclasses override callbacks
 * while reusing the protected helpers.
 */
package com.norrarix.fobobridge.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.dialogs.AesCipher;
import com.norrarix.fobobridge.dialogs.BluetoothHelper;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.UUID;

public class BaseGattCallback extends BluetoothGattCallback {
	/**
	 * One-byte payload written to RESET_UUID when a notification reports state 0.
	 */
	protected static final byte[] RESET_VALUE = new byte[]{0x00};

	protected static final byte[] KEY = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
	/**
	 * The WRITE, NOTIFY, RESPONSE, KEY and RESET characteristics are all fetched from this
	 * service, and onServicesDiscovered checks that it exists before any of them are touched.
	 */
	protected static final UUID SERVICE_UUID = UUID.fromString("0000fbe0-0000-1000-8000-00805f9b34fb");
	protected static final UUID WRITE_UUID = UUID.fromString("0000fbe1-0000-1000-8000-00805f9b34fb");
	protected static final UUID NOTIFY_UUID = UUID.fromString("0000fbe2-0000-1000-8000-00805f9b34fb");
	protected static final UUID RESPONSE_UUID = UUID.fromString("0000fbe3-0000-1000-8000-00805f9b34fb");
	protected static final UUID KEY_UUID = UUID.fromString("0000fbe4-0000-1000-8000-00805f9b34fb");
	protected static final UUID STATUS_UUID = UUID.fromString("0000fbe5-0000-1000-8000-00805f9b34fb");
	protected static final UUID PAIRING_SERVICE_UUID = UUID.fromString("0000fab2-0000-1000-8000-00805f9b34fb");
	protected static final UUID PAIRING_UUID = UUID.fromString("0000fad3-0000-1000-8000-00805f9b34fb");
	protected static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
	protected static final UUID BATTERY_LEVEL_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
	protected static final UUID OTA_SERVICE_UUID = UUID.fromString("0000fcf0-0000-1000-8000-00805f9b34fb");
	protected static final UUID OTA_UUID = UUID.fromString("0000fcf1-0000-1000-8000-00805f9b34fb");
	protected static final UUID IMMEDIATE_ALERT_SERVICE_UUID = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");
	protected static final UUID ALERT_LEVEL_UUID = UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb");
	protected static final UUID DEVICE_INFO_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
	protected static final UUID FIRMWARE_REVISION_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
	protected static final UUID SERIAL_NUMBER_UUID = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
	protected static final UUID VENDOR_SERVICE_A_UUID = UUID.fromString("0000fba0-0000-1000-8000-00805f9b34fb");
	protected static final UUID VENDOR_CHAR_A_UUID = UUID.fromString("0000fba1-0000-1000-8000-00805f9b34fb");
	protected static final UUID VENDOR_SERVICE_B_UUID = UUID.fromString("0000fbb0-0000-1000-8000-00805f9b34fb");
	protected static final UUID VENDOR_CHAR_B_UUID = UUID.fromString("0000fbb1-0000-1000-8000-00805f9b34fb");
	protected static final UUID VENDOR_CHAR_C_UUID = UUID.fromString("0000fbb2-0000-1000-8000-00805f9b34fb");
	protected static final UUID VENDOR_CHAR_D_UUID = UUID.fromString("0000fbb3-0000-1000-8000-00805f9b34fb");
	protected static final UUID VENDOR_CHAR_E_UUID = UUID.fromString("0000fbb4-0000-1000-8000-00805f9b34fb");
	protected static final UUID RESET_UUID = UUID.fromString("0000fbe7-0000-1000-8000-00805f9b34fb");
	/**
	 * Descriptor that enableNotification writes to switch notifications on or off; its write
	 * result drives onDescriptorWrite.
	 */
	protected static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	protected static final UUID LINK_LOSS_SERVICE_UUID = UUID.fromString("00001803-0000-1000-8000-00805f9b34fb");
	protected static final UUID ALERT_LEVEL_ALT_UUID = UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb");
	protected static final UUID VENDOR_SERVICE_C_UUID = UUID.fromString("0000fab0-0000-1000-8000-00805f9b34fb");
	protected static final UUID PAIRING_ALT_UUID = UUID.fromString("0000fab2-0000-1000-8000-00805f9b34fb");
	protected static final UUID VENDOR_SERVICE_D_UUID = UUID.fromString("0000fad0-0000-1000-8000-00805f9b34fb");
	protected static final UUID PAIRING_ALT2_UUID = UUID.fromString("0000fad3-0000-1000-8000-00805f9b34fb");

	/**
	 * Set only on a successful STATE_CONNECTED and cleared after every close, so the timeout task
	 * and subclass helpers null-check it.
	 */
	protected BluetoothGatt gatt;
	protected BluetoothHelper bluetoothHelper;
	protected String tagId;
	protected String newPassword;
	protected boolean installed;
	protected Handler handler;
	/**
	 * Null until the KEY_UUID read succeeds; notification states 7 and 8 encrypt with it, so they
	 * rely on that read having completed first.
	 */
	protected byte[] aesKey;
	/**
	 * Cancelled with handler.removeCallbacks; disconnectGatt does this whenever it is given a
	 * non-null gatt.
	 */
	protected Runnable timeoutTask;

	/**
	 * The timer starts at construction rather than at connection, so time spent connecting counts
	 * against the 30 seconds.
	 */
	protected BaseGattCallback(String tagId, String newPassword) {
		this.tagId = tagId;
		bluetoothHelper = FoboApplication.instance.getBluetoothHelper();
		timeoutTask = new Runnable() {
			@Override
			public void run() {
				// Before the first successful connection gatt is still null, so a timeout then
				// does nothing.
				if (gatt != null) {
					gatt.disconnect();
				}
			}
		};
		handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(timeoutTask, 30000);
		this.newPassword = newPassword;
	}

	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		Log.e("State", "State Change:" + characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));

		if (characteristic.getUuid().equals(NOTIFY_UUID)) {
			// The first byte of the notification is read as an unsigned state code; NOTIFY_UUID
			// values other than 0, 7, 8 and 16 are ignored here.
			switch (characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0)) {
				case 0:
					writeCharacteristic(gatt, gatt.getService(SERVICE_UUID).getCharacteristic(RESET_UUID), RESET_VALUE);
					break;
				// States 7 and 8 behave identically: tagId's bytes in the platform default charset
				// are encrypted with aesKey and written to WRITE_UUID.
				case 7:
					writeCharacteristic(gatt, gatt.getService(SERVICE_UUID).getCharacteristic(WRITE_UUID), AesCipher.encrypt(aesKey, null, null, tagId.getBytes()));
					break;
				case 8:
					writeCharacteristic(gatt, gatt.getService(SERVICE_UUID).getCharacteristic(WRITE_UUID), AesCipher.encrypt(aesKey, null, null, tagId.getBytes()));
					break;
				case 16:
					handler.removeCallbacks(timeoutTask);
					disconnectGatt(gatt);
					break;
			}
		} else {
			super.onCharacteristicChanged(gatt, characteristic);
		}
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		// Only a successful KEY_UUID read with a non-empty tagId is handled; every other read is
		// passed to super.
		if (status == BluetoothGatt.GATT_SUCCESS && tagId != null && !tagId.equals("") && characteristic.getUuid().equals(KEY_UUID)) {
			aesKey = AesCipher.decrypt(null, null, null, characteristic.getValue());
			Log.e("State", "Aes Reading" + aesKey);
			// The password reply depends on aesKey from the line above, so the decrypt must run
			// before this write.
			writeCharacteristic(gatt, gatt.getService(SERVICE_UUID).getCharacteristic(RESPONSE_UUID), AesCipher.encrypt(aesKey, null, null, newPassword.getBytes()));
		} else {
			super.onCharacteristicRead(gatt, characteristic, status);
		}
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		// Only a successful connect stores gatt and starts discovery; the return skips super. A
		// disconnect, or any non-success status even with a connected state, closes the handle and
		// clears the field.
		if (status == BluetoothGatt.GATT_SUCCESS) {
			if (newState == BluetoothGatt.STATE_CONNECTED) {
				this.gatt = gatt;
				gatt.discoverServices();
				return;
			} else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
				gatt.close();
				this.gatt = null;
			}
		} else {
			gatt.close();
			this.gatt = null;
		}
		super.onConnectionStateChange(gatt, status, newState);
	}

	@Override
	public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		if (status == BluetoothGatt.GATT_SUCCESS) {
			if (descriptor.getCharacteristic().getUuid().equals(NOTIFY_UUID)) {
				// Only an enable write on the notify descriptor moves on to reading the key; a
				// disable write is ignored.
				if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
					readCharacteristic(gatt, gatt.getService(SERVICE_UUID).getCharacteristic(KEY_UUID));
				}
			}
		} else {
			// On a failed descriptor write the callback thread is blocked about two seconds, the
			// service cache is refreshed, then the link is dropped.
			SystemClock.sleep(2000);
			refreshCache(gatt);
			SystemClock.sleep(40);
			disconnectGatt(gatt);
		}
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		Log.i("Bluetooth on write", characteristic.getUuid().toString() + " : " + bluetoothHelper.toHex(characteristic.getValue()));
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		// A failed discovery is passed to super. A successful one that lacks SERVICE_UUID waits,
		// refreshes the cache and rediscovers, repeating on each such result; in this class only
		// the 30-second timer bounds that loop.
		if (status == BluetoothGatt.GATT_SUCCESS) {
			if (gatt.getService(SERVICE_UUID) != null) {
				if (tagId != null && !tagId.equals("")) {
					enableNotification(gatt, gatt.getService(SERVICE_UUID).getCharacteristic(NOTIFY_UUID), true);
				} else {
					// Without a tagId the serial number is read instead. The base read handler
					// does not act on it, so a subclass must.
					readCharacteristic(gatt, gatt.getService(DEVICE_INFO_SERVICE_UUID).getCharacteristic(SERIAL_NUMBER_UUID));
				}
			} else {
				SystemClock.sleep(2000);
				refreshCache(gatt);
				SystemClock.sleep(40);
				gatt.discoverServices();
			}
		} else {
			super.onServicesDiscovered(gatt, status);
		}
	}

	/**
	 * Only requests the disconnect; the handle is closed later, when onConnectionStateChange
	 * reports STATE_DISCONNECTED.
	 */
	protected void disconnectGatt(final BluetoothGatt gatt) {
		if (gatt != null) {
			handler.removeCallbacks(timeoutTask);
			gatt.disconnect();
		} else {
			Log.i("Bluetooth gatt", "Gatt is null.");
		}
	}

	/**
	 * The result of the descriptor write arrives in onDescriptorWrite. If the characteristic or
	 * its config descriptor is missing, a clean disconnect is simulated by calling
	 * onConnectionStateChange directly, so any subclass override runs too.
	 */
	protected void enableNotification(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enable) {
		if (null != characteristic) {
			Log.d("Bluetooth Read", "enableNotification -> " + characteristic.getUuid() + " -> " + characteristic.getValue());
			BluetoothGattDescriptor config = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
			if (config != null) {
				gatt.setCharacteristicNotification(characteristic, enable);

				if (enable) {
					config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				} else {
					config.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
				}

				gatt.writeDescriptor(config);
			} else {
				onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_DISCONNECTED);
			}
		} else {
			onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_DISCONNECTED);
		}

	}

	protected void readCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		gatt.readCharacteristic(characteristic);
	}

	/**
	 * Posts to a fresh main-looper Handler, not the shared one, so cancelling timeoutTask does not
	 * cancel these delayed reads.
	 */
	protected void readCharacteristicDelayed(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int delay) {
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				readCharacteristic(gatt, characteristic);
			}
		}, delay);
	}

	protected void writeCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
		Log.d("Bluetooth Write", "writeCharacteristic -> " + characteristic.getUuid() + " -> " + value);
		characteristic.setValue(value);
		// Every write in this class goes out without a response request.
		characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		gatt.writeCharacteristic(characteristic);
	}

	protected void writeCharacteristicDelayed(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final byte[] value, int delay) {
		Log.d("Bluetooth Write W Delay", "writeCharacteristic -> " + characteristic.getUuid() + " -> " + value);
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				writeCharacteristic(gatt, characteristic, value);
			}
		}, delay);
	}

	/**
	 * Invokes a public no-argument method named refresh through reflection; any exception is
	 * printed and false is returned.
	 */
	protected boolean refreshCache(BluetoothGatt gatt) {
		try {
			Method refresh = gatt.getClass().getMethod("refresh");
			if (refresh != null) {
				return ((Boolean) refresh.invoke(gatt)).booleanValue();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
