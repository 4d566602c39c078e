/*
 * Tests a Wi-Fi receiver service under Robolectric: a harness binds the service and records the
 * events it reports, while the shadow Wi-Fi manager serves fake scan results whose SSIDs carry
 * fragments of a banner. Scan results reach the service only through broadcasts run on the main
 * looper. Each test therefore sets results, runs looper tasks, then checks the recorded events.
 */
package org.calvito.bcservice.wifi;

import static org.calvito.bcservice.ReceiverHarness.blocks;
import static org.calvito.bcservice.ReceiverHarness.bytes;
import static org.calvito.bcservice.ReceiverHarness.fragment;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.calvito.bcservice.BCReceiver;
import org.calvito.bcservice.ReceiverHarness;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiManager;

@RunWith(RobolectricTestRunner.class)
public class WifiReceiveTest {
    /**
     * Split by air into three 10-byte blocks; its "LINK0001" field is the link id the first event
     * reports.
     */
    static final byte[] BANNER = bytes(0, 1, 2, 3, 4, 0x00, 0x40, "IMG00001", "LINK0001", "Hi");

    private ServiceController<BCWifiReceiverService> _service;
    private ReceiverHarness _cordova;
    private ShadowWifiManager _wifi;

    @Before
    public void setUp() {
        _service = ReceiverHarness.bind(BCWifiReceiverService.class);
        _cordova = new ReceiverHarness();
        _wifi = shadowOf((WifiManager) _service.get().getApplicationContext().getSystemService(Context.WIFI_SERVICE));
    }

    @After
    public void tearDown() {
        // Results are emptied before the plugin and service go down, so rescans still queued find
        // nothing to deliver.
        offAir();
        _cordova.plugin.onDestroy();
        ReceiverHarness.idle(_service.get());
        _service.destroy();
    }

    /** The SSIDs of every fragment of the banner in three 10-byte blocks. */
    private void air(int cid, String bssid) {
        List<ScanResult> results = new ArrayList<>();
        byte[][] blocks = blocks(BANNER, 3, 10);
        for (int i = 0; i < 3; i++)
            results.add(ShadowScanResult.newInstance("B" + fragment(0, 0, 3, cid, i, blocks[i]), bssid, "", -50, 2412));
        _wifi.setScanResults(results);
    }

    /** Delivers the scan results broadcast, and the ones that its rescans post, a few times. */
    private void scan() {
        for (int i = 0; i < 3; i++)
            shadowOf(Looper.getMainLooper()).runOneTask();
    }

    /** Takes the stations off the air, so that rescans post no more results. */
    private void offAir() {
        _wifi.setScanResults(Collections.emptyList());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void receivesContentFromSsidsOfBeaconCastStations() throws Exception {
        air(1, "ec:2c:49:10:00:01");
        // The broadcast arrives before the start action, so it must produce no event.
        _service.get().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, _cordova.events().size());

        _cordova.execute("startBeaconCastReceiver", "0", -1, 30, 2);
        ReceiverHarness.idle(_service.get());
        // Only after the start action does the receiver report the SCAN state.
        assertEquals(BCReceiver.SCAN, _service.get()._receiver.state());
        scan();
        assertEquals(1, _cordova.events().size());
        assertEquals("1", _cordova.events().get(0).getString("cid"));
        assertEquals(1, _cordova.events().get(0).getInt("linkType"));
        assertEquals("LINK0001", _cordova.events().get(0).getString("linkId"));

        air(2, "02:00:00:00:00:01");
        // The station at 02:00:00:00:00:01 adds no event, but the uppercase form of the first
        // address does, so the count goes from one to two and the new event has cid 3.
        scan();
        air(3, "EC:2C:49:10:00:01");
        scan();
        assertEquals(2, _cordova.events().size());
        assertEquals("3", _cordova.events().get(1).getString("cid"));
    }
}
