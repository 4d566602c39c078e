/*
 * Feeds BLE advertisements into the BCReceiver pipeline. The lifecycle hooks it overrides start,
 * stop or restart an LE scan. Each scan record that passes isBeaconCastFrame has a 22-byte slice
 * posted for frame processing, along with the RSSI and the device address. Every scan start is
 * counted. Once more than BLE_RESET_MAX starts have occurred, the next stopScan launches a classic
 * discovery and sets _needEnableAdapter. The next initializeBle that finds discovery running
 * cancels it and clears the flag.
 */
package org.calvito.bcservice.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import java.util.Arrays;

import org.calvito.bcservice.BCReceiver;

public class BCBleReceiver extends BCReceiver implements
		BluetoothAdapter.LeScanCallback {

	BluetoothManager _btMgr;
	public BluetoothAdapter _btAdapter;
	private Context _context;
	/**
	 * Scan starts since the last discovery kick; reset to 0 in stopScan.
	 */
	private int _startCount;
	private static int BLE_RESET_MAX = 1000;
	private boolean _needEnableAdapter;

	/**
	 * The buffer database for this receiver is named "ble_cc.db"; _btMgr may be null, in which
	 * case scans are only logged as skipped.
	 */
	@TargetApi(18)
	public BCBleReceiver(Context context, Looper looper,
			Looper frameProcessLooper) {
		super(context, looper, frameProcessLooper, "ble_cc.db");
		TAG = "BCBleReceiver";

		_context = context;
		_startCount = 0;
		_needEnableAdapter = false;

		scanInterval = 500L;		// 0.5 sec
		idleInterval = 3000L;	// 3sec
		sleepInterval = 3000L;	// 3 sec

		enterSleepPeriod = 180000L;	// 3 min
		enterIdlePeriod = 180000L;	// 3 min

		_btMgr = (BluetoothManager) _context
				.getSystemService(Context.BLUETOOTH_SERVICE);
		initializeBle();
	}

	/**
	 * Called before every scan start, so the adapter is fetched lazily and a pending discovery
	 * launched by stopScan is cancelled here.
	 */
	private void initializeBle() {
		// get bluetooth adapter.
		if (_btMgr != null) {
			if (_btAdapter == null) {
				_btAdapter = _btMgr.getAdapter();
			}
			if (_btAdapter != null) {
				// Finish discovery
				if (_btAdapter.isDiscovering() == true && _needEnableAdapter) {
					Log.i(TAG, "## STOP RESETING ADAPTER");
					_btAdapter.cancelDiscovery();
					_needEnableAdapter = false;
				}
			}
		} else {
			Log.i(TAG, "BTMGR is NULL in initializeBle()");
		}
	}

	private void startScan() {
		initializeBle();
		if (_btAdapter != null) {
			_btAdapter.startLeScan(this);
			_startCount++;
		} else {
			Log.i(TAG, "ADAPTER is NULL in startScan()");
		}
	}

	private void stopScan() {
		if (_btAdapter != null) {
			_btAdapter.stopLeScan(this);
			if (_btAdapter.isEnabled() == true) {
				// E.g. after the 1001st startScan, this stop starts discovery and zeroes the
				// count.
				if (_startCount > BLE_RESET_MAX) {
					Log.i(TAG, "## START RESETING ADAPTER");
					_btAdapter.startDiscovery();
					_startCount = 0;
					_needEnableAdapter = true;
				}
			}
		} else {
			Log.i(TAG, "ADAPTER is NULL in stopScan()");
		}
	}

	@Override
	protected boolean onStart() {
		startScan();
		return true;
	}

	@Override
	protected boolean onStop() {
		stopScan();

		return true;
	}


	@Override
	protected boolean onEnterSleep() {
		stopScan();
		return true;
	}

	@Override
	protected void onDidEnteredSleep() {
		// do nothing.
	}

	@Override
	protected boolean onEnterIdle() {
		stopScan();
		return true;
	}

	/**
	 * Each restart passes through startScan and so adds one to _startCount.
	 */
	@Override
	protected boolean onContinueScan() {
		stopScan();
		startScan();
		return true;
	}

	@Override
	protected boolean onEnterScan() {
		startScan();
		return true;
	}

	/**
	 * Needs more than 30 bytes so the slice copied in onLeScan is read entirely from the record.
	 * Byte 6 must be 0xbc with byte 5 equal to _channel (any value when _channel is -1), or byte 6
	 * must be 0xf3 with byte 5 equal to 1.
	 */
	private boolean isBeaconCastFrame(byte[] scanRecord) {
		return scanRecord.length > 30
				&& ((((scanRecord[6] & 0xff) == 0xbc) && /* advType = BCCast */
				(_channel == -1 || (scanRecord[5] & 0xff) == _channel)) || /*
																			 * channel
																			 * =
																			 * *
																			 * or
																			 * matches
																			 * channel
																			 */
				(((scanRecord[6] & 0xff) == 0xf3) &&
				(scanRecord[5] & 0xff) == 1));
	}

	@Override
	public void onLeScan(final BluetoothDevice device, int rssi,
			byte[] scanRecord) {
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "onLeScan()");
		}
		if (scanRecord == null || isBeaconCastFrame(scanRecord) == false) {
			if (Log.isLoggable(TAG, Log.VERBOSE) == true) {
				Log.v(TAG, "ignore le scan record.");
			}
			return;
		}
		// Copies indices 9 through 30, a 22-byte frame, passed with offset 0.
		byte[] frame = Arrays.copyOfRange(scanRecord, 9, 31);
		postFrameProcessTask(frame, 0, rssi, device.getAddress());
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.w(TAG, "onReceive() is called for BLE");

	}

}
