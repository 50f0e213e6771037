/*
 * Shows the saved dialing rules, lets the user add a rule from two text fields and delete one
 * through a confirmation dialog. The rule list is fetched from the application's DataCache in
 * onCreate and then shared by reference with the inner adapter built in onCreateView, so onCreate
 * must run first. Every add or delete edits that shared list, calls notifyDataSetChanged so the
 * ListView redraws, and then hands the whole list back to DataCache.setDialingRules. Each row
 * shows one of three texts depending on which of its two parts is empty.
 */
package com.pelvirex.mobile.app.ui.shared;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.pelvirex.mobile.app.PelviRexApplication;
import com.pelvirex.mobile.app.R;
import com.pelvirex.mobile.app.model.DataCache;
import com.pelvirex.mobile.app.model.DialingRules;
import com.pelvirex.mobile.app.model.Typefaces;

import java.util.ArrayList;

public class DialingRulesFragment extends Fragment implements OnClickListener {

	private DataCache mDataCache;
	private ArrayList<DialingRules> mDialingRulesList;

	private EditText fStartWithText;
	private EditText fReplaceWithText;
	private Button fRuleAdd;

	private ListView mListView;
	private DialingRulesAdapter mItemsAdapter;

	public DialingRulesFragment() {
		mDialingRulesList = new ArrayList<DialingRules>();
		mDataCache = PelviRexApplication.getDataCache();
	}

	public static DialingRulesFragment newInstance() {
		return new DialingRulesFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDialingRulesList.clear();
		// From here on the fragment and the adapter both work on the list object returned by the
		// cache, not on the one made in the constructor.
		mDialingRulesList = mDataCache.getDialingRules();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialing_rules_list, container, false);

		mListView = (ListView)v.findViewById(android.R.id.list);

