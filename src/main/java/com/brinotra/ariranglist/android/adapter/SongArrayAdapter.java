/*
 * Shows SongObject entries in song_list_row rows: code, title and lyric as text, plus favorite and
 * play icons. Row views are inflated once and reused through a SongViewHolder stored as the view's
 * tag, so findViewById runs only for new rows.
 */
package com.brinotra.ariranglist.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinotra.ariranglist.android.R;
import com.brinotra.ariranglist.android.model.SongObject;

import java.util.List;

public class SongArrayAdapter extends ArrayAdapter<SongObject>{
	
	private Context m_context = null;
	private LayoutInflater m_inflater = null;
	
	public SongArrayAdapter(Context _context, int resource, List<SongObject> objects) {
		super(_context, resource, objects);
		
		m_context = _context;
		m_inflater = LayoutInflater.from(m_context);
	}
	 
	 @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SongViewHolder holder;
		if(convertView == null)
		{
			holder = new SongViewHolder();
			convertView = m_inflater.inflate(R.layout.song_list_row, parent, false);
			holder.songNumber = (TextView)convertView.findViewById(R.id.txtSongNumber);
			holder.name = (TextView)convertView.findViewById(R.id.txtName);
			holder.lyric = (TextView)convertView.findViewById(R.id.txtLyric);
			holder.imgFavorite = (ImageView)convertView.findViewById(R.id.imgFavorite);
			holder.imgPlay = (ImageView)convertView.findViewById(R.id.imgPlay);
			
			convertView.setTag(holder);
		}
		else
		{
			holder = (SongViewHolder)convertView.getTag();
		}
		
		// Reads from the list handed to the ArrayAdapter superclass, so getCount and getItem both
		// use that list.
		SongObject song = getItem(position);
		
		holder.name.setText(song.title);
		holder.lyric.setText(song.lyric);
		holder.songNumber.setText(song.code);
		
		// Both icons are set on every call, never only in one branch, so a reused row never keeps
		// the last song's icon state.
		if(!song.like){
			holder.imgFavorite.setVisibility(View.GONE);
		}
		else{
			holder.imgFavorite.setVisibility(View.VISIBLE);
		}
		// A null url and "" both hide the play icon; "x" shows it.
		holder.imgPlay.setVisibility((song.url != null && song.url.length() > 0) ? View.VISIBLE : View.GONE);
		
		return convertView;
	}

	private class SongViewHolder
	{
		public TextView songNumber;
		public TextView name;
		public TextView lyric;
		public ImageView imgFavorite;
		public ImageView imgPlay;
	}
}
