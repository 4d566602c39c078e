/*
 * Link kinds, stored as 2-bit codes in banner and news headers.
 */
package jp.co.valrino.cordova.beaconcast;

public enum BcLinkType {
  BcLinkNone(0x00, "NONE"), 
  BcLinkInternal(0x01, "Internal"), 
  BcLinkExternal(0x02, "External"), 
  BcLinkReserve(0x03, "Reserve");
  private final int _val;
  private final String _name;
  
  BcLinkType(int v, String name) {
    this._val = v;
    this._name = name;
  }
  
  public int val() { return _val; }
  public String getName() { return _name; }
  
  /**
   * Overloads the built-in valueOf(String) by matching the numeric code, and returns null when no
   * constant has it.
   */
  public static BcLinkType valueOf(int val) {
    for ( BcLinkType t : BcLinkType.values() ) {
      if (t.val() == val) {
        return t;
      }
    }
    return null;
  } // valueOf()
}
