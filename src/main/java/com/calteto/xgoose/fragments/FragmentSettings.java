/*
 * Shows the app's settings screen as a dialog fragment, where each row displays a saved preference
 * from SharedPref and opens a TvDialogPanel to change it. Each row follows the same cycle: a label
 * updater reads the stored value, a dialog lets the user pick a new one, the choice is saved, and
 * then either the label is refreshed or the host activity is recreated. Theme and home-layout
 * changes recreate the activity, while the player background effect is applied to the running
 * activity directly. Much of the lifecycle code arranges D-pad focus so the screen can be used
 * with a remote. It builds an up/down chain through the visible rows and picks a default focused
 * row when nothing has focus.
 */
package com.calteto.xgoose.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;
import com.calteto.xgoose.R;
import com.calteto.xgoose.activities.ActivityOta;
import com.calteto.xgoose.activities.ActivityPromoCode;
import com.calteto.xgoose.activities.ActivityWebView;
import com.calteto.xgoose.activities.MainActivity;
import com.calteto.xgoose.database.prefs.AdsPref;
import com.calteto.xgoose.database.prefs.SharedPref;
import com.calteto.xgoose.utils.DpadFocusHelper;
import com.calteto.xgoose.utils.Tools;
import com.calteto.xgoose.utils.TvDialogPanel;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

public class FragmentSettings extends DialogFragment {

    private View root_view;
    /**
     * Set in onAttach, so it is only usable between attach and detach; every dialog, intent and
     * preference object is built from it.
     */
    private MainActivity activity;
    private LinearLayout parentView;
    RelativeLayout btnStartupAction;
    TextView txtStartupAction;
    RelativeLayout btnSwitchTheme;
    TextView txtThemeMode;

    private Toolbar toolbar;
    private TextView toolbarTitle;
    private ImageButton btnBack;

    TextView txt_cache_size;
    RelativeLayout btnHomeLayout;
    TextView txtHomeLayout;
    TextView txtPlayerBackgroundEffect;


    /**
     * Created in onCreateView before initView runs, because every label updater returns early
     * while this is still null.
     */
    SharedPref sharedPref;
    private String singleChoiceSelected;
    LinearLayout btnPermission;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (MainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The order matters: preferences first, then views and labels, then the toolbar, which
        // needs btnBack and parentView from initView.
        root_view = inflater.inflate(R.layout.fragment_settings, container, false);
        sharedPref = new SharedPref(activity);
        initView();
        setupToolbar();
        DpadFocusHelper.prepareFocusableTree(root_view);
        // Rows in their top-to-bottom navigation order; a row that is missing, hidden or disabled
        // is dropped, and the chain closes over the gap.
        int[] focusIds = new int[]{
                R.id.btn_back,
                R.id.btn_switch_theme,
                R.id.btn_home_layout,
                R.id.btn_player_background_effect,
                R.id.btn_startup_action,
                R.id.btn_stream_loss_action,
                R.id.btn_privacy_policy,
                R.id.btn_ota_updates,
                R.id.btn_permission,
                R.id.btn_disable_ads
        };
        java.util.List<View> visibleFocusViews = new ArrayList<>();
        for (int id : focusIds) {
            View v = root_view.findViewById(id);
            // For example, when btn_disable_ads is GONE, btn_permission becomes the last entry and
            // gets no down target.
            if (v != null && v.getVisibility() == View.VISIBLE && v.isEnabled()) {
                DpadFocusHelper.makeFocusable(v);
                visibleFocusViews.add(v);
            }
        }
        // Chain D-pad up/down navigation through the visible items
        for (int i = 0; i < visibleFocusViews.size(); i++) {
            View current = visibleFocusViews.get(i);
            if (i > 0) {
                current.setNextFocusUpId(visibleFocusViews.get(i - 1).getId());
            }
            if (i + 1 < visibleFocusViews.size()) {
                current.setNextFocusDownId(visibleFocusViews.get(i + 1).getId());
            }
        }
        // Deferred until after the first layout pass so that isShown reflects the final
        // visibility; the isAdded check skips this if the fragment was removed first.
        root_view.post(() -> {
            if (isAdded() && root_view != null) {
                View privacy = root_view.findViewById(R.id.btn_privacy_policy);
                if (privacy != null) {
                    DpadFocusHelper.makeFocusable(privacy);
                }
            }
            // Gives the theme row default focus only when nothing is focused yet, so focus the
            // user already moved is left alone.
            if (isAdded() && root_view != null && root_view.findFocus() == null) {
                View focusTarget = root_view.findViewById(R.id.btn_switch_theme);
                if (focusTarget != null && focusTarget.isShown()) {
                    focusTarget.requestFocus();
                }
            }
        });
        return root_view;
    }

