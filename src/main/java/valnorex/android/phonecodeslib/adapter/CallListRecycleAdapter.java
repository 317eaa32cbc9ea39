/*
 * Feeds a RecyclerView with an array of Base records (calls, SMS messages, a "more" entry and an
 * access-error entry), showing rows compactly and expanding only the selected one. A tap on a row
 * goes through selectElement. It reports the row's number to the ClickOnMnpInterface host, clears
 * the previous selection, marks the new one and asks for both rows to be rebound. onBindViewHolder
 * fills each row by record type and routes every button to a host callback with that row's number.
 * update swaps in a new array and, while nothing is selected yet, selects the row matching the
 * host's current number, or the first row.
 */
package valnorex.android.phonecodeslib.adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;

import valnorex.android.phonecodeslib.Constants;
import valnorex.android.phonecodeslib.model.Base;
import valnorex.android.phonecodeslib.model.Call;
import valnorex.android.phonecodeslib.model.ErrorAccess;
import valnorex.android.phonecodeslib.model.MoreItem;
import valnorex.android.phonecodeslib.model.Sms;
import valnorex.android.phonesmscodes.R;

/**
 * Provide views to RecyclerView with data from mDataSet.
 */
public class CallListRecycleAdapter extends RecyclerView.Adapter<CallListRecycleAdapter.ViewHolder> {

    private static final String TAG = "CustomAdapter";
    /**
     * Rows in display order. The reference is stored as given, so changes the caller makes to the
     * same array show up here; update replaces it whole.
     */
    Base[] mDataSet;

    /**
     * View type codes from getItemViewType. onCreateViewHolder inflates the same layout for both,
     * so they only keep selected and unselected rows in separate recycling pools.
     */
    final int SHORT_VIEW = 0;
    final int FULL_VIEW = 1;
    /**
     * Index of the selected row, or -1 before the first selection; update auto-selects only while
     * it is -1.
     */
    int lastSelected = -1;
    /**
     * Cutoff timestamp: records whose MNP date is older than this are offered the MNP check
     * button. It is computed once in the constructor, so it doesn't advance while the adapter
     * lives.
     */
    long currentDateForMnp = 0;
    ClickOnMnpInterface clickOnMnpInterface;
    /**
     * Whether the WhatsApp and Viber buttons may appear on selected call and SMS rows.
     */
    protected boolean showWhats;
    protected boolean showViber;

    /**
     * Provide a reference to the type of views that you are using (custom ViewHolder)
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        protected TextView number;
        protected TextView region;
        protected TextView date;
        protected TextView time;
        protected ImageView imageView;
        protected TextView display;
        protected ImageButton imageViewCall;
        protected ImageButton imageViewSms;
        protected Button buttonCheckMnp;
        protected Button buttonCheckAccess;
        protected Button buttonPermSettings;
        protected ImageButton imageViewSpam;
        protected Button buttonViewMore;
        protected ImageButton imageWhatsApp;
        protected ImageButton imageViber;

        public ViewHolder(View v) {
            super(v);
            // Define click listener for the ViewHolder's View.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition returns -1 (NO_POSITION) when the holder isn't bound to a
                    // row, and selectElement then changes nothing.
                    selectElement(getAdapterPosition());
                }
            });

            // Views are looked up once per holder; onBindViewHolder only changes their content,
            // listeners and visibility.
            number = (TextView) v.findViewById(R.id.textView1);
            region = (TextView) v.findViewById(R.id.textView2);
            date = (TextView) v.findViewById(R.id.textView3);
            time = (TextView) v.findViewById(R.id.textViewTime);
            imageView = (ImageView) v.findViewById(R.id.imageView1);
            display = (TextView) v.findViewById(R.id.textView4);
            imageViewCall = (ImageButton) v.findViewById(R.id.imageViewCall);
            imageViewSms = (ImageButton) v.findViewById(R.id.imageViewSms);
            buttonCheckMnp = (Button) v.findViewById(R.id.buttonCheckMnp);
            buttonCheckAccess = (Button) v.findViewById(R.id.buttonCheckAccess);
            buttonPermSettings = (Button) v.findViewById(R.id.buttonPermSettings);
            imageViewSpam = (ImageButton) v.findViewById(R.id.imageViewSpam);
            buttonViewMore = (Button) v.findViewById(R.id.imageViewMore);
            imageWhatsApp = (ImageButton) v.findViewById(R.id.imageWhatsApp);
            imageViber = (ImageButton) v.findViewById(R.id.imageViber);
        }
    }

    /**
     * Reports the number first, then moves the selection. For example, with row 2 selected,
     * tapping row 5 unselects row 2, selects row 5, rebinds both and sets lastSelected to 5.
     * Tapping row 2 again instead unselects and reselects it, so it stays selected. A MoreItem row
     * also triggers clickMore.
     */
    void selectElement(int position) {
        sendPhoneNumberToActivity(position);

        // The range check covers an old index that lies past the end after update swapped in a
        // shorter array.
        if (lastSelected > -1 && lastSelected < mDataSet.length) {
            mDataSet[lastSelected].setSelected(false);
            notifyItemChanged(lastSelected);
        }

        if (position > -1 && mDataSet.length > 0 && position < mDataSet.length) {
            mDataSet[position].setSelected(true);
            notifyItemChanged(position);
            lastSelected = position;

            if (mDataSet[position] instanceof MoreItem) {
                clickOnMnpInterface.clickMore();
            }
        }
    }

