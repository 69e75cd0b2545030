/*
 * XStream mapping of a login element carrying the login name, password and user name as strings.
 */
package com.brinotra.ariranglist.android.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("login")
public class ProtocolLogin {
	@XStreamAlias("login_name")
	public String loginName;
	@XStreamAlias("user_pw")
	public String userPassword;
	@XStreamAlias("user_name")
	public String userName;
}
