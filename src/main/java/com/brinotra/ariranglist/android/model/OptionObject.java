/*
 * Holds one search option: its check state, shown name, key and index.
 */
package com.brinotra.ariranglist.android.model;

public class OptionObject {
	
	public boolean selected = false;
	public String name = "";
	public String key = "";
	public int index = 0;
}
