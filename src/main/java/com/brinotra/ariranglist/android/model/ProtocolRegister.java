/*
 * XStream mapping of a register element: login name, password, user name, birthday and sex, each a
 * plain string.
 */
package com.brinotra.ariranglist.android.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("register")
public class ProtocolRegister {
	@XStreamAlias("login_name")
	public String loginName;
	@XStreamAlias("user_pw")
	public String userPassword;
	@XStreamAlias("user_name")
	public String userName;
    @XStreamAlias("birthday")
	public String birthday;
    @XStreamAlias("sex")
	public String sex;
}
