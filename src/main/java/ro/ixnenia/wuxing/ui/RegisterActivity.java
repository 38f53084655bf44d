/*
 * Runs a registration screen that collects name, surname, email, phone, an optional birthday and
 * acceptance of terms fetched from the server, plus a delivery address when no default address is
 * stored locally. With the address form shown, pressing register first geocodes the typed street,
 * number and city in GetStreetsAsyncTask, whose result feeds validateForm and postValidation;
 * without it, validation runs at once. A valid form saves the address, sends the user to the
 * server, and userRegistered either finishes or, for an account with status 0, opens an SMS step
 * whose code actionValidateCode checks. Flags such as isTaskRunning and processAddressForm, and
 * several static fields, are shared across these callbacks and the static date picker.
 */
package ro.ixnenia.wuxing.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.ixnenia.wuxing.R;
import ro.ixnenia.wuxing.models.AddressModel;
import ro.ixnenia.wuxing.models.SearchAddress;
import ro.ixnenia.wuxing.models.UsersModel;
import ro.ixnenia.wuxing.primitives.BaseActivity;
import ro.ixnenia.wuxing.utils.CommonUtilities;
import ro.ixnenia.wuxing.utils.ServerResponse;
import ro.ixnenia.wuxing.utils.ServerUtilities;
import ro.ixnenia.wuxing.views.LobsterButton;
import ro.ixnenia.wuxing.views.OxygenButton;
import ro.ixnenia.wuxing.views.OxygenEditText;
import ro.ixnenia.wuxing.views.OxygenTextView;

public class RegisterActivity extends BaseActivity {

