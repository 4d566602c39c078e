/*
 * Android service base that owns two background HandlerThreads, one for receiver control and one
 * for frame processing, whose loopers subclasses get through getLooper and getFrameProcessLooper.
 * The public startReceiver, stopReceiver and clearRxBuffer calls post tasks to the control thread,
 * which invoke the matching abstract onHandle* hook, so these commands run one at a time in call
 * order. Clients reach the instance through the binder. Both threads are created in onCreate and
 * must exist before any command is posted; onDestroy quits and joins them.
 */
package org.calvito.bcservice;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import org.calvito.beaconcastcore.BCContentListener;

public abstract class BCReceiverService extends Service {
    private final static String TAG = "BCReceiverService";

    protected HandlerThread _handlerThread = null;
    protected HandlerThread _frameProcessThread = null;
    final protected IBinder _binder = new BindServiceBinder();

    public BCReceiverService() {
    }

    @Override
    public void onCreate() {
        Log.v(TAG, "onCreate()");
        super.onCreate();
        _handlerThread = new HandlerThread("bleReceiverService");
        _handlerThread.start();

        _frameProcessThread = new HandlerThread("frameProcessingService");
        _frameProcessThread.start();
    }

    protected Looper getLooper() {
        return _handlerThread.getLooper();
    }

    protected Looper getFrameProcessLooper() {
        return _frameProcessThread.getLooper();
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy()");
        // Falls back to quit() when quitSafely returns false, then waits for the thread to end
        // before going on.
        if (!_handlerThread.quitSafely())
            _handlerThread.quit();
        try {
            _handlerThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // The frame thread is stopped after the control thread, in the same way.
        if (!_frameProcessThread.quitSafely())
            _frameProcessThread.quit();
        try {
            _frameProcessThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, "onStartCommand()");
        // Asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.v(TAG, "onBind()");
        return _binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.v(TAG, "onUnbind()");
        // Returning true makes Android call onRebind on a later bind.
        return true;
    }

    public class BindServiceBinder extends Binder {
        public BCReceiverService getService() {
            return BCReceiverService.this;
        }
    }

    /**
     * Returns at once; the start itself happens later on the control thread.
     */
    public void startReceiver(final String channel, final int expiration, final BCContentListener contentListener) {
        Log.v(TAG, "startReceiver()");

        Handler handler = new Handler(_handlerThread.getLooper());
        handler.post(new HandleStartTask(channel, expiration, contentListener));
    }

    public void stopReceiver() {
        Log.v(TAG, "stopReceiver()");

        Handler handler = new Handler(_handlerThread.getLooper());
        handler.post(new HandleStopTask());
    }

    public void clearRxBuffer() {
        Log.v(TAG, "clearRxBuffer()");

        Handler handler = new Handler(_handlerThread.getLooper());
        handler.post(new HandleClearRxBufferTask());

    }

    protected abstract void onHandleStart(final String channel, final  int expiration, final BCContentListener contentListener);
    protected abstract void onHandleStop();
    protected abstract void onHandleClearRxBuffer();

    /**
     * Captures the start arguments so they can be passed to onHandleStart when the task runs.
     */
    protected class HandleStartTask implements Runnable {
        protected String _channel;
        protected int _expiration;
        protected BCContentListener _contentListener;

        public HandleStartTask(final String channel, final int expiration, final BCContentListener contentListener) {
            _channel = channel;
            _expiration = expiration;
            _contentListener = contentListener;
        }

        public void run() {
            onHandleStart(_channel, _expiration, _contentListener);
        }
    }

    protected class HandleStopTask implements Runnable {
        public HandleStopTask() {
        }

        public void run() {
            onHandleStop();
        }
    }

    protected class HandleClearRxBufferTask implements Runnable {
        public HandleClearRxBufferTask() {
        }

        public void run() {
            onHandleClearRxBuffer();
        }
    }
}
