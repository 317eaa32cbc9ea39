/*
 * Binds a mixed array of call and SMS records to item_call rows, inflating a row only when no
 * recycled view is given and keeping its child views in a holder set as the view's tag. Each row
 * shows a name or number, the region, a shortened date and an icon for the record type.
 */
package valnorex.android.phonecodeslib.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import valnorex.android.phonecodeslib.model.Base;
import valnorex.android.phonecodeslib.model.Call;
import valnorex.android.phonecodeslib.model.Sms;
import valnorex.android.phonesmscodes.R;

public class CallsListAdapter extends ArrayAdapter<Base> {

	private final Activity context;
	/**
	 * The same array handed to the superclass; getView indexes it directly, so position must be
	 * within its bounds.
	 */
	private final Base[] list;

	public CallsListAdapter(Activity context, Base[] objects) {
		super(context, R.layout.item_call, objects);
		this.list = objects;
		this.context = context;
	}

	/**
	 * Caches the row's child views so later bindings skip repeated lookups.
	 */
	class ViewHolder {
		protected TextView number;
		protected TextView date;
		protected TextView region;
		protected ImageView imageView;
		protected TextView display;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		Base obj = list[position];
		if (view == null) {
			ViewHolder viewHolder = new ViewHolder();
			LayoutInflater inflater = context.getLayoutInflater();
			view = inflater.inflate(R.layout.item_call, null);
			viewHolder.number = (TextView) view.findViewById(R.id.textView1);
			viewHolder.region = (TextView) view.findViewById(R.id.textView2);
			viewHolder.date = (TextView) view.findViewById(R.id.textView3);
			viewHolder.imageView = (ImageView) view.findViewById(R.id.imageView1);
			viewHolder.display = (TextView) view.findViewById(R.id.textView4);
			view.setTag(viewHolder);
		}
		ViewHolder holder = (ViewHolder) view.getTag();

		if (obj instanceof Call) {
			Call call = (Call) obj;

			// A null or empty name counts as missing: the number becomes the main text and the
			// second line is cleared, so a recycled row shows no stale number.
			if (call.getDisplayName() != null && call.getDisplayName().length() > 0) {
				holder.number.setText(call.getDisplayName());
				holder.display.setText(call.getPhNumber());
			} else {
				holder.number.setText(call.getPhNumber());
				holder.display.setText("");
			}

			holder.region.setText(call.getRegion());

			String date = "";
			Date dt = call.getDate();
			// Today and the record date are both formatted as yyyyMMdd and compared as strings, so
			// entries from the current calendar day show only HH:mm and older ones show
			// dd.MM.yyyy; a null date leaves the text empty.
			if (dt != null)
				if (new SimpleDateFormat("yyyyMMdd").format(new Date()).equals(new SimpleDateFormat("yyyyMMdd").format(dt)))
					date = new SimpleDateFormat("HH:mm").format(dt);
				else
					date = new SimpleDateFormat("dd.MM.yyyy").format(dt);
			holder.date.setText(date);

			// Direction 2 shows the incoming icon, 3 the missed icon and 1 the outgoing icon; any
			// other value sets no icon on this row.
			switch (call.getDirection()) {
			case 2:

				holder.imageView.setImageResource(android.R.drawable.sym_call_incoming);
				break;

			case 3:

				holder.imageView.setImageResource(android.R.drawable.sym_call_missed);
				break;

			case 1:

				holder.imageView.setImageResource(android.R.drawable.sym_call_outgoing);
				break;
			}

		} else if (obj instanceof Sms) {
			Sms sms = (Sms) obj;
			holder.number.setText(sms.getPhNumber());

			if (sms.getDisplayName() != null && sms.getDisplayName().length() > 0) {
				holder.number.setText(sms.getDisplayName());
				holder.display.setText(sms.getPhNumber());
			} else {
				holder.number.setText(sms.getPhNumber());
				holder.display.setText("");
			}

			holder.region.setText(sms.getRegion());

			String date = "";
			Date dt = sms.getDate();
			if (dt != null)
				if (new SimpleDateFormat("yyyyMMdd").format(new Date()).equals(new SimpleDateFormat("yyyyMMdd").format(dt)))
					date = new SimpleDateFormat("HH:mm").format(dt);
				else
					date = new SimpleDateFormat("dd.MM.yyyy").format(dt);
			holder.date.setText(date);
			// SMS rows get the chat icon whatever the record holds.
			holder.imageView.setImageResource(android.R.drawable.sym_action_chat);
		}
		return view;
	}

}
