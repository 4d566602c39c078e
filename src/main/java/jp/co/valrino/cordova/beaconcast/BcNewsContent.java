/*
 * Decodes the body of a news message that BcContent passes on after its 5-byte header, and exposes
 * it as JSON. A 2-byte header carries three presence flags, a 2-bit link type and a 6-bit title
 * length. The constructor then reads the optional 8-byte thumbnail, image, video and link IDs, the
 * title and the body in that order, advancing pos with each readData call. A short field or a bad
 * header value raises BcContentException, and formatResults writes every decoded field into the
 * shared result.
 */
package jp.co.valrino.cordova.beaconcast;

import android.util.Log;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class BcNewsContent
  extends BcContentBody
  implements BcPluginReceiveResultFormatter
{
  private static final String _LTag = "BcNews";

  private static final int _bc_news_header_len = 2;
  private static final int _bc_max_title_len = 63;
  private static final int _bc_thumbnail_len = 8;

  private boolean _hasThumbnail;
  private boolean _hasImg;
  private boolean _hasVideo;
  private BcLinkType _linkType;
  private String _thumbnailId;
  private String _imgId;
  private String _videoId;
  private String _linkId;
  private int _titleLen;
  private String _title;
  private String _body;
  
  /**
   * Field order matters: each section starts where the previous readData left pos, so an absent
   * optional field shifts everything after it forward.
   */
  public BcNewsContent(byte[] data) throws BcContentException {
    // Interpret binary data
    int pos = 0;
    
    // News Header (16bit)
    if (data.length < _bc_news_header_len) {
      throw new BcContentException("News header length too short:" + data.length + " bytes");
    }
    // Byte 0 bits, high to low, are thumbnail, image, video, two link-type bits and three
    // title-length bits; e.g. 0xC9 gives thumbnail and image present, no video, and link type
    // (0xC9 >> 3) & 3 = 1, Internal.
    _hasThumbnail = ((data[pos] & 0xFF) >> 7) == 0x01;
    _hasImg = (((data[pos] & 0xFF) >> 6) & 0x01) == 0x01;
    _hasVideo = (((data[pos] & 0xFF) >> 5) & 0x01 ) == 0x01;
    _linkType = BcLinkType.valueOf((data[pos] & 0xFF) >> 3 & 0x03);
    if (_linkType == null) {
      throw new BcContentException("Invalid News link type:" + ((data[pos] & 0xFF) >> 3 & 0x03));
    }
    Log.d(_LTag, "News link type is " + _linkType.name());
    // Title length is 6 bits: the low 3 bits of byte 0 followed by the top 3 bits of byte 1, e.g.
    // 0x05 then 0x40 gives 5<<3 | 2 = 42; the low 5 bits of byte 1 are ignored.
    _titleLen = ((data[pos] & 0xFF ) & 0x07) << 3 | (data[pos+1] & 0xFF ) >> 5;
    pos = _bc_news_header_len;
    
    // News thumbnail
    if (_hasThumbnail) {
      Log.d(_LTag, "News has thumbnail");
      try {
    	  StringBuilder s = new StringBuilder();
    	  pos = readData(data, pos, _bc_thumbnail_len, s, "Failed to read News thumbnail ID. Not enough field");
    	  _thumbnailId = new String(s);
      } catch (UnsupportedEncodingException e) {
    	  throw new BcContentException("Failed to read News thumbnail ID. Unspported encoding");
      }
    } else {
      // Absent media IDs become empty strings so their JSON keys are still written; only the link
      // ID is left null.
      _thumbnailId = "";
    }
    
    // News image
    if (_hasImg) {
      Log.d(_LTag, "News has img");
      try {
          StringBuilder s = new StringBuilder();
          pos = readData(data, pos, _bc_img_len, s, "Failed to read News image ID. Not enough field");
          _imgId = new String(s);
      } catch (UnsupportedEncodingException e) {
    	  throw new BcContentException("Failed to read News image ID. Unsupported encoding");
      }
    } else {
      _imgId = "";
    }
    
    // News video
    if (_hasVideo) {
      Log.d(_LTag, "News has img");
      try {
          StringBuilder s = new StringBuilder();
          pos = readData(data, pos, _bc_video_len, s, "Failed to read News video ID. Not enough field");
          _videoId = new String(s);
      } catch (UnsupportedEncodingException e) {
    	  throw new BcContentException("Failed to read News video ID. Unsupported encoding");
      }
    } else {
      _videoId = "";
    }
    
    // News link ID
    if (_linkType == BcLinkType.BcLinkInternal || _linkType == BcLinkType.BcLinkExternal) {
      try {
    	  StringBuilder s = new StringBuilder();
    	  pos = readData(data, pos, _bc_link_len, s, "Failed to read News link ID, Not enough field");
    	  _linkId = new String(s);
      } catch (UnsupportedEncodingException e) {
    	  throw new BcContentException("Failed to read News link ID. Unsupported encoding");
      }
    }
    
    // News title
    Log.d(_LTag, "News title length :" + _titleLen);
    
    // 6 bits allow at most 63, so the title is 1..63 bytes.
    if (_titleLen > _bc_max_title_len) {
      throw new BcContentException("News title length overflow :" + _titleLen + " bytes");
    }
    if (_titleLen <= 0) {
      throw new BcContentException("News title length zero or negative");
    }
    try {
    	StringBuilder s = new StringBuilder();
    	// readData rejects a declared title length longer than the bytes left, e.g. length 42 with
    	// only 30 bytes remaining.
    	pos = readData(data, pos, _titleLen, s, "Failed to read News title. Not enough feild");
    	_title = new String(s);
    } catch (UnsupportedEncodingException e) {
    	throw new BcContentException("Failed to read News title. Unsupported encoding");
    }
    
    // News body
    try {
    	StringBuilder s = new StringBuilder();
    	// The body is whatever follows the title, so this read never runs short and an empty body
    	// is allowed.
    	pos = readData(data, pos, data.length-pos, s, "News body don't have enough space");
    	_body = new String(s);
    } catch (UnsupportedEncodingException e) {
    	throw new BcContentException("Failed to read News body. Unsupported encoding");
    }
  } // Constructor

  /**
   * Keys match the banner format where they overlap (linkType, imgId, linkId, title), and linkType
   * is written as its numeric code.
   */
  @Override
  public JSONObject formatResults(JSONObject results) throws JSONException {
    // attribute: hasThumbnail
    results.put("hasThumbnail", _hasThumbnail);
    // attribute: hasImg
    results.put("hasImg", _hasImg);
    // attribute: hasVideo
    results.put("hasVideo", _hasVideo);
    // attribute: linkType
    results.put("linkType", _linkType.val());
    // attribute: thumbnailId
    results.put("thumbnailId", _thumbnailId);
    // attribute: imgId
    results.put("imgId", _imgId);
    // attribute: videoId
    results.put("videoId", _videoId);
    // attribute: linkId
    results.put("linkId", _linkId);
    // attribute: title
    results.put("title", _title);
    // attribute: body
    results.put("body", _body);
    return results;
  }
}
