/*
 * Builds the upgrade screen: it inflates the layout, applies theme fonts to each description label
 * and sets up one or two purchase buttons. Users whose id ends in an odd character also see the
 * monthly plan; for everyone else its cell is hidden. Each button shows a price from PurchaseUtil,
 * or a disabled purchased label once either product is owned. The Pro button background is chosen
 * at random between two drawables, and the choice is tracked and kept in buttonColor.
 */
package com.rentetra.android.loginbox;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.rentetra.android.loginbox.ui.AbstractFragment;
import com.rentetra.android.loginbox.util.AppStoreUtil;
import com.rentetra.android.loginbox.util.PurchaseUtil;
import com.rentetra.android.loginbox.util.Tracker;
import com.rentetra.android.loginbox.util.UITheme;
import com.rentetra.android.loginbox.util.Util;

import java.util.Random;

public class UpgradeFragment extends AbstractFragment{
	
	private final static int PRO_INTENT = 10001;
	
	/**
	 * Must be set through setInAppService before onCreateView runs, because the purchase checks
	 * and price lookups there read it.
	 */
	private IInAppBillingService mInAppService;
	
	private ViewGroup mainSettingsView = null;
	private Button proMonthlyPurchase;
	private Button proPurchase;
	/**
	 * Holds the colour name chosen in the latest onCreateView, or a value given to setButtonColor.
	 */
	private String buttonColor; 
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Tracker.trackFragment(this);
		
		// Both flags feed both buttons, so owning either product disables every purchase button
		// shown.
		boolean proPurchased = AppStoreUtil.isProPurchased(
				getActivity(), mInAppService);
		boolean proMonthlyPurchased = AppStoreUtil.isMonthlyProPurchased(
				getActivity(), mInAppService);
		
		mainSettingsView = (ViewGroup) inflater.inflate(
				R.layout.upgrade_fragment, container, false);
		// The title view lives in the hosting activity's layout, not in this fragment's, so the
		// activity must contain that id.
		TextView titleView = (TextView) getActivity().findViewById(R.id.tapletNameText);
		titleView.setText(getString(R.string.upgradeToPro));
		
		TextView descriptionViewStrong = (TextView)mainSettingsView.findViewById(R.id.upgrade_free_strong);
		descriptionViewStrong.setTypeface(UITheme.getMediumFont(getActivity()));
		
		TextView descriptionViewLight = (TextView)mainSettingsView.findViewById(R.id.upgrade_free_light);
		descriptionViewLight.setTypeface(UITheme.getLightFont(getActivity()));
		
		TextView descriptionViewRoman = (TextView)mainSettingsView.findViewById(R.id.upgrade_free_description);
		descriptionViewRoman.setTypeface(UITheme.getRomanFont(getActivity()));
		
		String userId = Util.getUserID(getActivity());
        // Requires a non-empty user id. The char's code is tested, and digit codes keep their
        // digit's parity: '7' is 55, 55 % 2 is 1, so the monthly plan is shown.
        char lastDigit = userId.charAt(userId.length() - 1);
        boolean shouldPresentSecondPlan = lastDigit % 2 == 1;

