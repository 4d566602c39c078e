/*
 * Reassembles content sent as erasure-coded fragments and runs a scan/idle/sleep timer state
 * machine around reception. A subclass feeds raw Base64 frames through postFrameProcessTask, which
 * runs processRecvFragment on the frame-processing looper. That method parses the header, asks
 * needFragment whether the fragment is wanted, then receiveNewContentFragment stores it in the rx
 * buffer and, once enough fragments exist, decodes them with zfec and hands the result to the
 * listener. State timers share one Timer whose tasks post back onto the control looper, where the
 * expiry handlers call the abstract hooks and switch states. Any fragment seen in SLEEP, or a new
 * one in IDLE, forces a return to SCAN.
 */
package org.calvito.bcservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.calvito.Util;
import org.calvito.ZFec;
import org.calvito.beaconcastcore.BCContentListener;

abstract public class BCReceiver extends BroadcastReceiver {
    /**
     * Header length in Base64 characters; 8 characters decode to the 6 header bytes read below.
     */
    private static final int FRAG_HDR_LEN = 8;

    public static final int STOP = 0;
    public static final int SCAN  = 1;
    public static final int IDLE  = 2;
    public static final int SLEEP = 3;

    /**
     * Delays, in milliseconds, before the timer of the matching state fires.
     */
    public long scanInterval;
    public long idleInterval;
    public long sleepInterval;

    /**
     * Thresholds checked on each scan-timer expiry: time since any fragment for sleep, time since
     * a new fragment for idle.
     */
    public long enterSleepPeriod;
    public long enterIdlePeriod;


    private int _state;
    /**
     * Updated for every fragment seen, while _lastNewRecvDate moves only for fragments that
     * needFragment accepts.
     */
    private Date _lastRecvDate;
    private Date _lastNewRecvDate;

    /**
     * Parsed from the channel string in start(); -1 when it is not a number.
     */
    protected int _channel = -1;
    protected int _expiration = 30;
    protected BCContentListener _contentListener = null;

    /**
     * The single pending state timer; each startTimer* call cancels it first, so at most one state
     * timer is ever armed.
     */
    private Timer _timer;
    private Timer _queueTimer;

    private BCRxBuffer _rxbuf;

    private ZFec _zfec;

    protected String TAG;

    private Context _context;
    private Looper _looper;
    private Looper _frameProcLooper;

    /**
     * The object starts in STOP and schedules nothing until start() is called.
     */
    public BCReceiver(Context context, Looper looper, Looper frameProcLooper, String dbname) {
        _context = context;
        _looper = looper;
        _frameProcLooper = frameProcLooper;

        // Default scan/sleep parameter
        scanInterval = 10000;
        idleInterval = 15000;
        sleepInterval = 30000;

        enterSleepPeriod = 180000;
        enterIdlePeriod  = 60000;

        _state = STOP;
        _lastRecvDate = new Date();
        _lastNewRecvDate = _lastRecvDate;

        _timer = null;
        _queueTimer = null;

        _rxbuf = new BCRxBuffer(_context, dbname);
        _zfec = new ZFec();
    }

