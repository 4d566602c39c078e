/*
 * Raised for content bytes that cannot be decoded into a message.
 */
package jp.co.valrino.cordova.beaconcast;

public class BcContentException extends Exception {

	private static final long serialVersionUID = 2631458141215532502L;

	public BcContentException(String msg) {
		super(msg);
	}
}
