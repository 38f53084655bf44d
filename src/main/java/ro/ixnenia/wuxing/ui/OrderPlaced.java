/*
 * Shows the order confirmation text passed in the MESSAGE extra and advances the finished-orders
 * counter that drives the rate-app prompt. It also clears the global cart state so the next order
 * starts from an empty cart, and its OK button returns to MainActivity.
 */
package ro.ixnenia.wuxing.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import ro.ixnenia.wuxing.R;
import ro.ixnenia.wuxing.primitives.BaseActivity;
import ro.ixnenia.wuxing.utils.CommonUtilities;
import ro.ixnenia.wuxing.views.LobsterButton;
import ro.ixnenia.wuxing.views.OxygenTextView;

public class OrderPlaced extends BaseActivity {

	private LobsterButton btnOk;
	private OxygenTextView txtMessage;
	private String MESSAGE;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_placed);
		initView();
		setupActions();
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			MESSAGE = extras.getString("MESSAGE");
		} else {
			// Without extras, the message view is set to an empty string.
			MESSAGE = "";
		}

		// The counter grows by one per placed order, not again when the screen is recreated. Odd
		// counts (1, 3, 5…) set the rate-app flag and timestamp; even counts leave them untouched.
		int nrComenziFinalizate = CommonUtilities.getNumberOfFinishedOrders() + (savedInstanceState == null ? 1 : 0);
		CommonUtilities.setNumberOfFinishedOrders(nrComenziFinalizate);

		if (nrComenziFinalizate > 0) {

			if (nrComenziFinalizate % 2 == 0) {
				// do nothing
			} else {
				CommonUtilities.setShowRateApp(1);
				CommonUtilities.setShowRateAppTime(System.currentTimeMillis());
			}
		}

		hideMenuToggleButton();
		txtMessage.setText(MESSAGE);

		// Reset after the counter update, so the next add-to-cart request in OptionsFragment sends
		// CART_ID -1 and a null CART instead of the finished order's cart.
		CommonUtilities.CART = null;
		CommonUtilities.CART_ID = -1;
		CommonUtilities.newCartForMainProducts();

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private void initView() {
		btnOk = (LobsterButton) findViewById(R.id.btnOk);
		txtMessage = (OxygenTextView) findViewById(R.id.txtMessage);
		setCustomTitle(R.string.txt_order_finished);

	}

	private void setupActions() {
		btnOk.setOnClickListener(goHomeYouAreDrunkListener);

	}

	private View.OnClickListener goHomeYouAreDrunkListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			CommonUtilities.refreshHistory = true;
			Intent intent = new Intent(getApplicationContext(),
					MainActivity.class);
			// CLEAR_TOP removes the activities stacked above an existing MainActivity, and
			// finish() closes this screen as well, so Back does not return to the confirmation.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	};

	@Override
	protected void onNetworkIsBack() {

	}

	@Override
	protected void onNetworkIsGone() {

	}

	@Override
	public String getGAScreenName() {
		return "Comanda finalizata";
	}

}
