/*
 * Maps FragmentPagerAdapter onto two abstract methods: getCount forwards to d() and getItem to
 * n(position). A subclass implements only those two; the pager calls n when it needs a page at
 * that position.
 */
package androidx.fragment.app;

/**
 * Minified name of a FragmentPagerAdapter whose subclasses give the page count as d() and the
 * page at a position as n(int).
 */
public abstract class e0_2 extends FragmentPagerAdapter {
    public e0_2(FragmentManager fm) {
        // The pages are told when they become visible (setUserVisibleHint).
        super(fm);
    }

    public abstract int d();

    public abstract Fragment n(int position);

    @Override
    public int getCount() {
        return d();
    }

    @Override
    public Fragment getItem(int position) {
        return n(position);
    }
}
