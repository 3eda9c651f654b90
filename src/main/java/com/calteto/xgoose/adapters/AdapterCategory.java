/*
 * Binds a list of Category items into a RecyclerView whose rows are either grid cells or list
 * rows, following the stored home layout preference. getItemViewType reads that preference,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills in the name, the
 * station count and a Glide-loaded image built from the stored base URL. Taps go to
 * OnItemClickListener behind a two-second lock shared by the whole adapter. Focus changes report
 * the current adapter position to OnItemFocusListener. setItems swaps the backing list and
 * resetListData empties it, and both redraw every row.
 */
package com.calteto.xgoose.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.calteto.xgoose.R;
import com.calteto.xgoose.database.prefs.SharedPref;
import com.calteto.xgoose.models.Category;
import com.calteto.xgoose.utils.DpadFocusHelper;

import java.util.ArrayList;

public class AdapterCategory extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_LIST = 0;
    private static final int TYPE_GRID = 1;

    private ArrayList<Category> items;
    private OnItemClickListener mOnItemClickListener;
    private OnItemFocusListener onItemFocusListener;
    /**
     * Shared by every row: while it is true, taps on any category are ignored, and it is reset two
     * seconds after the tap that set it.
     */
    private boolean clicked;
    Context context;
    SharedPref sharedPref;

    public interface OnItemClickListener {
        void onItemClick(View view, Category category, int position);
    }

    public interface OnItemFocusListener {
        void onItemFocus(int position);
    }

    public void setOnItemClickListener(final OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    public void setOnItemFocusListener(OnItemFocusListener listener) {
        this.onItemFocusListener = listener;
    }

    public AdapterCategory(Context context, ArrayList<Category> items) {
        this.items = items;
        this.context = context;
        this.sharedPref = new SharedPref(context);
    }

    public static class OriginalViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout lytParent;
        private TextView txtCategoryName;
        private TextView txtRadioCount;
        private LinearLayout lytCategoryInfo;
        private ImageView imgCategory;

        public OriginalViewHolder(View v) {
            super(v);
            lytParent = v.findViewById(R.id.lyt_parent);
            txtCategoryName = v.findViewById(R.id.txt_category_name);
            txtRadioCount = v.findViewById(R.id.txt_radio_count);
            lytCategoryInfo = v.findViewById(R.id.lyt_category_info);
            imgCategory = v.findViewById(R.id.img_category);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // TYPE_GRID inflates item_category; any other value, including TYPE_LIST, falls back to
        // item_category_list.
        int layout = (viewType == TYPE_GRID) ? R.layout.item_category : R.layout.item_category_list;
        View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new OriginalViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof OriginalViewHolder) {
            final Category category = items.get(position);
            OriginalViewHolder vItem = (OriginalViewHolder) holder;

            // Grid cells hide the info block and the count and show only the name and image; list
            // rows show both.
            boolean isGrid = sharedPref.isHomeGridLayout();
            vItem.lytCategoryInfo.setVisibility(isGrid ? View.GONE : View.VISIBLE);
            vItem.txtCategoryName.setText(category.category_name);
            // Example: a radio_count of 12 shows as 12 followed by a space and the station string.
            vItem.txtRadioCount.setText(category.radio_count + " " + context.getResources().getString(R.string.station));
            vItem.txtRadioCount.setVisibility(isGrid ? View.GONE : View.VISIBLE);

            // Spaces in the image file name become %20, so "my cat.png" loads from the base URL
            // plus /upload/category/my%20cat.png, resized to 300 by 300 and cached on disk.
            Glide.with(context).load(sharedPref.getBaseUrl() + "/upload/category/" + category.category_image.replace(" ", "%20")).apply(new RequestOptions().override(300, 300)).placeholder(R.drawable.ic_thumbnail).diskCacheStrategy(DiskCacheStrategy.ALL).into(vItem.imgCategory);
            DpadFocusHelper.makeFocusable(vItem.lytParent, (v, hasFocus) -> {
                if (hasFocus && onItemFocusListener != null) {
                    // The position is read when focus arrives rather than captured at bind time,
                    // and NO_POSITION, returned when the holder is no longer tied to an item,
                    // suppresses the callback.
                    int adapterPosition = holder.getBindingAdapterPosition();
                    if (adapterPosition != RecyclerView.NO_POSITION) {
                        onItemFocusListener.onItemFocus(adapterPosition);
                    }
                }
            });
            vItem.lytParent.setOnClickListener(v -> {
                // Ignore repeated taps for a short while
                if (clicked) return;
                clicked = true;
                new android.os.Handler().postDelayed(() -> clicked = false, 2000);
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(v, category, position);
                }
            });
        }
    }

    public void setItems(ArrayList<Category> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Clears the held list object in place, so the list passed to the constructor or to setItems
     * is emptied as well.
     */
    public void resetListData() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // The preference is read on every call, so all rows share one view type, and a full
        // refresh after the preference changes rebuilds the holders in the other layout.
        return sharedPref.isHomeGridLayout() ? TYPE_GRID : TYPE_LIST;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
