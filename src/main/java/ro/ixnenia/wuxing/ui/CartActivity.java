/*
 * Shows the shared cart in CommonUtilities.CART with one row per item, plus the delivery address,
 * the customer profile, the delivery fee and the order total, and lets the user change quantities,
 * edit items, pick an address or profile and send the order. onResume reloads the address and
 * user, sets up the views once through initView, then redraws the rows and total with
 * processLayout. Quantity taps change an item, recompute the totals in calculateCartTotal and
 * redraw. The transport cost is the cart's override when it is positive, else the restaurant's
 * fee, and AddressChangedAsyncTask can set that override by testing the delivery zone. Placing an
 * order sends the cart and address on a background task and opens a confirmation screen when the
 * response carries parameters.
 */
package ro.ixnenia.wuxing.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import ro.ixnenia.wuxing.R;
import ro.ixnenia.wuxing.models.AddressModel;
import ro.ixnenia.wuxing.models.Cart;
import ro.ixnenia.wuxing.models.CartItem;
import ro.ixnenia.wuxing.models.ProductOption;
import ro.ixnenia.wuxing.models.ProductOptionGroup;
import ro.ixnenia.wuxing.primitives.BaseActivity;
import ro.ixnenia.wuxing.utils.CommonUtilities;
import ro.ixnenia.wuxing.utils.ServerResponse;
import ro.ixnenia.wuxing.utils.ServerUtilities;
import ro.ixnenia.wuxing.views.LobsterButton;
import ro.ixnenia.wuxing.views.LobsterTextView;
import ro.ixnenia.wuxing.views.OxygenButton;
import ro.ixnenia.wuxing.views.OxygenEditText;
import ro.ixnenia.wuxing.views.OxygenTextBoldView;
import ro.ixnenia.wuxing.views.OxygenTextView;

public class CartActivity extends BaseActivity {

    private LobsterTextView labelAdresa;
    private OxygenTextView txtAdresaDefault;
    private TextView txtAfisareProfil;
    private OxygenTextBoldView txtTotalOrderPriceInteger;
    private OxygenTextBoldView txtTotalOrderCurrency;

    /**
     * Address shown on screen and sent with the order. onResume sets it to the cart's chosen
     * address when delivery_addr_id is above -1 and that lookup finds one, otherwise to the stored
     * default. It stays null when neither exists.
     */
    private AddressModel mAddress;
    private LobsterButton btnPlaceOrder;
    private Button btnProfileAction;
    private OxygenButton btnAddressAction;

    private LinearLayout productsContainer;

    // DELIVERY
    private LinearLayout containerCostTransport;
    private OxygenTextView txtDeliveryInteger;
    private OxygenTextView txtDeliveryDecimal;
    private OxygenTextView txtDeliveryCurrency;

    /**
     * Spinner layout and progress dialog shown while an order is being sent; both are created on
     * the first order attempt and reused by later ones.
     */
    private View loaderView;
    private ProgressDialog pProgDlg;

    private OxygenEditText editTxtOrderInstructions;

