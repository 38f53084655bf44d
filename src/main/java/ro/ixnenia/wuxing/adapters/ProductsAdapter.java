/*
 * Feeds a sectioned product list: each SectionItem is one section, whose header shows its
 * CategoryModel and whose rows show the CartItem entries in mProducts. Row and header views are
 * inflated once, their child views cached in a holder kept as the view's tag, and rebound on
 * reuse. Tapping a row hands the product id to the hosting ProductsActivity. The add-to-cart
 * button and the header's category button only receive the bound model as their tag here. getItem
 * and getItemId return null and 0 instead of looking anything up.
 */
package ro.ixnenia.wuxing.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

import ro.ixnenia.wuxing.R;
import ro.ixnenia.wuxing.models.CartItem;
import ro.ixnenia.wuxing.models.CategoryModel;
import ro.ixnenia.wuxing.models.ProductModel;
import ro.ixnenia.wuxing.models.SectionItem;
import ro.ixnenia.wuxing.ui.ProductsActivity;
import ro.ixnenia.wuxing.views.LobsterTextView;
import ro.ixnenia.wuxing.views.OxygenTextView;

public class ProductsAdapter extends SectionedBaseAdapter {
    private Activity context;
    /**
     * One entry per section, in display order; getSectionCount is its size.
     */
    private ArrayList<SectionItem> items = null;
    private int nrCategories = 0;

    public ProductsAdapter(Activity context, ArrayList<SectionItem> objects, int nrCategories) {
        this.context = context;
        this.items = objects;
        this.nrCategories = nrCategories;
    }

    public static class ViewHolder {
        LobsterTextView productName;
        OxygenTextView txtProductContent;
        OxygenTextView txtProductPriceInteger;
        OxygenTextView txtProductPriceDecimal;
        RelativeLayout rlRow;
        ImageButton addToCartFromRow;
        OxygenTextView txtProductQty;
        OxygenTextView labelPriceFrom;
    }

    public static class CategoryViewHolder {
        LobsterTextView listTextView;
        ImageButton imgSelectCategories;
    }

    public Object getItem(int section, int position) {
        return null;
    }

    public long getItemId(int section, int position) {
        return 0;
    }

    public int getSectionCount() {
        return this.items.size();
    }

    /**
     * The row count comes from getTotalProducts, while getItemView reads mProducts.get(position);
     * a position past the end of mProducts throws inside getItemView's try, and the row keeps
     * whatever a reused view showed.
     */
    public int getCountForSection(int section) {
        return items.get(section).getTotalProducts();
    }

    public View getItemView(int section, int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.row_product, parent, false);
            holder = new ViewHolder();
            holder.productName = (LobsterTextView) convertView.findViewById(R.id.txtProductName);
            holder.txtProductContent = (OxygenTextView) convertView.findViewById(R.id.txtProductContent);
            holder.txtProductPriceInteger = (OxygenTextView) convertView.findViewById(R.id.txtProductPriceInteger);
            holder.txtProductPriceDecimal = (OxygenTextView) convertView.findViewById(R.id.txtProductPriceDecimal);
            holder.rlRow = (RelativeLayout) convertView.findViewById(R.id.rlRow);
            holder.txtProductQty = (OxygenTextView) convertView.findViewById(R.id.txtProductQty);
            holder.labelPriceFrom = (OxygenTextView) convertView.findViewById(R.id.labelPriceFrom);
            holder.addToCartFromRow = (ImageButton) convertView.findViewById(R.id.addToCartFromRow);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        try {
            // Cart items are indexed by section, then by position; a null product leaves a
            // recycled row's old content in place.
            CartItem cart_item = items.get(section).mProducts.get(position);
            ProductModel prod = cart_item.product;
            if (prod != null) {
                holder.productName.setText(prod.name.toString());
                holder.txtProductContent.setText(prod.description);

                // The price is split on the decimal point of its double text. E.g. 12.5 gives
                // "12." and "5", padded to "50"; 12.0 gives "12." and "00"; more than two
                // decimals, as in 12.345, are shown as they are.
                String[] splitter = String.valueOf(prod.price).split("\\.");
                holder.txtProductPriceInteger.setText(String.format(Locale.US, "%s.", splitter[0]));
                holder.txtProductPriceDecimal.setText(String.format(Locale.US, "%2s", ((splitter[1].length() == 1) ? splitter[1] + "0" : splitter[1])));

                // The product rides on the row's tag, and the listener reads it back from the
                // clicked view rather than from the outer variable, so the row opens the product
                // it currently shows.
                holder.rlRow.setTag(prod);
                holder.rlRow.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ProductModel prod = (ProductModel) v.getTag();
                        if (prod != null) {
                            // Assumes the adapter's activity is a ProductsActivity; a failed cast
                            // or a failing openProduct is printed and ignored.
                            try {
                                ((ProductsActivity) context).openProduct(prod.id);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else
                            Toast.makeText(context, "Invalid embeded product", Toast.LENGTH_SHORT).show();
                    }
                });

                // The "from" price label shows only for products with de_la set.
                if (!prod.de_la)
                    holder.labelPriceFrom.setVisibility(View.GONE);
                else holder.labelPriceFrom.setVisibility(View.VISIBLE);

                // A positive quantity shows as, e.g., "3x"; zero or a negative value clears the
                // label and hides it.
                int qty = cart_item.quantity;
                if (qty > 0) {
                    holder.txtProductQty.setText(String.format("%s", qty + "x"));
                    holder.txtProductQty.setVisibility(View.VISIBLE);
                } else {
                    holder.txtProductQty.setText("");
                    holder.txtProductQty.setVisibility(View.GONE);
                }
                // Only the tag is set here, so the button carries the product of the row it
                // currently shows.
                holder.addToCartFromRow.setTag(prod);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        CategoryViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.section_view, parent, false);
            holder = new CategoryViewHolder();

            holder.listTextView = (LobsterTextView) convertView.findViewById(R.id.listTextView);
            holder.imgSelectCategories = (ImageButton) convertView.findViewById(R.id.imgSelectCategories);

            convertView.setTag(holder);
        } else {
            holder = (CategoryViewHolder) convertView.getTag();
        }

        try {
            // A null category skips binding, so a reused header keeps its previous text and button
            // state.
            CategoryModel cat_model = items.get(section).mCategory;
            if (cat_model != null) {
                holder.listTextView.setText(cat_model.name);
                holder.imgSelectCategories.setTag(cat_model);

                // The category button is visible only in the first header; INVISIBLE hides it
                // without removing its space from the layout.
                if (section == 0) {
                    holder.imgSelectCategories.setVisibility(View.VISIBLE);
                } else holder.imgSelectCategories.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return (convertView);
    }
}
