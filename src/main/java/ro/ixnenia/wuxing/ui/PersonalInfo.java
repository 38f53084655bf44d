/*
 * Shows the signed-in user's details with an edit button, or, when there is no such user, a prompt
 * whose header opens registration. The content is rebuilt in onResume, so returning from
 * EditProfileActivity or RegisterActivity shows current data. Both screens are started with
 * CODE_REFRESH_INFO_CONTENT, but onActivityResult only calls the superclass, so the refresh comes
 * from onResume alone.
 */
package ro.ixnenia.wuxing.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import ro.ixnenia.wuxing.R;
import ro.ixnenia.wuxing.primitives.BaseActivity;
import ro.ixnenia.wuxing.utils.CommonUtilities;
import ro.ixnenia.wuxing.views.OxygenButton;
import ro.ixnenia.wuxing.views.OxygenTextView;

public class PersonalInfo extends BaseActivity {

	public static final int START_CODE = 4000;
	public static final int CODE_REFRESH_INFO_CONTENT = 887;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_info);
		initMainMenu(R.id.drawer_layout_pers);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, not only at creation, and reattaches the click listeners each
		// time.
		setupContent();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	private void setupContent() {
		setCustomTitle(getResources().getString(R.string.txt_personal_info));
		// Details show only when USER_REMOTE_ID is above -1 and LOGGED_USER exists with a positive
		// id. Every other case, for example USER_REMOTE_ID 12 with LOGGED_USER null, gets the same
		// register prompt as USER_REMOTE_ID -1.
		if (CommonUtilities.USER_REMOTE_ID > -1) {
			if (CommonUtilities.LOGGED_USER != null && CommonUtilities.LOGGED_USER.id > 0) {
				((LinearLayout) findViewById(R.id.containerNoPersonalInfo)).setVisibility(View.GONE);
				((LinearLayout) findViewById(R.id.boxPersonalData)).setVisibility(View.VISIBLE);
				((OxygenTextView) findViewById(R.id.txtName)).setText(CommonUtilities.LOGGED_USER.name);
				((OxygenTextView) findViewById(R.id.txtSurname)).setText(CommonUtilities.LOGGED_USER.surname);
				((OxygenTextView) findViewById(R.id.txtPhone)).setText(CommonUtilities.LOGGED_USER.phone_no);
				((OxygenTextView) findViewById(R.id.txtEmail)).setText(CommonUtilities.LOGGED_USER.email);
				((OxygenTextView) findViewById(R.id.txtBirthday)).setText(CommonUtilities.LOGGED_USER.birthday);

				((OxygenButton) findViewById(R.id.btnAccountAction)).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Editing uses the same request code as the register branches, so every
						// launch from this screen returns under CODE_REFRESH_INFO_CONTENT.
						Intent intent = new Intent(getApplicationContext(), EditProfileActivity.class);
						startActivityForResult(intent, CODE_REFRESH_INFO_CONTENT);

					}
				});
			} else {
				((LinearLayout) findViewById(R.id.boxPersonalData)).setVisibility(View.GONE);
				((LinearLayout) findViewById(R.id.containerNoPersonalInfo)).setVisibility(View.VISIBLE);

				((LinearLayout) findViewById(R.id.headerButtonContainer)).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getApplicationContext(), RegisterActivity.class);
						startActivityForResult(intent, CODE_REFRESH_INFO_CONTENT);
					}
				});
			}

		} else {
			((LinearLayout) findViewById(R.id.boxPersonalData)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.containerNoPersonalInfo)).setVisibility(View.VISIBLE);
			((LinearLayout) findViewById(R.id.headerButtonContainer)).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(), RegisterActivity.class);
					startActivityForResult(intent, CODE_REFRESH_INFO_CONTENT);
				}
			});

		}

	}

	@Override
	protected void onNetworkIsBack() {

	}

	@Override
	protected void onNetworkIsGone() {

	}

	@Override
	public String getGAScreenName() {
		return "Contul meu";
	}

}
