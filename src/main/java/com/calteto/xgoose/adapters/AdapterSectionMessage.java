/*
 * Supplies a RecyclerView section of zero or one centered row showing the "no favorite found"
 * string. setVisible switches the count between 0 and 1 and refreshes only when the value changes.
 * The row is a TextView built in code that cannot take focus or clicks. Its color comes from the
 * context theme's textColorSecondary each time it is bound.
 */
package com.calteto.xgoose.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.calteto.xgoose.R;
import com.calteto.xgoose.database.prefs.SharedPref;

public class AdapterSectionMessage extends RecyclerView.Adapter<AdapterSectionMessage.MessageViewHolder> {

    private final Context context;
    private final SharedPref sharedPref;
    private boolean visible;

    public AdapterSectionMessage(Context context) {
        this.context = context;
        // The visible flag keeps Java's default of false, so the section starts with no rows.
        this.sharedPref = new SharedPref(context);
    }

    public void setVisible(boolean visible) {
        // Returns early on an unchanged value, so repeated calls cause no refresh.
        if (this.visible == visible) return;
        this.visible = visible;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView textView = new TextView(parent.getContext());
        textView.setLayoutParams(new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
        ));
        float density = parent.getResources().getDisplayMetrics().density;
        // Padding is 24dp on left, right and bottom and 18dp on top, e.g. 48px and 36px at density
        // 2.
        int horizontalPadding = Math.round(24 * density);
        int verticalPadding = Math.round(18 * density);
        textView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, horizontalPadding);
        textView.setGravity(Gravity.CENTER);
        // The single-argument setTextSize uses sp, so the message scales with the user's font
        // size.
        textView.setTextSize(15);
        textView.setTypeface(ResourcesCompat.getFont(parent.getContext(), R.font.custom_font), Typeface.NORMAL);
        // Not focusable, so D-pad navigation passes over the message.
        textView.setFocusable(false);
        textView.setClickable(false);
        return new MessageViewHolder(textView);
    }

    @Override
    public void onBindViewHolder(@NonNull MessageViewHolder holder, int position) {
        // The text is always the same string resource; the adapter has no way to set other text.
        holder.message.setText(R.string.no_favorite_found);
        TypedValue typedValue = new TypedValue();
        // Looked up at every bind from the context's current theme, with references resolved (the
        // true argument).
        context.getTheme().resolveAttribute(android.R.attr.textColorSecondary, typedValue, true);
        // The attribute may resolve to a color resource or to a raw color value
        int textColor = typedValue.resourceId != 0
                ? ContextCompat.getColor(context, typedValue.resourceId)
                : typedValue.data;
        holder.message.setTextColor(textColor);
    }

    @Override
    public int getItemCount() {
        // One row when visible, none otherwise; the row's content does not depend on position.
        return visible ? 1 : 0;
    }

    static class MessageViewHolder extends RecyclerView.ViewHolder {

        final TextView message;

        MessageViewHolder(@NonNull TextView itemView) {
            super(itemView);
            message = itemView;
        }
    }
}
