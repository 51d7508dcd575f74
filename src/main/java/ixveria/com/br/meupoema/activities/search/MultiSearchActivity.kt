/*
 * Hosts a four-tab search screen for texts, categories, hash-tags and people, after checking the
 * session through LogoutPresenter. onCreate reads an optional query and search type from the
 * intent before building the pager, because each tab fragment receives both when it is created.
 * The search type also picks the starting tab. LogoutPresenter reports back through the NotifyView
 * callbacks, which show each message as a toast.
 */
package ixveria.com.br.meupoema.activities.search

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.ViewIds
import ixveria.com.br.meupoema.adapters.TitledFragmentPagerAdapter
import ixveria.com.br.meupoema.search.CategorySearchFragment
import ixveria.com.br.meupoema.search.HashTagSearchFragment
import ixveria.com.br.meupoema.search.PersonSearchFragment
import ixveria.com.br.meupoema.search.PoemSearchFragment
import ixveria.com.br.meupoema.login.UserSession
import ixveria.com.br.meupoema.models.SessionUser
import ixveria.com.br.meupoema.feed.LogoutPresenter
import ixveria.com.br.meupoema.callbacks.NotifyView
import ixveria.com.br.meupoema.type.PostType
import ixveria.com.br.meupoema.util.showShortToast

class MultiSearchActivity : AppCompatActivity(), NotifyView {

    private var sessionUserData: SessionUser? = null

    private lateinit var sessionPresenterImpl: LogoutPresenter

    /**
     * Stays -1 when the extra is absent, and no PostType ordinal equals -1, so then no tab is
     * preselected.
     */
    private var autoSearchType: Int = -1

    /**
     * Empty when the extra is missing or null; all four fragments get this same query.
     */
    private var autoSearchQuery: String = ""

    private lateinit var poemSearchFragment: PoemSearchFragment

    private lateinit var categorySearchFragment: CategorySearchFragment

    private lateinit var hashTagSearchFragment: HashTagSearchFragment

    private lateinit var personSearchFragment: PersonSearchFragment

    /**
     * Written only when a tab is reselected.
     */
    private var selectedTab: TabLayout.Tab? = null

    private lateinit var viewPagerAdapter: TitledFragmentPagerAdapter

    private fun readIntentExtras() {

        val extras = intent.extras

        if (null != extras) {

            this.autoSearchType = extras.getInt("autoSearchType", -1)

            this.autoSearchQuery = extras.getString("autoSearch") ?: ""

        }

    }

    private fun createTabSelectedListener(): TabLayout.OnTabSelectedListener {
        return object : TabLayout.OnTabSelectedListener {

            /**
             * Records the tab only when the already-selected tab is tapped again; a normal
             * selection or unselection does nothing here.
             */
            override fun onTabReselected(tab: TabLayout.Tab) {
                this@MultiSearchActivity.selectedTab = tab
            }

            override fun onTabSelected(tab: TabLayout.Tab) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

        }
    }

    private fun setupViewPager() {

        // All four fragments are created with the same query and search type.
        this.poemSearchFragment = PoemSearchFragment.newInstance(this.autoSearchQuery, this.autoSearchType)

        this.categorySearchFragment = CategorySearchFragment.newInstance(this.autoSearchQuery, this.autoSearchType)

        this.hashTagSearchFragment = HashTagSearchFragment.newInstance(this.autoSearchQuery, this.autoSearchType)

        this.personSearchFragment = PersonSearchFragment.newInstance(this.autoSearchQuery, this.autoSearchType)

        val viewPager = this.findViewById<ViewPager>(ViewIds.my_view_pager)

        // With four pages, a limit of 5 keeps every tab's fragment alive instead of recreating it
        // on a swipe.
        viewPager.offscreenPageLimit = 5

        // All of its callbacks are empty.
        val pageListener = PageChangeListener()

        viewPager.addOnPageChangeListener(pageListener)

        viewPagerAdapter = TitledFragmentPagerAdapter(supportFragmentManager, true)

        // The order of these calls fixes tab positions 0 to 3, and the tab selection at the end of
        // this method relies on that order.
        viewPagerAdapter.addFragment(poemSearchFragment, "Textos")
        viewPagerAdapter.addFragment(categorySearchFragment, "Categorias")
        viewPagerAdapter.addFragment(hashTagSearchFragment, "Hash-tags")
        viewPagerAdapter.addFragment(personSearchFragment, "Pessoas")

        val tabs = this.findViewById<TabLayout>(ViewIds.tab_layout)

        // setupWithViewPager follows later adapter changes, so the tabs fill in once the adapter
        // is assigned below.
        tabs.setupWithViewPager(viewPager)

        tabs.addOnTabSelectedListener(createTabSelectedListener())

        viewPager.adapter = viewPagerAdapter

        // Runs after the adapter is set, so the tabs exist; any other type, -1 included, leaves
        // the first tab selected.
        if (this.autoSearchType == PostType.TEXT.ordinal) {

            tabs.getTabAt(0)?.select()

        } else if (this.autoSearchType == PostType.CATEGORY.ordinal) {

            tabs.getTabAt(1)?.select()

        } else if (this.autoSearchType == PostType.HASH_TAG.ordinal) {

            tabs.getTabAt(2)?.select()

        }

    }

    override fun showNotifyError(message: String) {

        // Both NotifyView callbacks show the message as a short toast.
        showShortToast(this, message)

    }

    override fun showNotifyMessage(message: String) {

        showShortToast(this, message)

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Handle item selection
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_multi_search)

        if (null != supportActionBar) {

            supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        }

        // onCreate can run while the activity is already finishing; setup is skipped then, and
        // onDestroy finds no sessionPresenterImpl to detach.
        if (isFinishing) {

            return

        }

        // Without a logged-in user this is null, and checkSession logs out.
        this.sessionUserData = UserSession.getInstance().getLoggedUser(this)

        this.sessionPresenterImpl = LogoutPresenter(this, this.sessionUserData, this)

        this.sessionPresenterImpl.checkSession()

        // Must run before setupViewPager, since the fragments are built from autoSearchQuery and
        // autoSearchType.
        this.readIntentExtras()

        this.setupViewPager()

    }

    override fun onDestroy() {
        super.onDestroy()

        // The isInitialized check covers the early return in onCreate.
        if (this::sessionPresenterImpl.isInitialized) this.sessionPresenterImpl.detach()

    }

    /**
     * Every callback is empty, so adding this listener to the pager changes no paging behavior.
     */
    class PageChangeListener : ViewPager.OnPageChangeListener {

        override fun onPageScrollStateChanged(p0: Int) {

        }

        override fun onPageScrolled(p0: Int, p1: Float, p2: Int) {

        }

        override fun onPageSelected(p0: Int) {

        }

    }


}
