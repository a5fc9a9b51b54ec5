/*
 * Shows the not-licensed notice as a title-less dialog fragment whose layout is inflated and wired
 * in onCreateView. Unlike the task that shows it, this fragment changes no settings.
 */
package com.sydator.fireworks;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * Not-licensed notice. Its single close button only calls dismiss().
 */
public class NotLicencedFragment extends DialogFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Passing false for attachToRoot leaves it to DialogFragment to add the view to its
        // dialog.
        View layout = inflater.inflate(R.layout.application_not_licenced, container, false);

        Button button = (Button) layout.findViewById(R.id.btnClose);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
        return layout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The style set just after this call must be in place before onCreateDialog builds the
        // window.
        super.onCreate(savedInstanceState);
        // Theme 0 keeps the default dialog theme.
        setStyle(STYLE_NO_TITLE, 0);
    }
}
