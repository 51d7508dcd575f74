/*
 * Hosts three list fragments in a swipeable ViewPager and keeps it paired with a bottom navigation
 * bar. Tapping a nav item moves the pager to a fixed page index, and swiping to a page checks the
 * menu item at that same index through PageChangeListener. onCreate must assign viewPager before
 * calling setupPagerAdapter, because every pager call goes through the nullable field and is
 * silently skipped while it is null. The action bar's up arrow behaves like the back button.
 */
package ixveria.com.br.meupoema.activities

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.adapters.TitledFragmentPagerAdapter
import ixveria.com.br.meupoema.hotpoems.FeaturedPoemsFragment
import ixveria.com.br.meupoema.hotpoems.LatestPoemsFragment
import ixveria.com.br.meupoema.hotpoems.NewersMembersFragment

class NewHotPoemsActivity : AppCompatActivity() {

    private var viewPager: ViewPager? = null
    private var latestFragment: LatestPoemsFragment? = null
    private var topWeeklyFragment: FeaturedPoemsFragment? = null
    private var newMembersFragment: NewersMembersFragment? = null

    /**
     * Maps each menu id to a fixed page index: featured goes to 1, hot goes to 0 and latest
     * members goes to 2. Returning true marks the tapped item selected, while an unknown id
     * returns false and leaves the selection unchanged.
     */
    private val navigationListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            R.id.nav_featured_poems -> {
                viewPager?.setCurrentItem(1, true)
                return@OnNavigationItemSelectedListener true
            }
            R.id.nav_hot_poems -> {
                viewPager?.setCurrentItem(0, true)
                return@OnNavigationItemSelectedListener true
            }
            R.id.nav_latest_members -> {
                viewPager?.setCurrentItem(2, true)
                return@OnNavigationItemSelectedListener true
            }
        }
        false
    }

    /**
     * Pages are added in the order latest (0), weekly top (1) and newcomers (2), and these are the
     * positions the navigation listener jumps to.
     */
    private fun setupPagerAdapter() {
        val adapter = TitledFragmentPagerAdapter(supportFragmentManager)
        latestFragment = LatestPoemsFragment()
        topWeeklyFragment = FeaturedPoemsFragment()
        newMembersFragment = NewersMembersFragment()

        // The !! cannot fail here, because each field was assigned a new fragment just above.
        adapter.addFragment(latestFragment!!, getString(R.string.Mais_recentes_texto))
        adapter.addFragment(topWeeklyFragment!!, getString(R.string.Top_semanal))
        adapter.addFragment(newMembersFragment!!, getString(R.string.Recem_chegados))


        viewPager?.adapter = adapter
        viewPager?.setCurrentItem(0, true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_hot_poems)
        if(supportActionBar != null){
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }

        val bottomNavigationView = findViewById<BottomNavigationView>(R.id.navigation)
        bottomNavigationView.setOnNavigationItemSelectedListener(navigationListener)

        viewPager = findViewById(R.id.viewpager)
        // A limit of 5 is more than the three pages, so once created, no fragment is torn down
        // when it scrolls off screen.
        viewPager?.setOffscreenPageLimit(5)
        viewPager?.addOnPageChangeListener(PageChangeListener(bottomNavigationView))
        setupPagerAdapter()


    }

    /**
     * Keeps the bottom navigation selection in sync with the visible page.
     */
    class PageChangeListener(
        private val navView: BottomNavigationView
    ) : ViewPager.OnPageChangeListener {

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

        }

        override fun onPageScrollStateChanged(state: Int) {

        }

        /**
         * position indexes the menu directly, so the checked item matches the page only while the
         * menu lists its items in page order. getItem throws if position is outside the menu.
         */
        override fun onPageSelected(position: Int) {
            navView.getMenu().getItem(position).setChecked(true)
        }
    }

    /**
     * The up arrow triggers back navigation, and the item is still passed to super, whose result
     * is returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if(item.itemId == android.R.id.home){
            this.onBackPressed()
        }

        return super.onOptionsItemSelected(item)
    }

}