	public static final int START_CODE = 3400;
	/**
	 * Error labels shared by the validators: validateForm clears the list, it and
	 * validateAddressForm append to it, and postValidation reads it to build the alert text.
	 */
	ArrayList<String> errors = new ArrayList<String>();
	private WebView wv;
	private LobsterButton registerBtn;
	private OxygenTextView txtCheckbox;
	private CheckBox iAgree;
	private LinearLayout containerTermeniSiConditii;
	private boolean bServerResponse;
	private View loaderView;
	private ProgressDialog pProgDlg;
	/**
	 * Address filled by validateAddressForm and saved by postValidation; the same instance is
	 * reused across attempts, so an optional block field set on an earlier attempt keeps its value
	 * if later left empty.
	 */
	AddressModel address = new AddressModel();
	private OxygenEditText nameTxt, surnameTxt, emailTxt, phoneTxt, editStreetName, editTextNr, editTextBl, editTextSc, editTextAp, editTextEt, editTextCity;
	private OxygenEditText smsCode;
	private OxygenTextView txtUserMap;
	private String name, surname, email, phone,query;
	/**
	 * Static so the static DatePickerFragment can write the formatted birthday that postValidation
	 * later copies into the user; null means no date was accepted.
	 */
	private static String birthdayDate;
	private UsersModel user = new UsersModel();
	private Calendar calendar;
	private final int TERMS_DIALOG_ID = 1;
	/**
	 * Holds the request in progress; each onPostExecute sets it back to null.
	 */
	protected AsyncTask<Void, Void, Void> pAsyncHTTP;
	/**
	 * Written on background threads by registerUser and validateCode, and read on the main thread
	 * by userRegistered after the task ends.
	 */
	protected ServerResponse pServerResponse = null;
	static Context context;
	Resources resources;
	private boolean mPreOrder;
	/**
	 * Static because DatePickerFragment holds no reference to this activity yet must show the
	 * chosen date on the button.
	 */
	private static OxygenButton birthdayDateBtn;
    private  LinearLayout stepThreeContent;
    private static SimpleDateFormat sdfDataNasterii ;
	private static Date dataNasterii;
    /**
     * Today's date and the picked birthday as year, zero-based month and day; setCalendar starts
     * both sets at today, and the picker opens at and updates the birthday set.
     */
    private static int anulCurent,lunaCurenta,ziuaCurenta,anulDataNastere,lunaDataNastere,ziuaDataNastere;
    /**
     * True when no default address exists locally, which makes register geocode the address first
     * and makes validateForm check the address fields too.
     */
    private boolean processAddressForm = false;
    private RelativeLayout boxFormAddress;
    /**
     * Results of the latest geocode lookup, replaced whole by GetStreetsAsyncTask.onPostExecute.
     */
    private ArrayList<SearchAddress> geoMatchedAddresses = new ArrayList<SearchAddress>();
    private ArrayList<SearchAddress> listSourceAddresses= new ArrayList<SearchAddress>();
    private ArrayList<String> array = new ArrayList<String>();
    private String currentStreetValue = "";
    /**
     * item_clicked and first_run each suppress one lookup in addressTextWatcher; both go back to
     * false after every text change.
     */
    private boolean item_clicked = false;
    private boolean first_run = true;
    /**
     * Set while a GetStreetsAsyncTask runs, so the watcher and the register button start no second
     * lookup until it finishes.
     */
    private boolean isTaskRunning = false;
    /**
     * First geocode match, chosen only when its street name has at least two comma-separated
     * parts; its coordinates go into the saved address.
     */
    private SearchAddress selectedAddress;
    private static int selected_street_positon = -1;
    private LobsterButton btnCreateAccountStepThree;
    private InputMethodManager mgr;
	
	
    /**
     * Filled outside this class by the map screen and read in onActivityResult.
     */
    public static AddressModel addressFromMap = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_profile);
		Bundle extra =  getIntent().getExtras();
		if (extra!=null){
			// The PRE_ORDER extra defaults to false when absent.
			mPreOrder = extra.getBoolean("PRE_ORDER",false);
			
		}
		// addressFromMap is static and outlives this screen, so it is cleared here and in
		// onDestroy to stop an older map pick from filling this form. So is an older birthday.
		addressFromMap=null;
		birthdayDate=null;
		resources=getResources();
		 // Terms are fetched at once so the terms dialog has text by the time the checkbox label
		 // is tapped; GetTermsAsync shows a progress dialog meanwhile.
		 at_terms = new GetTermsAsync();
		 at_terms.execute(null,null,null);
		 mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// initView must run before displayAddressForm, which uses boxFormAddress, and initActions
		// must run before registerReceiver, because initActions creates postLoginReceiver.
		this.initView();
		this.setCalendar();
		this.initActions();
		// Default result for the caller until the back dialog replaces it with 5 on leaving.
		setResult(RESULT_FIRST_USER);
		registerReceiver(postLoginReceiver, new IntentFilter("ro.ixnenia.android.wuxing.INTENT_USER_REGISTERED"));
		processAddressForm = displayAddressForm();
	}
	
	/**
	 * Starts both today and the birthday at the current date, so the picker first opens on today.
	 */
	private void setCalendar() {
        // set calendar
        calendar = Calendar.getInstance();
        ziuaCurenta=ziuaDataNastere=calendar.get(Calendar.DAY_OF_MONTH);
        lunaCurenta=lunaDataNastere=calendar.get(Calendar.MONTH);
        anulCurent=anulDataNastere=calendar.get(Calendar.YEAR);
    }
	
	@Override
    protected void onResume() {
        super.onResume();
        // On return, focus goes to the SMS code field if the SMS step is showing, otherwise to the
        // name field.
        if(stepThreeContent.getVisibility() == View.VISIBLE){
            smsCode.requestFocus();
        } else {
            nameTxt.requestFocus();
        }
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(postLoginReceiver);
		// A local user with status 0 has not confirmed the SMS code; leaving the screen then
		// deletes that user from the local database and resets the stored login so no unconfirmed
		// account stays signed in.
		if (CommonUtilities.LOGGED_USER != null && CommonUtilities.LOGGED_USER.status == 0) {
			CommonUtilities.getDBHelper().getUserDao().deleteById(CommonUtilities.LOGGED_USER.id);
		    CommonUtilities.LOGGED_USER = null;
		    CommonUtilities.USER_REMOTE_ID = -1;
		    CommonUtilities.savePrefs(getApplicationContext());
		}
		// Any existing cart is handed to the logged-in user that remains, if there is one.
		if (CommonUtilities.CART != null){
			if (CommonUtilities.LOGGED_USER != null){
				CommonUtilities.CART.user = CommonUtilities.LOGGED_USER;
			}
		}
		addressFromMap=null;
	}
	
	@Override
	public void onBackPressed() {
		displayBackDialog();
	}

	/**
	 * Asks before leaving: the positive button, labelled no, keeps the user here with the phone
	 * text selected, and the negative button, labelled yes, sets result 5 and closes the screen.
	 */
	private void displayBackDialog(){
		
		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
			    .setTitle(getResources().getString(R.string.txt_top_bar_register))
			    .setMessage(getResources().getString(R.string.txt_are_you_sure))
			    .setPositiveButton(R.string.txt_no, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						phoneTxt.requestFocus();
						phoneTxt.selectAll();
					}
			    	
			    })
			    .setNegativeButton(R.string.txt_yes, new DialogInterface.OnClickListener() {
			    	@Override
			    	public void onClick(DialogInterface dialog, int which) {
			    		setResult(5);
			    		finish();
			    	}
			    })
			    .show();
		
		
		
		
	}
	
	/**
	 * Find the form views and set the custom title
	 */
	public void initView() {
		nameTxt = (OxygenEditText) findViewById(R.id.editTextName);
		surnameTxt = (OxygenEditText) findViewById(R.id.editTextSurname);
		emailTxt = (OxygenEditText) findViewById(R.id.editTextEmail);
		phoneTxt = (OxygenEditText) findViewById(R.id.editTextPhone);
		birthdayDateBtn = (OxygenButton) findViewById(R.id.bBirthdayDate);
		boxFormAddress = (RelativeLayout) findViewById(R.id.boxFormAddress);
		containerTermeniSiConditii = (LinearLayout) findViewById(R.id.containerTermeniSiConditii);
		containerTermeniSiConditii.setVisibility(View.VISIBLE);
		txtCheckbox = (OxygenTextView) findViewById(R.id.txtCheckbox);
		registerBtn = (LobsterButton) findViewById(R.id.txtSaveContent);
		iAgree = (CheckBox) findViewById(R.id.iAgree);
		smsCode = (OxygenEditText) findViewById(R.id.smsCode);

        setCustomTitle(R.string.txt_delivery_info);
        btnCreateAccountStepThree = (LobsterButton) findViewById(R.id.btnCreateAccountStepThree);
        stepThreeContent = (LinearLayout) findViewById(R.id.stepThreeContent);
		hideMenuToggleButton();
	}
	
	/**
	 * Display address form
	 * User don't have any address.
	 */
	public boolean displayAddressForm() {
		// Looks up and wires the address form views only when the local database has no default
		// address, so those fields stay null otherwise; returns processAddressForm.
		if (CommonUtilities.getDBHelper().getDefaultAddress() == null) {
			
			this.processAddressForm = true;
			/**
			 * Initialize form address elements
			 */
			txtUserMap = (OxygenTextView) findViewById(R.id.txtUserMap);
			editStreetName = (OxygenEditText) findViewById(R.id.editStreetName);
			editTextNr = (OxygenEditText) findViewById(R.id.editTextNr);
			editTextBl = (OxygenEditText) findViewById(R.id.editTextBl);
			editTextSc = (OxygenEditText) findViewById(R.id.editTextSc);
			editTextEt = (OxygenEditText) findViewById(R.id.editTextEt);
			editTextAp = (OxygenEditText) findViewById(R.id.editTextAp);
			editTextCity = (OxygenEditText) findViewById(R.id.editTextCity);
			txtUserMap.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Opens the map screen; the picked address comes back through addressFromMap
					// in onActivityResult.
					startActivityForResult(new Intent(RegisterActivity.this,AGActivity.class), AddNewAddress.CODE_ADDRESS_FROM_MAP);
				}
			});
	        this.boxFormAddress.setVisibility(View.VISIBLE);
		} else {
			this.boxFormAddress.setVisibility(View.GONE);
		}
		return processAddressForm;
	}
    /**
     * Rebuilds the list of street names from the last geocode results, skipping null entries and
     * entries without a street name, then calls refreshAdapter.
     */
    private void mergeAddrArrays(){
        listSourceAddresses.clear();
        array.clear();
        for (SearchAddress address : geoMatchedAddresses){
            if (address != null && address.street_name != null){
                array.add(address.street_name);
            }
        }
        refreshAdapter();
    }
    private void refreshAdapter(){
    }

    public TextWatcher addressTextWatcher = new TextWatcher() {

	    @Override
	    public void onTextChanged(CharSequence s, int start, int before, int count) {
			query = s.toString(); // Possible address that the user types
			// A lookup starts only for input longer than 2 characters, not right after an item
			// click nor on the first change, when the street field differs from currentStreetValue
			// and no lookup is running; going from 2 to 3 typed characters is the first change
			// that can trigger one.
			if (s.length()>2 && !item_clicked && !first_run && !new String(editStreetName
			.getText().toString()).equals(currentStreetValue) &&
			!isTaskRunning){
			GetStreetsAsyncTask geoAsyncTask = new GetStreetsAsyncTask();
				geoAsyncTask.execute(query);
			}
			item_clicked = false;
			first_run = false;
	   }

	    @Override
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	    	
	    	}
	    
	    @Override
	    public void afterTextChanged(Editable s) { 
    	
    	}
    };
    /**
     * On an invalid form, shows all collected error labels in one alert; on a valid one, saves the
     * address if needed, copies the fields into user and registers it in the background, ending in
     * userRegistered.
     */
    public void postValidation(boolean isFormValid){
        if (!isFormValid) {
            // An invalid form with an empty error list, as when only the terms box is unchecked,
            // shows nothing here because validateForm already showed the terms alert.
            if (errors.size() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                builder.setCancelable(false);
                // Each label goes on its own line: errors A and B give "\nA\nB", formatted into
                // the plural message; a single error uses the singular message.
                String args = "";
                for (String error : errors) {
                    args += "\n" + error;
                }
                if (errors.size() == 1) {
                    builder.setMessage(String.format(getResources().getString(R.string.alert_mandatory_data_singular), args));
                } else {
                    builder.setMessage(String.format(getResources().getString(R.string.alert_mandatory_data_multiple), args));
                }
                builder.setTitle(getResources().getString(R.string.txt_attention));
                AlertDialog dialog = builder.create();
                dialog.show();
            }

        } else {
        	/**
        	 * If User don't have any addreses
        	 * if processAddressForm is true.
        	 */
            if (this.processAddressForm) {
            	// A non-null result from createOrUpdate sets ADDRESS_CHANGED in CommonUtilities.
            	if (CommonUtilities.getDBHelper().getAddressDao().createOrUpdate(this.address) != null) {
            		CommonUtilities.ADDRESS_CHANGED = true;
            	}
            }

            user.name = name;
            user.surname = surname;
            user.email = email;
            user.phone_no = phone;
            // Stays null when no date was accepted, since onCreate clears birthdayDate.
            user.birthday = birthdayDate;
            pAsyncHTTP = new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    pServerResponse = ServerUtilities.registerUser(getApplicationContext(), user);

                    return null;
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // The progress dialog and spinner view are built once and reused on later
                    // attempts; the dialog cannot be cancelled, so the user waits for the reply.
                    if (pProgDlg == null) {
                    pProgDlg = new ProgressDialog(RegisterActivity.this);
                        if (loaderView == null) {
                            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            loaderView = inflater.inflate(R.layout.spinner, null);
                        }
                        Animation rotation = AnimationUtils.loadAnimation(RegisterActivity.this, R.anim.rotate);
                        loaderView.startAnimation(rotation);
                        pProgDlg.setIndeterminate(true);
                        pProgDlg.setCancelable(false);
                        pProgDlg.setCanceledOnTouchOutside(false);
                        pProgDlg.show();
                        pProgDlg.setContentView(loaderView);
                        pProgDlg.getWindow().setGravity(Gravity.CENTER);
                    } else {
                        pProgDlg.show();
                    }

                }

                @Override
                protected void onPostExecute(Void result) {
                    if (pProgDlg != null) {
                    pProgDlg.dismiss();
                    }
                    // pServerResponse was set by doInBackground before this callback runs.
                    userRegistered();
                    pAsyncHTTP = null;
                }

            };

            pAsyncHTTP.execute(null, null, null);
        }
    }
	/**
	 * Initialize the action listeners and put them on object.
	 */
	public void initActions() {
		birthdayDateBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DialogFragment newFragment = new DatePickerFragment();
			    newFragment.show(getSupportFragmentManager(), "Data nasterii");
			}
		});
		
		registerBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
               // With the address form shown, register starts a geocode lookup of street, number
               // and city joined by spaces, and validation runs when the lookup ends; a click
               // during a running lookup does nothing.
               if (processAddressForm){
            	   if (!isTaskRunning) {
                       query = new StringBuilder(editStreetName
                               .getText().toString()).append(" ").append(editTextNr.getText().toString()).append(" ").append(editTextCity.getText().toString()).toString();
                       GetStreetsAsyncTask geoAsyncTask = new GetStreetsAsyncTask();
                       geoAsyncTask.execute(query);
                   }
               } else{
                   boolean isFormValid = validateForm();
                   postValidation(isFormValid);
               }

			}
		});

        btnCreateAccountStepThree.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                actionValidateCode();
            }
        });

        // The code can be sent by the keyboard's Go action as well as the button; other editor
        // actions are returned unhandled.
        smsCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    actionValidateCode();
                    handled = true;
                }
                return handled;
            }
        });
		
		txtCheckbox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialog(TERMS_DIALOG_ID);
			}
		});

        // Created here, before onCreate registers it; it toasts the broadcast message and closes
        // the screen unless the extras flag an error.
        postLoginReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Toast.makeText(context, intent.getExtras().getString("message"), Toast.LENGTH_LONG).show();
                if (!intent.getExtras().getBoolean("is_error")) {
                    RegisterActivity.this.finish();
                }
            }
        };
	}

    /**
     * Hides the keyboard, then needs a network and a non-blank code; a blank code shows the
     * invalid-code alert without any request.
     */
    private void actionValidateCode() {
    	mgr.hideSoftInputFromWindow(smsCode.getWindowToken(), 0);
        if (!networkIsAvailable()) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_network_message), Toast.LENGTH_LONG).show();
        } else {
            final String activationCode = smsCode.getText().toString().trim();
            if (!activationCode.equalsIgnoreCase("")) {
                pAsyncHTTP = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                    	user.activation_code = activationCode;
                        // user.activation_code is set on the background thread just before the
                        // request that sends user.
                        pServerResponse = ServerUtilities.validateCode(CommonUtilities.appContext, user);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        // Success is read from CommonUtilities.LOGGED_USER.status, 1 meaning
                        // confirmed, not from pServerResponse.
                        if (CommonUtilities.LOGGED_USER.status == 1) {
                        	Toast.makeText(RegisterActivity.this, getResources().getString(R.string.msg_account_created_successfully), Toast.LENGTH_LONG).show();
                        	RegisterActivity.this.finish();
                        } else {
                            new AlertDialog.Builder(RegisterActivity.this)
                                    .setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    }).setCancelable(false)
                                    .setMessage(R.string.msg_invalid_code).create().show();
                        }
                        pAsyncHTTP = null;
                    }
                };
                pAsyncHTTP.execute(null, null, null);
            } else {
                new AlertDialog.Builder(RegisterActivity.this)
                        .setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }).setCancelable(false)
                        .setMessage(R.string.msg_invalid_code).create().show();
            }
        }
	}

	/**
	 * Dialog with no title bar and a transparent background, used for the SMS confirmation view.
	 */
	public class CustomDialog extends Dialog {

		public CustomDialog(Context context, View view) {
			super(context);
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(view);
			getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
		}

	}
	/**
	 * As a static nested class it holds no reference to the activity, so it reads and writes only
	 * the static date fields and birthday button.
	 */
	public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
        	// Opens at the last accepted birthday, or at today before any pick.
        	int year=anulDataNastere;
        	int month=lunaDataNastere;
        	int day=ziuaDataNastere;


            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
            
        }

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// Rejects dates after today, compared by year, zero-based month and day: with today at
			// day 10 of month index 4, day 11 of that month in the current year meets the first
			// test, any later month of the current year the second, any later year the third; a
			// rejected pick leaves the stored birthday unchanged.
			if(((year >= anulCurent && month >= lunaCurenta && day > ziuaCurenta) || 
					(month > lunaCurenta && year >= anulCurent) || year > anulCurent)  )
			{
				Toast.makeText(getActivity(), "Ziua de nastere nu poate fi inaintea zilei curente", Toast.LENGTH_SHORT).show();
			}
			else
			{
				anulDataNastere = year; 
	      		lunaDataNastere = month; 
	      		ziuaDataNastere = day;
				// The pick is written as "d / M / yyyy" with the month made one-based, parsed with
				// "dd / MM / yyyy" and reformatted as "dd MMM yyyy": day 5 of month index 2 gives
				// "5 / 3 / " plus the year, then "05", the short name of the third month in the
				// default locale and the year.
				birthdayDate= new StringBuilder().append(day).append(" / ").append(month+1).append(" / ").append(year).toString();
				sdfDataNasterii = new SimpleDateFormat("dd / MM / yyyy");
				try{
					dataNasterii = sdfDataNasterii.parse(birthdayDate);
					sdfDataNasterii.applyPattern("dd MMM yyyy");
					birthdayDate = sdfDataNasterii.format(dataNasterii);
					birthdayDateBtn.setText(birthdayDate);
				}catch(ParseException pe){
					// On a parse failure birthdayDate keeps the unformatted "d / M / yyyy" text
					// and the button is not updated.
					pe.printStackTrace();
				}
			}
		}
    }
	/**
	 * Checks street, number and city, treating blank text and the literal "null" as missing, fills
	 * address from them and from selectedAddress, and copies block, stair, apartment and floor
	 * only when given; the address is always marked favorite and default.
	 */
	private boolean validateAddressForm(){
		boolean isValid = true;
		address.is_favorite = 1;
        address.is_default = 1;
        address.street_no = editTextNr.getText().toString();
        if (editStreetName.getText().toString() != null && !editStreetName.getText().toString().trim().equalsIgnoreCase("") && !editStreetName.getText().toString().equalsIgnoreCase("null")) {
			address.street_name = editStreetName.getText().toString().trim();
		} else {
			errors.add(getResources().getString(R.string.label_street));
			isValid = false;
		}
        if (editTextNr.getText().toString() != null && !editTextNr.getText().toString().trim().equalsIgnoreCase("") && !editTextNr.getText().toString().equalsIgnoreCase("null")) {
			address.street_no = editTextNr.getText().toString().trim();
		} else {
			errors.add(getResources().getString(R.string.label_no));
			isValid = false;
		}
        if (editTextCity.getText().toString() != null && !editTextCity.getText().toString().trim().equalsIgnoreCase("") && !editTextCity.getText().toString().equalsIgnoreCase("null")) {
			address.town = editTextCity.getText().toString().trim();
		} else {
			errors.add(getResources().getString(R.string.label_city));
			isValid = false;
		}

        // Without a selected geocode match, and with no street position or match list, the
        // cant-find-street label is added; otherwise the coordinates come from selectedAddress.
        if (selectedAddress == null && (selected_street_positon < 0 || geoMatchedAddresses == null || geoMatchedAddresses.size() == 0)){
        	errors.add(getResources().getString(R.string.alert_cant_find_street));
        	isValid = false;
        } else{
        	address.latitude = selectedAddress.latitude;
        	address.longitude = selectedAddress.longitude;
        }

        if (editTextBl.getText().toString() != null && !editTextBl.getText().toString().trim().equalsIgnoreCase("") && !editTextBl.getText().toString().equalsIgnoreCase("null")) {
			address.block_no = editTextBl.getText().toString();
		}
        if (editTextSc.getText().toString() != null && !editTextSc.getText().toString().trim().equalsIgnoreCase("") && !editTextSc.getText().toString().equalsIgnoreCase("null")) {
			address.block_stair = editTextSc.getText().toString();
		}
        if (editTextAp.getText().toString() != null && !editTextAp.getText().toString().trim().equalsIgnoreCase("") && !editTextAp.getText().toString().equalsIgnoreCase("null")) {
			address.block_apartment = editTextAp.getText().toString();
		}
        if (editTextEt.getText().toString() != null && !editTextEt.getText().toString().trim().equalsIgnoreCase("") && !editTextEt.getText().toString().equalsIgnoreCase("null")) {
			address.block_floor = editTextEt.getText().toString();
		}
		return isValid;
	}
	
	/**
	 * Clears errors, requires a non-blank name, surname and phone that passes
	 * CommonUtilities.isValidPhoneNumber, and requires the terms box; email is trimmed and stored
	 * without checks. The stored fields are what postValidation copies into user.
	 */
	private boolean validateForm() {
        boolean isOK = true;
        errors.clear();
        
		name = nameTxt.getText().toString().trim();
		if (name.trim().equalsIgnoreCase("") || name == null) {
			errors.add(getResources().getString(R.string.label_profile_name_v2));
			isOK = false;
		}
		
		surname = surnameTxt.getText().toString().trim();
		if (surname.trim().equalsIgnoreCase("") || surname == null) {
			errors.add(getResources().getString(R.string.label_profile_surname_v2));
			isOK = false;
		}
		email = emailTxt.getText().toString().trim();
		phone = phoneTxt.getText().toString().trim();
		if (phone.trim().equalsIgnoreCase("") || phone == null) {
			errors.add(getResources().getString(R.string.label_phone_simple_v2));
			isOK = false;
		} else {
			if (!CommonUtilities.isValidPhoneNumber(phone)) {
				errors.add(getResources().getString(R.string.label_phone_simple_v2));
				isOK = false;
			}
		}
        // An unchecked terms box shows its own alert at once, apart from the error list.
        if (!iAgree.isChecked()) {
            isOK = false;
            AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
            builder.setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.setCancelable(false);
            builder.setMessage(R.string.alert_must_agree_terms);
            AlertDialog dialog = builder.create();
            dialog.show();
        }

        // Validate adress
		if(this.processAddressForm){
			// validateAddressForm is called first so its labels are added even when earlier checks
			// already failed.
			isOK = validateAddressForm() && isOK;
		}
		
		return isOK;
	}
	
	private GetTermsAsync at_terms = null;
	/**
	 * Terms HTML from GetTermsAsync; stays null until a fetch returns a non-null result.
	 */
	private String sTerms = null;
	@Override
    public Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
        LayoutInflater inflater = getLayoutInflater();
        switch (id) {
			case TERMS_DIALOG_ID:
				
				if (wv == null){
					wv = new WebView(RegisterActivity.this);
				}
				wv.loadData(sTerms, "text/html", "UTF-8");
			   	builder.setCancelable(false).setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						iAgree.setChecked(true);
						dialog.dismiss();
					}
				}).setNegativeButton(R.string.txt_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						iAgree.setChecked(false);
						dialog.dismiss();
					}
				}).setView(wv);

				break;

			default:
				break;
	    }
        return builder.create();
    }
	
	protected void userRegistered() {
        // Failures end in a toast: no response gives the generic communication error, while an
        // error response, or success without a logged-in user and a positive remote id, gives the
        // server message.
        if (pServerResponse != null && pServerResponse instanceof ServerResponse) {
            if (!pServerResponse.isError) {
                if (CommonUtilities.LOGGED_USER != null && CommonUtilities.LOGGED_USER instanceof UsersModel && CommonUtilities.USER_REMOTE_ID > 0) {
                	// Device registration runs in the background; nothing waits for its result.
                	registerDevice();
                	if (CommonUtilities.ADDITIONAL_INFO != null){
                		AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
                        builder.setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                        builder.setCancelable(false);
                        builder.setMessage(CommonUtilities.ADDITIONAL_INFO);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                	}
                    // Status 0 means the account still needs the SMS code, so the step-two dialog
                    // opens; any other status finishes the screen with a success toast.
                    if (CommonUtilities.LOGGED_USER.status == 0) {
                        showStepTwoAlert();
                    } else {
                        Toast.makeText(RegisterActivity.this, getResources().getString(R.string.msg_account_created_successfully), Toast.LENGTH_LONG).show();
                        this.finish();
                    }
                } else {
                    Toast.makeText(RegisterActivity.this, pServerResponse.message, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(RegisterActivity.this, pServerResponse.message, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(RegisterActivity.this, resources.getString(R.string.server_communication_error), Toast.LENGTH_LONG).show();
        }
        
    }

    /**
     * Shows the phone number in a dialog; OK asks the server to reconfirm and, on true, reveals
     * the SMS code step; Cancel returns focus to the phone field with its text selected and
     * toggles the keyboard so the number can be corrected.
     */
    private void showStepTwoAlert() {
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.create_account_two, null);
        OxygenTextView txtCreateAccountStepTwoMessage = (OxygenTextView) v.findViewById(R.id.txtCreateAccountStepTwoMessage);
        txtCreateAccountStepTwoMessage.setText(phone);
        LobsterButton btnCreateAccountStepTwoOk = (LobsterButton) v.findViewById(R.id.btnCreateAccountStepTwoOk);
        LobsterButton btnCreateAccountStepTwoCancel = (LobsterButton) v.findViewById(R.id.btnCreateAccountStepTwoCancel);
        final CustomDialog dialog = new CustomDialog(RegisterActivity.this, v);
        dialog.setCanceledOnTouchOutside(false);
        // Color 0 is fully transparent, so only the inflated view is visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        btnCreateAccountStepTwoOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!networkIsAvailable()) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_network_message), Toast.LENGTH_LONG).show();
                } else {
                    // Without a network the dialog stays open and only the toast shows.
                    dialog.dismiss();
                    pAsyncHTTP = new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            bServerResponse = ServerUtilities.reconfirmAccount(CommonUtilities.appContext, user);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            if (bServerResponse) {
                                // The phone from the last validation is put back into the user and
                                // the field before the code step appears.
                                user.phone_no = phone;
                                phoneTxt.setText(phone);
                                stepThreeContent.setVisibility(View.VISIBLE);
                                smsCode.requestFocus();
                            }
                            pAsyncHTTP = null;
                        }

                    };

                    pAsyncHTTP.execute(null, null, null);
                }
            }
        });

        btnCreateAccountStepTwoCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                phoneTxt.requestFocus();
                phoneTxt.selectAll();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.toggleSoftInput(0, 1);
                }
            }
        });
        dialog.show();
    }
	
	class GetTermsAsync extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute(){
			startProgressDlg();
		}
		
		@Override
		protected String doInBackground(Void... params) {
			return ServerUtilities.getTerms();
		}
		
		@Override
		protected void onPostExecute(String result) {
			// A null result keeps any terms fetched earlier.
			if (result != null){
				sTerms = result;
			}
			stopProgressDlg();
		}
	}

	@Override
	protected void onNetworkIsBack() {}

	@Override
	protected void onNetworkIsGone() {}
	
	private RegisterDeviceAsync regAsyncTask;
	
	private void registerDevice(){
		regAsyncTask = new RegisterDeviceAsync();
		regAsyncTask.execute(null,null,null);
	}
	
	private class RegisterDeviceAsync extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			ServerUtilities.register(CommonUtilities.appContext, CommonUtilities.DEVICE_REG_ID);
			return null;
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result code, not the request code, is checked for CODE_ADDRESS_FROM_MAP. The chosen
		// address arrives through the static addressFromMap, not the Intent.
		if(resultCode == AddNewAddress.CODE_ADDRESS_FROM_MAP){
			// Only non-null parts of the map address overwrite the fields, so missing parts keep
			// what the user typed.
			if(addressFromMap!=null){
				if(addressFromMap.street_name!=null){
					editStreetName.setText(addressFromMap.street_name);
				}
				if(addressFromMap.street_no!=null){
					editTextNr.setText(addressFromMap.street_no);
				}
				if(addressFromMap.town!=null){
					editTextCity.setText(addressFromMap.town);
				}
			}
		}
	}

	/**
	 * Geocodes the query in params[0] and, in onPostExecute, always ends in validateForm and
	 * postValidation, so the register flow goes on whether or not a match was found.
	 */
	public class GetStreetsAsyncTask extends AsyncTask<String, Void, ArrayList<SearchAddress>> {

		@Override
		protected void onPreExecute() {
			isTaskRunning = true;
			super.onPreExecute();
		}

		@Override
		protected ArrayList<SearchAddress> doInBackground(String... params) {
			ArrayList<SearchAddress> googleStreets  = new ArrayList<SearchAddress>();
			// A null or empty array gives an empty list; entries that fail to parse or have an
			// empty street name are dropped.
			JSONArray matchedStreets = ServerUtilities.getAddressesFromGeocode(params[0]);
			if (matchedStreets != null && matchedStreets.length()>0){
				for (int i = 0; i< matchedStreets.length(); i++){
					SearchAddress addr = null;
					JSONObject rezultat;
					try {
						rezultat = (JSONObject) matchedStreets.get(i);
						addr = new SearchAddress(rezultat);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (addr != null && !"".equals(addr.street_name)){
						googleStreets.add(addr);
					}
				}
			}
			return googleStreets;
		}

		@Override
		protected void onPostExecute(ArrayList<SearchAddress> result) {
			isTaskRunning = false;
			geoMatchedAddresses = result;
			selectedAddress = null;
			// selectedAddress is reset, then set only if the first match's street_name splits on
			// ", " into at least two parts: "Street, Town" qualifies, while a bare street name
			// leaves it null for validateAddressForm.
			if (geoMatchedAddresses != null && geoMatchedAddresses.size() >0 && geoMatchedAddresses.get(0).street_name.split(", ").length >= 2){ //f.e. Calea Mosilor
				selectedAddress = geoMatchedAddresses.get(0);
			}
			// then call validation
			boolean isFormValid = validateForm();
			postValidation(isFormValid);
			super.onPostExecute(result);
		}
	}

    /**
     * Define our custom Broadcast receiver
     */
    private BroadcastReceiver postLoginReceiver;

	@Override
	public String getGAScreenName() {
		return "Creare cont";
	}
	
}
