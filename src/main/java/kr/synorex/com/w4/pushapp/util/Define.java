/*
 * Collects shared constants for the push app: a log tag, preference keys and a request code for
 * registration, broadcast action names, fragment indices, setup-origin values and a delay value
 * used before the next step.
 */
package kr.synorex.com.w4.pushapp.util;

public class Define {
	public static final String LOGTAG = "w4.pushapp";
	
	//GCM Related
	public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	public static final String EXTRA_MESSAGE = "message";
	public static final String PROPERTY_REG_ID = "registration_id";
	public static final String PROPERTY_APP_VERSION = "appVersion";
	
	/**
	 * The three broadcast action names below start with the package name, so each is a distinct
	 * action string.
	 */
	public static final String BR_SHOW_PLAY_SERVICE_ERR_DIALOG = "kr.synorex.com.w4.pushapp.SHOW_PLAY_SERVICE_ERR_DIALOG";
	public static final String BR_FAIL_REG_GCM_ID = "kr.synorex.com.w4.pushapp.FAIL_REG_GCM_ID";
	public static final String BR_SUCCESS_REG_GCM_ID = "kr.synorex.com.w4.pushapp.SUCCESS_REG_GCM_ID";
	
	public static final int FRAGMENT_IDX_REGISTER = 0;
	public static final int FRAGMENT_IDX_SETUP = 1;
	public static final int FRAGMENT_IDX_INFO = 2;
	
	//intent extra setup values
	public static final int SETUP_FROM_REGISTER = 0;
	public static final int SETUP_FROM_SETUP = 1;
	
	//delay for next step
	public static final int INIT_NOTI_INFO_INTERVAL = 1000;
}
