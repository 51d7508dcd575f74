/*
 * Hosts four list fragments in a ViewPager tied to a TabLayout and keeps the action bar title in
 * step with the visible page. onCreate sets the title for the first page, takes the shared Volley
 * RequestQueue from NetworkManager, checks the session and then calls setupViewPager.
 * setupViewPager registers the page listener before setupTabs builds the adapter, links the tabs
 * and adds icons. Page order comes from the order of addFragment calls, and the title switch in
 * onPageSelected depends on that same order. onDestroy cancels queued requests carrying
 * REQUEST_TAG.
 */
package ixveria.com.br.meupoema.activities

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.android.volley.RequestQueue
import com.google.android.material.tabs.TabLayout
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.ViewIds
import ixveria.com.br.meupoema.adapters.TitledFragmentPagerAdapter
import ixveria.com.br.meupoema.searchlauncher.LogoutHelper
import ixveria.com.br.meupoema.hotpoems.FeaturedPoemsFragment
import ixveria.com.br.meupoema.hotpoems.HotPoemsFragment
import ixveria.com.br.meupoema.hotpoems.LatestPoemsFragment
import ixveria.com.br.meupoema.hotpoems.NewersMembersFragment
import ixveria.com.br.meupoema.login.UserSession
import ixveria.com.br.meupoema.network.NetworkManager

class HotPoemsActivity : AppCompatActivity() {
    private lateinit var viewPagerAdapter: TitledFragmentPagerAdapter
    private var selectedTab: TabLayout.Tab? = null
    private var requestQueue: RequestQueue? = null
    /**
     * The tag passed to cancelAll in onDestroy; only requests added to the queue with this same
     * tag are cancelled.
     */
    private val REQUEST_TAG = "HOT_POEMS_REQUESTS"

    private fun createTabListener(): TabLayout.OnTabSelectedListener {
        return object : TabLayout.OnTabSelectedListener {
            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            override fun onTabReselected(tab: TabLayout.Tab) {
                // Records the tab only when the user taps the tab that is already selected.
                selectedTab = tab
            }

            override fun onTabSelected(tab: TabLayout.Tab) {

            }
        }
    }

    private fun setupViewPager() {
        val viewPager = findViewById<ViewPager>(ViewIds.myViewPager)

        // With four pages a limit of 5 keeps every fragment alive, so switching tabs never
        // recreates one.
        viewPager.offscreenPageLimit = 5


        findViewById<ViewPager>(ViewIds.myViewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                // Indexes follow the addFragment order in setupTabs; swiping to page 2, for
                // example, shows Top_semanal, and any other index leaves the title unchanged.
                when (position) {
                    0 -> title = getString(R.string.Mais_recentes_texto)
                    1 -> title = getString(R.string.Mais_recentes_audio)
                    2 -> title = getString(R.string.Top_semanal)
                    3 -> title = getString(R.string.Recem_chegados)
                }
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })

        setupTabs()
    }

    private fun setupTabs() {
        viewPagerAdapter = TitledFragmentPagerAdapter(supportFragmentManager)

        val latestTextFragment = LatestPoemsFragment()
        val latestAudioFragment = HotPoemsFragment()
        val topWeeklyFragment = FeaturedPoemsFragment()
        val newMembersFragment = NewersMembersFragment()

        // The call order fixes each page's index: 0 latest text, 1 latest audio, 2 weekly top, 3
        // newcomers.
        viewPagerAdapter.addFragment(latestTextFragment, getString(R.string.Mais_recentes_texto))
        viewPagerAdapter.addFragment(latestAudioFragment, getString(R.string.Mais_recentes_audio))
        viewPagerAdapter.addFragment(topWeeklyFragment, getString(R.string.Top_semanal))
        viewPagerAdapter.addFragment(newMembersFragment, getString(R.string.Recem_chegados))

        val tabLayout = findViewById<TabLayout>(ViewIds.tabLayout)
        val viewPager = findViewById<ViewPager>(ViewIds.myViewPager)
        // Linked before the adapter is set; TabLayout follows adapter changes on the pager and
        // builds the tabs when the adapter is assigned below.
        tabLayout.setupWithViewPager(viewPager)


        tabLayout.addOnTabSelectedListener(createTabListener())

        viewPager.adapter = viewPagerAdapter

        // Icons are set after the adapter exists so the four tabs are present; getTabAt returns
        // null for a missing index, hence the safe calls.
        tabLayout.getTabAt(0)?.setIcon(R.drawable.ic_library_books)
        tabLayout.getTabAt(1)?.setIcon(R.drawable.ic_library_music)
        tabLayout.getTabAt(2)?.setIcon(R.drawable.ic_stars)
        tabLayout.getTabAt(3)?.setIcon(R.drawable.ic_people)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hot_poems)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        // The initial page fires no onPageSelected, so page 0's title is set here.
        title = getString(R.string.Mais_recentes_texto)

        val requestQueueSingleton = NetworkManager.getInstance(this)
        this.requestQueue = requestQueueSingleton!!.getRequestQueue()

        // LOGIN VALIDATION
        if (!UserSession.getInstance().isLoggedIn(this)) {
            // Returning here skips setupViewPager, so no tabs or fragments are created for a
            // logged-out user.
            LogoutHelper.logout(this)
            return
        }

        setupViewPager()
    }

    public override fun onDestroy() {
        super.onDestroy()

        // we must cancel all the requests on last request after destroy activity
        if (requestQueue != null) {
            // The queue can be null only if NetworkManager returned a null queue.
            requestQueue!!.cancelAll(REQUEST_TAG)
        }
    }

    public override fun onResume() {
        super.onResume()
    }

    public override fun onPause() {
        super.onPause()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        // Like the other screens, home has no return and also falls through to super.
        if (id == android.R.id.home) {
            onBackPressed()
        }

        return super.onOptionsItemSelected(item)
    }
}
