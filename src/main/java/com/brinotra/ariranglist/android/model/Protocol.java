/*
 * Root XStream-mapped message, written as a protocol element. Each request or reply fills one of
 * the nested login, like_songs, update_req or register objects.
 */
package com.brinotra.ariranglist.android.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("protocol")
public class Protocol {
	public static final int TYPE_PROTOCOL_UNKNOWN = 0;
	public static final int TYPE_PROTOCOL_LOGIN = 1;
	public static final int TYPE_PROTOCOL_PING = 15;
	
	public Protocol()
	{
		
	}
	
	/**
	 * Sets the two values that are written as attributes of the protocol element.
	 */
	public Protocol(String encoding, String version)
	{
		this();
		
		this.encoding = encoding;
		this.version = version;
	}
	
	/**
	 * The other fields become child elements; XStream leaves out fields that are null.
	 */
	@XStreamAlias("code")
	public String responseCode;
	
	@XStreamAsAttribute
	@XStreamAlias("encoding")
    public String encoding = null;
	
	@XStreamAsAttribute
	@XStreamAlias("version")
    public String version = null;
	
	@XStreamAlias("app_id")
    public String appID;
	
	@XStreamAlias("session_id")	
	public String seesionID;
	
	@XStreamAlias("login")
	public ProtocolLogin loginObj = null;
	
	@XStreamAlias("like_songs")
	public ProtocolLikeSongs likeSongsObj;
	
	@XStreamAlias("update_req")
	public ProtocolUpdate updateObj;
	
	@XStreamAlias("register")
	public ProtocolRegister registerObj;
}
