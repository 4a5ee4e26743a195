/**
 * Looks up a preference by key and returns the given default when it is absent.
 */
public class rms {
  
  rms(){}

public String read( Preferences pre, String key, String value ){
    String str=pre.get(key);

  if (str==null) str=value;
    return str;

  }
}
