/*
 * Sets up D-pad navigation for a dialog that is already showing. It finds the visible negative and
 * positive buttons, falling back to custom-layout ids, and chooses the EditText or else the
 * dialog's list as the main target. It links next-focus ids between these and installs key
 * listeners that move the list selection and jump between the target and the buttons. The list
 * index lives in a one-element array, shared by the key listener and the deferred first-focus
 * task.
 */
package com.calteto.xgoose.utils;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.calteto.xgoose.R;

public final class TvAlertFocus {
    private TvAlertFocus() {}

    public static void bind(AlertDialog dialog, EditText editText) {
        // Only a dialog that is showing is handled, since its buttons and list are looked up right
        // below.
        if (dialog == null || !dialog.isShowing()) return;

        View negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        View positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // A stock button that is missing or hidden is replaced by the custom-layout button with
        // the matching id. Any button still not visible is dropped to null, so later steps skip
        // it.
        if (negative == null || negative.getVisibility() != View.VISIBLE) {
            negative = dialog.findViewById(R.id.btn_negative);
        }
        if (positive == null || positive.getVisibility() != View.VISIBLE) {
            positive = dialog.findViewById(R.id.btn_positive);
        }
        if (negative == null || negative.getVisibility() != View.VISIBLE) {
            negative = null;
        }
        if (positive == null || positive.getVisibility() != View.VISIBLE) {
            positive = null;
        }

        ListView listView = dialog.getListView();
        // The EditText takes precedence. Without one, the dialog's list is the target, which is
        // null for dialogs that have no list.
        View mainTarget = editText != null ? editText : listView;

        if (negative != null) DpadFocusHelper.makeFocusable(negative);
        if (positive != null) DpadFocusHelper.makeFocusable(positive);
        // The list itself takes focus instead of its rows, and the selector drawn on top shows the
        // selected row.
        if (listView != null) {
            listView.setFocusable(true);
            listView.setFocusableInTouchMode(false);
            listView.setItemsCanFocus(false);
            listView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            listView.setSelector(R.drawable.tv_dialog_choice_selector);
            listView.setDrawSelectorOnTop(true);
        }
        if (editText != null) {
            DpadFocusHelper.makeFocusable(editText);
        }

        // Down from the target goes to the negative button. Right goes to the positive button if
        // there is one. Left and right between the buttons wrap around, and a lone negative button
        // points to itself.
        if (mainTarget != null && negative != null) {
            mainTarget.setNextFocusDownId(negative.getId());
            mainTarget.setNextFocusRightId(positive != null ? positive.getId() : negative.getId());
            negative.setNextFocusUpId(mainTarget.getId());
            negative.setNextFocusRightId(positive != null ? positive.getId() : negative.getId());
            negative.setNextFocusLeftId(positive != null ? positive.getId() : negative.getId());
            if (positive != null) {
                positive.setNextFocusUpId(mainTarget.getId());
                positive.setNextFocusLeftId(negative.getId());
                positive.setNextFocusRightId(negative.getId());
            }
        } else if (negative != null && positive != null) {
            negative.setNextFocusRightId(positive.getId());
            negative.setNextFocusLeftId(positive.getId());
            positive.setNextFocusRightId(negative.getId());
            positive.setNextFocusLeftId(negative.getId());
        }

        // getCheckedItemPosition gives -1 when nothing is checked, so the max starts the index at
        // 0.
        final int[] selectedIndex = {listView != null ? Math.max(0, listView.getCheckedItemPosition()) : 0};
        final View negativeButton = negative;
        final View positiveButton = positive;

        // Moves the list selection with D-pad up/down and hands focus to the buttons past the last item.
        View.OnKeyListener listKeyListener = (v, keyCode, event) -> {
            // Only key presses are handled. Releases are passed on, so each press moves one step.
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            if (listView != null && (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
                int count = listView.getCount();
                // At the last row, down leaves the list for the negative button. For example, with
                // count 3 and index 2, down moves focus to it. Other up and down presses are
                // clamped and always consumed, so up at row 0 stays at 0.
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && count > 0 && selectedIndex[0] >= count - 1 && negativeButton != null) {
                    return DpadFocusHelper.requestRemoteFocus(negativeButton);
                }
                if (count > 0) {
                    selectedIndex[0] = Math.max(0, Math.min(count - 1, selectedIndex[0] + (keyCode == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1)));
                    listView.setSelection(selectedIndex[0]);
                }
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && negativeButton != null) {
                return DpadFocusHelper.requestRemoteFocus(negativeButton);
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && negativeButton != null) {
                return DpadFocusHelper.requestRemoteFocus(negativeButton);
            }
            // Reached only when there is no negative button, so right then goes to the positive
            // button.
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && positiveButton != null) {
                return DpadFocusHelper.requestRemoteFocus(positiveButton);
            }
            return false;
        };

        if (mainTarget != null) {
            mainTarget.setOnKeyListener(listKeyListener);
        }

        if (negative != null) {
            negative.setOnKeyListener((v, keyCode, event) -> {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP && mainTarget != null) {
                    return DpadFocusHelper.requestRemoteFocus(mainTarget);
                }
                // Left and right both jump to the other button, and up returns to the main target.
                if ((keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) && positiveButton != null) {
                    return DpadFocusHelper.requestRemoteFocus(positiveButton);
                }
                return false;
            });
        }
        if (positive != null) {
            positive.setOnKeyListener((v, keyCode, event) -> {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP && mainTarget != null) {
                    return DpadFocusHelper.requestRemoteFocus(mainTarget);
                }
                if ((keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) && negativeButton != null) {
                    return DpadFocusHelper.requestRemoteFocus(negativeButton);
                }
                return false;
            });
        }

        // Initial focus goes to the main target, or else the first visible button.
        View firstFocus = mainTarget != null ? mainTarget : (negative != null ? negative : positive);
        if (firstFocus != null) {
            firstFocus.post(() -> {
                // Runs after the pending layout pass. It does nothing if the dialog has since been
                // dismissed or the view is in touch mode. It also reapplies the list selection in
                // case the list has reset it.
                if (!dialog.isShowing() || firstFocus.isInTouchMode()) return;
                if (!firstFocus.hasFocus()) {
                    DpadFocusHelper.requestRemoteFocus(firstFocus);
                }
                if (listView != null) {
                    listView.setSelection(selectedIndex[0]);
                }
            });
        }
    }
}
