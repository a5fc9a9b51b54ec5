package com.sydator.fireworks;

import com.sydator.fireworksbase.AppSettings;

/**
 * Disables the rate-app prompt, then shows the not-licensed dialog through the activity's fragment manager.
 */
class NotLicencedDialogTask implements Runnable {
    final MainActivity activity;

    @Override
    public void run() {
        AppSettings.setRateAppEnabled(false);
        NotLicencedFragment frag = new NotLicencedFragment();
        frag.show(activity.getSupportFragmentManager(), "dialog");
    }

    NotLicencedDialogTask(MainActivity activity) {
        this.activity = activity;
    }

}
