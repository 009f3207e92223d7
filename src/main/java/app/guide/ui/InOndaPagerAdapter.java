/*
 * Pager adapter that builds a new ProgramsPerDayFragment for each of its two pages and passes the
 * page index and the channel group as arguments. Page titles come from string resources through
 * the application context that AppController holds, so the application must already be created
 * when the adapter is constructed. FragmentStatePagerAdapter saves the state of pages that leave
 * and restores it into the fragments getItem returns.
 */
package app.guide.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;

import com.dalleren.guidatv.AppController;
import com.dalleren.guidatv.se.R;

import androidx.legacy.app.FragmentStatePagerAdapter;

/**
 * The two pages of InOndaFragment, on air and up next. Each page's position is passed to
 * ProgramsPerDayFragment as "indicePagina".
 */
public class InOndaPagerAdapter extends FragmentStatePagerAdapter {
    private FragmentManager fragmentManager;
    private int pageCount;
    private String groupName;
    private Context appContext;

    public InOndaPagerAdapter(FragmentManager fm, String groupName) {
        super(fm);
        this.fragmentManager = fm;
        // Must match the cases that getPageTitle and ProgramsPerDayFragment handle, which are 0
        // and 1.
        this.pageCount = 2;
        this.groupName = groupName;
        // AppController.getInstance() is set in Application.onCreate, so it is non-null once the
        // app process has started.
        this.appContext = AppController.getInstance().getApplicationContext();
    }

    @Override
    public Fragment getItem(int position) {
        // A new fragment on every call; the base class restores any saved page state into it, so
        // its arguments must be enough to rebuild the page.
        Fragment fragment = new ProgramsPerDayFragment();
        Bundle args = new Bundle();
        // These argument keys must match the ones ProgramsPerDayFragment reads; the position is
        // the pager index, 0 or 1.
        args.putInt("indicePagina", position);
        args.putString("gruppoCanali", this.groupName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return appContext.getString(R.string.title_inOnda);
            case 1:
                return appContext.getString(R.string.title_aseguire);
        }
        // Positions outside 0 and 1 get an empty title.
        return "";
    }

}
