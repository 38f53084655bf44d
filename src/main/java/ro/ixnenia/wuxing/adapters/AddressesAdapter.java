/*
 * Adapts a list of AddressModel objects into list rows, each showing an address's full text in a
 * checkable text view. The same list is handed to ArrayAdapter and kept in data, and getCount and
 * getView read only data. Rows are reused through a ViewHolder stored as the view's tag, and the
 * holder also keeps the bound address model.
 */
package ro.ixnenia.wuxing.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import ro.ixnenia.wuxing.models.AddressModel;
import ro.ixnenia.wuxing.views.OxygenCheckedTextView;

	public class AddressesAdapter extends ArrayAdapter<AddressModel> {
        int layoutResourceId;
        Context context;
	    public ArrayList<AddressModel> data;
	    public AddressesAdapter(Context context, int textViewResourceId, ArrayList<AddressModel> objects) {
	       super(context, textViewResourceId, objects);
	       layoutResourceId = textViewResourceId;
	       this.context = context;
	       this.data = objects;
	    }
	    
	    public static class ViewHolder {
	        public OxygenCheckedTextView addressName;
	        public AddressModel address;
	    }
	    @Override
	    public int getCount() {
	    	int l_len = 0;
	    	// A null list yields zero rows instead of a NullPointerException.
	    	l_len = (this.data != null && this.data instanceof ArrayList) ? this.data.size() : 0;
	    	return l_len;
	    }
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View v = convertView;
	        ViewHolder holder = null;
	        if(v == null) {
	            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(layoutResourceId, parent, false);
	            holder = new ViewHolder();

	            // The inflated layout must contain an OxygenCheckedTextView with id
	            // android.R.id.text1.
	            holder.addressName = (OxygenCheckedTextView)v.findViewById(android.R.id.text1);

	            v.setTag(holder);
	        } else {
	            holder = (ViewHolder) v.getTag();
	        }

	        AddressModel address =  this.data.get(position);
	        if (address != null) {
	        	holder.addressName.setText(address.getFullText());
	        	holder.address = address;
	        	// The row is checked only when both flags are positive, so is_default 1 with
	        	// is_favorite 0 leaves it unchecked.
	        	if (address.is_default > 0 && address.is_favorite > 0)
	        		holder.addressName.setChecked(true);
	        	else
	        		holder.addressName.setChecked(false);
	        }
	        return v;

	    }
	}
