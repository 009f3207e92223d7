/*
 * Supplies the pages of a swipeable list of programmes, one ProgrammaDettaglioFragment per list
 * entry, handing each its programme under the "programmaTV" key that the fragment reads. Page
 * titles are the programmes' formatted start times. saveState keeps the parent's bundle but clears
 * its saved fragment states.
 */
package app.guide.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;

import com.dalleren.guidatv.entities.ProgrammaTV;

import app.util.AppUtils;

import androidx.legacy.app.FragmentStatePagerAdapter;
import model.DayList;

import java.util.ArrayList;

public class ProgrammaPagerAdapter extends FragmentStatePagerAdapter 
{
    private ArrayList<ProgrammaTV> programmas;
    private int position;
    private Context context;

    private DayList tracker = new DayList();

    public ProgrammaPagerAdapter(FragmentManager fm, ArrayList<ProgrammaTV> programmi, int startPos, Context context)
    {
        super(fm);
        this.programmas = programmi;
        this.position = startPos;
        this.context = context;
    }



    @Override
    public Fragment getItem(int pos) 
    {
    	// A fresh fragment is built on each call, and all of its data travels in the argument
    	// bundle.
    	Fragment f = new ProgrammaDettaglioFragment();
        Bundle bundle = new Bundle();

        bundle.putParcelable("programmaTV", programmas.get(pos));
        f.setArguments(bundle);
        return f;
    }

    @Override
    public int getCount() 
    {
        return programmas.size();
    }
    
    @Override
    public CharSequence getPageTitle(int position) 
    {
    	// Example: an entry starting at "21:30" titles its page with that time as formatted by
    	// AppUtils.formatTime.
    	return AppUtils.formatTime(programmas.get(position).getStartTime(), context);
	}

    // Drops the saved fragment states from the adapter's state bundle
    @Override
    public Parcelable saveState()
    {
        // The parent may return null when there is nothing to save; the null check protects the
        // put below.
        Bundle bundle = (Bundle) super.saveState();
        if (bundle != null)
        {
            bundle.putParcelableArray("states", null);
        }

        return bundle;
    }

}
