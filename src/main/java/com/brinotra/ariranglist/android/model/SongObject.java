/*
 * One song as shown by SongArrayAdapter, which uses code, title, lyric, like and url.
 */
package com.brinotra.ariranglist.android.model;

import java.io.Serializable;

/**
 * Serializable lets a song be put in a Bundle or Intent extra.
 */
public class SongObject implements Serializable{
	public String vol;
	public String code;
	public String title;
	public String titleShort;
	public String lyric;
	public String lyricShort;
	public String writer;
	public String singer;
	public String genre;
	public boolean like;
	public String url;
	public String titleUnmark;
	public String lyricUnmark;
}
