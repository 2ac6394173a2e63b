/*
 * Runs a settings screen inside one activity. On first creation it adds the main settings fragment
 * to the content view. Each public handler that takes a View records a tracking event and then
 * acts: it opens the store page, puts the upgrade or help fragment on the back stack, builds a
 * share chooser, sends feedback or starts a purchase. The billing service is copied from the main
 * list activity in onCreate and handed to the upgrade fragment, the feedback call and the purchase
 * calls. goBack and resetTopBarButtons keep the top-bar buttons in step with the back stack. The
 * nested fragment inflates the main settings layout and ties its passcode switch to the app lock.
 */
package com.rentetra.android.loginbox;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;

import com.android.vending.billing.IInAppBillingService;
import com.rentetra.android.loginbox.ui.AbstractFragment;
import com.rentetra.android.loginbox.ui.OffsetTextView;
import com.rentetra.android.loginbox.util.AppStoreUtil;
import com.rentetra.android.loginbox.util.PurchaseUtil;
import com.rentetra.android.loginbox.util.Tracker;
import com.rentetra.android.loginbox.util.UITheme;
import com.rentetra.android.loginbox.util.Util;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

import java.util.ArrayList;
import java.util.List;

import org.wordpress.passcodelock.AppLockManager;
import org.wordpress.passcodelock.PasscodePreferencesActivity;

public class TapinPreferenceActivity extends BaseFragmentActivity{

    /**
     * Request code used when the settings fragment opens the passcode-creation screen.
     */
    private static final int REQ_CREATE_PATTERN = 1;
	
    /**
     * Read from the main list activity's static field in onCreate; setInAppService can replace it
     * later. The upgrade fragment, feedback and purchase calls all use this reference.
     */
    private IInAppBillingService mInAppService;
	
    /**
     * Both fragments are created once per activity instance, so every help visit shows the same
     * fragment object again.
     */
    protected Fragment mTapinPreferenceFragment = new TapinPreferenceFragment();
    protected Fragment mHelpPreferenceFragment = new HelpPreferenceFragment();
    
    /**
     * Shown by upgradeToPro and also read for its button colour by the purchase handlers, even if
     * it was never displayed.
     */
    private UpgradeFragment upgradeFragment = new UpgradeFragment();
    
