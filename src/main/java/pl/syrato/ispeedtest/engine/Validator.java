/*
 * Null and type checks that Server uses to decide when a field needs a default, plus a fallback
 * Server built from only a scheme and a domain.
 */
package pl.syrato.ispeedtest.engine;

import java.util.List;

public class Validator {

    public static final Server defaultServer = new Server( new Server.ServerInfo(){ {
        scheme = "http";                        
        domain = "www.broadbandspeedchecker.co.uk";
    }});
    
	public static boolean isPresent(Object obj) {
		return obj != null;
	}
   
	/**
	 * A non-String object, even one holding text, counts as empty.
	 */
	public static boolean isNonEmptyString(Object obj) {
		return isPresent(obj) && obj instanceof String && !obj.equals("");
	}
	
    public static boolean isNumber(Object obj) {
        return isPresent(obj) && obj instanceof Number;
    }
    
    public static boolean isNonEmptyList(Object obj) {
        return isPresent(obj) && obj instanceof List<?> && ((List<?>) obj).size() >= 1;
    }
}
