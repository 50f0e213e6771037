/*
 * Shows the user's internal extension numbers in a pull-to-refresh list. The user can filter the
 * list by extension or name, call an entry, or add it to favorites. Rows are read from the local
 * database. When the database is empty, or on pull-to-refresh, an API call is posted, and its
 * reply in onInternalNumberList is cached on a worker thread before the list is reloaded from the
 * database. Database reads run off the calling thread and hand their results back through a
 * Handler, so the adapter and its shared list change only on the thread that created that Handler.
 * A regular call first sends a mapping update, and dialing waits for onMappingUpdate to report
 * success.
 */
package com.pelvirex.mobile.app.ui.home;

import android.app.Activity;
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
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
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
import com.pelvirex.mobile.app.utils.CacheUtil;
import com.pelvirex.mobile.app.utils.CallUtil;
import com.pelvirex.mobile.app.utils.ThreadUtil;
import com.pelvirex.mobile.app.utils.Utils;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class HomeInternalBaseFragment extends BaseFragment  {

    @SuppressWarnings("unused")
    private static final boolean DBG = false;
    @SuppressWarnings("unused")
    private static final boolean VDBG = false;

    private static final String LOG_TAG = "PELVIREX-" + HomeInternalBaseFragment.class.getSimpleName();

    /**
     * Receives a fresh InternalsAdapter each time setupAdapter runs.
     */
    private ListView lvInterenal;
    /**
     * The adapter reads this list object directly, so filtering clears and refills it in place and
     * then calls notifyDataSetChanged. setupAdapter instead replaces the field with a new list and
     * builds a new adapter around it, keeping the two in step.
     */
    private List<InternalNumber> internalNumberList = new ArrayList<InternalNumber>();

    private OnInternalInteractionListener mOnInternalSelectedListener;
    private PullToRefreshLayout mPullToRefreshLayout;
    private SearchView mSearchView;
    /**
     * The current non-empty filter text, or null when no filter is set. A background filter result
     * is applied only if its filter still equals this value.
     */
    private String mSearchTerm;
    private InternalsAdapter mAdapter;
    /**
     * Reused across calls: prepareDataAndAssignMapping overwrites every key each time, and
     * callNumberAndFinish passes this same map to CallUtil.
     */
    private Map<String,String> mMappingMap = new HashMap<String, String>();
    /**
     * The extension picked for a regular call. It is set before the mapping request and cleared
     * after dialing, and onMappingUpdate dials only while it is non-null.
     */
    private String mPhoneNumberTarget = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu is never called and the search view is never created.
        setHasOptionsMenu(true);

        User user = PelviRexApplication.get().getCurrentUser();

        // An unauthorized user is sent to the intro walkthrough and the host activity is finished,
        // so nothing is loaded or fetched.
        if (!user.isAuthorized()) {
            startActivity(new Intent(getActivity(), WizardIntroWalkthrough.class));
            getActivity().finish();            
        } else {

            // This read only decides between showing cached rows and asking the server. The rows
            // actually shown are read again on a worker thread in loadInternalNumbers.
            Map<String, InternalNumber> internalNumbersMap = DatabaseManager.getInstance().getAllInternalNumbers();
            //If the Map is empty than try to load the data from server
            if(internalNumbersMap.size() > 0){
                loadInternalNumbers();
            } else {
                APIService.call(getActivity(), APIService.getInternalNumbersListAPICall());
            }
        }
    }

    /**
     * Inflates the list layout and wires pull-to-refresh to the same API call used on first load.
     * Its reply ends in loadInternalNumbers, which stops the refresh indicator.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.internal_list_fragment, container, false);

        lvInterenal = (ListView) v.findViewById(R.id.lvInterenal);
        mPullToRefreshLayout = (PullToRefreshLayout) v.findViewById(R.id.ptr_layout);

        // Now setup the PullToRefreshLayout
        ActionBarPullToRefresh.from(getActivity())
        // Mark All Children as pullable
        .allChildrenArePullable()
        // Set the OnRefreshListener
        .listener(new OnRefreshListener() {
            @Override
            public void onRefreshStarted(View view) {
                APIService.call(getActivity(), APIService.getInternalNumbersListAPICall());
            }
        })
        // Finally commit the setup to our PullToRefreshLayout
        .setup(mPullToRefreshLayout);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * If the layout is still showing a refresh when the fragment resumes, the refresh is stopped
     * here so the indicator does not keep spinning until a later reply.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(mPullToRefreshLayout != null){
            if (mPullToRefreshLayout.isRefreshing()) {
                mPullToRefreshLayout.setRefreshComplete();
            }
        }
    }

    /**
     * Any host activity that does not implement OnInternalInteractionListener makes this throw
     * ClassCastException, so the fragment cannot attach to it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mOnInternalSelectedListener = (OnInternalInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnContactsInteractionListener");
        }
    }

    /**
     * On success, the reply is written to the cache on a new thread. loadInternalNumbers is posted
     * back only after that write finishes, so the reload reads the new rows. On error, connection
     * and parse errors also show a dialog, and every error shows a long toast with its message.
     */
    @Subscribe
    public void onInternalNumberList(APIEvent.InternalNumberList event) {
        if (!event.hasError()) {

            // The Handler binds to the looper of the thread delivering this event, and that is
            // where loadInternalNumbers is started.
            final Handler handler = new Handler();
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {

                    CacheUtil.saveInternalNumbersToCache(event);

                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            loadInternalNumbers();
                        }
                    });

                }
            });

            thread.start();

        } else {
            APIError error = event.getError();
            if (error.mType == APIError.Type.CONNECTION || error.mType == APIError.Type.PARSE) {
                APIService.getErrorDialog(getActivity(), event).show();
            }

            Toast.makeText(getActivity(), "ERROR: " + error.mMessage,
                    Toast.LENGTH_LONG).show();
        }
    }



    /**
     * Reads all rows on a new thread, then, on the Handler's thread, either rebuilds the adapter
     * or updates the empty-text view. The getActivity null check skips all UI work if the fragment
     * was detached while the read ran.
     */
    private void loadInternalNumbers(){

        final Handler handler = new Handler();
        Thread thread = new Thread(new Runnable(){

            @Override
            public void run() {

                final Map<String, InternalNumber> dbNumbers = DatabaseManager.getInstance().getAllInternalNumbers();
                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        if(getActivity() != null){

                            if(dbNumbers.size() > 0){

                                // Any active search filter is not reapplied here, because
                                // setupAdapter shows the full sorted set.
                                setupAdapter(dbNumbers);

                                if(getActivity().findViewById(R.id.tvEmpty) != null){
                                    getActivity().findViewById(R.id.tvEmpty).setVisibility(View.GONE);
                                }


                            } else {
                                // With no rows in the database, the empty text appears only when
                                // the list is also showing nothing. If an earlier adapter still
                                // holds rows, those stay visible and the empty text is hidden.
                                if(getActivity().findViewById(R.id.tvEmpty) != null && (mAdapter == null || mAdapter.getCount() == 0)){
                                    getActivity().findViewById(R.id.tvEmpty).setVisibility(View.VISIBLE);
                                } else if(getActivity().findViewById(R.id.tvEmpty) != null){
                                    getActivity().findViewById(R.id.tvEmpty).setVisibility(View.GONE);
                                }
                            }

                            // A successful refresh reply ends here, so any pull-to-refresh in
                            // progress is completed whether or not rows were found.
                            if(mPullToRefreshLayout != null){
                                if (mPullToRefreshLayout.isRefreshing()) {
                                    mPullToRefreshLayout.setRefreshComplete();
                                }
                            }
                        }

                    }
                });

            }
        });

        thread.start();
    }

    /**
     * Builds the search action view from the activity's searchable info and filters the list as
     * the text changes. The view starts expanded, but its focus is cleared so it does not take
     * focus at once.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.contact_list_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        SearchManager searchManager =
                (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        mSearchView = (SearchView) searchItem.getActionView();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mSearchView.setLayoutParams(params);
        mSearchView.setIconified(false);

        mSearchView.clearFocus();
        mSearchView.setSearchableInfo(
                searchManager.getSearchableInfo(getActivity().getComponentName()));
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Nothing needs to happen when the user submits the search string
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Called when the action bar search text has changed. Update
                // the search filter and refilter the list.
                final String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
                // Don't do anything if the new filter is the same as the current filter
                if (mSearchTerm != null && mSearchTerm.equals(newFilter)) {
                    return true;
                }

                // Clearing runs synchronously on the calling thread. The whole table is read,
                // sorted by key with numbersThenWordsComparator, and copied into the adapter's own
                // list object.
                if(newFilter == null) {
                    mSearchTerm = null;
                    Map<String, InternalNumber> sortedMap = new TreeMap<String, InternalNumber>
                    (Utils.numbersThenWordsComparator);
                    sortedMap.putAll(DatabaseManager.getInstance().getAllInternalNumbers());
                    internalNumberList.clear();
                    internalNumberList.addAll(sortedMap.values());
                    if(mAdapter != null){
                        mAdapter.notifyDataSetChanged();
                    }
                } else {
                    // The term is set before the background work starts, so a result computed for
                    // an older filter no longer matches it when posted and is dropped.
                    mSearchTerm = newFilter;
                    final Handler handler = new Handler();
                    ThreadUtil.finished = true;
                    ThreadUtil.performOnBackgroundThread(new Runnable() {

                        @Override
                        public void run() {

                            if(ThreadUtil.finished){
                                ThreadUtil.finished = false;
                            }

                            final List<InternalNumber> filtered = new ArrayList<InternalNumber>();
                            Map<String, InternalNumber> sortedMap = new TreeMap<String, InternalNumber>
                            (Utils.numbersThenWordsComparator);
                            sortedMap.putAll(DatabaseManager.getInstance().getAllInternalNumbers());
                            // Sorted order is kept for matches. An entry matches when its
                            // extension contains the filter as a case-sensitive substring, or when
                            // its name contains it ignoring case. Filter "20" matches extension
                            // "1204", and filter "Ann" matches name "joanne".
                            for(InternalNumber intNumber : sortedMap.values()){
                                if(newFilter != null && (intNumber.getExtensionNumber().contains(newFilter) || 
                                        intNumber.getName().toLowerCase().contains(newFilter.toLowerCase()))) {
                                    filtered.add(intNumber);
                                }
                            }

                            // The filtered list replaces the adapter's list through the Handler, on
                            // the thread that created it, unless a newer filter has been set since.
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    // A result is also dropped while no adapter exists yet. The
                                    // list setupAdapter builds later is then unfiltered.
                                    if(mAdapter != null && newFilter.equals(mSearchTerm)){
                                        internalNumberList.clear();
                                        internalNumberList.addAll(filtered);
                                        mAdapter.notifyDataSetChanged();
                                    }
                                }
                            });
                        }
                    });
                }

                return true;
            }
        });

        if (mSearchTerm != null) {
            // If search term is already set here then this fragment is
            // being restored and the search menu item is being created.
            // Restore the search term and put it in the search box,
            // but don't renew the search.
            mSearchView.setQuery(mSearchTerm, false);
        }
    }

    /**
     * Returns the action-bar search view so the host can read or change its query. It is null
     * until onCreateOptionsMenu has run.
     */
    public SearchView getSearch(){
        return mSearchView;
    }

    /**
     * Orders entries by their map keys, not by their fields, using a TreeMap with
     * numbersThenWordsComparator. Keys that compare equal under that comparator collapse into one
     * entry. A new list and a new adapter replace the old ones, so the adapter always reads the
     * list held in internalNumberList.
     */
    private void setupAdapter(Map<String, InternalNumber> internalNumbersMap){
        Map<String, InternalNumber> sortedMap = new TreeMap<String, InternalNumber>
        (Utils.numbersThenWordsComparator);
        sortedMap.putAll(internalNumbersMap);
        internalNumberList = new ArrayList<InternalNumber>(sortedMap.values());
        mAdapter = new InternalsAdapter(getActivity(),internalNumberList);
        lvInterenal.setAdapter(mAdapter);

    }

    /**
     * The extension is stored as the user's redial number and saved before any check, so it is
     * kept even when the user is sent to a setup wizard. A missing getCLIIdentify value opens the
     * cell-number wizard. Otherwise a missing local access number opens the local-number wizard,
     * and in both cases the host activity is finished. Only when both are set is the mapping
     * request sent, and dialing then waits for onMappingUpdate.
     */
    private void prepareDataAndAssignMapping(InternalNumber item) {
        User user = PelviRexApplication.get().getCurrentUser();
        mPhoneNumberTarget = item.getExtensionNumber();
        user.setRedialNumber(mPhoneNumberTarget);
        PelviRexApplication.get().saveUser();
        if (user.isEmptySet(user.getCLIIdentify())) {
            startActivity(new Intent(getActivity(), WizardMyCellNumberActivity.class));
            getActivity().finish();
        } else if(user.isEmptySet(user.getLocalAccessNumber())) {
            startActivity(new Intent(getActivity(), WizardMyLocalNumberActivity.class));
            getActivity().finish();
        }else {
            //this is for mapping ..
            mMappingMap.put("source_number", user.getCLIIdentify());
            mMappingMap.put("pelvirex_inbound_did", user.getLocalAccessNumber());
            mMappingMap.put("call_type", String.valueOf(RecentCallEntry.TYPE_OUTGOING_CALL));
            mMappingMap.put("target_type", Constants.CALL_NUMBER_TYPE_PELVIREX_OBJECT);
            // Uses the internal caller ID when it is set and otherwise the getCLIIdentify value.
            // This is the same rule the row click applies to its SIP call entry.
            mMappingMap.put("clid_number", user.getCLIInternal() != null ? user.getCLIInternal()
                    : user.getCLIIdentify());

            Log.v(LOG_TAG, "mPelviRexObjectIdTarget "+item.getMappingID());
            mMappingMap.put("target", item.getMappingID());
            // The interlink name is appended in parentheses unless it equals MY_INTERLINK_NAME.
            // Mapping data "Sales" with interlink "Branch2" gives "Sales (Branch2)".
            String contactName = item.getMappingData() + (!item.getInterlinkName().equals(InternalNumber.MY_INTERLINK_NAME) ? 
                    (" ("+item.getInterlinkName()+")") : "");
            mMappingMap.put("contact_name", contactName);
            mMappingMap.put("hash_key", item.getHashKey());
            mMappingMap.put("image", item.getMappingType());

            // The reply arrives as APIEvent.MappingUpdate in onMappingUpdate.
            APIService.call(getActivity(), APIService.updateMappingAPICall(mMappingMap));
        }
    }

    /**
     * Acts only on replies whose call carries this activity's mActivityid, so replies for other
     * screens are ignored. Dialing happens only when the result is TRUE and a target is pending,
     * and a null or false result does nothing. Errors are handled the same way as in
     * onInternalNumberList.
     */
    @Subscribe
    public void onMappingUpdate(APIEvent.MappingUpdate event) {

        if (event.mApiCall.mActivityid == ((BaseActivity) getActivity()).mActivityid) {
            if (!event.hasError()) {

                Boolean resultOfUpdate =  event.getResult();

                if (resultOfUpdate != null && resultOfUpdate){
                    if(mPhoneNumberTarget != null){
                        callNumberAndFinish(mPhoneNumberTarget);
                    }
                }
            } else {
                APIError error = event.getError();
                if (error.mType == APIError.Type.CONNECTION || error.mType == APIError.Type.PARSE) {
                    APIService.getErrorDialog(getActivity(), event).show();
                }

                Toast.makeText(getActivity(), "ERROR: " + error.mMessage,
                        Toast.LENGTH_LONG).show();
            }
        }

    }

    private void callNumberAndFinish(String phoneNumber){
        // CallUtil is built on the activity's base context and receives the mapping map filled by
        // prepareDataAndAssignMapping.
        CallUtil cu = new CallUtil(getActivity().getBaseContext());
        cu.callNumber(phoneNumber, mMappingMap);
        mPhoneNumberTarget = null; // dialled once: another tab's mapping reply must not dial it again
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Shows the list it is given, holding the reference rather than copying it, so in-place
     * changes to internalNumberList appear after notifyDataSetChanged.
     */
    private class InternalsAdapter extends BaseAdapter {

        Context ctx;
        List<InternalNumber> objects;
        /**
         * Time of the last popup dismissal, 0 until the first one. The options button uses it to
         * ignore taps within 200 ms after a dismissal.
         */
        private long lastPopupClose = 0;

        public InternalsAdapter(Context context, List<InternalNumber> internalNumbers) {
            ctx = context;
            objects = internalNumbers;
        }

        @Override
        public int getCount() {
            return objects.size();
        }

        @Override
        public Object getItem(int position) {
            return objects.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as its id, so ids are not stable across filtering.
            return position;
        }

        /**
         * Rows are recycled, so both click listeners are set again on every bind and always refer
         * to the current position.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            if (view == null) {
                // a row was not created for the view yet so do so from the inflated
                view = inflater.inflate(R.layout.internal_list_item, parent, false);
            }

            // When SIP calls are available, the user chooses between a regular call through the
            // mapping route and a SIP call activity started with a prefilled RecentCallEntry.
            // Otherwise the tap goes straight to the regular route.
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The item is looked up by position when the tap happens, from the list as it
                    // is then.
                    final InternalNumber item = objects.get(position);
                    SipManager sm = SipManager.getInstance();

                    if(sm.isSipCallsAvailable()){
                        final RecentCallEntry entry = new RecentCallEntry();
                        entry.setDate(System.currentTimeMillis());

                        User user = PelviRexApplication.get().getCurrentUser();
                        // Uses the internal caller ID when it is set and otherwise the
                        // getCLIIdentify value, the same rule as clid_number in the mapping.
                        entry.setCallerIDNumber(user.getCLIInternal() != null ? user.getCLIInternal()
                                : user.getCLIIdentify());
                        entry.setTargetNumber(item.getExtensionNumber());
                        entry.setContactName(item.getName());
                        entry.setContactImage(item.getMappingType());

                        DialogInterface.OnClickListener regularCall = new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                prepareDataAndAssignMapping(item);
                            }
                        };

                        DialogInterface.OnClickListener sipCall = new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //Call with SIPWW

                                Intent i = new Intent(getActivity(), SipCallActivity.class);
                                i.putExtra(SipCallActivity.KEY_CALL_ENTRY, entry);
                                getActivity().startActivity(i);
                            }
                        };

                        DialogUtil.buildChoiseCallTypeDialog(getActivity(), regularCall, sipCall);
                    } else {
                        prepareDataAndAssignMapping(item);
                    }
                }
            });

            final InternalNumber internalNumber = getIntNumber(position);

            final ImageButton optionsButton = (ImageButton) view.findViewById(R.id.options_button);
            optionsButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Taps within 200 ms after a dismissal are ignored, so the tap that has just
                    // closed the popup through an outside touch does not open it again at once.
                    if(lastPopupClose > 0 && System.currentTimeMillis() - lastPopupClose < 200){
                        // We known that popup is already closing
                        return;
                    }
                    int[] location = new int[2];
                    v.getLocationOnScreen(location);

                    final Button addOption = new Button(getActivity());
                    addOption.setTypeface(Typefaces.get(getActivity(), "OpenSans-Light.ttf"));
                    addOption.setTextColor(getResources().getColor(R.color.text_gray_color));
                    addOption.setBackgroundColor(Color.TRANSPARENT);
                    addOption.setText(getResources().getString(R.string.add_to_favorites));

                    // The popup is not focusable (last argument false), but it is touchable, and
                    // an outside touch dismisses it. Its width and height come from dimension
                    // resources.
                    final PopupWindow popUp = new PopupWindow(addOption, getResources()
                            .getDimensionPixelSize(R.dimen.popup_menu_max_width), getResources()
                            .getDimensionPixelSize(R.dimen.popup_menu_height), false);
                    popUp.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.list_background_color)));

                    popUp.setTouchable(true);
                    popUp.setOutsideTouchable(true);

                    // Runs whether the popup closes by an outside touch or after the add option.
                    // It records the time for the 200 ms check and restores the normal icon.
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
                            InternalNumber item = objects.get(position);

                            FavoriteNumber favoriteNumber = new FavoriteNumber();

                            // The favorite targets the mapping ID but shows the extension as its
                            // number. Its name uses the same format as contact_name in the
                            // mapping.
                            favoriteNumber.setTargetNumber(item.getMappingID());
                            favoriteNumber.setContactNumber(item.getExtensionNumber());
                            favoriteNumber.setContactName(item.getMappingData() + (!item.getInterlinkName().equals(InternalNumber.MY_INTERLINK_NAME) ? 
                                    (" ("+item.getInterlinkName()+")") : ""));
                            favoriteNumber.setHashKey(item.getHashKey());
                            favoriteNumber.setContactImage(item.getMappingType());

                            DatabaseManager.getInstance().addFavotiteNumber(favoriteNumber);

                            Toast.makeText(getActivity(), favoriteNumber.getContactName() + " added to favorites",
                                    Toast.LENGTH_SHORT).show();

                            popUp.dismiss();
                        }
                    });

                    // Screen size in pixels
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                    Display display = wm.getDefaultDisplay();
                    display.getMetrics(displayMetrics);

                    // Show popup over the buttom item depending on free space bottom and top
                    if(location[1] + v.getHeight() + getResources()
                            .getDimensionPixelSize(R.dimen.popup_menu_height) > displayMetrics.heightPixels){
                        popUp.showAtLocation(v, Gravity.NO_GRAVITY,  location[0] - v.getWidth() * 2,
                                location[1] - v.getHeight());
                    } else {
                        popUp.showAtLocation(v, Gravity.NO_GRAVITY,  location[0] - v.getWidth() * 2,
                                location[1] + v.getHeight());
                    }

                    // Marks the button as open; onDismiss sets the normal icon back.
                    optionsButton.setImageResource(R.drawable.menu_on);
                }
            });

            ((TextView) view.findViewById(R.id.int_text1)).setText(internalNumber.getExtensionNumber());
            ((TextView) view.findViewById(R.id.int_text1)).setTypeface(Typefaces.get(getActivity(), "OpenSans-Light.ttf"));

            ((TextView) view.findViewById(R.id.int_text2)).setText(internalNumber.getMappingType() + ": " + internalNumber.getName());
            ((TextView) view.findViewById(R.id.int_text2)).setTypeface(Typefaces.get(getActivity(), "OpenSans-Light.ttf"));

            // The drawable is looked up by name built from the mapping type, so type "user" looks
            // for "pbx_user_icon" in this package.
            int resID = getResources().getIdentifier("pbx_" + internalNumber.getMappingType() + "_icon" , "drawable", getActivity().getPackageName());

            Picasso.with(parent.getContext())
            .load(resID)
            .into((ImageView) view.findViewById(R.id.int_icon));

            return view;
        }

        /**
         * Casts getItem's result for typed access within getView.
         */
        InternalNumber getIntNumber(int position) {
            return (InternalNumber) getItem(position);
        }

    }

    /**
     * Callbacks the host activity must provide; onAttach enforces this with a cast.
     */
    public interface OnInternalInteractionListener {

        void onInternalSelected(Uri contactUri);

        void onSelectionCleared();
    }
}
