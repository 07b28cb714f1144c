package com.valvilix.prodialer;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * A dialog with a title, a message and two buttons whose actions the caller sets.
 */
public class DialogYesNo extends Dialog {
    private final Button yesButton;
    private final Button noButton;

    public DialogYesNo(Context context, String title, String message, String yesText, String noText) {
        super(context);
        // Must come before setContentView: Android throws if a window feature is requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_yes_no);
        ((TextView) findViewById(R.id.dialog_title)).setText(title);
        ((TextView) findViewById(R.id.dialog_message)).setText(message);
        yesButton = (Button) findViewById(R.id.dialog_yes);
        yesButton.setText(yesText);
        noButton = (Button) findViewById(R.id.dialog_no);
        noButton.setText(noText);
    }

    /**
     * Replaces any earlier listener. The dialog stays open unless the listener dismisses it.
     */
    public void setYesClickListener(View.OnClickListener listener) {
        yesButton.setOnClickListener(listener);
    }

    public void setNoClickListener(View.OnClickListener listener) {
        noButton.setOnClickListener(listener);
    }
}
