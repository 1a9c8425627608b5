/*
 * Fragment counterpart of the activity's tab page listener. On each page selection it selects the
 * matching tab and scrolls the tab scroll view. The offset comes from the tab's width, its left
 * edge and the fragment's stored screenWidth, clamped at zero. It then hides the soft keyboard.
 */
package app.pelronia.ui;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.TabWidget;

import androidx.viewpager.widget.ViewPager;

import com.syriza.cmp.freecall.pelronia.AddTeamMemberTabFragment;

public class MemberTabPageListener extends ViewPager.SimpleOnPageChangeListener {

    public final AddTeamMemberTabFragment host;

    public MemberTabPageListener(AddTeamMemberTabFragment host) {
        super();
        this.host = host;
    }

    @Override
    public void onPageSelected(int index) {
        // When swiping between pages, select the
        // corresponding tab.
        host.tabHost.setCurrentTab(index);

        TabWidget tabs =  host.tabHost.getTabWidget();

        int w = tabs.getChildAt(index).getWidth();
        int l = tabs.getChildAt(index).getLeft();
        // Scroll the tab strip toward the selected tab, using the screen width
        int scroll = androidx.appcompat.widget.a_2.a(w, host.screenWidth, 2, l);
        // Clamped so the strip is never scrolled to a negative x.
        if (scroll < 0) scroll = 0;
        host.scrollView.scrollTo(scroll, 0);

        // getActivity() must be non-null here; if the fragment is detached, this line would throw.
        InputMethodManager imm = (InputMethodManager) host.getActivity().getSystemService( Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(host.pager.getWindowToken(), 0);
    }
}
