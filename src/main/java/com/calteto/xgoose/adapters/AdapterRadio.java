/*
 * Shows radio stations in a RecyclerView as list or grid rows, picked per row from the stored
 * home-layout preference. A null entry in the list stands for a load-more spinner row. When the
 * host uses a StaggeredGridLayoutManager, a scroll listener asks the OnLoadMoreListener for the
 * next page once the last row comes into view, and sets the shared loading flag. The caller then
 * adds results through insertData, which first removes the spinner row and clears the flag.
 * Binding loads each station's artwork with Glide and passes finished images to MainActivity. It
 * also keeps a D-pad-focused row scrolled above the lyt_collapse view.
 */
package com.calteto.xgoose.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.calteto.xgoose.R;
import com.calteto.xgoose.activities.MainActivity;
import com.calteto.xgoose.database.prefs.SharedPref;
import com.calteto.xgoose.models.Radio;
import com.calteto.xgoose.utils.DpadFocusHelper;

import java.util.ArrayList;

public class AdapterRadio extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Stores the list passed in by reference, not a copy, so insertData, setLoading and
     * resetListData also change the caller's list; null entries are spinner rows.
     */
    private ArrayList<Radio> items;
    /**
     * True from a load-more request or setLoading until setLoaded runs; while true the scroll
     * listener sends no further onLoadMore calls.
     */
    private boolean loading;
    /**
     * Click debounce flag: set on a row click and cleared by a delayed task one second later.
     */
    private boolean clicked;
    private OnItemClickListener mOnItemClickListener;
    private OnItemOverflowClickListener mOnItemOverflowClickListener;
    private OnLoadMoreListener onLoadMoreListener;
    private final RecyclerView hostRecyclerView;
    /**
     * View-type codes returned by getItemViewType; VIEW_PROG marks a null entry.
     */
    private final int VIEW_PROG = 0;
    private final int VIEW_ITEM = 1;
    private final int VIEW_ITEM_GRID = 3;
    private boolean gridMode;
    public Context context;
    public CharSequence charSequence = null;
    /**
     * Set by the constructor's scroll listener: true while the user drags, false once idle; the
     * settling state leaves it unchanged.
     */
    public boolean scrolling = false;
    SharedPref sharedPref;

    public interface OnItemClickListener {
        void onItemClick(View view, Radio radio, int position);
    }

    public interface OnItemOverflowClickListener {
        void onItemOverflowClick(View view, Radio radio, int position);
    }

    public void setOnItemClickListener(final OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    public void setOnItemOverflowClickListener(final OnItemOverflowClickListener listener) {
        this.mOnItemOverflowClickListener = listener;
    }

    public class OriginalViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout lytParent;
        public TextView txtRadio;
        public TextView txtCategory;
        public TextView txtViewCount;
        public LinearLayout lytViewCount;
        public ImageView imgRadio;
        public ImageButton imgOverflow;

        public OriginalViewHolder(View v) {
            super(v);
            lytParent = v.findViewById(R.id.lyt_parent);
            txtRadio = v.findViewById(R.id.txt_radio);
            txtCategory = v.findViewById(R.id.txt_category);
            txtViewCount = v.findViewById(R.id.txt_view_count);
            lytViewCount = v.findViewById(R.id.lyt_view_count);
            imgRadio = v.findViewById(R.id.img_radio);
            imgOverflow = v.findViewById(R.id.img_overflow);
        }
    }

    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        ProgressViewHolder(View v) {
            super(v);
            progressBar = v.findViewById(R.id.load_more);
        }
    }

    public AdapterRadio(Context context, RecyclerView recyclerView, ArrayList<Radio> items) {
        this.items = items;
        hostRecyclerView = recyclerView;
        this.context = context;
        sharedPref = new SharedPref(context);
        this.gridMode = sharedPref.isHomeGridLayout();
        // The layout manager must already be set on the RecyclerView, because the load-more
        // listener is added only if a StaggeredGridLayoutManager is found here.
        lastItemViewDetector(recyclerView);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // AbsListView's touch-scroll and idle constants have the same values (1 and 0) as
                // RecyclerView's dragging and idle states.
                if (newState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
                    scrolling = true;
                else if (newState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
                    scrolling = false;
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        // Both station types use OriginalViewHolder and differ only in layout; VIEW_PROG gets the
        // load-more layout.
        if (viewType == VIEW_ITEM || viewType == VIEW_ITEM_GRID) {
            int layoutRes = (viewType == VIEW_ITEM_GRID)
                ? R.layout.item_home_radio
                : R.layout.item_radio;
            View v = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
            vh = new OriginalViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_load_more, parent, false);
            vh = new ProgressViewHolder(v);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof OriginalViewHolder) {
            // Position indexes items directly; a holder of this type is only created for non-null
            // entries.
            final Radio radio = items.get(position);
            final OriginalViewHolder item = (OriginalViewHolder) holder;
            item.txtRadio.setText(radio.radio_name);
            item.txtCategory.setText(radio.category_name);
            item.lytViewCount.setVisibility(View.GONE);
            // Artwork URL is the stored base URL plus "/upload/" plus the image name with only
            // spaces escaped, e.g. "my logo.png" becomes base + "/upload/my%20logo.png".
            final String stationArtworkUrl = sharedPref.getBaseUrl() + "/upload/" + radio.radio_image.replace(" ", "%20");
            // Cleared before loading so a recycled view never carries the previous station's URL;
            // the tag holds the URL only after this image is ready.
            item.imgRadio.setTag(null);
            Glide.with(context).load(stationArtworkUrl)
                .placeholder(R.drawable.ic_thumbnail)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        item.imgRadio.setTag(null);
                        // Returning false lets Glide go on with its normal handling of the target.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        item.imgRadio.setTag(stationArtworkUrl);
                        // The finished drawable is passed on with the station id and URL only when
                        // the adapter's context is MainActivity.
                        if (context instanceof MainActivity) {
                            ((MainActivity) context).onStationListArtworkLoaded(radio.radio_id, stationArtworkUrl, resource);
                        }
                        return false;
                    }
                })
                .into(item.imgRadio);

            item.imgOverflow.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

            // Selected and activated follow focus so the row's state drawables show D-pad focus.
            DpadFocusHelper.makeFocusable(item.lytParent, (v, hasFocus) -> {
                v.setSelected(hasFocus);
                v.setActivated(hasFocus);
                if (hasFocus && hostRecyclerView != null) {
                    // Posted so screen positions are read after the focus change has been laid
                    // out.
                    v.post(() -> {
                        int[] loc = new int[2];
                        int[] rvLoc = new int[2];
                        v.getLocationOnScreen(loc);
                        hostRecyclerView.getLocationOnScreen(rvLoc);
                        // Ensure clipToPadding is false and bottom padding covers the lyt_collapse height
                        View collapseView = ((Activity) context).findViewById(R.id.lyt_collapse);
                        if (collapseView != null && collapseView.getVisibility() == View.VISIBLE) {
                            // Needed bottom padding is the collapse view's height plus 12dp, e.g.
                            // 120px at density 2 gives 144px. Padding is only ever raised, and
                            // clipping is turned off so rows can scroll into the padding.
                            int collapseHeight = collapseView.getHeight() + (int) (12 * context.getResources().getDisplayMetrics().density);
                            if (hostRecyclerView.getPaddingBottom() < collapseHeight) {
                                hostRecyclerView.setClipToPadding(false);
                                hostRecyclerView.setPadding(hostRecyclerView.getPaddingLeft(), hostRecyclerView.getPaddingTop(), hostRecyclerView.getPaddingRight(), collapseHeight);
                            }
                        }
                        int availableBottom;
                        if (collapseView != null && collapseView.getVisibility() == View.VISIBLE) {
                            int[] collapseLoc = new int[2];
                            collapseView.getLocationOnScreen(collapseLoc);
                            int margin = (int) (8 * context.getResources().getDisplayMetrics().density);
                            // Usable bottom is measured from the RecyclerView's top: the collapse
                            // view's top minus 8dp. Without a visible collapse view the full
                            // height is used.
                            availableBottom = collapseLoc[1] - rvLoc[1] - margin;
                        } else {
                            availableBottom = hostRecyclerView.getHeight();
                        }
                        int viewBottom = loc[1] + v.getHeight();
                        // Example: RecyclerView top 100, row top 900 and height 200 (bottom 1100),
                        // collapse top 1000, margin 16 gives availableBottom 884 and dy 116.
                        // Scrolling by 116 leaves the row 16px above the collapse view. Only
                        // downward scrolls are made.
                        int dy = viewBottom - rvLoc[1] - availableBottom;
                        if (dy > 0) hostRecyclerView.scrollBy(0, dy);
                    });
                }
            });
            item.imgOverflow.setOnClickListener(v -> {
                if (mOnItemOverflowClickListener != null) {
                    // Passes the position from the bind call that set this listener.
                    mOnItemOverflowClickListener.onItemOverflowClick(v, radio, position);
                }
            });

            item.lytParent.setOnClickListener(v -> {
                // Clicks within 1000 ms of an accepted click are ignored; the Handler posts to the
                // looper of the thread that handles the click.
                if (clicked) return;
                clicked = true;
                new Handler().postDelayed(() -> clicked = false, 1000);
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(v, radio, position);
                }
            });
        } else if (holder instanceof ProgressViewHolder) {
            ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
        }

        /*
         * Set the ViewHolder as full span if position is the Progress Viewholder
         */
        ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
        // In a staggered grid, only the spinner row spans all columns.
        if (layoutParams instanceof StaggeredGridLayoutManager.LayoutParams) {
            int viewType = getItemViewType(position);
            ((StaggeredGridLayoutManager.LayoutParams) layoutParams).setFullSpan(viewType == VIEW_PROG);
        }
    }

    /*
     * Insert data items into bottom of list
     */
    public void insertData(ArrayList<Radio> radios) {
        // setLoaded removes the spinner first, so the start is the real item count. Example: 50
        // stations plus a null give 50 after setLoaded, and adding 20 reports the range (50, 20).
        setLoaded();
        int positionStart = getItemCount();
        int itemCount = radios.size();
        items.addAll(radios);
        notifyItemRangeInserted(
            positionStart,
            itemCount
        );
    }

    /**
     * Replaces the list reference and refreshes everything; the loading flag is left as it is.
     */
    public void setItems(ArrayList<Radio> radios) {
        items = radios;
        notifyDataSetChanged();
    }

    /**
     * Clears the loading flag and removes null spinner entries, reporting each removal by index.
     */
    public void setLoaded() {
        loading = false;
        for (int i = 0; i < getItemCount(); i++) {
            if (items.get(i) == null) {
                items.remove(i);
                notifyItemRemoved(i);
            }
        }
    }

    public void setLoading() {
        // On an empty list nothing is appended and the loading flag stays unchanged.
        if (getItemCount() != 0) {
            this.items.add(null);
            notifyItemInserted(getItemCount() - 1);
            loading = true;
        }
    }

    /*
     * Remove all items from the list
     */
    public void resetListData() {
        // Empties the shared list itself, so the caller's list is emptied as well.
        this.items.clear();
        notifyDataSetChanged();
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
        // Repeats the full-span rule when the view is attached: any holder that is not a station
        // row spans all columns.
        if (layoutParams instanceof StaggeredGridLayoutManager.LayoutParams) {
            ((StaggeredGridLayoutManager.LayoutParams) layoutParams)
                .setFullSpan(!(holder instanceof OriginalViewHolder));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry always maps to the spinner row.
        Radio station = this.items.get(position);
        if (station == null) {
            return VIEW_PROG;
        }
        // Reads the preference on every call, so a changed layout setting takes effect on rows
        // bound after the change.
        return sharedPref.isHomeGridLayout() ? VIEW_ITEM_GRID : VIEW_ITEM;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    public interface OnLoadMoreListener {
        void onLoadMore(int page);
    }

    private void lastItemViewDetector(RecyclerView recyclerView) {
        // Other layout managers get no load-more listener, so onLoadMore is never called for them.
        if (recyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager) {
            final StaggeredGridLayoutManager lm = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    int[] lastPositions = lm.findLastVisibleItemPositions(null);
                    int lastVisibleItemPosition = getLastVisibleItem(lastPositions);
                    // Fires when the furthest visible position is the last index. Setting loading
                    // afterwards stops repeat calls on later scroll events until setLoaded.
                    if (!loading && lastVisibleItemPosition == getItemCount() - 1) {
                        if (onLoadMoreListener != null) {
                            // Page is the item count divided by 50, rounded down: 50 items give
                            // page 1, 100 or 120 give page 2.
                            int current_page = getItemCount() / 50;
                            onLoadMoreListener.onLoadMore(current_page);
                            loading = true;
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns the largest of the per-span last visible positions, e.g. [17, 19] gives 19; it reads
     * index 0 first, so it needs at least one span.
     */
    private int getLastVisibleItem(int[] lastVisibleItemPositions) {
        int maxPosition = lastVisibleItemPositions[0];
        for (int i = 0; i < lastVisibleItemPositions.length; i++) {
            if (i == 0) {
                maxPosition = lastVisibleItemPositions[i];
            } else if (lastVisibleItemPositions[i] > maxPosition) {
                maxPosition = lastVisibleItemPositions[i];
            }
        }
        return maxPosition;
    }
}
