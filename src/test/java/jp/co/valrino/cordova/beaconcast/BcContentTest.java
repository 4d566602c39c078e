/*
 * Checks how BcContent turns the bytes of one decoded content into the JSON fields that
 * formatResults fills, for the Banner and News types, and that malformed bytes make the
 * constructor throw BcContentException. Each content starts with a four-byte cuid, reported as
 * lowercase hex, then a byte whose high nibble is cuidVer and low nibble ctype. The bytes after
 * that depend on ctype, as the cases below trace.
 */
package jp.co.valrino.cordova.beaconcast;

import static org.calvito.bcservice.ReceiverHarness.bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BcContentTest {

    /**
     * Every case uses cid 42 and category 5, which formatResults echoes back, with cid as a
     * string.
     */
    private static JSONObject parse(byte[] data) throws Exception {
        return new BcContent(42, 5, data).formatResults(new JSONObject());
    }

    @Test
    public void bannerHeaderAndBodyFields() throws Exception {
        // 0x30 gives cuidVer 3 and ctype 0, a Banner; 0x80 has 2 in its top two bits, so linkType
        // is 2 and an 8-character link ID follows the 8-character image ID, with the rest as the
        // title.
        JSONObject banner = parse(bytes(0x0a, 0xff, 0x00, 0x12, 0x30, 0x80, "IMG00001", "LINK0002", "Sale"));
        assertEquals("42", banner.getString("cid"));
        assertEquals(5, banner.getInt("category"));
        assertEquals("0aff0012", banner.getString("cuid"));
        assertEquals(3, banner.getInt("cuidVer"));
        assertEquals(0, banner.getInt("ctype"));
        assertEquals(2, banner.getInt("linkType"));
        assertEquals("IMG00001", banner.getString("imgId"));
        assertEquals("LINK0002", banner.getString("linkId"));
        assertEquals("Sale", banner.getString("title"));

        // With the link bits zero, no link ID is read and the title begins right after the image
        // ID.
        JSONObject noLink = parse(bytes(1, 2, 3, 4, 0xf0, 0x00, "IMG00001", "Sale"));
        assertEquals(15, noLink.getInt("cuidVer"));
        assertFalse(noLink.has("linkId"));
        assertEquals("Sale", noLink.getString("title"));
    }

    @Test
    public void newsFieldsInTheirOrder() throws Exception {
        // thumbnail, image, video, external link; title length 10 = 1 << 3 | 2
        JSONObject news = parse(bytes(1, 2, 3, 4, 0x11, 0xf1, 0x40,
                "THUMB001", "IMG00002", "VIDEO003", "LINK0004", "Headline!!", "Body text"));
        assertEquals(1, news.getInt("ctype"));
        assertTrue(news.getBoolean("hasThumbnail"));
        assertTrue(news.getBoolean("hasImg"));
        assertTrue(news.getBoolean("hasVideo"));
        assertEquals(2, news.getInt("linkType"));
        assertEquals("THUMB001", news.getString("thumbnailId"));
        assertEquals("IMG00002", news.getString("imgId"));
        assertEquals("VIDEO003", news.getString("videoId"));
        assertEquals("LINK0004", news.getString("linkId"));
        assertEquals("Headline!!", news.getString("title"));
        assertEquals("Body text", news.getString("body"));

        // 0x00 and 0x20 set no media or link flags and give a title length of 0 << 3 | 1; absent
        // IDs and an empty remainder come out as empty strings.
        JSONObject plain = parse(bytes(1, 2, 3, 4, 0x01, 0x00, 0x20, "T"));
        assertFalse(plain.getBoolean("hasImg"));
        assertEquals("", plain.getString("imgId"));
        assertEquals("T", plain.getString("title"));
        assertEquals("", plain.getString("body"));

        // internal link; title length 6 = 0 << 3 | 6
        JSONObject inner = parse(bytes(1, 2, 3, 4, 0x01, 0x08, 0xc0, "LNKINTER", "Inside"));
        assertEquals(1, inner.getInt("linkType"));
        assertEquals("LNKINTER", inner.getString("linkId"));
        assertEquals("Inside", inner.getString("title"));
    }

    @Test
    public void malformedContentsAreRejected() {
        // Each entry fails a different check: too few header bytes, a ctype other than Banner or
        // News, a zero title length, or a field longer than the bytes left.
        byte[][] malformed = {
                bytes(1, 2, 3, 4),                                    // header too short
                bytes(1, 2, 3, 4, 0x03, 0x00, "IMG00001"),            // unknown type
                bytes(1, 2, 3, 4, 0x02, 0x00),                        // Embedded
                bytes(1, 2, 3, 4, 0x01, 0x00, 0x00, "title"),         // News title length 0
                bytes(1, 2, 3, 4, 0x01, 0x00, 0x20),                  // News title cut short
                bytes(1, 2, 3, 4, 0x01, 0x40, 0x20, "IMG0"),          // News image ID cut short
                bytes(1, 2, 3, 4, 0x00, 0x40, "IMG00001", "LINK"),    // Banner link ID cut short
        };
        for (byte[] data : malformed)
            assertThrows(BcContentException.class, () -> new BcContent(1, 0, data));
    }
}
