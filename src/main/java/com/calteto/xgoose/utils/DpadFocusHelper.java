/*
 * Makes views reachable and visible under D-pad or remote-key navigation. prepareFocusableTree
 * walks a view tree and hands interactive views to makeFocusable, which makes them focusable
 * outside touch mode and installs a focus listener that draws an accent-colored rounded outline
 * over the focused view. The two weak maps hold that outline and its layout listener per view, so
 * both can be removed on focus loss and are let go when the view is collected. prepareDialog and
 * focusFirst place the first focus; requestRemoteFocus moves it on demand.
 */
package com.calteto.xgoose.utils;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import java.util.WeakHashMap;

public final class DpadFocusHelper {

    /** Callback interface for focus change events on the dpad remote. */
    public interface FocusChangeCallback {
        void onFocusChanged(View view, boolean hasFocus);
    }

    private DpadFocusHelper() {
    }

    /**
     * Outline drawable currently in each focused view's overlay; weak keys so views are not kept
     * alive by this map.
     */
    private static final WeakHashMap<View, Drawable> FOCUS_OVERLAYS = new WeakHashMap<>();
    /**
     * Layout listener that resizes each outline, kept so it can be removed along with the outline.
     */
    private static final WeakHashMap<View, View.OnLayoutChangeListener> OVERLAY_LAYOUT_LISTENERS = new WeakHashMap<>();

    /**
     * Recurses into children first, then makes the view itself focusable if it is clickable,
     * long-clickable or an input-style widget, so a clickable container becomes focusable as well
     * as its children. FOCUS_AFTER_DESCENDANTS lets a group take focus only when none of its
     * descendants does.
     */
    public static void prepareFocusableTree(View view) {

        if (view == null) {
            return;
        }

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            group.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            for (int i = 0; i < group.getChildCount(); i++) {
                prepareFocusableTree(group.getChildAt(i));
            }
        }

        boolean interactiveView = view.isClickable()
                || view.isLongClickable()
                || view instanceof Button
                || view instanceof EditText
                || view instanceof CompoundButton
                || view instanceof SeekBar
                || view instanceof AdapterView;

