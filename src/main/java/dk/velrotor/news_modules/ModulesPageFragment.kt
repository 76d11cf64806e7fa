/*
 * Shows one page of modules in a RecyclerView. onCreateView rebuilds the shared modules list from
 * the arguments and gives each module the adapter and its position. onViewCreated registers the
 * DFP modules with AdUtility and loads every module's ad content on the IO dispatcher, and
 * onDestroyView unregisters them.
 */
package dk.velrotor.news_modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.webview.WebViewModule
import com.google.gson.Gson
import com.velrotor.reader.base.model.json.configuration.PagesItemConfiguration
import com.velrotor.reader.base.model.json.configuration.RegionItemConfiguration
import com.velrotor.reader.base.model.json.configuration.TabbarItemConfiguration
import com.velrotor.reader.base.model.json.modules.DFPModuleConfiguration
import com.velrotor.reader.base.model.json.modules.ModuleConfiguration
import com.velrotor.reader.base.model.json.modules.WebViewModuleConfiguration
import com.velrotor.reader.base.modules.VLModule
import com.velrotor.reader.utilities.AdUtility
import dk.velrotor.dfp.DFPModule
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** One kiosk page: a list of its modules in configuration order. Types without a module class are skipped. */
class ModulesPageFragment : Fragment() {
    private val modules = mutableListOf<VLModule<*, *>>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        val page = args.getSerializable(PAGE) as PagesItemConfiguration
        val region = args.getSerializable(REGION) as RegionItemConfiguration?
        val tabbarItem = args.getSerializable(TABBAR_ITEM) as TabbarItemConfiguration
        // The list is cleared first because a fragment whose view is created again would otherwise
        // keep the old modules and add them a second time.
        modules.clear()
        // A page without modules gives an empty list. Unknown types map to null and are dropped,
        // so positions count only created modules: for example, the types VLModuleWebView,
        // something else and VLModuleDFP give rows 0 and 1.
        page.getModules()?.mapNotNullTo(modules) { createModule(it, tabbarItem, region) }
        val rows = ModuleRows(modules)
        modules.forEachIndexed { i, module -> module.setRow(rows, i) }
        return RecyclerView(requireContext()).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = rows
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        for (module in modules) {
            if (module is DFPModule) AdUtility.register(module)
            // This load is launched for every module, not only DFP ones. The view lifecycle scope
            // cancels it when the view is destroyed.
            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) { module.updateAdContent() }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Every module is unregistered here; for one that was never registered, removing it from
        // the set does nothing.
        modules.forEach { AdUtility.unregister(it) }
    }

    private fun createModule(config: ModuleConfiguration, tabbarItem: TabbarItemConfiguration, region: RegionItemConfiguration?): VLModule<*, *>? =
        when (config.getType()) {
            "VLModuleWebView" -> WebViewModule().apply { setup(typed(config, WebViewModuleConfiguration::class.java), tabbarItem, region, this@ModulesPageFragment) }
            "VLModuleDFP" -> DFPModule(requireContext().applicationContext).apply { setup(typed(config, DFPModuleConfiguration::class.java), tabbarItem, region, this@ModulesPageFragment) }
            else -> null
        }

    /**
     * Parses the base configuration's raw JSON again into the module's own configuration class,
     * then copies the JSON onto the result so the typed object keeps the same source.
     */
    private fun <T : ModuleConfiguration> typed(base: ModuleConfiguration, type: Class<T>): T =
        Gson().fromJson(base.getJson(), type).apply { setJson(base.getJson()) }

    // Every module inflates its own row, so each position is its own view type.
    private class ModuleRows(private val modules: List<VLModule<*, *>>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = modules.size
        /**
         * The position doubles as the view type, so onCreateViewHolder can find the module that
         * owns the row, and a holder is never reused by another module.
         */
        override fun getItemViewType(position: Int) = position
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            modules[viewType].createViewHolder(LayoutInflater.from(parent.context), parent)
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = modules[position].bind(holder, position)
        override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) = modules[holder.itemViewType].setAttached(holder, true)
        override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) = modules[holder.itemViewType].setAttached(holder, false)
    }

    companion object {
        private const val PAGE = "page"
        private const val REGION = "region"
        private const val TABBAR_ITEM = "tabbar_item"

        fun newInstance(page: PagesItemConfiguration, region: RegionItemConfiguration?, tabbarItem: TabbarItemConfiguration) =
            ModulesPageFragment().apply { arguments = bundleOf(PAGE to page, REGION to region, TABBAR_ITEM to tabbarItem) }
    }
}
