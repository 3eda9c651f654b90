/*
 * Builds centered panel dialogs for confirm, single-choice and text-input prompts that work with
 * D-pad remotes. Each public method first calls create to inflate the shared layout. It then adds
 * buttons with addAction and links focus between views through next-focus ids and key listeners.
 * It registers the initial-focus hook with focusInitial, shows the dialog, and only then sizes its
 * window. Button and choice handlers go through PanelDialog.dismissThenRun, so the dialog is already
 * closed when any caller action runs, and initial focus and the hidden keyboard apply only in
 * television UI mode.
 */
package com.calteto.xgoose.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.button.MaterialButton;
import com.calteto.xgoose.R;
import com.calteto.xgoose.database.prefs.SharedPref;

import java.util.ArrayList;
import java.util.List;

public final class TvDialogPanel {

    /**
     * Never instantiated; every entry point is static.
     */
    private TvDialogPanel() {}

    /**
     * Shows a two-button prompt and returns the dialog already visible. Negative sits left of
     * positive because it is added to the row first. Either button dismisses and then runs its
     * Runnable, and a null Runnable only dismisses. Back or a touch outside cancels the dialog
     * without running either action.
     */
    public static Dialog showConfirm(Context context,
                                     String title,
                                     String message,
                                     String negativeText,
                                     String positiveText,
                                     Runnable negativeAction,
                                     Runnable positiveAction) {

        PanelDialog dialog = create(context, title, message);

        LinearLayout actions =
                dialog.findViewById(R.id.tv_dialog_actions);

        MaterialButton negative =
                addAction(context, actions, negativeText);
        negative.setId(R.id.tv_dialog_negative);

        MaterialButton positive =
                addAction(context, actions, positiveText);
        positive.setId(R.id.tv_dialog_positive);

        wireHorizontal(negative, positive);

        negative.setOnClickListener(
                v -> dialog.dismissThenRun(negativeAction));

        positive.setOnClickListener(
                v -> dialog.dismissThenRun(positiveAction));

        // Registered before show() because it hooks the show event; on a TV focus starts on the
        // negative button, so pressing select straight away runs negativeAction.
        focusInitial(dialog, negative);

        dialog.show();

        // Width is applied after show(), the same order every public method follows.
        sizeWindow(dialog, context);

        return dialog;
    }

