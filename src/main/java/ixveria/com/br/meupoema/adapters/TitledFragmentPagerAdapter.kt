/*
 * Supplies ViewPager pages from two index-aligned lists, one of fragments and one of titles,
 * filled in order by addFragment. The page count is the number of fragments added, and getItem
 * returns the stored instance rather than a new one. With useTitles false, getPageTitle defers to
 * FragmentPagerAdapter's default.
 */
package ixveria.com.br.meupoema.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

// Pager adapter holding fragments and their titles; titles are only returned when useTitles is set.
class TitledFragmentPagerAdapter(fm: FragmentManager?, private var useTitles: Boolean = false) :
    FragmentPagerAdapter(fm!!, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    private val fragments = ArrayList<Fragment>()
    private val titles = ArrayList<String>()

    override fun getCount(): Int {
        return fragments.size
    }


    override fun getPageTitle(position: Int): CharSequence? {
        return if (!useTitles)
            super.getPageTitle(position)
        else
            titles[position]
    }

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    fun addFragment(fragment: Fragment, title: String) {
        //---------------------------------------------------
        // RETURNS: |void|
        //---------------------------------------------------
        fragments.add(fragment)
        // Added alongside the fragment so that titles[position] matches getItem(position).
        titles.add(title)
    }
}
