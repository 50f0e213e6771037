/*
 * Shows the stored recent calls as a list in reversed file order, with a search box that filters
 * them and a popup on each row that adds the entry to favorites. Tapping a row may offer a SIP
 * call. Otherwise checkIfPSTNorPELVIREX checks the user's setup, then sends a short internal
 * number through loadInternalNumbers, or a longer number straight to prepareDataAndAssignMapping.
 * That method fills mMappingMap and sends a mapping-update request. onMappingUpdate receives the
 * reply from the Otto bus and, on success, callNumberAndFinish dials using the same map.
 * mPhoneNumberTarget carries the number along this chain and is cleared once it is dialled.
 */
package com.pelvirex.mobile.app.ui.home;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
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
import com.pelvirex.mobile.app.ui.BaseActivity;
import com.pelvirex.mobile.app.ui.BaseFragment;
import com.pelvirex.mobile.app.ui.SipCallActivity;
import com.pelvirex.mobile.app.ui.dialogs.DialogUtil;
import com.pelvirex.mobile.app.ui.wizard.ui.WizardMyCellNumberActivity;
import com.pelvirex.mobile.app.ui.wizard.ui.WizardMyLocalNumberActivity;
import com.pelvirex.mobile.app.ui.wizard.ui.intro.WizardIntroWalkthrough;
import com.pelvirex.mobile.app.utils.CallUtil;
import com.pelvirex.mobile.app.utils.RoundedCornersTransformation;
import com.pelvirex.mobile.app.utils.ThreadUtil;
import com.pelvirex.mobile.app.utils.Utils;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * Fragment that appears in the "recents" tab.
 */
public class HomeRecentsBaseFragment extends BaseFragment implements AdapterView.OnItemClickListener {
	private static final String LOG_TAG = "PELVIREX-" + HomeRecentsBaseFragment.class.getSimpleName();
	private static final boolean DBG = false;
	private static final boolean VDBG = false;

	private View mRootView;
	private ListView lvRecents;
	private String mSearchTerm;
	private SearchView mSearchView;
	private RecentsAdapter mRecentsAdapter;
	/**
	 * The adapter is built on this same list object, so the search handlers clear and refill it in
	 * place and then notify the adapter. setupAdapter instead replaces it with a fresh list and a
	 * new adapter.
	 */
	private List<RecentCallEntry> recentCallsList = new ArrayList<RecentCallEntry>();

