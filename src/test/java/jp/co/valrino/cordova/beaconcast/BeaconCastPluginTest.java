/*
 * Drives BeaconCastPlugin's actions through ReceiverHarness and checks both the results its
 * callback gets and the effects on the system: whether an LE scan callback is registered and
 * whether a service connection stays bound. The BLE receiver service is created and made bindable
 * before the plug-in exists, so a start can bind to it. Each test ends with onDestroy and an idle
 * of both loopers before the service is destroyed, so no scan or binding is left for the next
 * test. A last case checks the support tests of BCManager and BCWifiReceiverService without the
 * plug-in.
 */
package jp.co.valrino.cordova.beaconcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Build;

import org.apache.cordova.PluginResult;
import org.calvito.bcservice.ReceiverHarness;
import org.calvito.bcservice.ble.BCBleReceiverService;
import org.calvito.bcservice.wifi.BCWifiReceiverService;
import org.calvito.beaconcastcore.BCManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BeaconCastPluginTest {
    private ServiceController<BCBleReceiverService> _service;
    private ReceiverHarness _cordova;
    private ShadowBluetoothAdapter _adapter;

    @Before
    public void setUp() {
        _service = ReceiverHarness.bind(BCBleReceiverService.class);
        _cordova = new ReceiverHarness();
        _adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
    }

    @After
    public void tearDown() {
        _cordova.plugin.onDestroy();
        ReceiverHarness.idle(_service.get());
        _service.destroy();
    }

    /**
     * Returns the most recent result; with none sent, get(-1) throws an index error.
     */
    private PluginResult last() {
        return _cordova.results.get(_cordova.results.size() - 1);
    }

    private void assertResult(PluginResult.Status status, String message, boolean keepCallback) {
        // getStatus returns the status as an int, so the enum's ordinal is compared; a null
        // message skips the message check.
        assertEquals(status.ordinal(), last().getStatus());
        if (message != null)
            assertEquals(message, last().getMessage());
        assertEquals(keepCallback, last().getKeepCallback());
    }

    /**
     * The start's result keeps the callback for later events. The scan callback can appear only
     * after the service's thread has run, so the test polls for it instead of checking once.
     */
    private void startAndAwaitScan() throws Exception {
        assertTrue(_cordova.execute("startBeaconCastReceiver", "5", -1, 30, 1));
        assertResult(PluginResult.Status.OK, null, true);
        ReceiverHarness.await(() -> !_adapter.getLeScanCallbacks().isEmpty());
    }

    @Test
    public void isActiveFollowsStartAndStop() throws Exception {
        _cordova.execute("isActive");
        assertResult(PluginResult.Status.OK, "false", true);
        startAndAwaitScan();
        _cordova.execute("isActive");
        assertResult(PluginResult.Status.OK, "true", true);

        // Stopping must both unregister the scan and unbind from the service once the service's
        // looper has run.
        _cordova.execute("stopBeaconCastReceiver");
        ReceiverHarness.idle(_service.get());
        assertTrue(_adapter.getLeScanCallbacks().isEmpty());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
        _cordova.execute("isActive");
        assertResult(PluginResult.Status.OK, "false", true);
    }

    @Test
    public void onDestroyStopsTheReceiver() throws Exception {
        startAndAwaitScan();
        _cordova.plugin.onDestroy();
        ReceiverHarness.idle(_service.get());
        assertTrue(_adapter.getLeScanCallbacks().isEmpty());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void startWithAnArgumentMissingFailsAndStartsNothing() throws Exception {
        // Only three of the four start arguments are given. The error keeps the callback, and
        // neither a scan nor an active state follows.
        _cordova.execute("startBeaconCastReceiver", "5", -1, 30);
        assertResult(PluginResult.Status.ERROR, null, true);
        ReceiverHarness.idle(_service.get());
        assertTrue(_adapter.getLeScanCallbacks().isEmpty());
        _cordova.execute("isActive");
        assertResult(PluginResult.Status.OK, "false", true);
    }

    @Test
    public void backgroundAndForegroundAreRecorded() throws Exception {
        // Both actions answer "false" and release the callback; only isForeground shows the
        // change.
        _cordova.execute("enterBackground");
        assertResult(PluginResult.Status.OK, "false", false);
        assertFalse(_cordova.plugin.isForeground());
        _cordova.execute("enterForeground");
        assertResult(PluginResult.Status.OK, "false", false);
        assertTrue(_cordova.plugin.isForeground());
    }

    @Test
    public void unknownActionIsNotHandled() throws Exception {
        // A close but unknown name makes execute return false, Cordova's signal for an unhandled
        // action, and sends no result.
        assertFalse(_cordova.execute("startBeaconCast", "5", -1, 30, 1));
        assertTrue(_cordova.results.isEmpty());
    }

    @Test
    public void supportNeedsBleAndAListedManufacturer() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The manufacturer check is case-sensitive: "samsung" passes and "Samsung" does not. The
        // listed name still fails without the BLE feature.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "samsung");
        assertTrue(BCManager.isBleSupported(RuntimeEnvironment.getApplication()));
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Samsung");
        assertFalse(BCManager.isBleSupported(RuntimeEnvironment.getApplication()));
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "samsung");
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertFalse(BCManager.isBleSupported(RuntimeEnvironment.getApplication()));

        assertTrue(BCWifiReceiverService.isSupported(RuntimeEnvironment.getApplication()));
    }
}
