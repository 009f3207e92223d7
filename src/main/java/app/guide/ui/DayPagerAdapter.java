/*
 * Pages a channel's schedule by day. The constructor builds AppConfig.DAYS_TO_SHOW day entries
 * starting today, and getItem creates a new ChannelScheduleFragment for each page with the channel
 * id, the day's date and its title. The first two days take their titles from the "today" and
 * "tomorrow" string resources. Later days show a weekday abbreviation plus day/month.
 */
package app.guide.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

import com.dalleren.guidatv.AppController;
import com.dalleren.guidatv.se.R;

import config.AppConfig;
import model.DayItem;
import model.DayList;
import androidx.legacy.app.FragmentStatePagerAdapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DayPagerAdapter extends FragmentStatePagerAdapter {

    private DayList days = new DayList();


    private int channelId;
    private int dayCount;

    public DayPagerAdapter(FragmentManager fm, int channelId) {
        super(fm);

        this.channelId = channelId;
        this.dayCount = AppConfig.DAYS_TO_SHOW;

        buildDays(dayCount);

    }

    private void buildDays(int nbDays) {
        String[] abbreviazioniGiorni = AppController.getInstance().getResources().getStringArray(R.array.giorniSett);

        // Starts at the current moment, and each pass of the loop moves one calendar day forward.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());

        // creo il formato delle date
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        DateFormat dfTitle = new SimpleDateFormat("dd/MM");

        DayItem item;
        for (int i=0 ;i<nbDays ;i++)
        {
            // The yyyy-MM-dd form is what the schedule fragment receives as "data", while the
            // dd/MM form only appears in titles.
            String dataDbl = df.format(cal.getTime());
            String dataStr = dfTitle.format(cal.getTime());

            item = new DayItem();

            item.setDate(dataDbl);
            switch (i)
            {
                case 0:
                    item.setTitle(AppController.getInstance().getString(R.string.oggi));
                    break;
                case 1:
                    item.setTitle(AppController.getInstance().getString(R.string.domani));
                    break;
                default:
                    // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting one indexes giorniSett
                    // from 0; a Monday gives 2, which is index 1.
                    item.setTitle(abbreviazioniGiorni[cal.get(Calendar.DAY_OF_WEEK) - 1] + " " + dataStr);
                    break;
            }

            this.days.add(item);

            // Adding to Calendar.DATE rolls over month and year ends, so 31/12 is followed by
            // 01/01.
            cal.add(Calendar.DATE, 1);
        }
    }


    @Override
    public Fragment getItem(int position) {
        ChannelScheduleFragment pagerFragment = new ChannelScheduleFragment();

        Bundle args = new Bundle();
        args.putInt("canale", this.channelId);
        args.putString("data", days.get(position).getDate());
        args.putString("dataTitolo", days.get(position).getTitle());

        pagerFragment.setArguments(args);
        return pagerFragment;
    }

    @Override
    public int getCount() {
        // Returns the configured count rather than days.size(); after buildDays both equal
        // DAYS_TO_SHOW.
        return this.dayCount;
    }



    @Override
    public CharSequence getPageTitle(int position) {
        return days.get(position).getTitle();
    }


}
