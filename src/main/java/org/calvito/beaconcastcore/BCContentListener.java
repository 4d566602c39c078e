package org.calvito.beaconcastcore;

public interface BCContentListener {

    /**
     * froms carries the addresses of the devices that sent the fragments it was decoded from.
     */
    void onReceiveContent(byte[] data, int category, int cid, String[] froms);

    /**
     * Return value decides per fragment whether it is accepted.
     */
    boolean filterFragment(int category, int rssi, String from);
}
