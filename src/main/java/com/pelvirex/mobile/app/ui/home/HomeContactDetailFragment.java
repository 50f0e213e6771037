package com.pelvirex.mobile.app.ui.home;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvirex.mobile.app.Constants;
import com.pelvirex.mobile.app.PelviRexApplication;
import com.pelvirex.mobile.app.R;
import com.pelvirex.mobile.app.api.APIError;
import com.pelvirex.mobile.app.api.APIEvent;
import com.pelvirex.mobile.app.api.APIService;
import com.pelvirex.mobile.app.db.DatabaseManager;
import com.pelvirex.mobile.app.model.FavoriteNumber;
import com.pelvirex.mobile.app.model.InternalNumber;
import com.pelvirex.mobile.app.model.RecentCallEntry;
import com.pelvirex.mobile.app.model.Typefaces;
import com.pelvirex.mobile.app.model.User;
import com.pelvirex.mobile.app.sip.SipManager;
import com.pelvirex.mobile.app.ui.BaseFragment;
import com.pelvirex.mobile.app.ui.SipCallActivity;
import com.pelvirex.mobile.app.ui.dialogs.DialogUtil;
import com.pelvirex.mobile.app.ui.wizard.ui.WizardMyCellNumberActivity;
import com.pelvirex.mobile.app.ui.wizard.ui.WizardMyLocalNumberActivity;
import com.pelvirex.mobile.app.ui.wizard.ui.intro.WizardIntroWalkthrough;
import com.pelvirex.mobile.app.utils.CallUtil;
import com.pelvirex.mobile.app.utils.ImageLoader;
import com.pelvirex.mobile.app.utils.Utils;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * This fragment displays the details of a particular contact: its photo,
 * name and phone numbers. Each phone number can be called or added to the
 * favorites.
 */
