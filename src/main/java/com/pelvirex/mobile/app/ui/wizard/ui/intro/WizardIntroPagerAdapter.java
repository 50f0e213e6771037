/*
 * Supplies the intro ViewPager with four pages: three text pages and a last authorize page whose
 * layout can be swapped at run time. instantiateItem inflates the layout for a position and fills
 * the title and body from the arrays at the same index when the layout has those views. It then
 * adds the page to the pager and calls parent.instantiatePage. setPrimaryItem forwards each
 * primary-page update to parent.onPageChanged, so parent must be set before the pager first builds
 * pages.
 */
package com.pelvirex.mobile.app.ui.wizard.ui.intro;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvirex.mobile.app.R;
import com.pelvirex.mobile.app.model.Typefaces;

public class WizardIntroPagerAdapter extends PagerAdapter {

	private final Context context;
	public WizardIntroWalkthrough parent;

	/**
	 * title, body and layouts are all indexed by pager position and hold four entries each. An
	 * index past the end of title or body throws.
	 */
	private int[] title = new int[] { R.string.wizard_intro_title_1,
			R.string.wizard_intro_title_2, R.string.wizard_intro_title_3,
			R.string.wizard_intro_title_4 };

	/**
	 * A body entry is read only when the inflated layout contains a wizard_intro_body view.
	 */
	private int[] body = new int[] { R.string.wizard_intro_body_1,
			R.string.wizard_intro_body_2, R.string.wizard_intro_body_3, 0 };

	public int[] layouts;
	public int fallbackAuthPage = R.layout.wizard_intro_authorize;

	public WizardIntroPagerAdapter(Context context) {
		this.context = context;
		layouts = new int[] { R.layout.wizard_intro_page,
				R.layout.wizard_intro_page, R.layout.wizard_intro_page,
				R.layout.wizard_intro_authorize };

		// This keeps the last slot equal to fallbackAuthPage, which changeLoginPage and the
		// walkthrough compare against later.
		layouts[layouts.length - 1] = fallbackAuthPage;
	}

	@Override
	public Object instantiateItem(View pager, int position) {

		LayoutInflater inflater = LayoutInflater.from(context);
		// The view is inflated without a parent and attached below with addView. That view is the
		// object the pager tracks.
		View v = inflater.inflate(layouts[position], null, true);

		if (v.findViewById(R.id.divider) != null) {
			v.findViewById(R.id.divider).setVisibility(View.GONE);
		}

		if (v.findViewById(R.id.title_text) != null) {
			TextView view = ((TextView) v.findViewById(R.id.title_text));
			view.setText(title[position]);
			view.setTypeface(Typefaces.get(pager.getContext(),
					"OpenSans-Light.ttf"));
		}

		if (v.findViewById(R.id.wizard_intro_body) != null) {
			TextView view = ((TextView) v.findViewById(R.id.wizard_intro_body));
			view.setText(body[position]);
			view.setTypeface(Typefaces.get(pager.getContext(),
					"OpenSans-Light.ttf"));
		}

		((ViewPager) pager).addView(v, 0);

		parent.instantiatePage(position);

		return v;
	}

	public void changeLoginPage(int layout) {
		// Only the last page's layout changes, and the count stays four. The base getItemPosition
		// returns POSITION_UNCHANGED, so a page already built keeps its old view, and the new
		// layout shows the next time that page is instantiated.
		layouts[layouts.length - 1] = layout;
		notifyDataSetChanged();
	}

	@Override
	public void destroyItem(View pager, int position, Object view) {
		((ViewPager) pager).removeView((View) view);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);

		// ViewPager calls this on many layout passes, not only when the page changes, so
		// onPageChanged can run repeatedly for the same position.
		parent.onPageChanged(container, position);
	}

	@Override
	public int getCount() {
		// the number of pages to display
		return layouts.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself, so the pager's key and the view are the
		// same object.
		return view.equals(object);
	}
}
