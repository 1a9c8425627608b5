/*
 * A chat input panel that pairs a swipeable ViewPager of emoticon pages with a scrolling TabHost
 * strip, one tab per page. Pages are kept in one array: index 0 is the recently used list, index 1
 * is emoji, and each later index is one sticker pack. initViews wires the views, builds the
 * adapter and the first set of tabs from saved packs, and starts a one-time category request.
 * updateStickerTabs rebuilds pages and tabs whenever the pack list changes. onTabChanged and the
 * pager's onPageSelected keep the selected tab and the shown page on the same index.
 */
package com.syriza.cmp.sticker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.syriza.cmp.freecall.R;

import app.ui.AnalyticsLogger;
import app.chat.ui.ChatWindowFragment;
import app.sticker.FileDeleteCallback;
import app.sticker.StickerPack;
import app.sticker.net.GetUserTabStickerCategoryTask;
import message.MessageTextFormatter;
import ui.StickerIconLoadListener;

import java.io.File;
import java.util.ArrayList;

/**
 * Inflates its layout in the constructor but looks up no child views until initViews runs. The
 * host should set editText, userId and fragment first, because the adapter and the category
 * request read them there.
 */
public class EmoticonPanel3 extends FrameLayout implements TabHost.OnTabChangeListener {

    /**
     * Receives activity results for the download screen (request 1000) and the sticker shop
     * (request 1001); when null, the hosting Activity receives them instead.
     */
    public Fragment fragment;

    /**
     * Must be a ChatWindowFragment.ChatEmoticonListener by the time a type-2 item is clicked,
     * because the adapter casts it to reach the chat window.
     */
    public EmoticonItemClickListener emoticonItemClickListener;

    public HorizontalScrollView tabScrollView;

    public ViewPager pager;

    public TabHost tabHost;
    public EditText editText;

    public ImageView emoticonButton;

    /**
     * Compared with defaultIconRes in hide to decide whether there is anything to reset.
     */
    public int currentImageId;

    public int defaultIconRes;
    public int selectedIconRes;

    public String userId;

    /**
     * Static, so it is shared by every panel in the process: the first initViews that finds it
     * false sets it and starts the category request, and later panels skip the request while it
     * stays true.
     */
    public static boolean downloadStarted = false;

