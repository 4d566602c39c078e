/*
 * Decodes the body of a banner message, the bytes BcContent passes on after its 5-byte header, and
 * exposes the result as JSON. The constructor reads fields in a fixed order, and each readData
 * call returns the position after its field. The order is a 1-byte header holding the link type,
 * an 8-byte image ID, an 8-byte link ID only when the link type is not none, then the title.
 * formatResults copies the decoded fields into the shared result object.
 */
package jp.co.valrino.cordova.beaconcast;

import android.util.Log;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class BcBannerContent
  extends BcContentBody
  implements BcPluginReceiveResultFormatter
{private static final String _LTag = "BcBanner";
private static final int _bc_banner_header_len = 1;

  private BcLinkType _linkType;
  private String _imgId;
  private String _linkId;
  private String _title;
  
  
  public BcBannerContent(byte[] data) throws BcContentException {
    // Interpret binary data
    int pos = 0;
    // section: header
    ////// Get banner link type (upper 2 bits)
    if (data.length < _bc_banner_header_len) {
      throw new BcContentException("Banner header too short:" + data.length);
    }
    // Masking before the shift keeps a negative byte from sign-extending: byte 0x80 gives 2
    // (External) here, while 0x80 >> 6 on the raw byte would be -2.
    _linkType = BcLinkType.valueOf(( data[pos] & 0xFF ) >> 6);
    if (_linkType == null) {
      throw new BcContentException("Invalid banner link type:" + (data[pos] >> 6));
    }
    Log.d(_LTag, "Banner link type:" + _linkType.getName());
    pos += _bc_banner_header_len;
    
    // section: banner image
    try {
    	StringBuilder s = new StringBuilder();
    	pos = readData(data, pos, _bc_img_len, s, "Banner content's img not found");
    	_imgId = new String(s);
    	Log.d(_LTag, "Banner Img ID:" + _imgId);
    } catch (UnsupportedEncodingException e) {
    	throw new BcContentException("Failed to read banner img. Unsupported encoding");
    }
    
    // section: banner link
    if (_linkType!=BcLinkType.BcLinkNone) {
      try {
          StringBuilder s = new StringBuilder();
	      pos = readData(data, pos, _bc_link_len, s, "Banner link ID not found");
	      _linkId = new String(s);
	      Log.d(_LTag, "Banner link ID:" + _linkId);
      } catch (UnsupportedEncodingException e) {
    	  throw new BcContentException("Failed to read banner link. Unsupported encoding.");
      }
    }
    // section: banner title
    try {
    	StringBuilder s = new StringBuilder();
    	// The title takes every remaining byte, so this read cannot run short and an empty title
    	// is accepted.
    	pos = readData(data, pos, data.length-pos, s, "Banner title not found");
    	_title = new String(s);
    	Log.d(_LTag, "Banner title:" + _title);
    } catch (UnsupportedEncodingException e) {
    	throw new BcContentException("Failed to read banner link. Unsupported encoding.");
    }
  }

  /**
   * For link type none _linkId is null, and org.json's put with a null value leaves the linkId key
   * out.
   */
  @Override
  public JSONObject formatResults(JSONObject results) throws JSONException {
    // attribute: linkType
    results.put("linkType", _linkType.val());
    // attribute: imgId
    results.put("imgId", _imgId);
    // attribute: linkId
    results.put("linkId", _linkId);
    // attribute: title
    results.put("title", _title);
    return results;
  }

}
