/*
 * Binds an array of SMS records to item_sms rows, reusing recycled views through a holder stored
 * as the view's tag. Each row shows a name or number, the region, and a date that is shortened to
 * the time when it falls on the current day.
 */
package valnorex.android.phonecodeslib.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import valnorex.android.phonecodeslib.model.Base;
import valnorex.android.phonecodeslib.model.Sms;
import valnorex.android.phonesmscodes.R;

public class SmsAdapter extends ArrayAdapter<Base> {

	private final Activity context;
	private final Base[] list;

	public SmsAdapter(Activity context, Base[] objects) {
		super(context, R.layout.item_sms, objects);
		this.context = context;
		this.list = objects;

	}

	static class ViewHolder {
		public TextView number;
		public TextView date;
		public TextView region;
		public TextView display;
	}

	@Override
	public int getViewTypeCount() {
		return 5;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {

			LayoutInflater inflater = context.getLayoutInflater();

			holder = new ViewHolder();
			view = inflater.inflate(R.layout.item_sms, null);
			holder.number = (TextView) view.findViewById(R.id.textView1);
			holder.region = (TextView) view.findViewById(R.id.textView2);
			holder.date = (TextView) view.findViewById(R.id.textView3);
			holder.display = (TextView) view.findViewById(R.id.textView4);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// Each array element must be an Sms; any other Base subtype makes this cast throw
		// ClassCastException.
		Sms obj = (Sms) list[position];
		holder.number.setText(obj.getPhNumber());

		// An empty or null name falls back to the number and clears the second line, so a reused
		// row keeps no earlier number.
		if (obj.getDisplayName() != null && obj.getDisplayName().length() > 0) {
			holder.number.setText(obj.getDisplayName());
			holder.display.setText(obj.getPhNumber());
		} else {
			holder.number.setText(obj.getPhNumber());
			holder.display.setText("");
		}

		holder.region.setText(obj.getRegion());
		String date = "";
		Date dt = obj.getDate();
		// Matching yyyyMMdd strings mean the record is from today, which gives HH:mm; otherwise
		// the format is dd.MM.yyyy, and a null date leaves the field blank.
		if (dt != null)
			if (new SimpleDateFormat("yyyyMMdd").format(new Date()).equals(new SimpleDateFormat("yyyyMMdd").format(dt)))
				date = new SimpleDateFormat("HH:mm").format(dt);
			else
				date = new SimpleDateFormat("dd.MM.yyyy").format(dt);
		holder.date.setText(date);

		return view;
	}

}
