/*
 * Feeds BLE scan records to the LE scan callback that the receiver service registers after the
 * plug-in's start action, and checks the content events that reach the plug-in's callback.
 * Fragments are built as a transmitter sends them: base64 text holding a six-byte header and one
 * 10-byte block, placed in the manufacturer-specific structure of a 31-byte record. The cases
 * cover decoding from data blocks, from parity and after inflating, the category filter, frames
 * and fragments that must be dropped, repeats of a received content, and the receiver's scan, idle
 * and sleep timers.
 */
package org.calvito.bcservice.ble;

import static org.calvito.bcservice.ReceiverHarness.await;
import static org.calvito.bcservice.ReceiverHarness.blocks;
import static org.calvito.bcservice.ReceiverHarness.bytes;
import static org.calvito.bcservice.ReceiverHarness.deflate;
import static org.calvito.bcservice.ReceiverHarness.fragment;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.calvito.bcservice.BCReceiver;
import org.calvito.bcservice.ReceiverHarness;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class BleReceiveTest {
    /**
     * 20 bytes, two whole blocks: flag 0 for not deflated, cuid 01020304, 0x10 for cuidVer 1 and a
     * Banner with no link, an 8-character image ID, and the title.
     */
    static final byte[] BANNER = bytes(0, 1, 2, 3, 4, 0x10, 0x00, "IMG00001", "Hello");
    /**
     * Also 20 bytes: cuidVer 2 and a News with no media or link, and 0xe0 gives a title length of
     * 0 << 3 | 7, so "Tokyo n" is the title and the rest is the body.
     */
    static final byte[] NEWS = bytes(0, 0xa, 0xb, 0xc, 0xd, 0x21, 0x00, 0xe0, "Tokyo n", "ews!!");

    private ServiceController<BCBleReceiverService> _service;
    private ReceiverHarness _cordova;
    private ShadowBluetoothAdapter _adapter;
    private BluetoothAdapter.LeScanCallback _scan;

    @Before
    public void setUp() {
        _service = ReceiverHarness.bind(BCBleReceiverService.class);
        _cordova = new ReceiverHarness();
        // Shadows the same adapter object the receiver holds, so the scan callback it registers
        // can be found there.
        _adapter = shadowOf(_service.get()._receiver._btAdapter);
    }

    @After
    public void tearDown() {
        _cordova.plugin.onDestroy();
        ReceiverHarness.idle(_service.get());
        _service.destroy();
    }

    /**
     * Channel "5" and the category to let through, with -1 for all; idling runs the service's
     * thread so the scan callback exists before it is fetched.
     */
    private void start(int category) throws Exception {
        _cordova.execute("startBeaconCastReceiver", "5", category, 30, 1);
        ReceiverHarness.idle(_service.get());
        _scan = _adapter.getSingleLeScanCallback();
    }

    /** A scan record with the fragment at bytes 9..30. */
    static byte[] record(int channel, int advType, String fragment) {
        // Byte 5 is the channel and byte 6 the advertisement type, which the drop test varies.
        byte[] record = Arrays.copyOf(bytes(2, 1, 6, 0x1b, 0xff, channel, advType, 0, 0), 31);
        byte[] chars = fragment.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(chars, 0, record, 9, chars.length);
        return record;
    }

    private void deliver(String... fragments) {
        BluetoothDevice device = _service.get()._receiver._btAdapter.getRemoteDevice("00:11:22:33:44:55");
        for (String fragment : fragments)
            _scan.onLeScan(device, -60, record(5, 0xbc, fragment));
    }

    /** Every block of a content of two 10-byte blocks, alpha 0. */
    static String[] content(int category, int cid, byte[] data) {
        // Only data blocks 0 and 1 are sent; the parity blocks are left out.
        byte[][] blocks = blocks(data, 2, 10);
        return new String[] {fragment(category, 0, 2, cid, 0, blocks[0]),
                fragment(category, 0, 2, cid, 1, blocks[1])};
    }

    @Test
    public void receivesBannerAndNewsFromScanRecords() throws Exception {
        start(-1);
        deliver(content(2, 1, BANNER));
        deliver(content(3, 2, NEWS));
        _cordova.awaitEvents(2);

        JSONObject banner = _cordova.events().get(0);
        assertEquals("receive", banner.getString("type"));
        assertEquals("1", banner.getString("cid"));
        assertEquals(2, banner.getInt("category"));
        assertEquals("01020304", banner.getString("cuid"));
        assertEquals("IMG00001", banner.getString("imgId"));
        assertEquals("Hello", banner.getString("title"));
        JSONObject news = _cordova.events().get(1);
        assertEquals(3, news.getInt("category"));
        assertEquals("0a0b0c0d", news.getString("cuid"));
        assertEquals(2, news.getInt("cuidVer"));
        assertEquals("Tokyo n", news.getString("title"));
        assertEquals("ews!!", news.getString("body"));
    }

    @Test
    public void rebuildsContentFromParityInPlaceOfALostFragment() throws Exception {
        start(-1);
        byte[][] blocks = blocks(BANNER, 2, 10);
        // Parity block 3 and data block 1 stand in for data block 0; with alpha 3 and cid 7, the
        // event's cid reads 0x10007.
        deliver(fragment(1, 3, 2, 7, 3, blocks[3]), fragment(1, 3, 2, 7, 1, blocks[1]));
        _cordova.awaitEvents(1);

        JSONObject banner = _cordova.events().get(0);
        assertEquals(Integer.toString(0x10007), banner.getString("cid"));
        assertEquals("Hello", banner.getString("title"));
    }

    @Test
    public void inflatesContentWhoseFlagIsSet() throws Exception {
        start(-1);
        // deflate puts flag 1 in place of NEWS's flag 0; Util.inflate ignores the zero padding
        // after the zlib stream in the last block.
        byte[] deflated = deflate(Arrays.copyOfRange(NEWS, 1, NEWS.length));
        int k = (deflated.length + 9) / 10;
        byte[][] blocks = blocks(deflated, k, 10);
        for (int i = 0; i < k; i++)
            deliver(fragment(0, 0, k, 9, i, blocks[i]));
        _cordova.awaitEvents(1);

        assertEquals("ews!!", _cordova.events().get(0).getString("body"));
    }

    @Test
    public void startCategoryLetsOnlyThatCategoryThrough() throws Exception {
        // Only category 3 passes: the category 4 Banner, though complete, yields no event.
        start(3);
        deliver(content(4, 1, BANNER));
        deliver(content(3, 2, NEWS));
        _cordova.awaitEvents(1);

        assertEquals(1, _cordova.events().size());
        assertEquals(3, _cordova.events().get(0).getInt("category"));
    }

    @Test
    public void dropsFramesAndFragmentsItCannotUse() throws Exception {
        start(-1);
        String[] banner = content(0, 1, BANNER);
        BluetoothDevice device = _service.get()._receiver._btAdapter.getRemoteDevice("00:11:22:33:44:55");
        // A wrong channel, a wrong advertisement type and a record one byte short each drop
        // banner[0], so banner[1] alone never completes cid 1.
        _scan.onLeScan(device, -60, record(6, 0xbc, banner[0]));
        _scan.onLeScan(device, -60, record(5, 0xbd, banner[0]));
        _scan.onLeScan(device, -60, Arrays.copyOf(record(5, 0xbc, banner[0]), 30));
        deliver(banner[1]);
        // seqNo 2 is past m = 2 for this content; taken in, it would spoil the decoding
        String[] news = content(0, 2, NEWS);
        deliver(fragment(0, 0, 2, 2, 2, new byte[10]), news[0], news[1]);
        _cordova.awaitEvents(1);

        assertEquals(1, _cordova.events().size());
        assertEquals("2", _cordova.events().get(0).getString("cid"));
    }

    @Test
    public void receivedContentComesAgainOnlyAfterClearRxBuffer() throws Exception {
        start(-1);
        deliver(content(0, 1, BANNER));
        // A second copy of a content already received produces no event.
        deliver(content(0, 1, BANNER));
        deliver(content(0, 2, NEWS));
        _cordova.awaitEvents(2);
        assertEquals("2", _cordova.events().get(1).getString("cid"));

        // clearRxBuffer on a separate beaconcastcore.BCReceiver forgets the received contents, so
        // the same Banner is reported again.
        new org.calvito.beaconcastcore.BCReceiver(_service.get().getApplicationContext(), 1, _cordova.plugin, "5", 30)
                .clearRxBuffer();
        ReceiverHarness.idle(_service.get());
        deliver(content(0, 1, BANNER));
        _cordova.awaitEvents(3);
        assertEquals("1", _cordova.events().get(2).getString("cid"));
    }

    @Test
    public void timersMoveBetweenScanIdleAndSleep() throws Exception {
        BCBleReceiver receiver = _service.get()._receiver;
        // The intervals and periods are shortened before start so the receiver runs with them.
        // sleepInterval is far beyond await's roughly five seconds, so it is the delivered
        // fragment that brings back SCAN.
        receiver.scanInterval = 20;
        receiver.idleInterval = 60;
        receiver.sleepInterval = 60000;
        receiver.enterIdlePeriod = 100;
        receiver.enterSleepPeriod = 600;
        start(-1);
        await(() -> receiver.state() == BCReceiver.IDLE);
        await(() -> receiver.state() == BCReceiver.SLEEP);

        deliver(content(0, 1, BANNER)[0]);
        await(() -> receiver.state() == BCReceiver.SCAN);
    }
}
