/*
 * Looks up the display name of a contact whose number matches the given phone, through the
 * contacts provider's phone lookup URI, for subclasses to use. The result is null when there is no
 * match or when any step fails.
 */
package valnorex.android.phonecodeslib;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import androidx.fragment.app.Fragment;

import valnorex.android.phonecodeslib.utils.LogUtils;

public class BaseFragment extends Fragment {

    protected String getNameByPhone(String phone){
        String name = null;
        Cursor cursor = null;
    	try {
	    	Uri contactUri = ContactsContract.PhoneLookup.CONTENT_FILTER_URI;
	    	Uri uri = Uri.withAppendedPath (contactUri, Uri.encode(phone));
	    	// When the fragment has no activity, getActivity() returns null; the resulting
	    	// exception lands in the generic catch and null is returned.
	    	cursor = getActivity().getContentResolver().query(uri, new String[]{ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);
	        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
	        	int nameId = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
	            name = cursor.getString(nameId);
	        }
	        
	    } catch (SecurityException se) {
            String error = "getNameByPhone";
            LogUtils.logPage(getContext(), getClass(), "error", error, se.getClass()+" "+se.getMessage());
	    }catch (Exception e) {
	    	Log.e(Constants.tag, e+"");
	    }finally{
	    	try{
			      if (cursor != null) {
			        cursor.close();
			      }
		    }catch(Exception e){}
	    }
        return name;
    }
    
    public void setProviderId(String providerId) {
        
    }

}