    /**
     * The header is the first FRAG_HDR_LEN Base64 characters after offset, and the rest of buf is
     * the Base64 payload, so buf must hold at least offset + 8 characters.
     */
    protected void processRecvFragment(final byte[] buf, final int offset,
                                      final int rssi, final String from) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "processRecvFragment()");
            Log.v(TAG, Util.dumpHex(buf));
        }

        byte[] frghdr = android.util.Base64.decode(buf, offset, FRAG_HDR_LEN, android.util.Base64.DEFAULT);
        int category, cid, seqNo;
        int alpha;
        // Byte 0 holds category in bits 4-7, alpha in bits 2-3 and beta in bits 0-1; byte 1 is k',
        // bytes 2-3 the big-endian cid, bytes 4-5 the big-endian seqNo.
        category = (frghdr[0] & 0xF0) >> 4;
        cid = ((frghdr[2] & 0xFF) << 8) + (frghdr[3] & 0xFF);
        seqNo = ((frghdr[4] & 0xFF) << 8) + (frghdr[5] & 0xFF);
        alpha = (frghdr[0] & 0x0C) >> 2;

        if (Log.isLoggable(TAG, Log.DEBUG))
            Log.d(TAG, String.format("category=%d cid=%d seqNo=%d alpha=%d", category, cid, seqNo, alpha));

        // Alpha 3 is coded like alpha 1, but its cid is moved to 0x10000 and above so it cannot
        // match a 16-bit cid from other headers; e.g. cid 5 becomes 65541.
        if (alpha == 3) {
          alpha = 1;
          cid += 0x10000;
        }

        // needFragment also updates the receive dates and may change state, so it runs for every
        // frame, even ignored ones.
        if (needFragment(cid, seqNo, category, rssi, from)) {
            int beta = (frghdr[0] & 0x03);
            int k = frghdr[1] & 0xFF;

            // Decodes only the payload, skipping the header characters.
            byte[] data = android.util.Base64.decode(buf, offset + FRAG_HDR_LEN, buf.length - offset - FRAG_HDR_LEN, android.util.Base64.DEFAULT);

            BCRxBuffer.Fragment fragment = new BCRxBuffer.Fragment();
            fragment.cid = cid;
            fragment.seqNo = seqNo;
            fragment.category = category;
            fragment.data = data;
            fragment.recvDate = new Date();
            fragment.from = from;

            receiveNewContentFragment(fragment, alpha, beta, k);
        } else if (Log.isLoggable(TAG, Log.DEBUG))
            Log.d(TAG, String.format("Ignore cid:%d cat:%d seqNo:%d", cid, category, seqNo));
    }

    /**
     * Rejects a fragment when the listener's filter refuses it, when its content was already
     * delivered, or when that seqNo is already stored; the checks are tried in that order.
     */
    private boolean needFragment(final int cid, final int seqNo, final int category, final int rssi, final String from) {
        boolean ret = true;

        if (_contentListener != null && !_contentListener.filterFragment(category, rssi, from)) {
            ret = false;
        } else if (_rxbuf.hasReceivedContent(cid)) {
            ret = false;
        } else if (_rxbuf.hasFragment(cid, seqNo)) {
            ret = false;
        }
        _lastRecvDate = new Date();
        if (ret)
            _lastNewRecvDate = _lastRecvDate;

        // SLEEP wakes to SCAN on any fragment, even a rejected one, whereas IDLE wakes only on a
        // wanted one; if onEnterScan returns false the state stays as is.
        switch (_state) {
            case IDLE:
                if (ret) {
                    if (onEnterScan()) {
                        startTimerScan();
                        Log.i(TAG, "Enter SCAN");
                        _state = SCAN;
                    }
                }
                break;

            case SLEEP:
                if (onEnterScan()) {
                    startTimerScan();
                    Log.i(TAG, "Enter SCAN");
                    _state = SCAN;
                }
                break;
        }

        return ret;
    }

    /**
     * k is the number of fragments needed to decode and m the total fragment count; e.g. beta 1,
     * k' 4 and alpha 1 give k = 8 * 4 = 32 and m = 2 * 32 = 64.
     */
    private void receiveNewContentFragment(
            final BCRxBuffer.Fragment fragment, final int alpha, final int beta, final int kdash) {
        int k = calcKFactor(beta) * kdash;
        int m = calcCodingFactor(alpha) * k;

        // Valid seqNos run from 0 to m-1; a larger one means a malformed header.
        if (fragment.seqNo >= m) {
            Log.w(TAG, String.format("Ignore invalid format data. m=%d seqNo=%d", m, fragment.seqNo));
            return;
        }

        _rxbuf.addFragment(fragment, k, m);
        if (Log.isLoggable(TAG, Log.INFO)) {
            BCRxBuffer.Content content = _rxbuf.getContent(fragment.cid);
            Log.i(TAG, String.format("NEW FRAG: cid=%d SeqNo=%d numRcv=%d k=%d m=%d",
                content.cid, fragment.seqNo, content.numRecv, content.k, content.m));
        }

        if (_rxbuf.canDecodeContent(fragment.cid)) {
            try {
                byte[] decodedDataWithFlag = decodeContentFromRxBuffer(fragment.cid, k, m, fragment.data.length);
                byte[] decodedData;
                // The first decoded byte is a flag: bit 0 set means the rest, from index 1, is
                // passed to Util.inflate; otherwise the rest is copied out unchanged.
                if ((decodedDataWithFlag[0] & 1) != 0)
                    decodedData = Util.inflate(decodedDataWithFlag, 1);
                else {
                  decodedData = new byte[decodedDataWithFlag.length - 1];
                  System.arraycopy(decodedDataWithFlag, 1, decodedData, 0, decodedData.length);
                }

                if (_contentListener != null) {
                    _contentListener.onReceiveContent(decodedData, fragment.category,
                            fragment.cid, getFromDevices(fragment.cid, k));
                }

            } catch (java.util.zip.DataFormatException e) {
                e.printStackTrace();
                Log.w(TAG, String.format("Fail to decode the received content. cid=%d", fragment.cid));
            } finally {
                // Runs whether decoding succeeds, throws DataFormatException or throws a
                // RuntimeException, so later fragments of this cid are always rejected by
                // needFragment.
                _rxbuf.setReceivedContent(fragment.cid);
            }
        }
    }

    /**
     * Maps beta 1, 2, 3 to 8, 64, 256; beta 0, or any other value, gives 1.
     */
    private int calcKFactor(final int beta) {
        int kscale = 1;
        switch (beta) {
            case 1:
                kscale = 8;
                break;
            case 2:
                kscale = 64;
                break;
            case 3:
                kscale = 256;
                break;
            default:
                break;
        }
        return kscale;
    }

    /**
     * Alpha 0 to 2 give m = k, 2k or 3k.
     */
    private int calcCodingFactor(final int alpha) {
        return alpha + 1;
    }

    /**
     * Collects the distinct senders of the first k stored fragments, in the order first seen,
     * using a linear search for each one.
     */
    private String[] getFromDevices(final int cid, final int k) {
        ArrayList<String> froms = new ArrayList<>();

        BCRxBuffer.Fragment[] fragments = _rxbuf.getFragmentsByContentId(cid);
        for (int i = 0; i < k; ++i) {
            BCRxBuffer.Fragment fragment = fragments[i];
            int j;
            for (j = 0; j < froms.size(); ++j) {
                if (froms.get(j).equals(fragment.from))
                    break;
            }
            if (j == froms.size())
                froms.add(fragment.from);
        }

        String fromsAry[] = new String[froms.size()];
        return froms.toArray(fromsAry);
    }

    /**
     * Takes the first k stored fragments with their seqNos as zfec indices; every fragment must be
     * fragSz bytes long, and the decoded result can be at most fragSz * k bytes.
     */
    private byte[] decodeContentFromRxBuffer(final int cid, final int k, final int m, final int fragSz) {
        BCRxBuffer.Fragment fragments[] = _rxbuf.getFragmentsByContentId(cid);
        assert(fragments.length >= k);

        ByteBuffer frags[] = new ByteBuffer[k];
        int fragidxs[] = new int[k];
        for (int i = 0; i < k; i++) {
            BCRxBuffer.Fragment fragment = fragments[i];
            // Each fragment and the output go into direct buffers, as handed to the native
            // decoder.
            frags[i] = ByteBuffer.allocateDirect(fragSz);
            frags[i].put(fragment.data);
            fragidxs[i] = fragment.seqNo;

            if (fragment.data.length != fragSz)
                throw new RuntimeException(
                    String.format("Invalid fragment(cid:%d seqNo:%d) size %d should be %d.",
                                  cid, fragment.seqNo, fragment.data.length, fragSz));
        }

        ByteBuffer data = ByteBuffer.allocateDirect(fragSz * k);
        int datasz = _zfec.zfec_decode(m, frags, fragidxs, data);
        // A negative or oversized length from the native call is treated as a hard failure rather
        // than being truncated.
        if (datasz < 0 || datasz > fragSz * k)
            throw new RuntimeException(
                String.format("Invalid zfec reult on content(cid:%d) decoded size %d should be positive integer smaller than %d.",
                              cid, datasz, fragSz * k + 1));

        byte[] ret = new byte[datasz];
        data.get(ret, 0, datasz);

        return ret;
    }

    public int state() {
        return _state;
    }

    /**
     * Resets the receive dates so the idle and sleep periods count from now; in SCAN, start()
     * itself does nothing.
     */
    public void restart() {
        Log.i(TAG, "restart()");
        _lastRecvDate = new Date();
        _lastNewRecvDate = _lastRecvDate;
        start();
    }

    /**
     * Expiration is in seconds and is passed to the buffer multiplied by 1000; e.g. 30 becomes
     * 30000.
     */
    public void start(final String channel, final int expiration, final BCContentListener contentListener) {

        try {
            _channel = Integer.parseInt(channel);
        } catch (NumberFormatException e) {
            _channel = -1;
        }
        _expiration = expiration;
        _rxbuf._ttl = expiration * 1000;
        _contentListener = contentListener;

        start();
    }

    /**
     * From STOP the dates are reset and scanning begins; if onStart fails the scan timer is
     * cancelled and the state stays STOP. From IDLE or SLEEP the scan timer restarts; in SCAN
     * nothing happens.
     */
    public void start() {
        Log.i(TAG, "Start()");
        switch (_state) {
            case STOP:
                _lastRecvDate = new Date();
                _lastNewRecvDate = _lastRecvDate;
                startTimerScan();
                if (onStart())
                    _state = SCAN;
                else
                    stopTimer();
                break;

            case IDLE:
            case SLEEP:
                startTimerScan();
                if (onStart()) {
                    _state = SCAN;
                }
                break;
        }
    }

    /**
     * The state becomes STOP and the timer is cancelled only when onStop returns true.
     */
    public void stop() {
        Log.i(TAG, "Stop");
        switch (_state) {
            case SCAN:
            case IDLE:
            case SLEEP:
                if (onStop()) {
                    stopTimer();
                    _state = STOP;
                }
                break;
        }
    }

    /**
     * Each hook returns whether the transition succeeded; the state changes only on true.
     */
    protected abstract boolean onStart();
    protected abstract boolean onStop();
    protected abstract boolean onContinueScan();
    protected abstract boolean onEnterIdle();
    protected abstract boolean onEnterScan();
    protected abstract boolean onEnterSleep();
    protected abstract void onDidEnteredSleep();

    /**
     * Sleep is checked before idle, so with the defaults 60 s without new fragments gives IDLE,
     * while 180 s without any fragment gives SLEEP.
     */
    private void onExpireTimerScan() {
        switch (_state) {
            case SCAN:
                Date now = new Date();
                if (now.getTime() - _lastRecvDate.getTime() > enterSleepPeriod) {
                    // Enter SLEEP state
                    if (onEnterSleep()) {
                        startTimerSleep();
                        Log.i(TAG, "Enter SLEEP");
                        _state = SLEEP;

                        onDidEnteredSleep();
                    }
                } else if (now.getTime() - _lastNewRecvDate.getTime() > enterIdlePeriod) {
                    // Enter IDLE state
                    if (onEnterIdle()) {
                        startTimerIdle();
                        Log.i(TAG, "Enter IDLE");
                        _state = IDLE;
                    }
                } else {
                    // Still receiving new fragments, so the scan timer is rearmed for another
                    // scanInterval.
                    onContinueScan();
                    startTimerScan();
                }
                break;
        }
    }

    /**
     * Idle and sleep timers each fire once and return to SCAN if onEnterScan succeeds.
     */
    private void onExpireTimerIdle() {
        switch (_state) {
            case IDLE:
                if (onEnterScan()) {
                    startTimerScan();
                    Log.i(TAG, "Enter SCAN");
                    _state = SCAN;
                }
                break;
        }
    }

    private void onExpireTimerSleep() {
        switch (_state) {
            case SLEEP:
                if (onEnterScan()) {
                    startTimerScan();
                    Log.i(TAG, "Enter SCAN");
                    _state = SCAN;
                }
                break;
        }
    }

    /**
     * Cancels the Timer thread too, so a new Timer must be made for the next schedule.
     */
    private void stopTimer() {
        if (_timer != null) {
            _timer.cancel();
            _timer = null;
        }
    }

    private void stopQueueTimer() {
        if (_queueTimer != null) {
            _queueTimer.cancel();
            _queueTimer = null;
        }
    }

    /**
     * The Timer runs on its own daemon thread, so the task only posts the expiry handler to
     * _looper, where all state transitions from timers take place.
     */
    private void startTimerSleep() {
        if (Log.isLoggable(TAG, Log.DEBUG))
            Log.d(TAG, "startTimerSleep()");

        stopTimer();

        _timer = new Timer(true);
        _timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Handler handler = new Handler(_looper);
                handler.post(new Runnable() {
                    public void run() {
                        onExpireTimerSleep();
                    }
                });
            }
        }, this.sleepInterval);
    }

    private void startTimerIdle() {
        if (Log.isLoggable(TAG, Log.DEBUG))
            Log.d(TAG, "startTimerIdle()");

        stopTimer();

        _timer = new Timer(true);
        _timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Handler handler = new Handler(_looper);
                handler.post(new Runnable() {
                    public void run() {
                        onExpireTimerIdle();
                    }
                });
            }
        }, this.idleInterval);
    }

    private void startTimerScan() {
        if (Log.isLoggable(TAG, Log.DEBUG))
            Log.d(TAG, "startTimerScan()");

        stopTimer();

        _timer = new Timer(true);
        _timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Handler handler = new Handler(_looper);
                handler.post(new Runnable() {
                    public void run() {
                        onExpireTimerScan();
                    }
                });
            }
        }, this.scanInterval);
    }

    /**
     * Drops every stored fragment and content record from the rx buffer.
     */
    public void clearRxBuffer() {
        Log.i(TAG, "clearRxBuffer()");
        _rxbuf.clearRxBuffer();
    }

    /**
     * Moves frame parsing and decoding off the caller's thread onto the frame-processing looper,
     * in post order.
     */
    protected void postFrameProcessTask(final byte[] buf, final int offset, final int rssi, final String from) {
        Handler handler = new Handler(_frameProcLooper);
        handler.post(new Runnable() {
            @Override
            public void run() {
                processRecvFragment(buf, offset, rssi, from);
            }
        });
    }
}
