/*
 * Drives D-pad focus across a player screen with a header row (collapse, quality, menu), a control
 * row (timer, previous, play, next, like) and a seek view. The constructor stores the rows as
 * fixed-order arrays and makes every view focusable. move is then called with the focused view and
 * a key code and returns the focus result. Left and right roam within a row without wrapping, up
 * and down jump between rows by position, and any view outside these sets is pulled into the
 * header or controls by enter.
 */
package com.calteto.xgoose.utils;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

public final class TvPlayerFocus {

    /**
     * Order matters, because move addresses header slots 0 to 2 directly.
     */
    private final View[] header;

    private final View[] controls;

    private final View seek;

    public TvPlayerFocus(View collapse,
                         ViewGroup quality,
                         View menu,
                         View timer,
                         View previous,
                         View play,
                         View next,
                         View like,
                         View seek) {

        header = new View[]{
                collapse,
                quality,
                menu
        };

        // Slots 0 to 4 are hard-wired into move's row-to-row mapping.
        controls = new View[]{
                timer,
                previous,
                play,
                next,
                like
        };

        this.seek = seek;

        // The quality group takes focus as one view rather than through its children, matching the
        // identity checks in owns.
        if (quality != null) {
            quality.setDescendantFocusability(
                    ViewGroup.FOCUS_BLOCK_DESCENDANTS
            );
        }

        for (View item : header) {
            DpadFocusHelper.makeFocusable(item);
        }

        for (View item : controls) {
            DpadFocusHelper.makeFocusable(item);
        }

        if (seek != null) {
            DpadFocusHelper.makeFocusable(seek);
        }
    }

    /**
     * Compares by identity and returns -1 for null or a view not in row.
     */
    private static int indexOf(View[] row, View view) {

        if (view == null) {
            return -1;
        }

        for (int index = 0; index < row.length; index++) {

            if (view == row[index]) {
                return index;
            }
        }

        return -1;
    }

    public boolean owns(View view) {

        return view != null && (
                view == seek
                        || indexOf(header, view) >= 0
                        || indexOf(controls, view) >= 0
        );
    }

    /**
     * Tries the views in order and stops at the first that reports focus taken.
     */
    private static boolean focusAny(View... views) {

        for (View view : views) {

            if (DpadFocusHelper.requestRemoteFocus(view)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Tries the header first, then the controls, and returns false if neither row accepts focus.
     */
    public boolean enter() {

        return focusAny(header)
                || focusAny(controls);
    }

    /**
     * Walks from start in direction step, skipping views that refuse focus, and stops at the row
     * end without wrapping. For example, start 2 with step 1 tries 3 and then 4. If none accepts,
     * start is requested again and that result is returned.
     */
    private static boolean roam(View[] row,
                                int start,
                                int step) {

        for (int index = start + step; index >= 0
                && index < row.length; index += step) {

            if (focusAny(row[index])) {
                return true;
            }
        }

        return focusAny(row[start]);
    }

    public boolean move(View current,
                        int keyCode) {

        boolean left =
                keyCode == KeyEvent.KEYCODE_DPAD_LEFT;

        boolean right =
                keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;

        boolean up =
                keyCode == KeyEvent.KEYCODE_DPAD_UP;

        boolean down =
                keyCode == KeyEvent.KEYCODE_DPAD_DOWN;

        // Keys other than the four D-pad directions are never handled here.
        if (!left
                && !right
                && !up
                && !down) {
            return false;
        }

        if (!owns(current)) {
            return enter();
        }

        if (current == seek) {

            // Horizontal keys on seek return false, so they pass on to other handling.
            if (left || right) {
                return false;
            }

            // Down prefers previous, then play, then timer, and finally keeps focus on seek.
            return up
                    ? enter()
                    : focusAny(
                    controls[1],
                    controls[2],
                    controls[0],
                    current
            );
        }

        int headerIndex =
                indexOf(header, current);

        int controlIndex =
                indexOf(controls, current);

        if (left || right) {

            View[] row;

            int start;

            if (headerIndex >= 0) {

                row = header;
                start = headerIndex;

            } else {

                row = controls;
                start = controlIndex;
            }

            return roam(
                    row,
                    start,
                    left ? -1 : 1
            );
        }

        if (headerIndex >= 0 && down) {

            // Map each header item to the control beneath it
            int target;

            // Collapse goes to timer, quality to next and menu to like; if that control refuses,
            // any control is tried, then the current view.
            if (headerIndex == 0) {
                target = 0;
            } else if (headerIndex == 1) {
                target = 3;
            } else {
                target = 4;
            }

            return focusAny(controls[target])
                    || focusAny(controls)
                    || focusAny(current);
        }

        if (controlIndex >= 0 && up) {

            // Previous goes up to seek when seek takes focus. Play and next go to quality first,
            // and like goes to menu first. Timer, or previous when seek refuses, falls through to
            // enter.
            if (controlIndex == 1
                    && focusAny(seek)) {
                return true;
            }

            if (controlIndex >= 2) {

                return controlIndex == 4
                        ? focusAny(
                        header[2],
                        header[1],
                        header[0],
                        current
                )
                        : focusAny(
                        header[1],
                        header[2],
                        header[0],
                        current
                );
            }

            return enter();
        }

        // Remaining cases, up in the header or down in the controls, re-request the current view
        // and return that result.
        return focusAny(current);
    }
}
