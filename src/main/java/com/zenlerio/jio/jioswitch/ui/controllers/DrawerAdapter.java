/*
 * Turns a list of DrawerItem objects into drawer rows. Enabled items get a drawer_item row whose
 * title and icon views are cached in a ViewHolder kept as the row's tag, so recycled rows skip the
 * view lookups. Disabled items get a freshly inflated blank layout. A title that contains the
 * store code string is colored after its dash: red when that part matches the expected value, blue
 * otherwise.
 */
package com.zenlerio.jio.jioswitch.ui.controllers;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.utils.TextFormatter;

import java.util.ArrayList;

/**
 * Adapter for drawer rows. Each disabled item is drawn by its own blank placeholder view instead
 * of a real row.
 */
public class DrawerAdapter extends BaseAdapter {

	Context context;
	ArrayList<DrawerItem> items;
	TextFormatter styler;
	View placeholderView;

	public DrawerAdapter(Context context, ArrayList<DrawerItem> items, TextFormatter styler) {
		super();
		this.context = context;
		this.styler = styler;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	/**
	 * Every row reports id 0, so ids cannot tell rows apart.
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DrawerItem item = items.get(position);

		ViewHolder holder = null;

		// Blank views returned for disabled items carry no tag. A recycled blank view is therefore
		// treated like a missing one, and a full row is inflated instead of casting a null tag.
		if (convertView == null || convertView.getTag() == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.drawer_item, null);
			RelativeLayout layout = (RelativeLayout) convertView
					.findViewById(R.id.item_layout);
			holder.title = styler.toTextView(convertView.findViewById(R.id.title),
					TextFormatter.regularTypeface);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);

			// Only one shared placeholder view is inflated here; each disabled item returns its own
			// untagged instance.
			if (placeholderView == null) {
				placeholderView = inflater.inflate(R.layout.blank_layout, null);
			}

			convertView.setTag(holder);
			placeholderView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// This check runs after the holder work, so a new or recycled row is dropped here. The
		// blank view is inflated against parent for its layout params but is not attached.
		if (!item.isEnabled()) {
			return LayoutInflater.from(context).inflate(R.layout.blank_layout, parent, false);
		}

		if(item.getTitle().contains(context.getString(R.string.store_code))) {
			String drawerItem = item.getTitle();

	        Spannable text = new SpannableString(drawerItem);

			// Coloring needs exactly one dash. For "abc-42", textParts[0] is "abc" (length 3), so
			// the span runs from 4 to the end (6) and covers "42". A title with two dashes is
			// shown without color.
			String[] textParts = drawerItem.split("-");
	        if (textParts.length == 2) {
				// Because of the trim, spaces around the value are ignored in the match, but the
				// colored range still includes them.
				if(textParts[1].trim().equals(context.getString(R.string.store_code_value))){
					text.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.red)), String.valueOf(textParts[0]).length() + 1, drawerItem.length(), 0);
				} else {
					text.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.blue)), String.valueOf(textParts[0]).length() + 1, drawerItem.length(), 0);
				}

	        }

			holder.title.setText(text);

		} else {
			holder.title.setText(item.title);
		}

		holder.icon.setImageDrawable(item.icon);

		return convertView;
	}

	public static class ViewHolder {
		TextView title;
		ImageView icon;
	}
}
