/*
 * Content type codes, taken from the low 4 bits of the byte after the 4-byte CUID; valueOf(int)
 * returns null for unmatched codes, which BcContent rejects.
 */
package jp.co.valrino.cordova.beaconcast;

public enum BcContentType {
  BcTypeBanner(0, "Banner"),
  BcTypeNews(1, "News"),
  BcTypeEmbedded(2, "Embedded");
  
  private final int _val;
  private final String _name;
  
  BcContentType(int x, String name) {
    _val = x;
    _name = name;
  }
  
  public int val() { return _val; }
  public String getName() { return _name; }
    
  public static BcContentType valueOf(int val) {
    for ( BcContentType t : BcContentType.values() ) {
      if ( t.val() == val ) {
        return t;
      }
    }
    return null;
  } // valueOf
  
}
