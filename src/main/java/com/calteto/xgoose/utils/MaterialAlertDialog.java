/*
 * Builds and shows a Material alert dialog from a custom layout with two buttons whose text colour
 * follows the stored dark-theme flag. Callers set the title, message, cancelable flag and
 * listeners on the Builder, then call build(), which runs showDialog to create and show
 * the dialog at once. The title, message and cancelable values are read only at that moment, so
 * setters called after build() have no effect on them. The listener fields are read only when a
 * button is clicked, so a listener set after build() is still used.
 */
package com.calteto.xgoose.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.calteto.xgoose.R;
import com.calteto.xgoose.database.prefs.SharedPref;

import java.util.Objects;

public class MaterialAlertDialog {
    /**
     * Holds the dialog settings as public mutable fields; every setter returns this so calls can
     * be chained before build().
     */
    public static class Builder {
        public Context context;
        public String title = "";
        public String message = "";
        public TextView textView;
        public boolean cancelable;
        public int textSize = 16;
        /**
         * Assigned only inside showDialog, so it stays null until build() has run.
         */
        public AlertDialog alertDialog;
        public OnPositiveButtonListener onPositiveButtonListener;
        public OnNegativeButtonListener onNegativeButtonListener;

        public Builder(Context context) {
            this.context = context;
            textView = new TextView(context);
        }

        public Builder build() {
            showDialog();
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setTextSize(int textSize) {
            this.textSize = textSize;
            return this;
        }

        public Builder setOnPositiveButtonListener(OnPositiveButtonListener onPositiveButtonListener) {
            this.onPositiveButtonListener = onPositiveButtonListener;
            return this;
        }

        public Builder setOnNegativeButtonListener(OnNegativeButtonListener onNegativeButtonListener) {
            this.onNegativeButtonListener = onNegativeButtonListener;
            return this;
        }

        /**
         * Creates and shows a new dialog on every call, so calling build() twice shows two
         * dialogs.
         */
        public void showDialog() {
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_custom, null);
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
            builder.setView(view);
            builder.setTitle(title);
            builder.setMessage(message);
            // Applied before create() so the built dialog picks up the flag; the field defaults to
            // false when setCancelable is never called.
            builder.setCancelable(cancelable);

            alertDialog = builder.create();

            LinearLayout lyt_button = view.findViewById(R.id.lyt_button);

            Button btn_positive = view.findViewById(R.id.btn_positive);
            Button btn_negative = view.findViewById(R.id.btn_negative);

            DpadFocusHelper.makeFocusable(btn_positive);
            DpadFocusHelper.makeFocusable(btn_negative);

            // The click runs through Tools.postDelayed with 250 ms, so the listener fires and the
            // dialog closes after that delay rather than on the tap itself; the listener always
            // runs before dismiss(). A button without a listener only dismisses.
            btn_positive.setOnClickListener(v -> Tools.postDelayed(() -> {
                if (onPositiveButtonListener != null) onPositiveButtonListener.onPositive();
                alertDialog.dismiss();
            }, 250));

            btn_negative.setOnClickListener(v -> Tools.postDelayed(() -> {
                if (onNegativeButtonListener != null) onNegativeButtonListener.onNegative();
                alertDialog.dismiss();
            }, 250));

            // White button text when the stored dark-theme flag is set, otherwise the light
            // primary colour.
            SharedPref sharedPref = new SharedPref(context);
            if (sharedPref.getIsDarkTheme()) {
                btn_positive.setTextColor(ContextCompat.getColor(context, R.color.color_white));
                btn_negative.setTextColor(ContextCompat.getColor(context, R.color.color_white));
            } else {
                btn_positive.setTextColor(ContextCompat.getColor(context, R.color.color_light_primary));
                btn_negative.setTextColor(ContextCompat.getColor(context, R.color.color_light_primary));
            }

            // Right gravity together with the forced left-to-right decor view keeps the buttons on
            // the right-hand side even under a right-to-left locale.
            lyt_button.setGravity(Gravity.RIGHT);

            // getWindow() is checked with requireNonNull, so a dialog without a window throws
            // NullPointerException here before it is shown.
            Objects.requireNonNull(alertDialog.getWindow()).getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            alertDialog.show();
            // Called after show(), once the dialog is on screen.
            TvAlertFocus.bind(alertDialog, null);
        }
    }
}
