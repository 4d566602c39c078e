/*
 * Reports BLE support only when the device has the BLE feature and Build.MANUFACTURER exactly
 * equals a listed name.
 */
package org.calvito.beaconcastcore;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class BCManager {

	private static String[] _supportedManufactures = {"samsung"};

	public static boolean isBleSupported(final Context context){
		if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){
			for(int i = 0; i < _supportedManufactures.length; i++){
				// equals is case-sensitive, so "Samsung" would not match.
				if(_supportedManufactures[i].equals(Build.MANUFACTURER)){
					return true;
				}
			}
		}
		return false;
	}

}