    /**
     * Only sets the layout here; the views are looked up in initView, which onResume calls on the
     * first resume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reset first so an address from an earlier resume is not kept when both the cart's
        // address lookup and the default come back empty.
        this.mAddress = null;
        if (CommonUtilities.CART != null && CommonUtilities.CART.delivery_addr_id > -1) {
            this.mAddress = CommonUtilities.getDBHelper().getAddress(CommonUtilities.CART.delivery_addr_id);
        }

        if (this.mAddress == null) {
            this.mAddress = CommonUtilities.getDBHelper().getDefaultAddress();
        }

        // btnAddressAction is null only before the first initView, so views and listeners are set
        // up once, and later resumes only refresh their contents.
        if (btnAddressAction == null) {
            initView();
        }
        
        // An address with a street name can be changed; without one, an address is to be added.
        if (this.mAddress != null && this.mAddress.street_name != null) {
            btnAddressAction.setText(R.string.txt_change);
            txtAdresaDefault.setText(mAddress.getFullText());
        }
        else {
            btnAddressAction.setText(R.string.txt_add);
            txtAdresaDefault.setText("");
        }

        // A user counts as signed in here only when present, with a positive id and a status other
        // than 0; otherwise the profile button offers to add one and the profile text is left as
        // it was.
        if (CommonUtilities.LOGGED_USER == null || CommonUtilities.LOGGED_USER.id <= 0 || CommonUtilities.LOGGED_USER.status == 0) {
            btnProfileAction.setText(R.string.txt_add);
        }
        else {
            btnProfileAction.setText(R.string.txt_change);
            txtAfisareProfil.setText(String.format("%s %s \n %s", CommonUtilities.LOGGED_USER.name, CommonUtilities.LOGGED_USER.surname, CommonUtilities.LOGGED_USER.phone_no));
        }

        // Runs after the address and profile texts are set, so a cart changed on another screen
        // shows its current rows and total on return.
        processLayout();

        // Back from an address screen that changed the address: the zone test sets the fee.
        if (CommonUtilities.ADDRESS_CHANGED) {
            CommonUtilities.ADDRESS_CHANGED = false;
            new AddressChangedAsyncTask().execute();
        }
    }

    /**
     * Leaving this screen for good drops the shared cart, so any screen opened afterwards finds
     * CommonUtilities.CART null.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        CommonUtilities.CART = null;
    }

    /**
     * Rebuilds the whole product list from the cart on each call and writes the total; when the
     * cart is null or its cart_id is not positive it does nothing and leaves the earlier rows and
     * total on screen.
     */
    private void processLayout() {

        setCustomTitle(R.string.txt_my_order);
        hideMenuToggleButton();

        if (CommonUtilities.CART != null && CommonUtilities.CART.cart_id > 0) {

            productsContainer = (LinearLayout) findViewById(R.id.productsContainer);
            // Old rows are removed first because every call inflates a fresh row per item; without
            // this each quantity change would append another copy of the list.
            productsContainer.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A row is added for every item, hidden ones included, so child positions in the
            // container match item indexes and the index tags set below stay valid.
            for (int i = 0; i < CommonUtilities.CART.items.size(); i++) {

                String selected_items = "";
                CartItem item = CommonUtilities.CART.items.get(i);
                View viewTemp = inflater.inflate(R.layout.row_cart_item, null, false);

                // Items whose quantity is 0 or below keep a row, but it is GONE, and
                // calculateCartTotal skips them as well.
                if (item.quantity > 0) {

                    LobsterTextView txtProductName = (LobsterTextView) viewTemp.findViewById(R.id.txtProductName);
                    OxygenTextView txtProductContent = (OxygenTextView) viewTemp.findViewById(R.id.txtProductContent);

                    OxygenTextView txtProductPriceInteger = (OxygenTextView) viewTemp.findViewById(R.id.txtProductPriceInteger);
                    OxygenTextView txtProductPriceDecimal = (OxygenTextView) viewTemp.findViewById(R.id.txtProductPriceDecimal);

                    OxygenTextView txtProductCurrency = (OxygenTextView) viewTemp.findViewById(R.id.txtProductCurrency);
                    OxygenTextView txtProductQty = (OxygenTextView) viewTemp.findViewById(R.id.txtProductQty);

                    ImageButton btnQtyUp = (ImageButton) viewTemp.findViewById(R.id.btnQtyUp);
                    ImageButton btnQtyDown = (ImageButton) viewTemp.findViewById(R.id.btnQtyDown);

                    RelativeLayout rlHolder = (RelativeLayout) viewTemp.findViewById(R.id.rlHolder);

                    if (item.product != null) {

                        txtProductName.setText(item.product.name);

                        // Checked options from all groups are joined in order with ", ", e.g.
                        // checked "Cheese" then "Bacon" give "Cheese, Bacon"; with none checked
                        // the line is empty.
                        if (item.product.options != null && item.product.options.size() > 0) {

                            for (ProductOptionGroup pog : item.product.options) {
                                for (ProductOption po : pog.options) {
                                    if (po.isChecked) {
                                        if (selected_items.length() == 0) {
                                            selected_items += po.name;
                                        } else {
                                            selected_items += ", " + po.name;
                                        }
                                    }
                                }
                            }

                        }
                        txtProductContent.setText(selected_items);

                        // The line price is split at the decimal point of its Double string: 37.5
                        // gives "37" and ".50", because a single decimal digit gets a trailing 0,
                        // while 12.75 gives "12" and ".75", and 37.0 gives "37" and ".00".
                        String[] splitter = String.valueOf(item.product_price_total).split("\\.");
                        txtProductPriceInteger.setText(String.format(Locale.US, "%s", splitter[0]));
                        txtProductPriceDecimal.setText(String.format(Locale.US, ".%s", (splitter[1].length() == 1 ? splitter[1] + "0" : splitter[1])));

                        txtProductCurrency.setText(item.product.currency.name);
                        txtProductQty.setText(String.valueOf(String.valueOf(item.quantity)) + "x");

                        // The item index is stored as the tag on the quantity text and both
                        // quantity buttons; changeQuantityCartUp and changeQuantityCartDown read
                        // it back to find the item.
                        txtProductQty.setTag(i);
                        btnQtyUp.setTag(i);
                        btnQtyDown.setTag(i);

                        // tapping the row opens the product for editing
                        rlHolder.setTag(i);
                        rlHolder.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The size check skips the click when the tag no longer points
                                // into the current item list.
                                int position = (int) v.getTag();
                                if (CommonUtilities.CART != null && CommonUtilities.CART.items != null && CommonUtilities.CART.items.size() >= (position + 1)) {
                                    CartItem item = CommonUtilities.CART.items.get(position);
                                    Intent intent = new Intent(CartActivity.this, ProductsActivity.class);
                                    intent.putExtra("SELECTED_MENU_IDX", 9);
                                    intent.putExtra("SELECTED_CATEGORY_ID", item.product.category.id);
                                    intent.putExtra("PRODUCT_ID", item.product.id);
                                    // The tapped cart item is passed along with the product and
                                    // category ids, and FLAG_ACTIVITY_REORDER_TO_FRONT brings an
                                    // already running ProductsActivity forward instead of starting
                                    // another.
                                    intent.putExtra("CARTITEM", item);
                                    intent.putExtra("DISPLAY_CART_BUTTON", false);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                    startActivity(intent);
                                }
                            }
                        });



                    }

                } else {
                    viewTemp.setVisibility(View.GONE);
                }