public class HomeContactDetailFragment extends BaseFragment implements
		LoaderManager.LoaderCallbacks<Cursor>{

	public static final String EXTRA_CONTACT_URI = "com.pelvirex.mobile.app.ui.home.EXTRA_CONTACT_URI";
	/**
	 * Projection for the Contacts details query.
	 */
	public interface ContactDetailQuery {
		int QUERY_ID = 1;

		static String[] buildProjection()
		{
			return new String[] {
					Contacts._ID,
					Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ?
							Contacts.DISPLAY_NAME_PRIMARY : Contacts.DISPLAY_NAME
			};
		}

		@SuppressLint("InlinedApi")
		String[] PROJECTION = buildProjection();

		/**
		 * Column indexes must follow the order of PROJECTION.
		 */
		int ID              = 0;
		int DISPLAY_NAME    = 1;
	};

	/**
	 * Projection for the Contacts phone numbers query.
	 */
	public interface ContactPhoneQuery {
		int QUERY_ID = 2;

		static String[] buildProjection()
		{
			return new String[] {
					Phone._ID,
					Phone.TYPE,
					Phone.LABEL,
					Phone.NUMBER,
			};
		}

		String[] PROJECTION = buildProjection();
		/**
		 * Contacts.Data.CONTENT_DIRECTORY returns every data row of the contact; this selection
		 * keeps only the phone rows.
		 */
		String SELECTION = Data.MIMETYPE + "='" + Phone.CONTENT_ITEM_TYPE + "'";

		/**
		 * Column indexes must follow the order of PROJECTION.
		 */
		int ID          = 0;
		int TYPE        = 1;
		int LABEL       = 2;
		int NUMBER      = 3;
	}

	/**
	 * Projection for the Contacts addresses query.
	 */
	public interface ContactAddressQuery {
		int QUERY_ID = 3;

		static String[] buildProjection()
		{
			return new String[] {
					StructuredPostal._ID,
					StructuredPostal.FORMATTED_ADDRESS ,
					StructuredPostal.TYPE,
					StructuredPostal.LABEL
			};
		}

		String[] PROJECTION = buildProjection();
		String SELECTION = Data.MIMETYPE + "='" + StructuredPostal
				.CONTENT_ITEM_TYPE + "'";

		int ID              = 0;
		int ADDRESS         = 1;
		int TYPE            = 2;
		int LABEL           = 3;
	}

	private static final String TAG = "ContactDetailFragment";
	private static final String LOG_TAG = "PELVIREX-ContactDetailFr";
	private static final boolean DBG = false;
	/**
	 * Always equal to DBG.
	 */
	private static final boolean VDBG = DBG & true;

	private static final String GEO_URI_SCHEME_PREFIX = "geo:0,0?q=";

	private Uri mContactUri;

	private ImageView mImageView;
	private LinearLayout mDetailsLayout;
	private TextView mEmptyView;
	private MenuItem mEditContactMenuItem;

	private boolean mIsTwoPaneLayout;

	/**
	 * A helper class to load contact photos.
	 */
	private ImageLoader mImageLoader;
	/**
	 * A static factory method to create a new HomeContactDetailFragment initialized
	 * to display the contact at {@code contactUri}.
	 *
	 * @param contactUri
	 *            Specifies the contact to display.
	 * @return A new instance of {@link HomeContactDetailFragment}.
	 */
	public static HomeContactDetailFragment newInstance(Uri contactUri)
	{
		final HomeContactDetailFragment fragment = new HomeContactDetailFragment();
		final Bundle args = new Bundle();
		args.putParcelable(EXTRA_CONTACT_URI, contactUri);
		fragment.setArguments(args);
		return fragment;
	}

	private ArrayList<FavoriteNumber> mNumbers;
	private String mPhoneNumberTarget;

	private Map<String, String> mMappingMap = new HashMap<String, String>();
	private TextView mContactName;

	public void setContact(Uri contactLookupUri)
	{
		// Before Honeycomb, the lookup URI is resolved to a contact content URI with
		// lookupContact; from Honeycomb on, the lookup URI is used directly.
		if(Utils.hasHoneycomb()) {
			mContactUri = contactLookupUri;
		} else {
			mContactUri = Contacts.lookupContact(getActivity().getContentResolver(), contactLookupUri);
		}

		if (contactLookupUri != null)
		{
			Picasso.with(mImageView.getContext()).load(mContactUri).placeholder(R.drawable.user_big).into(mImageView);

			mImageView.setVisibility(View.VISIBLE);
			mEmptyView.setVisibility(View.GONE);

			if (mEditContactMenuItem != null)
			{
				// mEditContactMenuItem might not have been created yet (if we haven't gone through
				// a full onCreateOptionsMenu() cycle) so we can't assume it's already here.
				mEditContactMenuItem.setVisible(true);
			}

			// Both loaders read mContactUri in onCreateLoader, so it must be set before they
			// restart.
			getLoaderManager().restartLoader(ContactDetailQuery.QUERY_ID, null, this);

			getLoaderManager().restartLoader(ContactPhoneQuery.QUERY_ID, null, this);
		}
		else
		{
			// No contact selected
			mImageView.setVisibility(View.GONE);
			mEmptyView.setVisibility(View.VISIBLE);

			// Remove the contact detail list items
			mDetailsLayout.removeAllViews();

			if (mContactName != null) {
				mContactName.setText("");
			}

			if (mEditContactMenuItem != null)
			{
				// mEditContactMenuItem might not have been created yet (if we haven't gone through
				// a full onCreateOptionsMenu() cycle) so we can't assume it's already here.
				mEditContactMenuItem.setVisible(false);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Read mIsTwoPaneLayout state from configuration
		mIsTwoPaneLayout = getResources().getBoolean(R.bool.has_two_panes);

		// Add Fragment-specific options to the ActionBar (or the menu, if on smaller screen sizes)
		setHasOptionsMenu(true);

		// Prepare the image loader
		mImageLoader = new ImageLoader(getActivity(), getLargestScreenDimension()) {
			@Override
			protected Bitmap processBitmap(Object data) {   
				// This gets called in a background thread and passed the data from
				// ImageLoader.loadImage().
				Bitmap b = null;
				// Any failure returns null, so the placeholder image stays instead of the
				// exception reaching the loader thread.
				try {
					b = loadContactPhoto((Uri) data, getImageSize());
				} catch (Exception e) {
					// No photo; the placeholder stays.
				}

				return b;
			}
		};
		mImageLoader.setImageFadeIn(false);

		// Start retrieving favorite numbers before we need them
		new Thread(
				new Runnable() {
					public void run() {
						mNumbers = DatabaseManager.getInstance().getAllFavoriteNumbers();
					}
				}
				).start();	
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final View detailView = inflater.inflate(
				R.layout.contact_detail_fragment, container, false);

		mImageView = (ImageView) detailView.findViewById(R.id.contact_image);
		mDetailsLayout = (LinearLayout) detailView
				.findViewById(R.id.contact_details_layout);
		mEmptyView = (TextView) detailView.findViewById(android.R.id.empty);

		// The contact name view is only shown in the two-pane layout.
		if (mIsTwoPaneLayout)
		{
			// Set TextView that contains contact name.
			mContactName = (TextView)detailView.findViewById(R.id.contact_name);
			mContactName.setVisibility(View.VISIBLE);
		}
		return detailView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		Uri contactUri;

		// Saved state takes precedence over the arguments, and both use the EXTRA_CONTACT_URI key
		// that onSaveInstanceState writes.
		if(null == savedInstanceState)
		{
			contactUri = null != getArguments() ? ((Uri) getArguments().getParcelable(EXTRA_CONTACT_URI)) : null;
		}
		else
		{
			contactUri = savedInstanceState.getParcelable(EXTRA_CONTACT_URI);
		}
		setContact(contactUri);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putParcelable(EXTRA_CONTACT_URI, mContactUri);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		Loader<Cursor> loader = null;
		switch (id)
		{
		case ContactDetailQuery.QUERY_ID:
			loader = new CursorLoader(getActivity(), mContactUri,
					ContactDetailQuery.PROJECTION,
					null,
					null, null);
			break;
		case ContactPhoneQuery.QUERY_ID:
			{
				Uri phoneUri = Uri.withAppendedPath(mContactUri, Contacts.Data.CONTENT_DIRECTORY);
				loader = new CursorLoader(
						getActivity(), 
						phoneUri,
						ContactPhoneQuery.PROJECTION, 
						ContactPhoneQuery.SELECTION, 
						null, null);
			}
			break;
		case ContactAddressQuery.QUERY_ID:
			{
				Uri addressUri = Uri.withAppendedPath(mContactUri, Contacts.Data.CONTENT_DIRECTORY);
				loader = new CursorLoader(
						getActivity(), 
						addressUri,
						ContactAddressQuery.PROJECTION, 
						ContactAddressQuery.SELECTION, null, null);
			}

			break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data)
	{
		// Results that arrive after the contact has been cleared are ignored, so the empty state
		// is not overwritten.
		if (mContactUri == null) return;

		switch (cursorLoader.getId())
		{
		case ContactDetailQuery.QUERY_ID:
			// This query returned contact details.

			// Read the contact details and bind them to the child views.
			if (data.moveToFirst())
			{
				final String name = data.getString(ContactDetailQuery.DISPLAY_NAME);

				if (mIsTwoPaneLayout && (mContactName != null))
				{
					// Set view's text
					mContactName.setText(name);
				} 
				else getActivity().setTitle(name);
			} 
			break;
		case ContactPhoneQuery.QUERY_ID:

			// This query returned contact phone numbers.
			final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// Rows are cleared before rebuilding, so a restarted loader does not add duplicates.
			// An empty cursor produces exactly one placeholder row.
			mDetailsLayout.removeAllViews();

			// Loop over the data. For each phone number, build a layout and append it to mDetailLayout.
			if (data.moveToFirst())
			{
				do
				{
					final LinearLayout phoneLayout = buildPhoneLayout(
							data.getInt(ContactPhoneQuery.TYPE),
							data.getString(ContactPhoneQuery.LABEL),
							data.getString(ContactPhoneQuery.NUMBER));
					mDetailsLayout.addView(phoneLayout, layoutParams);
				}
				while (data.moveToNext());
			}
			else
			{
				// Show an empty phone info object if no phones were found.
				mDetailsLayout.addView(buildEmptyPhoneLayout(), layoutParams);
			}

			break;
		case ContactAddressQuery.QUERY_ID:

			// This query returned contact addresses.

			// Loop over the data. For each address, build a layout and append it to mDetailLayout.
			final LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			mDetailsLayout.removeAllViews();
			if (data.moveToFirst())
			{
				do
				{
					final LinearLayout addressLayout = buildAddressLayout(
							data.getInt(ContactAddressQuery.TYPE),
							data.getString(ContactAddressQuery.LABEL),
							data.getString(ContactAddressQuery.ADDRESS));
					mDetailsLayout.addView(addressLayout, layoutParams2);
				}
				while (data.moveToNext());
			}
			else
			{
				// Show an empty address object if no addresses were found.
				mDetailsLayout.addView(buildEmptyAddressLayout(), layoutParams2);
			}

			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Nothing to do here
	}
	/**
	 * Creates an empty phone info object in case a contact has no phone numbers.
	 */
	private LinearLayout buildEmptyPhoneLayout()
	{
		return buildPhoneLayout(0, null, null);
	}

	/**
	 * Inflates a {@link LinearLayout} to display a phone number.
	 *
	 * @param type          The type of phone number, for example Work or Home.
	 * @param typeLabel     A custom type label if {@code type} is set to
	 *                      {@link Phone#TYPE_CUSTOM}.
	 * @param number        The phone number.
	 */

	private LinearLayout buildPhoneLayout(int type, String typeLabel, final String number)
	{
		// Inflate a new phone layout object.
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		final LinearLayout phoneLayout =
				(LinearLayout) inflater.inflate(R.layout.contact_detail_item, mDetailsLayout, false);


		TextView tvHeader = (TextView)phoneLayout.findViewById(R.id.contact_detail_header);
		tvHeader.setTypeface(Typefaces.get(getActivity(),"OpenSans-Light.ttf"));

		TextView tv = (TextView)phoneLayout.findViewById(R.id.contact_detail_item);
		tv.setTypeface(Typefaces.get(getActivity(),"OpenSans-Light.ttf"));


		Button callButton = (Button)phoneLayout.findViewById(R.id.button_view_address);
		callButton.setTypeface(Typefaces.get(getActivity(),"OpenSans-Light.ttf"));

		final Button addToFavoritesButton = (Button)phoneLayout.findViewById(R.id.button_add_to_favorites);
		addToFavoritesButton.setTypeface(Typefaces.get(getActivity(),"OpenSans-Light.ttf"));

		// Type 0 with a null label is the marker passed by buildEmptyPhoneLayout and selects the
		// "no phone number" row.
		if (typeLabel == null && type == 0) {
			// This layout displays a message that no phone info was found.
			callButton.setVisibility(View.GONE);
			tvHeader.setVisibility(View.GONE);
			tv.setText(R.string.no_phone_num);
		}
		else
		{

			final CharSequence label =
					Phone.getTypeLabel(getResources(),type,typeLabel);
			tvHeader.setText(label);

			tv.setText(number);

			callButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view)
				{		
					// Keeps only digits and dots, so "+1 (555) 123-4567" becomes "15551234567"
					// before the dialing rules are applied; the same stripped form is used for the
					// SIP entry and the paid-line path.
					String targetNumber = new CallUtil(getActivity()).rewriteDialingRules(number.replaceAll("[^0-9.]", ""));

					if(SipManager.getInstance().isSipCallsAvailable()) {
						final RecentCallEntry entry = new RecentCallEntry();
						entry.setDate(System.currentTimeMillis());
						User user = PelviRexApplication.get().getCurrentUser();
						String clid = user.getCLIInternal()!=null?user.getCLIInternal():user.getCLIIdentify();
						entry.setCallerIDNumber(clid);
						entry.setTargetNumber(targetNumber);
						entry.setContactName(contactName());					
						entry.setContactImage(Utils.getContactThumbnailId(targetNumber, getActivity()));
						
						DialogUtil.buildChoiseCallTypeDialog(getActivity(),										
								
								new DialogInterface.OnClickListener() {									//use Paid Line									
							@Override
							public void onClick(DialogInterface dialog, int id) {
								checkIfPSTNorPELVIREX(targetNumber);
							}      
						},

						new DialogInterface.OnClickListener() {													//use VOIP									
							@Override
							public void onClick(DialogInterface dialog, int id) {
								final Intent i = new Intent(getActivity(), SipCallActivity.class);
								i.putExtra(SipCallActivity.KEY_CALL_ENTRY, entry);
								getActivity().startActivity(i);
							}      
						});
					}
					else
					{
						checkIfPSTNorPELVIREX(targetNumber);
					}
				}
			});

			boolean showAddToFaveButton = true;

			// check if favorite is already in favorite table
			if(mNumbers != null && mNumbers.size() > 0)
			{
				for(FavoriteNumber num : mNumbers)
				{
					if(num.getContactNumber().equals(number.replaceAll("[^0-9.]", "")))
					{
						showAddToFaveButton = false;
						break;
					}
				}
			}

			if(showAddToFaveButton)
			{
				final FavoriteNumber favoriteNumber = new FavoriteNumber();
				favoriteNumber.setContactNumber(number);
				favoriteNumber.setContactImage(Utils.getContactThumbnailId(number, getActivity()));
				
				// The button appears only when neither the cached list nor the database already
				// holds this favorite, and it hides itself after one add.
				if (!DatabaseManager.getInstance().checkFavoriteNumberIfExist(favoriteNumber)) {
					addToFavoritesButton.setVisibility(View.VISIBLE);
					addToFavoritesButton.setOnClickListener(new View.OnClickListener() 
					{
						public void onClick(View view) 
						{
							// The name is read now: the title (mContactName in two panes) is set by the details query, which may end after this row was built.
							favoriteNumber.setContactName(contactName());
							DatabaseManager.getInstance().addFavotiteNumber(favoriteNumber);
							view.setVisibility(View.GONE);
							Toast.makeText(getActivity(), favoriteNumber.getContactName() + " added to favorites", Toast.LENGTH_SHORT).show();
						}
					});
				}
				else addToFavoritesButton.setVisibility(View.GONE);
			}
		}

		return phoneLayout;
	}

	private void checkIfPSTNorPELVIREX(String targetNumber)
	{		
		mPhoneNumberTarget = targetNumber;
		
		final User user = PelviRexApplication.get().getCurrentUser();
		user.setRedialNumber(mPhoneNumberTarget);
		PelviRexApplication.get().saveUser();	
		
		// Checks run in order: authorization first, then the cell number, then the local access
		// number. Each failed check opens its wizard and finishes this activity.
		if(!user.isAuthorized())
		{
			startActivity(new Intent(getActivity(), WizardIntroWalkthrough.class));
			getActivity().finish();
		}
		else if(user.isEmptySet(user.getCLIIdentify())) 
		{
			startActivity(new Intent(getActivity(), WizardMyCellNumberActivity.class));
			getActivity().finish();
		} 
		else if(user.isEmptySet(user.getLocalAccessNumber())) 
		{
			startActivity(new Intent(getActivity(), WizardMyLocalNumberActivity.class));
			getActivity().finish();
		} 
		else 
		{
			// Short numbers are internal extensions
			if(mPhoneNumberTarget.length() < 5)
			{
				loadInternalNumbers();
			}
			else
			{
				prepareDataAndAssignMapping(mPhoneNumberTarget, "", contactName());
			}
		}
	}
	
	private void loadInternalNumbers() {
		final Handler mHandler = new Handler();
		new Thread(
				new Runnable() {
					public void run() {
						final Map<String,InternalNumber> internalNumbersMap = DatabaseManager.getInstance().getAllInternalNumbers();								
						// The result is posted through a Handler created on the thread that called
						// loadInternalNumbers. An empty map shows nothing; only a non-empty map
						// without this extension shows the toast.
						mHandler.post(new Runnable(){		
							public void run() {
								if(internalNumbersMap.size() > 0) {
									// The map is keyed by hash key, so the extension is matched
									// against each number's extension.
									InternalNumber internalNum = null;
									for (InternalNumber item : internalNumbersMap.values()) {
										if (mPhoneNumberTarget.equals(item.getExtensionNumber())) {
											internalNum = item;
											break;
										}
									}
									if(internalNum!=null){
										// The name is the mapping data, followed by the interlink
										// name in parentheses unless it is "My PBX". For example,
										// "Sales" with interlink "Branch" gives "Sales (Branch)".
										String contactName = internalNum.getMappingData() + 
												(internalNum.getInterlinkName().equals(InternalNumber.MY_INTERLINK_NAME)? "": (" (" + internalNum.getInterlinkName() + ")"));

										prepareDataAndAssignMapping(internalNum.getMappingID(), internalNum.getHashKey(), contactName);
									}
									else 
									{
										Toast.makeText(getActivity(), mPhoneNumberTarget + " is not your internal number ", Toast.LENGTH_LONG).show();
									}
								}
							}
						});	
					}
				}
				).start();
	}
	

	/**
	 * The activity title holds the display name only in the single-pane layout; in the two-pane
	 * layout the name goes to mContactName and the title is left unchanged.
	 */
	private String contactName() {
		return (mContactName != null ? mContactName.getText() : getActivity().getTitle()).toString();
	}

	private void prepareDataAndAssignMapping(String targetId, String hashKey, String targetName )
	{
		User user = PelviRexApplication.get().getCurrentUser();
		mMappingMap.clear(); // no key of an earlier call stays
		mMappingMap.put("source_number", user.getCLIIdentify());
		mMappingMap.put("pelvirex_inbound_did", user.getLocalAccessNumber());
		mMappingMap.put("call_type", String.valueOf(RecentCallEntry.TYPE_OUTGOING_CALL));

		// Same length test as in checkIfPSTNorPELVIREX, so the two methods agree on which numbers are
		// internal. In the internal branch targetId is the mapping ID and hashKey is the
		// number's hash key; in the PSTN branch the target is the number itself.
		if(mPhoneNumberTarget.length() < 5) {
			mMappingMap.put("target_type", Constants.CALL_NUMBER_TYPE_PELVIREX_OBJECT);
			String clid = user.getCLIInternal()!=null?user.getCLIInternal():user.getCLIIdentify();
			mMappingMap.put("clid_number", clid);
			mMappingMap.put("target", targetId);
			mMappingMap.put("hash_key", hashKey);
			mMappingMap.put("contact_name", targetName);	
		}
		else {
			mMappingMap.put("target_type", Constants.CALL_NUMBER_TYPE_PSTN);
			String clid = user.getCLIOutbound()!=null?user.getCLIOutbound():user.getCLIIdentify();
			mMappingMap.put("clid_number", clid);

			final ArrayList<String> cliOutboundMultiList = user.getCLIOutboundMulti();
			// The outbound caller ID set above is replaced only when one of the multi-outbound
			// numbers matches the target; otherwise CLIOutbound, or CLIIdentify if that is null,
			// stays in effect.
			if(cliOutboundMultiList!=null&&cliOutboundMultiList.size()>0){
				String matchedCli = Utils.findMatchedNumberByMobile(mPhoneNumberTarget, user.getCLIOutboundMulti());
				if(matchedCli!=null)
					mMappingMap.put("clid_number", matchedCli);
			}
			mMappingMap.put("hash_key", hashKey);
			mMappingMap.put("contact_name", targetName);	

			mMappingMap.put("target", mPhoneNumberTarget);
			

			mMappingMap.put("image", Utils.getContactThumbnailId(mPhoneNumberTarget, getActivity()));
		}
		APIService.call(getActivity(), APIService.updateMappingAPICall(mMappingMap));
	}
		
	@Subscribe public void onMappingUpdate(APIEvent.MappingUpdate event) 
	{
		if(!event.hasError()) {
			Boolean resultOfUpdate = event.getResult();
			// The call starts only when the update returned true and a target is set; a false or
			// null result does nothing.
			if(resultOfUpdate != null && resultOfUpdate && mPhoneNumberTarget != null)
			{
				callNumberAndFinish(mPhoneNumberTarget);
			}
		} else {
			final APIError error = event.getError();
			// Connection and parse errors show a dialog as well as the toast; other error types
			// show only the toast.
			if(error.mType==APIError.Type.CONNECTION || error.mType==APIError.Type.PARSE)APIService.getErrorDialog(getActivity(), event).show();
			Toast.makeText(getActivity(), "ERROR: " + error.mMessage, Toast.LENGTH_LONG).show();
		}
	}
	private void callNumberAndFinish(String number) {
		CallUtil cu = new CallUtil(getActivity().getBaseContext());
		// The same mapping map that was sent to the API is handed to the call, so its keys must
		// still hold the values for this target.
		cu.callNumber(number, mMappingMap);

		getActivity().finish();

	}

	/**
	 * Creates an empty address info object in case a contact has no addresses.
	 */
	private LinearLayout buildEmptyAddressLayout()
	{
		return buildAddressLayout(0, null, null);
	}

	/**
	 * Inflates a {@link LinearLayout} to display an address.
	 *
	 * @param type          The type of address, for example Work or Home.
	 * @param typeLabel     A custom type label if {@code type} is set to
	 *                      {@link StructuredPostal#TYPE_CUSTOM}.
	 * @param address       The address.
	 */

	private LinearLayout buildAddressLayout(final int type, final String typeLabel, final String address)
	{
		// Inflate a new address layout object.
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		final LinearLayout addressLayout =
				(LinearLayout) inflater.inflate(R.layout.contact_detail_item, mDetailsLayout, false);

		TextView tvHeader = (TextView)addressLayout.findViewById(R.id.contact_detail_header);
		tvHeader.setTypeface(Typefaces.get(getActivity(),"OpenSans-Light.ttf"));

		TextView tv = (TextView)addressLayout.findViewById(R.id.contact_detail_item);
		tv.setTypeface(Typefaces.get(getActivity(),"OpenSans-Light.ttf"));

		Button viewAddressButton = (Button)addressLayout.findViewById(R.id.button_view_address);
		viewAddressButton.setTypeface(Typefaces.get(getActivity(),"OpenSans-Light.ttf"));

		// Type 0 with a null label is the marker passed by buildEmptyAddressLayout and selects the
		// "no address" row.
		if (typeLabel == null && type == 0) {
			// This layout displays a message that no address was found.

			viewAddressButton.setVisibility(View.GONE);
			tvHeader.setVisibility(View.GONE);
			tv.setText(R.string.no_address);
		}
		else
		{

			final CharSequence label =
					StructuredPostal.getTypeLabel(getResources(), type,typeLabel);
			tvHeader.setText(label);

			tv.setText(address);

			viewAddressButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view)
				{
					// Create a geo uri and build the intent
					final Intent viewIntent = new Intent(Intent.ACTION_VIEW,
							constructGeoUri(address));

					// Start an activity if the intent resolves
					if (getActivity().getPackageManager().resolveActivity(viewIntent, PackageManager
							.MATCH_DEFAULT_ONLY) != null)
					{
						startActivity(viewIntent);

					}
					else
					{
						// If the intent does not resolve then show a qualified error message.
						Toast.makeText(getActivity(), R.string.no_intent_found, Toast.LENGTH_SHORT).show();
					}

				}
			});
		}

		return addressLayout;
	}

	private Uri constructGeoUri(String postalAddress)
	{
		// The address is percent-encoded after the prefix, so "1 Main St" becomes
		// "geo:0,0?q=1%20Main%20St".
		return Uri.parse(GEO_URI_SCHEME_PREFIX + Uri.encode(postalAddress));
	}
	private int getLargestScreenDimension(){
		final DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		final int height = metrics.heightPixels;
		final int width = metrics.widthPixels;
		// For example, a 1080x1920 display returns 1920 in both portrait and landscape.
		return height > width ? height : width;
	}
	/**
	 * Best-effort attempt to load a high resolution image for a contact.
	 * @param contactUri The Contacts.CONTENT_LOOKUP_URI for the desired contact.
	 * @param maxDimension The largest width or height dimension for the photo
	 *                     bitmap.
	 * @return A bitmap loaded for the contact or null if the image could
	 * not be loaded.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private Bitmap loadContactPhoto(Uri contactUri, int maxDimension)
	{
		// This method runs on the ImageLoader background thread, so the fragment may already be
		// detached; in that case no resolver is available and null is returned.
		if (!isAdded() || getActivity() == null) return null;

		final ContentResolver resolver = getActivity().getContentResolver();

		AssetFileDescriptor afd = null;

		// Try to load a high-resolution icon if running on ICS, else try to load a thumbnail.
		if (Utils.hasICS())
		{
			try
			{
				final Uri photoUri = Uri.withAppendedPath(contactUri, Contacts.Photo.DISPLAY_PHOTO);
				afd = resolver.openAssetFileDescriptor(photoUri, "r");
				if (afd != null)
				{
					return ImageLoader.decodeSampledBitmapFromDescriptor(
							afd.getFileDescriptor(), maxDimension, maxDimension);
				}
			}
			catch (FileNotFoundException e)
			{
				// No high-res photo; fall through to the thumbnail.
			}
			finally
			{
				if (afd != null)
				{
					try
					{
						afd.close();
					}
					catch (IOException e)
					{
						//yes, an IOException can be thrown when closing this.
					}
				}
			}
		}

		// If running on pre-ICS OR if we failed above, load a thumbnail.
		try
		{
			final Uri photoUri = Uri.withAppendedPath(contactUri, Contacts.Photo.CONTENT_DIRECTORY);

			afd = getActivity().getContentResolver().openAssetFileDescriptor(photoUri, "r");

			if (afd != null)
			{
				return ImageLoader.decodeSampledBitmapFromDescriptor(
						afd.getFileDescriptor(), maxDimension, maxDimension);
			}
		}
		catch (FileNotFoundException e)
		{
			//If a standard photo is not found, just return null and the placeholder
			//image will stay.
		}
		finally
		{
			if (afd != null)
			{
				try
				{
					afd.close();
				}
				catch (IOException e)
				{
					//yes, this is possible, too.
				}
			}
		}
		return null;
	}
}
