package org.calvito.beaconcastcore;

public interface BCContentListener {

    /**
     * mac carries the addresses of the frames that made up the content.
     */
    void onReceiveContent(byte[] data, int dataLen, int interval_ms, String[] mac);

    /**
     * Return value decides per fragment whether it is accepted.
     */
    boolean filterFragment(int fragmentType, int fragmentIndex, String mac);
}
