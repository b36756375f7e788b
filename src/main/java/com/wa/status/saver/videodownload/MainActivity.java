/*
 * Main screen of a status viewer. It shows two swipeable pages (recent and saved) under a toolbar,
 * with a side drawer, a multi-select edit mode and a full-screen media preview that the user drags
 * away to close. onCreate builds the views, restores or creates both page fragments, registers two
 * broadcast receivers and then asks for storage permission; once the permission is held,
 * StatusSavingService.performFetch is called. FetchStatusReceiver keeps .jpg and .mp4 paths in
 * recentStatusPaths and reloads the recent page, and SavedStatusReceiver reloads both pages. The
 * checked state of recentButton decides which page's adapter the edit-mode, select-all and
 * delete/download actions act on.
 */
package com.wa.status.saver.videodownload;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.viewpager.widget.ViewPager;

import com.wa.status.saver.videodownload.data.Report;
import com.wa.status.saver.videodownload.data.StatusMgr;
import com.wa.status.saver.videodownload.data.StatusSavingService;
import com.wa.status.saver.videodownload.views.MediaPageAdapter;
import com.wa.status.saver.videodownload.views.RecentFragment;
import com.wa.status.saver.videodownload.views.SavedFragment;
import com.wa.status.saver.videodownload.views.StatusPageAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import tech.gujin.toast.ToastUtil;

public class MainActivity extends AppCompatActivity {

    /**
     * Key in this activity's private preferences (getPreferences). onCreate and hideMultiOperation
     * read it, defaulting to false, and drawerWabDidTap writes it. It controls whether navGoWab is
     * shown.
     */
    public static String INCLUDE_WAB_PREF = "include_wab";

