/*
 * Backs the search-options list, one row per OptionObject with a check box and a name. getView
 * inflates option_list_row once per row view and keeps its widgets in an OptionViewHolder; reused
 * rows get only a new position. Each check box click writes straight into the shared options list.
 * A click on the SearchOptionsDialog.OPTION_ALL entry copies its state to every other entry.
 * Unchecking any other entry clears the OPTION_ALL entry.
 */
package com.brinotra.ariranglist.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brinotra.ariranglist.android.R;
import com.brinotra.ariranglist.android.SearchOptionsDialog;
import com.brinotra.ariranglist.android.model.OptionObject;

import java.util.ArrayList;
import java.util.List;

public class OptionArrayAdapter extends ArrayAdapter<OptionObject>{
	private final static String TAG = "OptionArrayAdapter";
	
	private Context context = null;
	private ArrayList<OptionObject> options = null;
	private LayoutInflater inflater = null;
	
	public OptionArrayAdapter(Context _context, int resource, List<OptionObject> objects) {
		super(_context, resource, objects);
		
		context = _context;
		// The caller's list is kept, not copied, so clicks change the caller's objects; it must be
		// an ArrayList or this cast throws ClassCastException.
		options = (ArrayList<OptionObject>) objects;
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		if(null != options){
			return options.size();
		}
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		OptionViewHolder holder;
		if(convertView == null)
		{
			holder = new OptionViewHolder(this, position);
			convertView = inflater.inflate(R.layout.option_list_row, parent, false);
			holder.selectedOption = (CheckBox)convertView.findViewById(R.id.cbxSelectedOption);
			holder.optionName = (TextView)convertView.findViewById(R.id.tvOptionName);

			convertView.setTag(holder);
			// The listener is set only when the row is inflated; a recycled row keeps it and reads
			// the holder's updated position at click time.
			holder.registerListener();
		}
		else
		{
			holder = (OptionViewHolder)convertView.getTag();
			// Without this update a recycled row's listener would change the option it first
			// showed.
			holder.position = position;
		}
		
		OptionObject optionObj = options.get(position);	
		
		holder.selectedOption.setChecked(optionObj.selected);
		holder.optionName.setText(optionObj.name);

		return convertView;
	}

	private class OptionViewHolder
	{
		public OptionArrayAdapter adapter;
		public CheckBox selectedOption;
		public TextView optionName;
		public int position;
		
		public OptionViewHolder(OptionArrayAdapter adapter, int position)
		{
			this.adapter = adapter;
			this.position = position;
		}
		
		public void registerListener()
		{			
			selectedOption.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					OptionObject current = adapter.options.get(position);
					current.selected = ((CheckBox)v).isChecked();
					
					// Names match when compareTo returns 0; notifyDataSetChanged redraws every row
					// so the copied states show.
					if(current.name.compareTo(SearchOptionsDialog.OPTION_ALL) == 0){
						for(int i = 0 ; i < adapter.options.size(); i++){
							if(current.name.compareTo(adapter.options.get(i).name) != 0){
								adapter.options.get(i).selected = current.selected;
							}
						}
						
						adapter.notifyDataSetChanged();
					}
					else{
						
						// If no OPTION_ALL entry exists, optionAllSelected stays false and the
						// null optionObjAll is never used. Checking every other item does not
						// check OPTION_ALL again.
						boolean optionAllSelected = false;
						OptionObject optionObjAll = null;
						for(int i = 0; i < adapter.options.size(); i++){
							int compareValue = SearchOptionsDialog.OPTION_ALL.compareTo(adapter.options.get(i).name);
							if(compareValue == 0){
								optionAllSelected = adapter.options.get(i).selected;
								optionObjAll = adapter.options.get(i);
								break;
							}
						}
						
						if(optionAllSelected && !current.selected){
							optionObjAll.selected = false;
							adapter.notifyDataSetChanged();
						}
					}
				}
			});
		}
	}
}
