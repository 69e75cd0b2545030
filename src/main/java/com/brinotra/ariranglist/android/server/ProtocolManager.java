/*
 * Builds, serializes and exchanges XML protocol messages with a remote gate over HTTP POST. The
 * static helpers lazily call initialize, which registers the model classes with XMLSerializer, and
 * serialize converts XML text to a Protocol and back. Each do* method puts one request object into
 * a fresh Protocol, posts its XML to SERVER_URL through postData and parses the reply. Any failure
 * in a do* method makes it return null. The other helpers classify a Protocol, map its response
 * code to user text, and take the newest update vol out of stored update XML.
 */
package com.brinotra.ariranglist.android.server;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import com.garvitix.android.utils.XMLSerializer;
import com.brinotra.ariranglist.android.R;
import com.brinotra.ariranglist.android.model.Protocol;
import com.brinotra.ariranglist.android.model.ProtocolLikeSongs;
import com.brinotra.ariranglist.android.model.ProtocolLogin;
import com.brinotra.ariranglist.android.model.ProtocolRegister;
import com.brinotra.ariranglist.android.model.ProtocolUpdate;
import com.brinotra.ariranglist.android.model.ProtocolUpdateVol;
import com.brinotra.ariranglist.android.util.Utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ProtocolManager {
	private static final String TAG = ProtocolManager.class.getSimpleName();
	/**
	 * Ensures initialize runs its setup only once per process. Each serialize and create helper
	 * checks this flag first, so callers do not need to call initialize themselves.
	 */
	private static boolean bIsInitialized = false;
	/**
	 * Every do* request goes to this endpoint. The field is public and not final, so assigning it
	 * changes the target of all later calls.
	 */
	public static String SERVER_URL = "https://gate.example:8080/tvarirang/client-gate";
	
	public static void initialize() {
		if (bIsInitialized) {
			return;
		}
		
		Log.i(TAG, "initialize");
		
		// XMLSerializer is set up first, and then each model class that can appear in a message is
		// registered. Without this, XML elements would not map to these classes during serialize.
		XMLSerializer.initialize();
		XMLSerializer.configureAliases(Protocol.class);		
		XMLSerializer.configureAliases(ProtocolLogin.class);
		XMLSerializer.configureAliases(ProtocolLikeSongs.class);
		XMLSerializer.configureAliases(ProtocolRegister.class);
		XMLSerializer.configureAliases(ProtocolUpdate.class);
		XMLSerializer.configureAliases(ProtocolUpdateVol.class);

		// allow network access on the calling (main) thread
		if (Build.VERSION.SDK_INT > 9) {
			// permitAll turns off every StrictMode check for the calling thread. This is what lets
			// postData run a blocking network request on that thread on newer API levels.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		
		// The flag is set only after every step above has finished. If a step throws, the flag
		// stays false and the next helper call repeats the whole setup.
		bIsInitialized = true;
	}
	
	public static boolean looksLikeProtocol(String rawData) {
		
		if (rawData == null || rawData.length() == 0) {
			return false;
		}
		
		// Only an all-lowercase or all-uppercase opening tag is matched, so a mixed-case tag such
		// as <Protocol returns false. Nothing is parsed; this only searches the text.
		return (rawData.indexOf("<protocol") != -1 || rawData.indexOf("<PROTOCOL") != -1);
	}
	
	/**
	 * Primary function for serializes raw protocol data into object
	 */
	public static Protocol serialize(String rawData) throws Exception {
		
		if (!bIsInitialized) {
			initialize();
		}
		
		// Null or empty input returns null instead of throwing. Malformed XML still throws from
		// XMLSerializer.
		if (rawData == null || rawData.equalsIgnoreCase("")) {
			return null;
		}
		
		// The cast throws ClassCastException if the root element maps to one of the other
		// registered classes.
		return (Protocol)XMLSerializer.serialize(rawData); 
	}
	
	public static String serialize(Protocol rawObject) throws Exception {
		
		if (!bIsInitialized) {
			initialize();
		}
		
		if (rawObject==null) {
			return null;
		}
		
		return XMLSerializer.serialize(rawObject); 
	}
	
	public static String safeSerialize(Protocol rawObject) {
		
		if (!bIsInitialized) {
			initialize();
		}
		
		if (rawObject==null) {
			return null;
		}
		
		String xml = null;
		try {
			// The exception is logged and swallowed, so a null result means either a null input or
			// a failed serialization.
			xml = XMLSerializer.safeSerialize(rawObject); 
		} catch (Exception ex) {
			Log.e(TAG, "[ProtocolManager.safeSerialize]Failed to serialize Protocol to XML data with exception "+ex.getMessage());
		}
		
		return xml; 
	}
	
	public static String createUnauthenticatedResponse() {
		if (!bIsInitialized) {
			initialize();
		}
		
		Protocol aProtocol = ProtocolManager.createProtocolObject();
		aProtocol.responseCode = ResponseCode.UNAUTHENTICATED;
		return ProtocolManager.safeSerialize(aProtocol);
	}
	
	public static Protocol createdNotsupportedProtocol(){
		if (!bIsInitialized) {
			initialize();
		}
		Protocol aProtocol = createProtocolObject();
		aProtocol.responseCode = ResponseCode.PROTOCOL_NOT_SUPPORTED;
		return aProtocol;
	}
	
	public static String createInvalidProtocolResponse() {
		if (!bIsInitialized) {
			initialize();
		}
		
		return safeSerialize(createInvalidProtocol());
	}
	
	public static Protocol createInvalidProtocol() {
		if (!bIsInitialized) {
			initialize();
		}
		
		Protocol aProtocol = ProtocolManager.createProtocolObject();
		aProtocol.responseCode = ResponseCode.BAD_REQUEST;
		return aProtocol;
	}
	
	public static String createDefaultProtocolResponse() {
		if (!bIsInitialized) {
			initialize();
		}
		
		Protocol aProtocol = ProtocolManager.createProtocolObject();
		return ProtocolManager.safeSerialize(aProtocol);
	}
	
	/**
	 * Function will be used to create new protocol object to send/reply by the system
	 */
	public static Protocol createProtocolObject() {
		
		// Every message created here starts with encoding utf-8 and version 1.0. The do* methods
		// below set these fields themselves, writing UTF-8 in upper case.
		return new Protocol("utf-8", "1.0");
	}
	
	/**
	 * Function will be used to create new protocol object to send/reply by the system with responseCode preset.
	 */
	public static Protocol createProtocolObject(String responseCode) {
		
		Protocol newProtocol = createProtocolObject();
		newProtocol.responseCode = responseCode;
		return newProtocol;
	}
	
	/**
	 * Returns TYPE_PROTOCOL_LOGIN for a login protocol, TYPE_PROTOCOL_UNKNOWN otherwise.
	 */
	public static int getProtocolType(Protocol inProtocol) {
		
		// Only loginObj is checked, so register, update and like-song requests all count as
		// unknown. A null inProtocol throws NullPointerException.
		if (inProtocol.loginObj != null) {
			return Protocol.TYPE_PROTOCOL_LOGIN;
		}
		
		return Protocol.TYPE_PROTOCOL_UNKNOWN;
	}
	
	public static String getProtocolName(Protocol inProtocol) {
		
		int protocolType = getProtocolType(inProtocol);
		
		if (protocolType == Protocol.TYPE_PROTOCOL_LOGIN) {
			return "TYPE_PROTOCOL_LOGIN";
		}
		
		return "TYPE_PROTOCOL_UNKNOWN";
	}
	
	/**
	 * All request protocols will require a valid session except login protocol
	 */
	public static boolean isSessionRequired(Protocol inProtocol) {
		
		// Because of this, a register request is also treated as needing a session.
		return getProtocolType(inProtocol) != Protocol.TYPE_PROTOCOL_LOGIN;		
	}
	
	public static String postData(String rawData, String url) throws Exception {
		
		// Create a new HttpClient and Post Header
		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		// The default value is zero, that means the timeout is not used.
		int timeoutConnection = 60000;
		// Both limits are 60000 ms. Connecting can take up to 60 s, and each read after that can
		// wait up to another 60 s.
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT) 
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 60000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpPost httppost = new HttpPost(url);					
		httppost.addHeader("Content-Type", "text/xml;charset=UTF-8");
		httppost.addHeader("TVAUTH-USER", "YOUR_AUTH_USER");
		httppost.addHeader("TVAUTH-PASS", "YOUR_AUTH_PASS");
		

		// Request parameters and other properties.			
		BasicHttpEntity ent = new BasicHttpEntity();
		// The content length comes from the same getBytes() conversion as the stream, so the
		// declared length matches the bytes sent. A null rawData, which a failed safeSerialize can
		// produce, throws NullPointerException here, and the do* callers catch it.
		InputStream inStream = new ByteArrayInputStream(rawData.getBytes());
		ent.setContentLength(rawData.getBytes().length);
		ent.setContent(inStream);					
		httppost.setEntity(ent);

		// Execute and get the response.
		HttpResponse response = httpclient.execute(httppost);	 

		// Setup "Reader" to read from "HTTPResponse"
		BufferedReader in = new BufferedReader
				(new InputStreamReader(response.getEntity().getContent()));
		StringBuffer sb = new StringBuffer("");
		String line = "";
		String NL = System.getProperty("line.separator");				
		// Each line, including the last one, is followed by the platform line separator, so any
		// line endings in the body are replaced by that separator. An empty body gives an empty
		// string.
		while ((line = in.readLine()) != null) {
			sb.append(line + NL);
		}

		in.close();
		// Every call builds its own client, and shutting down its connection manager releases that
		// client's connections once the body has been read.
		httpclient.getConnectionManager().shutdown();
		return sb.toString();
	}
	
	public static String postData(Protocol rawData, String url) throws Exception {
		String xmlData = ProtocolManager.safeSerialize(rawData);		
		return postData(xmlData, url);
	}
	
	/**
	 * Sends a login request and parses the reply. Any network or parse exception is printed and
	 * null is returned, so callers must treat null as a server error, as getResponseString does.
	 */
	public static Protocol doLogin(String loginName, String userPassword) {
			Protocol protocol = new Protocol();
			protocol.version = "1.0";
			protocol.encoding = "UTF-8";
			ProtocolLogin loginObj = new ProtocolLogin();
			loginObj.loginName = loginName;
			loginObj.userPassword = userPassword;
			protocol.loginObj = loginObj;
			
			// xmlData stays empty when postData throws, so the log then shows an empty response.
			String xmlData = "";
			Protocol res = null;
			try {
				xmlData = ProtocolManager.postData(protocol, ProtocolManager.SERVER_URL);
				res = ProtocolManager.serialize(xmlData);
			} catch (Exception e) {
				e.printStackTrace();
			}					
			
			if(res!=null){
				Log.i(TAG, "Res: "+xmlData+"  Code:"+res.responseCode);
			}else{
				Log.i(TAG, "Res: "+xmlData);
			}
			
			return res;
	}
	
	/**
	 * Follows the same flow as doLogin with a register payload, and returns null on any failure.
	 */
	public static Protocol doRegister(String loginName, String userPassword,String userName,String sex,String birthday) {
		Protocol protocol = new Protocol();
		protocol.version = "1.0";
		protocol.encoding = "UTF-8";
		ProtocolRegister registerObj = new ProtocolRegister();
		registerObj.loginName = loginName;
		registerObj.userPassword = userPassword;
		registerObj.userName = userName;
		registerObj.sex = sex;
		registerObj.birthday = birthday;
		protocol.registerObj = registerObj;
		
		String xmlData = "";
		Protocol res = null;
		try {
			xmlData = ProtocolManager.postData(protocol, ProtocolManager.SERVER_URL);
			res = ProtocolManager.serialize(xmlData);
		} catch (Exception e) {
			e.printStackTrace();
		}					
		
		if(res!=null){
			Log.i(TAG, "Res: "+xmlData+"  Code:"+res.responseCode);
		}else{
			Log.i(TAG, "Res: "+xmlData);
		}
		
		return res;
}
	public static Protocol doUpdate(Activity ac,String lastUpdateDate) {
		Protocol protocol = new Protocol();
		protocol.version = "1.0";
		protocol.encoding = "UTF-8";
		// appID joins two values from Utils with a dot. The Activity is used only to get these two
		// values.
		protocol.appID = Utils.getUniqueApp(ac)+"."+Utils.createUID(ac);
		ProtocolUpdate updateObj = new ProtocolUpdate();
		updateObj.lastUpdateDate = lastUpdateDate;
		protocol.updateObj = updateObj;
		
		String xmlData = "";
		Protocol res = null;
		try {
			xmlData = ProtocolManager.postData(protocol, ProtocolManager.SERVER_URL);
			res = ProtocolManager.serialize(xmlData);
		} catch (Exception e) {
			e.printStackTrace();
		}					
		
		if(res!=null){
			Log.i(TAG, "Res: "+xmlData+"  Code:"+res.responseCode);
		}else{
			Log.i(TAG, "Res: "+xmlData);
		}
		
		return res;
	}
	/**
	 * Sends the given codeList for the user as a like-songs request, with the same null-on-failure
	 * flow as doLogin.
	 */
	public static Protocol doSaveLikeSong(String loginName, String codeList) {
		Protocol protocol = new Protocol();
		protocol.version = "1.0";
		protocol.encoding = "UTF-8";
		ProtocolLikeSongs likeSongsObj = new ProtocolLikeSongs();
		likeSongsObj.loginName = loginName;
		likeSongsObj.codeList = codeList;
		protocol.likeSongsObj = likeSongsObj;
		
		String xmlData = "";
		Protocol res = null;
		try {
			xmlData = ProtocolManager.postData(protocol, ProtocolManager.SERVER_URL);
			res = ProtocolManager.serialize(xmlData);
		} catch (Exception e) {
			e.printStackTrace();
		}					
		
		if(res!=null){
			Log.i(TAG, "Res: "+xmlData+"  Code:"+res.responseCode);
		}else{
			Log.i(TAG, "Res: "+xmlData);
		}
		
		return res;
	}
	public static Protocol doGetLikeSong(String loginName) {
		Protocol protocol = new Protocol();
		protocol.version = "1.0";
		protocol.encoding = "UTF-8";
		ProtocolLikeSongs likeSongsObj = new ProtocolLikeSongs();
		likeSongsObj.loginName = loginName;
		// This fixed codeList value is the only difference from the request doSaveLikeSong builds.
		likeSongsObj.codeList = "TV_GETLIKE_SONG";
		protocol.likeSongsObj = likeSongsObj;
		
		String xmlData = "";
		Protocol res = null;
		try {
			xmlData = ProtocolManager.postData(protocol, ProtocolManager.SERVER_URL);
			res = ProtocolManager.serialize(xmlData);
		} catch (Exception e) {
			e.printStackTrace();
		}					
		
		if(res!=null){
			Log.i(TAG, "Res: "+xmlData+"  Code:"+res.responseCode);
		}else{
			Log.i(TAG, "Res: "+xmlData);
		}
		
		return res;
	}
	public static String getResponseString(Context activity, Protocol respProtocol) {		
		// The generic server-error text is the default, used for a null protocol and for any code
		// not listed. Codes are compared case-insensitively.
		String responseStr = activity.getString(R.string.msg_error_server);
		if(respProtocol != null) {
			if(ResponseCode.OK.equalsIgnoreCase(respProtocol.responseCode)) {
				responseStr = activity.getString(R.string.msg_success);
			} else if(ResponseCode.UNAUTHENTICATED.equalsIgnoreCase(respProtocol.responseCode)) {
				// Unlike the other branches, this message is a literal in the code and not a
				// string resource.
				responseStr = "L\u1ed5i \u0111\u0103ng nh\u1eadp!";
			} else if(ResponseCode.LOGIN_INVALID_USERNAME.equalsIgnoreCase(respProtocol.responseCode)) {
				responseStr = activity.getString(R.string.msg_login_invalid_username);
			} else if(ResponseCode.LOGIN_INVALID_PASSWORD.equalsIgnoreCase(respProtocol.responseCode)) {
				responseStr = activity.getString(R.string.msg_login_invalid_password);
			}
		}		
		return responseStr;
	}
	public static boolean isLogined(Protocol respProtocol) {		
		// Returns true only when the reply includes a loginObj and its code is OK. Calling
		// equalsIgnoreCase on the constant means a null responseCode does not throw.
		return respProtocol != null && respProtocol.loginObj != null &&
			ResponseCode.OK.equalsIgnoreCase(respProtocol.responseCode);
	}
	/**
	 * Parses stored update XML and returns the last entry of updateVolObjList. It returns null for
	 * empty or unparsable XML, a missing updateObj, or an empty list; a null list throws inside
	 * the try and is caught. xmlData itself must not be null.
	 */
	public static ProtocolUpdateVol getLastProtocolUpdateVol(String xmlData) {
		ProtocolUpdateVol upObj = null;
		int len = xmlData.length();
		if(len>0) {
			try {
				Protocol prt = serialize(xmlData);
				if(prt!=null && prt.updateObj!=null){
					if(prt.updateObj.updateVolObjList.size()>0){
						upObj = prt.updateObj.updateVolObjList.get(prt.updateObj.updateVolObjList.size() - 1);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return upObj;
	}
	
	public static String getLastUpdateDate(String xmlData) {
		ProtocolUpdateVol upObj = getLastProtocolUpdateVol(xmlData);
		// When no vol can be read, for example from an empty preference on first run, a fixed
		// timestamp string is returned instead.
		return upObj!=null ? upObj.lastUpdateDate : "2018-09-02 12:00:00";
	}
	
	public static boolean isNetworkAvailable(Context ac) {
		ConnectivityManager connectivityManager = (ConnectivityManager) ac.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only checks that an active network exists. It does not check that the network is
		// connected or that the server is reachable.
		return connectivityManager.getActiveNetworkInfo() != null;
	}

}
