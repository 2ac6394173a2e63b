/*
 * Builds the settings screen for one taplet: an editable title, a read-only address, a thumbnail
 * that opens the thumbnail editor, and one grid row per stored credential, where only password
 * values can be edited and shown or hidden. setTapletData must be called before the view is
 * created, because onCreateView reads the taplet to fill every row. Password EditTexts are kept in
 * credsValues by key. saveTapletData reads them back, writes a changed title into the taplet and
 * rewrites each changed password inside the requests' form data. It then hands the taplet to
 * LocalStore for an asynchronous save.
 */
package com.rentetra.android.loginbox;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rentetra.android.loginbox.data.LocalStore;
import com.rentetra.android.loginbox.db.FieldData;
import com.rentetra.android.loginbox.db.RequestData;
import com.rentetra.android.loginbox.db.TapletData;
import com.rentetra.android.loginbox.ui.AbstractFragment;
import com.rentetra.android.loginbox.util.ThumbnailRetriever;
import com.rentetra.android.loginbox.util.Tracker;
import com.rentetra.android.loginbox.util.UITheme;
import com.rentetra.android.loginbox.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class EditTapleFragment extends AbstractFragment {
	public static final String EDIT_THUMBNAIL = "editThumbnail";
	// Fields
	private EditText titleTextView;
	private TextView urlTextView;
	private ViewGroup mainSettingsView = null;
	private static final int FONT_SIZE_PHONE = 16;
	private static final int FONT_SIZE_TABLET = 24;
	/**
	 * Credentials read from the taplet in onCreateView. If none are read, the list stays empty and
	 * saveTapletData only handles the title.
	 */
	private List<FieldData> fieldsData = new ArrayList<FieldData>();
	/**
	 * Password value fields, keyed by credential key. The map is filled only for password rows,
	 * which are the only rows saveTapletData looks up.
	 */
	private Map<String,EditText> credsValues = new HashMap<String,EditText>();
	private TapletData tapletData;
	/**
	 * Set once the thumbnail editor is opened from this screen; while it is non-null, further
	 * touches on the thumbnail open nothing.
	 */
	private EditThumbnailFragment mEditThumbnailFragment;

	// do not delete. It is required for android OS to re-create instance of
	// fragment properly on orientation changed
	public EditTapleFragment() {
	}

   public TapletData getTapletData() {
      return tapletData;
   }

   public void setTapletData(TapletData tapletData) {
      this.tapletData = tapletData;
   }

   @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

	   // These flags pick the font sizes, paddings and column widths below. In each width choice
	   // the XL check is tested before the plain tablet check.
	   boolean isTablet = Util.isTablet(getActivity());
	   boolean isTabletXL = Util.isTabletXL(getActivity());

		mainSettingsView = (ViewGroup) inflater.inflate(
				R.layout.edit_taplet_fragment, container, false);
		GridLayout tapletSettignsGrid = (GridLayout) mainSettingsView
				.findViewById(R.id.tapletSettingGrid);

		// The name label lives in the activity's layout, not in this fragment's, so the activity
		// must already contain tapletNameText.
		TextView tapletNameText = (TextView) getActivity().findViewById(
				R.id.tapletNameText);

		// With no taplet data set, the inflated layout is returned without any of the fields being
		// filled.
		if(this.tapletData != null){
    		tapletNameText.setText(tapletData.getTitle());
      		TextView settingsHeaderLabel = (TextView)mainSettingsView.findViewById(R.id.settingsHeaderLabel);
      		settingsHeaderLabel.setTypeface(UITheme.getLightFont(getActivity()));


      		TextView titleLabel = (TextView)mainSettingsView.findViewById(R.id.titleLabel);
      		titleLabel.setTypeface(UITheme.getLightFont(getActivity()));

      		titleTextView = (EditText)mainSettingsView.findViewById(R.id.settingsTitle);
      		titleTextView.setText(tapletData.getTitle());
      		titleTextView.setTypeface(UITheme.getLightFont(getActivity()));


      		TextView urlLabel = (TextView)mainSettingsView.findViewById(R.id.urlLabel);
      		urlLabel.setTypeface(UITheme.getLightFont(getActivity()));

      		urlTextView = (TextView)mainSettingsView.findViewById(R.id.settingsAddress);
      		urlTextView.setText(tapletData.getDisplayUrl());
      		urlTextView.setTypeface(UITheme.getLightFont(getActivity()));


      		TextView editorLabel = (TextView)mainSettingsView.findViewById(R.id.editorLabel);
      		editorLabel.setTypeface(UITheme.getLightFont(getActivity()));
      		ImageView thumbnailImageView = (ImageView)mainSettingsView.findViewById(R.id.settingsThumbnail);
      		thumbnailImageView.setImageBitmap(ThumbnailRetriever.getInstance().getInternalSavedThumbnailForID(this.tapletData.getTid(),getActivity()));
      		// A touch listener fires for every motion event of one gesture. The null check keeps a
      		// single press from adding the editor several times, and returning true consumes all
      		// of those events.
      		thumbnailImageView.setOnTouchListener(new View.OnTouchListener() {
	            @Override
	            public boolean onTouch(View mView, MotionEvent event) {
	            	Tracker.trackEventWithCategory(getActivity(), "Edit thumbnail", "on taplet settings", null, 0L);
	            	FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
	    			// create with new data
	    			if(mEditThumbnailFragment == null){
	    				// The hosting activity must be a TapletMainListActivity, or the casts
	    				// after the commit fail.
	    				FragmentTransaction tx = fragmentManager.beginTransaction();
	    				mEditThumbnailFragment = new EditThumbnailFragment();
	    				// The editor goes on the back stack under EDIT_THUMBNAIL, so going back
	    				// returns to these settings. commitAllowingStateLoss lets the swap go
	    				// through even after the activity state was saved.
	    				tx.addToBackStack(EDIT_THUMBNAIL);
	    				mEditThumbnailFragment.setTapletData(tapletData);
	    				tx.replace(R.id.main, mEditThumbnailFragment, "EditThumbnailFragment").commitAllowingStateLoss();
	    				((TapletMainListActivity)getActivity()).setEditTapletThumbnailMode(true);
	    				((TapletMainListActivity)getActivity()).resetMenuButtons();
	    			}
	            	return true;
	            }
	        });


      		TextView tapletEditorAccountInformationLabel = (TextView)mainSettingsView.findViewById(R.id.tapletEditorAccountInformationLabel);
      		tapletEditorAccountInformationLabel.setTypeface(UITheme.getLightFont(getActivity()));

    		// On a JSON error the trace is printed and fieldsData keeps its previous value, so no
    		// credential rows are added.
    		try {
    			fieldsData = tapletData.getCredentials();
    		} catch (JSONException e2) {
    			e2.printStackTrace();
    		}

    		// rowCount is increased before each use, so with two credentials their rows are 5 and
    		// 6.
    		int rowCount = 4; // credential rows start after the fixed rows of the grid
    		for (FieldData keyValue : fieldsData) {
    			rowCount++;
    			// Left column: the credential key, shown in a disabled EditText so that it cannot
    			// be changed.
    			final EditText textView = new EditText(getActivity());
    			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
    					isTablet ? FONT_SIZE_TABLET : FONT_SIZE_PHONE);
    			textView.setTextColor(getResources().getColor(android.R.color.black));
         		textView.setEnabled(false);
    			textView.setLayoutParams(new GridLayout.LayoutParams(GridLayout
    					.spec(rowCount), GridLayout.spec(0)));

    			textView.setMaxLines(1);

    			int tmpPadding = isTablet ? 20 : 10;

    			int tmpPaddingDPs = getSizeInDP(tmpPadding);

    			// Key width is 195 on XL tablets and 180 on other tablets. On phones it is 140 for
    			// medium screens and 148 otherwise, all passed through getSizeInDP.
    			textView.getLayoutParams().width = getSizeInDP(isTabletXL ? 195 : !isTablet ? (Util.isMediumScreen(getActivity()) ? 140 : 148): 180);
    			textView.getLayoutParams().height = getSizeInDP(isTablet ? 80 : 50);
    			textView.setBackgroundResource(R.drawable.taplet_edit_row_border_white);
    			textView.setText(keyValue.getKey());
    			textView.setPadding(tmpPaddingDPs, tmpPaddingDPs, 0, tmpPaddingDPs);
    			textView.setTypeface(UITheme.getLightFont(getActivity()));

    			tapletSettignsGrid.addView(textView);

    			// ///////////////////////////////////////////////////////////////
    			// next column
    			final EditText valueTextView = new EditText(getActivity());

    			valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
    					isTablet ? FONT_SIZE_TABLET : FONT_SIZE_PHONE);
    			valueTextView.setTextColor(getResources().getColor(android.R.color.black));
    			valueTextView.setMaxLines(1);
    			// This colour replaces the black set two lines up, so values show in blue.
    			valueTextView.setTextColor(getResources().getColor(R.color.blue));
    			valueTextView.setText(keyValue.getValue());
    			valueTextView.setTypeface(UITheme.getLightFont(getActivity()));

    			// in case of password field - to the additional box adding the Eye button  
    			if (keyValue.isPassword() == true) {

    				// Create RelativeLayout holding the EditText and the Eye button
    				final RelativeLayout rl = new RelativeLayout(getActivity());
    				GridLayout.LayoutParams rllayout = new GridLayout.LayoutParams(GridLayout.spec(rowCount), GridLayout.spec(1));
    				rl.setLayoutParams(rllayout);
    				// The wrapper takes the grid cell in column 1 of this row and copies the key
    				// cell's height, so both columns line up.
    				rl.getLayoutParams().width = getSizeInDP(isTabletXL ? 660 : !isTablet ? (Util.isMediumScreen(getActivity()) ? 190 : 240) : 420);
    				rl.getLayoutParams().height = textView.getLayoutParams().height;
    				rl.setBackgroundResource(R.drawable.taplet_edit_row_border_white);

    				// Create final Edittext and show it as password

    				valueTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    				
          			// Only password fields are registered here. saveTapletData skips every other
          			// field before it reads this map, so its lookup finds a view.
          			credsValues.put(keyValue.getKey(), valueTextView); // save key and view for the further updates        			 
          			
    				valueTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
    				    @Override
    				    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    				        boolean handled = false;
    				        // An IME action with no key event, or a plain Enter key-down, counts
    				        // as a finished edit: it is tracked and consumed. Other key events and
    				        // any shifted event are not handled. Nothing is stored here; the text
    				        // is read back in saveTapletData.
    				        if (event != null && actionId != EditorInfo.IME_ACTION_SEARCH && actionId != EditorInfo.IME_ACTION_DONE &&
                          (event.getAction() != KeyEvent.ACTION_DOWN || event.getKeyCode() != KeyEvent.KEYCODE_ENTER)) {
                          // not a completing action, nothing to do
                       } else if (event == null || !event.isShiftPressed()) {
                          // the user is done typing
                          Tracker.trackEventWithCategory(getActivity(), "Taplet Editor", "Changed taplet password", null, 0L);
                          handled = true; // consume                   
                       }
    				        return handled;
    				    }
    				});
    				
        			RelativeLayout.LayoutParams paramsEdit = new RelativeLayout.LayoutParams(
    						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    				paramsEdit.addRule(RelativeLayout.CENTER_VERTICAL);
    				paramsEdit.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    				int leftPadding = isTablet ? 30 : 0;
    				valueTextView.setPadding(leftPadding, tmpPaddingDPs, 0, tmpPaddingDPs);
    				valueTextView.setLayoutParams(paramsEdit);
    				// Password field width is 500 on XL tablets and 300 on other tablets. On
    				// phones it is 160 for medium screens and 260 otherwise, inside the wider
    				// wrapper set above.
    				valueTextView.getLayoutParams().width = getSizeInDP(isTabletXL ? 500 : !isTablet ? (Util.isMediumScreen(getActivity()) ? 160 : 260) : 300);
    				valueTextView.getLayoutParams().height = textView.getLayoutParams().height;
    				valueTextView.setBackgroundColor(Color.TRANSPARENT);
    				rl.addView(valueTextView);

    				// Eye wrapper for the Eye button
    				RelativeLayout eyeWrapper = new RelativeLayout(getActivity());
    				// The eye sits in a square wrapper, 60 dp on tablets and 40 dp on phones. It
    				// is pinned to the right edge with a right margin, on top of the full-size
    				// password field.
    				RelativeLayout.LayoutParams paramsWrapper = new RelativeLayout.LayoutParams(
    						UITheme.dpToPx(getActivity(), isTablet ? 60 : 40), UITheme.dpToPx(getActivity(), isTablet ? 60 : 40));
    				paramsWrapper.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    				paramsWrapper.addRule(RelativeLayout.CENTER_VERTICAL);
    				paramsWrapper.setMargins(0, 0, getSizeInDP(isTablet ? 60 : 10) , 0);
    				eyeWrapper.setLayoutParams(paramsWrapper);

    				final ImageView eye = new ImageView(getActivity());
    				eye.setImageResource(R.drawable.eye_button_states);

    				RelativeLayout.LayoutParams eyeParamsButton = new RelativeLayout.LayoutParams(
    						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    				eyeParamsButton.addRule(RelativeLayout.CENTER_IN_PARENT);

    				eye.setLayoutParams(eyeParamsButton);

    				eyeWrapper.addView(eye);

    				rl.addView(eyeWrapper);			

    				eyeWrapper.setOnClickListener(new View.OnClickListener() {
    					
    					@Override
    					public void onClick(View v) {

    						// setInputType with the password variation installs a password
    						// transformation. The first tap therefore finds it non-null, clears it
    						// to show the text and switches to the pressed eye image. The next tap
    						// masks the text again.
    						if(valueTextView.getTransformationMethod() == null)
    						{
    							valueTextView.setTransformationMethod( new PasswordTransformationMethod() );
    							eye.setImageResource(R.drawable.eye_button_states);    				            	
    						}
    						else
    						{
    							valueTextView.setTransformationMethod(null);
    							eye.setImageResource(R.drawable.btn_eye_pressed);	
    						}
    					}
    				});
    				

    				tapletSettignsGrid.addView(rl);
    			}
    			else // Show edittext as usual enabled/disabeld text view 
    			{
    				// Non-password values sit directly in grid column 1 and are disabled, so only
    				// password rows can be changed.
    				valueTextView.setLayoutParams(new GridLayout.LayoutParams(GridLayout.spec(rowCount), GridLayout.spec(1)));
    				valueTextView.getLayoutParams().width = getSizeInDP(isTabletXL ? 800 : !isTablet ? 260: 420);
    				valueTextView.getLayoutParams().height = textView.getLayoutParams().height;
    				valueTextView.setBackgroundResource(R.drawable.taplet_edit_row_border_white);
    				valueTextView.setEnabled(false);
    				tapletSettignsGrid.addView(valueTextView);
    				int leftPadding = isTablet ? 30 : 0;
    				valueTextView.setPadding(leftPadding, tmpPaddingDPs, 0, tmpPaddingDPs);
    			}
    		}
      }
      return mainSettingsView;
   }

	/**
	 * Returns UITheme.dpToPx of size for the hosting activity; every size in onCreateView goes
	 * through it.
	 */
	private int getSizeInDP(int size) {
		return UITheme.dpToPx(getActivity(), size);
	}

	
	/**
	 * Uses tapletData throughout, so a taplet must be set. A title is written only when the title
	 * field exists and holds non-empty text that differs from the stored title.
	 */
	public void saveTapletData(Context context){
		String newTitle = null;
		// when need to update
		if(titleTextView != null ){
			newTitle= titleTextView.getText().toString();
		}
		// testing for null and length and if title was changed 
		if(newTitle != null && newTitle.length() > 0 && !newTitle.equals(tapletData.getTitle())){
			tapletData.setTitle(newTitle);       		
			Tracker.trackEventWithCategory(getActivity(), "Taplet Editor", "Changed taplet title", null, 0L);
		}

      
		for (FieldData keyValue : fieldsData) 
		{
		   // Non-password fields have no entry in credsValues, so skipping them here also keeps
		   // the map lookup below from returning null.
		   if(keyValue.isPassword() == false){
		      // only password fields are editable
		      continue;
		   }

			String key = keyValue.getKey();
			String oldValue = keyValue.getValue();
			EditText valueEditText = credsValues.get(key);
			String newValue = valueEditText.getText().toString();
			
         // An empty or unchanged value leaves the taplet as it is. A changed value is swapped into
         // the request form data, located by the old value rather than by the field key.
         if(newValue != null && newValue.length() > 0 && !newValue.equals(oldValue))
				updateSingleTextInTapletDataForTaplet(tapletData,oldValue, newValue);
		}
		// all the data was updated just do save async in the local storage		
		LocalStore.getInstance(context).saveTapletAsync(tapletData);
	}

	/**
	 * Replaces oldtext in a request's form data only when it occurs exactly once there; with two
	 * or more matches that request is left untouched. Example: form data user=bob&pass=abc with
	 * oldtext abc and newText xyz has one match, so it becomes user=bob&pass=xyz.
	 */
	public void updateSingleTextInTapletDataForTaplet(TapletData tapletData,String oldtext, String newText){
		
		List<RequestData> requests = tapletData.getRequests();
		for(RequestData requestData : requests){
			String formData  = requestData.getFormData();
			if(formData != null && oldtext != null && formData.contains(oldtext)){
				// We look for the occurrence of the oldtext inside the string
				int indexOf = formData.indexOf(oldtext);
				// Searching again from one past the first match looks for a second occurrence; -1
				// means the text appears just once.
				indexOf = formData.indexOf(oldtext, indexOf + 1);
				// oldtext was matched just once inside the string
				if(indexOf == -1){
         			// now replace the old text by the new one				
					String formDataAsString = formData.replace(oldtext, newText);
					requestData.setFormData(formDataAsString);	
				}
					
			}
		}
	}

	public EditThumbnailFragment getEditThumbnailFragment() {
		return mEditThumbnailFragment;
	}

	public void setEditThumbnailFragment(EditThumbnailFragment mEditThumbnailFragment) {
		this.mEditThumbnailFragment = mEditThumbnailFragment;
	}

	/**
	 * Removes every child of the inflated root, leaving the settings view empty.
	 */
	@Override
	public void resetMainView() {
		if(mainSettingsView != null){
			mainSettingsView.removeAllViews();
		}		
	}	
}
