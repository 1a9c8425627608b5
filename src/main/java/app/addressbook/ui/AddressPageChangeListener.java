/*
 * Keeps a tab strip in step with a ViewPager. When a page is selected, it selects the tab with the
 * same index and scrolls the fragment's horizontal scroll view.
 */
package app.addressbook.ui;

import android.graphics.Point;
import android.widget.TabWidget;

import androidx.viewpager.widget.ViewPager;
import com.syriza.cmp.addressbook.AddressBookDetailFragment;

public class AddressPageChangeListener extends ViewPager.SimpleOnPageChangeListener {

    public final AddressBookDetailFragment fragment;

    public AddressPageChangeListener(AddressBookDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPageSelected(int position) {
        fragment.tabHost.setCurrentTab(position);
        TabWidget view = fragment.tabHost.getTabWidget();
        Point size = new Point();
        // The screen width read here is one of the inputs to the scroll offset below.
        fragment.getActivity().getWindowManager().getDefaultDisplay().getSize(size);

        int left = view.getChildAt(position).getLeft();
        // The offset is computed from the tab's width, the screen width, 2 and the tab's left
        // edge. A negative result is clamped to 0, so the view is never scrolled before its start.
        int p = androidx.appcompat.widget.a_2.a(view.getChildAt(position).getWidth(), size.x, 2, left);
        if (p < 0) p = 0;

        fragment.horizontalScrollView.scrollTo(p, 0);
    }
}
