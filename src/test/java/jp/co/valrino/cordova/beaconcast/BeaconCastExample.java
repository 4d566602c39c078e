/*
 * Runs the plug-in end to end and prints every result sent to its callback. The run covers
 * Cordova's start action, the bound BLE receiver service, scan records handed to the LE scan
 * callback the service registers, then the stop action and the service's destruction. After each
 * action both the main looper and the service's looper are idled, so the work the plug-in hands
 * over runs before the next step.
 */
package jp.co.valrino.cordova.beaconcast;

import static org.calvito.bcservice.ReceiverHarness.blocks;
import static org.calvito.bcservice.ReceiverHarness.bytes;
import static org.calvito.bcservice.ReceiverHarness.deflate;
import static org.calvito.bcservice.ReceiverHarness.fragment;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.PluginResult;
import org.calvito.bcservice.ReceiverHarness;
import org.calvito.bcservice.ble.BCBleReceiverService;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The plug-in started as a Cordova app starts it, on channel 5, with BLE scan records of a Banner
 * (two fragments and two parity blocks, one fragment lost) and a deflated News on the air.
 * Run with: mvn test -Dtest=BeaconCastExample
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconCastExample {

    @Test
    public void run() throws Exception {
        List<String> events = new ArrayList<>();
        // Records each result's message; the run ends once three have arrived.
        CallbackContext callback = new CallbackContext("BeaconCast1", null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                System.out.println("result " + result.getStatus() + ": " + result.getMessage());
                events.add(result.getMessage());
            }
        };
        BeaconCastPlugin plugin = new BeaconCastPlugin();
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        plugin.privateInitialize("BeaconCast", new CordovaInterfaceImpl(activity), null, null);

        // The OS's part: the receiver service, created and bound.
        ServiceController<BCBleReceiverService> service = ReceiverHarness.bind(BCBleReceiverService.class);
        // Channel "5" and category -1, which lets every category through as BleReceiveTest shows.
        plugin.execute("startBeaconCastReceiver", new JSONArray("[\"5\", -1, 30, 1]"), callback);
        shadowOf(Looper.getMainLooper()).idle();
        ReceiverHarness.idle(service.get());

        // The radio's part: scan records handed to the receiver's LE scan callback.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        BluetoothDevice transmitter = adapter.getRemoteDevice("00:11:22:33:44:55");
        List<String> air = new ArrayList<>();
        // A 20-byte Banner, with flag byte 0 for not deflated, splits into two 10-byte data blocks
        // plus parity blocks 2 and 3. Sending seqNo 0 and 3 leaves block 1 to be rebuilt from
        // parity.
        byte[][] banner = blocks(bytes(0, 0xca, 0xfe, 0, 1, 0x10, 0x00, "IMG00001", "Hello"), 2, 10);
        air.add(fragment(1, 1, 2, 100, 0, banner[0]));
        air.add(fragment(1, 1, 2, 100, 3, banner[3]));
        byte[] deflated = deflate(bytes(0xca, 0xfe, 0, 2, 0x11, 0x00, 0xe0, "Welcome", " to the show"));
        // Rounds up to whole 10-byte blocks, with the last one zero-padded; for k other than 2,
        // blocks makes no parity, so every data block is sent.
        byte[][] news = blocks(deflated, (deflated.length + 9) / 10, 10);
        for (int i = 0; i < news.length; i++)
            air.add(fragment(2, 0, news.length, 101, i, news[i]));
        for (String fragment : air) {
            // A 31-byte advertisement: a flags structure, then a 27-byte manufacturer-specific one
            // holding channel 5, advertisement type 0xbc and two zero bytes, with the fragment at
            // bytes 9 to 30.
            byte[] record = Arrays.copyOf(bytes(2, 1, 6, 0x1b, 0xff, 5, 0xbc, 0, 0), 31);
            // 6 header bytes encode to 8 base64 characters and a 10-byte block to 14 without
            // padding, exactly filling the 22 bytes left.
            System.arraycopy(fragment.getBytes(StandardCharsets.US_ASCII), 0, record, 9, 22);
            scan.onLeScan(transmitter, -60, record);
        }
        // Polls for up to about five seconds for the start's answer and one event per content.
        ReceiverHarness.await(() -> events.size() >= 3);

        plugin.execute("stopBeaconCastReceiver", new JSONArray(), callback);
        shadowOf(Looper.getMainLooper()).idle();
        ReceiverHarness.idle(service.get());
        service.destroy();
    }
}
