/*
 * Lets the logged-in user edit name, surname, email and birthday, then saves them to the server
 * and, on success, to the shared logged user and the local database. onCreate builds a one-shot
 * save task, fills the form from CommonUtilities.LOGGED_USER, seeds today's date and wires the
 * birthday and save buttons. The static DatePickerFragment has no reference to the activity, so it
 * reads and writes the static date fields and the static birthdayBtn. Save validates the form,
 * builds a UsersModel and runs the task only while it is still pending.
 */
package ro.ixnenia.wuxing.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import ro.ixnenia.wuxing.R;
import ro.ixnenia.wuxing.models.UsersModel;
import ro.ixnenia.wuxing.primitives.BaseActivity;
import ro.ixnenia.wuxing.utils.CommonUtilities;
import ro.ixnenia.wuxing.utils.ServerUtilities;
import ro.ixnenia.wuxing.views.LobsterButton;
import ro.ixnenia.wuxing.views.OxygenButton;
import ro.ixnenia.wuxing.views.OxygenEditText;
import ro.ixnenia.wuxing.views.OxygenTextBoldView;
import ro.ixnenia.wuxing.views.OxygenTextView;

public class EditProfileActivity extends BaseActivity {

	protected static final int START_CODE = 3900;
	private OxygenEditText editTextName, editTextSurname, editTextEmail, editTextPhone;
	private LobsterButton btnSave;
	private UsersModel user;
	private Calendar calendar;
	/**
	 * Static so the static DatePickerFragment can reach them; setCalendar resets both sets to
	 * today each time the screen is created.
	 */
	private static int ziuaCurenta, lunaCurenta, anulCurent;
	private static int ziuaDataNastere, lunaDataNastere, anulDataNastere;
	private static SimpleDateFormat sdfDataNasterii;
	private static Date dataNasterii;
	private static String birthdayDate;
	/**
	 * Static so DatePickerFragment.onDateSet can write the formatted date straight onto the
	 * button.
	 */
	private static OxygenButton birthdayBtn;
	private OxygenTextView starMandatory;
	private OxygenTextBoldView txtPhone;
	
	//loader globals
	private ProgressDialog pProgDlg;
	private View loaderView;
	/**
	 * An AsyncTask can execute only once, so the save handler checks for PENDING and SaveTask
	 * swaps in a fresh instance after a failure.
	 */
	private AsyncTask<Void, Void, Void> mAsyncTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().hide();
		
		setContentView(R.layout.activity_edit_personalinfo);
		
		getSupportActionBar().show();
		hideMenuToggleButton();
		
		((Button) getSupportActionBar().getCustomView().findViewById(R.id.btCart)).setVisibility(View.GONE);
		
		// With no logged user with a positive id there is nothing to edit, so the screen is ended.
		if (CommonUtilities.LOGGED_USER == null || CommonUtilities.LOGGED_USER.id <= 0){
			finish();
		}
		
		// Declared locally so onPostExecute can create a new SaveTask for a retry.
		class SaveTask extends AsyncTask<Void, Void, Void> {
			
			 boolean response = true;
			
			@Override
			protected Void doInBackground(Void... params) {

				 // Passes the email the user had before this edit, because LOGGED_USER is only
				 // changed after the server accepts the update.
				 response = ServerUtilities
						.updateUserOnServer(user, CommonUtilities.LOGGED_USER.email);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (pProgDlg != null)
	            	pProgDlg.dismiss();
				// Phone is not copied; it is only shown, read-only, in txtPhone.
				if (response){

					CommonUtilities.LOGGED_USER.name = user.name;
					CommonUtilities.LOGGED_USER.surname = user.surname;
					CommonUtilities.LOGGED_USER.email = user.email;
					CommonUtilities.LOGGED_USER.birthday = user.birthday;
					CommonUtilities.getDBHelper().updateUser(CommonUtilities.LOGGED_USER);
					EditProfileActivity.this.finish();
				} else {
					// A new task lets the next tap on save try again.
					mAsyncTask = new SaveTask();
					Toast.makeText(EditProfileActivity.this, R.string.server_communication_error, Toast.LENGTH_LONG).show();
				}
				super.onPostExecute(result);
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				
				// The dialog and spinner view are built on the first save and reused on retries.
				if (pProgDlg == null){
					pProgDlg = new ProgressDialog(EditProfileActivity.this);
					if (loaderView == null) {
		    			LayoutInflater inflater = (LayoutInflater)
		                  getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    			loaderView = inflater.inflate(R.layout.spinner, null);
		    		}
		    		Animation animation= AnimationUtils.loadAnimation(EditProfileActivity.this, R.anim.rotate);
		    		loaderView.startAnimation(animation);
		    		
					pProgDlg.setIndeterminate(true);
					pProgDlg.setCancelable(false);
					pProgDlg.setCanceledOnTouchOutside(false);
					pProgDlg.show();
					// Set after show(), so the spinner layout replaces the content the progress
					// dialog builds when first shown.
					pProgDlg.setContentView(loaderView);
					pProgDlg.getWindow().setGravity(Gravity.CENTER);
				}else{
					pProgDlg.show();
				}
			}
			
		}
		mAsyncTask = new SaveTask();
		
