/*
 * Lists the device's contacts that have a non-empty display name, loaded by a CursorLoader and
 * sorted by the primary sort key. The search view in the options menu sets mSearchTerm and
 * restarts the loader. onCreateLoader then uses the filter URI for that term instead of the full
 * contacts URI. The host activity must implement OnContactsInteractionListener: onAttach casts to
 * it, a tap passes the contact's lookup URI to onContactSelected, and each filter change calls
 * onSelectionCleared.
 */
package com.pelvirex.mobile.app.ui.home;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.pelvirex.mobile.app.R;
import com.pelvirex.mobile.app.ui.BaseFragment;

/**
 * Lists the device contacts, filtered by the action bar search. Tapping a contact hands its lookup
 * URI to the host, which opens the contact detail.
 */
public class HomeContactsListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener {

    /**
     * Projection for the contacts query; the column indexes follow its order.
     */
    public interface ContactsQuery {
        int QUERY_ID = 1;

        /**
         * ID, LOOKUP_KEY and DISPLAY_NAME below are indexes into this array, so reordering it
         * means changing them too.
         */
        String[] PROJECTION = {
                Contacts._ID,
                Contacts.LOOKUP_KEY,
                Contacts.DISPLAY_NAME_PRIMARY
        };
        /**
         * Keeps only rows whose primary display name is not an empty string.
         */
        String SELECTION = Contacts.DISPLAY_NAME_PRIMARY + "<>''";
        String SORT_ORDER = Contacts.SORT_KEY_PRIMARY;

        int ID = 0;
        int LOOKUP_KEY = 1;
        int DISPLAY_NAME = 2;
    }

    private OnContactsInteractionListener mOnContactSelectedListener;
    private SimpleCursorAdapter mAdapter;
    private SearchView mSearchView;
    private String mSearchTerm;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.home_contacts_list, container, false);

        // Starts without a cursor; onLoadFinished swaps in each loaded one. SimpleCursorAdapter
        // needs an _id column, which the projection's first entry supplies, and binds only the
        // display name into text_name.
        mAdapter = new SimpleCursorAdapter(getActivity(), R.layout.contacts_list_item, null,
                new String[]{Contacts.DISPLAY_NAME_PRIMARY}, new int[]{R.id.text_name}, 0);
        ListView listView = (ListView) v.findViewById(R.id.contacts_list);
        // The empty view shows while no cursor is loaded or when the filter matches nothing.
        listView.setEmptyView(v.findViewById(R.id.contacts_empty));
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Started here, after onCreateView has built the adapter, so onLoadFinished has an adapter
        // to fill; initLoader reuses an existing loader with this id instead of starting a new
        // query.
        getLoaderManager().initLoader(ContactsQuery.QUERY_ID, null, this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails at attach time, so a host without the interface crashes here with a
            // clear message instead of on the first tap.
            mOnContactSelectedListener = (OnContactsInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnContactsInteractionListener");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Cursor cursor = mAdapter.getCursor();
        // List positions match cursor rows one to one, so position selects the tapped contact's
        // row.
        cursor.moveToPosition(position);
        // A lookup URI combines the row id and the lookup key, so the contact can still be found
        // if its row id changes.
        final Uri uri = Contacts.getLookupUri(cursor.getLong(ContactsQuery.ID), cursor.getString(ContactsQuery.LOOKUP_KEY));
        mOnContactSelectedListener.onContactSelected(uri);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.contact_list_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        mSearchView = (SearchView) searchItem.getActionView();
        mSearchView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // Expands the search field; clearFocus right after keeps the keyboard from opening when
        // the menu is built.
        mSearchView.setIconified(false);
        mSearchView.clearFocus();
        // Takes hints and suggestions from the host activity's searchable configuration.
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String queryText) {
                // Returning true consumes the submit; filtering already happens on each text
                // change.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // An empty query becomes null, so an empty field and no search count as the same
                // state. For example, typing "a" and deleting it sets mSearchTerm back to null and
                // reloads the full list.
                final String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
                // Skips the reload when the term is unchanged, such as when setQuery below
                // restores the saved term.
                if (TextUtils.equals(mSearchTerm, newFilter)) {
                    return true;
                }
                mSearchTerm = newFilter;
                // The selected contact may no longer be in the filtered list.
                mOnContactSelectedListener.onSelectionCleared();
                // restartLoader drops the old loader, so onCreateLoader runs again with the new
                // term.
                getLoaderManager().restartLoader(ContactsQuery.QUERY_ID, null, HomeContactsListFragment.this);
                return true;
            }
        });

        // Restores the term when the menu is rebuilt; the listener then sees an unchanged term and
        // does not reload.
        if (mSearchTerm != null) {
            mSearchView.setQuery(mSearchTerm, false);
        }
    }

    public SearchView getSearch() {
        return mSearchView;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A term such as "Ann Lee" is encoded and appended as one path segment of
        // CONTENT_FILTER_URI, so spaces or slashes do not split it.
        Uri contentUri = mSearchTerm == null ? Contacts.CONTENT_URI
                : Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI, Uri.encode(mSearchTerm));
        return new CursorLoader(getActivity(), contentUri, ContactsQuery.PROJECTION, ContactsQuery.SELECTION, null,
                ContactsQuery.SORT_ORDER);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the cursor so the adapter stops using it once the loader releases it.
        mAdapter.swapCursor(null);
    }

    /**
     * Implemented by the host activity.
     */
    public interface OnContactsInteractionListener {
        void onContactSelected(Uri contactUri);

        void onSelectionCleared();
    }
}