		if(shouldPresentSecondPlan){
			descriptionViewStrong = (TextView)mainSettingsView.findViewById(R.id.upgrade_monthly_strong);
			descriptionViewStrong.setTypeface(UITheme.getMediumFont(getActivity()));
			
			descriptionViewLight = (TextView)mainSettingsView.findViewById(R.id.upgrade_monthly_light);
			descriptionViewLight.setTypeface(UITheme.getLightFont(getActivity()));
			
			descriptionViewRoman = (TextView)mainSettingsView.findViewById(R.id.upgrade_pro_monthly_description);
			descriptionViewRoman.setTypeface(UITheme.getRomanFont(getActivity()));
			
			descriptionViewRoman = (TextView)mainSettingsView.findViewById(R.id.upgrade_pro_monthly_description2);
			descriptionViewRoman.setTypeface(UITheme.getRomanFont(getActivity()));
			
			descriptionViewRoman = (TextView)mainSettingsView.findViewById(R.id.upgrade_pro_monthly_description3);
			descriptionViewRoman.setTypeface(UITheme.getRomanFont(getActivity()));
			
			descriptionViewRoman = (TextView)mainSettingsView.findViewById(R.id.upgrade_pro_monthly_description4);
			descriptionViewRoman.setTypeface(UITheme.getRomanFont(getActivity()));
			
			proMonthlyPurchase = (Button) mainSettingsView.findViewById(R.id.monthly_purchase);
			// Once either product is owned, the monthly button is disabled and shows the purchased
			// label instead of a price.
			if (proPurchased || proMonthlyPurchased) {
				proMonthlyPurchase.setText(getString(R.string.productPurchasedAlready));
				proMonthlyPurchase.setEnabled(false);
			} else {
				String price = PurchaseUtil.getMonthlyPrice(getActivity(),
						mInAppService);
				proMonthlyPurchase.setText(price);
			}
		}else{
			// Without the second plan, the whole monthly cell is removed from the layout, so its
			// labels and button are left unstyled.
			RelativeLayout monthlyContainer = (RelativeLayout) mainSettingsView.findViewById(R.id.upgrade_monthly_cell);
			monthlyContainer.setVisibility(View.GONE);
		}
		
		descriptionViewStrong = (TextView)mainSettingsView.findViewById(R.id.upgrade_pro_strong);
		descriptionViewStrong.setTypeface(UITheme.getMediumFont(getActivity()));
		
		descriptionViewLight = (TextView)mainSettingsView.findViewById(R.id.upgrade_pro_light);
		descriptionViewLight.setTypeface(UITheme.getLightFont(getActivity()));
		
		descriptionViewRoman = (TextView)mainSettingsView.findViewById(R.id.upgrade_pro_description);
		descriptionViewRoman.setTypeface(UITheme.getRomanFont(getActivity()));
		
		descriptionViewRoman = (TextView)mainSettingsView.findViewById(R.id.upgrade_pro_description2);
		descriptionViewRoman.setTypeface(UITheme.getRomanFont(getActivity()));
		
		descriptionViewRoman = (TextView)mainSettingsView.findViewById(R.id.upgrade_pro_description3);
		descriptionViewRoman.setTypeface(UITheme.getRomanFont(getActivity()));
		
		descriptionViewRoman = (TextView)mainSettingsView.findViewById(R.id.upgrade_pro_description4);
		descriptionViewRoman.setTypeface(UITheme.getRomanFont(getActivity()));
		
		proPurchase = (Button) mainSettingsView.findViewById(R.id.pro_purchase);
		
		
		//randomize Pro purchase button color and track the chosen color
		int rand = new Random().nextInt(2);
		// nextInt(2) yields 0 or 1; 0 switches to green, so each colour comes up about half the
		// time.
		buttonColor = "red";
		int buttonBackgroundId = R.drawable.red_button_states;
		if (rand == 0) {
			buttonColor = "green";
			buttonBackgroundId = R.drawable.green_button_states;
		}

		proPurchase.setBackgroundResource(buttonBackgroundId);
		
		String buttonText;
		if (proPurchased || proMonthlyPurchased) {
			buttonText = getString(R.string.productPurchasedAlready);
			proPurchase.setEnabled(false);
		} else {
			buttonText = PurchaseUtil.getProPrice(getActivity(), mInAppService);
		}
		proPurchase.setText(buttonText);
		// An event is sent each time the view is created, so recreating the screen records the
		// colour again, even for users who already own a product.
		Tracker.trackEventWithCategory(getActivity(), "pro button", buttonColor, null, 0L);
		return mainSettingsView;
	}
	
	@Override
	public void resetMainView() {
		// The view is null until onCreateView has run, so a reset before then does nothing.
		if (mainSettingsView != null) {
			mainSettingsView.removeAllViews();
		}
	}

	public IInAppBillingService getInAppService() {
		return mInAppService;
	}

	public void setInAppService(IInAppBillingService mInAppService) {
		this.mInAppService = mInAppService;
	}
	
	public String getButtonColor() {
		return buttonColor;
	}

	public void setButtonColor(String buttonColor) {
		this.buttonColor = buttonColor;
	}

}