                productsContainer.addView(viewTemp, i);

            }

            // Two decimals in the device locale, e.g. 54.5 shows as "54.50", or "54,50" where a
            // comma is the decimal mark; the value is the stored total_price_with_transport that
            // calculateCartTotal keeps current.
            txtTotalOrderPriceInteger.setText(String.format("%.2f", CommonUtilities.CART.total_price_with_transport));
            if (CommonUtilities.CART.currency != null && CommonUtilities.CART.currency.name != null) {
                txtTotalOrderCurrency.setText(CommonUtilities.CART.currency.name);
            }

        }


    }

    /**
     * Looks up the views, wires the profile, address and order buttons, then fills the delivery
     * box; onResume calls it once, before any of these fields are used.
     */
    public void initView() {

        labelAdresa = (LobsterTextView) findViewById(R.id.label_adresa);
        // Focus goes to the label so that it is not given to another focusable view, such as the
        // instructions field, when the screen opens.
        labelAdresa.setFocusableInTouchMode(true);
        labelAdresa.requestFocus();

        txtAdresaDefault = (OxygenTextView) findViewById(R.id.txtAdresaDefault);
        txtAfisareProfil = (TextView) findViewById(R.id.txtAfisareProfil);
        txtTotalOrderPriceInteger = (OxygenTextBoldView) findViewById(R.id.txtTotalOrderPriceInteger);
        txtTotalOrderCurrency = (OxygenTextBoldView) findViewById(R.id.txtTotalOrderCurrency);

        btnPlaceOrder = (LobsterButton) findViewById(R.id.btnAddToCart);
        btnProfileAction = (Button) findViewById(R.id.btnProfileAction);
        btnAddressAction = (OxygenButton) findViewById(R.id.btnAddressAction);

        editTxtOrderInstructions = (OxygenEditText) findViewById(R.id.editTxtOrderInstructions);

        containerCostTransport = (LinearLayout) findViewById(R.id.containerCostTransport);
        txtDeliveryInteger = (OxygenTextView) findViewById(R.id.txtDeliveryInteger);
        txtDeliveryDecimal = (OxygenTextView) findViewById(R.id.txtDeliveryDecimal);
        txtDeliveryCurrency = (OxygenTextView) findViewById(R.id.txtDeliveryCurrency);

        btnProfileAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intentAccount;
                // Here only a null user or a non-positive id leads to registration, and any other
                // user goes to profile editing. Both screens use request code 99, and on return
                // onResume refreshes the texts.
                if (CommonUtilities.LOGGED_USER == null || CommonUtilities.LOGGED_USER.id <= 0) {
                    intentAccount = new Intent(CartActivity.this, RegisterActivity.class);
                } else {
                    intentAccount = new Intent(CartActivity.this, EditProfileActivity.class);
                }
                intentAccount.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivityForResult(intentAccount, 99);

            }
        });

        btnAddressAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intentAccount;
                // The address the user leaves these screens with, the default, replaces the cart's own.
                CommonUtilities.CART.delivery_addr_id = -1;
                // With no address, or one without a street name, the user adds a new address;
                // otherwise the address list opens.
                if (CartActivity.this.mAddress == null || CartActivity.this.mAddress.street_name == null) {
                    intentAccount = new Intent(CartActivity.this, AddNewAddress.class);
                } else {
                    intentAccount = new Intent(CartActivity.this, AddressesActivity.class);
                }
                intentAccount.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivityForResult(intentAccount, 99);

            }
        });

        // PLACE ORDER
        btnPlaceOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checks run in order: network, a cart with at least one item (zero-quantity items
                // count), a user, then an address. The first check that fails decides the message
                // or screen shown.
                if (!CommonUtilities.isNetworkAvailable()) {
                    Toast.makeText(CartActivity.this, CartActivity.this.getResources().getString(R.string.no_network_message), Toast.LENGTH_LONG).show();
                } else if (CommonUtilities.CART != null && CommonUtilities.CART.items.size() > 0) {

                    // Only a null user is sent to registration here, a looser test than the id and
                    // status test in onResume.
                    if (CommonUtilities.LOGGED_USER == null) {
                        Intent intent = new Intent(CartActivity.this, RegisterActivity.class);
                        startActivityForResult(intent, 99);
                    } else if (CartActivity.this.mAddress == null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(CartActivity.this);
                        builder.setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                        builder.setCancelable(false);
                        builder.setTitle(R.string.txt_cart);
                        builder.setMessage(R.string.txt_address_required);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    } else {

                        // The instructions text always replaces the cart's observations, with an
                        // empty string when the field is empty.
                        if (CartActivity.this.editTxtOrderInstructions.getText().toString() != null) {
                            CommonUtilities.CART.observations = CartActivity.this.editTxtOrderInstructions.getText().toString();
                        }

                        // The order is sent on a background thread. The response field is written
                        // in doInBackground and read in onPostExecute on the main thread, and the
                        // returned Cart is always null.
                        new AsyncTask<Void, Void, Cart>() {

                            private ServerResponse response;

                            @Override
                            protected Cart doInBackground(Void... params) {
                                try {
                                    response = ServerUtilities.addOrder(CommonUtilities.CART, CartActivity.this.mAddress);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    response = new ServerResponse(true, getString(R.string.server_communication_error));
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Cart result) {

                                // The dialog is dismissed, not discarded, so the next order
                                // attempt shows the same instance again.
                                if (CartActivity.this.pProgDlg != null)
                                    CartActivity.this.pProgDlg.dismiss();

                                String message = "";

                                if (response.isError) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(CartActivity.this);
                                    builder.setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.setCancelable(false);
                                    builder.setMessage(response.message);
                                    AlertDialog dialog = builder.create();
                                    dialog.show();
                                } else {

                                    // On success the confirmation screen opens only when the
                                    // response has parameters. The message is data.message, or
                                    // stays empty when that path is missing, and the screen still
                                    // opens.
                                    if (response.params.length() > 0) {
                                        try {
                                            message = response.params.getJSONObject("data").getString("message");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        Intent intent = new Intent(CartActivity.this, OrderPlaced.class);
                                        intent.putExtra("MESSAGE", message);
                                        startActivity(intent);
                                    }
                                }

                                super.onPostExecute(result);
                            }

                            @Override
                            protected void onPreExecute() {
                                // The first use builds the dialog and the rotating spinner view;
                                // later uses just show it again.
                                if (CartActivity.this.pProgDlg == null) {
                                    CartActivity.this.pProgDlg = new ProgressDialog(CartActivity.this);

                                    if (CartActivity.this.loaderView == null) {
                                        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                        CartActivity.this.loaderView = inflater.inflate(R.layout.spinner, null);
                                    }
                                    Animation animation = AnimationUtils.loadAnimation(CartActivity.this, R.anim.rotate);
                                    loaderView.startAnimation(animation);

                                    CartActivity.this.pProgDlg.setIndeterminate(true);
                                    CartActivity.this.pProgDlg.setCancelable(false);
                                    CartActivity.this.pProgDlg.setCanceledOnTouchOutside(false);
                                    CartActivity.this.pProgDlg.show();
                                    // The content view is set after show(), once the dialog has
                                    // built its own layout, so the spinner replaces the default
                                    // progress layout.
                                    CartActivity.this.pProgDlg.setContentView(loaderView);
                                    CartActivity.this.pProgDlg.getWindow().setGravity(Gravity.CENTER);
                                } else {
                                    CartActivity.this.pProgDlg.show();
                                }
                                super.onPreExecute();
                            }

                        }.execute(null, null, null);

                    }

                } else {
                    Toast.makeText(CartActivity.this, R.string.txt_no_products, Toast.LENGTH_SHORT).show();
                }

            }
        });

        displayDeliveryBox();
    }

    /**
     * Works out the transport cost and shows or hides the delivery box. A positive override wins,
     * else a positive restaurant fee, else the cost is 0 and the box and currency are hidden. For
     * example, no override and a fee of 7.5 give "7." and "50", and a fee of 7.0 gives "7." and
     * "00".
     */
    public void displayDeliveryBox() {
        double cost_transport = 0D;

        if (CommonUtilities.CART != null && CommonUtilities.CART.delivery_cost_overide != null && CommonUtilities.CART.delivery_cost_overide > 0D) {
            cost_transport = CommonUtilities.CART.delivery_cost_overide;
        }
        else if (CommonUtilities.CART != null && CommonUtilities.CART.restaurant.delivery_fee > 0D) {
            cost_transport = CommonUtilities.CART.restaurant.delivery_fee;
        }

        if (cost_transport > 0D) {

            String[] splitter = String.valueOf(cost_transport).split("\\.");
            txtDeliveryInteger.setText(String.format(Locale.US,"%s.", splitter[0]));
            txtDeliveryDecimal.setText(String.format(Locale.US,"%s", (splitter[1].length() == 1) ? splitter[1]+"0" : splitter[1]));

            if (CommonUtilities.CART != null && CommonUtilities.CART.currency != null) {
                txtDeliveryCurrency.setText(CommonUtilities.CART.currency.name);
            }
            else {
                txtDeliveryCurrency.setText("");
            }

            txtDeliveryCurrency.setVisibility(View.VISIBLE);
            containerCostTransport.setVisibility(View.VISIBLE);
        }
        else {
            txtDeliveryCurrency.setVisibility(View.GONE);
            containerCostTransport.setVisibility(View.GONE);
        }

    }

    /**
     * No reaction to connectivity changes here; placing an order checks the network when the
     * button is tapped.
     */
    @Override
    protected void onNetworkIsBack() {

    }

    @Override
    protected void onNetworkIsGone() {

    }

    /**
     * Handler for a view tagged with an item index; it raises that item's quantity by one and
     * redraws.
     */
    public void changeQuantityCartUp(View v) {
        int index = (int) v.getTag();
        Bundle extra = new Bundle();
        extra.putInt("index", index);
        processSelectedQuantity(1, extra);
    }


    /**
     * Lowers the quantity by one with no bound here; once it reaches 0 or below the row is hidden
     * and left out of the total.
     */
    public void changeQuantityCartDown(View v) {
        int index = (int) v.getTag();
        Bundle extra = new Bundle();
        extra.putInt("index", index);
        processSelectedQuantity(-1, extra);
    }

    /**
     * Changes the item's quantity by qty and recomputes its line price as (options price per unit
     * + product price) times quantity, then refreshes totals and rows. For example, options 2.5,
     * price 10 and quantity 2 going up give quantity 3 and a line price of 37.5.
     */
    private void processSelectedQuantity(int qty, Bundle extra) {


        CartItem item = CommonUtilities.CART.items.get(extra.getInt("index"));

        item.quantity += qty;
        item.product_price_total = (item.options_price_per_unit + item.product.price) * item.quantity;

        // Totals are recomputed before processLayout because it reads total_price_with_transport.
        calculateCartTotal();
        processLayout();

    }

    /**
     * Sums the line prices of items with a positive quantity into total_price, then adds transport
     * to get total_price_with_transport.
     */
    public void calculateCartTotal() {
        CommonUtilities.CART.total_price = 0D;

        for (CartItem cart_item : CommonUtilities.CART.items) {
            if (cart_item.quantity > 0) {
                CommonUtilities.CART.total_price += cart_item.product_price_total;
            }
        }

        // Transport is the override when there is one, else the restaurant fee, as the delivery
        // box shows it. For example, items 37.5 + 12 with an override of 5 give 54.5.
        CommonUtilities.CART.total_price_with_transport = CommonUtilities.CART.total_price
                + (CommonUtilities.CART.delivery_cost_overide != null && CommonUtilities.CART.delivery_cost_overide > 0D ? CommonUtilities.CART.delivery_cost_overide : CommonUtilities.CART.restaurant.delivery_fee);
    }

    /** {@inheritDoc} */
    @Override
    public String getGAScreenName() {
        return "Comanda mea";
    }


    /**
     * Tests the delivery zone for the default address. When the server reports a new location, it
     * takes the first restaurant's delivery fee as the cart's transport override and redraws.
     */
    class AddressChangedAsyncTask extends AsyncTask<Void, Void, ServerResponse> {

        /**
         * Written by doInBackground and read by onPostExecute. It stays null when there is no cart
         * or no positive cart_id, and then nothing changes.
         */
        ServerResponse resp = null;

        @Override
        protected ServerResponse doInBackground(Void... params) {

            if (CommonUtilities.CART != null && CommonUtilities.CART.cart_id > 0) {
                // This local address is read from the database as the default and is separate from
                // the activity's mAddress field.
                AddressModel mAddress = CommonUtilities.getDBHelper().getDefaultAddress();
                resp = ServerUtilities.testDeliveryZone(CommonUtilities.CART, mAddress);
            }

            return null;
        }

        @Override
        protected void onPostExecute(ServerResponse result) {
            super.onPostExecute(result);

            if (resp != null && resp.params != null) {
                try {
                    JSONObject data = resp.params.getJSONObject("data");

                    // Only status 2 together with a newLocation changes anything; any other answer
                    // leaves the override and totals as they are.
                    if (data.getInt("status") == 2 && data.has("newLocation")) {

                        // An empty restaurants array or a missing key throws JSONException, which
                        // is caught below and leaves the cart unchanged.
                        JSONObject restaurantJSON = data.getJSONObject("newLocation").getJSONArray("restaurants").getJSONObject(0);

                        if (restaurantJSON != null) {
                            // The order matters: the override is set, the totals are recomputed
                            // from it, and then the rows, the total and the delivery box are
                            // redrawn.
                            CommonUtilities.CART.delivery_cost_overide = restaurantJSON.getDouble("delivery_fee");
                            calculateCartTotal();
                            processLayout();
                            displayDeliveryBox();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
    }
}