    /**
     * Returns 3 columns in portrait. Every other orientation value, including landscape and
     * undefined, gets 5.
     */
    public static int getCol(Context context){
        int orientation = context.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // In portrait
            return 3;
        } else {
            // In landscape
            return 5;
        }
    }

    private DrawerLayout mContent;
    private FrameLayout statusBarPlaceholder;
    private FrameLayout leftDrawer;
    private ImageButton includeWab;

    private Toolbar mToolbar;
    private LinearLayout multiView;
    private TextView multiLabel;
    private CheckBox navAllSelect;
    private ImageButton navGoWa;
    private ImageButton navGoWab;
    private ImageButton navMenu;
    private ImageButton navDelete;
    private ImageButton navDownload;



    private CheckBox recentButton;
    private View recentBottomLine;
    private TextView newsBubble;
    private CheckBox saveButton;
    private View saveBottomLine;


    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    final int MY_PERMISSION_REQUEST_WRITE_STORAGE = 100;
    private ViewPager viewPager;
    private ViewPager mediaPreview;

    private FrameLayout moveContainer;

    private FrameLayout statusPreview;
    /**
     * Raw screen Y of the previous touch event. Raw coordinates are used because they don't shift
     * when moveContainer itself moves, so each ACTION_MOVE delta is the finger's real travel.
     */
    private float mediaLastY;

    private RecentFragment recentFragment;
    private SavedFragment savedFragment;

    /**
     * Image and video paths from the latest fetch broadcast. It is created in
     * setupWhatsappDownloader and cleared and refilled on each fetch broadcast.
     * SavedStatusReceiver reuses it, so it must exist before either receiver can fire.
     */
    public ArrayList<String> recentStatusPaths;

    private FetchStatusReceiver fetchStatusReceiver;
    private SavedStatusReceiver savedStatusReceiver;
    private ApplicationObserver applicationObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The process-wide lifecycle observer is removed again in onDestroy. It reaches the
        // activity through AppUtils.mainActivity, which is set on the next line.
        applicationObserver = new ApplicationObserver();
        ProcessLifecycleOwner.get().getLifecycle().addObserver(applicationObserver);
        AppUtils.mainActivity =  MainActivity.this;
        ToastUtil.initialize(this);
        setContentView(R.layout.activity_main);
        // Looks up the platform's status bar height by name. If the lookup fails, resourceId is 0
        // and the placeholder height stays 0.
        int resourceId = this.getApplicationContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight = 0;
        if (resourceId > 0) {
            statusBarHeight = this.getApplicationContext().getResources().getDimensionPixelSize(resourceId);
        }

        statusBarPlaceholder = findViewById(R.id.id_statusbar_placeholder);
        statusBarPlaceholder.getLayoutParams().height = statusBarHeight;

        mContent = findViewById(R.id.id_main_content);

        //Toolbar will now take on default actionbar characteristics
        mToolbar = findViewById(R.id.toolbar);

        setSupportActionBar(mToolbar);

        // Throws NullPointerException if there is no support action bar, which setSupportActionBar
        // on the line above is expected to rule out.
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowTitleEnabled(false);

        multiView = findViewById(R.id.id_multi_operation);
        multiLabel = findViewById(R.id.id_multi_tv);

        navMenu = findViewById(R.id.id_nav_menu);
        navGoWa = findViewById(R.id.id_nav_go_wa);
        navGoWab = findViewById(R.id.id_nav_go_wab);

        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        // navGoWab's first visibility comes from the stored flag. hideMultiOperation repeats this
        // check each time edit mode ends.
        boolean savedWab = pref.getBoolean(INCLUDE_WAB_PREF, false);

        if (savedWab) {
            navGoWab.setVisibility(View.VISIBLE);
        } else {
            navGoWab.setVisibility(View.GONE);
        }

        navAllSelect = findViewById(R.id.id_nav_all);
        // Select-all forwards to the adapter of the page chosen by recentButton. Programmatic
        // setChecked calls also fire this listener when the state changes, as in
        // hideMultiOperation.
        navAllSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (recentButton.isChecked()) {
                    recentFragment.listAdapter.onCheckedChanged(buttonView, isChecked);
                } else {
                    savedFragment.listAdapter.onCheckedChanged(buttonView, isChecked);
                }
            }
        });
        navDelete = findViewById(R.id.id_nav_delete);
        navDownload = findViewById(R.id.id_nav_download);

        recentButton = findViewById(R.id.id_recent_button);
        recentBottomLine = findViewById(R.id.id_recent_bottom_line);
        newsBubble = findViewById(R.id.id_news_bubble);
        saveButton = findViewById(R.id.id_saved_button);
        saveBottomLine = findViewById(R.id.id_saved_bottom_line);
        leftDrawer = findViewById(R.id.id_drawer_left);
        includeWab = findViewById(R.id.id_include_wab);
        // includeWab uses its enabled state, not a checked state, as the stored on/off flag.
        includeWab.setEnabled(savedWab);

        // After a process restore the fragment manager already holds the pages under the pager's
        // tags, and those are the ones shown.
        recentFragment = (RecentFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.id_viewpager + ":0");
        savedFragment = (SavedFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.id_viewpager + ":1");
        // New fragments are built only when none were restored under the pager tags.
        if (recentFragment == null) {
            recentFragment = new RecentFragment(this);
        }
        if (savedFragment == null) {
            savedFragment = new SavedFragment(this);
        }

        // The list order fixes the page indexes: 0 is recent and 1 is saved. onPageSelected, the
        // button handlers and the fragment tags above all rely on it.
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(recentFragment);
        fragments.add(savedFragment);

        viewPager = findViewById(R.id.id_viewpager);
        viewPager.setAdapter(new StatusPageAdapter(getSupportFragmentManager(), fragments));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Edit mode is ended before the buttons are updated, so hideMultiOperation still
                // reads recentButton for the page being left. After a button tap the handler has
                // already done both steps, and setCurrentItem repeats them here.
                hideMultiOperation();
                if (position == 0) {
                    recentCheck();
                } else {
                    savedCheck();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        statusPreview = findViewById(R.id.id_main_preview);
        moveContainer = findViewById(R.id.id_move);
        // Drag-to-dismiss for the preview. The container follows the finger vertically, and the
        // dimmed backdrop fades as the distance grows.
        moveContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mediaLastY = event.getRawY();
                        return false;

                    case MotionEvent.ACTION_MOVE:
                        // Example: the last raw Y was 500 and the new one is 530, so dY is 30 and
                        // the container moves 30 pixels down.
                        float dY = event.getRawY() - mediaLastY;

                        moveContainer.setY(moveContainer.getY() + dY);

                        float y = moveContainer.getY();

                        // Dragging up or down counts the same because the absolute offset is used.
                        // Example: height 1200 gives a threshold of 400. At y = 100, delta is 100,
                        // so (1 - 0.25) * 255 = 191.25, truncated to 191. Multiplying by
                        // 0x01000000 puts 191 in the alpha byte of black. Values above 127
                        // overflow int into negatives, which still carry the right ARGB bits.
                        float threshold = moveContainer.getHeight() / 3.0f;

                        float delta = Math.abs(y);

                        if (delta < threshold) {
                            int gray = (int) ((1 - delta / threshold) * 255) * 0x01000000 ;
                            statusPreview.setBackgroundColor(gray);
                        } else {
                            statusPreview.setBackgroundColor(0x00000000);
                        }

                        mediaLastY = event.getRawY();

                        return false;

                    case MotionEvent.ACTION_UP:
                        float currentY = moveContainer.getY();
                        float threshold1 = moveContainer.getHeight() / 3.0f;
                        float delta1 = Math.abs(currentY);

                        // On release past a third of the height, the preview closes and the drawer
                        // is unlocked. Otherwise it snaps back. In both cases the opaque black
                        // backdrop is restored. Returning true consumes the UP event.
                        if (delta1 >= threshold1) {
                            moveContainer.setY(0);
                            statusPreview.setBackgroundResource(R.color.black);
                            statusPreview.setVisibility(View.GONE);
                            mContent.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                        } else {
                            moveContainer.setY(0);
                            statusPreview.setBackgroundResource(R.color.black);
                        }
                        return true;
                    default:
                        return false;

                }
            }
        });
        mediaPreview = findViewById(R.id.id_media_view);
        // Keeps two pages on each side of the current one alive, so nearby items don't have to be
        // rebuilt while swiping.
        mediaPreview.setOffscreenPageLimit(2);
        setupWhatsappDownloader();
    }

    @Override
    protected void onDestroy() {
        // Both receivers were registered in setupWhatsappDownloader. Setting them to null after
        // unregistering avoids a second unregister, which would throw IllegalArgumentException.
        if (fetchStatusReceiver != null) {
            unregisterReceiver(fetchStatusReceiver);
            fetchStatusReceiver = null;
        }
        if (savedStatusReceiver != null) {
            unregisterReceiver(savedStatusReceiver);
            savedStatusReceiver = null;
        }
        // Removing the observer stops the process lifecycle from calling back into this instance
        // after it is destroyed.
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(applicationObserver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Report.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Report.onPause(this);
    }

    public void navMenuDidTap(View view) {
        mContent.openDrawer(leftDrawer);
    }

    public void recentButtonDidTap(View view) {
        // The tap has already toggled the button; toggling it back lets hideMultiOperation find
        // the page being left.
        recentButton.toggle();
        hideMultiOperation();
        recentCheck();
        viewPager.setCurrentItem(0);
    }

    public void savedButtonDidTap(View view) {
        hideMultiOperation();
        savedCheck();
        viewPager.setCurrentItem(1);
    }

    /**
     * The other button is cleared first, and then updatePageButton derives both underline states
     * from recentButton alone.
     */
    private void recentCheck() {
        saveButton.setChecked(false);
        recentButton.setChecked(true);
        updatePageButton();
    }

    private void savedCheck() {
        recentButton.setChecked(false);
        saveButton.setChecked(true);
        updatePageButton();
    }

    private void updatePageButton() {
        boolean isRecent = recentButton.isChecked();
        // Only one underline is visible at a time, and INVISIBLE keeps its layout space.
        saveBottomLine.setVisibility(isRecent ? View.INVISIBLE : View.VISIBLE);
        recentBottomLine.setVisibility(isRecent ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The reported event name depends on the current page. The drawer is locked closed so it can't
     * be swiped open during selection. The recent page gets the download action and the saved page
     * gets delete, both app shortcuts are hidden, and only the current page's adapter enters edit
     * mode.
     */
    public void showMultiOperation() {
        Report.report(this, recentButton.isChecked() ? "batch_download_page_show" : "batch_delete_page_show");
        mContent.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        navMenu.setVisibility(View.GONE);
        navAllSelect.setVisibility(View.VISIBLE);
        if (recentButton.isChecked()) {
            navDownload.setVisibility(View.VISIBLE);
        } else {
            navDelete.setVisibility(View.VISIBLE);
        }
        navGoWa.setVisibility(View.GONE);
        navGoWab.setVisibility(View.GONE);
        multiView.setVisibility(View.VISIBLE);
        if (recentButton.isChecked()) {
            recentFragment.listAdapter.onEnterEditMode();
        } else {
            savedFragment.listAdapter.onEnterEditMode();
        }
    }

    public void hideMultiOperation() {
        // Both action buttons are hidden whichever page is shown. The preference is read again
        // because the drawer toggle may have changed it during edit mode.
        mContent.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        navMenu.setVisibility(View.VISIBLE);
        navAllSelect.setVisibility(View.GONE);
        navDelete.setVisibility(View.GONE);
        navDownload.setVisibility(View.GONE);
        navGoWa.setVisibility(View.VISIBLE);
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        boolean savedWab = pref.getBoolean(INCLUDE_WAB_PREF, false);
        if (savedWab) {
            navGoWab.setVisibility(View.VISIBLE);
        } else {
            navGoWab.setVisibility(View.GONE);
        }
        multiView.setVisibility(View.GONE);
        // If select-all was checked, this fires its listener and forwards an uncheck to the
        // current adapter before onExitEditMode runs.
        navAllSelect.setChecked(false);
        if (recentButton.isChecked()) {
            recentFragment.listAdapter.onExitEditMode();
        } else {
            savedFragment.listAdapter.onExitEditMode();
        }
    }

    public void updateSelectedCount(int count) {
        // Example: count 3 shows "3 Selected".
        multiLabel.setText(count + " Selected");
    }

    public void navCancelDidTap(View view) {
        hideMultiOperation();
    }

    public void navGoWabDidTap(View view) {
        Report.report(this,"wab_btn");
        openApp("com.whatsapp.w4b");
    }

    public void navGoWaDidTap(View view) {
        Report.report(this,"wa_btn");
        openApp("com.whatsapp");
    }

    public void navAllDidTap(View view) {
        navAllSelect.isChecked();
    }

    public void navDeleteDidTap(View view) {
        Report.report(AppUtils.mainActivity, "batch_delete_btn");
        // Deletion goes through a confirmation dialog. Download in navDownloadDidTap runs at once.
        showDeleteDialog();
    }

    public void navDownloadDidTap(View view) {
        Report.report(AppUtils.mainActivity, "batch_download_btn");
        // Always uses the recent page's adapter, because showMultiOperation only shows the
        // download button on that page.
        recentFragment.listAdapter.downloadAllCheckedStatusPaths();
        hideMultiOperation();
    }

    /**
     * Builds a launcher intent limited to the given package and starts the first matching
     * activity. If the package has no launcher activity, the list is empty and the tap does
     * nothing.
     */
    private void openApp(String packageName) {
        PackageManager mPackageManager = getPackageManager();
        Intent mIntent = new Intent(Intent.ACTION_MAIN);
        mIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mIntent.setPackage(packageName);
        final List<ResolveInfo> apps = mPackageManager.queryIntentActivities(mIntent, 0);

        if (apps.size() > 0) {
            ResolveInfo foundResolveInfo = apps.get(0);
            String className = foundResolveInfo.activityInfo.name;
            ComponentName launchComponent = new ComponentName(packageName, className);
            mIntent.setComponent(launchComponent);
            startActivity(mIntent);
        }
    }

    /**
     * Flips the stored flag and updates navGoWab to match. apply changes the in-memory preferences
     * at once and writes to disk in the background, so readers in this process see the new value
     * before performFetch runs.
     */
    public void drawerWabDidTap(View view) {
        includeWab.setEnabled(!includeWab.isEnabled());
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(INCLUDE_WAB_PREF, includeWab.isEnabled());
        if (includeWab.isEnabled()) {
            navGoWab.setVisibility(View.VISIBLE);
        } else {
            navGoWab.setVisibility(View.GONE);
        }
        editor.apply();
        StatusSavingService.performFetch(this);
    }

    public void drawerHelpDidTap(View view) {
        HelpActivity.intentStart(this);
        // The drawer is closed after starting the other screen, so it is shut when the user
        // returns.
        mContent.closeDrawer(Gravity.LEFT);
    }

    public void drawerFeedbackDidTap(View view) {
        FeedbackActivity.intentStart(this);
        mContent.closeDrawer(Gravity.LEFT);
    }

    /**
     * Closes the preview the same way as the preview branch of onBackPressed.
     */
    public void backButtonDidTap(View view) {
        statusPreview.setVisibility(View.GONE);
        mContent.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * Positive button: deletes the checked items of the saved page, then leaves edit mode.
     * Negative button: only dismisses, because AlertDialog closes itself on any button click.
     */
    private void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // 设置对话框的标题
        builder.setTitle("DELETE");

        // 设置对话框的消息内容
        builder.setMessage("Cannot be restored after deletion");

        // 设置对话框的按钮
        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
               savedFragment.listAdapter.deleteAllCheckedStatusPaths();
               hideMultiOperation();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // 创建并显示对话框
        builder.show();
    }

    /**
     * pos indexes into paths. A new adapter is built on every call, the drawer is locked closed,
     * and the page is selected only after the adapter is set, so the position refers to the new
     * list.
     */
    public void showPop(int pos, List<String> paths) {
        statusPreview.setVisibility(View.VISIBLE);
        mContent.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mContent.setEnabled(false);

        MediaPageAdapter mediaPageAdapter = new MediaPageAdapter(getSupportFragmentManager(), paths);
        mediaPreview.setAdapter(mediaPageAdapter);
        mediaPageAdapter.notifyDataSetChanged();
        mediaPreview.setCurrentItem(pos);
    }

    /**
     * Declares the enter/exit pair that this activity calls, under the same names, on each page's
     * listAdapter.
     */
    public interface EditorListener {
        void onEnterEditMode();
        void onExitEditMode();
    }

    /**
     * Both receivers are registered before fetchStatuses so that a broadcast sent right after a
     * fetch starts is not lost. RECEIVER_NOT_EXPORTED limits them to broadcasts from this app.
     */
    public void setupWhatsappDownloader() {
        IntentFilter intentFetchFilter = new IntentFilter(FetchStatusReceiver.PROCESS_FETCH);
        intentFetchFilter.addCategory(Intent.CATEGORY_DEFAULT);

        //Setup fetch listener and receiver
        fetchStatusReceiver = new FetchStatusReceiver();
        ContextCompat.registerReceiver(this, fetchStatusReceiver, intentFetchFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);

        IntentFilter intentSavedFilter = new IntentFilter(SavedStatusReceiver.PROCESS_SAVED);
        intentSavedFilter.addCategory(Intent.CATEGORY_DEFAULT);

        //Setup saved listener and receiver
        savedStatusReceiver = new SavedStatusReceiver();
        ContextCompat.registerReceiver(this, savedStatusReceiver, intentSavedFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);

        // Created before the fetch starts, because FetchStatusReceiver clears and fills it.
        recentStatusPaths = new ArrayList<>();

        fetchStatuses();
    }

    public void fetchStatuses() {
        askForStoragePermission();
    }
    /**
     * Checks only the write permission, but requests write and read together. Below API 23
     * permissions are granted at install, so the fetch starts at once. The request result arrives
     * in onRequestPermissionsResult.
     */
    public void askForStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE},
                        MY_PERMISSION_REQUEST_WRITE_STORAGE);

            } else {
                StatusSavingService.performFetch(this);

            }
        }
        else {
            StatusSavingService.performFetch(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSION_REQUEST_WRITE_STORAGE:
            {
                // Only the first result, the write permission, is examined. An empty result from
                // an interrupted request falls into the denial branch.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    StatusSavingService.performFetch(this);
                } else {
                    // After a denial that may be asked again, a fresh instance is started, whose
                    // onCreate asks for the permission again. A denial for good, or one by the
                    // platform, shows no rationale and leaves the screen as it is.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        startActivity(new Intent(this, MainActivity.class));
                        finish();
                    }
                    // The toast is shown on every denial, including the case where a fresh
                    // instance was just started.
                    ToastUtil.show("No read external storage permission");
                }
            }break;
        }
    }
    public void updateNewStatusesBubble(int count) {
        // Example: 4 shows "4". Zero or a negative count hides the bubble but keeps its space.
        if (count > 0) {
            newsBubble.setText(count + "");
            newsBubble.setVisibility(View.VISIBLE);
        } else {
            newsBubble.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Inner (non-static) receiver, so it updates this activity's fields and fragments directly.
     */
    public class FetchStatusReceiver extends BroadcastReceiver {

        public static final String PROCESS_FETCH = "setup-all-views";

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing count defaults to 0, which hides the bubble.
            int newListCount = intent.getIntExtra("new-statuses-COUNT", 0);
            ArrayList<String> statusPaths = intent.getStringArrayListExtra(
                    "fetched-statuses");

            // The list is cleared even when the intent carries no paths, so a null list leaves
            // recentStatusPaths empty while the recent page keeps its old content.
            recentStatusPaths.clear();

            if (statusPaths != null) {
                for (String path : statusPaths) {
                    // Keep only images and videos
                    if (path.endsWith(".jpg")) {
                        recentStatusPaths.add(path);
                    } else if (path.endsWith(".mp4")){
                        recentStatusPaths.add(path);
                    }
                }
                recentFragment.reload(StatusMgr.getInstance().filterRecentStatusPaths(recentStatusPaths));
            } else {
                ToastUtil.show("No status at the moment");
            }

            updateNewStatusesBubble(newListCount);

        }
    }

    public class SavedStatusReceiver extends BroadcastReceiver {

        /**
         * Action string that the saved filter in setupWhatsappDownloader matches.
         */
        public static final String PROCESS_SAVED = "download-status";

        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores the intent's content and reloads both pages from the current
            // recentStatusPaths and StatusMgr's saved list.
            recentFragment.reload(StatusMgr.getInstance().filterRecentStatusPaths(recentStatusPaths));
            savedFragment.reload(StatusMgr.getInstance().savedStatusPaths);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes one layer at a time: the drawer first, then the preview, then edit mode, and
        // only then the default back behavior.
        if (mContent.isDrawerOpen(leftDrawer)) {
            mContent.closeDrawer(Gravity.LEFT);
        } else {
            if (statusPreview.getVisibility() == View.VISIBLE) {
                statusPreview.setVisibility(View.GONE);
                mContent.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            } else {
                if (navAllSelect.getVisibility() == View.VISIBLE) {
                    hideMultiOperation();
                } else {
                    super.onBackPressed();
                }
            }
        }
    }

    /**
     * Process-wide observer: each time the app's process comes to the foreground, it starts a
     * fetch through the activity stored in AppUtils.mainActivity. Going to the background does
     * nothing.
     */
    class ApplicationObserver implements LifecycleObserver {

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        void onForeground() {

            // Refresh statuses when the app comes to the foreground
            if (AppUtils.mainActivity != null) {
                StatusSavingService.performFetch(AppUtils.mainActivity);
            }
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        void onBackground() {
        }

    }
}
