/*
 * Information screen that wires three buttons to outside intents: an e-mail chooser for
 * contacting, the store page of this package for rating, and a store search for related apps.
 * onCreate finds the buttons before setupButtons attaches their listeners. The action bar's up
 * arrow only finishes the activity. onStart and onStop report the screen to EasyTracker analytics.
 */
package com.landania.android.univelo.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.landania.android.univelo.nancy.R;

/**
 * Infos activity, presenting mainly 3 buttons (contact, rate app and family apps)
 *
 */
public class InfosActivity extends SherlockFragmentActivity {
	
	private Button contactButton;
	private Button rateButton;
	private Button familyButton;
	
	/**
	 * Set button actions
	 * - Contact, sending an e-mail
	 * - Rate the app, redirecting to the store
	 * - Display the family apps
	 * 
	 */
	private void setupButtons() {
		// Builds a mailto URI whose subject, made from the app name, is URI-encoded so spaces and
		// symbols do not break it; the chooser lets the user pick an e-mail app.
		contactButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		        Intent intent = new Intent(android.content.Intent.ACTION_SENDTO);
		        
		        // Any failure while building the URI or launching the chooser is logged and the
		        // click is ignored.
		        try {
			        String uriText = "mailto:" + Uri.parse("contact@mail.example") + "?subject=" + 
			        		Uri.encode(getString(R.string.contact_email_subject, getString(R.string.app_name)));
			        intent.setData(Uri.parse(uriText));
			        startActivity(Intent.createChooser(intent, getString(R.string.infos_contact_dialog)));
				} catch (Exception e) {
					Log.e(getClass().getName(), "Cannot launch ACTION_SEND intent", e);
				}
			}
		});
			
		rateButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The market scheme with this package name opens this app's own store page.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Log.e(getClass().getName(), "Cannot launch store details intent", e);
				}
			}
		});
		
		familyButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Searches the store for the package prefix shared by the related apps.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=com.landania.android.univelo"));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Log.e(getClass().getName(), "Cannot launch store search intent", e);
				}
			}
		});
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.infos_activity);
        
        contactButton = (Button) findViewById(R.id.infos_contact_button);
        rateButton = (Button) findViewById(R.id.infos_rate_button);
        familyButton = (Button) findViewById(R.id.infos_univelo_family_button);
               
        getSupportActionBar().setTitle(R.string.infos_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // Must run after the findViewById lookups above, or the button fields would still be null.
        setupButtons();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		// Only the home item is handled; with no default case, any other item returns false.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				handled = true;
				break;						
		}
		return handled;
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		EasyTracker.getInstance().activityStop(this);
		super.onStop();
	}
}
