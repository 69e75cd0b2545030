/*
 * XStream mapping of one update_vol element: name, last update date, file size, url and decrypt
 * key, all strings.
 */
package com.brinotra.ariranglist.android.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("update_vol")
public class ProtocolUpdateVol {
	@XStreamAlias("vol_name")
	public String volName;
	@XStreamAlias("last_update_date")
	public String lastUpdateDate;
	@XStreamAlias("file_size")
	public String fileSize;
	@XStreamAlias("url")
	public String url;
	@XStreamAlias("decrypt_key")
	public String decryptKey;
}
