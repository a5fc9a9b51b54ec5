/*
 * Builds a three-button rating prompt as an AlertDialog owned by a DialogFragment, with title,
 * message and icon from resources. Positive and negative both turn the rate-app setting off, while
 * the neutral choice only closes and leaves the setting as it was. Only the positive button leaves
 * the app, by opening a comment link read from a string resource.
 */
package com.sydator.fireworks;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.sydator.fireworksbase.AppSettings;

public class RatingDialogFragment extends DialogFragment {
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.rating_text)
        		.setTitle(getString(R.string.paid_free_activity))
               .setIcon(R.drawable.icon)
        	   .setCancelable(false)        
               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                   // The setting is cleared before startActivity, so it stays off even if opening
                   // the link fails.
                   public void onClick(DialogInterface dialog, int id) {
                	   dialog.dismiss();              	   
                       AppSettings.setRateAppEnabled(false);
                       // try and comment on the paid package.
                       String link = getString(R.string.paidCommentLink);
                       Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                       startActivity(intent);
                   }
               })
               .setNeutralButton(R.string.not_now, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   // The rate-app setting is left untouched here, unlike the other two
                	   // buttons.
                	   dialog.dismiss();
                   }
               })
               .setNegativeButton(R.string.never, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // The setting is cleared before dismissing, the reverse of the OK button's
                       // order; either way both run.
                       AppSettings.setRateAppEnabled(false);
                	   dialog.dismiss();
                   }
               });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
