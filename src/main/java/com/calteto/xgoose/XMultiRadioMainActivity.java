/*
 * Runs the main screen of a radio player. It shows a tabbed pager of station lists, a detail
 * container for search and genre screens, and a bottom-sheet player whose mini bar and expanded
 * view mirror playback state. onInitialize loads the configuration first, and that configuration
 * decides which tabs exist and which list options each fragment receives. Commands leave through
 * sendAction, and state comes back as broadcasts that PlayerReceiver passes to handleAction or
 * updateCoverArt, which update the player bar and the FragmentDragDrop panel. The bottom sheet is
 * built only on the first window focus, so every use of sheetBehavior assumes that focus has
 * already happened.
 */
package com.calteto.xgoose;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.behavior.model.FixAppBarLayoutBehavior;
import com.behavior.model.YPYBottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;
import com.calteto.xgoose.fragment.FragmentDetailList;
import com.calteto.xgoose.fragment.FragmentDragDrop;
import com.calteto.xgoose.fragment.FragmentFavorite;
import com.calteto.xgoose.fragment.FragmentGenre;
import com.calteto.xgoose.fragment.FragmentTheme;
import com.calteto.xgoose.fragment.FragmentTopChart;
import com.calteto.xgoose.model.ConfigureModel;
import com.calteto.xgoose.model.GenreModel;
import com.calteto.xgoose.model.RadioModel;
import com.calteto.xgoose.model.UIConfigModel;
import com.calteto.xgoose.ypylibs.fragment.YPYFragment;
import com.calteto.xgoose.ypylibs.imageloader.GlideImageLoader;
import com.calteto.xgoose.ypylibs.model.PlayableItem;

import java.util.ArrayList;

import unnamed.ActivityMainBinding;
import unnamed.DeferredAction;
import unnamed.IntentHelper;
import unnamed.NavigationHelper;
import unnamed.NetworkUtils;
import unnamed.PlayerMetadata;
import unnamed.RadioManager;
import unnamed.SearchController;
import unnamed.SearchListener;
import unnamed.TabPagerAdapter;
import unnamed.ThemeUtils;

public class XMultiRadioMainActivity extends XRadioFragmentActivity<ActivityMainBinding> implements View.OnClickListener {

    /**
     * Index of the tab shown first. onInitialize restores it from "view_pager_index", which
     * onSaveInstanceState writes, and setupTabs uses it both to activate that fragment and to set
     * the pager position.
     */
    private int startTabIndex = 0;
    /**
     * Null until setupBottomSheet runs from the first onWindowFocusChanged. setPlayerSheetVisible,
     * collapsePlayerSheet, collapseIfExpanded, setSheetDraggable and onKeyDown all read it.
     */
    private YPYBottomSheetBehavior<RelativeLayout> sheetBehavior;
    /**
     * Tab fragments in the order setupTabs registers them, so a tab position is also an index into
     * this list. Optional tabs shift the positions of the tabs after them.
     */
    private final ArrayList<Fragment> fragments = new ArrayList<>();
    /**
     * Set by onNetworkLost only while playback is active, and cleared by onNetworkRestored, which
     * then toggles playback. onClick and playRadioIfConnected check it to decide how to react when
     * offline.
     */
    public boolean connectionLost;
    // Выставляется, когда вкладка избранного показана с пустым списком;
    // при следующем вызове refreshFavoritesTab() список перезагружается.
    private boolean favoritesStale;
    /**
     * Makes setupPlayerState run only on the first window focus.
     */
    private boolean initialized;
    private UIConfigModel uiConfig;
    /**
     * Counts runDeferred calls and is only ever incremented.
     */
    private int pendingActions;
    /**
     * Base passed to getArtWork when cover URLs are built. It is null when no config was loaded.
     */
    public String urlEndPoint;
    public String apiKey;
    private ConfigureModel configModel;
    /**
     * Pixel size read from size_img_big. It is handed to the sheet behavior and also used as
     * bottom padding for the pager and detail container while the bar is shown.
     */
    private int coverSize;
    /**
     * Non-null exactly while registered: registerPlayerReceiver sets it and onDestroy unregisters
     * it and clears it.
     */
    private PlayerReceiver playerReceiver;

    private FragmentTopChart topChartFragment;
    private FragmentFavorite favoriteFragment;
    private FragmentDragDrop dragDropFragment;


