/*
 * Gives a ViewPager2 one ModulesPageFragment per configured page, each built with the same region
 * and tab bar item.
 */
package dk.velrotor.news_modules

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.velrotor.reader.base.model.json.configuration.PagesItemConfiguration
import com.velrotor.reader.base.model.json.configuration.RegionItemConfiguration
import com.velrotor.reader.base.model.json.configuration.TabbarItemConfiguration

/**
 * The region and tab bar item are fixed when the adapter is built, so showing another region needs
 * a new adapter.
 */
class PagesAdapter(
        fm: FragmentManager,
        lifecycle: Lifecycle,
        private val pages: List<PagesItemConfiguration>,
        private val selectedRegion: RegionItemConfiguration?,
        private val tabbarItem: TabbarItemConfiguration
) : FragmentStateAdapter(fm, lifecycle) {
    override fun getItemCount(): Int = pages.size

    override fun createFragment(position: Int): Fragment =
            ModulesPageFragment.newInstance(pages[position], selectedRegion, tabbarItem)
}
