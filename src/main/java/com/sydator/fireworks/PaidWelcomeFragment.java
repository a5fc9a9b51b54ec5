/*
 * Presents the paid-build welcome as a title-less dialog fragment. Its layout is inflated once in
 * onCreateView, and both buttons are wired there. The wallpaper intent comes from
 * App.createWallpaperIntent rather than being built here.
 */
package com.sydator.fireworks;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.sydator.fireworksbase.App;

/**
 * Paid-build welcome dialog. Close only calls dismiss(), while the wallpaper button also starts the
 * wallpaper intent.
 */
public class PaidWelcomeFragment extends DialogFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.welcome_layout_paid,
				container, false);
					
	        Button button = (Button)layout.findViewById(R.id.btnClose);
	        button.setOnClickListener(new View.OnClickListener() { 
	        	public void onClick(View v) { 
	        		dismiss();
	        		} 
	        	});
	        // The same local is reused for the second button. Each listener is bound before the
	        // reassignment, so the first button keeps its own handler.
	        button = (Button)layout.findViewById(R.id.btnWallpaper);
	        button.setOnClickListener(new View.OnClickListener() { 
	        	public void onClick(View v) { 
	        		dismiss();
	        		// dismiss() runs first, so the dialog is already closing when the wallpaper
	        		// screen starts. If no activity matches the intent, startActivity throws.
	        		startActivity(App.createWallpaperIntent());
	        		} 
	        	});	
		return layout;
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // Theme 0 keeps the default dialog theme.
	    setStyle(STYLE_NO_TITLE, 0);
	}	
}
