/*
 * Shows the Christmas wallpaper offer as a title-less dialog fragment. The not-now button only
 * closes it. The continue button turns off the rate-app setting and opens the purchase link, read
 * from a string resource, in whatever app handles ACTION_VIEW.
 */
package com.sydator.fireworks;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.sydator.fireworksbase.AppSettings;

/**
 * Dialog offering the Christmas wallpaper. Both buttons call dismiss() first.
 */
public class ChristmasBuyFragment extends DialogFragment {
	  @Override
	  public View onCreateView(LayoutInflater inflater, ViewGroup container,
			    Bundle savedInstanceState) {
			        // Passing false for attachToRoot leaves it to DialogFragment to add the
			        // returned view to its dialog.
			        View layout = inflater.inflate(R.layout.christmas_app_buy_screen_layout, container, false);
			    
					Button button = (Button) layout.findViewById(R.id.btnCBNotNow);
					button.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							dismiss();
						}
					});
					button = (Button) layout.findViewById(R.id.btnCBuyContinue);
					button.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							dismiss();
							// The setting is cleared before startActivity, so it stays off even if
							// no app matches the intent and the call throws.
							AppSettings.setRateAppEnabled(false);
							String link = getString(R.string.buyChristmasWallpaperLink);
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
							startActivity(intent);
						}
					});					
					return layout;
	  }

	    @Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		    // setStyle only takes effect when called before the dialog is built, which is why it
		    // sits in onCreate.
		    setStyle(STYLE_NO_TITLE, 0);
		}	
}
