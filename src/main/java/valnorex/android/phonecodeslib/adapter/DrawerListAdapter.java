/*
 * Builds the rows of the navigation drawer list, each showing a menu label and an icon chosen by
 * the row's position and by the type given at construction.
 */
package valnorex.android.phonecodeslib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import valnorex.android.phonesmscodes.R;

public class DrawerListAdapter extends ArrayAdapter<String> {

	/**
	 * Selects the icon scheme: 0 uses the first position table and any other value uses the
	 * second.
	 */
	int type = 0;

	public DrawerListAdapter(Context context, int resource, String[] objects, int type) {
		super(context, resource, objects);

		this.type = type;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.drawer_list_item, null);
		}
		String menuItem = getItem(position);

		if (menuItem != null) {

			TextView text = (TextView) convertView.findViewById(R.id.id);
			ImageView image = (ImageView) convertView.findViewById(com.google.android.material.R.id.image);

			text.setText(menuItem);
			// With type 0, position 0 gets no icon, position 1 gets the call icon, and so on up to
			// position 5, which gets the help icon; positions past 5 get none.
			if (type == 0) {
				switch (position) {
				case 0:

					break;

				case 1:

					image.setImageResource(android.R.drawable.sym_action_call);
					break;

				case 2:

					image.setImageResource(android.R.drawable.ic_menu_preferences);
					break;

				case 3:

					image.setImageResource(android.R.drawable.ic_menu_rotate);
					break;

				case 4:

					image.setImageResource(android.R.drawable.ic_menu_search);
					break;

				case 5:

					image.setImageResource(android.R.drawable.ic_menu_help);
					break;
				}
			} else {
				// In this scheme, position 0 and positions past 6 get no icon, and the chat icon
				// at position 2 shifts the later icons down by one, so the help icon moves from
				// position 5 to position 6.
				switch (position) {
				case 1:

					image.setImageResource(android.R.drawable.sym_action_call);
					break;

				case 2:

					image.setImageResource(android.R.drawable.sym_action_chat);
					break;

				case 3:

					image.setImageResource(android.R.drawable.ic_menu_preferences);
					break;

				case 4:

					image.setImageResource(android.R.drawable.ic_menu_rotate);
					break;

				case 5:

					image.setImageResource(android.R.drawable.ic_menu_search);
					break;

				case 6:

					image.setImageResource(android.R.drawable.ic_menu_help);
					break;
				}
			}
		}
		return convertView;
	}
}
