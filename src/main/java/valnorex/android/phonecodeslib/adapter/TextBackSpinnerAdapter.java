/*
 * Supplies a color-choice spinner: the closed spinner shows the selected color's name written in
 * that color, while each drop-down row shows the name on a background of that color.
 */
package valnorex.android.phonecodeslib.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import valnorex.android.phonecodeslib.model.ColorItem;
import valnorex.android.phonesmscodes.R;

public class TextBackSpinnerAdapter extends ArrayAdapter<ColorItem> {

	LayoutInflater flater;

	public TextBackSpinnerAdapter(Activity context, int resouceId, int textviewId, List<ColorItem> list) {

		super(context, resouceId, textviewId, list);
		flater = context.getLayoutInflater();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// getItem reads from the list given to the constructor; text1 must exist in
		// simple_spinner_item, or the lookup below returns null.
		ColorItem rowItem = getItem(position);

		View rowview = flater.inflate(R.layout.simple_spinner_item, null, true);

		TextView txtTitle = (TextView) rowview.findViewById(android.R.id.text1);
		txtTitle.setText(rowItem.getColorName());
		txtTitle.setTextColor(rowItem.getColor());

		return rowview;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {

		// Drop-down rows are inflated with the parent supplying layout parameters but are not
		// attached to it, and recycled rows are rebound in full.
		if (convertView == null) {
			convertView = flater.inflate(R.layout.simple_spinner_item, parent, false);
		}

		final ColorItem item = getItem(position);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(item.getColorName());
		((TextView) convertView.findViewById(android.R.id.text1)).setBackgroundColor(item.getColor());

		return convertView;
	}

}
