/*
 * Turns a web-view module configuration into a list row. The base class's create and bind calls
 * are passed on to open methods, so a subclass can replace the layout or the binding while keeping
 * the VLModule contract. The default row shows the checked title in its header and loads the
 * configured URL. Helper methods expose the selected region's titles and style or track the
 * header.
 */
package modules

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.velrotor.reader.base.model.json.modules.WebViewModuleConfiguration
import com.velrotor.reader.base.modules.VLModule
import com.velrotor.reader.base.utils.Logging
import com.velrotor.reader.base.view.CheckModuleTitle
import de.zgt.ta.R

/** The selected region's titles. */
class RegionConfiguration(private val regions: List<String>?) {
    fun getRegions(): List<String>? = regions
}

/** A module shown in a web view: the base loads the module's URL. */
open class ModuleAdapter : VLModule<ViewHolder, WebViewModuleConfiguration>() {

    override fun createViewHolder(layoutInflater: LayoutInflater, parent: ViewGroup): ViewHolder =
        onCreateViewHolder(layoutInflater, parent)

    override fun onBindViewHolder(viewHolder: ViewHolder, i: Int) = bindViewHolder(viewHolder, i)

    open fun onCreateViewHolder(layoutInflater: LayoutInflater, parent: ViewGroup): ViewHolder =
        ViewHolder(layoutInflater.inflate(R.layout.webview_module_layout, parent, false))

    open fun bindViewHolder(holder: ViewHolder, position: Int) {
        CheckModuleTitle().check(getModule().getTitle(), holder.header)
        // A module without a URL loads nothing.
        getModule().getUrl()?.let { holder.webview.loadUrl(it) }
    }

    fun getModule(): WebViewModuleConfiguration = getModuleConfiguration()

    /**
     * Returns null when no region is selected; otherwise it wraps that region's titles.
     */
    fun getRegionConfiguration(): RegionConfiguration? = getSelectedRegion()?.let { RegionConfiguration(it.getTitles()) }

    fun onModuleOpened(title: String?) = Logging.info(this, "Module opened: $title")

    fun setupHeader(context: Context, header: TextView?) {
        header?.setTextColor(ContextCompat.getColor(context, R.color.module_header_text))
    }

    fun setupHeaderActions(header: TextView?) {
        header?.setOnClickListener { trackClick(getModule().getTitle()) }
    }
}
