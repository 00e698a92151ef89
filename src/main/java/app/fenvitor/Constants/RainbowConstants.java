package app.fenvitor.Constants;

/**
 * Constatnt class to contain all the contants which are use and helping us
 * an in appropriate place in application.
 */
public class RainbowConstants {

	/**
	 * Not final and starts empty, so its value is whatever some code last assigned to it.
	 */
	public static String BASE_URL = "" ;
	
	public final static String SERVER_IP = "serverIp" ;

	public final static String SERVER_USERNAME = "serverusername";

	public final static String SERVER_PASSWORD = "serverpassword";

	public final static String SERVER_RESPONSE = "serverResponserbForest";

	public static final String AUTH_TOKEN = "authtoken";

	public static final String UDID_PREFRENCE = "udid_preference" ;
	
	public static final String UDID = "udid";

	public static final String TIMESTAMP = "timestamp";

	public static final String VPN_CONNECTED = "vpnconnected";

	public static final String ACTIVE_USER = "activeUser";
	
	/**
	 * Name and value differ: REAL_EXPIRY_TIME holds "realExpiryDate", so search for the field, not
	 * the text.
	 */
	public static final String REAL_EXPIRY_TIME = "realExpiryDate" ;	
	
	public static final String EXPIRY_DATE = "expiryDate" ;
	
	public static final String ACTIVATION_DATE = "activationDate" ;
}
