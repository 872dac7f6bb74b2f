/*
 * Renders a mixed list of Items in one ListView, choosing a layout from each item's flags. The
 * three layouts are a section heading, a closest-place row with place name and distance, and a
 * plain entry with text, icon and optional divider. The flags decide the cast: an item reporting
 * isSection must be a SectionItem, one reporting isSpecialTitle must be a TitleItem, and any other
 * must be an EntryItem.
 */
package uk.co.lanbetro.core.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import uk.co.lanbetro.core.R;

/**
 * MenuEntryAdapter
 *
 * Handles displaying an Item based on its type (SectionItem / TitleItem / EntryItem)
 *
 */
public class MenuEntryAdapter extends ArrayAdapter {
	private Context context;
	private LayoutInflater inflater;
	
	/**
	 * The same list handed to the ArrayAdapter superclass, which counts rows from it; getView
	 * reads entries from here.
	 */
	private ArrayList<Item> items;
	
	public MenuEntryAdapter(Context context, ArrayList<Item> items) {
		super(context,0,items);
		this.context = context;
		this.items = items;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent){

    	// Every call inflates a fresh row and ignores the view passed in, so a row of one kind is
    	// never refilled as another.
    	final Item item = items.get(position);
    	TextView textView;
        
        if (item != null) {

        	//get either the SectionItem, TitleItem, or EntryItem
            if(item.isSection()){            	
                SectionItem si = (SectionItem)item;
                convertView = inflater.inflate(R.layout.menu_li_section_heading, null);
                
                // The heading row gets no click or long-click handlers and cannot be long-pressed.
                convertView.setOnClickListener(null);
                convertView.setOnLongClickListener(null);
                convertView.setLongClickable(false);
                
                final TextView sectionView = (TextView) convertView.findViewById(R.id.list_item_section_text);
                sectionView.setText(si.getTitle());
            } else if(item.isSpecialTitle()) {
            	TitleItem ti = (TitleItem)item;
            	convertView = inflater.inflate(R.layout.menu_li_closest_place, null);
        		final TextView listItemView = (TextView) convertView.findViewById(R.id.textPOI);
        		final TextView listItemDistance = (TextView) convertView.findViewById(R.id.textDistance);
    			listItemView.setText(ti.getPlacename());
    			listItemDistance.setText(ti.getDistance());
            	
            }else{
                final EntryItem ei = (EntryItem)item;
                convertView = inflater.inflate(R.layout.menu_li_item, null);


                textView = (TextView) convertView.findViewById(R.id.list_item_text);
                ImageView imageView = (ImageView) convertView.findViewById(R.id.list_item_icon);
                View divider = convertView.findViewById(R.id.menu_divider);
                
                if(textView != null) {
                	textView.setText(ei.title);
                }
                
                // An icon id of 0 means no icon, so the layout's own image is left as it is.
                if (imageView != null && ei.iconResource != 0) {
                	imageView.setImageResource(ei.iconResource);
                }
                
                // A layout without a divider view is allowed. Because each row is newly inflated,
                // the divider only ever needs hiding, never showing.
                if (divider != null) {
	                if(ei.hideDivider) {
	                    divider.setVisibility(View.INVISIBLE);
	                }
                }
            }
        } else {
            // A null entry yields a null view.
            convertView = null;
        }

        return convertView;
    }
    


}
