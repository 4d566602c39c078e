/*
 * Drives Wi-Fi scanning for the receiver state machine inherited from BCReceiver. The start, scan
 * and continue hooks make sure scans can run, either through scan-always mode or by turning Wi-Fi
 * on, and then request a scan. Each scan-results broadcast is filtered by BSSID prefix, and the
 * SSID bytes of each match go to processRecvFragment with the signal level and BSSID. While the
 * state is SCAN, each results broadcast starts the next scan, so scanning continues as a loop
 * driven by broadcasts.
 */
package org.calvito.bcservice.wifi;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;

import org.calvito.bcservice.BCReceiver;

public class BCWifiReceiver extends BCReceiver {

	public static final int POWER_LOCK_MODE = 1;
	public static final int WIFI_LOCK_MODE = 3;

	private Context _context;
	private WifiManager  _wlanMgr;
	private int _deepSleepIntervalInSecond;
	private boolean _disableWifiWhenExitScan;

	public BCWifiReceiver(Context context, Looper looper, Looper processLooper) {

		super(context, looper, processLooper, "wifi_cc.db");

		// デバッグ用のタグを設定
		TAG = "BCWifiReceiver";

		// コンテキストの保存
		_context = context;

		// タイマーの設定
		scanInterval = 5000L;
		idleInterval = 5000L;
		sleepInterval = 5000L;

		// 3 minutes is 180000 ms and 4 hours is 14400000 ms; both are measured from start.
		enterIdlePeriod = 3 * 60 * 1000L; // 3 Minuites from Start
		enterSleepPeriod = 4 * 60 * 60 * 1000L; // 4 Hours from Start

		// Wi-Fiマネージャーを取得
		this._deepSleepIntervalInSecond = 15 * 60;
		// Registration happens in the constructor, so scan results reach onReceive from creation
		// on; onReceive drops them while state() is STOP.
		_wlanMgr = (WifiManager) _context.getSystemService(Context.WIFI_SERVICE);

		// Broadcase ItentFilterを登録
		_context.registerReceiver(this, new IntentFilter(
				WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
	}

	private void lockWifi(){
		// Reset on every call, so the flag only shows whether the latest call turned Wi-Fi on.
		this._disableWifiWhenExitScan = false;
		// isScanAlwaysAvailable exists only from API 18, hence the SDK check before it; when
		// scan-always is on, scans run with Wi-Fi off, so Wi-Fi is left as it is.
		if (Build.VERSION.SDK_INT >= 18 && _wlanMgr.isScanAlwaysAvailable()){
			// スキャン常時有効
			Log.v(TAG, "SCAN ALWAYS available is ON");

		}else if (_wlanMgr.isWifiEnabled() == false) {
			// Wi-Fiが無効であれば、Wi-Fiを有効にする
			Log.v(TAG, "WIFI OFF -> ON");
			this._disableWifiWhenExitScan = true;
			_wlanMgr.setWifiEnabled(true);
		}

	}
	private void unlockWifi(boolean enterToIdleOrSleep){
	}

	@Override
	protected boolean onStart() {

		// Scanning must be possible before startScan; its boolean result becomes the hook's
		// result.
		this.lockWifi();

		// 受信を開始
		return this._wlanMgr.startScan();
	}

	@Override
	protected boolean onStop() {

		this.unlockWifi(true);
		return true;
	}

	@Override
	protected boolean onEnterSleep() {

		this.unlockWifi(true);

		return true;
	}

	@Override
	protected void onDidEnteredSleep() {
	}

	@Override
	protected boolean onEnterIdle() {
		this.unlockWifi(false);

		return true;
	}

	@Override
	protected boolean onContinueScan() {

		this.lockWifi();

		// 受信を開始
		return this._wlanMgr.startScan();
	}

	@Override
	protected boolean onEnterScan() {

		this.lockWifi();
		// 受信を開始
		return this._wlanMgr.startScan();
	}

	private boolean isBeaconCastFrame(ScanResult sr) {
		// Only all-lowercase or all-uppercase forms of the prefix match; a mixed-case BSSID is
		// treated as a non-matching frame.
		if (!sr.BSSID.startsWith("ec:2c:49:10")
				&& !sr.BSSID.startsWith("EC:2C:49:10")) {
			return false; // not beacon cast frame
		}
		return true;
	}

	@Override
	public void onReceive(Context c, Intent intent) {

		// STOP ignores results; other broadcasts are ignored too.
		if (state() == STOP) {
			return;
		} else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
			// Beaconcastのフレームを取得
			List<ScanResult> scanResults = this._wlanMgr.getScanResults();
			for (ScanResult sr : scanResults) {
				if (this.isBeaconCastFrame(sr) == true) {
					// Fragmentの処理を行う
					if (Log.isLoggable(this.TAG, Log.DEBUG)) {
						Log.d(this.TAG, "BSSID=" + sr.BSSID + " SSID="
								+ sr.SSID);
					}
					// getBytes uses the platform default charset, and the resulting bytes are the
					// fragment payload; sr.level is the received signal strength.
					byte[] buf = sr.SSID.getBytes();
					processRecvFragment(buf, 1, sr.level, sr.BSSID);
				} else {
					if (Log.isLoggable(this.TAG, Log.DEBUG)) {
						try {
							String ssid = new String(sr.SSID.getBytes(),
									"UTF-8");
							Log.v(TAG, "NON-BC Beacon : SSID "
									+ ssid);
						} catch (UnsupportedEncodingException e) {
							Log.v(TAG, "NON-BC Beacon : BSSID " + sr.BSSID);
							e.printStackTrace();
						}
					}
				}
			}
			/* 次のスキャンを開始します */
			if (state() == SCAN) {

				// Other states that are not STOP still process results but do not start the next
				// scan.
				this._wlanMgr.startScan();
			}
		}
	}
}
