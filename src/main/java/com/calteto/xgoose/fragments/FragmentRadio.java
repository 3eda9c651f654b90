/*
 * Shows the full radio station list in a pull-to-refresh RecyclerView. It loads the list page by
 * page from the REST API and falls back to a cached first page when a request fails. requestAction
 * sets up the progress and status views, then after a short delay requestListPostApi enqueues the
 * call. A good response goes to displayApiResult, which feeds the adapter and merges each station
 * into the shared Constant.item_radio list; failures pass through restoreCachedRadioOrShowError to
 * onFailRequest. postTotal, failedPage and callbackCall carry state between these steps, and every
 * page-1 outcome asks the hosting MainActivity to auto-start the last station.
 */
package com.calteto.xgoose.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.calteto.xgoose.R;
import com.calteto.xgoose.activities.MainActivity;
import com.calteto.xgoose.adapters.AdapterRadio;
import com.calteto.xgoose.callbacks.CallbackRadio;
import com.calteto.xgoose.database.dao.AppDatabase;
import com.calteto.xgoose.database.dao.DAO;
import com.calteto.xgoose.database.prefs.AdsPref;
import com.calteto.xgoose.database.prefs.SharedPref;
import com.calteto.xgoose.models.Radio;
import com.calteto.xgoose.rests.RestAdapter;
import com.calteto.xgoose.utils.Constant;
import com.calteto.xgoose.utils.DpadFocusHelper;
import com.calteto.xgoose.utils.ScrollingSectionHeaderDecoration;
import com.calteto.xgoose.utils.Tools;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FragmentRadio extends Fragment {

    private static final String TAG = "FragmentRadio";

    private View rootView;
    private MainActivity activity;
    private RecyclerView recyclerView;
    private AdapterRadio adapterRadio;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * The request in flight, kept so a swipe refresh or onDestroy can cancel it; each new request
     * overwrites it.
     */
    private Call<CallbackRadio> callbackCall = null;
    /**
     * Posts the delayed request, so onDestroy can drop one that has not gone out yet.
     */
    private final Handler handler = new Handler();
    /**
     * postTotal holds the server's count_total and gates load-more; failedPage is the page the
     * retry button asks for again.
     */
    private int postTotal = 0, failedPage = 0;
    /**
     * Handed to the adapter and also passed with the clicked position to onItemRadioClick, so
     * positions are read against this list.
     */
    ArrayList<Radio> items = new ArrayList<>();
    private CharSequence charSequence = null;
    RelativeLayout lytParent;
    private DAO db;
    SharedPref sharedPref;
    AdsPref adsPref;
    boolean flagReadLater;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException unless the host is MainActivity, whose callbacks the
        // rest of the fragment relies on.
        this.activity = (MainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_radio, container, false);
        db = AppDatabase.getDb(getContext()).get();
        sharedPref = new SharedPref(activity);
        adsPref = new AdsPref(activity);

        lytParent = rootView.findViewById(R.id.lyt_parent);
        lytParent.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.lyt_margin_bottom_tab_layout));
        swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.color_light_primary);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        // Span count: 1 gives a single-column list; grid mode uses 7 columns in landscape and 3 in
        // portrait, so a portrait phone in grid mode shows 3 per row.
        int spanCount = 1;
        if (sharedPref.isHomeGridLayout()) {
            spanCount = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 7 : 3;
        }
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(spanCount, LinearLayoutManager.VERTICAL));
        // The section header text colour follows the theme, white on dark and black on light.
        recyclerView.addItemDecoration(new ScrollingSectionHeaderDecoration(
                activity,
                "\u0412\u0441\u0435 \u0441\u0442\u0430\u043d\u0446\u0438\u0438",
                sharedPref.getIsDarkTheme() ? R.color.color_white : R.color.black,
                19
        ));
        // With clipping off, rows can scroll into the bottom padding set below instead of stopping
        // above it.
        recyclerView.setClipToPadding(false);
        // The padding is applied in a posted task, and onResume repeats the same update so it
        // tracks the mini player padding from Tools.
        recyclerView.post(() -> recyclerView.setPadding(
                recyclerView.getPaddingLeft(),
                recyclerView.getPaddingTop(),
                recyclerView.getPaddingRight(),
                Tools.getMiniPlayerBottomPadding(activity)
        ));

        //set data and list adapter
        adapterRadio = new AdapterRadio(activity, recyclerView, items);
        recyclerView.setAdapter(adapterRadio);

        // on item list clicked
        adapterRadio.setOnItemClickListener((View view, Radio radio, int position) -> {
            activity.onItemRadioClick(items, position, view);
        });

        adapterRadio.setOnItemOverflowClickListener((view, radio, position) -> activity.showBottomSheet(radio));

        // detect when scroll reach bottom
        adapterRadio.setOnLoadMoreListener(current_page -> {
            // The next page loads only while the server reports more stations than the adapter
            // holds. For example, postTotal 120 with 50 items on current_page 1 requests page 2.
            // Otherwise setLoaded ends the loading state.
            if (postTotal > adapterRadio.getItemCount() && current_page != 0) {
                requestAction(current_page + 1);
            } else {
                adapterRadio.setLoaded();
            }
        });

        // on swipe list
        swipeRefreshLayout.setOnRefreshListener( () -> {
            // Cancelling first stops a late response from landing in the list being reset; the
            // cancelled call's onFailure is then skipped by its isCanceled check.
            if (callbackCall != null && callbackCall.isExecuted()) {
                callbackCall.cancel();
            }
            adapterRadio.resetListData();
            requestAction(1);
        });

        requestAction(1);
        DpadFocusHelper.prepareFocusableTree(rootView);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (recyclerView != null) {
            recyclerView.post(() -> {
                // The posted task may run after the fragment is detached, when activity-based
                // padding should not be applied.
                if (!isAdded()) return;
                recyclerView.setPadding(
                        recyclerView.getPaddingLeft(),
                        recyclerView.getPaddingTop(),
                        recyclerView.getPaddingRight(),
                        Tools.getMiniPlayerBottomPadding(activity)
                );
            });
        }
    }

    /**
     * Appends the page to the adapter, then syncs each station into the global Constant.item_radio
     * by radio_id. Unknown ids, and null or blank ids that never match, are appended. Known ones
     * keep their existing object and only get their non-blank fields refreshed.
     */
    private void displayApiResult(final ArrayList<Radio> posts, int page_no) {
        adapterRadio.insertData(posts);
        swipeProgress(false);
        // An empty page replaces the list with the no-item view.
        if (posts.size() == 0) {
            showNoItemView(true);
        }
        for (Radio mainRadio : posts) {
            if (mainRadio == null) {
                continue;
            }

            Radio cachedRadio = null;
            if (mainRadio.radio_id != null && !mainRadio.radio_id.trim().isEmpty()) {
                for (Radio radio : Constant.item_radio) {
                    if (radio != null && mainRadio.radio_id.equals(radio.radio_id)) {
                        cachedRadio = radio;
                        break;
                    }
                }
            }

            if (cachedRadio == null) {
                Constant.item_radio.add(mainRadio);
            } else {
                mergeApiStation(cachedRadio, mainRadio);
            }
        }
        // Only the first page triggers the auto-start, so loading more pages does not restart
        // playback.
        if (page_no == 1 && activity != null) {
            activity.autoStartLastRadioIfNeeded();
        }
        if (activity != null) {
            activity.restoreCurrentStationUi();
        }
    }

    /**
     * Copies only non-blank name, image, category and quality labels from source into target, so a
     * sparse API entry never erases cached text; every other field of target is left as it was.
     */
    private void mergeApiStation(Radio target, Radio source) {
        if (target == null || source == null) {
            return;
        }

        if (source.radio_name != null && !source.radio_name.trim().isEmpty()) {
            target.radio_name = source.radio_name;
        }
        if (source.radio_image != null && !source.radio_image.trim().isEmpty()) {
            target.radio_image = source.radio_image;
        }
        if (source.category_name != null && !source.category_name.trim().isEmpty()) {
            target.category_name = source.category_name;
        }
        if (source.radio_quality_low_name != null && !source.radio_quality_low_name.trim().isEmpty()) {
            target.radio_quality_low_name = source.radio_quality_low_name;
        }
        if (source.radio_quality_high_name != null && !source.radio_quality_high_name.trim().isEmpty()) {
            target.radio_quality_high_name = source.radio_quality_high_name;
        }
    }

    // get request json and display data
    private void requestListPostApi(final int page_no) {
        this.callbackCall = RestAdapter.createAPI(sharedPref.getBaseUrl()).getRadios(50, page_no, "YOUR_API_KEY");
        this.callbackCall.enqueue(new Callback<CallbackRadio>() {
            @Override
            public void onResponse(Call<CallbackRadio> call, Response<CallbackRadio> response) {
                CallbackRadio resp = response.body();
                // A missing body or any status other than "ok" takes the same cache fallback as a
                // network failure.
                if (resp != null && "ok".equals(resp.status)) {
                    postTotal = resp.count_total;
                    // Only the first page is saved, serialized whole with Gson, as the offline
                    // copy read back by restoreCachedRadioOrShowError.
                    if (page_no == 1) {
                        sharedPref.saveRadioListCache(new Gson().toJson(resp));
                    }
                    displayApiResult(resp.posts, page_no);
                } else {
                    restoreCachedRadioOrShowError(page_no);
                }
            }

            @Override
            public void onFailure(Call<CallbackRadio> call, Throwable t) {
                // Cancelled calls come from a refresh or from onDestroy, so they neither show an
                // error nor read the cache.
                if (!call.isCanceled()) {
                    restoreCachedRadioOrShowError(page_no);
                }
            }
        });
    }

    /**
     * Only page 1 can be served from cache. The saved JSON is used only if it parses with status
     * "ok" and at least one station, after resetting the adapter so cached rows replace what is
     * shown. Parse errors are swallowed and treated as no cache, and every other case ends in
     * onFailRequest.
     */
    private void restoreCachedRadioOrShowError(int page_no) {
        if (page_no == 1) {
            try {
                String cachedRadioList = sharedPref.getRadioListCache();
                CallbackRadio cache = cachedRadioList != null && !cachedRadioList.isEmpty()
                        ? new Gson().fromJson(cachedRadioList, CallbackRadio.class)
                        : null;
                if (cache != null && "ok".equals(cache.status) && cache.posts != null && !cache.posts.isEmpty()) {
                    postTotal = cache.count_total;
                    adapterRadio.resetListData();
                    displayApiResult(cache.posts, page_no);
                    showFailedView(false, "");
                    swipeProgress(false);
                    return;
                }
            } catch (Exception ignored) {
            }
        }
        onFailRequest(page_no);
    }

    private void onFailRequest(int page_no) {
        // Remembered so the retry button repeats exactly the page that failed.
        failedPage = page_no;
        // Ends the load-more state so a later scroll can try again.
        adapterRadio.setLoaded();
        swipeProgress(false);
        showFailedView(true, getString(R.string.failed_text));
        if (page_no == 1 && activity != null) {
            activity.autoStartLastRadioIfNeeded();
        }
    }

    private void requestAction(final int page_no) {
        showFailedView(false, "");
        showNoItemView(false);
        // Page 1 shows the swipe spinner, while later pages show the adapter's loading row
        // instead.
        if (page_no == 1) {
            swipeProgress(true);
        } else {
            adapterRadio.setLoading();
        }
        // The API call starts 100 ms later through a Handler on the current thread's Looper, after
        // the views above have been updated.
        handler.postDelayed(() -> requestListPostApi(page_no), 100);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        swipeProgress(false);
        handler.removeCallbacksAndMessages(null);
        // Cancelling here means the callbacks skip their work, because onFailure ignores cancelled
        // calls.
        if (callbackCall != null && callbackCall.isExecuted()) {
            callbackCall.cancel();
        }
    }

    private void showFailedView(boolean show, String message) {
        View lyt_failed = rootView.findViewById(R.id.lyt_failed);
        ((TextView) rootView.findViewById(R.id.failed_message)).setText(message);
        if (show) {
            recyclerView.setVisibility(View.GONE);
            lyt_failed.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            lyt_failed.setVisibility(View.GONE);
        }
        // The listener is set again on every call, and it reads failedPage when clicked, so it
        // retries the latest failed page.
        rootView.findViewById(R.id.failed_retry).setOnClickListener(view -> requestAction(failedPage));
    }

    private void showNoItemView(boolean show) {
        View lyt_no_item = rootView.findViewById(R.id.lyt_no_item);
        ((TextView) rootView.findViewById(R.id.no_item_message)).setText(R.string.no_data_found);
        if (show) {
            recyclerView.setVisibility(View.GONE);
            lyt_no_item.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            lyt_no_item.setVisibility(View.GONE);
        }
    }

    private void swipeProgress(final boolean show) {
        // Called from network callbacks and onDestroy, when the fragment may already be detached
        // or its views not yet created.
        if (!isAdded()) return;
        if (swipeRefreshLayout == null) return;
        swipeRefreshLayout.setRefreshing(show);
    }

}
