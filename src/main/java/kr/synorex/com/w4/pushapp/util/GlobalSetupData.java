/*
 * Keeps shared mutable settings in static fields: a fixed address-server URL plus server, login,
 * registration ID and notification flags, which are null, 0 or false until assigned.
 */
package kr.synorex.com.w4.pushapp.util;

public class GlobalSetupData {
	public static final String AddressServerUrl = "http://address-server.example:7091/w4_rda.xml";
	
	public static String ServerAddress;
	public static int	 ServerPort;
	public static String ID;
	public static String Password;
	
	public static String GCMRegID;
	
	public static boolean IsNotiMessage;
	public static boolean IsSound;
	public static boolean IsVibration;
}
