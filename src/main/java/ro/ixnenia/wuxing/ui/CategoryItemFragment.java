/*
 * Shows one menu category as a tile built only from its arguments: the image decoded from a local
 * path at 250 by 250, the name, and a minimum-price line with the price in bold when it is
 * positive. Tapping the tile starts the host's progress dialog and opens ProductsActivity for the
 * category id. The arguments bundle must be set, and the host must be a MainActivity.
 */
package ro.ixnenia.wuxing.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ro.ixnenia.wuxing.R;
import ro.ixnenia.wuxing.utils.CommonUtilities;

public class CategoryItemFragment extends Fragment {

    /**
     * Argument keys read in onCreateView and again in the click handler.
     */
    public static final String ARG_CATEGORY_NAME = "category_name";
    public static final String ARG_CATEGORY_ID = "category_id";
    public static final String ARG_IMAGE_PATH = "image_path";
    public static final String ARG_MIN_PRICE = "min_price";

    /**
     * Android recreates fragments through this public no-argument constructor.
     */
    public CategoryItemFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_category_item, container, false);
        ImageView ivCategoryImage = (ImageView)rootView.findViewById(R.id.ivCategoryImage);
        TextView tvCategoryname = (TextView)rootView.findViewById(R.id.tvCategoryName);
        TextView tvMinimumPrice = (TextView)rootView.findViewById(R.id.tvMininumPrice);

        // Set the image
        ivCategoryImage.setImageBitmap(
                CommonUtilities.decodeLocalFile(
                        getArguments().getString(ARG_IMAGE_PATH),
                        250,
                        250
                ));
        // Set the category name
        tvCategoryname.setText(getArguments().getString(ARG_CATEGORY_NAME));

        // Set the minimum price for the category products
        double min_price = getArguments().getDouble(ARG_MIN_PRICE);
        // getDouble gives 0.0 when the key is absent, so a missing price hides the line like a
        // zero one.
        if (min_price > 0) {
            // The price gets two decimals in the default locale, so 12.5 becomes "12.50", and the
            // currency is always "lei".
            String minimumPrice = String.format(
                    getActivity().getString(R.string.category_minimum_price),
                    String.format("%.2f",min_price),
                    "lei"
            );

            // Bold the price part that follows the colon
            int start = minimumPrice.indexOf(":") + 2;
            // start is two past the colon, skipping the colon and one space; with no colon,
            // indexOf gives -1 and start is 1.
            SpannableStringBuilder ssb = new SpannableStringBuilder(minimumPrice);
            ssb.setSpan(new StyleSpan(Typeface.BOLD), start, minimumPrice.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            tvMinimumPrice.setText(ssb);

            tvMinimumPrice.setVisibility(View.VISIBLE);
        }
        else {
            tvMinimumPrice.setVisibility(View.GONE);
        }

        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Show the progress dialog in MainActivity while the products open
                ((MainActivity)getActivity()).startProgressDlg();
                Intent intent = new Intent(getActivity(),ProductsActivity.class);
                // Reuses an existing ProductsActivity instead of stacking a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("SELECTED_CATEGORY_ID", getArguments().getInt(ARG_CATEGORY_ID));
                intent.putExtra("SELECTED_MENU_IDX",9);
                // Results come back to this fragment with request code 1009.
                startActivityForResult(intent, 1009);
            }
        });

        return rootView;
    }
}
