/*
 * XStream mapping of a like_songs element: a login name and a code list, both plain strings.
 */
package com.brinotra.ariranglist.android.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("like_songs")
public class ProtocolLikeSongs {
	@XStreamAlias("login_name")
	public String loginName;
	@XStreamAlias("code_list")
	public String codeList;
}
