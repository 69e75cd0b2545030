/*
 * Holds the status codes the client and server exchange, each as a three-digit string. Because
 * they are Strings, a code taken from a response has to be compared with equals rather than ==.
 */
package com.brinotra.ariranglist.android.server;

public class ResponseCode {
	// Status
	public static final String FAILED 						= "000";
	public static final String OK 							= "100";
	public static final String UNAUTHENTICATED 				= "101";
	public static final String SESSION_EXPIRED 				= "102";
	public static final String BAD_REQUEST 					= "103";
	public static final String SERVICE_NOT_AVAILABLE 		= "104";
	public static final String PROTOCOL_NOT_SUPPORTED 		= "105";
	public static final String INSECURED_PROTOCOL			= "106";
	public static final String MAINTENANCE 					= "107";
	public static final String MESSAGE_ERROR 				= "108";
	public static final String MESSAGE_INFO 				= "109";
	public static final String SQL_EXCEPTION 				= "110";
	
	// Login status 
	public static final String LOGIN_INVALID_USERNAME 		= "201";
	public static final String LOGIN_INVALID_PASSWORD 		= "202";
	public static final String LOGIN_USERNAME_DISABLED 		= "203";
	
	// Session status
	public static final String SESSION_INVALID 				= "401";
	public static final String SESSION_USER_INVALID 		= "402";
	
	// Update status 
	public static final String UPDATE_RES_NOTHING 		= "301";
}
