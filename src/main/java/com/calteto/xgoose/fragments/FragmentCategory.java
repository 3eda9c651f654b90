/*
 * Shows one scrolling list with two sections: saved favorite stations read from the local
 * database, and genre categories fetched from the REST API. The sections are built from five child
 * adapters joined in a ConcatAdapter. onCreateView builds the adapters and grid, loads favorites,
 * then starts the category request. A good response, or a cached JSON copy when the request fails,
 * fills items, which updateGenresVisibility then copies into the category adapter. Span sizes and
 * focus restoration both rely on the fixed adapter order, and opening a category stores its
 * position so onResume can return D-pad focus to that tile.
 */
package com.calteto.xgoose.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.calteto.xgoose.R;
import com.calteto.xgoose.activities.MainActivity;
import com.calteto.xgoose.adapters.AdapterCategory;
import com.calteto.xgoose.adapters.AdapterHomeRadio;
import com.calteto.xgoose.adapters.AdapterSectionHeader;
import com.calteto.xgoose.adapters.AdapterSectionMessage;
import com.calteto.xgoose.callbacks.CallbackCategory;
import com.calteto.xgoose.database.dao.AppDatabase;
import com.calteto.xgoose.database.dao.DAO;
import com.calteto.xgoose.database.dao.RadioEntity;
import com.calteto.xgoose.database.prefs.AdsPref;
import com.calteto.xgoose.database.prefs.SharedPref;
import com.calteto.xgoose.models.Category;
import com.calteto.xgoose.models.Radio;
import com.calteto.xgoose.rests.RestAdapter;
import com.calteto.xgoose.utils.AdsManager;
import com.calteto.xgoose.utils.DpadFocusHelper;
import com.calteto.xgoose.utils.Tools;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FragmentCategory extends Fragment {

    private MainActivity activity;
    private SharedPref sharedPref;
    private AdsPref adsPref;
    private AdsManager adsManager;
    private View rootView;
    private RelativeLayout lytParent;
    private RecyclerView recyclerView;
    private AdapterCategory categoriesAdapter;
    private AdapterHomeRadio favoritesAdapter;
    private AdapterSectionMessage favoritesEmptyAdapter;
    private AdapterSectionHeader favoritesHeaderAdapter;
    private AdapterSectionHeader genresHeaderAdapter;
    private ConcatAdapter sectionsAdapter;
    private GridLayoutManager sectionLayoutManager;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Index within the category list, not within the concatenated adapter; updated by both focus
     * changes and clicks.
     */
    private int lastFocusedCategoryPosition = 0;
    /**
     * Set when a category is opened and cleared once the delayed focus request has run, so focus
     * is restored at most once per return.
     */
    private boolean returningFromCategoryDetail = false;
    private static final String CATEGORY_FOCUS_PREFS = "category_focus_state";
    private static final String CATEGORY_FOCUS_POSITION = "last_category_position";
    /**
     * The in-flight category request, kept so pull-to-refresh and onDestroy can cancel it.
     */
    private Call<CallbackCategory> callbackCall = null;
    /**
     * Posts the delayed request, so onDestroy can drop one that has not gone out yet.
     */
    private final Handler handler = new Handler();
    private DAO radioDao;
    /**
     * Holds the last loaded categories even while genres are hidden, so updateGenresVisibility can
     * show them again without a new request.
     */
    private final ArrayList<Category> items = new ArrayList<>();
    private final ArrayList<Radio> favoriteItems = new ArrayList<>();
    /**
     * Stays false until a response or the cache has been displayed, and is reset on
     * pull-to-refresh so the genres section hides while reloading.
     */
    private boolean hasLoadedContent = false;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must be MainActivity, otherwise this cast throws ClassCastException.
        activity = (MainActivity) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_category, container, false);

        sharedPref = new SharedPref(activity);
        adsPref = new AdsPref(activity);
        adsManager = new AdsManager(activity);

        lytParent = rootView.findViewById(R.id.lyt_parent);
        lytParent.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.lyt_margin_bottom_tab_layout));

        swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.color_light_primary);

        recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setClipToPadding(false);
        recyclerView.setNestedScrollingEnabled(true);
        // With clipToPadding off, this bottom padding lets the last rows scroll up above the mini
        // player instead of being cut off.
        recyclerView.setPadding(recyclerView.getPaddingLeft(), recyclerView.getPaddingTop(), recyclerView.getPaddingRight(), Tools.getMiniPlayerBottomPadding(activity));

        radioDao = AppDatabase.getDb(activity).get();

        favoritesHeaderAdapter = new AdapterSectionHeader(activity, "Избранное");
        favoritesEmptyAdapter = new AdapterSectionMessage(activity);
        favoritesAdapter = new AdapterHomeRadio(activity, new ArrayList<>());
        genresHeaderAdapter = new AdapterSectionHeader(activity, "Жанры");
        categoriesAdapter = new AdapterCategory(activity, new ArrayList<>());

        // Passes favoriteItems rather than the adapter's copy; both hold the same order, so
        // position indexes the station that was tapped.
        favoritesAdapter.setOnItemClickListener((v, radio, position) -> activity.onItemRadioClick(favoriteItems, position, v));
        favoritesAdapter.setOnItemOverflowClickListener((v, radio, position) -> activity.showBottomSheet(radio));
        categoriesAdapter.setOnItemClickListener((v, category, position) -> {
            lastFocusedCategoryPosition = position;
            returningFromCategoryDetail = true;
            // The position is also written to preferences, and onResume reads it from there, using
            // the field only as the default.
            activity.getSharedPreferences(CATEGORY_FOCUS_PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putInt(CATEGORY_FOCUS_POSITION, position)
                    .apply();
            activity.openCategoryDetail(category.cid, category.category_name, category.category_image, category.radio_count);
        });
        categoriesAdapter.setOnItemFocusListener(focusedPosition -> lastFocusedCategoryPosition = focusedPosition);
        // This order is assumed by getSpanSize and getCategoryGlobalPosition, so those two must
        // change with any reordering here.
        sectionsAdapter = new ConcatAdapter(
                favoritesHeaderAdapter,
                favoritesEmptyAdapter,
                favoritesAdapter,
                genresHeaderAdapter,
                categoriesAdapter
        );
        recyclerView.setAdapter(sectionsAdapter);
        configureSectionLayout();
        refreshFavoriteStations();
        updateGenresVisibility();
        // Cancelling first stops a late response from overwriting the reload, and the cancelled
        // call's onFailure is skipped; clearing items hides genres until new data arrives.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            if (callbackCall != null && callbackCall.isExecuted()) {
                callbackCall.cancel();
            }
            items.clear();
            hasLoadedContent = false;
            updateGenresVisibility();
            requestAction();
        });
        requestAction();
        DpadFocusHelper.prepareFocusableTree(rootView);

        return rootView;
    }

    /**
     * For example, grid mode in landscape gives 7 columns and in portrait 3, while list mode gives
     * 1 so every item spans the full width.
     */
    private int getSectionColumns() {
        if (!sharedPref.isHomeGridLayout()) {
            return 1;
        }
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 7 : 3;
    }

    private void configureSectionLayout() {
        if (recyclerView == null || sectionsAdapter == null) return;

        int spanCount = getSectionColumns();

        // The manager and its lookup are created only once; later calls only change the span
        // count, for example after rotation.
        if (sectionLayoutManager == null) {
            sectionLayoutManager = new GridLayoutManager(activity, spanCount);
            sectionLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Walks the child adapters in concat order, subtracting each count. With a
                    // header, the empty message, no favorites and the genres header, positions 0
                    // to 2 are full width and position 3 is the first category tile.
                    int fullWidth = sectionLayoutManager.getSpanCount();

                    int headerCount = favoritesHeaderAdapter.getItemCount();
                    if (position < headerCount) return fullWidth;

                    position -= headerCount;
                    int emptyCount = favoritesEmptyAdapter.getItemCount();
                    if (position < emptyCount) return fullWidth;

                    position -= emptyCount;
                    int favoritesCount = favoritesAdapter.getItemCount();
                    if (position < favoritesCount) return 1;

                    position -= favoritesCount;
                    int genresHeaderCount = genresHeaderAdapter.getItemCount();
                    if (position < genresHeaderCount) return fullWidth;

                    // Every position after the genres header is a category tile, which takes one
                    // column.
                    return 1;
                }
            });
            recyclerView.setLayoutManager(sectionLayoutManager);
        } else if (sectionLayoutManager.getSpanCount() != spanCount) {
            sectionLayoutManager.setSpanCount(spanCount);
        }

        // Cached span indices go stale whenever child counts change, so they are invalidated on
        // every call, not only when the span count changes.
        sectionLayoutManager.getSpanSizeLookup().invalidateSpanIndexCache();
    }

    /**
     * Reloads every favorite from the DAO on the calling thread each time, replacing the previous
     * list entirely.
     */
    public void refreshFavoriteStations() {
        if (radioDao == null || favoritesAdapter == null || !isAdded()) return;

        favoriteItems.clear();
        for (RadioEntity entity : radioDao.getAllRadio()) {
            if (entity != null) {
                // Null entities are skipped, and each stored entity is converted back with
                // original().
                favoriteItems.add(entity.original());
            }
        }
        // The adapter gets a copy, so the next clear of favoriteItems does not empty its data
        // underneath it.
        favoritesAdapter.setItems(new ArrayList<>(favoriteItems));
        favoritesHeaderAdapter.setVisible(true);
        // The favorites header is always shown, and the empty-state message only when no favorites
        // exist.
        favoritesEmptyAdapter.setVisible(favoriteItems.isEmpty());
        configureSectionLayout();
    }

    private void updateGenresVisibility() {
        if (sharedPref == null || genresHeaderAdapter == null || categoriesAdapter == null) return;

        // Genres need three things: not hidden by preference, a finished load, and at least one
        // category. An empty list from the server hides the whole section, header included.
        boolean showGenres = !sharedPref.isGenresHidden() && hasLoadedContent && !items.isEmpty();
        genresHeaderAdapter.setVisible(showGenres);
        // When hidden, the adapter is emptied, but items is kept for the next time the section is
        // shown.
        categoriesAdapter.setItems(showGenres ? new ArrayList<>(items) : new ArrayList<>());
        configureSectionLayout();
        if (sectionsAdapter != null) {
            // Visibility changes alter the child item counts, so the whole concatenated list is
            // refreshed.
            sectionsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the column count and reloads favorites and genres, so grid, orientation or
        // favorites changes made while away are picked up.
        configureSectionLayout();
        refreshFavoriteStations();
        updateGenresVisibility();
        if (returningFromCategoryDetail && recyclerView != null && !items.isEmpty()) {
            SharedPreferences prefs = activity.getSharedPreferences(CATEGORY_FOCUS_PREFS, Context.MODE_PRIVATE);
            lastFocusedCategoryPosition = prefs.getInt(CATEGORY_FOCUS_POSITION, lastFocusedCategoryPosition);
            // Clamps the position to the current list. For example, a saved 12 with 10 categories
            // becomes 9. An empty list never reaches here because of the check above.
            int targetPosition = Math.min(lastFocusedCategoryPosition, items.size() - 1);
            restoreCategoryFocusWhenReady(targetPosition, 0);
        }
    }

    /**
     * Converts a category index to a ConcatAdapter position. For example, header 1 + message 0 + 4
     * favorites + genres header 1 puts category 2 at position 8.
     */
    private int getCategoryGlobalPosition(int categoryPosition) {
        return favoritesHeaderAdapter.getItemCount()
                + favoritesEmptyAdapter.getItemCount()
                + favoritesAdapter.getItemCount()
                + genresHeaderAdapter.getItemCount()
                + categoryPosition;
    }

    private void requestCategoryFocus(int categoryPosition) {
        if (recyclerView == null || categoryPosition < 0 || categoryPosition >= items.size()) return;

        int globalPosition = getCategoryGlobalPosition(categoryPosition);
        RecyclerView.ViewHolder holder =
                recyclerView.findViewHolderForAdapterPosition(globalPosition);
        // If the row is already bound it is focused directly; otherwise the list scrolls there and
        // tries once more after the next layout pass, giving up silently if the row is still
        // unbound.
        if (holder != null) {
            holder.itemView.requestFocus();
            return;
        }

        recyclerView.scrollToPosition(globalPosition);
        recyclerView.post(() -> {
            RecyclerView.ViewHolder targetHolder =
                    recyclerView.findViewHolderForAdapterPosition(globalPosition);
            if (targetHolder != null) {
                targetHolder.itemView.requestFocus();
            }
        });
    }

    private void restoreCategoryFocusWhenReady(int categoryPosition, int attempt) {
        if (!isAdded() || !returningFromCategoryDetail) return;
        if (recyclerView == null) return;

        // The 40 ms delay lets the list lay out after the full refresh done in onResume. The
        // checks are repeated inside because the fragment may detach or the flag may change
        // meanwhile.
        recyclerView.postDelayed(() -> {
            if (!isAdded() || !returningFromCategoryDetail) return;

            requestCategoryFocus(categoryPosition);
            returningFromCategoryDetail = false;
        }, 40);
    }

    private void displayApiResult(final ArrayList<Category> catItems) {
        // Set before updateGenresVisibility so the section can appear; a null list is treated as
        // empty.
        hasLoadedContent = true;
        items.clear();
        if (catItems != null) {
            items.addAll(catItems);
        }
        updateGenresVisibility();
        swipeProgress(false);
    }

    private void requestListPostApi() {
        this.callbackCall = RestAdapter.createAPI(sharedPref.getBaseUrl()).getCategories("YOUR_REST_API_KEY");
        this.callbackCall.enqueue(new Callback<CallbackCategory>() {
            @Override
            public void onResponse(@NonNull Call<CallbackCategory> call, @NonNull Response<CallbackCategory> response) {
                CallbackCategory resp = response.body();
                // Only an "ok" body is cached, as the Gson JSON of the whole response; any other
                // body falls back to the cache.
                if (resp != null && "ok".equals(resp.status)) {
                    sharedPref.saveCategoryListCache(new Gson().toJson(resp));
                    displayApiResult(resp.categories);
                } else {
                    restoreCachedCategoriesOrShowError();
                }
            }

            @Override
            public void onFailure(@NonNull Call<CallbackCategory> call, @NonNull Throwable t) {
                // Cancellation from pull-to-refresh or onDestroy also ends here, and skipping it
                // avoids showing an error nobody caused.
                if (!call.isCanceled()) restoreCachedCategoriesOrShowError();
            }

        });
    }

    private void restoreCachedCategoriesOrShowError() {
        try {
            String cachedJson = sharedPref.getCategoryListCache();
            // A null or empty cache skips parsing; malformed JSON throws and is caught below.
            CallbackCategory cachedResponse = cachedJson == null || cachedJson.isEmpty()
                    ? null
                    : new Gson().fromJson(cachedJson, CallbackCategory.class);
            // The cache is used only with "ok" status and a non-null list, even if that list is
            // empty.
            if (cachedResponse != null && "ok".equals(cachedResponse.status) && cachedResponse.categories != null) {
                displayApiResult(cachedResponse.categories);
                swipeProgress(false);
                return;
            }
        } catch (Exception ignored) {
            // If cached category data is unreadable, show the normal retry error below.
        }
        onFailRequest();
    }

    private void onFailRequest() {
        swipeProgress(false);
        if (rootView != null && isAdded()) {
            // Retry runs the whole request again, with the refresh spinner.
            Snackbar.make(rootView, getString(R.string.failed_text), Snackbar.LENGTH_LONG).setAction(R.string.btn_retry, v -> requestAction()).show();
        }
    }

    private void requestAction() {
        swipeProgress(true);
        // The spinner shows at once, while the request is sent 100 ms later on the current
        // thread's Handler.
        handler.postDelayed(this::requestListPostApi, 100);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        swipeProgress(false);
        // Drops a request not sent yet, and cancels the pending one so its callback does not
        // refresh a destroyed fragment.
        handler.removeCallbacksAndMessages(null);
        if (callbackCall != null && callbackCall.isExecuted()) {
            callbackCall.cancel();
        }
    }

    private void swipeProgress(final boolean show) {
        // These guards let callbacks arriving after detach or before the view exists call this
        // without effect.
        if (!isAdded()) return;
        if (swipeRefreshLayout == null) return;
        swipeRefreshLayout.setRefreshing(show);
    }
}
