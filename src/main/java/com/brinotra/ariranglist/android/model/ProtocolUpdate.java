/*
 * XStream mapping of an update_req element: a last update date followed by a list of update_vol
 * entries.
 */
package com.brinotra.ariranglist.android.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;

@XStreamAlias("update_req")
public class ProtocolUpdate {
	@XStreamAlias("last_update_date")
	public String lastUpdateDate;
	/**
	 * Implicit means each entry is its own update_vol element directly under update_req, with no
	 * wrapping list element.
	 */
	@XStreamImplicit(itemFieldName="update_vol")
	public ArrayList<ProtocolUpdateVol> updateVolObjList;
}
