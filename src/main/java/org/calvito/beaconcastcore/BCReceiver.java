package org.calvito.beaconcastcore;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import org.calvito.bcservice.BCReceiverService;
import org.calvito.bcservice.ble.BCBleReceiverService;
import org.calvito.bcservice.wifi.BCWifiReceiverService;

/**
 * Client API: binds to the BLE (type 1) or Wi-Fi (type 2) receiver service and forwards requests
 * once bound.
 */
public class BCReceiver {

	private static final String TAG = "BCReceiverAPI";

	int _type = 1;
	String _channel = "00";
	int _expiration = 30;

	private BCContentListener _contentListener = null;

	Context _context = null;
	private Object _lockReceiverService = new Object();
	private BCReceiverService _receiverService = null;
	private boolean _bound = false;
	// Start requests and their retries go through this one handler, so that stop() can cancel them.
	private final Handler _handler = new Handler();


    // バインドサービス接続時のコールバック
	private ServiceConnection _connection = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
        	Log.d(TAG, "Receiver service has connected.");
        	// Binding completes asynchronously, so every access to _receiverService goes through
        	// this lock.
        	synchronized(_lockReceiverService){
        		_receiverService = ((BCReceiverService.BindServiceBinder) service).getService();
        	}
        }
        // バインドサービス切断時のコールバック
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
        	Log.d(TAG, "Receiver service has disconnected.");
        	synchronized(_lockReceiverService){
        		_receiverService = null;
        	}
        }
    };
    // 開始リクエストを再配置します
	private final Runnable _delayedStart=new Runnable(){@Override public void run(){
		synchronized(_lockReceiverService){
			if(_receiverService == null){
				Log.w(TAG, "Has not binded receiver service.");
				// _handler uses the constructing thread's looper, so the retry runs on that same
				// thread.
				_handler.postDelayed(_delayedStart, 100);
			}else{
				_receiverService.startReceiver(_channel, _expiration,_contentListener);
			}
		}
	}};
    // clearRxBufferのリクエストを再配置します
	private final Runnable _delayedClearRxBuffer=new Runnable(){@Override public void run(){
		synchronized(_lockReceiverService){
			if(_receiverService == null){
				Log.w(TAG, "Has not binded receiver service.");
				new Handler().postDelayed(_delayedClearRxBuffer, 100);
			}else{
				_receiverService.clearRxBuffer();
			}
		}
	}};

	/***********************************************
	 * Public Method
	 ***********************************************/

	public BCReceiver(Context applicationContext, int type, BCContentListener cl, String channel, int expiration) {

		Log.d(TAG, "BCReceiver API has created.");

    	// インスタンス変数に格納します
		this._type = type;
		this._context = applicationContext;
		this._contentListener = cl;
		this._channel = channel;
		this._expiration = expiration;
    	// Binding starts here; for any other type nothing binds and the delayed requests retry
    	// without end.
    	this.bindReceiverService();
	}

    private void bindReceiverService(){
		if(this._type == 1){
	    	// BLEサービスのバインド
			Log.d(TAG, "Start binding BLE receiver service.");
			_bound = _context.bindService(new Intent(_context, BCBleReceiverService.class), this._connection, Context.BIND_AUTO_CREATE);
		}else if(this._type == 2){
	    	// Wi-Fiサービスのバインド
			Log.d(TAG, "Start binding WiFi receiver service.");
			_bound = _context.bindService(new Intent(_context, BCWifiReceiverService.class), this._connection, Context.BIND_AUTO_CREATE);
		}
		else{
			Log.w(TAG, "Unknown receiver service type.");
		}
    }

	@Override
	protected void finalize() throws Throwable {

		Log.d(TAG, "BCReceiver API has destroyed.");
		try {
			super.finalize();
		} finally {
			this.destruction();
		}

	}

	/**
	 * Stops the receiver and releases the service binding; the system holds the connection, and
	 * with it this object, until then. Call it when the receiver is discarded.
	 */
	public void destruction(){

		// サービスをアンバインドします
		this.stop();
		// stop() runs first, while the service is still bound; after unbinding it would have no
		// service to reach.
		synchronized(_lockReceiverService){
			if(_bound){
				_context.unbindService(_connection);
				_bound = false;
			}
			// A later stop() (from finalize()) must not reach a service that a new receiver uses.
			_receiverService = null;
		}
	}

	public void start(){

		Log.d(TAG, "start()");
		_handler.postDelayed(_delayedStart, 0);
	}

	/**
	 * Unlike start, stop is not deferred: it cancels a start that is still pending, and if called
	 * before binding completes, the stop request itself is dropped.
	 */
	public void stop(){

		Log.d(TAG, "stop()");
		_handler.removeCallbacks(_delayedStart);
		synchronized(_lockReceiverService){
    		if(this._receiverService != null){
    			this._receiverService.stopReceiver();
    		}
    		else{
    			Log.w(TAG, "Has not binded receiver service.");
    		}
		}
	}

	public void clearRxBuffer(){
		Log.d(TAG, "clearRxBuffer()");
		new Handler().postDelayed(_delayedClearRxBuffer, 0);
	}

}