		fStartWithText = (EditText)v.findViewById(R.id.field_start);
		fStartWithText.setTypeface(Typefaces.get(getActivity(), "OpenSans-Light.ttf"));
		// Enter, Done or Next on the keyboard does not add a rule directly; checkButtonForAnAction
		// decides whether to click the add button or move focus.
		fStartWithText.setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || 
					actionId == EditorInfo.IME_ACTION_DONE || 
					actionId == EditorInfo.IME_ACTION_NEXT) {
					checkButtonForAnAction();
					return true;
				}
				return false;
			}
		});
		
		fReplaceWithText = (EditText)v.findViewById(R.id.field_replace);
		fReplaceWithText.setTypeface(Typefaces.get(getActivity(), "OpenSans-Light.ttf"));
		fReplaceWithText.setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || 
					actionId == EditorInfo.IME_ACTION_DONE || 
					actionId == EditorInfo.IME_ACTION_NEXT) {
					checkButtonForAnAction();
					return true;
				}
				return false;
			}
		});

		fRuleAdd = (Button)v.findViewById(R.id.btn_rule_add);
		fRuleAdd.setTypeface(Typefaces.get(getActivity(), "OpenSans-Light.ttf"));
		fRuleAdd.setOnClickListener(this);

		mItemsAdapter = new DialingRulesAdapter(getActivity(), mDialingRulesList);
		mListView.setAdapter(mItemsAdapter);

		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
	}

	/**
	 * The add button accepts a rule when at least one field has text. For example, start "00" with
	 * replace "+" gives a replace rule, and start "0" with an empty replace gives a remove rule.
	 * Only when both fields are empty does it show a toast and add nothing.
	 */
	public void onClick(View v) {
		if(v.getId() == R.id.btn_rule_add) {
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			String startWithText;
			if(fStartWithText.getText().toString() != null) {
				startWithText = fStartWithText.getText().toString();
			}
			else {
				startWithText = "";
			}
			
			String replaceWithText;
			if(fReplaceWithText.getText().toString() != null) {
				replaceWithText = fReplaceWithText.getText().toString();
			}
			else {
				replaceWithText = "";
			}
			
			// The keyboard is hidden before validation, so it closes even when the input is
			// rejected.
			imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
			
			if ( startWithText.length() == 0 && replaceWithText.length() == 0 ) {
				Toast.makeText(getActivity(), "Please configure dialing rule", Toast.LENGTH_SHORT).show();
				fStartWithText.setFocusable(true);
			} 
			else {
				// The fields are cleared only after their text has been read into startWithText
				// and replaceWithText, so the new rule still gets the typed values.
				fStartWithText.setText("");
				fReplaceWithText.setText("");
				DialingRules newRule = new DialingRules();
				
				newRule.setStartWithText(startWithText);
				newRule.setReplaceWithText(replaceWithText);
				mDialingRulesList.add(newRule);
				mItemsAdapter.notifyDataSetChanged();
	
				// The cache receives the whole list after every change, not just the new rule.
				mDataCache.setDialingRules(mDialingRulesList);
			}
		}
	}

	/**
	 * Matching uses DialingRules.equals, so the first list element equal to the given rule is
	 * removed. If nothing matches, nothing changes.
	 */
	public void onRuleDeleteClick(DialingRules rule) {

		for(DialingRules r : mDialingRulesList) {
			if(r.equals(rule)) {
				mDialingRulesList.remove(r);
				mItemsAdapter.notifyDataSetChanged();
				mDataCache.setDialingRules(mDialingRulesList);
				// Leaving the loop right after remove is required: taking another step of the
				// for-each iterator after a structural change would throw
				// ConcurrentModificationException.
				break;
			}
		}
	}

	/**
	 * This is stricter than the button itself: the keyboard path adds a rule only when both fields
	 * are filled. Otherwise focus goes to the start field if it is empty, else to the replace
	 * field. For example, start "00" with replace empty moves focus to replace.
	 */
	private void checkButtonForAnAction() {
		if(fStartWithText.length() > 0 && fReplaceWithText.length() > 0) {
			fRuleAdd.performClick();
		}
		else if(fStartWithText.length() == 0) {
			fStartWithText.requestFocus();
		}
		else {
			fReplaceWithText.requestFocus();
		}
	}

	/**
	 * Deletion happens only through the Yes button, which removes the rule captured when the
	 * dialog was created and then closes the dialog. No only closes it.
	 */
	protected AlertDialog createDeleteDialog(Context context, final DialingRules rule) {

		AlertDialog.Builder builder = new AlertDialog.Builder( context );
		builder.setTitle(context.getString(R.string.dialog_delete_title_text))
		.setMessage(context.getString(R.string.dialog_delete_text_message))
		.setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				onRuleDeleteClick(rule);
				dialog.cancel();
			}
		})
		.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.setOnDismissListener( new android.content.DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) { }} );
		return dialog;
	}

	/**
	 * The adapter holds the same list reference the fragment edits, so it reflects any change once
	 * notifyDataSetChanged is called.
	 */
	public class DialingRulesAdapter extends BaseAdapter {
		private Context mContext;
		private ArrayList<DialingRules> mItemsList;

		public DialingRulesAdapter(Context context, ArrayList<DialingRules> itemsList) {
			this.mContext = context;
			this.mItemsList = itemsList;
		}

		public int getCount() {
			return mItemsList.size();
		}

		public Object getItem(int position) {
			return mItemsList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View view, ViewGroup parent) {
			View row = view;
			// Rows are recycled, so everything on a row, including the delete listener, is set
			// again on every call.
			if(row == null) {
				LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.dialing_rules_row, null);
			}

			final DialingRules rule = mItemsList.get(position);

			ImageView imgDelete = (ImageView)row.findViewById(R.id.btn_delete);
			// The listener captures the rule at this position, so a recycled row never deletes the
			// rule it showed before.
			imgDelete.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					createDeleteDialog(getActivity(), rule).show();
				}
			});

			TextView ruleLabel = (TextView)row.findViewById(R.id.text_name);
			ruleLabel.setTypeface(Typefaces.get(parent.getContext(), "OpenSans-Light.ttf"));
			String formattedText = "";
			// The label depends on which parts are empty: both set uses the replace text, only
			// start set uses the remove text, only replace set uses the add text. If both are
			// empty the label stays empty.
			if ( rule.getStartWithText().length() != 0 && rule.getReplaceWithText().length() != 0 ) {
				formattedText = String.format(getString(R.string.dialing_rules_replace), rule.getStartWithText(), rule.getReplaceWithText());
			}
			else if ( rule.getStartWithText().length() != 0 && rule.getReplaceWithText().length() == 0 ) {
				formattedText = String.format(getString(R.string.dialing_rules_remove), rule.getStartWithText());
			}
			else if ( rule.getStartWithText().length() == 0 && rule.getReplaceWithText().length() != 0 ) {
				formattedText = String.format(getString(R.string.dialing_rules_add), rule.getReplaceWithText());
			}
			ruleLabel.setText(formattedText);

			return row;        
		}   
	}
}
