/*
 * Shows one programme's detail per page and lets the user swipe through a whole list of
 * programmes. start builds the intent, and onCreate reads it back. The extras written by start and
 * read by onCreate must keep the same keys and types: the list goes in as a Parcelable and comes
 * out through getParcelableExtra. Without the list or a loaded channel map, the screen closes
 * before any layout is set.
 */
package com.dalleren.guidatv.ui.programmadettaglio

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.preference.PreferenceManager
import android.view.Window
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import app.programma.ProgrammaDettaglioFragment
import app.util.ChannelCache
import com.dalleren.guidatv.entities.ListaProgrammiTV
import com.dalleren.guidatv.se.R
import config.AppConfig
import logging.Logger

/**
 * Pages the Kotlin programme detail over a list of programmes, opened at the given position.
 * Each page sets its own toolbar as the action bar, so the window has none.
 */
class ProgrammaDettaglioActivity2 : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so that every view built afterwards uses the dark
        // style.
        if (PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("pref_key_night_mode", AppConfig.NIGHT_MODE_DEFAULT)) {
            setTheme(R.style.AppDarkTheme)
        }
        super.onCreate(savedInstanceState)
        // This must come before setContentView, because a window feature can't be requested once
        // content is set.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)

        val lista: ListaProgrammiTV? = intent.getParcelableExtra("objProgrammi")
        // The pages need the channel map, as the older detail screen does.
        if (lista == null || ChannelCache.getInstance(this).getChannelMap() == null) {
            Logger.error("ProgrammaDettaglioActivity2: no list or channel map")
            finish()
            return
        }
        setContentView(R.layout.activity_programma_dettaglio2)
        title = intent.getStringExtra("dataTitolo")

        val pager = findViewById<ViewPager>(R.id.pager)
        // Only the visible page is resumed. Pages further away are destroyed and their state is
        // kept by the adapter, so a long list holds only a few fragments at once.
        pager.adapter = object : FragmentStatePagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount(): Int = lista.size

            override fun getItem(position: Int): Fragment {
                val args = Bundle()
                args.putParcelable("programmaTV", lista[position])
                val fragment = ProgrammaDettaglioFragment()
                fragment.arguments = args
                return fragment
            }
        }
        // A missing position opens the first page, and each page gets a fresh fragment with its
        // programme under "programmaTV".
        pager.currentItem = intent.getIntExtra("position", 0)
    }

    companion object {
        fun start(context: Context, position: Int, title: String?, list: ListaProgrammiTV) {
            val intent = Intent(context, ProgrammaDettaglioActivity2::class.java)
            intent.putExtra("objProgrammi", list as Parcelable)
            intent.putExtra("position", position)
            intent.putExtra("dataTitolo", title)
            context.startActivity(intent)
        }
    }
}
