/*
 * Shows a phone number passed in the launching intent with its last five digits masked, lets the
 * user enter a region and a city, and emails them through a chooser. onCreate fills phone,
 * rangeStart and rangeEnd, and sendData reads them later, so it relies on onCreate having run
 * first. The screen closes once the chooser starts.
 */
package valnorex.android.phonecodeslib;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import valnorex.android.phonesmscodes.R;

public class AddCodeActivity extends BaseActivity {
	protected ActionBar actionBar = null;
	private String phone = null;
	/**
	 * rangeStart and rangeEnd are set together and only for numbers longer than ten characters;
	 * otherwise they stay null, and sendData leaves out the range line.
	 */
	private String rangeStart = null;
	private String rangeEnd = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addcode);
		  
		if(getIntent()!=null && getIntent().hasExtra(Constants.PHONE)){
			  phone = getIntent().getStringExtra(Constants.PHONE);
			  // Numbers of 10 characters or fewer are shown unmasked, and have no range line.
			  if(phone.length()>10){
			  // range of numbers sharing the same prefix, last five digits masked
			  rangeStart = phone.substring(0, phone.length()-5)+"00000";
			  rangeEnd = phone.substring(0, phone.length()-5)+"99999";
			  // phone is overwritten last because rangeStart and rangeEnd are derived from its
			  // unmasked value.
			  phone = phone.substring(0, phone.length()-5)+"XXXXX";
			  // A leading plus drops the first two characters from each range end, e.g.
			  // +71234567890 gives 1234500000 to 1234599999 while the shown number stays
			  // +712345XXXXX.
			  if(rangeStart.indexOf("+")==0)
				  rangeStart = rangeStart.substring(2);
			  if(rangeEnd.indexOf("+")==0)
				  rangeEnd = rangeEnd.substring(2);
			  }
			}
		actionBar = getSupportActionBar();
        if(actionBar!=null){
            // setDisplayOptions replaces every display flag with the up arrow alone, so the next
            // two calls must follow it to turn the home icon and the title back on.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.addcode_title);
		}
		((TextView)findViewById(R.id.phoneTextView)).setText(phone);
	}
	
	/**
	 * These four overrides have empty bodies, so calling them on this screen has no effect.
	 */
	@Override
	public void gotoMnpFragment() {}
	@Override
	public void selectItem(int position) {}
	@Override
	public void clickCheckAccess() {}
	@Override
	public void clickMore() {}
	
	public void sendData(View v){
		
		String city = ((EditText)findViewById(R.id.cityEditText)).getText().toString();
		String region = ((EditText)findViewById(R.id.regionEditText)).getText().toString();
		// Region is checked before city, so when both are empty only the region message is shown
		// and nothing is sent.
		if(region==null || region.length()==0){
			Toast.makeText(AddCodeActivity.this, "Вы должны указать область", Toast.LENGTH_LONG).show();
			return;
		}
		if(city==null || city.length()==0){
			Toast.makeText(AddCodeActivity.this, "Вы должны указать город", Toast.LENGTH_LONG).show();
			return;
		}
	   	StringBuffer sb = new StringBuffer(); 
    	sb.append("Add Phone code to database:\n");
    	sb.append("phone: "+phone+"\n");
    	sb.append("city: "+city+" "+region+"\n");
    	sb.append("\n\n");
    	// Machine-readable line in the form rangeStart;rangeEnd;city region, for numbers that have a
    	// range.
    	if(rangeStart!=null)
    		sb.append(rangeStart+";"+rangeEnd+";"+city+" "+region+"\n\n");
    	try{
    		sb.append("version");
    		sb.append(getApplicationVersionCode());
    		sb.append("\n\n");
    	}catch(PackageManager.NameNotFoundException e){}
    	
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "PhoneCode: add new code "+phone);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,sb.toString());
         	
		     try {
		    	 // The screen finishes right after the chooser starts; if no activity can take the
		    	 // intent, the toast is shown and the screen stays open.
		    	 startActivity(Intent.createChooser(emailIntent, "Send mail..."));
		    	 finish();
		     } catch (ActivityNotFoundException ex) {
		    	 Toast.makeText(AddCodeActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		     }
		     
		}
}