    /**
     * Passes the row's number, which may be null, to the host; out-of-range positions send
     * nothing.
     */
    void sendPhoneNumberToActivity(int position) {
        if (position > -1 && position < mDataSet.length) {
            String phoneNumber = getPhoneFromObject(mDataSet[position]);
            clickOnMnpInterface.setPhoneNumber(phoneNumber);
        }
    }

    /**
     * Returns null for anything that isn't a Base, including null.
     */
    private String getPhoneFromObject(Object object) {
        if (object instanceof Base) {
            Base base = (Base) object;
            if (base != null) return base.getPhNumber();
        }
        return null;
    }

    /**
     * Initialize the dataset of the Adapter.
     *
     * @param dataSet items containing the data to populate views to be used
     *                by RecyclerView.
     */
    public CallListRecycleAdapter(Base[] dataSet, boolean showWhats, boolean showViber, ClickOnMnpInterface clickOnMnpInterface) {
        mDataSet = dataSet;
        this.showWhats = showWhats;
        this.showViber = showViber;
        this.clickOnMnpInterface = clickOnMnpInterface;
        // For example, with a value of 7 days the cutoff is now minus 7*24*3600*1000 = 604,800,000
        // ms.
        currentDateForMnp = System.currentTimeMillis() - Constants.MNP_DAY_FOR_RECALL * 24 * 3600 * 1000;
    }

    /**
     * No whole-list change notice is sent here; only selectElement's item notices go out. With no
     * host number, row 0 is selected; on an empty array that call changes nothing. A host number
     * that matches no row leaves nothing selected.
     */
    public void update(Base[] newDataSet) {
        mDataSet = newDataSet;
        if (lastSelected == -1) {
            String phoneNumber = clickOnMnpInterface.getPhoneNumber();
            if (phoneNumber != null && phoneNumber.length() > 0) {
                int i = 0;
                for (Base call : newDataSet) {
                    // Rows without a number never match, because equals with null is false.
                    if (phoneNumber.equals(call.getPhNumber())) {
                        selectElement(i);
                        return;
                    }
                    i++;
                }
            } else {
                selectElement(0);
            }
        }
    }

    /**
     * Returns the live array, not a copy.
     */
    public Base[] getmDataSet() {
        return mDataSet;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Create a new view.
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_call_full, viewGroup, false);

