/*
 * Checks BCRxBuffer, created with the file name test_cc.db, as it stores fragments by content ID
 * and sequence number and records contents already received.
 */
package org.calvito.bcservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BCRxBufferTest {
    private BCRxBuffer _rxbuf;

    @Before
    public void setUp() {
        _rxbuf = new BCRxBuffer(RuntimeEnvironment.getApplication(), "test_cc.db");
    }

    /**
     * Each fragment carries its seqNo as its one data byte and "dev" plus seqNo as its sender, so
     * the checks can tell fragments apart. addFragment gets 2 and 4, and two fragments are enough
     * for canDecodeContent.
     */
    private void add(int cid, int seqNo) {
        BCRxBuffer.Fragment fragment = new BCRxBuffer.Fragment();
        fragment.cid = cid;
        fragment.seqNo = seqNo;
        fragment.data = new byte[] {(byte) seqNo};
        fragment.recvDate = new Date();
        fragment.from = "dev" + seqNo;
        _rxbuf.addFragment(fragment, 2, 4);
    }

    @Test
    public void fragmentsAreKeptOnceUntilKOfThemDecodeTheContent() {
        add(7, 3);
        assertTrue(_rxbuf.hasFragment(7, 3));
        assertFalse(_rxbuf.hasFragment(7, 0));
        assertFalse(_rxbuf.canDecodeContent(7));
        add(7, 0);
        assertTrue(_rxbuf.canDecodeContent(7));

        // Fragments come back ordered by seqNo, not by arrival: seqNo 0, added second, comes
        // first.
        BCRxBuffer.Fragment[] fragments = _rxbuf.getFragmentsByContentId(7);
        assertEquals(0, fragments[0].seqNo);
        assertArrayEquals(new byte[] {3}, fragments[1].data);
        assertEquals("dev3", fragments[1].from);
    }

    @Test
    public void receivedContentIsKnownUntilItsTtlPasses() throws Exception {
        add(7, 0);
        assertFalse(_rxbuf.hasReceivedContent(7));
        _rxbuf.setReceivedContent(7);
        assertTrue(_rxbuf.hasReceivedContent(7));
        // Marking a content as received drops its stored fragments.
        assertEquals(0, _rxbuf.getFragmentsByContentId(7).length);

        // The 30 ms sleep outlasts a _ttl of 10, after which the content counts as not received
        // and getContent returns null.
        _rxbuf._ttl = 10;
        Thread.sleep(30);
        assertFalse(_rxbuf.hasReceivedContent(7));
        assertNull(_rxbuf.getContent(7));
    }
}