    /**
     * Shows one radio button per entry in choices and checks the one whose index equals selected,
     * so an out-of-range selected checks nothing. Clicking a choice dismisses and then passes its
     * zero-based index to callback, which may be null. The cancel button only dismisses and never
     * reaches the callback.
     */
    public static Dialog showChoice(Context context,
                                    String title,
                                    String[] choices,
                                    int selected,
                                    String cancelText,
                                    ChoiceCallback callback) {

        PanelDialog dialog = create(context, title, null);

        LinearLayout content =
                dialog.findViewById(R.id.tv_dialog_content);

        LinearLayout actions =
                dialog.findViewById(R.id.tv_dialog_actions);

        // Kept so the key listeners, which run after the loop has finished, can reach neighbouring
        // radios by index.
        List<RadioButton> radios = new ArrayList<>();

        for (int index = 0; index < choices.length; index++) {

            RadioButton radio = new RadioButton(context);

            radio.setId(View.generateViewId());
            radio.setText(choices[index]);
            radio.setTextSize(16);

            // Looked up for each radio; if the font cannot be loaded, the radio keeps its default
            // typeface.
            Typeface typeface =
                    ResourcesCompat.getFont(
                            context,
                            R.font.custom_font
                    );

            if (typeface != null) {
                radio.setTypeface(typeface);
            }

            radio.setPadding(
                    dp(context, 8),
                    dp(context, 8),
                    dp(context, 8),
                    dp(context, 8)
            );

            radio.setButtonTintList(
                    ColorStateList.valueOf(resolveAccent(context))
            );

            // Only the matching index is checked, e.g. selected 1 with three choices checks the
            // middle radio.
            radio.setChecked(index == selected);
            // Focusable for the remote but not in touch mode, so a tap clicks at once instead of
            // first taking focus.
            radio.setFocusable(true);
            radio.setFocusableInTouchMode(false);

            content.addView(
                    radio,
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    )
            );

            radios.add(radio);

            // Final copy so each lambda captures its own index rather than the loop variable.
            final int choiceIndex = index;

            radio.setOnClickListener(
                    v -> dialog.dismissThenRun(() -> {
                        if (callback != null) {
                            callback.onSelected(choiceIndex);
                        }
                    })
            );

            // Vertical keys return the helper's result, so the key is consumed only when that is
            // true; DPAD_UP on the first choice returns false and falls to the next-focus ids set
            // after the loop.
            radio.setOnKeyListener((v, keyCode, event) -> {

                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }

                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {

                    // The last choice hands focus to the action row
                    if (choiceIndex == choices.length - 1) {

                        // By the time a key arrives the cancel button is the only child of
                        // actions, so child 0 is cancel.
                        return DpadFocusHelper
                                .requestRemoteFocus(
                                        actions.getChildAt(0)
                                );
                    }

                    return DpadFocusHelper
                            .requestRemoteFocus(
                                    radios.get(choiceIndex + 1)
                            );
                }

                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {

                    if (choiceIndex > 0) {

                        return DpadFocusHelper
                                .requestRemoteFocus(
                                        radios.get(choiceIndex - 1)
                                );
                    }
                }

                return false;
            });
        }

        MaterialButton cancel =
                addAction(context, actions, cancelText);
        cancel.setId(R.id.tv_dialog_cancel);

        // Plain dismiss, so no index is reported.
        cancel.setOnClickListener(v -> dialog.dismiss());

        // With an empty choices array none of this wiring happens and focus later targets cancel.
        if (!radios.isEmpty()) {

            for (int index = 0; index < radios.size(); index++) {

                radios.get(index).setNextFocusDownId(
                        index == radios.size() - 1
                                ? cancel.getId()
                                : radios.get(index + 1).getId()
                );

                // The first radio points up at itself, so DPAD_UP stays at the top of the list.
                radios.get(index).setNextFocusUpId(
                        (index == 0
                                ? radios.get(index)
                                : radios.get(index - 1)).getId()
                );
            }

            cancel.setNextFocusUpId(
                    radios.get(radios.size() - 1).getId()
            );

            // Only DPAD_UP is handled, sending focus to the last radio; other keys return false.
            cancel.setOnKeyListener((v, keyCode, event) -> {

                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_DPAD_UP) {

                    return DpadFocusHelper.requestRemoteFocus(
                            radios.get(radios.size() - 1)
                    );
                }

                return false;
            });
        }

        View initialTarget = cancel;

        if (!radios.isEmpty()) {

            // Clamps selected into the list, e.g. -1 gives 0 and 10 with three radios gives 2.
            int safeIndex = Math.max(
                    0,
                    Math.min(selected, radios.size() - 1)
            );

            initialTarget = radios.get(safeIndex);
        }

        focusInitial(dialog, initialTarget);

        dialog.show();

        sizeWindow(dialog, context);

        return dialog;
    }

    /**
     * Places the caller's EditText under the message, with negative and positive buttons below it.
     * The EditText must not already have a parent, or addView throws IllegalStateException.
     * Actions run after dismiss, as in showConfirm, and receive no text, so callers read it from
     * input.
     */
    public static Dialog showInput(Context context,
                                   String title,
                                   String message,
                                   EditText input,
                                   String negativeText,
                                   String positiveText,
                                   Runnable negativeAction,
                                   Runnable positiveAction) {

        PanelDialog dialog = create(context, title, message);

        LinearLayout content =
                dialog.findViewById(R.id.tv_dialog_content);

        LinearLayout actions =
                dialog.findViewById(R.id.tv_dialog_actions);

        content.addView(
                input,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                )
        );

        MaterialButton negative =
                addAction(context, actions, negativeText);
        negative.setId(R.id.tv_dialog_negative);

        MaterialButton positive =
                addAction(context, actions, positiveText);
        positive.setId(R.id.tv_dialog_positive);

        wireHorizontal(negative, positive);

        // Focus links work by id, so an input without one gets a generated id first.
        if (input.getId() == View.NO_ID) {
            input.setId(View.generateViewId());
        }

        input.setFocusable(true);
        input.setFocusableInTouchMode(true);

        // DPAD_DOWN from the field lands on negative, and both buttons lead back up to it.
        input.setNextFocusDownId(negative.getId());

        negative.setNextFocusUpId(input.getId());
        positive.setNextFocusUpId(input.getId());

        negative.setOnClickListener(
                v -> dialog.dismissThenRun(negativeAction));

        positive.setOnClickListener(
                v -> dialog.dismissThenRun(positiveAction));

        // The non-TV target goes unused, because focusInitial does nothing off a television.
        View initialTarget =
                isTelevision(context) ? input : negative;

        focusInitial(dialog, initialTarget);

        dialog.show();

        sizeWindow(dialog, context);

        // Keeps the soft keyboard hidden on TV even though the field starts focused.
        if (isTelevision(context)) {

            Window window = dialog.getWindow();

            if (window != null) {
                window.setSoftInputMode(
                        WindowManager.LayoutParams
                                .SOFT_INPUT_STATE_ALWAYS_HIDDEN
                );
            }
        }

        return dialog;
    }

    /**
     * Builds the dialog without showing it. FEATURE_NO_TITLE must be requested before
     * setContentView, so that call comes first.
     */
    private static PanelDialog create(Context context,
                                      String title,
                                      String message) {

        PanelDialog dialog = new PanelDialog(context);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View root =
                View.inflate(
                        context,
                        R.layout.dialog_tv_panel,
                        null
                );

        // The background follows the stored dark-theme preference, read each time a dialog is
        // built.
        root.setBackgroundResource(
                new SharedPref(context).getIsDarkTheme()
                        ? R.drawable.bg_dialog_dark
                        : R.drawable.bg_dialog_default
        );

        dialog.setContentView(root);

        TextView titleView =
                root.findViewById(R.id.tv_dialog_title);

        // A null title becomes an empty string, replacing any text from the layout.
        titleView.setText(
                title == null ? "" : title
        );

        Typeface typeface =
                ResourcesCompat.getFont(
                        context,
                        R.font.custom_font
                );

        if (typeface != null) {
            titleView.setTypeface(typeface);
        }

        TextView messageView =
                root.findViewById(R.id.tv_dialog_message);

        // A null, empty or whitespace-only message leaves the message view at its layout
        // visibility.
        if (message != null && !message.trim().isEmpty()) {

            messageView.setText(message);

            if (typeface != null) {
                messageView.setTypeface(typeface);
            }

            messageView.setVisibility(View.VISIBLE);
        }

        // Back and outside touches cancel the dialog, and that path runs no action or callback.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        Window window = dialog.getWindow();

        if (window != null) {

            // 0 turns off the window's open and close animations.
            window.setWindowAnimations(0);

            // A transparent window background means only the root's own drawable is visible.
            window.setBackgroundDrawable(
                    new ColorDrawable(
                            Color.TRANSPARENT
                    )
            );

            window.addFlags(
                    WindowManager
                            .LayoutParams
                            .FLAG_DIM_BEHIND
            );

            WindowManager.LayoutParams params =
                    window.getAttributes();

            // Dims the content behind the panel at 0.6 strength.
            params.dimAmount = 0.6f;

            window.setAttributes(params);

            window.setGravity(Gravity.CENTER);
        }

        return dialog;
    }

    /**
     * Creates a button and appends it to row. Width 0 with weight 1 shares the row equally, so two
     * buttons each get half of it less their 4 dp side margins.
     */
    private static MaterialButton addAction(Context context,
                                            LinearLayout row,
                                            String text) {

        MaterialButton button =
                new MaterialButton(
                        context,
                        null,
                        com.google.android.material.R.attr
                                .materialButtonStyle
                );

        button.setId(View.generateViewId());
        button.setText(text);

        Typeface typeface =
                ResourcesCompat.getFont(
                        context,
                        R.font.custom_font
                );

        if (typeface != null) {
            button.setTypeface(typeface);
        }

        // null drops any caps transformation from the style, so the text shows as given.
        button.setTransformationMethod(null);
        button.setTextColor(Color.WHITE);
        // setMinHeight applies to the text view and setMinimumHeight to the view, so both are set
        // to 48 dp.
        button.setMinHeight(dp(context, 48));
        button.setMinimumHeight(dp(context, 48));

        button.setFocusable(true);
        button.setFocusableInTouchMode(false);
        button.setClickable(true);

        DpadFocusHelper.makeFocusable(button);

        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1f
                );

        params.setMargins(dp(context, 4), 0,
                dp(context, 4), 0);

        row.addView(button, params);

        return button;
    }

    /**
     * Links the two buttons so left and right wrap between them in either direction. The listeners
     * move focus directly only for right on negative and left on positive. Other keys return false
     * and reach the next-focus ids, and a later setOnKeyListener on either button replaces these
     * listeners.
     */
    private static void wireHorizontal(MaterialButton negative,
                                       MaterialButton positive) {

        negative.setNextFocusRightId(positive.getId());
        negative.setNextFocusLeftId(positive.getId());

        positive.setNextFocusLeftId(negative.getId());
        positive.setNextFocusRightId(negative.getId());

        negative.setOnKeyListener((v, keyCode, event) ->
                event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                        && DpadFocusHelper.requestRemoteFocus(positive));

        positive.setOnKeyListener((v, keyCode, event) ->
                event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                        && DpadFocusHelper.requestRemoteFocus(negative));
    }

    /**
     * Requests focus only after the dialog is shown, via a runnable posted to its root. The
     * runnable checks that the dialog is still showing, since it may be dismissed before the
     * runnable runs, and skips non-TV devices. The layout must contain tv_dialog_root or nothing
     * is focused, and this replaces any show listener set earlier.
     */
    private static void focusInitial(Dialog dialog,
                                     View target) {

        dialog.setOnShowListener(shown -> {

            View dialogRoot =
                    dialog.findViewById(R.id.tv_dialog_root);

            if (dialogRoot == null
                    || target == null) {
                return;
            }

            dialogRoot.post(() -> {

                if (!dialog.isShowing()
                        || !isTelevision(
                        dialogRoot.getContext()
                )) {

                    return;
                }

                DpadFocusHelper.requestRemoteFocus(target);
            });
        });
    }

    /**
     * Sets the width to the screen width less 48 dp, capped at 560 dp, with height wrapping
     * content. At 1920 px and density 2 that is min(1824, 1120) = 1120 px, and at 720 px it is
     * min(624, 1120) = 624 px.
     */
    private static void sizeWindow(Dialog dialog,
                                   Context context) {

        Window window = dialog.getWindow();

        if (window == null) {
            return;
        }

        int screenWidth =
                context.getResources()
                        .getDisplayMetrics()
                        .widthPixels;

        int width =
                Math.min(
                        screenWidth - dp(context, 48),
                        dp(context, 560)
                );

        window.setLayout(
                width,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
    }

    /**
     * Reads the theme's colorAccent. A nonzero resourceId means the attribute points at a color
     * resource, which is loaded; otherwise data holds the color itself. If the theme lacks the
     * attribute, a fixed RGB value is returned.
     */
    private static int resolveAccent(Context context) {

        TypedValue typedValue =
                new TypedValue();

        if (context.getTheme().resolveAttribute(
                android.R.attr.colorAccent,
                typedValue,
                true
        )) {

            if (typedValue.resourceId != 0) {

                return context.getResources()
                        .getColor(
                                typedValue.resourceId
                        );
            }

            return typedValue.data;
        }

        return Color.rgb(253, 120, 62);
    }

    /**
     * Converts dp to pixels, rounding to the nearest integer, e.g. 48 at density 1.5 gives 72.
     */
    private static int dp(Context context, int value) {

        return Math.round(
                value *
                        context.getResources()
                                .getDisplayMetrics()
                                .density
        );
    }

    /**
     * Masks uiMode down to its type bits, so night-mode bits do not affect the check.
     */
    private static boolean isTelevision(Context context) {

        return (
                context.getResources()
                        .getConfiguration().uiMode
                        &
                        Configuration.UI_MODE_TYPE_MASK
        ) == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    private static final class PanelDialog extends Dialog {

        PanelDialog(Context context) {
            super(context);
        }

        /**
         * Dismisses first, so the action runs with this dialog already closed even if the action
         * opens another dialog or throws.
         */
        void dismissThenRun(Runnable action) {

            super.dismiss();

            if (action != null) {
                action.run();
            }
        }
    }

    /**
     * Receives the zero-based index of the clicked entry in choices.
     */
    public interface ChoiceCallback {
        void onSelected(int index);
    }
}
