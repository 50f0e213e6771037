/*
 * Runs the home screen as a five-page swipeable tab strip of favorites, dialpad, contacts, recents
 * and internal numbers, opening on the page the launching intent names or else on the dialpad. On
 * create it asks the API for the internal-numbers list, and the InternalNumberList handler writes
 * each reply to the cache on a background thread. The pager adapter keeps references to the four
 * searchable page fragments as they are created or restored. Page changes use those references to
 * hide an open soft keyboard, and search intents in onNewIntent use them to reach the search view
 * of the page held in mSelectedPage. onStart starts SipService whenever it does not report ready.
 */
package com.pelvirex.mobile.app.ui.home;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.pelvirex.mobile.app.R;
import com.pelvirex.mobile.app.api.APIEvent;
import com.pelvirex.mobile.app.api.APIService;
import com.pelvirex.mobile.app.service.SipService;
import com.pelvirex.mobile.app.ui.BaseMenuDrawerActivity;
import com.pelvirex.mobile.app.ui.controls.ImageTabDrawableAdapter;
import com.pelvirex.mobile.app.ui.controls.ImageTabPageIndicator;
import com.pelvirex.mobile.app.utils.CacheUtil;
import com.squareup.otto.Subscribe;

public class HomeMainTabActivity extends BaseMenuDrawerActivity implements
        HomeContactsListFragment.OnContactsInteractionListener, HomeInternalBaseFragment.OnInternalInteractionListener {
    private final String LOG_TAG = "PELVIREX-" + HomeMainTabActivity.class.getSimpleName();
    private final boolean DBG = false;
    private final boolean VDBG = false;

    /**
     * Intent extra key whose int value is the adapter position to open on, from 0 (favorites) to 4
     * (internal numbers).
     */
    public static final String SELECTED_PAGE_KEY = "SELECTED_PAGE_KEY";
    /**
     * Position 1 is the dialpad. It is used only when the launching intent carries no selected page.
     */
    private int mSelectedPage = 1; // dialpad tab

    private ViewPager mPager;
    /**
     * Also supplies the search-view fragments that the page listener and onNewIntent read, so it
     * must be set before either can run.
     */
    private ScreenSlidePagerAdapter mPagerAdapter;

    private ImageTabPageIndicator mTitleIndicator;

    private ViewPager.SimpleOnPageChangeListener mPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        public void onPageSelected(int position) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setIcon(R.color.transparent);

        setContentView(R.layout.home_main_tab);

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // If extras exist but lack this key, the dialpad stays selected.
            mSelectedPage = extras.getInt(SELECTED_PAGE_KEY, mSelectedPage);
        }

        // The reply is handled by onInternalNumberList, which caches it.
        APIService.call(this, APIService.getInternalNumbersListAPICall());

        mPager = (ViewPager) findViewById(R.id.pager);
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());

        // The adapter must be attached before the indicator is bound below. The adapter also
        // implements ImageTabDrawableAdapter, so it supplies each tab's icon through getDrawable.
        mPager.setAdapter(mPagerAdapter);

        mTitleIndicator = (ImageTabPageIndicator) findViewById(R.id.home_main_tab_activity_page_indicator);
        mTitleIndicator.setOnPageChangeListener(mPageChangeListener);
        mTitleIndicator.setVisibility(View.VISIBLE);
        mTitleIndicator.setViewPager(mPager);
        // Comes after setViewPager so that the chosen page is applied to the bound pager, for
        // example 2 opens on contacts.
        mTitleIndicator.setCurrentItem(mSelectedPage);

        // This listener keeps mSelectedPage current for onNewIntent and hides the keyboard that a
        // search view on another page may have left open.
        mTitleIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                mSelectedPage = position;
                InputMethodManager ipm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hide the keyboard of the first other tab that has a search view
                if (position != ScreenSlidePagerAdapter.POSITION_CONTACTS_FRAGMENT
                        && (mPagerAdapter.getContactsFragment() != null) && !mPagerAdapter.getContactsFragment().isDetached()
                        && (mPagerAdapter.getContactsFragment().getSearch() != null)) {
                    // Only the first matching branch runs. For example, selecting the dialpad (1)
                    // while the contacts fragment exists and has a search view hides the keyboard
                    // through that view's window token, and the other pages are not checked.
                    ipm.hideSoftInputFromWindow(mPagerAdapter.getContactsFragment().getSearch().getWindowToken(), 0);
                } else
                if (position != ScreenSlidePagerAdapter.POSITION_FAVORITES_FRAGMENT
                        && (mPagerAdapter.getFavoritesFragment() != null) && !mPagerAdapter.getFavoritesFragment().isDetached()
                        && (mPagerAdapter.getFavoritesFragment().getSearch() != null)) {
                    ipm.hideSoftInputFromWindow(mPagerAdapter.getFavoritesFragment().getSearch().getWindowToken(), 0);
                } else
                if (position != ScreenSlidePagerAdapter.POSITION_RECENTS_FRAGMENT
                        && (mPagerAdapter.getRecentsFragment() != null) && !mPagerAdapter.getRecentsFragment().isDetached()
                        && (mPagerAdapter.getRecentsFragment().getSearch() != null)) {
                    ipm.hideSoftInputFromWindow(mPagerAdapter.getRecentsFragment().getSearch().getWindowToken(), 0);
                } else
                if (position != ScreenSlidePagerAdapter.POSITION_INTERNALS_FRAGMENT
                        && (mPagerAdapter.getInternalsFragent() != null) && !mPagerAdapter.getInternalsFragent().isDetached()
                        && (mPagerAdapter.getInternalsFragent().getSearch() != null)) {
                    // If no branch matches, for example when no searchable page has been created
                    // yet, the keyboard is left as it is.
                    ipm.hideSoftInputFromWindow(mPagerAdapter.getInternalsFragent().getSearch().getWindowToken(), 0);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // The service is started with an explicit class and ACTION_MAIN only when it does not
        // report ready, so repeated starts of this screen do not start it again.
        if (!SipService.isReady()) {
            startService(new Intent(Intent.ACTION_MAIN).setClass(this, SipService.class));
        }
    }

    @Subscribe
    public void onPersonsList(APIEvent.PersonsList event) {

    }

    @Subscribe
    public void onInternalNumberList(final APIEvent.InternalNumberList event) {
        // The save runs on a new thread so that cache writing stays off the thread delivering the
        // event. The event parameter is final so the Runnable can capture it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                CacheUtil.saveInternalNumbersToCache(event);
            }
        }).start();
    }

    /**
     * Page order is fixed by position: 0 favorites, 1 dialpad, 2 contacts, 3 recents, 4 internal
     * numbers. The titles and drawables arrays must keep this order and the same length, because
     * getCount comes from titles and getDrawable indexes drawables by the same position.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter implements ImageTabDrawableAdapter {

        /**
         * These are compile-time constants, so the switches in getItem and onNewIntent can use
         * them. The dialpad's position 1 has no constant and is written as a literal.
         */
        public static final int POSITION_FAVORITES_FRAGMENT = 0;
        public static final int POSITION_CONTACTS_FRAGMENT = 2;
        public static final int POSITION_RECENTS_FRAGMENT = 3;
        public static final int POSITION_INTERNALS_FRAGMENT = 4;

        private final int[] titles = {
                R.string.title_favorites,
                R.string.title_dialer,
                R.string.title_contacts,
                R.string.title_recents,
                R.string.title_internal
        };

        private final int[] drawables = {
                R.drawable.favorites_tab_selector,
                R.drawable.dialpad_tab_selector,
                R.drawable.contacts_tab_selector,
                R.drawable.recents_tab_selector,
                R.drawable.internal_tab_selector
        };

        /**
         * Each of these fields holds the last fragment created or restored for its page, and stays
         * null until that page is first instantiated. Callers must allow for null: the page
         * listener checks for it, and onNewIntent relies on its catch.
         */
        private HomeContactsListFragment mContactsFragment;
        private HomeInternalBaseFragment mInternalsFragment;
        private HomeRecentsBaseFragment mRecentsFragment;
        private HomeFavoritesFragment mHomeFavoritesFragment;

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Keeps a reference to each searchable page so the activity can reach its search view.
         * FragmentStatePagerAdapter reuses fragments restored from saved state without calling
         * getItem; instantiateItem keeps those.
         */
        @Override
        public Fragment getItem(int position) {
            // Each case builds a new fragment and records the searchable ones in the matching
            // field.
            Fragment ret = null;
            switch (position) {
                case POSITION_CONTACTS_FRAGMENT: {
                    HomeContactsListFragment contactsFragment = new HomeContactsListFragment();
                    mContactsFragment = contactsFragment;
                    ret = contactsFragment;
                    break;
                }
                case POSITION_INTERNALS_FRAGMENT: {
                    HomeInternalBaseFragment internalsFragment = new HomeInternalBaseFragment();
                    mInternalsFragment = internalsFragment;
                    ret = internalsFragment;
                    break;
                }
                case POSITION_RECENTS_FRAGMENT: {
                    HomeRecentsBaseFragment homeRecentsBaseFragment = new HomeRecentsBaseFragment();
                    mRecentsFragment = homeRecentsBaseFragment;
                    ret = homeRecentsBaseFragment;
                    break;
                }
                case POSITION_FAVORITES_FRAGMENT: {
                    HomeFavoritesFragment homeFavoritesFragment = new HomeFavoritesFragment();
                    mHomeFavoritesFragment = homeFavoritesFragment;
                    ret = homeFavoritesFragment;
                    break;
                }
                // The dialpad fragment is not stored, since nothing here reaches a search view on
                // it.
                case 1: {
                    ret = new HomeDialpadFragment();
                    break;
                }
                // Positions outside 0 to 4 return null, but getCount limits the pager to those
                // five.
                default: {
                    ret = null;
                    break;
                }
            }

            return ret;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The item is either a fragment restored from saved state or the one getItem just
            // built. The instanceof checks record it in either case.
            Object item = super.instantiateItem(container, position);
            if (item instanceof HomeContactsListFragment) mContactsFragment = (HomeContactsListFragment) item;
            if (item instanceof HomeInternalBaseFragment) mInternalsFragment = (HomeInternalBaseFragment) item;
            if (item instanceof HomeRecentsBaseFragment) mRecentsFragment = (HomeRecentsBaseFragment) item;
            if (item instanceof HomeFavoritesFragment) mHomeFavoritesFragment = (HomeFavoritesFragment) item;
            return item;
        }

        @Override
        public int getCount() {
            // Five pages, one per entry in titles.
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The position must be within 0 to 4, or the array index throws.
            return getResources().getString(titles[position]);
        }

        @Override
        public Drawable getDrawable(int position) {
            return getResources().getDrawable(drawables[position]);
        }

        public HomeContactsListFragment getContactsFragment() {
            return mContactsFragment;
        }

        public HomeFavoritesFragment getFavoritesFragment() { return mHomeFavoritesFragment; }

        public HomeRecentsBaseFragment getRecentsFragment() { return mRecentsFragment; }

        public HomeInternalBaseFragment getInternalsFragent() {
            return mInternalsFragment;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only ACTION_SEARCH intents are handled, and other actions are ignored.
        String action = intent.getAction();
        if (Intent.ACTION_SEARCH.equals(action)) {
            try {
                String query = intent.getStringExtra(SearchManager.QUERY);
                // The query goes to the search view of the page currently shown, and the false
                // argument sets the text without submitting it. On the dialpad (1) no case matches
                // and the query is dropped.
                switch (mSelectedPage) {
                    case ScreenSlidePagerAdapter.POSITION_FAVORITES_FRAGMENT:
                        mPagerAdapter.getFavoritesFragment().getSearch().setQuery(query, false);
                        break;
                    case ScreenSlidePagerAdapter.POSITION_CONTACTS_FRAGMENT:
                        mPagerAdapter.getContactsFragment().getSearch().setQuery(query, false);
                        break;
                    case ScreenSlidePagerAdapter.POSITION_RECENTS_FRAGMENT:
                        mPagerAdapter.getRecentsFragment().getSearch().setQuery(query, false);
                        break;
                    case ScreenSlidePagerAdapter.POSITION_INTERNALS_FRAGMENT:
                        mPagerAdapter.getInternalsFragent().getSearch().setQuery(query, false);
                        break;
                }
            } catch (Exception ex) {
                // A page that was never instantiated leaves its getter null, and the resulting
                // exception is caught here, so the query is dropped instead of crashing the
                // activity.
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onContactSelected(Uri contactUri) {
        // The chosen contact's Uri is passed as the intent data for the detail screen.
        Intent intent = new Intent(this, HomeContactDetailActivity.class);
        intent.setData(contactUri);

        startActivity(intent);
    }

    @Override
    public void onSelectionCleared() { }

    @Override
    public void onInternalSelected(Uri contactUri) { }
}