    public EmoticonPanel3(Context context, AttributeSet attrs) {
        super(context, attrs);

        defaultIconRes = R.drawable.btn_emotion;
        selectedIconRes = R.drawable.btn_emotion_selected;

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.panel_emoticon3, this, true);
    }
    /**
     * Backs the pager with the pages array, which is filled lazily: the two default pages always
     * exist, and sticker slots may stay null until instantiateItem builds them from stickerPacks.
     */
    public class EmoticonPagerAdapter extends PagerAdapter {
        public Context context;
        public EmoticonView[] pages;
        public EmoticonView[] defaultPages;

        public EmoticonView.OnEmoticonViewItemClickListener itemClickListener;
        public EmoticonView.OnStickerDownloadRequestListener downloadListener;

        /**
         * Source for the lazily created sticker pages; index i here feeds page defaultPages.length
         * + i.
         */
        public ArrayList<StickerPack> stickerPacks;

        public EmoticonPagerAdapter(Context context) {
            this.context = context;
            // Both fields start as the same two-slot array; updateStickerTabs later points pages
            // at a longer copy whose first two slots are the same views.
            pages = defaultPages = new EmoticonView[2];
            itemClickListener = new EmoticonView.OnEmoticonViewItemClickListener() {
                @Override
                public void onEmoticonViewItemClick(int eType, String code, int resId) {
                    // Only type-2 clicks are sent as chat messages, through the extended or the
                    // plain send path; every click, of any type, also updates the history page
                    // below.
                    if (eType == 2 && emoticonItemClickListener != null) {
                        ChatWindowFragment chatWindow = ((ChatWindowFragment.ChatEmoticonListener) emoticonItemClickListener).chatWindow;
                        if (chatWindow.extendedSendMode) {
                            chatWindow.sendExtendedMessage(null, null, code, 4);
                        } else {
                            chatWindow.sendStickerMessage(code, 4);
                        }
                    }

                    // Moves the clicked code to the front of the history page. Example: a code at
                    // index 5 is removed and reinserted at 0; an unknown code (index -1) in a full
                    // list of 32 first drops index 31, so the size stays 32. codes and icons are
                    // parallel lists and are always changed together.
                    EmoticonView v = defaultPages[0];
                    if (v.type == EmoticonView.EmoticonViewType.History) {
                        EmoticonView.EmoticonGridAdapter h = v.adapter;
                        int index = h.codes.indexOf(code);
                        // Index 0 means the code is already first, so nothing changes and no
                        // redraw is requested.
                        if (index != 0) {
                            if (index > 0) {
                                h.codes.remove(index);
                                h.icons.remove(index);
                            }
                            else {
                                if (h.codes.size() >= 32) {
                                    h.codes.remove(31);
                                    h.icons.remove(31);
                                }
                            }
                            h.codes.add(0, code);
                            h.icons.add(0, resId);
                            h.notifyDataSetChanged();
                        }
                    }
                }
            };

            downloadListener = new EmoticonView.OnStickerDownloadRequestListener() {
                @Override
                public void onDownloadRequest(EmoticonView view, StickerPack.PackInfo sticker) {
                    // The download screen installs the pack; its result (request 1000, as from a
                    // pack's detail) goes to the fragment when there is one.
                    Intent intent = new Intent(getContext(), StickerDownloadActivity.class);
                    // putExtra only accepts this argument because PackInfo is Serializable or
                    // Parcelable.
                    intent.putExtra("category", sticker);
                    // Casting getContext to Activity means the panel must be inflated with an
                    // Activity context.
                    if (fragment != null) {
                        fragment.startActivityForResult(intent, 1000);
                    } else {
                        ((Activity) getContext()).startActivityForResult(intent, 1000);
                    }
                }
            };

            EmoticonView v;

            // The default pages get no pack, and each receives editText as it stands when the
            // adapter is built.
            v = new EmoticonView(context, EmoticonView.EmoticonViewType.History, null);
            v.inputField = EmoticonPanel3.this.editText;
            v.setOnEmoticonViewItemClickListener(this.itemClickListener);

            defaultPages[0] = v;

            v = new EmoticonView(context, EmoticonView.EmoticonViewType.Emoji, null);
            v.inputField = EmoticonPanel3.this.editText;
            v.setOnEmoticonViewItemClickListener(this.itemClickListener);

            defaultPages[1] = v;
        }

        @Override
        public int getCount() {
            // Counts null sticker slots as well; instantiateItem fills them on demand.
            return pages.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Returns POSITION_NONE for a view that is no longer in pages, so after updateStickerTabs
         * swaps the array, notifyDataSetChanged makes the pager drop it. A kept view reports its
         * new index.
         */
        @Override
        public int getItemPosition(Object object) {
            int index = POSITION_NONE;
            if (pages != null) {
                for (int i = 0; i < pages.length; i++) {
                    if (pages[i] == object) {
                        index = i;
                        break;
                    }
                }
            }
            return index;
        }

        /**
         * Removes the view from the pager but leaves it in pages, so scrolling back reuses it
         * instead of rebuilding it.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public Object instantiateItem(View container, int position) {
            // A non-null slot is reused; a null slot below defaultPages.length takes the default
            // page, and a higher one is built from the pack list.
            EmoticonView v = pages[position];
            if (v == null) {
                if (position < defaultPages.length) {
                    v = defaultPages[position];
                }
                else {
                    // Example: position 3 with two default pages gives packIndex 1, the second
                    // pack.
                    int packIndex = position - defaultPages.length;
                    if (stickerPacks != null && packIndex < stickerPacks.size()) {
                        StickerPack.PackInfo pack = stickerPacks.get(packIndex).info;

                        v = new EmoticonView(context, EmoticonView.EmoticonViewType.Sticker, pack);
                        v.setOnEmoticonViewItemClickListener(this.itemClickListener);
                        v.setOnStickerDownloadRequestListener(this.downloadListener);
                        // the pack list is no longer needed once every sticker page exists
                        boolean allLoaded = true;
                        // Skips the current position because it is filled just after this scan.
                        // When no other slot is empty, the pack list is released; from then on,
                        // any slot that is still null cannot be built.
                        for (int i = defaultPages.length; i < pages.length; i++) {
                            if (i != position && pages[i] == null) {
                                allLoaded = false;
                                break;
                            }
                        }
                        if (allLoaded) {
                            stickerPacks = null;
                        }
                    }
                }
                pages[position] = v;
            }
            // v stays null when there is no pack for this position; then nothing is added and null
            // is returned.
            if (v != null) {
                ViewPager pager = (ViewPager) container;
                // A view that is still a child of the pager is detached first, since adding a view
                // that already has a parent throws.
                if (pager.indexOfChild(v) >= 0) {
                    pager.removeView(v);
                }
                pager.addView(v);
            }

            return v;
        }
    }

    /**
     * Tab content is never shown, because the pager displays the pages, so each tab gets an empty
     * zero-size view.
     */
    public static class EmptyTabContentFactory implements TabHost.TabContentFactory {
        public final Context context;

        public EmptyTabContentFactory(Context context) {
            this.context = context;
        }

        @Override
        public View createTabContent(String tag) {
            View v = new View(this.context);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }

    /**
     * Setting the adapter must come before updateStickerTabs, which casts pager.getAdapter().
     * TabHost.setup() is needed before tabs can be added to a TabHost found by id.
     */
    public final void initViews() {
        Context context = getContext();
        tabScrollView = findViewById(R.id.horizontalScrollView);
        pager = findViewById(R.id.pager);
        // Keeps two pages on each side of the current one attached, so nearby sticker grids are
        // not rebuilt on every swipe.
        pager.setOffscreenPageLimit(2);
        tabHost = findViewById(android.R.id.tabhost);
        tabHost.setup();
        pager.setAdapter(new EmoticonPagerAdapter(context));
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int index) {
                tabHost.setCurrentTab(index);

                // Scrolls the tab strip so the selected tab is centered on the screen width.
                // Example: a display 1080 wide, a tab 120 wide at left 600 gives mid 60, offset 60
                // - 540 = -480, and scroll x 120, which puts the tab's center at 540. Tabs near
                // the start would give a negative x, so it is clamped to 0.
                View tab = tabHost.getTabWidget().getChildAt(index);
                if (tab != null) {
                    Point size = new Point();
                    WindowManager wm = ((Activity)getContext()).getWindowManager();
                    Display d = wm.getDefaultDisplay();
                    d.getSize(size);

                    // center the selected tab in the scroll view
                    int mid = tab.getWidth() / 2;
                    int offset = mid - (size.x / 2);
                    int y = tab.getLeft() + offset;
                    if (y < 0) {
                        y = 0;
                    }
                    tabScrollView.scrollTo(y, 0);
                }
            }
        });

        // Builds the first tabs from packs saved on the device with downloaded false, so reused
        // pages show a download prompt and the history list is not pruned.
        updateStickerTabs(context, StickerPack.loadSavedPacks(context), false);
        // Registered after the first build, so the tabs added there do not move the pager through
        // onTabChanged.
        tabHost.setOnTabChangedListener(this);

        findViewById(R.id.add).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageTextFormatter.openStickerShop((Activity) getContext(), EmoticonPanel3.this.fragment, 1001);
                AnalyticsLogger.logEvent(getContext(), userId, "OpenView", "StickerMarket", "ChatRoom");
            }
        });
        // The progress bar replaces the add button while the request runs; TabCallback gives the
        // task a reference to this panel.
        if (!downloadStarted) {
            downloadStarted = true;
            GetUserTabStickerCategoryTask t = new GetUserTabStickerCategoryTask(context, userId, false);
            t.listener = new TabCallback(this);
            t.sendRequest(t.context.getString(R.string.process_message_download), null);
            setProgressVisible(true);
        }
    }

    /**
     * Does nothing when the icon is already the default and the panel is already gone. Otherwise
     * the reset is posted, so it runs on the UI thread after the current message.
     */
    public void hide() {
        if (currentImageId != defaultIconRes || getVisibility() != View.GONE) {
            post(new Runnable() {

                @Override
                public void run() {
                    if (emoticonButton != null) {
                        emoticonButton.setImageResource(defaultIconRes);
                    }
                    currentImageId = defaultIconRes;
                    EmoticonPanel3.this.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Builds a two-state tab icon. The active set (selected by default) shows the small icon and
     * the default set (empty by default) shows the unactive icon, each decoded from the tab
     * directory. A missing or undecodable file falls back to defaultDrawable or the stock sticker
     * image and, if startDownload is set, starts a download into the same path. The active state
     * is added first because a StateListDrawable picks the first matching entry and an empty state
     * set matches every state.
     */
    public final void setStickerIcon(Context context, final StickerPack.PackInfo pack, ImageView v, Drawable defaultDrawable, boolean startDownload, int[] activeStateSet, int[] defaultStateSet) {
        if (activeStateSet == null) {
            activeStateSet = new int[]{android.R.attr.state_selected};
        }
        if (defaultStateSet == null) {
            defaultStateSet = new int[0];
        }
        StateListDrawable tabIcon = new StateListDrawable();
        Bitmap activeIcon = null;
        File dir = StickerPack.getTabDir(StickerPack.getStickerDir(context));
        File file = new File(dir, pack.smallIconFileName);
        if (file.exists()) {
            activeIcon = BitmapFactory.decodeFile(file.getPath());
        }
        if (activeIcon == null) {
            if (defaultDrawable == null) {
                defaultDrawable = context.getResources().getDrawable(R.drawable.img_default_sticker);
            }
            tabIcon.addState(activeStateSet, defaultDrawable);
            if (startDownload) {
                StickerIconLoadListener listener = new StickerIconLoadListener(this, context, pack, v);
                // The download URL is pack.url, folderName and file name joined by "/", and it is
                // saved under the same name the file check looked for.
                String url = pack.url + "/" + pack.folderName + "/" + pack.smallIconFileName;
                File d = StickerPack.getTabDir(StickerPack.getStickerDir(context));
                StickerPack.startDownload(context, url, new File(d, pack.smallIconFileName).getPath(), listener, null);
            }
        }
        else {
            tabIcon.addState(activeStateSet, new BitmapDrawable(context.getResources(), activeIcon));
        }

        Bitmap defaultIcon = null;
        // When the pack has no unactive icon name, the default state always uses the fallback
        // drawable and nothing is downloaded for it.
        if (!TextUtils.isEmpty(pack.unactiveIconFileName)) {
            dir = StickerPack.getTabDir(StickerPack.getStickerDir(context));
            file = new File(dir, pack.unactiveIconFileName);
            if (file.exists()) {
                defaultIcon = BitmapFactory.decodeFile(file.getPath());
            }
        }
        if (defaultIcon == null) {
            // defaultDrawable may already have been replaced with the stock image above, so both
            // states can share one drawable.
            Drawable drawable = defaultDrawable;
            if (drawable == null) {
                drawable = context.getResources().getDrawable(R.drawable.img_default_sticker);
            }
            tabIcon.addState(defaultStateSet, drawable);
            if (startDownload) {
                StickerIconLoadListener listener = new StickerIconLoadListener(this, context, pack, v);
                if (!TextUtils.isEmpty(pack.unactiveIconFileName)) {
                    String url = pack.url + "/" + pack.folderName + "/" + pack.unactiveIconFileName;
                    File d = StickerPack.getTabDir(StickerPack.getStickerDir(context));
                    file = new File(d, pack.unactiveIconFileName);
                    FileDeleteCallback callback = new FileDeleteCallback(file, listener);
                    StickerPack.startDownload(context, url, file.getPath(), callback, null);
                }
            }
        }
        else {
            tabIcon.addState(defaultStateSet, new BitmapDrawable(context.getResources(), defaultIcon));
        }

        v.setImageDrawable(tabIcon);
    }

    /**
     * Saves the selection so it can be restored after the tabs are cleared. History and emoji (0
     * and 1) are kept by index. A sticker tab is kept by its tag, the pack folderName: savedTabPos
     * is reset to 0 and set again when the same folder is re-added. A pack that is no longer
     * present leaves 0, and no tab is selected explicitly.
     */
    public final void updateStickerTabs(Context context, ArrayList<StickerPack> packInfoes, boolean downloaded) {
        int savedTabPos = tabHost.getCurrentTab();
        String savedTabTag = null;
        if (savedTabPos > 1) {
            savedTabTag = tabHost.getCurrentTabTag();
            savedTabPos = 0;
        }

        EmoticonPagerAdapter a = (EmoticonPagerAdapter) pager.getAdapter();

        EmoticonView.EmoticonViewType viewType = EmoticonView.EmoticonViewType.Sticker;
        a.stickerPacks = packInfoes;
        // With no packs, the pager falls back to the two default pages.
        if (packInfoes == null || packInfoes.size() == 0) {
            a.pages = a.defaultPages;
        }
        else {
            EmoticonView[] stickerPages = new EmoticonView[a.defaultPages.length + packInfoes.size()];
            for (int i = 0; i < a.defaultPages.length; i++) {
                stickerPages[i] = a.defaultPages[i];
            }
            int offset = a.defaultPages.length;
            for (int i = 0; i < packInfoes.size(); i++) {
                StickerPack.PackInfo pack = packInfoes.get(i).info;
                EmoticonView pageView = null;
                // check existence view for same pack
                if (a.pages != null && a.pages.length > a.defaultPages.length) {
                    for (int j = a.defaultPages.length; j < a.pages.length; j++) {
                        EmoticonView page = a.pages[j];
                        if (page == null) continue;
                        if (viewType != page.getEmoticonViewType()) continue;
                        if (pack.categoryId != null && pack.categoryId.equals(page.getStickerCategoryId())) {
                            pageView = page;
                            break;
                        }
                    }
                }
                if (pageView != null) {
                    // pack exist, just change content sticker
                    Context emVContext = pageView.getContext();
                    String categoryId = pageView.stickerCategoryId;
                    if (categoryId != null && pack != null && categoryId.equals(pack.categoryId)) {
                        if (viewType == pageView.type && pageView.sticker != null) {
                            // After a download the page rebuilds its content; otherwise it shows a
                            // download prompt for the pack.
                            if (downloaded) {
                                pageView.setupContent(emVContext, pageView.type, pack);
                            }
                            else {
                                pageView.showDownloadPrompt(emVContext, pack);
                            }
                        }
                    }
                    else {
                        pageView.stickerCategoryId = pack != null ? pack.categoryId : null;
                        pageView.setupContent(emVContext, pageView.type, pack);
                    }
                }
                stickerPages[offset + i] = pageView;
            }
            a.pages = stickerPages;
        }

        // After a download, removes history entries for stickers whose pack is gone. Codes that
        // isPngFile rejects are always kept. A sticker code is kept only if it starts with the
        // folderName of a listed pack; for example, with one pack whose folderName is "abc", any
        // png code not starting with "abc" is dropped. The parallel codes and icons lists are
        // rebuilt together.
        if (downloaded) {
            EmoticonView v = a.defaultPages[0];
            if (v.type == EmoticonView.EmoticonViewType.History) {
                EmoticonView.EmoticonGridAdapter h = v.adapter;
                if (h.codes.size() > 0) {

                    ArrayList<String> codes = new ArrayList<String>();
                    ArrayList<Integer> icons = new ArrayList<Integer>();

                    if (packInfoes == null || packInfoes.size() == 0) {
                        // keep only smiley
                        for (int i = 0; i < h.codes.size(); i++) {
                            String code = h.codes.get(i);
                            if (!EmoticonView.isPngFile(code)) {
                                codes.add(code);
                                icons.add(h.icons.get(i));
                            }
                        }
                    }
                    else {
                        // keep smiley and installed pack
                        for (int i = 0; i < h.codes.size(); i++) {
                            String code = h.codes.get(i);
                            if (!EmoticonView.isPngFile(code)) {
                                codes.add(code);
                                icons.add(h.icons.get(i));
                                continue;
                            }
                            for (StickerPack pack : packInfoes) {
                                if (code.startsWith(pack.info.folderName)) {
                                    codes.add(code);
                                    icons.add(h.icons.get(i));
                                    break;
                                }
                            }
                        }
                    }
                    h.codes = codes;
                    h.icons = icons;
                    h.notifyDataSetChanged();
                }
            }
        }

        // Called after pages is swapped, so getItemPosition can drop the views that were left out.
        a.notifyDataSetChanged();

        // Tabs are rebuilt in the same order as pages: tags "0" and "1", then one per pack tagged
        // by folderName. That keeps each tab index equal to its page index, which onTabChanged and
        // onPageSelected rely on.
        tabHost.clearAllTabs();
        TabHost.TabContentFactory factory = new EmptyTabContentFactory(getContext());
        TabWidget tabWidget = tabHost.getTabWidget();
        LayoutInflater inflater = LayoutInflater.from(context);
        int tabSerial = 0;
        {
            View tabIndicate = inflater.inflate(R.layout.tab_panel_emoticon2, tabWidget, false);
            ImageView imageView = (ImageView) tabIndicate.findViewById(R.id.tab_icon);
            imageView.setImageResource(R.drawable.selector_tab_history_panel_emoticon2);
            tabHost.addTab(tabHost.newTabSpec("0").setIndicator(tabIndicate).setContent(factory));
            tabSerial++;

            tabIndicate = inflater.inflate(R.layout.tab_panel_emoticon2, tabWidget, false);
            imageView = (ImageView) tabIndicate.findViewById(R.id.tab_icon);
            imageView.setImageResource(R.drawable.selector_tab_emoji_panel_emoticon2);
            tabHost.addTab(tabHost.newTabSpec("1").setIndicator(tabIndicate).setContent(factory));
            tabSerial++;
        }
        if (packInfoes != null) {
            int activeStateSet[] = new int[]{android.R.attr.state_selected};
            int defaultStateSet[] = new int[0];
            for (StickerPack pack : packInfoes) {
                View tabIndicate = inflater.inflate(R.layout.tab_panel_sticker, tabWidget, false);
                ImageView imageView = (ImageView) tabIndicate.findViewById(R.id.tab_icon);
                setStickerIcon(context, pack.info, imageView, null, true, activeStateSet, defaultStateSet);
                tabHost.addTab(tabHost.newTabSpec(pack.info.folderName).setIndicator(tabIndicate).setContent(factory));
                // The savedTabPos < 2 check stops matching once the saved tag has been found, so
                // the first pack with that folderName wins.
                if (savedTabPos < 2 && savedTabTag != null && savedTabTag.equals(pack.info.folderName)) {
                    savedTabPos = tabSerial;
                }
                tabSerial++;
            }
        }

        // 0 is skipped, so the history tab, or a sticker tab whose pack was removed, gets no
        // explicit selection.
        if (savedTabPos > 0) {
            tabHost.setCurrentTab(savedTabPos);
        }
    }

    /**
     * The progress bar and the add button are always shown one at a time.
     */
    public final void setProgressVisible(boolean visible) {
        if (visible) {
            findViewById(R.id.progressBar).setVisibility(VISIBLE);
            findViewById(R.id.add).setVisibility(GONE);
        } else {
            findViewById(R.id.progressBar).setVisibility(GONE);
            findViewById(R.id.add).setVisibility(VISIBLE);
        }
    }

    /**
     * Has no methods; the adapter reaches the chat window only by casting an instance of it.
     */
    public static interface EmoticonItemClickListener {
    }

    /**
     * The panel's answer to GetUserTabStickerCategoryTask, which shows the user's packs as tabs
     * through it.
     */
    public static class TabCallback implements GetUserTabStickerCategoryTask.TabStickerCategoryListener {
        /**
         * Set once in the constructor.
         */
        public final EmoticonPanel3 panel;

        public TabCallback(EmoticonPanel3 panel) {
            this.panel = panel;
        }
    }

    public int getCurrentImageId() {
        return currentImageId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setOnEmoticonCPViewItemClickListener(EmoticonItemClickListener listener) {
        this.emoticonItemClickListener = listener;
    }

    /**
     * Moves the pager without animation to the tab's index; a null tab id leaves the pager as it
     * is.
     */
    @Override
    public void onTabChanged(String tabId) {
        if (tabId != null) {
            pager.setCurrentItem(tabHost.getCurrentTab(), false);
        }
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }
}
