/*
 * Base for content bodies, holding the 8-byte ID field widths and a bounds-checked UTF-8 field
 * reader.
 */
package jp.co.valrino.cordova.beaconcast;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class BcContentBody {
	protected static final int _bc_img_len = 8;
	protected static final int _bc_link_len = 8;
	protected static final int _bc_video_len= 8;
	
	
	
	/**
	 * Decodes length bytes at pos as UTF-8, appends them to buf and returns pos + length; throws
	 * errMsg if fewer bytes remain.
	 */
	protected int readData(byte[] data, int pos, int length, StringBuilder buf, String errMsg)
			throws UnsupportedEncodingException, BcContentException {
		if (data.length - pos < length) {
			throw new BcContentException(errMsg);
		} else {
			buf.append(new String(Arrays.copyOfRange(data,  pos, pos+length), "UTF-8"));
			return pos + length;
		}
	} // readData
}