    private void initView() {
        parentView = root_view.findViewById(R.id.parent_view);
        toolbar = root_view.findViewById(R.id.toolbar);
        // Pads the toolbar by the top system bar inset; onStart asks for insets again once the
        // view is attached.
        Tools.applyTopSystemBarInsets(toolbar);
        toolbarTitle = root_view.findViewById(R.id.toolbar_title);
        btnBack = root_view.findViewById(R.id.btn_back);
        btnPermission = root_view.findViewById(R.id.btn_permission);
        txtThemeMode = root_view.findViewById(R.id.txt_theme_mode);
        btnSwitchTheme = root_view.findViewById(R.id.btn_switch_theme);
        // Each label is filled before its click listener is set, so the row shows the stored value
        // as soon as it is drawn.
        updateThemeModeLabel();
        btnSwitchTheme.setOnClickListener(v -> showThemeModeDialog());
        btnHomeLayout = root_view.findViewById(R.id.btn_home_layout);
        txtHomeLayout = root_view.findViewById(R.id.txt_home_layout);
        updateHomeLayoutLabel();
        btnHomeLayout.setOnClickListener(v -> showHomeLayoutDialog());
        txtPlayerBackgroundEffect = root_view.findViewById(R.id.txt_player_background_effect);
        updatePlayerBackgroundEffectLabel();
        root_view.findViewById(R.id.btn_player_background_effect).setOnClickListener(v -> showPlayerBackgroundEffectDialog());
        btnStartupAction = root_view.findViewById(R.id.btn_startup_action);
        txtStartupAction = root_view.findViewById(R.id.txt_startup_action);
        updateStartupActionLabel();
        btnStartupAction.setOnClickListener(v -> showStartupActionDialog());
        // Kept as a local and captured by the listener, because both the choice dialog and the
        // delay dialog refresh this same label.
        TextView txtStreamLossAction = root_view.findViewById(R.id.txt_stream_loss_action);
        updateStreamLossActionLabel(txtStreamLossAction);
        root_view.findViewById(R.id.btn_stream_loss_action).setOnClickListener(v -> showStreamLossActionDialog(txtStreamLossAction));
        View adBtn = root_view.findViewById(R.id.btn_disable_ads);
        AdsPref adsPref = new AdsPref(activity);
        // The ad-removal row is shown only when the server config has loaded and ads are enabled
        // globally; otherwise it is GONE and the focus chain skips it.
        if (adsPref.isServerConfigLoaded() && adsPref.isGlobalAdsEnabled()) {
            adBtn.setVisibility(View.VISIBLE);
            adBtn.setOnClickListener(v -> startActivity(new Intent(activity, ActivityPromoCode.class)));
        } else {
            adBtn.setVisibility(View.GONE);
        }
        root_view.findViewById(R.id.btn_privacy_policy).setOnClickListener(v -> {
            Intent intent = new Intent(activity, ActivityWebView.class);
            intent.putExtra("title", activity.getResources().getString(R.string.title_setting_privacy));
            // The privacy policy URL is read when the row is clicked, not when the screen is
            // built, so a value stored later is still used.
            intent.putExtra("url", sharedPref.getPrivacyPolicy());
            activity.startActivity(intent);
        });
        root_view.findViewById(R.id.btn_ota_updates).setOnClickListener(v -> activity.startActivity(new Intent(activity, ActivityOta.class)));
        // The permission row is always hidden here, and onCreateView's focus chain therefore never
        // includes it.
        btnPermission.setVisibility(View.GONE);
    }

    /**
     * Hides the permission row again; the null check allows this to be called before onCreateView
     * has run.
     */
    public void permissionVisibility() {
        if (btnPermission != null) {
            btnPermission.setVisibility(View.GONE);
        }
    }

    private void clearCache() {
        TvDialogPanel.showConfirm(activity,
                getString(R.string.title_dialog_clear_clear_cache),
                getString(R.string.msg_clear_cache),
                getString(android.R.string.cancel),
                getString(R.string.option_ok),
                null,
                () -> {
                    FileUtils.deleteQuietly(activity.getCacheDir());
                    FileUtils.deleteQuietly(activity.getExternalCacheDir());
                    txt_cache_size.setText(getString(R.string.sub_setting_clear_cache_start) + " 0 Bytes " + getString(R.string.sub_setting_clear_cache_end));
                    Snackbar.make(activity.findViewById(android.R.id.content), getString(R.string.msg_cache_cleared), Snackbar.LENGTH_SHORT).show();
                });
    }

