package com.sydator.fireworks;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the copyright line and the build identifier that PrefsActivity hands it.
 */
public class AboutActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setPadding(16, 16, 16, 16);
        text.setText(getString(R.string.app_copyright) + "\n" + getIntent().getStringExtra("buildIdentifier"));
        setContentView(text);
    }
}