		// initView must run before setupActions, which attaches listeners to the views it looks
		// up.
		initView();
		setCalendar();
		setupActions();
	}
	private void setCalendar(){
		calendar = Calendar.getInstance();
		// Both the current-date and birthday fields start at today, so the picker first opens on
		// today.
		ziuaCurenta = ziuaDataNastere = calendar.get(Calendar.DAY_OF_MONTH);
		lunaCurenta = lunaDataNastere = calendar.get(Calendar.MONTH);
		anulCurent = anulDataNastere = calendar.get(Calendar.YEAR);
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
		
		
		btnSave = (LobsterButton) findViewById(R.id.btnSavePI);
		editTextName = (OxygenEditText) findViewById(R.id.editTextName);
		editTextSurname = (OxygenEditText) findViewById(R.id.editTextSurname);
		editTextPhone = (OxygenEditText) findViewById(R.id.editTextPhone);
		editTextEmail = (OxygenEditText) findViewById(R.id.editTextEmail);
		birthdayBtn = (OxygenButton) findViewById(R.id.bBirthdayDate);
		
		txtPhone = (OxygenTextBoldView) findViewById(R.id.txtPhone);
		starMandatory = (OxygenTextView) findViewById(R.id.starMandatory);
		
		

		setCustomTitle(R.string.txt_personal_info);
		
		if (CommonUtilities.LOGGED_USER != null && CommonUtilities.LOGGED_USER.name != null)
			editTextName.setText(CommonUtilities.LOGGED_USER.name);
		if (CommonUtilities.LOGGED_USER != null && CommonUtilities.LOGGED_USER.surname != null)  
			editTextSurname.setText(CommonUtilities.LOGGED_USER.surname);
		if (CommonUtilities.LOGGED_USER != null && CommonUtilities.LOGGED_USER.email != null)  
			editTextEmail.setText(CommonUtilities.LOGGED_USER.email);
		if (CommonUtilities.LOGGED_USER != null && CommonUtilities.LOGGED_USER.phone_no != null){
			txtPhone.setText(CommonUtilities.LOGGED_USER.phone_no);
		}	
		if (CommonUtilities.LOGGED_USER != null && CommonUtilities.LOGGED_USER.birthday != null){
		   
			birthdayBtn.setText(CommonUtilities.LOGGED_USER.birthday);
		}
		// Phone cannot be edited here: the edit field is hidden and the number shows as plain
		// text.
		starMandatory.setVisibility(View.GONE);
		editTextPhone.setVisibility(View.GONE);
		txtPhone.setVisibility(View.VISIBLE);
		
	}
	
	//PickDate Fragment
	public static class DatePickerFragment extends DialogFragment implements
	DatePickerDialog.OnDateSetListener {

		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Opens on the last accepted birthday, or on today if none was picked since the screen
			// was created.
			return new DatePickerDialog(getActivity(), this, EditProfileActivity.anulDataNastere, 
					EditProfileActivity.lunaDataNastere, EditProfileActivity.ziuaDataNastere);
		}

		public void onDateSet(DatePicker arg0, int year, int month, int day) {


			// Compares the picked year, month and day against the values stored by setCalendar; a
			// rejected pick shows a toast and leaves the stored date and button text unchanged.
			if (((year >= anulCurent && month >= lunaCurenta && day>ziuaCurenta) || (month>lunaCurenta && year >=anulCurent) ||
					(year>anulCurent))){

				Toast.makeText(getActivity(), "Ziua de nastere nu poate fi inaintea zilei curente", Toast.LENGTH_SHORT).show();

			}else{

				anulDataNastere = year;
				lunaDataNastere = month;
				ziuaDataNastere = day;
			
				// The month is zero-based, so month + 1 is written; day 5 with month index 2 gives
				// "5 / 3 / " followed by the year.
				birthdayDate = new StringBuilder().append(day).append(" / "). 
						append(month + 1).append(" / ").append(year).toString(); 


				sdfDataNasterii = new SimpleDateFormat("dd / MM / yyyy");
				try {
					dataNasterii = sdfDataNasterii.parse(birthdayDate);
					// Re-formats the parsed date with a two-digit day and the abbreviated month
					// name of the default locale, e.g. day 5 of the third month becomes "05" with
					// that month's short name.
					sdfDataNasterii.applyPattern("dd MMM yyyy");
					birthdayDate = sdfDataNasterii.format(dataNasterii);

					birthdayBtn.setText(birthdayDate);


				} catch (ParseException e) {
					// If parsing fails the button keeps its previous text.
					e.printStackTrace(); 
				}

			}
		}
	}
	
	private void setupActions() {
		
		birthdayBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DialogFragment birthdayFragment = new DatePickerFragment();
				birthdayFragment.show(getSupportFragmentManager(),
						"Data nasterii");
			}
		});

		btnSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Counts failed checks; saving proceeds only when none failed, and a blank name or
				// surname silently blocks it.
				int ok = 0;
				String name = editTextName.getText().toString();
				String surname = editTextSurname.getText().toString();
				String email = editTextEmail.getText().toString();
				String birthday = birthdayBtn.getText().toString();
				if (name.trim().length() == 0)
					ok++;
				if (surname.trim().length() == 0)
					ok++;
				if (email == null)
					ok++;
				if (birthday == null)
					ok++;
				
				
				if (ok == 0) {
					
					user = new UsersModel();
					
					user.id = CommonUtilities.LOGGED_USER.id;
					user.name = name;
					user.surname = surname;
					user.email = email;
					user.birthday = birthday;
					
					// execute() on a running or finished AsyncTask throws, so taps while a save is
					// in progress are ignored.
					if (mAsyncTask.getStatus() == AsyncTask.Status.PENDING) mAsyncTask.execute(null, null, null);
					
					// Points the cart at the shared logged-user object, which SaveTask updates in
					// place on success.
					if (CommonUtilities.CART != null){
						CommonUtilities.CART.user = CommonUtilities.LOGGED_USER;
					}
				} 
				
				
				
			}
		});
	}
	@Override
	protected void onNetworkIsBack() {
		
	}
	@Override
	protected void onNetworkIsGone() {
		
	}
	
	@Override
	public String getGAScreenName() {
		return "Editare cont";
	}
}
