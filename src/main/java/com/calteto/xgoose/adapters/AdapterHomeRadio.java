/*
 * Shows Radio stations in a RecyclerView as grid or list rows, chosen from the stored home layout
 * preference, and fills each row with the station name, the category and artwork loaded by Glide.
 * When the artwork finishes loading, the image view is tagged with its URL. If the adapter's
 * context is MainActivity, the station id, URL and drawable are also passed to
 * onStationListArtworkLoaded. Row taps reach OnItemClickListener behind a one-second lock shared
 * by the whole adapter, and the overflow button reaches OnItemOverflowClickListener. setItems
 * replaces the list and resetListData empties it, each followed by a full redraw.
 */
package com.calteto.xgoose.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.calteto.xgoose.R;
import com.calteto.xgoose.activities.MainActivity;
import com.calteto.xgoose.database.prefs.SharedPref;
import com.calteto.xgoose.models.Radio;
import com.calteto.xgoose.utils.DpadFocusHelper;

import java.util.ArrayList;

public class AdapterHomeRadio extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_LIST = 0;
    private static final int TYPE_GRID = 1;

    /**
     * Shared by all rows: a row tap sets it and it clears one second later, blocking taps on every
     * row in between; the overflow button does not check it.
     */
    private boolean clicked;
    private ArrayList<Radio> items;
    private OnItemClickListener mOnItemClickListener;
    private OnItemOverflowClickListener mOnItemOverflowClickListener;

    public interface OnItemClickListener {
        void onItemClick(View view, Radio radio, int position);
    }

    public void setOnItemClickListener(final OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    public interface OnItemOverflowClickListener {
        void onItemOverflowClick(View view, Radio radio, int position);
    }

    public void setOnItemOverflowClickListener(final OnItemOverflowClickListener listener) {
        this.mOnItemOverflowClickListener = listener;
    }

    /**
     * Used both for Glide requests and to reach MainActivity when artwork has loaded.
     */
    public Context context;
    SharedPref sharedPref;

    public AdapterHomeRadio(Context context, ArrayList<Radio> items) {
        this.items = items;
        this.context = context;
        this.sharedPref = new SharedPref(context);
    }

    public static class OriginalViewHolder extends RecyclerView.ViewHolder {
        public TextView txtRadio;
        public TextView txtCategory;
        public TextView txtViewCount;
        public LinearLayout lytViewCount;
        public ImageView imgRadio;
        public ImageButton imgOverflow;
        public LinearLayout lytParent;

        public OriginalViewHolder(View v) {
            super(v);
            txtRadio = v.findViewById(R.id.txt_radio);
            txtCategory = v.findViewById(R.id.txt_category);
            txtViewCount = v.findViewById(R.id.txt_view_count);
            lytViewCount = v.findViewById(R.id.lyt_view_count);
            imgRadio = v.findViewById(R.id.img_radio);
            imgOverflow = v.findViewById(R.id.img_overflow);
            lytParent = v.findViewById(R.id.lyt_parent);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // TYPE_GRID inflates item_home_radio; every other view type uses item_radio.
        int layout = (viewType == TYPE_GRID) ? R.layout.item_home_radio : R.layout.item_radio;
        View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new OriginalViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof OriginalViewHolder) {
            final Radio radio = items.get(position);
            OriginalViewHolder vItem = (OriginalViewHolder) holder;
            vItem.txtRadio.setText(radio.radio_name);
            vItem.txtCategory.setText(radio.category_name);
            // The view count block is always hidden in this adapter.
            vItem.lytViewCount.setVisibility(View.GONE);
            // Example: a radio_image of "rock fm.jpg" gives the base URL plus
            // /upload/rock%20fm.jpg.
            final String stationArtworkUrl = sharedPref.getBaseUrl() + "/upload/" + radio.radio_image.replace(" ", "%20");
            // The tag holds the artwork URL only once the image has actually loaded
            vItem.imgRadio.setTag(null);
            Glide.with(context).load(stationArtworkUrl).apply(new RequestOptions().override(300, 300)).placeholder(R.drawable.ic_thumbnail).diskCacheStrategy(DiskCacheStrategy.ALL).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    // A failed load leaves the tag empty, so the view never carries a URL for an
                    // image it is not showing.
                    vItem.imgRadio.setTag(null);
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    vItem.imgRadio.setTag(stationArtworkUrl);
                    // The loaded drawable, with the station id and URL, is handed on only when the
                    // context is MainActivity; in other hosts the image is just displayed.
                    if (context instanceof MainActivity) {
                        ((MainActivity) context).onStationListArtworkLoaded(radio.radio_id, stationArtworkUrl, resource);
                    }
                    // Returning false lets Glide place the drawable into imgRadio as usual; the
                    // listener only observes the result.
                    return false;
                }
            }).into(vItem.imgRadio);
            // SRC_IN keeps the icon's shape and paints it solid white.
            vItem.imgOverflow.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            vItem.imgOverflow.setOnClickListener(view -> {
                if (mOnItemOverflowClickListener != null) {
                    mOnItemOverflowClickListener.onItemOverflowClick(view, radio, position);
                }
            });
            DpadFocusHelper.makeFocusable(vItem.lytParent);
            vItem.lytParent.setOnClickListener(v -> {
                // Ignore repeated taps for a short while
                if (clicked) return;
                clicked = true;
                new android.os.Handler().postDelayed(() -> clicked = false, 1000);
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(v, radio, position);
                }
            });
        }
    }

    public void setItems(ArrayList<Radio> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void resetListData() {
        // Clears the held list object in place, which also empties the list the caller passed in.
        this.items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Read on every call, so all rows share one view type, and a full refresh after the
        // preference changes rebuilds them in the other layout.
        return sharedPref.isHomeGridLayout() ? TYPE_GRID : TYPE_LIST;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

}
