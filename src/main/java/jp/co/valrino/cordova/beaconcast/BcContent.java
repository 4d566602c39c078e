package jp.co.valrino.cordova.beaconcast;

import android.util.Log;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BcContent
 * 
 * Parses received BeaconCast data: a header (CUID, version, content type)
 * followed by a body interpreted according to the content type.
 *
 */
public class BcContent
  implements BcPluginReceiveResultFormatter {
	private static final String _LTag = "BcContent";

	private static final int _bc_header_len = 5;
	private static final int _bc_cuid_len = 4;
	
	private String _cid;
	private int _category;
	private String _cuid;
	private int _cuidVer;
	private BcContentType _ctype;
	
	// Varied by Contents type
	private BcPluginReceiveResultFormatter _body;
	
	/**
	 * Header is 5 bytes: a 4-byte CUID, then one byte with the version in the upper nibble and the
	 * content type in the lower nibble; the body is everything after it.
	 */
	public BcContent(int cid, int category, byte[] data) throws BcContentException {
		int pos = 0;
		StringBuilder s = new StringBuilder();
		_cid = Integer.toString(cid);
		_category = category;
		
		// section: header
		if (data.length < _bc_header_len) {
			throw new BcContentException("BC Header is too short");
		}
		// Each CUID byte becomes two lowercase hex digits, e.g. bytes 0x0A 0xFF 0x00 0x12 give
		// "0aff0012".
		for ( byte b : Arrays.copyOf(data, _bc_cuid_len) ) {
			s.append(Character.forDigit((b & 0xFF) >> 4 & 0x0f, 16));
			s.append(Character.forDigit(b & 0xFF & 0x0f, 16));
		}
		_cuid = new String(s);
		pos += _bc_cuid_len;
		_cuidVer = ( data[pos] & 0xFF ) >> 4;
		// Lower nibble 3..15 has no content type and is rejected here.
		_ctype = BcContentType.valueOf(data[pos] & 0x0f);
		if (_ctype == null) {
			throw new BcContentException("Failed to read Content Type from Header.");
		}
		
		Log.d(_LTag, "(CUID, VER, Content Type):(" + _cuid+","+_cuidVer+","+_ctype.getName() +")");
		pos += 1;
		
		// section: body
		switch (_ctype) {
		case BcTypeBanner:
			_body = new BcBannerContent(Arrays.copyOfRange(data, pos, data.length));
			break;
		case BcTypeNews:
			_body = new BcNewsContent(Arrays.copyOfRange(data, pos, data.length));
			break;
		case BcTypeEmbedded:
			// not implemented yet
			throw new BcContentException("embedded type isn't implemented yet"); 
		default:
			throw new BcContentException("Unknown contents type");
		} // switch _ctype
	}

	@Override
	public JSONObject formatResults(JSONObject results) throws JSONException {
		// set header attributes
		// cid attribute
		results.put("cid", _cid);
		// category attribute
		results.put("category", _category);
		// cuid attribute
		results.put("cuid", _cuid);
		// cuid version attribute
		results.put("cuidVer", _cuidVer);
		// ctype attribute
		results.put("ctype", _ctype.val());
		// remain data
		return _body.formatResults(results);
	} // formatResults
	
}
