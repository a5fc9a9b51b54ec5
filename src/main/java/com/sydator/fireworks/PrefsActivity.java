/*
 * Hosts the settings screen, backed by a named preference file, and wires click handlers for the
 * glow dialog, two external links, the about screen and the privacy policy. Dialogs use the legacy
 * showDialog/onCreateDialog path: id 0 is the glow slider, which reads and writes glowIntensityKey
 * with a default of 110, and id 2 is a buy-app prompt. On destroy, ensureDefaultScene keeps at
 * least one userScene flag on. The change-listener and the start, resume and stop overrides add
 * nothing beyond the superclass.
 */
package com.sydator.fireworks;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;

import com.sydator.fireworksbase.AppSettings;

public class PrefsActivity extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Built once in onCreate with the buildIdentifier extra, then reused on every click.
     */
    Intent aboutIntent;
    /**
     * Targets WebViewActivity and carries the same buildIdentifier extra as aboutIntent.
     */
    Intent privacyIntent;

    // Ensure at least one scene is enabled. If none are, enable the last scene.
    void ensureDefaultScene() {
        SharedPreferences prefs = this.getPreferenceManager().getSharedPreferences();
        boolean anyScenes = false;

        SharedPreferences.Editor edit = prefs.edit();

        // Only indexes 0 through 6 are checked, and the OR accumulates, so a single true flag is
        // enough. Example: if userScene0 to userScene6 are all false or absent, anyScenes stays
        // false and scene 6 is switched on.
        for (int i = 0; i < 7; i++) {
            String key = "userScene" + i;
            anyScenes |= prefs.getBoolean(key, false);
        }
        if (!anyScenes) {
            AppSettings.putUserScene(edit, 6, true);
        }
        // commit() writes synchronously. It also runs when nothing was put, in which case the
        // editor holds no changes.
        edit.commit();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must run before addPreferencesFromResource, so the inflated preferences read and
        // write this file rather than the default one.
        getPreferenceManager().setSharedPreferencesName("jetblk0002");

        addPreferencesFromResource(R.xml.main_preferences);


        // Each key looked up here must exist in main_preferences; findPreference returns null
        // otherwise, and the next call would throw.
        Preference glowPreference = findPreference("glowIntensityPref");
        glowPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Id 0 selects the glow case in onCreateDialog. The activity builds that dialog on
                // the first request and reuses it for later shows.
                showDialog(0);
                return true;
            }
        });

        Preference playStorePref = findPreference("playStoreLink1");
        playStorePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.example.xmastreewallpaperpaid&referrer=utm_source%3Dfireworks"));
                startActivity(intent);
                return true;
            }
        });

        Preference followFacebookPref = findPreference("followFacebookPref");
        followFacebookPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                String link = "http://www.facebook.com/examplepage";
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(link));
                startActivity(intent);
                return true;
            }
        });

        aboutIntent = new Intent(this, AboutActivity.class);
        // An empty string is used when buildIDKey was never stored. The value is read only once
        // here, so later changes don't reach either intent.
        String buildID = getPreferenceManager().getSharedPreferences().getString("buildIDKey", "");
        aboutIntent.putExtra("buildIdentifier", buildID);
        Preference aboutPref = findPreference("aboutPref");
        aboutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                startActivity(aboutIntent);
                return true;
            }
        });

        Preference privacyPref = findPreference("privacyPolicyPref");
        privacyIntent = new Intent(this, WebViewActivity.class);
        privacyIntent.putExtra("buildIdentifier", buildID);
        privacyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                startActivity(privacyIntent);
                return true;
            }
        });

    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        LayoutInflater inflater = LayoutInflater.from(this);

        switch (id) {
            case 0: { // glow dialog
                // With a non-null root, this two-argument inflate attaches the view to it; if
                // findViewById finds nothing, the view comes back unattached.
                final View layout = inflater.inflate(R.layout.glow_dialog, (ViewGroup) findViewById(R.id.layout_root));

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(layout);

                final AlertDialog alertDialog = builder.create();
                // Resetting the view with zero spacing removes the padding AlertDialog would
                // otherwise put around the custom layout.
                alertDialog.setView(layout, 0, 0, 0, 0);

                Button button = (Button) layout.findViewById(R.id.btnClose);
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });

                button = (Button) layout.findViewById(R.id.btnDefault);
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        SeekBar bar = (SeekBar) alertDialog.findViewById(R.id.intensityBar);
                        // 110 matches the fallback read in onShow. This only moves the slider and
                        // saves nothing until OK is pressed.
                        bar.setProgress(110);
                    }
                });


                button = (Button) layout.findViewById(R.id.btnOk);
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        SeekBar bar = (SeekBar) alertDialog.findViewById(R.id.intensityBar);
                        // Only OK stores the slider value; Close discards any movement.
                        getPreferenceManager().getSharedPreferences().edit().putInt("glowIntensityKey", bar.getProgress()).commit();
                        alertDialog.dismiss();
                    }
                });
                // Because the dialog object is reused, the slider is reloaded from preferences on
                // each show, so a value discarded by Close doesn't linger.
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(final DialogInterface dialog) {
                        int intensity = getPreferenceManager().getSharedPreferences().getInt("glowIntensityKey", 110);

                        SeekBar bar = (SeekBar) alertDialog.findViewById(R.id.intensityBar);
                        bar.setProgress(intensity);
                    }
                });

                return alertDialog;
            }
            // Unlike case 0, this dialog keeps AlertDialog's default spacing around the custom
            // layout.
            case 2: {
                final View layout = inflater.inflate(R.layout.fireworks_app_buy_screen_layout,
                        (ViewGroup) findViewById(R.id.layout_root));

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setView(layout);

                final AlertDialog alertDialog = builder.create();

                Button button = (Button) layout.findViewById(R.id.btnCBNotNow);
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
                button = (Button) layout.findViewById(R.id.btnCBuyContinue);
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Here the link is started before dismiss(), the reverse of the order in
                        // ChristmasBuyFragment.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                                .parse(getString(R.string.buyFireworkAppLink)));
                        startActivity(intent);
                        alertDialog.dismiss();
                    }
                });

                return alertDialog;
            }
        }
        // Any id other than 0 or 2 yields null, which the legacy showDialog path rejects with an
        // exception.
        return null;
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // This runs on every destroy, including configuration changes, so the stored scenes have
        // one enabled whenever the screen goes away.
        ensureDefaultScene();
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
    }
}
