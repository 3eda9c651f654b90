/*
 * Shows the user's saved collection of tracks as a scrolling list built entirely in code, with no
 * layout file. onCreateView creates an empty scroll container, and render clears and rebuilds its
 * contents from SharedPref each time it runs: on resume, on an external refreshContent call, and
 * after a deletion. Each card can copy its own track text or ask to delete the track, and a header
 * button joins all tracks into one clipboard entry. Confirmed deletions write through SharedPref
 * and then trigger another full render.
 */
package com.calteto.xgoose.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.calteto.xgoose.R;
import com.calteto.xgoose.activities.MainActivity;
import com.calteto.xgoose.database.prefs.SharedPref;
import com.calteto.xgoose.models.CollectionTrack;
import com.calteto.xgoose.utils.DpadFocusHelper;
import com.calteto.xgoose.utils.Tools;
import com.calteto.xgoose.utils.TvDialogPanel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class FragmentCollection extends Fragment {

    private SharedPref sharedPref;
    /**
     * The root view returned by onCreateView; its bottom padding is set again on every resume so
     * the list stays clear of the mini player.
     */
    private NestedScrollView scrollView;
    /**
     * The vertical container inside scrollView; render removes and re-adds all of its children.
     */
    private LinearLayout list;
    /**
     * Set only when the collection is empty; render replaces it with a new view on each empty
     * pass.
     */
    private TextView empty;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        sharedPref = new SharedPref(requireContext());

        scrollView = new NestedScrollView(requireContext());
        scrollView.setFillViewport(true);
        scrollView.setClipToPadding(false);
        // Posted rather than applied at once so the activity's mini player padding is read after
        // this layout pass; clipToPadding false keeps cards visible as they scroll through that
        // padded area.
        scrollView.post(() -> scrollView.setPadding(
                scrollView.getPaddingLeft(), scrollView.getPaddingTop(), scrollView.getPaddingRight(),
                Tools.getMiniPlayerBottomPadding(requireActivity())));

        list = new LinearLayout(requireContext());
        list.setOrientation(LinearLayout.VERTICAL);

        // All sizes go through dp(), so 16 becomes 32 px at density 2.0.
        int p = dp(16);
        list.setPadding(p, p, p, p);

        scrollView.addView(list, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        ));

        return scrollView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The player's visibility may have changed while this fragment was paused, so the padding
        // is recomputed, and isAdded guards the posted call in case the fragment is detached
        // before it runs.
        if (scrollView != null) {
            scrollView.post(() -> {
                if (isAdded()) {
                    scrollView.setPadding(
                            scrollView.getPaddingLeft(), scrollView.getPaddingTop(), scrollView.getPaddingRight(),
                            Tools.getMiniPlayerBottomPadding(requireActivity()));
                }
            });
        }
        render();
    }

    /**
     * Entry point for outside callers; it does nothing until onCreateView has built the list.
     */
    public void refreshContent() {
        if (!isAdded() || list == null) return;
        render();
    }

    private void render() {
        if (list == null || !isAdded()) return;

        // Rebuilding from scratch keeps the screen equal to the stored collection without diffing,
        // at the cost of recreating every card.
        list.removeAllViews();
        ArrayList<CollectionTrack> tracks = sharedPref.getCollectionTracks();

        LinearLayout header = new LinearLayout(requireContext());
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        headerParams.bottomMargin = dp(14);
        list.addView(header, headerParams);

        TextView title = new TextView(requireContext());
        title.setText("Коллекция");
        title.setTextSize(18);
        title.setTypeface(ResourcesCompat.getFont(requireContext(), R.font.custom_font));
        title.setTextColor(ContextCompat.getColor(requireContext(), sharedPref.getIsDarkTheme() ? R.color.color_white : R.color.black));
        title.setPadding(0, dp(4), 0, dp(4));
        // Zero width with weight 1 lets the title take the leftover row width, which pushes the
        // copy-all button to the right edge.
        header.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        if (!tracks.isEmpty()) {
            Button copyAll = new Button(requireContext());
            copyAll.setTypeface(ResourcesCompat.getFont(requireContext(), R.font.custom_font));
            copyAll.setText("Копировать всё");
            copyAll.setMinHeight(dp(40));
            copyAll.setMinimumHeight(dp(40));
            copyAll.setPadding(dp(10), 0, dp(10), 0);
            header.addView(copyAll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(40)));
            DpadFocusHelper.makeFocusable(copyAll);

            // The lambda captures the list loaded by this render, so it copies what is on screen
            // at the time of the click.
            copyAll.setOnClickListener(v -> {
                StringBuilder sb = new StringBuilder();

                for (CollectionTrack t : tracks) {
                    if (t == null) continue;
                    String text = t.getCopyText();
                    // Null tracks and blank texts are skipped, so no empty lines appear in the
                    // copied result.
                    if (text == null || text.trim().isEmpty()) continue;

                    // A separator goes only between entries, so tracks "A" and "B" give "A\nB"
                    // with no trailing newline.
                    if (sb.length() > 0) {
                        sb.append("\n");
                    }

                    sb.append(text);
                }

                ClipboardManager cm = (ClipboardManager) requireContext()
                        .getSystemService(Context.CLIPBOARD_SERVICE);

                // Nothing is copied and no snackbar appears if every entry was skipped.
                if (cm != null && sb.length() > 0) {
                    cm.setPrimaryClip(ClipData.newPlainText("Коллекция", sb.toString()));
                    ((MainActivity) requireActivity()).showSnackBar("Вся коллекция скопирована");
                }
            });
        }

        // The empty state replaces the card list, and the early return keeps the loop below from
        // running.
        if (tracks.isEmpty()) {
            empty = new TextView(requireContext());
            empty.setText("Здесь будут песни, которые вы отметите сердечком в плеере");
            empty.setTextSize(15);
            empty.setTypeface(ResourcesCompat.getFont(requireContext(), R.font.custom_font));
            empty.setGravity(Gravity.CENTER);
            TypedValue typedValue = new TypedValue();
            requireContext().getTheme().resolveAttribute(android.R.attr.textColorSecondary, typedValue, true);
            // The resolved attribute may point to a color resource or hold a raw color value, and
            // resourceId is 0 in the raw case.
            empty.setTextColor(typedValue.resourceId != 0 ? ContextCompat.getColor(requireContext(), typedValue.resourceId) : typedValue.data);
            empty.setPadding(dp(24), dp(4), dp(24), dp(40));
            list.addView(empty);
            return;
        }

        for (CollectionTrack track : tracks) {
            // Null entries are skipped here as well, so a stored null never produces a card.
            if (track == null) continue;
            LinearLayout item = new LinearLayout(requireContext());
            item.setOrientation(LinearLayout.VERTICAL);
            item.setPadding(dp(14), dp(12), dp(14), dp(12));
            GradientDrawable bg = new GradientDrawable();
            // The card colour follows the app's own dark-theme preference, not the system theme.
            bg.setColor(Color.parseColor(sharedPref.getIsDarkTheme() ? "#222d36" : "#e2e5e6"));
            bg.setCornerRadius(dp(22));
            item.setBackground(bg);
            LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            itemParams.bottomMargin = dp(12);
            list.addView(item, itemParams);
            TextView text = new TextView(requireContext());
            text.setText(track.getCopyText());
            text.setTextSize(16);
            text.setTypeface(ResourcesCompat.getFont(requireContext(), R.font.custom_font));
            item.addView(text);

            TextView meta = new TextView(requireContext());
            // likedAt is passed to Date as milliseconds since the epoch. A new formatter is built
            // for each card and uses the device locale.
            String date = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(track.likedAt));
            meta.setText(track.station + " • " + date);
            meta.setTextSize(12);
            meta.setTypeface(ResourcesCompat.getFont(requireContext(), R.font.custom_font));
            meta.setPadding(0, dp(5), 0, dp(10));
            item.addView(meta);

            LinearLayout row = new LinearLayout(requireContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            item.addView(row);

            Button delete = new Button(requireContext());
            delete.setTypeface(ResourcesCompat.getFont(requireContext(), R.font.custom_font));
            delete.setText("Удалить");
            // Both buttons use zero width with weight 1, so they split the row evenly.
            row.addView(delete, new LinearLayout.LayoutParams(0, dp(44), 1f));
            DpadFocusHelper.makeFocusable(delete);
            delete.setOnClickListener(v -> confirmRemove(track));

            Button copy = new Button(requireContext());
            copy.setTypeface(ResourcesCompat.getFont(requireContext(), R.font.custom_font));
            copy.setText("Копировать");
            row.addView(copy, new LinearLayout.LayoutParams(0, dp(44), 1f));
            DpadFocusHelper.makeFocusable(copy);
            copy.setOnClickListener(v -> {
                ClipboardManager cm = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
                // The clip holds the same text the card displays.
                cm.setPrimaryClip(ClipData.newPlainText("Песня", track.getCopyText()));
                ((MainActivity) requireActivity()).showSnackBar("Скопировано");
            });
        }
    }

    /**
     * Deletion runs only in the confirm callback, and render runs afterwards so the removed card
     * disappears and the empty state shows if it was the last one.
     */
    private void confirmRemove(CollectionTrack track) {
        TvDialogPanel.showConfirm(requireContext(), "Удалить?", null, "Нет", "Да", null, () -> {
            sharedPref.removeCollectionTrack(track);
            render();
            ((MainActivity) requireActivity()).showSnackBar("Удалено из коллекции");
        });
    }

    /**
     * Converts density-independent units to rounded pixels; at density 2.75, dp(14) gives 38.5,
     * which rounds to 39.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
