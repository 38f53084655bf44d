/*
 * Adapts a list of Cart orders into rows showing the total price with currency and product count,
 * the order hash, the finish date and time, and a favorite toggle. Views are reused through a
 * ViewHolder kept as the row's tag. The row container's tag holds the position, while the favorite
 * button and containerFH carry the Cart itself, so click handlers on those views can find their
 * order.
 */
package ro.ixnenia.wuxing.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import ro.ixnenia.wuxing.R;
import ro.ixnenia.wuxing.models.Cart;
import ro.ixnenia.wuxing.views.OxygenTextBoldView;
import ro.ixnenia.wuxing.views.OxygenTextView;

public class OrdersAdapter extends ArrayAdapter<Cart> {
        int layoutResourceId;
        Context context;
	    public List<Cart> data;
	    public OrdersAdapter(Activity context, int textViewResourceId, List<Cart> array) {
	       super(context, textViewResourceId, array);
	       layoutResourceId = textViewResourceId;
	       this.context = context;
	       data = array;
	    }
	    
	    public static class ViewHolder {
	    	public OxygenTextBoldView txtTotalNrProduse;
	        public OxygenTextView txtDataComanda;
	        public LinearLayout row11;
			public    ImageButton toggleToFav;
			public OxygenTextView txtIdComanda;
			public Cart order;
			public LinearLayout containerFH;
	    }
	    @Override
	    public int getCount() {
	    	int l_len = 0;
	    	// A null list yields zero rows.
	    	l_len = (this.data != null && this.data instanceof List) ? this.data.size() : 0;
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

	            holder.txtTotalNrProduse=(OxygenTextBoldView) v.findViewById(R.id.txtTotalNrProduse);
	            holder.txtDataComanda=(OxygenTextView) v.findViewById(R.id.txtDataComanda);
	            holder.row11 = (LinearLayout) v.findViewById(R.id.row11);
				holder.toggleToFav = (ImageButton) v.findViewById(R.id.toggleToFav);
				holder.txtIdComanda = (OxygenTextView) v.findViewById(R.id.txtIdComanda);
				holder.containerFH = (LinearLayout) v.findViewById(R.id.containerFH);
	            v.setTag(holder);
	        } else {
	            holder = (ViewHolder) v.getTag();
	        }
	        // Any exception while binding is printed and swallowed, so a failing order leaves its
	        // row only partly filled instead of stopping the list.
	        try {
				Cart order =  this.data.get(position);
				if (order != null) {
					// For example a total of 45.5, a currency with no name and 3 products gives
					// "45.50 lei / 3 " followed by the txt_products string; that string is
					// appended to the format itself, so it must not contain unescaped percent
					// signs.
					holder.txtTotalNrProduse.setText(String.format("%.2f %s / %s " +
							context.getResources().getString(R.string.txt_products),
							order.total_price_with_transport,
							order.currency.name == null ? "lei" : order.currency.name,
							order.products_nr ));
					holder.txtIdComanda.setText(order.hash);

					SimpleDateFormat date_formater = new SimpleDateFormat("yyyy", Locale.US);
					ParsePosition pos = new ParsePosition(0);

					// Without a finish date only the order label is shown.
					if (order.datefinished != null) {
						try {
							// Date parts come from the legacy Date getters: the month is
							// zero-based and the year counts from 1900, hence the +1 and +1900;
							// minutes are zero-padded, so 9 hours 7 minutes prints as 9:07.
							holder.txtDataComanda.setText(String.format("%s %s.%s.%s / %s:%02d",
									context.getResources().getString(R.string.label_order),
									order.datefinished.getDate(),
									order.datefinished.getMonth() + 1,
									order.datefinished.getYear() + 1900,
									order.datefinished.getHours(),
									order.datefinished.getMinutes()));
						} catch(Exception ex) {
							ex.printStackTrace();
						}
					} else holder.txtDataComanda.setText(context.getResources().getString(R.string.label_order));
					holder.row11.setTag(position);
					// The toggle's background shows the favorite state, fav_active when
					// is_favorite is true.
					if (order.is_favorite)
						holder.toggleToFav.setBackgroundResource(R.drawable.fav_active);
					else holder.toggleToFav.setBackgroundResource(R.drawable.fav_inactive);
					holder.toggleToFav.setTag(order);
					holder.containerFH.setTag(order);
					holder.order = order;
				}
	        } catch (Exception e) {
				e.printStackTrace();
			}
	        return v;

	    }
	}
