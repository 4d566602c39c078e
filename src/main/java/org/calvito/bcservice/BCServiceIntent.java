/*
 * Helpers for the two broadcast Intent forms. NEW_CONTENT_INTERNAL carries only a cuid string.
 * NEW_CONTENT carries cid, category and the content bytes, the bytes stored under the extra key
 * "data".
 */
package org.calvito.bcservice;

import android.content.Intent;

public class BCServiceIntent {
	
	public final static String NEW_CONTENT = "org.calvito.bcservice.NEW_CONTENT";
	public final static String NEW_CONTENT_INTERNAL = "org.calvito.bcservice.NEW_CONTENT_INT";
	public final static String EXTRA_CID = "cid";
	public final static String EXTRA_CUID = "cuid";
	public final static String EXTRA_CATEGORY = "category";
	public final static String EXTRA_CONTENT_DATE = "data";
	
	public static void setNewContentInternal(Intent intent, String cuid) {
		intent.setAction(NEW_CONTENT_INTERNAL);
		intent.putExtra(EXTRA_CUID, cuid);
	}
	
	public static String getCuidFromNewContentInternal(Intent intent) {
		return intent.getStringExtra(EXTRA_CUID);
	}
	
	public static void setBCContentToIntent(
			Intent intent,
			byte[] data,
			int category,
			int cid) {
		intent.setAction(NEW_CONTENT);
		intent.putExtra(EXTRA_CID, cid);
		intent.putExtra(EXTRA_CATEGORY, category);
		intent.putExtra(EXTRA_CONTENT_DATE, data);
		
		return;
	}
}