    private void initializeCache() {
        txt_cache_size.setText(getString(R.string.sub_setting_clear_cache_start) + " " +
                readableFileSize(getDirSize(activity.getCacheDir()) + getDirSize(activity.getExternalCacheDir())) + " " + getString(R.string.sub_setting_clear_cache_end));
    }

    /**
     * Adds up the byte lengths of all regular files under dir, recursing into subdirectories; a
     * null dir, or one whose listing fails, counts as 0.
     */
    public long getDirSize(File dir) {
        long size = 0;
        if (dir == null) {
            return size;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return size;
        }
        for (File file : files) {
            if (file != null && file.isDirectory()) {
                size += getDirSize(file);
            } else if (file != null && file.isFile()) {
                size += file.length();
            }
        }
        return size;
    }

    /**
     * Divides by the largest power of 1024 that fits, with at most one decimal place; for example,
     * 1536 gives log10(1536)/log10(1024) ≈ 1.06, which truncates to 1, so the result is 1.5 KB.
     */
    public static String readableFileSize(long size) {
        // Handles zero and negative sizes before the logarithm, since log10 of 0 or of a negative
        // number would not give a usable index.
        if (size <= 0) return "0 Bytes";
        final String[] units = new String[]{"Bytes", "KB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        // digitGroups reaches at most 4 for any long below 1024^5; larger sizes would index past
        // the units array.
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    private void setupToolbar() {
        if (toolbarTitle != null) {
            toolbarTitle.setText(R.string.title_settings);
        }
        // Waits 150 ms before closing, then pops this entry from the back stack if there is one
        // and always dismisses the dialog.
        btnBack.setOnClickListener(v -> {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                FragmentManager fm = activity.getSupportFragmentManager();
                if (fm.getBackStackEntryCount() > 0) fm.popBackStack();
                dismiss();
            }, 150);
        });
        themeColor();
    }

    /**
     * Stored values map to labels as 0 system, 2 dark, and anything else light, which matches the
     * dialog order system, light, dark.
     */
    private void updateThemeModeLabel() {
        if (txtThemeMode == null || sharedPref == null) return;
        int mode = sharedPref.getThemeMode();
        if (mode == SharedPref.THEME_MODE_SYSTEM) {
            txtThemeMode.setText(R.string.theme_mode_system);
        } else if (mode == SharedPref.THEME_MODE_DARK) {
            txtThemeMode.setText(R.string.theme_mode_dark);
        } else {
            txtThemeMode.setText(R.string.theme_mode_light);
        }
    }

    private void updateHomeLayoutLabel() {
        if (txtHomeLayout == null || sharedPref == null) return;
        // A grid layout shows the label of item 1 in the dialog and a list shows item 0, matching
        // the index mapping in showHomeLayoutDialog.
        txtHomeLayout.setText(sharedPref.isHomeGridLayout() ? "Иконки" : "Список");
    }

    private void showHomeLayoutDialog() {
        String[] items = new String[]{"Список", "Иконки"};
        // Index 1 means grid; the saved boolean is rebuilt from the choice as which == 1.
        int selected = sharedPref.isHomeGridLayout() ? 1 : 0;
        TvDialogPanel.showChoice(activity, "Представление", items, selected, getString(android.R.string.cancel), which -> {
            sharedPref.setHomeGridLayout(which == 1);
            // Recreates the activity 150 ms after saving so the new layout takes effect; the
            // checks skip this if the fragment or activity has gone away in the meantime.
            Tools.postDelayed(() -> {
                if (isAdded() && activity != null && !activity.isFinishing()) activity.recreate();
            }, 150);
        });
    }

    private void updatePlayerBackgroundEffectLabel() {
        if (txtPlayerBackgroundEffect == null || sharedPref == null) return;
        // Values 1 and 2 pick their own label, and any other value, 0 included, falls back to the
        // first label, in the same order as the dialog items.
        int effect = sharedPref.getPlayerBackgroundEffect();
        String value;
        if (effect == SharedPref.PLAYER_BACKGROUND_GRADIENT) {
            value = "Плавный переход";
        } else if (effect == SharedPref.PLAYER_BACKGROUND_MONOTONE) {
            value = "Монотонный";
        } else {
            value = "Размытая обложка";
        }
        txtPlayerBackgroundEffect.setText(value);
    }

