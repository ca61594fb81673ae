/*
 * Checks the two foreground services and BLE scanning. The setup signs in against a local Gateway
 * with Bluetooth enabled and permissions granted. The first test starts FoboServiceExtra, then
 * FoboService, and fires the first action of each service's notification. Each service must then
 * stop itself; for FoboService, the static instance must also clear and the process must be
 * killed. The second test counts the shadow scanner's callbacks: they must follow Bluetooth state
 * broadcasts, fall to zero on logout, and stay zero after the service is destroyed. A FoboService
 * created while signed out must stop at once without going to the foreground.
 */
package com.norrarix.fobobridge.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Process;

import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.TestSupport;
import com.norrarix.fobobridge.gateway.Gateway;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowProcess;

/** J21: the foreground services' notifications and actions, and scanning that follows Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class FoboServiceTest {

    private static final String EMAIL = "ana@mail.example";
    private Gateway gateway;

    @Before
    public void signIn() throws Exception {
        gateway = Gateway.start(EMAIL);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        TestSupport.grantAllPermissions();
        TestSupport.signIn(EMAIL);
    }

    @After
    public void stopGateway() throws Exception {
        // the session's sync threads would outlive this test and sign the next one out
        FoboApplication.instance.getDatabaseHelper().close();
        gateway.close();
    }

    @Test
    public void notificationsDisableAndStopEndTheServices() throws Exception {
        // startCommand(0, 1) passes no flags and start id 1, which the service needs before it
        // posts its foreground notification.
        ServiceController<FoboServiceExtra> extra = Robolectric.buildService(FoboServiceExtra.class).create().startCommand(0, 1);
        Notification sos = shadowOf(extra.get()).getLastForegroundNotification();
        assertEquals("FOBO TAG Extra Service", sos.extras.getString(Notification.EXTRA_TITLE));
        // The first action is fired as if tapped, and the loopers then run for 50 ms so the
        // service can handle it.
        sos.actions[0].actionIntent.send();
        TestSupport.idleUntil(() -> false, 50);
        assertTrue(shadowOf(extra.get()).isStoppedBySelf());

        ServiceController<FoboService> main = Robolectric.buildService(FoboService.class).create().startCommand(0, 1);
        // Starting the service publishes it through the static instance field, which the stop must
        // clear again.
        assertEquals(main.get(), FoboService.instance);
        Notification running = shadowOf(main.get()).getLastForegroundNotification();
        assertEquals("FOBO TAG Service", running.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Disable", running.actions[0].title.toString());
        // Both the notification's content intent and its action intent must be immutable.
        assertTrue(shadowOf(running.contentIntent).isImmutable() && shadowOf(running.actions[0].actionIntent).isImmutable());
        running.actions[0].actionIntent.send();
        TestSupport.idleUntil(() -> false, 50);
        assertTrue(shadowOf(main.get()).isStoppedBySelf());
        assertNull(FoboService.instance);
        // ShadowProcess records the kill of the current pid instead of ending the test process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void scanningFollowsBluetoothAndStopsWhenSignedOut() throws Exception {
        BluetoothAdapter adapter = ((BluetoothManager) FoboApplication.instance.getSystemService(BluetoothManager.class)).getAdapter();
        // Signing in alone already registers exactly one scan callback, before FoboService is
        // started.
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
        ServiceController<FoboService> main = Robolectric.buildService(FoboService.class).create().startCommand(0, 1);

        // The adapter is disabled before the OFF broadcast, so the app sees a consistent state.
        shadowOf(adapter).setEnabled(false);
        bluetoothState(BluetoothAdapter.STATE_OFF);
        // The adapter is re-enabled without a broadcast. A count of zero then shows that scanning
        // follows the broadcast, not the adapter flag.
        shadowOf(adapter).setEnabled(true);
        assertEquals(0, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
        bluetoothState(BluetoothAdapter.STATE_ON);
        // The ON broadcast restarts scanning with one callback, not a second one added to the
        // first.
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());

        FoboApplication.instance.getAuthHelper().logout();
        // Logout stops scanning at once, even though Bluetooth is still on.
        assertEquals(0, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
        main.destroy();
        bluetoothState(BluetoothAdapter.STATE_ON);
        // After the service is destroyed, an ON broadcast no longer starts a scan.
        assertEquals(0, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
        ServiceController<FoboService> signedOut = Robolectric.buildService(FoboService.class).create();
        // Created while signed out, the service stops itself during onCreate, without a start
        // command.
        assertTrue(shadowOf(signedOut.get()).isStoppedBySelf());
        assertNull(shadowOf(signedOut.get()).getLastForegroundNotification());
        assertNull(FoboService.instance);
    }

    private static void bluetoothState(int state) {
        // Sent through the application context, so any registered Bluetooth state receiver gets
        // it. The loopers then run for 50 ms so the receiver can act.
        FoboApplication.instance.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        TestSupport.idleUntil(() -> false, 50);
    }
}
