/*
 * Supplies a RecyclerView section of zero or one row showing a fixed title. setVisible switches
 * the count between 0 and 1 and refreshes only when the value changes. The row is a TextView built
 * in code that cannot take focus or clicks. Its color is taken from the dark-theme preference each
 * time it is bound.
 */
package com.calteto.xgoose.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.calteto.xgoose.R;
import com.calteto.xgoose.database.prefs.SharedPref;

public class AdapterSectionHeader extends RecyclerView.Adapter<AdapterSectionHeader.HeaderViewHolder> {

    private final Context context;
    private final SharedPref sharedPref;
    private final String title;
    private boolean visible;

    public AdapterSectionHeader(Context context, String title) {
        this.context = context;
        this.sharedPref = new SharedPref(context);
        this.title = title;
        // Starts hidden, so the section has no rows until setVisible(true).
        this.visible = false;
    }

    public void setVisible(boolean visible) {
        // Returns early on an unchanged value, so repeated calls cause no refresh.
        if (this.visible == visible) return;
        this.visible = visible;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public HeaderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView textView = new TextView(parent.getContext());
        textView.setLayoutParams(new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
        ));
        float density = parent.getResources().getDisplayMetrics().density;
        // Padding is 12dp on left, top and right and 6dp at the bottom, e.g. 24px and 12px at
        // density 2.
        int horizontalPadding = Math.round(12 * density);
        int verticalPadding = Math.round(6 * density);
        textView.setPadding(horizontalPadding, horizontalPadding, horizontalPadding, verticalPadding);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        // The single-argument setTextSize uses sp, so the title scales with the user's font size.
        textView.setTextSize(18);
        textView.setTypeface(ResourcesCompat.getFont(parent.getContext(), R.font.custom_font), Typeface.NORMAL);
        // Not focusable, so D-pad navigation passes over the header to the rows around it.
        textView.setFocusable(false);
        textView.setClickable(false);
        return new HeaderViewHolder(textView);
    }

    @Override
    public void onBindViewHolder(@NonNull HeaderViewHolder holder, int position) {
        holder.title.setText(title);
        // Color is chosen at bind time from the preference, so a theme change shows on the next
        // bind: white for dark, black otherwise.
        holder.title.setTextColor(ContextCompat.getColor(context,
                sharedPref.getIsDarkTheme() ? R.color.color_white : R.color.black));
    }

    @Override
    public int getItemCount() {
        return visible ? 1 : 0;
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder {

        final TextView title;

        HeaderViewHolder(@NonNull TextView itemView) {
            super(itemView);
            title = itemView;
        }
    }
}
