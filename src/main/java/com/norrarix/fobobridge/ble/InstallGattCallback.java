/*
 * Installs a tag on top of BaseGattCallback's session and reports the outcome through
 * ResultListener when a disconnected state arrives. Notification state 16 either writes the alert
 * level (requireConfirm) or reads the firmware revision, and completing either step sets installed
 * before disconnecting. Otherwise errorCode, success and the disconnect status choose which
 * onError call is made. A connection status of 133 is retried up to three times before the
 * callback gives up.
 */
package com.norrarix.fobobridge.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.SystemClock;
import android.util.Log;

import com.norrarix.fobobridge.R;

public class InstallGattCallback extends BaseGattCallback {
	private boolean requireConfirm;
	private ResultListener listener;
	private String firmwareVersion = "";
	/**
	 * Passed as the recreate flag when errorCode is reported; only notification state 9 clears it.
	 */
	private boolean success = true;
	private int errorCode = 0;
	private BluetoothGatt lastGatt;
	private int retryCount = 0;

	public InstallGattCallback(String tagId, String newPassword, boolean requireConfirm, ResultListener listener) {
		super(tagId, newPassword);
		installed = false;
		this.requireConfirm = requireConfirm;
		this.listener = listener;
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		lastGatt = gatt;
		// retryCount is never reset, so the 4th status-133 callback closes and reports instead of
		// reconnecting. This path also skips super, so the gatt field is not updated.
		if (status == 133) {
			retryCount++;
			if (retryCount <= 3) {
				SystemClock.sleep(600);
				gatt.connect();
			} else {
				gatt.close();
				listener.onError(R.string.error_disconnected_tag, true);
			}
		} else {
			// Any state other than disconnected reports nothing here and goes straight to super.
			if (newState == BluetoothGatt.STATE_DISCONNECTED) {
				if (installed) {
					Log.e("CHECK", "HERE");
					listener.onInstalled(tagId, firmwareVersion);
				} else {
					if (errorCode != 0) {
						listener.onError(errorCode, success);
					} else if (status == 8) {
						listener.onError(R.string.error_install_tag, false);
					} else {
						listener.onError(R.string.error_disconnected_tag, true);
					}
				}
			}
			super.onConnectionStateChange(gatt, status, newState);
		}
	}

	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		lastGatt = gatt;
		if (characteristic.getUuid().equals(NOTIFY_UUID)) {
			switch (characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0)) {
				case 9://Wrong Tag
					handler.removeCallbacks(timeoutTask);
					errorCode = R.string.error_not_your_tag;
					success = false;
					disconnectGatt(gatt);
					break;
				// Replaces the base behaviour for state 16, which would otherwise just disconnect.
				case 16:
					if (requireConfirm) {
						writeCharacteristic(gatt, gatt.getService(IMMEDIATE_ALERT_SERVICE_UUID).getCharacteristic(ALERT_LEVEL_UUID), new byte[]{0x01});
					} else {
						readFirmware();
					}
					break;
				// States 0, 7 and 8 fall through to the base handler.
				default:
					super.onCharacteristicChanged(gatt, characteristic);
					break;
			}
		} else {
			super.onCharacteristicChanged(gatt, characteristic);
		}
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		lastGatt = gatt;
		// Any write callback for ALERT_LEVEL_UUID marks the install done regardless of status. The
		// timer is cancelled here because gatt.disconnect() bypasses disconnectGatt.
		if (characteristic.getUuid().equals(ALERT_LEVEL_UUID)) {
			handler.removeCallbacks(timeoutTask);
			installed = true;
			SystemClock.sleep(1000);
			gatt.disconnect();
		} else {
			super.onCharacteristicWrite(gatt, characteristic, status);
		}
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		lastGatt = gatt;
		if (status == BluetoothGatt.GATT_SUCCESS) {
			// The serial read supplies tagId, then subscribes, joining the same path as a
			// caller-supplied tagId; the return skips super.
			if (characteristic.getUuid().equals(SERIAL_NUMBER_UUID)) {
				tagId = characteristic.getStringValue(0);
				enableNotification(gatt, gatt.getService(SERVICE_UUID).getCharacteristic(NOTIFY_UUID), true);
				return;
			} else if (characteristic.getUuid().equals(FIRMWARE_REVISION_UUID)) {
				firmwareVersion = characteristic.getStringValue(0).trim();
				Log.e("Installation", "Firmware: " + firmwareVersion);
				handler.removeCallbacks(timeoutTask);
				installed = true;
				SystemClock.sleep(1000);
				gatt.disconnect();
			}
		}
		// KEY_UUID reads reach the base handler here, which decrypts the session key.
		super.onCharacteristicRead(gatt, characteristic, status);
	}

	/**
	 * Uses the stored connection and does nothing before a connection succeeds or after it is
	 * closed.
	 */
	public void readFirmware() {
		if (gatt != null) {
			readCharacteristic(gatt, gatt.getService(DEVICE_INFO_SERVICE_UUID).getCharacteristic(FIRMWARE_REVISION_UUID));
		}
	}

	public void disconnect(BluetoothGatt gatt) {
		disconnectGatt(gatt);
	}

	public interface ResultListener {
		public void onError(int errorMessage, boolean recreate);

		public void onInstalled(String tagId, String firmwareVersion);
	}
}