	/**
	 * Reused for every dial request: prepareDataAndAssignMapping refills it and
	 * callNumberAndFinish passes it on to callNumber.
	 */
	private Map<String, String> mMappingMap = new HashMap<String, String>();
	/**
	 * The number being dialled, shared by checkIfPSTNorPELVIREX, loadInternalNumbers,
	 * prepareDataAndAssignMapping and onMappingUpdate. A length under 5 selects the internal path,
	 * and null means nothing is waiting to be dialled.
	 */
	private String mPhoneNumberTarget = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so that onCreateOptionsMenu is called and the search and clear-recents items
		// appear.
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.recents_list_fragment, container, false);
		lvRecents = (ListView)mRootView.findViewById(R.id.lvRecents);
		return mRootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Rereading the file on each resume picks up any change made to it while the fragment was
		// not showing.
		setupAdapter();
	}

	private void setupAdapter(){
		CallUtil cu = new CallUtil(getActivity().getBaseContext());
		// This replaces the list object outright, so the adapter must be rebuilt below; an old
		// adapter would still hold the previous list.
		recentCallsList = cu.readRecentCallFile();
		if(recentCallsList.size()>0){
			mRootView.findViewById(R.id.tvRecentsEmpty).setVisibility(View.GONE);
			// Reversed in place so the last stored entry is shown first. The search paths reverse
			// their lists the same way to keep the order consistent.
			Collections.reverse(recentCallsList);
			mRecentsAdapter = new RecentsAdapter(getActivity(), recentCallsList);
			lvRecents.setAdapter(mRecentsAdapter);
			lvRecents.setVisibility(View.VISIBLE);
		}else{
			// When the file is empty, any old adapter stays set but the list is hidden, so only
			// the empty message shows.
			mRootView.findViewById(R.id.tvRecentsEmpty).setVisibility(View.VISIBLE);
			lvRecents.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Left empty: rows handle taps through their own click listeners, which getView sets.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

	}
	
	/**
	 * Adapter over recentCallsList. Each row shows a photo, the name or number, the caller ID, a
	 * call-direction icon and a time or date, and has its own tap and options-menu handlers.
	 */
	private class RecentsAdapter extends BaseAdapter {
		Context ctx;
		List<RecentCallEntry> objects;
		/**
		 * Time in ms of the last popup close, 0 before any popup has closed. Used to ignore an
		 * options tap that arrives within 200 ms of a close.
		 */
		private long lastPopupClose=0;
		private LayoutInflater mInflater;
		
		public RecentsAdapter(Context context, List<RecentCallEntry> recentCallEntries) {
			ctx = context;
			objects = recentCallEntries;
			mInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return objects.size();
		}

		@Override
		public Object getItem(int position) {
			return objects.get(position);
		}
		
		// id is position in this case
		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("SimpleDateFormat")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = convertView;
			
			if (view == null) {
				view = mInflater.inflate(R.layout.recents_list_item, parent, false);
			}
			// Listeners are set again on every call, even on a recycled view, so the captured
			// position always matches the row now shown.
			view.setOnClickListener(new View.OnClickListener() {						
				@Override
				public void onClick(View v) {
					
					final RecentCallEntry item = objects.get(position);
					// The entry's date is set to now before dialling, so the entry passed on to
					// the SIP screen or the mapping path carries the time of this call.
					item.setDate(System.currentTimeMillis());
					// When SIP is available, the user picks either a SIP call or the PSTN/internal
					// path; otherwise the PSTN/internal path runs directly.
					if (SipManager.getInstance().isSipCallsAvailable())
						DialogUtil.buildChoiseCallTypeDialog(getActivity(), new DialogInterface.OnClickListener() {										
							@Override
							public void onClick(DialogInterface dialog, int which) {
								//PSTN or PELVIREX
								checkIfPSTNorPELVIREX(item);
							}
						}, new DialogInterface.OnClickListener() {									
							@Override
							public void onClick(DialogInterface dialog, int which) {
								//SIP	
								Intent i = new Intent(getActivity(), SipCallActivity.class);
								// The whole entry goes in as an extra, so RecentCallEntry must be
								// Serializable or Parcelable.
								i.putExtra(SipCallActivity.KEY_CALL_ENTRY, item);
								getActivity().startActivity(i);								
							}
						});
					else
						checkIfPSTNorPELVIREX(item);	
				}
			});
			
			final ImageButton optionsButton = (ImageButton) view.findViewById(R.id.options_button);
			optionsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					//debouncing
					if (lastPopupClose<=0 || System.currentTimeMillis() - lastPopupClose >= 200) {
						int[] location = new int[2];
						v.getLocationOnScreen(location);
						
						Button addOption = new Button(getActivity());
						addOption.setTypeface(Typefaces.get(getActivity(), "OpenSans-Light.ttf"));
						addOption.setTextColor(getResources().getColor(R.color.text_gray_color));
						addOption.setBackgroundColor(Color.TRANSPARENT);
						addOption.setText(getResources().getString(R.string.add_to_favorites));
						
						// The last argument, false, makes the popup non-focusable. The background
						// drawable and setOutsideTouchable below let a touch outside it dismiss
						// it.
						final PopupWindow popUp = new PopupWindow(addOption,
								getResources().getDimensionPixelSize(R.dimen.popup_menu_max_width),
								getResources().getDimensionPixelSize(R.dimen.popup_menu_height),
								false);
						popUp.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.list_background_color)));
						popUp.setTouchable(true);
						popUp.setOutsideTouchable(true);
						popUp.setOnDismissListener(new PopupWindow.OnDismissListener() {
							@Override
							public void onDismiss() {
								// Recording the close time feeds the debounce check above, and the
								// icon returns to its closed state.
								lastPopupClose = System.currentTimeMillis();
								optionsButton.setImageResource(R.drawable.menu);
							}
						});
						addOption.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Reads the entry at the captured position when the option is
								// tapped, then closes the popup.
								saveToFavorite(objects.get(position));
								popUp.dismiss();
							}
						});
						DisplayMetrics displayMetrics = new DisplayMetrics();
						WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
						wm.getDefaultDisplay().getMetrics(displayMetrics);
						// If a popup placed under the button would run past the bottom of the
						// screen, it is shown above instead. Example: button top 1800, height 100,
						// popup 150, screen 1920 gives 2050 > 1920, so y = 1700. In both cases x
						// is two button widths left of the button.
						if (location[1]+v.getHeight()+getResources().getDimensionPixelSize(R.dimen.popup_menu_height) > displayMetrics.heightPixels) {
							popUp.showAtLocation(v, Gravity.NO_GRAVITY,
									location[0]-v.getWidth()*2,
									location[1]-v.getHeight());
						} else {
							popUp.showAtLocation(v, Gravity.NO_GRAVITY,
									location[0]-v.getWidth()*2,
									location[1]+v.getHeight());
						}
						optionsButton.setImageResource(R.drawable.menu_on);
					}
				}
			});
			RecentCallEntry call = objects.get(position);
			// A null or empty contact image falls through to the default user drawable.
			if (call.getContactImage() != null && call.getContactImage().length()>0) {
				// For numbers longer than an internal number, contactImage holds a contact ID
				// whose photo URI is looked up. The literal string "null" is skipped, and any
				// other value must be numeric or parseInt throws NumberFormatException.
				if (call.getTargetNumber().length()>Constants.INTERNAL_NUMBER_MAX_LENGTH) {
					if (call.getContactImage() != null && !call.getContactImage().equals("null")) {
						String photoUri = Utils.fetchContactPhotoUri((Integer.parseInt(call.getContactImage())));
						if (photoUri != null && photoUri.length()>0) {
							Picasso
							.with(getActivity())
							.load(photoUri)
							.resize(getActivity().getResources().getDimensionPixelSize(R.dimen.contact_photo_size), getActivity().getResources().getDimensionPixelSize(R.dimen.contact_photo_size))
							.transform(new RoundedCornersTransformation())
							.into((ImageView)view.findViewById(R.id.contact_image));
						}
					}
				} else {
					// Internal numbers use a bundled drawable named "pbx_<image>_icon".
					// getIdentifier returns 0 when no such drawable exists, and then no image is
					// loaded.
					int contactImageId = getResources().getIdentifier("pbx_" + call.getContactImage() + "_icon", "drawable", getActivity().getPackageName());
					if (contactImageId != 0) {
						Picasso
						.with(getActivity())
						.load(contactImageId)
						.into((ImageView)view.findViewById(R.id.contact_image));
					}
				}
			} else {
				Picasso
				.with(getActivity())
				.load(R.drawable.user)
				.into((ImageView)view.findViewById(R.id.contact_image));
			}
			// The same entry as call above, fetched through the adapter's casting helper.
			RecentCallEntry entry = getRecentCallEntry(position);
			// The contact name is preferred; a null or empty name shows the raw target number
			// instead.
			if (entry.getContactName() != null && entry.getContactName().length() > 0)
				((TextView)view.findViewById(R.id.recents_targetNumber)).setText(entry.getContactName());
			else {
				((TextView)view.findViewById(R.id.recents_targetNumber)).setText(entry.getTargetNumber());
			}
			((TextView)view.findViewById(R.id.recents_targetNumber)).setTypeface(Typefaces.get(getActivity(), "OpenSans-Light.ttf"));
			
			((TextView)view.findViewById(R.id.recents_CalledID)).setText("Caller ID: "+entry.getCallerIDNumber());
			((TextView)view.findViewById(R.id.recents_CalledID)).setTypeface(Typefaces.get(getActivity(), "OpenSans-Light.ttf"));
			
			// Any other call type leaves the icon view unchanged.
			if (entry.getCallType() == RecentCallEntry.TYPE_MISSED_CALL) {
				((ImageView)view.findViewById(R.id.call_type_image)).setImageResource(R.drawable.missed_call_mini);
			} else if(entry.getCallType() == RecentCallEntry.TYPE_INCOMING_CALL){
				((ImageView)view.findViewById(R.id.call_type_image)).setImageResource(R.drawable.incoming_call_mini);
			} else if(entry.getCallType() == RecentCallEntry.TYPE_OUTGOING_CALL){
				((ImageView)view.findViewById(R.id.call_type_image)).setImageResource(R.drawable.outgoing_call_mini);
			}
			
			String callDateStr;

			// "HH" is hour 0-23, so 00:05 today shows as "00:05". Older calls show as e.g. "Mar
			// 07".
			if (DateUtils.isToday(entry.getDate())) {
				  // show as time
				SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
				callDateStr = formatter.format(new Date(entry.getDate()));
				    } else {
				  // show as date
				SimpleDateFormat formatter = new SimpleDateFormat("MMM dd");
				callDateStr = formatter.format(new Date(entry.getDate()));
			}

			
			((TextView)view.findViewById(R.id.recents_date)).setText(callDateStr);
			((TextView)view.findViewById(R.id.recents_date)).setTypeface(Typefaces.get(getActivity(), "OpenSans-Light.ttf"));
			
			return view;
		}
		
		/**
		 * Casts getItem. The position must be within 0..getCount()-1, or List.get throws.
		 */
		RecentCallEntry getRecentCallEntry(int position) {
			return	((RecentCallEntry) getItem(position));
		}
	}

	/**
	 * Long numbers are saved with the number itself as the target. Short internal numbers are
	 * saved only if the internal-number table has an entry under the item's hash key; that entry's
	 * mapping ID becomes the target, and the dialled digits stay as the contact number. The toast
	 * is shown in both cases, including when no internal entry matched.
	 */
	private void saveToFavorite(final RecentCallEntry item) {
		if(item.getTargetNumber().length()>Constants.INTERNAL_NUMBER_MAX_LENGTH){
			FavoriteNumber favoriteNumber = new FavoriteNumber();
			favoriteNumber.setTargetNumber(item.getTargetNumber());
			favoriteNumber.setContactNumber(item.getTargetNumber());
			favoriteNumber.setContactName(item.getContactName());
			favoriteNumber.setHashKey(item.getHashKey());
			favoriteNumber.setContactImage(item.getContactImage());
			DatabaseManager.getInstance().addFavotiteNumber(favoriteNumber);
		}else{
			new Thread(new Runnable() {					
				@Override
				public void run() {
					Map<String, InternalNumber> internalNumbersMap = DatabaseManager.getInstance().getAllInternalNumbers();
					if(internalNumbersMap.size()>0 && internalNumbersMap.get(item.getHashKey())!=null){
						FavoriteNumber favoriteNumber = new FavoriteNumber();
						favoriteNumber.setTargetNumber(internalNumbersMap.get(item.getHashKey()).getMappingID());
						favoriteNumber.setContactNumber(item.getTargetNumber());
						favoriteNumber.setContactName(item.getContactName());
						favoriteNumber.setHashKey(item.getHashKey());
						favoriteNumber.setContactImage(item.getContactImage());
						DatabaseManager.getInstance().addFavotiteNumber(favoriteNumber);
					}
				}
			}).run();	
		}
		Toast.makeText(getActivity(), item.getContactName() + " added to favorites", Toast.LENGTH_SHORT).show();
	}

	public interface OnInternalInteractionListener{
		void onInternalSelected(Uri uri);
		void onSelectionCleared();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.recents_menu, menu);
		
		MenuItem searchItem = menu.findItem(R.id.menu_search);		
		final SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
		mSearchView = (SearchView) searchItem.getActionView();
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		mSearchView.setLayoutParams(params);
		// Opening the field at once and then clearing focus shows the search box without it taking
		// focus while the menu is built.
		mSearchView.setIconified(false);
		mSearchView.clearFocus();
		// Connects the view to the activity's searchable configuration, taken from the system
		// SearchManager.
		mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

        		@Override
            public boolean onQueryTextSubmit(String queryText) {
                // Returning true consumes the submit, so SearchView starts no search intent;
                // filtering happens as the text changes.
                return true;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
            		// An empty query becomes null, so "" and null count as the same cleared
            		// filter.
            		final String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
                // Don't do anything if the new filter is same as current filter
            	if (mSearchTerm != null && mSearchTerm.equals(newFilter)) {
            		return true;
            	}
            	
            	// Clearing the filter rereads the whole file and refills the adapter's list in
            	// place, in the same reversed order that setupAdapter uses.
            	if (newFilter == null) {
            		//Cleared FIlter. Clear all saved filter related data and return
            		mSearchTerm = null;
            		CallUtil cu = new CallUtil(getActivity().getBaseContext());
            		recentCallsList.clear();
            		recentCallsList.addAll(cu.readRecentCallFile());
            		Collections.reverse(recentCallsList);
            		if(mRecentsAdapter!=null)
            			mRecentsAdapter.notifyDataSetChanged();
            	}else {
            			//Setting new Filter
            			mSearchTerm = newFilter;
                
        				// Created here on the UI thread, so the result posted to it from the
        				// background thread is applied on the UI thread.
        				Handler handler = new Handler();
                
                ThreadUtil.finished=true;            
                ThreadUtil.performOnBackgroundThread(new Runnable() {
    				@Override
    				public void run() {
    					List<RecentCallEntry> filtered=new ArrayList<RecentCallEntry>();
    					if(ThreadUtil.finished)
    						ThreadUtil.finished=false;
    					CallUtil cu = new CallUtil(getActivity().getBaseContext());
 
    					// The number match is a case-sensitive substring test, and the name match
    					// ignores case. Example: the filter "ann" keeps "Anna" by name, and "5550"
    					// keeps "+15550123" by number.
    					for (RecentCallEntry entry : cu.readRecentCallFile() ) {
    						if(newFilter!=null)
    							if(entry.getTargetNumber().contains(newFilter) 
    									|| entry.getContactName().toLowerCase().contains(newFilter.toLowerCase())) 
    								filtered.add(entry);
    					}
    					Collections.reverse(filtered);
    					// The adapter's list is replaced on the UI thread, unless a newer filter
    					// has been set since.
    					handler.post(new Runnable() {
    						@Override
    						public void run() {
    							if(mRecentsAdapter!=null && newFilter.equals(mSearchTerm)) {
    								 // Filled in place, because the adapter holds this list
    								 // object.
    								 recentCallsList.clear();
    								 recentCallsList.addAll(filtered);
    								 mRecentsAdapter.notifyDataSetChanged();
    							}
    						}
    					});
    				}
            		});

            	}
            	return true;
            }});
        // When the menu is rebuilt, the current filter text is put back without being submitted.
        if (mSearchTerm != null) {
            mSearchView.setQuery(mSearchTerm, false);
        }
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			// Empties the recents file; setupAdapter then rereads it and shows the empty message.
			case R.id.menu_clear_recents:
				CallUtil callUtil = new CallUtil(getActivity());
				callUtil.clearRecentFile();
				setupAdapter();
				break;
			default:
				// Other items go to the superclass, and its return value is passed back.
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	/**
	 * Null until onCreateOptionsMenu has run.
	 */
	public SearchView getSearch(){
		return mSearchView;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	private void checkIfPSTNorPELVIREX(RecentCallEntry item) {
		// Keeps only digits and dots, so "+1 (555) 010-0199" becomes "15550100199". The stripped
		// length later decides between the internal and PSTN paths.
		mPhoneNumberTarget = item.getTargetNumber().replaceAll("[^0-9.]", "");
		User user = PelviRexApplication.get().getCurrentUser();
		// The unstripped number is saved as the redial number before the setup checks, so it is
		// kept even when a wizard opens.
		user.setRedialNumber(item.getTargetNumber());
		PelviRexApplication.get().saveUser();
		// Setup is checked in this order: not authorized, no CLI identity, no local access number.
		// Each case opens its wizard screen and finishes the host activity, so nothing is dialled.
		if(!user.isAuthorized()){
			startActivity(new Intent(getActivity(), WizardIntroWalkthrough.class));
			getActivity().finish();
		}else if(user.isEmptySet(user.getCLIIdentify())){
			startActivity(new Intent(getActivity(), WizardMyCellNumberActivity.class));
			getActivity().finish();
		}else if(user.isEmptySet(user.getLocalAccessNumber())){
			startActivity(new Intent(getActivity(), WizardMyLocalNumberActivity.class));
			getActivity().finish();
		}else{
			// Fewer than 5 digits means an internal number, and the target switches to the hash
			// key, which loadInternalNumbers looks up. Otherwise the stripped number goes straight
			// to the PSTN mapping with an empty key and image.
			if(mPhoneNumberTarget.length()<5){
				mPhoneNumberTarget = item.getHashKey();
				loadInternalNumbers();
			}else{
				prepareDataAndAssignMapping(mPhoneNumberTarget, "", item.getContactName(), "");
			}
		}
	}
	
	private void loadInternalNumbers() {
		final Handler handler = new Handler();
		// The database read runs on the new thread. The result is posted to handler, created
		// here, and is handled on this thread.
		new Thread(new Runnable() {							
			@Override
			public void run() {
				final Map<String, InternalNumber> internalNumbersMap =  DatabaseManager.getInstance().getAllInternalNumbers();	
				handler.post(new Runnable() {								
					@Override
					public void run() {
						// An empty table or a missing key each show a toast and stop the dial.
						if(internalNumbersMap.size()>0){
							if(internalNumbersMap.get(mPhoneNumberTarget)!=null){
							String number = internalNumbersMap.get(mPhoneNumberTarget).getMappingID();
							// The interlink name is appended unless it is the user's own. Example:
							// data "Sales" with interlink "East" gives "Sales (East)".
							String contactname = internalNumbersMap.get(mPhoneNumberTarget).getMappingData() + (internalNumbersMap.get(mPhoneNumberTarget).getInterlinkName().equals(InternalNumber.MY_INTERLINK_NAME) ? "" : " ("+internalNumbersMap.get(mPhoneNumberTarget).getInterlinkName()+")");
							String hashkey = mPhoneNumberTarget;
							String image = internalNumbersMap.get(mPhoneNumberTarget).getMappingType();
							// Drops the last two characters of the hash key, so a 6-character key
							// keeps its first 4; the key needs at least 2 characters or substring
							// throws. prepareDataAndAssignMapping tests this shortened value for a
							// length under 5, and it is also the value finally dialled.
							mPhoneNumberTarget = mPhoneNumberTarget.substring(0, mPhoneNumberTarget.length()-2);
							prepareDataAndAssignMapping(number, hashkey, contactname, image);
							}else
								Toast.makeText(getActivity(),mPhoneNumberTarget+" is not your internal number ",Toast.LENGTH_LONG).show();
						}else {
							Toast.makeText(getActivity(), "You don't have internal numbers ",Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		
	}).start();
	}

	/**
	 * The branch is chosen by the length of mPhoneNumberTarget, not by the arguments. The PSTN
	 * branch ignores number and image, and uses mPhoneNumberTarget plus a thumbnail looked up for
	 * it.
	 */
	private void prepareDataAndAssignMapping(String number, String key, String name, String image){			
		User user = PelviRexApplication.get().getCurrentUser();
		// This map is also handed to callNumber after the update succeeds, so it must still hold
		// this request's values then. It is cleared first, so no key of an earlier call stays.
		mMappingMap.clear();
		mMappingMap.put("source_number", user.getCLIIdentify());
		mMappingMap.put("pelvirex_inbound_did", user.getLocalAccessNumber());
		mMappingMap.put("call_type", String.valueOf(RecentCallEntry.TYPE_OUTGOING_CALL));
		
		if (mPhoneNumberTarget.length()<5) {
			mMappingMap.put("target_type",Constants.CALL_NUMBER_TYPE_PELVIREX_OBJECT); 
			// Internal calls show the internal CLI if it is set, and the CLI identity otherwise.
			mMappingMap.put("clid_number", user.getCLIInternal()!=null?user.getCLIInternal():user.getCLIIdentify());
			mMappingMap.put("target", number);
			mMappingMap.put("hash_key", key);
			mMappingMap.put("contact_name", name);
			mMappingMap.put("image", image);
		}else{
			mMappingMap.put("target_type",Constants.CALL_NUMBER_TYPE_PSTN);
			// PSTN calls default to the outbound CLI, or the CLI identity if that is unset. If the
			// user has several outbound CLIs, one matched to the target replaces the default; with
			// no match the default stays.
			mMappingMap.put("clid_number", user.getCLIOutbound()!=null?user.getCLIOutbound():user.getCLIIdentify());
			ArrayList<String> cliOutboundMultiList = user.getCLIOutboundMulti();
			if (cliOutboundMultiList != null && cliOutboundMultiList.size() > 0) {
				String matched = Utils.findMatchedNumberByMobile(mPhoneNumberTarget, user.getCLIOutboundMulti());
				if (matched != null) {
					mMappingMap.put("clid_number", matched);
				}
			}
			mMappingMap.put("contact_name", name);
			mMappingMap.put("target", mPhoneNumberTarget); 
			mMappingMap.put("image", Utils.getContactThumbnailId(mPhoneNumberTarget, getActivity()));
		}
		// Sends the update; the reply arrives later through onMappingUpdate.
		APIService.call(getActivity(), APIService.updateMappingAPICall(mMappingMap));	
	}
	
	@Subscribe
	public void onMappingUpdate(APIEvent.MappingUpdate event){
		// Only replies to requests made by this host activity are handled, which requires the
		// activity to be a BaseActivity for the ID comparison.
		if(event.mApiCall.mActivityid == ((BaseActivity)getActivity()).mActivityid){
			if (!event.hasError()) {
				Boolean resultOfUpdate = event.getResult();
				// A null or false result does nothing, and mPhoneNumberTarget stays set.
				if(resultOfUpdate!=null && resultOfUpdate){
					if(mPhoneNumberTarget!=null)
						callNumberAndFinish(mPhoneNumberTarget);
				}
			}else{
				// process error
				APIError error = event.getError();
				// Connection and parse errors also get the API error dialog; every error shows a
				// toast with its message.
				if(error.mType==APIError.Type.CONNECTION || error.mType==APIError.Type.PARSE){
					APIService.getErrorDialog(getActivity(), event).show();
				}
				Toast.makeText(getActivity(), "ERROR: " + error.mMessage, Toast.LENGTH_LONG).show();
			}
		}	
	}
	
	private void callNumberAndFinish(String number){
		CallUtil cu = new CallUtil(getActivity().getBaseContext());
		
		// Passes the map that prepareDataAndAssignMapping filled for this same request.
		cu.callNumber(number, mMappingMap);
		mPhoneNumberTarget = null; // dialled once: another tab's mapping reply must not dial it again
	}
}
