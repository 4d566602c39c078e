/*
 * Hosts one BCWifiReceiver for the service's lifetime: onCreate builds it from the application
 * context and the service's loopers, and the handle-start, handle-stop and clear-buffer requests
 * are passed straight to it.
 */
package org.calvito.bcservice.wifi;

import android.content.Context;
import android.util.Log;

import org.calvito.bcservice.BCReceiverService;
import org.calvito.beaconcastcore.BCContentListener;

public class BCWifiReceiverService extends BCReceiverService{

	private static final String TAG = "BCWifiReceiverService";

	BCWifiReceiver _receiver = null;

	/**
	 * Returns true for any context.
	 */
	public static boolean isSupported(Context context) {

		return true;
	}

	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate");
		super.onCreate();
		// Every onHandle method dereferences this field, so the receiver has to exist before any
		// request is handled.
		this._receiver = new BCWifiReceiver(this.getApplicationContext(), this.getLooper(), this.getFrameProcessLooper());
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		// The receiver is stopped before the base service is torn down.
		this._receiver.stop();
		super.onDestroy();

	}

	@Override
	protected void onHandleStart(String channel, int expiration, BCContentListener contentListener) {
		this._receiver.start(channel, expiration, contentListener);
	}

	@Override
	protected void onHandleStop() {
		this._receiver.stop();
	}

	@Override
	protected void onHandleClearRxBuffer() {
		this._receiver.clearRxBuffer();
	}

}