        // viewType is not used; every row inflates item_call_full, and visibility alone decides
        // how much of it shows.
        return new ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {

        Log.d(TAG, "Element " + position + " set.");
        final Base base = mDataSet[position];

        // These defaults hold only for selected Call and Sms rows. More, ErrorAccess and unselected
        // rows hide both buttons again further down. Only ErrorAccess rows show the access buttons.
        viewHolder.imageWhatsApp.setVisibility(showWhats ? View.VISIBLE : View.GONE);
        viewHolder.imageViber.setVisibility(showViber ? View.VISIBLE : View.GONE);
        viewHolder.buttonCheckAccess.setVisibility(View.GONE);
        viewHolder.buttonPermSettings.setVisibility(View.GONE);

        // MoreItem rows show only a name and region. Their more button calls clickMore, as does
        // selecting the row through selectElement.
        if (base instanceof MoreItem) {
            MoreItem moreItem = (MoreItem) base;
            if (moreItem.getDisplayName() != null) viewHolder.number.setText(moreItem.getDisplayName());
            viewHolder.display.setText("");
            viewHolder.time.setText("");
            viewHolder.date.setText("");

            viewHolder.region.setText(moreItem.getRegion());

            viewHolder.buttonViewMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickOnMnpInterface.clickMore();
                }
            });

            viewHolder.imageViewSpam.setVisibility(View.GONE);
            viewHolder.imageWhatsApp.setVisibility(View.GONE);
            viewHolder.imageViber.setVisibility(View.GONE);
            viewHolder.imageView.setImageResource(android.R.drawable.ic_menu_more);
        } else if (base instanceof ErrorAccess) {
            // ErrorAccess rows show the number on the secondary line, and their check button calls
            // clickCheckAccess.
            ErrorAccess errorAccess = (ErrorAccess) base;
            if (errorAccess.getDisplayName() != null) viewHolder.number.setText(errorAccess.getDisplayName());
            viewHolder.display.setText("");
            if (errorAccess.getPhNumber() != null) viewHolder.display.setText(errorAccess.getPhNumber());
            viewHolder.time.setText("");
            viewHolder.date.setText("");

            viewHolder.region.setText(errorAccess.getRegion());

            viewHolder.buttonCheckAccess.setVisibility(View.VISIBLE);
            viewHolder.buttonCheckAccess.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickOnMnpInterface.clickCheckAccess();
                }
            });
            viewHolder.buttonPermSettings.setVisibility(View.VISIBLE);

            viewHolder.imageViewSpam.setVisibility(View.GONE);
            viewHolder.imageWhatsApp.setVisibility(View.GONE);
            viewHolder.imageViber.setVisibility(View.GONE);
        } else if (base instanceof Call) {
            // The headline is chosen in order: contact name, then complaint text, then the number
            // itself. The number moves to the secondary line whenever something else heads the
            // row.
            Call call = (Call) base;
            if (call.getDisplayName() != null && call.getDisplayName().length() > 0) {
                viewHolder.number.setText(call.getDisplayName());
                viewHolder.display.setText(call.getPhNumberDisplay());
            } else if (call.getComplaint() != null && call.getComplaint().length() > 0) {
                viewHolder.number.setText(call.getComplaint());
                viewHolder.display.setText(call.getPhNumberDisplay());
            } else {
                viewHolder.number.setText(call.getPhNumberDisplay());
                viewHolder.display.setText("");
            }

            viewHolder.region.setText(call.getRegion());

            Date dateObj = call.getDate();
            String dateText = "";
            String timeCall = "";
            // Days are compared as yyyyMMdd strings in the default time zone. Today's calls show
            // the clock time as the date and only the length as time. Older calls show the day as
            // the date, and the length followed by the clock time. For example, a 150 s call at
            // 14:05 yesterday shows its date as dd.MM.yyyy and its time as "(2m) 14:05".
            if (dateObj != null) {
                String dateStringNow = new SimpleDateFormat("yyyyMMdd").format(new Date());
                String dateStringCall = new SimpleDateFormat("yyyyMMdd").format(dateObj);
                if (dateStringNow.equals(dateStringCall)) {
                    dateText = new SimpleDateFormat("HH:mm").format(dateObj);
                    timeCall += callLengthToString(call.getLength());
                } else {
                    dateText = new SimpleDateFormat("dd.MM.yyyy").format(dateObj);
                    timeCall += callLengthToString(call.getLength()) + new SimpleDateFormat("HH:mm").format(dateObj);
                }
            }

            viewHolder.date.setText(dateText);
            viewHolder.time.setText(timeCall);


            // Direction 1 is outgoing, 2 incoming and 3 missed; any other value sets no icon, so
            // the view keeps the image it already had.
            switch (call.getDirection()) {

                case 1:
                    viewHolder.imageView.setImageResource(android.R.drawable.sym_call_outgoing);
                    break;

                case 2:
                    viewHolder.imageView.setImageResource(android.R.drawable.sym_call_incoming);
                    break;

                case 3:
                    viewHolder.imageView.setImageResource(android.R.drawable.sym_call_missed);
            }

        } else if (base instanceof Sms) {
            // SMS rows use the same headline order as calls, have no length, and always show the
            // chat icon.
            Sms sms = (Sms) base;
            viewHolder.number.setText(sms.getPhNumberDisplay());

            if (sms.getDisplayName() != null && sms.getDisplayName().length() > 0) {
                viewHolder.number.setText(sms.getDisplayName());
                viewHolder.display.setText(sms.getPhNumberDisplay());
            } else if (sms.getComplaint() != null && sms.getComplaint().length() > 0) {
                viewHolder.number.setText(sms.getComplaint());
                viewHolder.display.setText(sms.getPhNumberDisplay());
            } else {
                viewHolder.number.setText(sms.getPhNumberDisplay());
                viewHolder.display.setText("");
            }

            viewHolder.region.setText(sms.getRegion());

            // Same today-versus-older rule as for calls, but with no time text.
            Date dateObj = sms.getDate();
            String dateText = "";
            if (dateObj != null) {
                String dateStringNow = new SimpleDateFormat("yyyyMMdd").format(new Date());
                String dateStringCall = new SimpleDateFormat("yyyyMMdd").format(dateObj);
                if (dateStringNow.equals(dateStringCall)) {
                    dateText = new SimpleDateFormat("HH:mm").format(dateObj);
                } else {
                    dateText = new SimpleDateFormat("dd.MM.yyyy").format(dateObj);
                }
            }

            viewHolder.date.setText(dateText);
            viewHolder.time.setText("");
            viewHolder.imageView.setImageResource(android.R.drawable.sym_action_chat);


        }

        // Each listener captures this row's record, so a click acts on the number bound here until
        // the row is rebound.
        viewHolder.imageViewCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickOnMnpInterface.clickCall(base.getPhNumber());
            }
        });

        viewHolder.imageViewSms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickOnMnpInterface.clickSms(base.getPhNumber());
            }
        });

        viewHolder.buttonCheckMnp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickOnMnpInterface.clickMnp(base.getPhNumber());
            }
        });

        viewHolder.imageViewSpam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickOnMnpInterface.clickSpam(base.getPhNumber());
            }
        });

        viewHolder.imageWhatsApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickOnMnpInterface.clickWhatsApp(base.getPhNumber());
            }
        });

        viewHolder.imageViber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickOnMnpInterface.clickViber(base.getPhNumber());
            }
        });

        // Selected rows expand. The call and SMS buttons need a non-empty number, and the MNP
        // button needs an MNP-checkable record whose MNP date is before currentDateForMnp. The
        // complaint button needs isCheckPhoneForComplaintSend. Unselected rows hide every optional
        // view.
        if (base.isSelected()) {
            viewHolder.display.setVisibility(View.VISIBLE);
            viewHolder.time.setVisibility(View.VISIBLE);
            if (base.getPhNumber() != null && base.getPhNumber().length() > 0) {
                viewHolder.imageViewCall.setVisibility(View.VISIBLE);

                viewHolder.imageViewSms.setVisibility(View.VISIBLE);
            } else {
                viewHolder.imageViewCall.setVisibility(View.GONE);

                viewHolder.imageViewSms.setVisibility(View.GONE);
            }

            // For example, with a cutoff of now minus 7 days, a record checked 10 days ago shows
            // the button and one checked yesterday doesn't.
            if (base.isCheckPhoneForMnp()
                    && base.getMnpDate() < currentDateForMnp) {
                viewHolder.buttonCheckMnp.setVisibility(View.VISIBLE);
            } else {
                viewHolder.buttonCheckMnp.setVisibility(View.GONE);
            }

            if (base.isCheckPhoneForComplaintSend()) {
                viewHolder.imageViewSpam.setVisibility(View.VISIBLE);
            } else {
                viewHolder.imageViewSpam.setVisibility(View.GONE);
            }

            if (base instanceof MoreItem) {
                viewHolder.buttonViewMore.setVisibility(View.VISIBLE);
            } else {
                viewHolder.buttonViewMore.setVisibility(View.GONE);
            }
        } else {
            viewHolder.display.setVisibility(View.GONE);
            viewHolder.time.setVisibility(View.GONE);
            viewHolder.imageViewCall.setVisibility(View.GONE);
            viewHolder.imageViewSms.setVisibility(View.GONE);
            viewHolder.buttonCheckMnp.setVisibility(View.GONE);
            viewHolder.imageViewSpam.setVisibility(View.GONE);
            viewHolder.buttonViewMore.setVisibility(View.GONE);
            viewHolder.imageWhatsApp.setVisibility(View.GONE);
            viewHolder.imageViber.setVisibility(View.GONE);
        }

    }

    /**
     * Formats seconds, switching to whole minutes, truncated, only from 120 s up. For example, 59
     * gives "(59s) " and 119 gives "(119s) " because 119/60 = 1 is not above 1, while 150 gives
     * "(2m) ". Null gives an empty string.
     */
    private String callLengthToString(Long length) {
        if (length != null) {
            long lengthMinutes = length / 60;
            if (lengthMinutes > 1) {
                return "(" + lengthMinutes + "m) ";
            } else {
                return "(" + length + "s) ";
            }
        } else return "";
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataSet.length;
    }

    @Override
    public int getItemViewType(int position) {
        // Selection state alone decides the type, so selecting a row changes its type and
        // RecyclerView binds it through a holder from the matching pool.
        return mDataSet[position].isSelected() ? FULL_VIEW : SHORT_VIEW;
    }

    /**
     * Callbacks to the host. getPhoneNumber and setPhoneNumber hold the currently chosen number:
     * selectElement writes it, and update reads it to restore the selection.
     */
    public interface ClickOnMnpInterface {

        void clickMnp(String phoneNumberForMnp);

        void clickCall(String phoneNumber);

        void clickSms(String phoneNumber);

        void clickSearch(String phoneNumber);

        void clickSpam(String phoneNumber);

        void clickMore();

        void clickWhatsApp(String phoneNumber);

        void clickViber(String phoneNumber);

        void clickCheckAccess();

        String getPhoneNumber();

        void setPhoneNumber(String phoneNumber);

    }
}
