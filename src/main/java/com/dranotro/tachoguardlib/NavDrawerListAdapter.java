/*
 * Binds a list of NavDrawerItem to the drawer's ListView. Rows are inflated from drawer_list_item,
 * or a recycled row is reused and refilled from the item at that position.
 */
package com.dranotro.tachoguardlib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Drawer rows: each shows its title beside a bar in its colour, and a separator row has a line
 * above it.
 */
class NavDrawerListAdapter extends BaseAdapter
{
	private final Context context;
	/**
	 * Held by reference, not copied, so rows always reflect the list's current contents.
	 */
	private final ArrayList<NavDrawerItem> navDrawerItems;

	NavDrawerListAdapter(Context context, ArrayList<NavDrawerItem> navDrawerItems)
	{
		this.context = context;
		this.navDrawerItems = navDrawerItems;
	}

	@Override
	public int getCount()
	{
		return navDrawerItems.size();
	}

	@Override
	public Object getItem(int position)
	{
		return navDrawerItems.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The position doubles as the id, so ids are not stable if items are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Inflating with attachToRoot false lets the ListView add the row itself while the
		// parent's layout params still apply.
		if(convertView == null)
		{
			convertView = LayoutInflater.from(context).inflate(R.layout.drawer_list_item, parent, false);
		}

		NavDrawerItem item = navDrawerItems.get(position);
		// Visibility is set both ways because a recycled row may still show the previous item's
		// separator. GONE also frees the space the separator would take.
		convertView.findViewById(R.id.drawer_separator).setVisibility(item.getSeparator() ? View.VISIBLE : View.GONE);
		convertView.findViewById(R.id.drawer_color).setBackgroundColor(item.getColor());
		((TextView) convertView.findViewById(R.id.drawer_title)).setText(item.getTitle());

		return convertView;
	}
}