    private void showPlayerBackgroundEffectDialog() {
        String[] items = new String[]{"Размытая обложка", "Плавный переход", "Монотонный"};
        int selected = sharedPref.getPlayerBackgroundEffect();
        TvDialogPanel.showChoice(activity, "Фон плеера", items, selected, getString(android.R.string.cancel), which -> {
            // The chosen index is stored as it is, so the order of items must stay in step with
            // the label mapping above.
            sharedPref.setPlayerBackgroundEffect(which);
            updatePlayerBackgroundEffectLabel();
            if (activity != null && !activity.isFinishing()) {
                // Applied to the running activity straight away, with no recreate, unlike the
                // theme and layout settings.
                activity.applyPlayerBackgroundEffect();
            }
        });
    }

    private void updateStartupActionLabel() {
        if (txtStartupAction == null || sharedPref == null) return;
        // 1 is home, 2 is favorites, and any other value falls back to the last station, the same
        // order as the dialog items, whose index is saved directly.
        int startup = sharedPref.getStartupAction();
        if (startup == SharedPref.STARTUP_ACTION_HOME) {
            txtStartupAction.setText(R.string.startup_action_home_short);
        } else if (startup == SharedPref.STARTUP_ACTION_FAVORITES) {
            txtStartupAction.setText(R.string.startup_action_favorites_short);
        } else {
            txtStartupAction.setText(R.string.startup_action_last_station_short);
        }
    }

    private void showStartupActionDialog() {
        String[] items = new String[]{
                getString(R.string.startup_action_last_station),
                getString(R.string.startup_action_home),
                getString(R.string.startup_action_favorites)
        };
        int selected = sharedPref.getStartupAction();
        TvDialogPanel.showChoice(activity, getString(R.string.title_setting_startup_action), items, selected, getString(android.R.string.cancel), which -> {
            sharedPref.setStartupAction(which);
            updateStartupActionLabel();
        });
    }

    private void updateStreamLossActionLabel(TextView label) {
        if (label == null || sharedPref == null) return;
        // The stored action is used directly as an index into items, so it is expected to be 0, 1
        // or 2.
        int action = sharedPref.getStreamLossAction();
        String[] items = new String[]{"Ждать восстановление", "Остановить", "Следующая станция"};
        String value = items[action];
        // Every action except waiting also shows its delay
        if (action != SharedPref.STREAM_LOSS_WAIT) {
            // For example, action 2 with a 10-second delay shows the third label followed by " ·
            // 10 с".
            value += " · " + sharedPref.getStreamLossDelaySeconds() + " с";
        }
        label.setText(value);
    }

    private void showStreamLossActionDialog(TextView label) {
        String[] items = new String[]{"Ждать восстановление", "Остановить поток", "Переключить на следующую станцию"};
        TvDialogPanel.showChoice(activity, "При потере связи", items, sharedPref.getStreamLossAction(), getString(android.R.string.cancel),
                which -> {
                    // The action is saved before the delay is asked for, so cancelling the delay
                    // dialog keeps the new action with the previously saved delay.
                    sharedPref.setStreamLossAction(which);
                    if (which == SharedPref.STREAM_LOSS_WAIT) {
                        updateStreamLossActionLabel(label);
                    } else {
                        showStreamLossDelayDialog(label);
                    }
                });
    }

