/*
 * Reacts only to adapter state-change broadcasts. Any other action, or a BluetoothHelper that is
 * still null, is dropped without effect.
 */
package com.norrarix.fobobridge.receivers;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norrarix.fobobridge.FoboApplication;

/**
 * Hands Bluetooth on/off changes to the BluetoothHelper, which starts or stops scanning.
 */
public class BluetoothStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())
                && FoboApplication.instance.getBluetoothHelper() != null) {
            // A broadcast without EXTRA_STATE reaches the helper as BluetoothAdapter.ERROR.
            FoboApplication.instance.getBluetoothHelper().onBluetoothStateChanged(
                    intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR));
        }
    }
}