    /**
     * Swaps the mini bar and the expanded view. The expanded view is hidden with INVISIBLE, which
     * keeps its layout space, while the mini bar is removed with GONE.
     */
    private void setMiniPlayerVisibility(boolean isExpanded) {
        binding.playerBar.miniPlayer.setVisibility(isExpanded ? View.GONE : View.VISIBLE);
        binding.playerBar.expandedPlayer.setVisibility(isExpanded ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Shows or hides the whole player bar and sets matching bottom padding so list content is not
     * covered by it. For example, with coverSize 200 px, showing gives both the pager and the
     * detail container 200 px of bottom padding, and hiding sets it back to 0.
     */
    private void setPlayerSheetVisible(boolean visible) {
        // Развёрнутый плеер не скрываем.
        if (sheetBehavior.o0() == BottomSheetBehavior.STATE_EXPANDED && !visible) {
            return;
        }

        binding.playerBar.getRoot().setVisibility(visible ? View.VISIBLE : View.GONE);
        binding.viewPager.setPadding(0, 0, 0, visible ? coverSize : 0);
        binding.detailContainer.setPadding(0, 0, 0, visible ? coverSize : 0);

        // При скрытии сворачиваем bottom sheet.
        if (!visible) {
            sheetBehavior.R0(BottomSheetBehavior.STATE_COLLAPSED);
        }
    }

    /**
     * Fills the mini bar from a station. The title is parsed as HTML. The subtitle comes from the
     * metadata, then the tags, then the unknown-title string. The artwork URL is used if there is
     * one, otherwise a placeholder. A null station leaves the bar untouched, and any exception is
     * printed and swallowed. updateArtImage reaches the drag-drop panel only as its info-enabled
     * flag.
     */
    private void updatePlayerInfo(RadioModel recently, boolean updateArtImage) {
        if (recently != null) {
            try {
                setPlayerSheetVisible(true);

                binding.playerBar.titleText.setText(Html.fromHtml(recently.getName()));

                String metaData = recently.getMetaData();
                if (TextUtils.isEmpty(metaData)) {
                    metaData = recently.getTags();
                    if (TextUtils.isEmpty(metaData)) {
                        metaData = getString(R.string.title_unknown);
                    }
                }
                binding.playerBar.subtitleText.setText(metaData);
                // Putting the TextView in the selected state is what lets marquee ellipsizing
                // scroll a long subtitle.
                binding.playerBar.subtitleText.setSelected(true);

                String imgArt = recently.getArtWork(urlEndPoint);
                if (!TextUtils.isEmpty(imgArt)) {
                    GlideImageLoader.displayImage(this, binding.playerBar.artImage, imgArt, R.drawable.ic_rect_img_default);
                } else {
                    binding.playerBar.artImage.setImageResource(R.drawable.ic_rect_img_default);
                }

                if (dragDropFragment != null) {
                    dragDropFragment.setInfoEnabled(updateArtImage);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows whatever RadioManager reports as the current station. A null current station leaves
     * the bar as it is.
     */
    private void refreshNowPlaying(boolean updateArtImage) {
        RadioModel currentRadio = RadioManager.getInstance().getCurrentRadio();
        updatePlayerInfo(currentRadio, updateArtImage);
    }

    /**
     * Switches between the tab view and the detail container. With showDetail true the tabs and
     * pager are hidden, the container is shown, the app bar is expanded and toolbarTint is
     * applied. With false the home title is restored. All action bar calls are skipped when there
     * is no support action bar.
     */
    private void setTabsMode(boolean showDetail) {
        binding.detailContainer.setVisibility(showDetail ? View.VISIBLE : View.GONE);
        binding.tabLayout.setVisibility(showDetail ? View.GONE : View.VISIBLE);
        binding.viewPager.setVisibility(showDetail ? View.GONE : View.VISIBLE);
        if (getSupportActionBar() != null) {
            getSupportActionBar().n(showDetail);
            getSupportActionBar().s(showDetail);
            getSupportActionBar().p(false);
            getSupportActionBar().o(false);
            if (showDetail) {
                setAppBarExpanded(true);
                getSupportActionBar().r(toolbarTint);
            } else {
                setTitleRes(R.string.title_home_screen);
            }
        }
    }

    /**
     * Обновляет вкладку избранного, когда она выбрана: при пустом списке
     * загружает его, иначе перезагружает, если список был помечен устаревшим.
     */
    private void refreshFavoritesTab(int tabIndex) {
        try {
            // The favorite index comes from fragments.indexOf, so it stays correct whichever
            // optional tabs exist. With both optional tabs the favorite tab is at 2; without the
            // discover tab it is at 1.
            if (favoriteFragment != null && tabIndex == fragments.indexOf(favoriteFragment)) {
                // Only emptiness matters, and the list that is read is discarded. A null or empty
                // result marks the tab stale and loads it, then returns before the stale branch,
                // so the reload waits for a later call.
                ArrayList loaded = dataManager.getFavorites(5);
                if (loaded == null || loaded.isEmpty()) {
                    favoritesStale = true;
                    loadFavorites();
                    return;
                }
            }
            // Reached for any other tab, and for the favorite tab when it has data. A stale flag
            // is cleared before the single reload it triggers.
            if (favoritesStale) {
                favoritesStale = false;
                reloadFavorites();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves the sheet to STATE_EXPANDED when it is in any other state, notifies the drag-drop
     * panel and turns dragging off. An already expanded sheet is left alone.
     */
    private void collapsePlayerSheet() {
        if (sheetBehavior.o0() != BottomSheetBehavior.STATE_EXPANDED) {
            sheetBehavior.R0(BottomSheetBehavior.STATE_EXPANDED);
            if (dragDropFragment != null) {
                dragDropFragment.onSheetExpanded();
            }

            setSheetDraggable(false);
        }
    }

    /**
     * Empty queries do nothing. If a search fragment is found by its tag, it is reused with the
     * new query. Otherwise any detail fragment is popped, the screen switches to detail mode, and
     * a new FragmentDetailList of type 8 is added without cache reads or pull refresh. Load-more
     * is allowed only for an online config.
     */
    private void openSearch(String query) {
        if (!TextUtils.isEmpty(query)) {
            hideKeyboard();

            FragmentDetailList search
                    = (FragmentDetailList) getSupportFragmentManager().h0("TAG_FRAGMENT_DETAIL_SEARCH");
            if (search != null) {
                search.search(query);
            } else {
                boolean allowLoadMore = false;
                if (configModel != null) {
                    allowLoadMore = configModel.isOnlineApp();
                }

                popDetailFragment();
                setTitleRes(R.string.title_search);
                setTabsMode(true);

                Bundle args = new Bundle();
                args.putInt("type", 8);
                args.putBoolean("allow_more", allowLoadMore);
                args.putString("search_data", query);
                args.putBoolean("read_cache", false);
                args.putBoolean("allow_refresh", false);
                args.putString("name_screen", getString(R.string.title_search));
                addFragment("TAG_FRAGMENT_DETAIL_SEARCH",
                        R.id.container,
                        FragmentDetailList.class.getName(),
                        0,
                        args);
            }
        }
    }

    /**
     * Posted to the UI thread by onPlaybackProgress. Each tick reloads the favorites fragment,
     * rechecks the favorites tab for the page now shown, and forwards progress to the drag-drop
     * panel.
     */
    private void onPlaybackTick(long progress, boolean isEnded) {
        if (favoriteFragment != null) {
            favoriteFragment.reload();
            refreshFavoritesTab(binding.viewPager.getCurrentItem());
        }
        if (dragDropFragment != null) {
            dragDropFragment.updateProgress(progress, isEnded);
        }
    }

    /**
     * Returns true so every touch on img_touch is consumed and does not reach the views beneath
     * it.
     */
    private static boolean consumeTouchEvent(View view, MotionEvent event) {
        return true;
    }

    /**
     * Consumes every touch on img_fake_touch, which setupBottomSheet wires to it.
     */
    private static boolean consumeFakeTouchEvent(View view, MotionEvent event) {
        return true;
    }

    /**
     * A tap on the mini bar opens the sheet to its expanded state.
     */
    private void onPlayerBarClick(View v) {
        collapsePlayerSheet();
    }

    /**
     * This is the action runDeferred executes. It calls playRadio directly, with no delay of its
     * own.
     */
    private void playRadioDelayed(RadioModel it, ArrayList<RadioModel> datas) {
        playRadio(it, datas);
    }

    /**
     * Updates the bar and the panel artwork for the new station. The list becomes the play queue
     * only when it is non-null and non-empty; with a null or empty list nothing is queued and
     * updatePlayButton is not called.
     */
    private void playRadio(RadioModel it, ArrayList<RadioModel> datas) {
        updatePlayerInfo(it, true);
        String urlCover = null;
        if (it != null) {
            urlCover = it.getArtWork(urlEndPoint);
        }

        if (dragDropFragment != null) {
            dragDropFragment.updateArtWork(urlCover);
        }

        if (datas != null && datas.size() > 0) {
            // Очередь заменяем только если список отличается от текущего.
            ArrayList<RadioModel> queue = RadioManager.getInstance().getQueue();
            if (queue == null || !dataManager.isSameList(queue, datas)) {
                // ArrayList.clone makes a shallow copy. Later changes to the caller's list
                // therefore do not alter the queue, but the station objects themselves are shared.
                ArrayList<RadioModel> clone = (ArrayList<RadioModel>) datas.clone();
                RadioManager.getInstance().setQueue(clone);
            }
            updatePlayButton(it);
        }
    }

    /**
     * Must run before setupTabs and applyBackgroundStyle, which read configModel and uiConfig.
     * Either may be null, and each reader then falls back to a default.
     */
    private void initConfig() {
        configModel = dataManager.loadConfig();
        uiConfig = dataManager.loadUiConfig();
        resetNavigation();
        selectNavItem(0);
        setTitleRes(R.string.title_home_screen);

        // A missing config leaves both the endpoint and the key null.
        urlEndPoint = configModel != null ? configModel.getUrlEndPoint() : null;
        apiKey = configModel != null ? configModel.getApiKey() : null;
    }

    /**
     * Runs once, from the first window focus. It builds the sheet, and if playback is active it
     * shows the bar and syncs the loading controls, the play/pause icon, the station info and the
     * cover. Otherwise the sheet stays hidden.
     */
    private void setupPlayerState() {
        setupBottomSheet();

        boolean isValidState = isPlaybackActive();
        setPlayerSheetVisible(isValidState);
        if (isValidState) {
            boolean isPlaying = RadioManager.getInstance().isPlaying();
            setPlaybackControlsVisible(RadioManager.getInstance().isLoading());
            updatePlayPauseIcon(isPlaying);
            refreshNowPlaying(true);

            PlayerMetadata.Snapshot info = RadioManager.getInstance().getTrackInfo();
            String artWork = info != null ? info.artWork : null;
            // A null snapshot or a snapshot without artwork passes null, and updateCoverArt then
            // falls back to the station artwork.
            updateCoverArt(artWork);
        }
    }

    /**
     * Делает фоны прозрачными, когда {@link UIConfigModel#getIsFullBg()} {@code == 1}.
     */
    private void applyBackgroundStyle() {
        try {
            // A null uiConfig counts as 0. Only the value 1 makes the pager, the container and the
            // background view transparent and gives the tabs the overlay color.
            if ((uiConfig != null ? uiConfig.getIsFullBg() : 0) == 1) {
                binding.detailContainer.setBackgroundColor(Color.TRANSPARENT);
                binding.viewPager.setBackgroundColor(Color.TRANSPARENT);
                binding.tabLayout.setBackgroundColor(getResources().getColor(R.color.tab_overlay_color));
                if (backgroundView != null) {
                    backgroundView.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wires the sheet and its callbacks. The order matters: coverSize is read before it is handed
     * to the behavior and before setPlayerSheetVisible uses it for padding. The sheet starts
     * collapsed and hidden.
     */
    private void setupBottomSheet() {
        View viewTouch = findViewById(R.id.img_fake_touch);
        viewTouch.setOnTouchListener((v, event) -> consumeFakeTouchEvent(v, event));
        coverSize = getResources().getDimensionPixelOffset(R.dimen.size_img_big);
        binding.playerBar.miniPlayer.setOnClickListener(v -> onPlayerBarClick(v));

        sheetBehavior = (YPYBottomSheetBehavior<RelativeLayout>) BottomSheetBehavior.k0(binding.playerBar.getRoot());
        sheetBehavior.M0(coverSize);
        sheetBehavior.R0(BottomSheetBehavior.STATE_COLLAPSED);
        sheetBehavior.Y(new BottomSheetBehavior.f() {
            // lastOfset holds the previous slide offset. isCollapsed records whether the app bar
            // was already collapsed during this drag; the state callback resets it when the sheet
            // settles collapsed.
            float lastOfset;
            boolean isCollapsed;

            @Override
            public void b(View view, float slideOffset) {
                try {
                    // The app bar collapses at most once per drag, and only after an earlier
                    // positive offset followed by a larger one. For example, offsets 0.1 then 0.3
                    // collapse it, while the first callback, with lastOfset still 0, does not.
                    if (lastOfset > 0 && slideOffset > lastOfset
                            && !isCollapsed) {
                        setAppBarExpanded(false);
                        isCollapsed = true;
                    }

                    lastOfset = slideOffset;

                    // Fade out/in artworks
                    binding.playerBar.miniPlayer.setVisibility(View.VISIBLE);
                    binding.playerBar.expandedPlayer.setVisibility(View.VISIBLE);

                    // Cross-fades the two views. At offset 0.25 the mini bar has alpha 0.75 and
                    // the expanded view 0.25. Both are made visible first so that the fade can be
                    // seen.
                    binding.playerBar.miniPlayer.setAlpha(1 - slideOffset);
                    binding.playerBar.expandedPlayer.setAlpha(slideOffset);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void c(View view, int newState) {
                try {
                    // When settled expanded, the app bar collapses, the mini bar hides and
                    // dragging is locked. When settled collapsed, the app bar is restored,
                    // dragging is unlocked and the mini bar returns. All other states are ignored.
                    if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                        setAppBarExpanded(false);
                        setMiniPlayerVisibility(true);
                        setSheetDraggable(false);
                    } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                        isCollapsed = false;
                        setAppBarExpanded(true);
                        setSheetDraggable(true);
                        setMiniPlayerVisibility(false);

                        // Скрываем плеер только если реально ничего не играет
                        if (!isPlaybackActive()) {
                            setPlayerSheetVisible(false);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        setPlayerSheetVisible(false);
    }

    /**
     * Registers tab titles and fragments under the same conditions and in the same order: top
     * chart, then discover when uiGenre is above 0, then favorites, then themes when uiThemes is
     * above 0. Without uiConfig both optional tabs appear, because the defaults are 5 and 3. Each
     * fragment gets its list type and options in a Bundle. An online config enables load-more and
     * refresh on the top chart and refresh on discover.
     */
    private void setupTabs() {
        binding.tabLayout.P(getResources().getColor(R.color.tab_text_normal_color),
                getResources().getColor(R.color.tab_text_focus_color));

        binding.tabLayout.setTabMode(TabLayout.MODE_FIXED);
        binding.tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        binding.tabLayout.setTabRippleColor(null);
        ViewCompat.E0(binding.tabLayout, 0);

        binding.viewPager.setPagingEnabled(true);

        int catTop5 = uiConfig != null ? uiConfig.getUiGenre() : 5;
        int uiTheme = uiConfig != null ? uiConfig.getUiThemes() : 3;

        boolean allowRefresh = false;
        if (configModel != null) {
            allowRefresh = configModel.isOnlineApp();
        }

        binding.tabLayout.i(binding.tabLayout.E().r(R.string.title_tab_top_chart));
        if (catTop5 > 0) {
            binding.tabLayout.i(binding.tabLayout.E().r(R.string.title_tab_discover));
        }
        binding.tabLayout.i(binding.tabLayout.E().r(R.string.title_tab_favorite));
        if (uiTheme > 0) {
            binding.tabLayout.i(binding.tabLayout.E().r(R.string.title_tab_themes));
        }

        Bundle top5 = new Bundle();
        top5.putInt("type", 2);
        top5.putBoolean("is_tab", true);
        top5.putBoolean("read_cache", true);
        top5.putBoolean("allow_more", allowRefresh);
        top5.putBoolean("allow_refresh", allowRefresh);
        top5.putBoolean("cache_when_no_data", true);

        topChartFragment =
                (FragmentTopChart) getSupportFragmentManager().p0().a(getClassLoader(), FragmentTopChart.class.getName());
        topChartFragment.Q1(top5);
        fragments.add(topChartFragment);

        if (catTop5 > 0) {
            Bundle discover = new Bundle();
            discover.putInt("type", 3);
            discover.putBoolean("is_tab", true);
            discover.putBoolean("read_cache", true);
            discover.putBoolean("allow_refresh", allowRefresh);
            discover.putBoolean("cache_when_no_data", true);

            Fragment explore =
                    (FragmentGenre) getSupportFragmentManager().p0().a(getClassLoader(), FragmentGenre.class.getName());
            explore.Q1(discover);
            fragments.add(explore);
        }

        Bundle favorite = new Bundle();
        favorite.putInt("type", 5);
        favorite.putBoolean("is_tab", true);
        favorite.putBoolean("offline_data", true);
        favorite.putBoolean("allow_refresh", false);
        favorite.putBoolean("allow_show_no_data", false);
        favoriteFragment =
                (FragmentFavorite) getSupportFragmentManager().p0().a(getClassLoader(), FragmentFavorite.class.getName());
        favoriteFragment.Q1(favorite);
        fragments.add(favoriteFragment);

        if (uiTheme > 0) {
            Bundle theme = new Bundle();
            theme.putInt("type", 4);
            theme.putBoolean("is_tab", true);
            theme.putBoolean("allow_more", true);
            theme.putBoolean("read_cache", true);
            theme.putBoolean("cache_when_no_data", true);
            Fragment themes =
                    (FragmentTheme) getSupportFragmentManager().p0().a(getClassLoader(), FragmentTheme.class.getName());
            themes.Q1(theme);
            fragments.add(themes);
        }

        // startTabIndex must be a valid index into fragments. Only that page is marked active
        // here.
        YPYFragment firstTab = (YPYFragment) fragments.get(startTabIndex);
        firstTab.setActive(true);
        TabPagerAdapter pagerAdapter =
                new TabPagerAdapter(getSupportFragmentManager(), fragments, binding.viewPager);
        binding.viewPager.setAdapter(pagerAdapter);
        // The limit equals the page count, which asks the pager to keep every tab page alive
        // instead of recreating it on each swipe.
        binding.viewPager.setOffscreenPageLimit(fragments.size());
        binding.viewPager.c(new TabLayout.h(binding.tabLayout) {
            @Override
            public void c(int position) {
                super.c(position);
            }
        });

        binding.tabLayout.h(new TabLayout.d() {
            @Override
            public void a(TabLayout.g tab) {
            }

            // Reads the selected position, hides the keyboard, expands the app bar, moves the
            // pager, rechecks favorites and refreshes that fragment. The position indexes
            // fragments directly, so the tab and fragment orders must match.
            @Override
            public void b(TabLayout.g tab) {
                hideKeyboard();
                int selectedPosition = tab.g();
                setAppBarExpanded(true);
                binding.viewPager.setCurrentItem(selectedPosition);
                refreshFavoritesTab(selectedPosition);
                YPYFragment frag = (YPYFragment) fragments.get(selectedPosition);
                frag.refresh();
            }

            @Override
            public void c(TabLayout.g tab) {
            }
        });

        // move to selected view
        binding.viewPager.setCurrentItem(startTabIndex);
    }

    @Override
    public boolean handleBackInFragments() {
        // Сначала даём вкладкам обработать «назад».
        try {
            // Offers back to each tab fragment in order, and the first one that handles it ends
            // the walk. If none handles it, or an exception occurs, the base class decides.
            if (fragments != null && fragments.size() > 0) {
                for (Fragment fragment : fragments) {
                    if (fragment instanceof YPYFragment && ((YPYFragment) fragment).handlesBack()) {
                        return true;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return super.handleBackInFragments();
    }

    /**
     * While loading, the transport buttons turn INVISIBLE so the layout does not shift, and the
     * loading view is shown. When not loading it is the reverse, with the loading view set to
     * GONE.
     */
    public void setPlaybackControlsVisible(boolean loadingPlayer) {
        binding.playerBar.playPauseButton.setVisibility(loadingPlayer ? View.INVISIBLE : View.VISIBLE);
        binding.playerBar.nextButton.setVisibility(loadingPlayer ? View.INVISIBLE : View.VISIBLE);
        binding.playerBar.previousButton.setVisibility(loadingPlayer ? View.INVISIBLE : View.VISIBLE);
        binding.playerBar.loadingView.setVisibility(loadingPlayer ? View.VISIBLE : View.GONE);
    }

    /**
     * Counts the call and runs the action at once on the calling thread. A null action is still
     * counted but not run.
     */
    public void runDeferred(DeferredAction r) {
        pendingActions++;
        NavigationHelper helper = navigationHelper;
        if (r != null) {
            r.run();
        }
    }

    /**
     * Resets the icon to play, then sends ACTION_PLAY if the given station is RadioManager's
     * current one. On an exception it resets the icon again and sends ACTION_STOP.
     */
    public void updatePlayButton(RadioModel it) {
        try {
            binding.playerBar.playPauseButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
            if (RadioManager.getInstance().isCurrent(it)) {
                sendAction(".action.ACTION_PLAY");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            binding.playerBar.playPauseButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
            sendAction(".action.ACTION_STOP");
        }
    }

    public void playRadioIfConnected(RadioModel radioModel, ArrayList<RadioModel> datas) {
        // Offline, the connect message is always shown. When no lost connection was recorded and a
        // session exists, playback is also stopped first.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            if (connectionLost) {
                showMessage(R.string.info_connect_to_play);
            } else {
                if (RadioManager.getInstance().hasSession()) {
                    sendAction(".action.ACTION_STOP");
                }
                showMessage(R.string.info_connect_to_play);
            }
            return;
        }
        PlayableItem current = RadioManager.getInstance().getCurrentRadio();
        // Choosing the station that is already current does nothing. Any other choice goes through
        // runDeferred.
        if (current != null && current.equals(radioModel)) {
            return;
        }

        runDeferred(() -> playRadioDelayed(radioModel, datas));
    }

    @Override
    public void onPlaybackProgress(int state, long progress, boolean isEnded) {
        // The top chart gets progress on the calling thread, while the favorites and drag-drop
        // updates are posted to the UI thread.
        super.onPlaybackProgress(state, progress, isEnded);

        if (topChartFragment != null) {
            topChartFragment.updateProgress(progress, isEnded);
        }

        runOnUiThread(() -> onPlaybackTick(progress, isEnded));
    }

    @Override
    public void onExit() {
        // refreshPlayback runs before isPlaybackActive is read. Active playback is stopped through
        // a command; when nothing plays, RadioManager is released directly instead.
        ThemeUtils.setImmersive(this, false);

        refreshPlayback();
        if (isPlaybackActive()) {
            sendAction(".action.ACTION_STOP");
        } else {
            RadioManager.getInstance().release();
        }
        super.onExit();
    }

    @Override
    public void onInitialize() {
        // Startup order: restore the tab index, refresh playback, load the config, then set up the
        // tabs, the views, the background style and the receiver. The sheet is not built here but
        // on the first window focus. If a back stack of detail fragments survived, detail mode is
        // restored with the top fragment's title when it has one.
        super.onInitialize();

        ThemeUtils.setImmersive(this, true);
        if (savedState != null) {
            startTabIndex = savedState.getInt("view_pager_index", 0);
        }

        refreshPlayback();
        initConfig();

        CoordinatorLayout.f params = (CoordinatorLayout.f) binding.appBarLayout.getLayoutParams();
        params.o(new FixAppBarLayoutBehavior());
        setNavigationEnabled(true);

        dragDropFragment = (FragmentDragDrop) getSupportFragmentManager().g0(R.id.fragment_drag_drop);
        View viewTouch = findViewById(R.id.img_touch);

        viewTouch.setOnTouchListener((v, event) -> consumeTouchEvent(v, event));
        binding.playerBar.previousButton.setOnClickListener(this);
        binding.playerBar.nextButton.setOnClickListener(this);
        binding.playerBar.playPauseButton.setOnClickListener(this);

        setupTabs();
        setupViews();
        applyBackgroundStyle();
        registerPlayerReceiver();

        if (backStack != null && backStack.size() > 0) {
            setTabsMode(true);
            YPYFragment frag = (YPYFragment) backStack.get(backStack.size() - 1);
            if (!TextUtils.isEmpty(frag.getTitle())) {
                setTitleText(frag.getTitle());
            }
        }
    }

    /**
     * true shows the pause icon and false the play icon. The drag-drop panel receives the same
     * flag.
     */
    public void updatePlayPauseIcon(boolean flag) {
        int resId = flag ? R.drawable.ic_pause_white_36dp : R.drawable.ic_play_arrow_white_36dp;
        binding.playerBar.playPauseButton.setImageResource(resId);
        if (dragDropFragment != null) {
            dragDropFragment.setPlaying(flag);
        }
    }

    @Override
    public void onNetworkLost() {
        super.onNetworkLost();
        // Only records a lost connection while playback is active, so onNetworkRestored resumes
        // only playback that was interrupted.
        if (isPlaybackActive()) {
            connectionLost = true;
            sendAction(".action.ACTION_CONNECTION_LOST");
        }
    }

    @Override
    public void onBindViews() {
        super.onBindViews();
        binding.playerBar.subtitleText.setGravity(8388613);
        binding.playerBar.titleText.setGravity(8388613);
        binding.playerBar.previousButton.setImageResource(R.drawable.ic_skip_previous_white_36dp);
        binding.playerBar.nextButton.setImageResource(R.drawable.ic_skip_next_white_36dp);
    }

    @Override
    public void onNetworkRestored() {
        super.onNetworkRestored();

        // The toggle command resumes playback that onNetworkLost marked, and the flag is cleared
        // first so a second restore does nothing.
        if (isPlaybackActive() && connectionLost) {
            connectionLost = false;
            sendAction(".action.ACTION_TOGGLE_PLAYBACK");
        }
    }

    @Override
    public void applyThemeColors() {
        setupToolbar(binding.toolbar);

        int primary = resolveColor(ThemeUtils.getPrimaryColor(this));
        int accent = resolveColor(ThemeUtils.getAccentColor(this));
        // The gradient is applied only when at least one of the two colors resolves to nonzero.
        // With both at 0 the mini bar keeps its layout background.
        if (primary != 0 || accent != 0) {
            GradientDrawable gd = createGradientDrawable(primary, 0, accent);
            binding.playerBar.miniPlayer.setBackground(gd);
        }

        if (dragDropFragment != null) {
            dragDropFragment.applyColors();
        }
    }

    /**
     * Collapses an expanded sheet and returns true so callers treat the event as handled;
     * otherwise it returns false and changes nothing. Dragging is turned off here, and the
     * collapsed state callback turns it back on once the sheet settles.
     */
    public boolean collapseIfExpanded() {
        if (sheetBehavior.o0() == BottomSheetBehavior.STATE_EXPANDED) {
            sheetBehavior.R0(BottomSheetBehavior.STATE_COLLAPSED);
            setSheetDraggable(false);
            return true;
        }
        return false;
    }

    public void setSheetDraggable(boolean draggable) {
        sheetBehavior.f1(draggable);
    }

    @Override
    public boolean onSupportNavigateUp() {
        if (collapseIfExpanded()) {
            return true;
        }
        if (super.onSupportNavigateUp()) {
            return true;
        } else if (popDetailFragment()) {
            setTabsMode(false);
            return true;
        }

        return false;
    }

    @Override
    protected ActivityMainBinding createBinding() {
        return ActivityMainBinding.inflate(getLayoutInflater());
    }

    /**
     * Opens a type 7 detail list for a genre, keyed by its cat_id; a null genre does nothing. With
     * no current tag the fragment is added plainly; otherwise it is added with a back stack under
     * the current tag.
     */
    public void openGenre(GenreModel cat) {
        if (cat != null) {
            boolean isOnline = false;
            if (configModel != null) {
                isOnline = configModel.isOnlineApp();
            }

            setTitleText(cat.getName());
            setTabsMode(true);

            Bundle args = new Bundle();
            args.putInt("type", 7);
            args.putBoolean("allow_more", true);
            args.putBoolean("read_cache", false);
            args.putBoolean("allow_refresh", true);
            args.putString("name_screen", cat.getName());
            // allow_refresh is put twice, and Bundle keeps the last value, so refresh follows
            // isOnline.
            args.putBoolean("allow_refresh", isOnline);
            args.putLong("cat_id", cat.getId());

            String tag = getCurrentTag();
            if (TextUtils.isEmpty(tag)) {
                addFragment("TAG_FRAGMENT_DETAIL_GENRE",
                        R.id.container,
                        FragmentDetailList.class.getName(),
                        0,
                        args);
            } else {
                addFragmentWithBackStack("TAG_FRAGMENT_DETAIL_GENRE",
                        R.id.container,
                        FragmentDetailList.class.getName(),
                        tag,
                        args);
            }
        }
    }

    @Override
    public void onClick(View v) {

        // Blocks the buttons only when a lost connection was recorded and the network is still
        // down. Otherwise the buttons send their commands even while offline.
        if (connectionLost) {
            if (!NetworkUtils.isNetworkAvailable(this)) {
                showMessage(R.string.info_connect_to_play);
                return;
            }
        }

        int id = v.getId();
        // The ids match the three buttons registered in onInitialize; any other view does nothing.
        if (id == R.id.btn_small_next) {
            sendAction(".action.ACTION_NEXT");
        } else if (id == R.id.btn_small_prev) {
            sendAction(".action.ACTION_PREVIOUS");
        } else if (id == R.id.btn_small_play) {
            sendAction(".action.ACTION_TOGGLE_PLAYBACK");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            getMenuInflater().inflate(R.menu.menu_main, menu);
            // Each check is on a non-empty literal, so all four items are always visible.
            menu.findItem(R.id.action_facebook).setVisible(!TextUtils.isEmpty("https://vk.com/exampleradio"));
            menu.findItem(R.id.action_insta).setVisible(!TextUtils.isEmpty("https://radio.example/feedback"));
            menu.findItem(R.id.action_website).setVisible(!TextUtils.isEmpty("https://radio.example"));
            menu.findItem(R.id.action_twitter).setVisible(!TextUtils.isEmpty("https://t.me/exampleradio"));

            // If inflating or finding any item throws, the method returns false, and Android then
            // does not show the menu.
            SearchController controller = SearchController.getInstance(this);
            controller.attach();

            attachSearch(menu, R.id.action_search, new SearchListener() {
                @Override
                public void onQueryTextSubmit(String query) {
                    // Empty submissions are ignored. Otherwise the query is written back to the
                    // search view without a second submit, and the search opens.
                    if (TextUtils.isEmpty(query)) {
                        return;
                    }
                    searchView.setQuery(query, false);
                    openSearch(query);
                }

                @Override
                public void onQueryTextChange(String newText) {
                }

                @Override
                public void onSearchExpanded() {
                }

                @Override
                public void onSearchCollapsed() {
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        // Active playback is stopped before the receiver is unregistered and the base cleanup
        // runs.
        if (isPlaybackActive()) {
            sendAction(".action.ACTION_STOP");
        }
        if (playerReceiver != null) {
            unregisterReceiver(playerReceiver);
            playerReceiver = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // При развёрнутом плеере клавиши громкости управляют громкостью плеера.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (sheetBehavior.o0() == BottomSheetBehavior.STATE_EXPANDED) {
                if (dragDropFragment != null) {
                    dragDropFragment.volumeUp();
                }
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (sheetBehavior.o0() == BottomSheetBehavior.STATE_EXPANDED) {
                if (dragDropFragment != null) {
                    dragDropFragment.volumeDown();
                }
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
            if (NetworkUtils.isNetworkAvailable(this) && isPlaybackActive()) {
                sendAction(".action.ACTION_NEXT");
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
            if (NetworkUtils.isNetworkAvailable(this) && isPlaybackActive()) {
                sendAction(".action.ACTION_PREVIOUS");
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            if (NetworkUtils.isNetworkAvailable(this)
                    && isPlaybackActive() && RadioManager.getInstance().isPlaying()) {
                sendAction(".action.ACTION_TOGGLE_PLAYBACK");
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            if (NetworkUtils.isNetworkAvailable(this)
                    && isPlaybackActive() && RadioManager.getInstance().hasSession() && !RadioManager.getInstance().isPlaying()) {
                sendAction(".action.ACTION_TOGGLE_PLAYBACK");
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) { // play/pause из шторки/гарнитуры
            if (NetworkUtils.isNetworkAvailable(this) && isPlaybackActive()) {
                sendAction(".action.ACTION_TOGGLE_PLAYBACK");
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch still returns the base result, so handled items are also passed up.
        int id = item.getItemId();
        if (id == R.id.action_sleep_mode) {
            showSleepDialog();
        } else if (id == R.id.action_rate_me) {
            // Opens the store page through IntentHelper and marks the rate prompt as shown.
            String packageApp = getPackageName();
            String appUrl =
                    String.format("https://www.rustore.ru/catalog/app/com.calteto.xgoose", packageApp);
            IntentHelper.openUrl(this, appUrl);
            ThemeUtils.setRateShown(this, true);
        } else if (id == R.id.action_facebook) {
            openLink(getString(R.string.title_facebook), "https://vk.com/exampleradio");
        } else if (id == R.id.action_twitter) {
            openLink(getString(R.string.title_twitter), "https://t.me/exampleradio");
        } else if (id == R.id.action_website) {
            openLink(getString(R.string.title_website), "https://radio.example");
        } else if (id == R.id.action_insta) {
            openLink(getString(R.string.title_instagram), "https://radio.example/feedback");
        } else if (id == R.id.action_term_of_use) {
            openLink(getString(R.string.title_term_of_use), "https://radio.example/app/term_of_use.php");
        } else if (id == R.id.action_privacy_policy) {
            openLink(getString(R.string.title_privacy_policy), "https://radio.example/app/privacy_policy.php");
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The index is saved only when the current pager item is non-negative, and onInitialize
        // reads it back into startTabIndex.
        if (binding.viewPager.getCurrentItem() >= 0) {
            outState.putInt("view_pager_index", binding.viewPager.getCurrentItem());
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The first window focus is the one-time point where the player sheet is set up; later
        // focus changes do nothing. initialized is set before setup, so a setup that throws is not
        // retried.
        super.onWindowFocusChanged(hasFocus);

        try {
            if (!initialized) {
                initialized = true;
                setupPlayerState();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The first four actions are checked independently and the rest form one else-if chain, so
     * every action is tested against both. For example, ACTION_COMPLETE runs its own block and
     * then matches nothing in the chain. action must be non-null. value carries the buffering
     * amount or the sleep time, and is -1 when the broadcast had none.
     */
    public void handleAction(String action, long value) {
        // Loading shows the spinner, refreshes the station info, and resets the panel's info and
        // artwork to the current station.
        if (action.equalsIgnoreCase(".action.ACTION_LOADING")) {
            setPlaybackControlsVisible(true);
            refreshNowPlaying(true);
            if (dragDropFragment != null) {
                dragDropFragment.setLoadingState(true);
                dragDropFragment.setInfoEnabled(false);
                RadioModel current = RadioManager.getInstance().getCurrentRadio();
                String artWork = current != null ? current.getArtWork(urlEndPoint) : null;
                dragDropFragment.updateArtWork(artWork);
            }
        }
        if (action.equalsIgnoreCase(".action.ACTION_DIMINISH_LOADING")) {
            setPlaybackControlsVisible(false);
            if (dragDropFragment != null) {
                dragDropFragment.setLoadingState(false);
                dragDropFragment.hideLoading();
            }
        }
        if (action.equalsIgnoreCase(".action.ACTION_RESET_INFO")) {
            if (dragDropFragment != null) {
                dragDropFragment.setInfoEnabled(false);
                dragDropFragment.updateArtWork(null);
            }
        }
        if (action.equalsIgnoreCase(".action.ACTION_COMPLETE")) {
            updatePlayPauseIcon(false);
            binding.playerBar.subtitleText.setText(R.string.info_radio_ended_title);
            if (dragDropFragment != null) {
                dragDropFragment.showEnded();
                dragDropFragment.updateArtWork(null);
            }
        }

        if (action.equalsIgnoreCase(".action.ACTION_CONNECTION_LOST")) {
            updatePlayPauseIcon(false);
            binding.playerBar.subtitleText.setText(R.string.info_radio_ended_title);
            if (dragDropFragment != null) {
                dragDropFragment.showEnded();
                dragDropFragment.updateArtWork(null);
            }
        } else if (action.equalsIgnoreCase(".action.ACTION_BUFFERING")) {
            setPlaybackControlsVisible(true);
            if (dragDropFragment != null) {
                dragDropFragment.setLoadingState(false);
                dragDropFragment.setBuffering(value);
            }
        } else if (action.equalsIgnoreCase(".action.ACTION_PAUSE")) {
            updatePlayPauseIcon(false);
        } else if (action.equalsIgnoreCase(".action.ACTION_PLAY")) {
            updatePlayPauseIcon(true);
        } else if (action.equalsIgnoreCase(".action.ACTION_STOP")
                || action.equalsIgnoreCase(".action.ACTION_ERROR")) {
            // Stop and error try to hide the bar, which setPlayerSheetVisible refuses while the
            // sheet is expanded. collapseIfExpanded then collapses it, and the collapsed callback
            // hides the bar if nothing is playing. An error also picks its message by network
            // state.
            updatePlayPauseIcon(false);
            setPlayerSheetVisible(false);
            if (dragDropFragment != null) {
                dragDropFragment.setTimeRemaining(0);
                dragDropFragment.setPlaying(false);
            }
            collapseIfExpanded();
            if (action.equalsIgnoreCase(".action.ACTION_ERROR")) {
                showMessage(NetworkUtils.isNetworkAvailable(this) ? R.string.info_play_error
                        : R.string.info_connect_to_play);
            }
        } else if (action.equalsIgnoreCase(".action.ACTION_UPDATE_INFO")) {
            refreshNowPlaying(false);
        } else if (action.equalsIgnoreCase(".action.ACTION_UPDATE_SLEEP_MODE")) {
            if (dragDropFragment != null) {
                dragDropFragment.setTimeRemaining(value);
            }
        }
    }

    /**
     * Uses the track cover, falling back to the current station's artwork. A null current station
     * throws inside the try, so the images stay as they were.
     */
    public void updateCoverArt(String artWork) {
        try {
            // Без обложки трека берём обложку текущей станции.
            if (TextUtils.isEmpty(artWork)) {
                artWork = RadioManager.getInstance().getCurrentRadio().getArtWork(urlEndPoint);
            }

            if (!TextUtils.isEmpty(artWork)) {
                GlideImageLoader.displayImage(this, binding.playerBar.artImage, artWork, R.drawable.ic_rect_img_default);
            } else {
                // artWork == null → показываем плейсхолдер
                binding.playerBar.artImage.setImageResource(R.drawable.ic_rect_img_default);
            }
            if (dragDropFragment != null) {
                dragDropFragment.updateArtWork(artWork);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Repeated calls are ignored while a receiver exists. The filter action carries the
     * package-name prefix, and the receiver is registered as not exported to other apps.
     */
    public void registerPlayerReceiver() {
        if (playerReceiver != null) {
            return;
        }
        playerReceiver = new PlayerReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction(getPackageName() + ".action.ACTION_BROADCAST_PLAYER");
        ContextCompat.registerReceiver(this, playerReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public void setAppBarExpanded(boolean isExpanded) {
        binding.appBarLayout.setExpanded(isExpanded);
    }

    /**
     * Unpacks player broadcasts. KEY_ACTION names the command. The cover command carries a string
     * value for updateCoverArt; every other command carries a long value, -1 when missing, for
     * handleAction. Empty actions or commands are dropped, and exceptions are printed.
     */
    private class PlayerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                try {
                    String action = intent.getAction();
                    if (action == null || TextUtils.isEmpty(action)) return;
                    if (action.equals(getPackageName() + ".action.ACTION_BROADCAST_PLAYER")) {
                        String command = intent.getStringExtra("KEY_ACTION");
                        if (TextUtils.isEmpty(command)) return;

                        if (command.equalsIgnoreCase(".action.ACTION_UPDATE_COVER_ART")) {
                            String urlCover = intent.getStringExtra("value");
                            updateCoverArt(urlCover);
                        } else {
                            long value = intent.getLongExtra("value", -1L);
                            handleAction(command, value);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

    }
}