    private void showStreamLossDelayDialog(TextView label) {
        EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setSingleLine(true);
        // Pre-filled with the current delay and the cursor placed at the end, so the user can edit
        // the value instead of retyping it.
        input.setText(String.valueOf(sharedPref.getStreamLossDelaySeconds()));
        input.setSelection(input.getText().length());
        // Converts 24 dp to pixels, with half of that used for the top and bottom padding.
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        input.setPadding(pad, pad / 2, pad, pad / 2);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        Dialog dialog = TvDialogPanel.showInput(activity,
                "Через сколько секунд выполнить действие?",
                "Отсчёт начинается после обнаружения потери связи.",
                input,
                getString(android.R.string.cancel),
                "Сохранить",
                () -> updateStreamLossActionLabel(label),
                () -> {
                    String raw = input.getText().toString().trim();
                    try {
                        // Empty or non-numeric input leaves the saved delay unchanged; only a
                        // value that parses as an int is stored.
                        if (!raw.isEmpty()) {
                            sharedPref.setStreamLossDelaySeconds(Integer.parseInt(raw));
                        }
                    } catch (NumberFormatException ignored) {
                    }
                    updateStreamLossActionLabel(label);
                });
        final int uiMode = getResources().getConfiguration().uiMode;
        // Only television UI mode gets the Done handling; on other devices the IME action keeps
        // its default behaviour.
        if ((uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION) {
            // On TV, "Done" hides the keyboard and moves focus to the save button
            input.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) v.getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    // Looked up inside the dialog returned by showInput, so this relies on
                    // TvDialogPanel's layout containing tv_dialog_positive.
                    View btnPositive = dialog.findViewById(R.id.tv_dialog_positive);
                    if (btnPositive != null) {
                        DpadFocusHelper.requestRemoteFocus(btnPositive);
                    }
                    // Returning true consumes the Done action, so the default IME handling does
                    // not run after focus has moved to the save button.
                    return true;
                }
                return false;
            });
        }
    }

    private void showThemeModeDialog() {
        String[] items = new String[]{
                getString(R.string.theme_mode_system),
                getString(R.string.theme_mode_light),
                getString(R.string.theme_mode_dark)
        };
        // The stored mode is used directly as the selected index, which works because the items
        // are ordered 0 system, 1 light, 2 dark.
        int selected = sharedPref.getThemeMode();
        TvDialogPanel.showChoice(activity, getString(R.string.title_setting_theme), items, selected, getString(android.R.string.cancel), which -> {
            sharedPref.setThemeMode(which);
            // Recreation is delayed 150 ms and skipped if the fragment is detached or the activity
            // is finishing.
            Tools.postDelayed(() -> {
                if (isAdded() && activity != null && !activity.isFinishing()) activity.recreate();
            }, 150);
        });
    }

    private void themeColor() {
        // Picks the background from getIsDarkTheme, which is a separate preference from the theme
        // mode chosen in the dialog.
        if (sharedPref.getIsDarkTheme()) {
            parentView.setBackgroundColor(ContextCompat.getColor(activity, R.color.color_dark_background));
        } else {
            parentView.setBackgroundColor(ContextCompat.getColor(activity, R.color.color_light_background));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature must be requested before the dialog's content is set, which is why it
        // is done here, right after creation.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Prepares the dialog for D-pad use once it is shown; onStart does the same in case the
        // dialog is already showing.
        dialog.setOnShowListener(dialogInterface -> DpadFocusHelper.prepareDialog(dialog));
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (toolbar != null) {
            // Asks for window insets again after the toolbar is attached, so the top inset padding
            // set up in initView gets applied.
            toolbar.post(() -> ViewCompat.requestApplyInsets(toolbar));
        }
        if (getDialog() != null) {
            DpadFocusHelper.prepareDialog(getDialog());
        }
        if (root_view != null) {
            root_view.post(() -> {
                // Moves focus to the first focusable view only when no child of the screen holds
                // focus.
                if (root_view != null && root_view.findFocus() == null) {
                    DpadFocusHelper.focusFirst(root_view);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (root_view != null) {
            root_view.post(() -> {
                // A post can run after the fragment has been removed, so the work stops if it is
                // no longer added.
                if (!isAdded() || root_view == null) {
                    return;
                }
                int[] focusIds = new int[]{
                        R.id.btn_disable_ads,
                        R.id.btn_switch_theme,
                        R.id.btn_home_layout,
                        R.id.btn_player_background_effect,
                        R.id.btn_startup_action,
                        R.id.btn_stream_loss_action,
                        R.id.btn_privacy_policy,
                        R.id.btn_permission,
                        R.id.btn_ota_updates
                };
                for (int id : focusIds) {
                    View v = root_view.findViewById(id);
                    if (v != null) {
                        DpadFocusHelper.makeFocusable(v);
                        // Turning off focus in touch mode makes a tap run the row's click listener
                        // straight away, instead of spending the first tap on taking focus.
                        v.setFocusableInTouchMode(false);
                    }
                }
                // Returning from a launched activity keeps any existing focus; otherwise the
                // ad-removal row is preferred, then the theme row, and each must actually be
                // shown.
                if (root_view.findFocus() == null) {
                    View focusTarget = root_view.findViewById(R.id.btn_disable_ads);
                    if (focusTarget == null || !focusTarget.isShown()) {
                        focusTarget = root_view.findViewById(R.id.btn_switch_theme);
                    }
                    if (focusTarget != null && focusTarget.isShown()) {
                        focusTarget.requestFocus();
                    }
                }
            });
        }
    }
}