    @Override
    public void onCreate( Bundle savedState ){
        super.onCreate( savedState );
        
        // Copied once here, so a later change to the static field is not seen unless
        // setInAppService is called.
        mInAppService = TapletMainListActivity.mInAppService;
        // The layout's own top bar, with the accept and back views that resetTopBarButtons
        // toggles, is used in place of the action bar.
        if( getActionBar() != null ) {
        	getActionBar().hide();
        }
        
        // A recreated activity gets its fragment back from savedState, so it is added only once.
        if( savedState == null ) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add( android.R.id.content, mTapinPreferenceFragment );
            // commitAllowingStateLoss lets the commit run even after state has been saved, at the
            // cost of the change possibly not being restored.
            ft.commitAllowingStateLoss();
        }
    }
    
    @Override
    protected void onPause(){
        super.onPause();
    }

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    }
    
    @Override
    protected void onResume(){
        super.onResume();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
    
    /**
     * The label is the view's numeric id plus " Button", so an id of 42 gives "42 Button"; the
     * event value is always 0.
     */
    static void trackClickOnSettings( Context context, View source, String action ){
        Tracker.trackEventWithCategory( context, "SettingsAction", source.getId() + " Button", action, 0 );
    }

    public void appRate( View v ){
        trackClickOnSettings( this, v, "appRate" );
        AppStoreUtil.goToMarket(this);
    }
    
    /**
     * Gives the upgrade fragment the billing service before showing it, then replaces the inner
     * container's content and pushes a back-stack entry so that goBack can pop it.
     */
    public void upgradeToPro( View v ) {
        trackClickOnSettings( this, v, "upgradeToPro" );
        upgradeFragment.setInAppService( mInAppService );

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // An exit animation of 0 means the outgoing fragment leaves without an animation.
        ft.setCustomAnimations( R.anim.bottom_to_full, 0 );
        ft.replace( R.id.pref_internal_main, upgradeFragment, "upgradeFragment" );
        ft.addToBackStack( null );
        ft.commitAllowingStateLoss();

        // Switches the top bar to sub-screen mode: accept hidden, back shown.
        resetTopBarButtons( false );
	}
    
    /**
     * Uses the same pattern as upgradeToPro, but the help fragment slides in from the right.
     */
    public void help( View view ){
        trackClickOnSettings( this, view, "help" );

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations( R.anim.right_to_left, 0 );
        ft.replace( R.id.pref_internal_main, mHelpPreferenceFragment, "helpFragment" );
        ft.addToBackStack( null );
        ft.commitAllowingStateLoss();

        resetTopBarButtons( false );
    }

    /**
     * true shows the accept view and hides back; false does the reverse. Both ids must be in the
     * current view hierarchy, because findViewById returns null otherwise and setVisibility would
     * throw.
     */
    void resetTopBarButtons( boolean mainMenu ){
        ImageView settingAccept = ( ( ImageView )findViewById( R.id.settings_menu_accept ) );
        settingAccept.setVisibility( mainMenu ? View.VISIBLE : View.GONE );

        View backMainButton = findViewById( R.id.backMainButton );
        backMainButton.setVisibility( mainMenu ? View.GONE : View.VISIBLE );
    }
    
    /**
     * The count is checked before popping. With exactly one entry, the pop returns to the main
     * settings, so the top bar is restored first. With two entries it stays in sub-screen mode.
     * With none, the default back handling runs.
     */
    public void goBack( View v ){
        trackClickOnSettings( this, v, "back" );
        FragmentManager fm = getSupportFragmentManager();
        if ( fm.getBackStackEntryCount() == 1 ) {
            resetTopBarButtons( true );
        }
        if ( fm.getBackStackEntryCount() > 0 ) {
            Log.i("PrefencesActivity", "popping backstack");
            // The immediate pop runs synchronously, so the fragment is already removed when this
            // method returns.
            fm.popBackStackImmediate();
        } else {
            Log.i("PrefencesActivity", "nothing on backstack, calling super");
            super.onBackPressed();
        }
    }
    
    /**
     * Builds a chooser around an email intent, then queries every activity that accepts a
     * plain-text send. A package whose name contains "android.email" becomes the email intent's
     * target. Twitter, Facebook, mms and Gmail packages each get their own labeled intent with
     * tailored extras. All other packages are skipped.
     */
    public void shareWith( View v ){
        trackClickOnSettings( this, v, "shareWith" );
        final Resources resources = getResources();

        final Intent emailIntent = new Intent();
        emailIntent.setAction(Intent.ACTION_SEND);
        // The body comes from an HTML string resource and is converted to styled text.
        emailIntent.putExtra( Intent.EXTRA_TEXT, Html.fromHtml( resources.getString( R.string.shareByEmailMessage ) ) );
        emailIntent.setType( "message/rfc822" );
       
        final PackageManager pm = getPackageManager();
        final Intent sendIntent = new Intent(Intent.ACTION_SEND);   
        sendIntent.setType("text/plain");       
        
        Intent openInChooser = Intent.createChooser( emailIntent, resources.getString( R.string.shareTitle ) );        
        
        List<ResolveInfo> resInfo = pm.queryIntentActivities( sendIntent, 0 );
        List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();        
        for( int i = 0; i < resInfo.size(); i++ ) {
            // Repackage each supported share target in a LabeledIntent
            ResolveInfo ri = resInfo.get(i);
            String packageName = ri.activityInfo.packageName;
            // Matching is by substring. If several packages match, the last one in query order
            // wins, because setPackage overwrites the earlier value.
            if( packageName.contains( "android.email" ) ) {
            	emailIntent.setPackage(packageName);
            } else if( packageName.contains("twitter") || packageName.contains("facebook") || packageName.contains("mms") || packageName.contains("android.gm") ) {
                Intent shareIntent = new Intent();
                ComponentName comp = new ComponentName( packageName, ri.activityInfo.name );
                shareIntent.setComponent(comp);
                shareIntent.setAction( Intent.ACTION_SEND );
                shareIntent.setType( "text/plain" );
                if( packageName.contains("twitter") ) {
                    Tracker.trackEventWithCategory( this, "Share", "twitter", "clickedButton", 0 );
                    shareIntent.putExtra( Intent.EXTRA_TITLE, resources.getString( R.string.ShareTwitterText ) );
                    shareIntent.putExtra( Intent.EXTRA_TEXT, Util.getAppLinkWithTrack( this, "twitter" ) );
                    
                    // Resets the component from the application's package name and the activity
                    // class, replacing the component set above.
                    ActivityInfo activity = ri.activityInfo;
                    ComponentName name=new ComponentName(activity.applicationInfo.packageName, activity.name);    
                    shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);    
                    shareIntent.setComponent(name);
    
                } else if( packageName.contains("facebook") ) {
                    Tracker.trackEventWithCategory( this, "Share", "facebook", "clickedButton", 0 );
                    shareIntent.putExtra( Intent.EXTRA_SUBJECT, resources.getString( R.string.shareOnFacebook ) );
                    shareIntent.putExtra(Intent.EXTRA_TEXT, resources.getString( R.string.ShareFacebookText1 ) );
                    shareIntent.putExtra( Intent.EXTRA_TITLE, R.string.app_name );
                    shareIntent.putExtra( Intent.EXTRA_TEXT, Util.getAppLinkWithTrack( this, "FB" ) );
                    shareIntent.putExtra( Intent.EXTRA_STREAM, R.drawable.ic_launcher );
                    ActivityInfo activity = ri.activityInfo;                    
                    ComponentName name=new ComponentName(activity.applicationInfo.packageName, activity.name);
                    shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);    
                    shareIntent.setComponent(name);
                } else if( packageName.contains("mms") ) {
                    Tracker.trackEventWithCategory( this, "Share", "mms", "clickedButton", 0 );
                    // mms targets get only the plain SMS text.
                    shareIntent.putExtra( Intent.EXTRA_TEXT, resources.getString( R.string.ShareSMSText ) );
                } else if( packageName.contains("android.gm") ) {
                    Tracker.trackEventWithCategory( this, "Share", "gmail", "clickedButton", 0 );
                    // For Gmail, the tracked link is used twice: once around the icon image and
                    // once around the "here" word.
                    String link = Util.getAppLinkWithTrack( this, "mail" );
                    shareIntent.putExtra( Intent.EXTRA_SUBJECT, resources.getString( R.string.emailLinkTitle ) );
                    String message = Util.replaceVarAllocation( resources.getString( R.string.shareByEmailMessage ) );
                    // Builds an img tag with a fixed height of 85 and no border, which is placed
                    // in the link cell of the table below.
                    String imageHTML = String.format("<img height=\"85\" border=\"0\" src=\"%s\" alt=\"Cover Art\">", "http://images.example/site/icon_rounded.png"); 
                    // The seven %s slots take, in order: the message, the link, the image tag, the
                    // before text, the link again, the "here" text and the after text.
                    shareIntent.putExtra( Intent.EXTRA_TEXT, Html.fromHtml( String.format( 
	                		"<div> \n" +
	                		"<p style=\"font:17px Helvetica,Arial,sans-serif\">%s</p> \n" + 
	                		"<table border=\"0\"> \n" + 
	                		"<tbody> \n" + 
	                		"<tr> \n" + 
	                		"<td style=\"padding-right:10px;vertical-align:bottom\"> \n" + 
	                		"<a target=\"_blank\" href=\"%s\">%s</a> \n" +
	                		"</td> \n" + 
	                		"<td style=\"vertical-align:bottom\"> \n" + 
	                		"<div style=\"font:bold 16px Helvetica,Arial,sans-serif\" >\n" +
                            "<span style=\"font-weight:bold;\">%s <a target=\"_blank\" href=\"%s\">%s</a> %s</span> \n" + 
	                		"</td> \n" + 
	                		"</tr> \n" + 
	                		"</tbody> \n" +
	                		"</table> \n" + 
	                		"</div>",
	                		message,                        
	                		link, imageHTML, resources.getString( R.string.beforeHere ), link, resources.getString( R.string.here ), resources.getString( R.string.afterHere ) ) ) );
                    // Replaces the text/plain type set above.
                    shareIntent.setType( "message/rfc822" );

                }
                // Uses the app's own label and icon, so the chooser shows this entry like that
                // app's normal entry.
                intentList.add( new LabeledIntent( shareIntent, packageName, ri.loadLabel(pm), ri.icon ) );
            }
        }

        LabeledIntent[] extraIntents = intentList.toArray( new LabeledIntent[ intentList.size() ] );
        
        // The chooser adds these intents to the targets it finds for the email intent. If no
        // package matched, the array is empty and only email handlers appear.
        openInChooser.putExtra( Intent.EXTRA_INITIAL_INTENTS, extraIntents );
        startActivity(openInChooser);          
    }
    
    public void contactUs( View v ) {
    	trackClickOnSettings( this, v, "contactUs" );
    	// Passes the billing service along with the feedback request.
    	Util.sendFeedback( this, mInAppService );
    }
    
    public IInAppBillingService getInAppService() {
		return mInAppService;
	}

	public void setInAppService(IInAppBillingService mInAppService) {
		this.mInAppService = mInAppService;
	}

	/**
	 * Inflates the main settings layout, applies fonts to its labels, and wires the accept button
	 * and the passcode switch.
	 */
	public static class TapinPreferenceFragment extends AbstractFragment implements View.OnClickListener {
		
		private ViewGroup mainSettingsView;
		
        @Override
        public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
            super.onCreateView( inflater, container, savedInstanceState );

            // Inflated without attaching to the container; the fragment manager attaches the
            // returned view. The reference is kept for resetMainView.
            mainSettingsView = ( ViewGroup ) inflater.inflate( R.layout.new_preferences, container, false );

            // The accept view lives in this fragment's layout, but the activity's
            // resetTopBarButtons finds it by the same id.
            ImageView menuAccept = ( ImageView )mainSettingsView.findViewById( R.id.settings_menu_accept );
            menuAccept.setOnClickListener( this );

            OffsetTextView cloudText = ( OffsetTextView ) mainSettingsView.findViewById( R.id.cloudText );
            cloudText.setTypeface( UITheme.getLightFont( getActivity() ) );

            OffsetTextView configurePassText = ( OffsetTextView ) mainSettingsView.findViewById( R.id.configurePassText );
            configurePassText.setTypeface( UITheme.getLightFont( getActivity() ) );

            Switch passCode = ( Switch ) mainSettingsView.findViewById( R.id.setting_passcode_switch );
            boolean locked = AppLockManager.getInstance().getCurrentAppLock().isPasswordLocked();
            // The initial state is set before the listener is attached, so setting it here does
            // not open the passcode screen or clear the password.
            passCode.setChecked( locked );
            passCode.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
                @Override 
                public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
                    // The action label is the string "true" or "false".
                    trackClickOnSettings( getActivity(), buttonView, "" + isChecked );
                    openPassCodeWindow( isChecked );
                }
            } );

            OffsetTextView securityPassFooterText = ( OffsetTextView ) mainSettingsView.findViewById( R.id.securityPassFooterText );
            securityPassFooterText.setTypeface( UITheme.getLightFont( getActivity() ) );

            OffsetTextView rateButton = ( OffsetTextView ) mainSettingsView.findViewById( R.id.settingsRateButton );
            rateButton.setTypeface( UITheme.getMediumFont( getActivity() ) );
            
            OffsetTextView settingsRateButtonHighlighted = ( OffsetTextView ) mainSettingsView.findViewById( R.id.settingsRateButtonHighlighted );
            
            OffsetTextView shareWith = ( OffsetTextView ) mainSettingsView.findViewById( R.id.shareWith );
            shareWith.setTypeface( UITheme.getLightFont( getActivity() ) );

            OffsetTextView helpSettings = ( OffsetTextView ) mainSettingsView.findViewById( R.id.help_settings );
            helpSettings.setTypeface( UITheme.getLightFont( getActivity() ) );
            
            OffsetTextView upgrateToPro = ( OffsetTextView ) mainSettingsView.findViewById( R.id.upgrateToPro );
            upgrateToPro.setTypeface( UITheme.getMediumFont( getActivity() ) );
            
            Button contactUsButton =  ( Button ) mainSettingsView.findViewById( R.id.contactUsButton );
            contactUsButton.setTypeface( UITheme.getLightFont( getActivity() ) );

            return mainSettingsView;
        }
        
        /**
         * FLAG_ACTIVITY_CLEAR_TOP brings an existing main list activity to the front and finishes
         * the activities above it in the task.
         */
        public void goToMainActivity(){
        	Intent intent = new Intent(  ( TapinPreferenceActivity )getActivity(), TapletMainListActivity.class );
      	    intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );    	   
      	    startActivity(intent);
        }
        
        /**
         * Turning the switch on opens the passcode preferences screen with the create-pattern
         * action. Turning it off clears the password immediately, with no confirmation step.
         */
        final void openPassCodeWindow( boolean checked ){
            if( checked ){
            	Intent intent = new Intent( LockPatternActivity.ACTION_CREATE_PATTERN, null, getActivity(), PasscodePreferencesActivity.class );
				startActivityForResult( intent, REQ_CREATE_PATTERN );
            }else{
            	AppLockManager.getInstance().getCurrentAppLock().setPassword( null );
            }
        }

        @Override 
        public void onClick( View v ) {
            if( v.getId() == R.id.settings_menu_accept ) {
                goToMainActivity();
            }
        }

        /**
         * Empties the inflated layout of its child views; does nothing before onCreateView has
         * run.
         */
        @Override
        public void resetMainView() {
            if( mainSettingsView != null ) {
                mainSettingsView.removeAllViews();
            }              
        } 
    }

	@Override
	protected void onStopAppImpl() {
		lockPassScreen();
		finish();
	}

	public void proPurchase(View v) {
		// The upgrade fragment's button colour is passed to the purchase helper, as it is in
		// purchaseMonthly.
		PurchaseUtil.proPurchase(this, mInAppService, upgradeFragment.getButtonColor());
	}
	
	public void purchaseMonthly( View v ) {
		PurchaseUtil.purchaseMonthly(this, mInAppService, upgradeFragment.getButtonColor());
	}
	
	
}