        if (interactiveView) {
            makeFocusable(view);
        }
    }

    /**
     * Depth-first search in child order over visible, enabled views, stopping as soon as a child
     * or the group holds focus; if none took it, the root itself is asked when focusable. A hidden
     * or disabled root is skipped entirely.
     */
    public static void focusFirst(View root) {

        if (root == null || root.getVisibility() != View.VISIBLE || !root.isEnabled()) {
            return;
        }

        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child.getVisibility() != View.VISIBLE || !child.isEnabled()) {
                    continue;
                }

                focusFirst(child);
                if (child.hasFocus() || group.hasFocus()) {
                    return;
                }
            }
        }

        if (root.isFocusable()) {
            root.requestFocus();
        }
    }

    public static void prepareDialog(Dialog dialog) {

        if (dialog == null || dialog.getWindow() == null) {
            return;
        }

        // The decor view is prepared now and again in the posted pass below, which runs after the
        // dialog has built its content and buttons.
        final View root = dialog.getWindow().getDecorView();
        prepareFocusableTree(root);

        root.post(() -> {
            if (dialog instanceof AlertDialog) {
                AlertDialog alertDialog = (AlertDialog) dialog;
                View positive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                View negative = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                View neutral = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                if (positive != null && positive.getVisibility() == View.VISIBLE) {
                    makeFocusable(positive);
                }
                if (negative != null && negative.getVisibility() == View.VISIBLE) {
                    makeFocusable(negative);
                }
                if (neutral != null && neutral.getVisibility() == View.VISIBLE) {
                    makeFocusable(neutral);
                }
            }

            prepareFocusableTree(root);

            // Focus is placed only when nothing in the dialog has it yet, so focus set by the
            // caller is kept.
            View current = root.findFocus();
            if (current == null) {
                focusFirst(root);
            }
        });
    }

    /**
     * Walks up the view's parents and returns true once group is found among them.
     */
    public static boolean isDescendantOf(View view, ViewGroup group) {

        if (view == null || group == null) {
            return false;
        }

        View current = view;
        while (current.getParent() instanceof View) {
            if (current.getParent() == group) {
                return true;
            }
            current = (View) current.getParent();
        }

        // When the walk reaches a view with no View parent, the result is whether that topmost
        // view is group.
        return current == group;
    }

    /**
     * Returns true only when the view ends up focused; hidden, disabled, unfocusable or fully
     * transparent views are refused.
     */
    public static boolean requestRemoteFocus(View view) {

        if (view == null
                || !view.isShown()
                || !view.isEnabled()
                || !view.isFocusable()
                || view.getAlpha() <= 0f) {
            return false;
        }

        if (!view.isFocused()) {
            // In touch mode plain requestFocus fails for views not focusable in touch mode, as
            // makeFocusable leaves them; requestFocusFromTouch leaves touch mode first.
            if (view.isInTouchMode()) {
                view.requestFocusFromTouch();
            } else {
                view.requestFocus();
            }
        }

        return view.isFocused();
    }

    public static void makeFocusable(View view) {
        makeFocusable(view, null);
    }

    /**
     * Replaces any focus listener already on the view. The callback, if given, runs after the
     * outline is updated, on both gain and loss.
     */
    public static void makeFocusable(View view, FocusChangeCallback callback) {

        if (view == null) {
            return;
        }

        view.setFocusable(true);
        // Not focusable in touch mode, so a tap leaves no outline; only key navigation shows it.
        view.setFocusableInTouchMode(false);
        view.setClickable(true);

        view.setOnFocusChangeListener((v, hasFocus) -> {
            v.setSelected(hasFocus);
            v.setActivated(hasFocus);

            if (hasFocus) {
                // The outline is built only when none is present, so a repeated focus gain adds no
                // second one.
                if (!FOCUS_OVERLAYS.containsKey(v)) {
                    TypedValue out = new TypedValue();
                    // Fallback accent, replaced by the theme's colorAccent when that resolves to a
                    // resource or a color value.
                    int accent = Color.rgb(0xFF, 0x84, 0x37);
                    if (v.getContext().getTheme().resolveAttribute(android.R.attr.colorAccent, out, true)) {
                        if (out.resourceId != 0) {
                            try {
                                // Reading the color resource may throw; then the raw attribute
                                // data is used if it holds a color.
                                accent = v.getResources().getColor(out.resourceId);
                            } catch (Exception ignored) {
                                if (out.type >= TypedValue.TYPE_FIRST_COLOR_INT
                                        && out.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                                    accent = out.data;
                                }
                            }
                        } else if (out.type >= TypedValue.TYPE_FIRST_COLOR_INT
                                && out.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                            accent = out.data;
                        }
                    }

                    float density = v.getResources().getDisplayMetrics().density;
                    GradientDrawable overlay = new GradientDrawable();
                    overlay.setColor(Color.argb(0x1C, Color.red(accent), Color.green(accent), Color.blue(accent)));
                    overlay.setCornerRadius(8f * density);
                    // Stroke is 2 dp in whole pixels and at least 1 px; at density 2.75, 2 × 2.75
                    // + 0.5 = 6.0 truncates to 6 px. Bounds are inset by 1 px on each side.
                    overlay.setStroke(Math.max(1, (int) (2f * density + 0.5f)), accent);
                    overlay.setBounds(1, 1, Math.max(1, v.getWidth() - 1), Math.max(1, v.getHeight() - 1));
                    v.getOverlay().add(overlay);
                    FOCUS_OVERLAYS.put(v, overlay);

                    // Keeps the outline matched to the view's size when it is laid out again while
                    // focused.
                    View.OnLayoutChangeListener layoutListener = (layoutView, left, top, right, bottom, oldLeft,
                            oldTop, oldRight, oldBottom) -> {
                        Drawable highlight = FOCUS_OVERLAYS.get(layoutView);
                        if (highlight != null) {
                            highlight.setBounds(1, 1, Math.max(1, layoutView.getWidth() - 1),
                                    Math.max(1, layoutView.getHeight() - 1));
                        }
                    };
                    OVERLAY_LAYOUT_LISTENERS.put(v, layoutListener);
                    v.addOnLayoutChangeListener(layoutListener);
                }
            } else {
                // On focus loss both the outline and its layout listener are removed.
                Drawable overlay = FOCUS_OVERLAYS.remove(v);
                if (overlay != null) {
                    v.getOverlay().remove(overlay);
                }

                View.OnLayoutChangeListener layoutListener = OVERLAY_LAYOUT_LISTENERS.remove(v);
                if (layoutListener != null) {
                    v.removeOnLayoutChangeListener(layoutListener);
                }
            }

            if (callback != null) {
                callback.onFocusChanged(v, hasFocus);
            }
        });

        // A view already focused when wired gets no focus-gain event, so the listener is run
        // directly to draw its outline; this is skipped when a callback is given.
        if (view.isFocused() && callback == null && !FOCUS_OVERLAYS.containsKey(view)) {
            view.getOnFocusChangeListener().onFocusChange(view, true);
        }
    }
}
