/*
 * Android service that owns one BCBleReceiver, built in onCreate on the service's looper and
 * frame-processing looper. Start, stop and buffer-clear requests are forwarded to it unchanged.
 */
package org.calvito.bcservice.ble;

import android.util.Log;

import org.calvito.bcservice.BCReceiverService;
import org.calvito.beaconcastcore.BCContentListener;

public class BCBleReceiverService extends BCReceiverService {

	private static final String TAG = "BCBleReceiverService";
	BCBleReceiver _receiver = null;

	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate");
		super.onCreate();
		_receiver = new BCBleReceiver(getApplicationContext(), getLooper(), getFrameProcessLooper());
	
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		// Stops scanning before the base class tears down the loopers the receiver was built on.
		_receiver.stop();
		super.onDestroy();
		// Cleared only after super.onDestroy() has run the service thread's queued tasks, a stop
		// among them.
		_receiver = null;
	}

	@Override
	protected void onHandleStart(String channel, int expiration, BCContentListener contentListener) {
		Log.d(TAG, "onHandleStart");
		_receiver.start(channel, expiration, contentListener);
	}

	@Override
	protected void onHandleStop() {
		Log.d(TAG, "onHandleStop");
		_receiver.stop();
	}

	@Override
	protected void onHandleClearRxBuffer() {
		Log.d(TAG, "onHandleClearRxBuffer");
		_receiver.clearRxBuffer();
	}

}
