/*
 * Shows the user's favorite numbers in a list, lets a search box swap that list for matches from
 * internal numbers and device contacts, and starts calls from either list. Favorites are loaded
 * from DatabaseManager on a background thread in each onResume and shown through FavoritesAdapter;
 * typing in the SearchView builds results off the main thread and shows them through SearchAdapter
 * on the same ListView. Tapping a row either opens SipCallActivity or calls
 * prepareDataAndAssignMapping, which uploads a call mapping. Dialing happens later, in
 * onMappingUpdate, and only once the server confirms the upload. mMappingMap and
 * mPhoneNumberTarget carry the pending call between those two steps.
 */
package com.pelvirex.mobile.app.ui.home;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.MapBuilder;
import com.pelvirex.mobile.app.Constants;
import com.pelvirex.mobile.app.PelviRexApplication;
import com.pelvirex.mobile.app.R;
import com.pelvirex.mobile.app.api.APIError;
import com.pelvirex.mobile.app.api.APIEvent;
import com.pelvirex.mobile.app.api.APIService;
import com.pelvirex.mobile.app.db.DatabaseManager;
import com.pelvirex.mobile.app.model.Contact;
import com.pelvirex.mobile.app.model.FavoriteNumber;
import com.pelvirex.mobile.app.model.InternalNumber;
import com.pelvirex.mobile.app.model.Typefaces;
import com.pelvirex.mobile.app.model.User;
import com.pelvirex.mobile.app.sip.SipManager;
import com.pelvirex.mobile.app.ui.BaseActivity;
import com.pelvirex.mobile.app.ui.BaseFragment;
import com.pelvirex.mobile.app.ui.SipCallActivity;
import com.pelvirex.mobile.app.ui.dialogs.DialogUtil;
import com.pelvirex.mobile.app.utils.CallUtil;
import com.pelvirex.mobile.app.utils.RoundedCornersTransformation;
import com.pelvirex.mobile.app.utils.ThreadUtil;
import com.pelvirex.mobile.app.utils.Utils;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HomeFavoritesFragment extends BaseFragment {
    private static final String LOG_TAG = "PELVIREX-" + HomeFavoritesFragment.class.getSimpleName();
    private static final boolean VDBG = false;
    /**
     * Favorites read from the database in setupAdapter; FavoritesAdapter holds this same list
     * object, so removals here followed by notifyDataSetChanged update the rows.
     */
    private ArrayList<FavoriteNumber> mNumbers;
    private FavoritesAdapter mAdapter;
    private SearchView mSearchView;
    /**
     * Last non-empty query text, or null when the box is empty; onQueryTextChange compares against
     * it to skip repeated calls, and result delivery compares against it to drop results of a
     * replaced query.
     */
    private String mSearchTerm;
    /**
     * Created the first time a search completes and reused afterwards; it wraps mSearchedContacts.
     */
    private SearchAdapter mSearchAdapter;
    private ListView mFavoritesListView;
    /**
     * Set to the activity in setupAdapter, so it is null until the first onResume; the adapters
     * and the search thread use it for fonts, views and contact queries.
     */
    private Context mContext;
    private TextView mEmptyView;
    /**
     * Digits-only number of the call waiting for its mapping upload; set in
     * prepareDataAndAssignMapping and read in onMappingUpdate, where null means there is nothing
     * to dial.
     */
    private String mPhoneNumberTarget = null;
    /**
     * Call parameters reused for every call: each call overwrites its keys, the map is uploaded,
     * and the same map is handed to CallUtil when the call is placed.
     */
    private Map<String, String> mMappingMap = new HashMap<String, String>();
    private ArrayList<Contact> mSearchedContacts = new ArrayList<Contact>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called and the search item appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout and keeps the list and empty-text views; the list gets its adapter
        // later, in setupAdapter.
        View v = inflater.inflate(R.layout.activity_home_favorutes, container, false);
        mFavoritesListView = (ListView) v.findViewById(R.id.favorites_list);
        mEmptyView = (TextView) v.findViewById(R.id.tvEmpty);
        mEmptyView.setTypeface(Typefaces.get(getActivity(), "OpenSans-Light.ttf"));
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // An app-view hit is sent to Google Analytics on every start, not only the first.
        PelviRexApplication.getGaTracker().send(MapBuilder.createAppView().build());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Favorites are reloaded on every resume, so numbers added from the search list show up
        // when the user returns to this screen.
        setupAdapter();
    }

    /**
     * Loads favorites off the main thread and binds them on it; because it runs from every
     * onResume, each resume with favorites builds a new FavoritesAdapter over the freshly read
     * list.
     */
    private void setupAdapter() {
        mContext = getActivity();
        // The Handler is created here, on the main thread that calls onResume, so the posted
        // runnable runs where views may be touched.
        final Handler handler = new Handler();
        new Thread(new Runnable() {

            @Override
            public void run() {
                // The database read happens on the worker thread; the result replaces the field
                // before the posted runnable reads it.
                mNumbers = DatabaseManager.getInstance().getAllFavoriteNumbers();

                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // With no favorites the empty view is shown and the list's current adapter
                        // is left as it was.
                        if (mNumbers.size() > 0) {
                            mAdapter = new FavoritesAdapter(mContext, mNumbers);
                            mFavoritesListView.setAdapter(mAdapter);
                            mEmptyView.setVisibility(View.GONE);
                        } else {
                            mEmptyView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Fills mMappingMap for the chosen contact and uploads it; the call itself is placed only when
     * onMappingUpdate receives a successful reply for this activity.
     */
    private void prepareDataAndAssignMapping(final Contact number) {
        final User user = PelviRexApplication.get().getCurrentUser();

        // Keys set for both kinds of call: the caller's identity, the local access number and a
        // call type of 0.
        mMappingMap.put("source_number", user.getCLIIdentify());
        mMappingMap.put("pelvirex_inbound_did", user.getLocalAccessNumber());
        mMappingMap.put("call_type", String.valueOf(0));

        // Keeps only digits and dots; for example "+1 (555) 123-4567" becomes "15551234567" and
        // "1203" stays "1203".
        mPhoneNumberTarget = number.getContactNumber().replaceAll("[^0-9.]", "");

        // The stripped length decides the kind of call: "1203" (4 characters) is sent as an
        // internal number, "15551234567" (11 characters) as PSTN.
        if (mPhoneNumberTarget.length() < 5) {
            // internal number
            mMappingMap.put("target_type", Constants.CALL_NUMBER_TYPE_PELVIREX_OBJECT);
            // if user has internal CLI (CLIInternal) use it, otherwise use default
            mMappingMap.put("clid_number", (user.getCLIInternal() != null) ? (user.getCLIInternal()) : (user
                    .getCLIIdentify()));
            // Internal calls send the contact's target number and hash key rather than the
            // stripped digits; for search results these are the mapping ID and hash key copied
            // from InternalNumber.
            mMappingMap.put("target", number.getTargetNumber());
            mMappingMap.put("hash_key", number.getHashKey());

            mMappingMap.put("contact_name", number.getContactName());
            mMappingMap.put("image", number.getContactImage());
        } else {
            // PSTN number
            mMappingMap.put("target_type", Constants.CALL_NUMBER_TYPE_PSTN);
            // if user has outbound CLI (CLIOutbound) use it, otherwise use default
            mMappingMap.put("clid_number", (user.getCLIOutbound() != null) ? (user.getCLIOutbound()) : (user
                    .getCLIIdentify()));

            // multiple CLI feature: use the outbound CLI matching the target number, if any
            ArrayList<String> cliOutboundMultiList = user.getCLIOutboundMulti();
            // A number matched from the multi-CLI list overrides the clid_number chosen just
            // above; with no match, or an empty or null list, the earlier choice stays.
            if (cliOutboundMultiList != null && cliOutboundMultiList.size() > 0) {
                String matched = Utils.findMatchedNumberByMobile(mPhoneNumberTarget, user.getCLIOutboundMulti());
                if (matched != null) {
                    mMappingMap.put("clid_number", matched);
                }
            }

            mMappingMap.put("contact_name", number.getContactName());
            // PSTN calls send the stripped digits as the target.
            mMappingMap.put("target", mPhoneNumberTarget);
            mMappingMap.put("image", number.getContactImage());
        }

        // upload mapping
        APIService.call(getActivity(), APIService.updateMappingAPICall(mMappingMap));
    }

    /**
     * Otto handler for mapping upload replies. A reply is acted on only when its call came from
     * this fragment's activity, matched by mActivityid, so uploads made by other screens are
     * ignored here.
     */
    @Subscribe
    public void onMappingUpdate(APIEvent.MappingUpdate event) {
        if (event.mApiCall.mActivityid == ((BaseActivity) getActivity()).mActivityid) {
            if (event.hasError() == false) {
                Boolean resultOfUpdate = event.getResult();
                // A null or false result dials nothing, and mPhoneNumberTarget keeps its value
                // until another call overwrites it.
                if (resultOfUpdate != null && resultOfUpdate.booleanValue() && mPhoneNumberTarget != null) {
                    callNumberAndFinish(mPhoneNumberTarget);
                }

            } else {
                APIError error = event.getError();
                // Connection and parse errors get the shared error dialog; every error, those two
                // included, also shows a long toast with its message.
                if (error.mType == APIError.Type.CONNECTION || error.mType == APIError.Type.PARSE) {
                    APIService.getErrorDialog(getActivity(), event).show();
                }
                Toast.makeText(getActivity(), "ERROR: " + error.mMessage, Toast.LENGTH_LONG).show();
            }

        }

    }

    /**
     * Hands the stripped number and the whole mapping map to CallUtil, which places the call.
     */
    private void callNumberAndFinish(String number) {
        CallUtil cu = new CallUtil(getActivity().getBaseContext());
        cu.callNumber(number, mMappingMap);
        mPhoneNumberTarget = null; // dialled once: another tab's mapping reply must not dial it again
    }

    /**
     * Inflates the search menu, makes the SearchView fill its space and installs the listener that
     * runs searches; a query kept in mSearchTerm from an earlier menu is put back into the box at
     * the end.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.contact_list_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.menu_search);

        final SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        mSearchView = (SearchView) searchItem.getActionView();

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        mSearchView.setLayoutParams(params);
        // The view starts expanded, and clearFocus keeps it from taking focus at once, so the
        // keyboard does not open when the menu is built.
        mSearchView.setIconified(false);
        mSearchView.clearFocus();
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String queryText) {
                // Submitting does nothing extra; searching happens as the text changes.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Empty text becomes null so that "" and null count as the same state.
                String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
                // Two no-op cases: the box was and stays empty, or the text equals the last query,
                // as when setQuery restores mSearchTerm at the end of this method.
                if (mSearchTerm == null && newFilter == null) {
                    return true;
                }
                if (mSearchTerm != null && mSearchTerm.equals(newFilter)) {
                    return true;
                }
                // Coming from an empty box, the favorites adapter is set first, so nothing left
                // from an older search shows while the new one runs.
                if (mSearchTerm == null || mSearchTerm.length() == 0) {
                    mFavoritesListView.setAdapter(mAdapter);
                }
                mSearchTerm = newFilter;

                final Handler handler = new Handler();
                if (mEmptyView != null)
                    mEmptyView.setVisibility(View.GONE);
                // Raising the shared flag asks a search that is still running to stop; a search
                // that sees it set clears it and returns without delivering results.
                ThreadUtil.finished = true;
                ThreadUtil.performOnBackgroundThread(new Runnable() {
                    @Override
                    public void run() {
                        final ArrayList<Contact> searchList = new ArrayList<Contact>();

                        // Clears a flag that is still raised at the start, so this search does not
                        // stop at its own first check.
                        if (ThreadUtil.finished) {
                            ThreadUtil.finished = false;
                        }

                        // Internal numbers match when the extension contains the typed text or the
                        // name contains it ignoring case; "20" matches extension "1203", and "ann"
                        // matches a name such as "Planning".
                        for (InternalNumber number : DatabaseManager.getInstance().getAllInternalNumbers().values()) {
                            if (ThreadUtil.finished) {
                                ThreadUtil.finished = false;
                                return;
                            }

                            if (newFilter != null
                                    && ((number.getExtensionNumber().contains(newFilter)) || number
                                    .getName().toLowerCase().contains(newFilter.toLowerCase()))) {
                                // The Contact keeps the mapping ID as its target and the mapping
                                // type as its image; prepareDataAndAssignMapping and the row icon
                                // lookup read them back from these fields.
                                Contact c = new Contact();
                                c.setContactName(number.getName());
                                c.setTargetNumber(number.getMappingID());
                                c.setContactNumber(number.getExtensionNumber());
                                c.setHashKey(number.getHashKey());
                                c.setContactImage(number.getMappingType());

                                // A contact already in the list, by Contact equality, is not added
                                // twice.
                                if (!searchList.contains(c))
                                    searchList.add(c);
                            }
                        }

                        // Reads every device contact; for each one with a phone number, a second
                        // query fetches its phone rows by contact ID.
                        Cursor cur = mContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null,
                                null, null, null);
                        if (cur.getCount() > 0) {
                            while (cur.moveToNext()) {
                                if (ThreadUtil.finished) {
                                    ThreadUtil.finished = false;
                                    cur.close();
                                    return;
                                }
                                String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                                if (Integer
                                        .parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                                    // Phone rows are queried only while the fragment is still
                                    // attached to an activity.
                                    if (getActivity() != null) {
                                        Cursor pCur = mContext.getContentResolver().query(
                                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                                        while (pCur.moveToNext()) {
                                            if (ThreadUtil.finished) {
                                                ThreadUtil.finished = false;
                                                pCur.close();
                                                cur.close();
                                                return;
                                            }

                                            String phoneNo = pCur.getString(pCur
                                                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                                            String contactName = pCur.getString(pCur
                                                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));

                                            // Phone numbers are matched on their stored text,
                                            // punctuation included: "555" matches "555-1234" but
                                            // "5551" does not.
                                            if (newFilter != null && ((phoneNo.contains(newFilter)) || contactName.toLowerCase().contains(newFilter.toLowerCase()))) {
                                                Contact c = new Contact();
                                                c.setContactName(contactName);
                                                c.setContactNumber(phoneNo);
                                                // The contact ID is stored as the image so the row
                                                // can later build the contact photo URI from it.
                                                c.setContactImage(id);

                                                if (!searchList.contains(c)) {
                                                    searchList.add(c);
                                                }
                                            }
                                        }

                                        pCur.close();
                                    }
                                }
                            }
                        }
                        cur.close();

                        // A last cancellation check before the results are handed to the main
                        // thread.
                        if (ThreadUtil.finished) {
                            ThreadUtil.finished = false;
                            return;
                        } else {
                            if (mSearchAdapter == null) {
                                mSearchAdapter = new SearchAdapter(mSearchedContacts);
                            }

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // A search whose query was replaced meanwhile shows nothing.
                                    if (!TextUtils.equals(newFilter, mSearchTerm)) {
                                        return;
                                    }
                                    // The list is cleared and refilled in place, on the thread
                                    // that draws it, because mSearchAdapter is created only once,
                                    // with this same list object. Assigning a new list here would
                                    // leave the adapter showing the first search's results.
                                    mSearchedContacts.clear();
                                    mSearchedContacts.addAll(searchList);
                                    // A cleared query reaches this point with newFilter null and an empty
                                    // result list, and the favorites adapter is shown again.
                                    if (newFilter != null && newFilter.length() > 0) {
                                        mFavoritesListView.setAdapter(mSearchAdapter);
                                        mSearchAdapter.notifyDataSetChanged();
                                    } else {
                                        mFavoritesListView.setAdapter(mAdapter);
                                    }
                                }
                            });
                        }
                    }
                });

                return true;
            }
        });

        // setQuery with submit false feeds the kept term back through onQueryTextChange, which
        // returns early because the text equals mSearchTerm.
        if (mSearchTerm != null) {
            mSearchView.setQuery(mSearchTerm, false);
        }
    }

    /**
     * Returns null until onCreateOptionsMenu has run.
     */
    public SearchView getSearch() {
        return mSearchView;
    }

    /**
     * Rows for saved favorites. Each row dials on tap, offers deletion through a popup on its
     * options button and, for entries flagged as counted, shows inline add and delete buttons.
     */
    private class FavoritesAdapter extends BaseAdapter {
        private ArrayList<FavoriteNumber> numbers;
        private LayoutInflater mInflater;
        /**
         * Time of the last popup dismissal in milliseconds; 0 means no popup has been closed yet.
         */
        private long lastPopupClose = 0;

        public FavoritesAdapter(Context context, ArrayList<FavoriteNumber> favoritesNumbers) {
            this.numbers = favoritesNumbers;
            this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return numbers.size();
        }

        @Override
        public Object getItem(int position) {
            return numbers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final View view;
            // Rows are recycled, so every listener, image and visibility below is set again for
            // the current position.
            if (convertView == null) {
                view = mInflater.inflate(R.layout.favorites_list_element, parent, false);
            } else {
                view = convertView;
            }

            final FavoriteNumber num = numbers.get(position);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When SIP calls are available the user chooses between a mapped call through
                    // prepareDataAndAssignMapping and a SIP call in SipCallActivity; otherwise the
                    // mapped call starts directly.
                    if (SipManager.getInstance().isSipCallsAvailable()) {
                        DialogUtil.buildChoiseCallTypeDialog(getActivity(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                prepareDataAndAssignMapping(num);
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent i = new Intent(getActivity(), SipCallActivity.class);
                                i.putExtra(SipCallActivity.KEY_CALL_ENTRY, CallUtil.buildRecentCallFromContact(num));
                                getActivity().startActivity(i);
                            }
                        });
                    } else {
                        prepareDataAndAssignMapping(num);
                    }
                }
            });

            final ImageButton optionsButton = (ImageButton) view.findViewById(R.id.options_button);
            optionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps within 200 ms of a dismissal are ignored, so a touch on this button
                    // that has just closed the popup as an outside touch does not open a new one.
                    if (lastPopupClose > 0) {
                        if (System.currentTimeMillis() - lastPopupClose < 200) {
                            return;
                        }
                    }

                    final int[] location = new int[2];
                    v.getLocationOnScreen(location);

                    // The popup's only content is a borderless Delete button styled like the list
                    // text.
                    Button deleteOption = new Button(mContext);
                    deleteOption.setTypeface(Typefaces.get(mContext, "OpenSans-Light.ttf"));
                    deleteOption.setTextColor(getResources().getColor(R.color.text_gray_color));
                    deleteOption.setBackgroundColor(Color.TRANSPARENT);
                    deleteOption.setText(getResources().getString(R.string.dialog_delete_title_text));

                    // The popup takes its size from dimension resources and is not focusable;
                    // outside touches dismiss it.
                    final PopupWindow popUp = new PopupWindow(deleteOption, getResources()
                            .getDimensionPixelSize(R.dimen.popup_menu_min_width), getResources().getDimensionPixelSize(
                            R.dimen.popup_menu_height), false);

                    popUp.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.list_background_color)));
                    popUp.setTouchable(true);
                    popUp.setOutsideTouchable(true);
                    popUp.setOnDismissListener(new PopupWindow.OnDismissListener() {

                        @Override
                        public void onDismiss() {
                            // The close time feeds the 200 ms check above, and the icon goes back
                            // to its closed state.
                            lastPopupClose = System.currentTimeMillis();
                            optionsButton.setImageResource(R.drawable.menu);
                        }
                    });

                    deleteOption.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Counted entries are also put on the ignored list by universal number
                            // after deletion; other favorites are only deleted.
                            if (num.isCounted()) {
                                DatabaseManager.getInstance().deleteFavoriteNumber(num);
                                DatabaseManager.getInstance().addIgnoredNumber(num.getUniversalNumber());
                            } else {
                                DatabaseManager.getInstance().deleteFavoriteNumber(num);
                            }
                            // mNumbers is the list this adapter holds, so removing from it and
                            // notifying refreshes the rows.
                            mNumbers.remove(num);
                            mAdapter.notifyDataSetChanged();
                            popUp.dismiss();
                        }
                    });

                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                    wm.getDefaultDisplay().getMetrics(displayMetrics);

                    // If the popup would run past the bottom of the screen it opens above the
                    // button, otherwise below. Example: button top 1800, height 100, popup 120,
                    // screen 1920 gives 2020 > 1920, so y = 1700; with top 500 it would be y =
                    // 600. x is the button's left edge minus twice its width.
                    if (location[1] + v.getHeight() + getResources().getDimensionPixelSize(R.dimen.popup_menu_height) > displayMetrics.heightPixels) {
                        popUp.showAtLocation(v, Gravity.NO_GRAVITY, location[0] - v.getWidth() * 2, location[1] - v.getHeight());
                    } else {
                        popUp.showAtLocation(v, Gravity.NO_GRAVITY, location[0] - v.getWidth() * 2, location[1] + v.getHeight());
                    }

                    optionsButton.setImageResource(R.drawable.menu_on);
                }
            });

            if (num.getContactImage() != null) {
                if (num.getContactImage().length() > 0) {
                    // A number longer than the internal maximum marks a device contact, whose
                    // image field holds the contact ID, so its rounded photo is loaded; a shorter
                    // one marks an internal number, whose image field names a drawable
                    // "pbx_<value>_icon".
                    if (num.getContactNumber().length() > Constants.INTERNAL_NUMBER_MAX_LENGTH) {
                        Picasso.with(getActivity())
                                .load(Utils.fetchContactPhotoUri(Integer.parseInt(num.getContactImage())))
                                .resize(getActivity().getResources().getDimensionPixelSize(R.dimen.contact_photo_size),
                                        getActivity().getResources().getDimensionPixelSize(R.dimen.contact_photo_size))
                                .transform(new RoundedCornersTransformation())
                                .into(((ImageView) view.findViewById(R.id.contact_image)));
                    } else {
                        int resID = getResources().getIdentifier("pbx_" + num.getContactImage() + "_icon", "drawable",
                                getActivity().getPackageName());

                        // getIdentifier returns 0 when no drawable has that name, and then no
                        // image is loaded.
                        if (resID != 0) {
                            Picasso.with(getActivity()).load(resID).into((ImageView) view.findViewById(R.id.contact_image));
                        }
                    }
                } else {
                    Picasso.with(getActivity()).load(R.drawable.user)
                            .into(((ImageView) view.findViewById(R.id.contact_image)));
                }
            } else {
                Picasso.with(getActivity()).load(R.drawable.user)
                        .into(((ImageView) view.findViewById(R.id.contact_image)));
            }

            ((TextView) view.findViewById(R.id.text_name)).setText(num.getContactName());
            ((TextView) view.findViewById(R.id.text_name)).setTypeface(Typefaces.get(mContext, "OpenSans-Light.ttf"));
            ((TextView) view.findViewById(R.id.text_phone)).setText(num.getContactNumber());
            ((TextView) view.findViewById(R.id.text_phone)).setTypeface(Typefaces.get(mContext, "OpenSans-Light.ttf"));

            // Counted entries show the inline add and delete buttons; all other entries hide them,
            // which also resets a recycled row.
            if (num.isCounted()) {
                final LinearLayout buttonsLayout = (LinearLayout) view.findViewById(R.id.buttons_layout);
                final Button add = (Button) view.findViewById(R.id.button_add);
                final Button del = (Button) view.findViewById(R.id.button_del);
                add.setTypeface(Typefaces.get(mContext, "OpenSans-Light.ttf"));
                del.setTypeface(Typefaces.get(mContext, "OpenSans-Light.ttf"));
                buttonsLayout.setVisibility(View.VISIBLE);
                add.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Add clears the counted flag and saves the entry, then hides the buttons;
                        // the entry at position in mNumbers is cleared as well.
                        num.setCounted(false);
                        DatabaseManager.getInstance().addFavotiteNumber(num);
                        mNumbers.get(position).setCounted(false);
                        buttonsLayout.setVisibility(View.GONE);
                        Toast.makeText(mContext, num.getContactName() + " added to favorites", Toast.LENGTH_SHORT).show();
                    }
                });
                del.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Delete removes the favorite, puts its universal number on the ignored
                        // list and drops it from the adapter's list before refreshing.
                        DatabaseManager.getInstance().deleteFavoriteNumber(num);
                        DatabaseManager.getInstance().addIgnoredNumber(num.getUniversalNumber());
                        mNumbers.remove(num);
                        buttonsLayout.setVisibility(View.GONE);
                        notifyDataSetChanged();
                    }
                });
            } else {
                LinearLayout buttonsLayout = (LinearLayout) view.findViewById(R.id.buttons_layout);
                buttonsLayout.setVisibility(View.GONE);
            }

            return view;
        }

        InternalNumber getIntNumber(int position) {
            return ((InternalNumber) getItem(position));
        }
    }

    /**
     * Rows for search results, backed by mSearchedContacts. Tapping dials the same way as a
     * favorite; the options popup offers adding the contact to favorites instead of deleting it.
     */
    private class SearchAdapter extends BaseAdapter {
        private ArrayList<Contact> contacts;
        private long lastPopupClose = 0;

        public SearchAdapter(ArrayList<Contact> contacts) {
            super();
            this.contacts = contacts;
        }

        @Override
        public int getCount() {
            return contacts.size();
        }

        @Override
        public Object getItem(int position) {
            return contacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // The inflater comes from the parent's context, since this adapter receives no context
            // in its constructor.
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (view == null) {
                view = inflater.inflate(R.layout.favorites_list_element, parent, false);
            }

            final Contact num = contacts.get(position);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (SipManager.getInstance().isSipCallsAvailable()) {
                        DialogUtil.buildChoiseCallTypeDialog(getActivity(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                prepareDataAndAssignMapping(num);
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent i = new Intent(getActivity(), SipCallActivity.class);
                                i.putExtra(SipCallActivity.KEY_CALL_ENTRY, CallUtil.buildRecentCallFromContact(num));
                                getActivity().startActivity(i);
                            }
                        });
                    } else {
                        prepareDataAndAssignMapping(num);
                    }
                }
            });

            final ImageButton optionsButton = (ImageButton) view.findViewById(R.id.options_button);
            optionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (lastPopupClose > 0) {
                        if (System.currentTimeMillis() - lastPopupClose < 200) {
                            return;
                        }
                    }

                    final int location[] = new int[2];
                    v.getLocationOnScreen(location);

                    // The popup holds a single Add to favorites button and uses the wider
                    // max-width dimension.
                    Button addOption = new Button(getActivity());
                    addOption.setTypeface(Typefaces.get(getActivity(), "OpenSans-Light.ttf"));
                    addOption.setTextColor(getResources().getColor(R.color.text_gray_color));
                    addOption.setBackgroundColor(Color.TRANSPARENT);
                    addOption.setText(getResources().getString(R.string.add_to_favorites));

                    final PopupWindow popUp = new PopupWindow(addOption, getResources()
                            .getDimensionPixelSize(R.dimen.popup_menu_max_width), getResources().getDimensionPixelSize(
                            R.dimen.popup_menu_height), false);

                    popUp.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.list_background_color)));
                    popUp.setTouchable(true);
                    popUp.setOutsideTouchable(true);
                    popUp.setOnDismissListener(new PopupWindow.OnDismissListener() {

                        @Override
                        public void onDismiss() {
                            lastPopupClose = System.currentTimeMillis();
                            optionsButton.setImageResource(R.drawable.menu);
                        }
                    });

                    addOption.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The contact is read again by position when the option is tapped and
                            // its fields are copied into a new FavoriteNumber; the favorites list
                            // picks it up from the database when setupAdapter next runs.
                            Contact item = contacts.get(position);

                            FavoriteNumber favoriteNumber = new FavoriteNumber();
                            favoriteNumber.setTargetNumber(item.getTargetNumber());
                            favoriteNumber.setContactNumber(item.getContactNumber());
                            favoriteNumber.setContactName(item.getContactName());
                            favoriteNumber.setHashKey(item.getHashKey());
                            favoriteNumber.setContactImage(item.getContactImage());

                            DatabaseManager.getInstance().addFavotiteNumber(favoriteNumber);
                            Toast.makeText(getActivity(), favoriteNumber.getContactName() + " added to favorites",
                                    Toast.LENGTH_SHORT).show();
                            popUp.dismiss();
                        }
                    });

                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                    wm.getDefaultDisplay().getMetrics(displayMetrics);

                    // Same placement as in FavoritesAdapter: above the button when opening below
                    // would pass the bottom of the screen.
                    if (location[1] + v.getHeight() + getResources().getDimensionPixelSize(R.dimen.popup_menu_height) > displayMetrics.heightPixels) {
                        popUp.showAtLocation(v, Gravity.NO_GRAVITY, location[0] - v.getWidth() * 2, location[1]
                                - v.getHeight());
                    } else {
                        popUp.showAtLocation(v, Gravity.NO_GRAVITY, location[0] - v.getWidth() * 2, location[1]
                                + v.getHeight());
                    }

                    optionsButton.setImageResource(R.drawable.menu_on);
                }
            });

            // For device contacts the image is the contact ID. For internal numbers (5 or fewer
            // characters) it is the mapping type used to build the drawable name.
            if (num.getContactImage() != null && num.getContactImage().length() > 0) {
                if (num.getContactNumber().length() > Constants.INTERNAL_NUMBER_MAX_LENGTH) {
                    Picasso.with(getActivity()).load(Utils.fetchContactPhotoUri(Integer.parseInt(num.getContactImage())))
                            .resize(getActivity().getResources().getDimensionPixelSize(R.dimen.contact_photo_size),
                                    getActivity().getResources().getDimensionPixelSize(R.dimen.contact_photo_size))
                            .transform(new RoundedCornersTransformation())
                            .into(((ImageView) view.findViewById(R.id.contact_image)));
                } else {
                    int resID = getResources().getIdentifier("pbx_" + num.getContactImage() + "_icon", "drawable",
                            getActivity().getPackageName());
                    // With no drawable of that name, nothing is loaded into the image.
                    if (resID != 0) {
                        Picasso.with(getActivity()).load(resID).into(((ImageView) view.findViewById(R.id.contact_image)));
                    }
                }
            } else {
                Picasso.with(getActivity()).load(R.drawable.user)
                        .into(((ImageView) view.findViewById(R.id.contact_image)));
            }

            ((TextView) view.findViewById(R.id.text_name)).setText(num.getContactName());
            ((TextView) view.findViewById(R.id.text_name)).setTypeface(Typefaces.get(mContext, "OpenSans-Light.ttf"));
            ((TextView) view.findViewById(R.id.text_phone)).setText(num.getContactNumber());
            ((TextView) view.findViewById(R.id.text_phone)).setTypeface(Typefaces.get(mContext, "OpenSans-Light.ttf"));

            return view;
        }

        InternalNumber getIntNumber(int position) {
            return ((InternalNumber) getItem(position));
        }
    }
}
