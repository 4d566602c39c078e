package org.calvito.bcservice;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.Deflater;

import jp.co.valrino.cordova.beaconcast.BeaconCastPlugin;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Does the host's part for the plug-in as Cordova does, and the OS's part (creating and binding
 * the receiver services) as Robolectric allows; builds fragments as a transmitter sends them.
 */
public class ReceiverHarness {
    /**
     * Results may be added from another thread while await reads them from the test thread.
     */
    public final List<PluginResult> results = new CopyOnWriteArrayList<>();
    public final BeaconCastPlugin plugin = new BeaconCastPlugin();
    public final CallbackContext callback = new CallbackContext("BeaconCast1", null) {
        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }
    };

    public ReceiverHarness() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        plugin.privateInitialize("BeaconCast", new CordovaInterfaceImpl(activity), null, null);
    }

    /** Creates the service; binding to it is answered with its binder. */
    public static <T extends BCReceiverService> ServiceController<T> bind(Class<T> cls) {
        ServiceController<T> service = Robolectric.buildService(cls).create();
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric answers bindService for this component with the service's own binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, cls), service.get().onBind(null));
        return service;
    }

    /** Runs what the service's thread has been handed so far. */
    public static void idle(BCReceiverService service) {
        // Only work queued so far runs. Anything the service posts back to the main looper during
        // its turn waits for the next call.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(service.getLooper()).idle();
    }

    public boolean execute(String action, Object... args) throws JSONException {
        boolean handled = plugin.execute(action, new JSONArray(Arrays.asList(args)), callback);
        // The plug-in's results are posted to the main looper. Idling delivers them before execute
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    public List<JSONObject> events() throws JSONException {
        List<JSONObject> events = new ArrayList<>();
        for (PluginResult result : results) {
            if (result.getMessageType() == PluginResult.MESSAGE_TYPE_JSON)
                events.add(new JSONObject(result.getMessage()));
        }
        return events;
    }

    public void awaitEvents(int count) throws InterruptedException {
        await(() -> {
            try {
                return events().size() >= count;
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 tries of 10 ms, about 5 s. The final assert fails the test instead of
        // letting it hang.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
            Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }

    /** Ints as single bytes, strings as UTF-8. */
    public static byte[] bytes(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof String)
                out.writeBytes(((String) part).getBytes(StandardCharsets.UTF_8));
            else
                out.write((Integer) part);
        }
        return out.toByteArray();
    }

    /** The flag byte 1, then the content as a zlib stream. */
    public static byte[] deflate(byte[] content) {
        Deflater deflater = new Deflater();
        deflater.setInput(content);
        deflater.finish();
        byte[] buf = new byte[256];
        buf[0] = 1;
        // There is a single deflate call into 255 free bytes, so the stream must fit in that.
        int n = deflater.deflate(buf, 1, buf.length - 1);
        deflater.end();
        // n + 1 keeps the flag byte in front of the n deflated bytes.
        return Arrays.copyOf(buf, n + 1);
    }

    /**
     * The content as k blocks of size bytes, zero-padded; for k = 2 the parity blocks 2 and 3
     * follow (the value at 2 and 4 of the line through the data blocks, in GF(2^8)).
     */
    public static byte[][] blocks(byte[] content, int k, int size) {
        // Only k = 2 gets parity blocks. Any other k gives the data blocks alone.
        byte[][] blocks = new byte[k == 2 ? 4 : k][];
        for (int i = 0; i < k; i++)
            blocks[i] = Arrays.copyOfRange(content, i * size, (i + 1) * size);
        for (int i = k; i < blocks.length; i++) {
            blocks[i] = new byte[size];
            for (int b = 0; b < size; b++) {
                // For the line through d0 at 0 and d1 at 1 the slope is d0 ^ d1. Each shift
                // doubles it in GF(2^8), reducing by 0x11D: one doubling for block 2, two for
                // block 3. Example: d0 = 0x01, d1 = 0x03 gives slope 0x02, block 2 = 0x05 and
                // block 3 = 0x09.
                int slope = (blocks[0][b] ^ blocks[1][b]) & 0xFF;
                for (int shift = 1; shift < i; shift++)
                    slope = (slope << 1) ^ ((slope & 0x80) != 0 ? 0x11D : 0);
                blocks[i][b] = (byte) (blocks[0][b] ^ slope);
            }
        }
        return blocks;
    }

    /** 8 base64 characters of fragment header, then the block's. */
    public static String fragment(int category, int alpha, int k, int cid, int seqNo, byte[] block) {
        // The six header bytes encode to exactly 8 base64 characters with no padding. cid and
        // seqNo are kept to 16 bits, high byte first.
        byte[] header = {(byte) (category << 4 | alpha << 2), (byte) k, (byte) (cid >> 8),
                (byte) cid, (byte) (seqNo >> 8), (byte) seqNo};
        Base64.Encoder base64 = Base64.getEncoder().withoutPadding();
        return base64.encodeToString(header) + base64.encodeToString(block);
    }
}
