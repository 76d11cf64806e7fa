/*
 * Base for page modules shown as rows of a RecyclerView. Subclasses create and bind their own
 * typed view holder, while this class keeps what the page hands over through setup() and setRow().
 * setup must run before getModuleConfiguration or the opened and clicked logs, because the
 * lateinit configuration throws otherwise. bind and setAttached cast the untyped holder to VH and
 * forward it to the subclass hooks. update posts notifyItemChanged for the stored row.
 */
package com.velrotor.reader.base.modules

import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.velrotor.reader.base.model.json.configuration.RegionItemConfiguration
import com.velrotor.reader.base.model.json.configuration.TabbarItemConfiguration
import com.velrotor.reader.base.model.json.modules.ModuleConfiguration
import com.velrotor.reader.base.utils.Logging

/**
 * One module of a page. The page hands it its configuration, the tabbar item, the selected region
 * and the page fragment, and binds it to one row of its list; update() and show() rebind that row.
 */
abstract class VLModule<VH : RecyclerView.ViewHolder, C : ModuleConfiguration> {
    private lateinit var configuration: C
    private var tabbarItem: TabbarItemConfiguration? = null
    private var region: RegionItemConfiguration? = null
    private var fragment: Fragment? = null
    private var adapter: RecyclerView.Adapter<*>? = null
    /**
     * Stays NO_POSITION until setRow runs, and update() does nothing until an adapter has been
     * set.
     */
    private var position = RecyclerView.NO_POSITION
    private var hidden = false
    /**
     * Starts as true: a module counts as detached until setAttached reports its view as attached.
     */
    private var detached = true

    fun setup(configuration: C, tabbarItem: TabbarItemConfiguration?, region: RegionItemConfiguration?, fragment: Fragment?) {
        this.configuration = configuration
        this.tabbarItem = tabbarItem
        this.region = region
        this.fragment = fragment
    }

    fun setRow(adapter: RecyclerView.Adapter<*>, position: Int) {
        this.adapter = adapter
        this.position = position
    }

    abstract fun createViewHolder(layoutInflater: LayoutInflater, parent: ViewGroup): VH

    abstract fun onBindViewHolder(viewHolder: VH, i: Int)

    open fun onViewAttached(holder: VH) {}

    open fun onViewDetached(holder: VH) {}

    /**
     * Defaults to 0. Subclasses override it to return their own layout type.
     */
    open fun getLayoutType(): Int = 0

    open suspend fun updateAdContent() {}

    fun getModuleConfiguration(): C = configuration

    fun getTabbarItemConfiguration(): TabbarItemConfiguration? = tabbarItem

    fun getSelectedRegion(): RegionItemConfiguration? = region

    fun getFragment(): Fragment? = fragment

    // Callers may be on any thread, so the rebind is posted to the main thread.
    fun update() {
        val rows = adapter ?: return
        Handler(Looper.getMainLooper()).post { rows.notifyItemChanged(position) }
    }

    fun show() {
        // Clears the hidden flag and rebinds the row, so the subclass can bind it as visible
        // again.
        hidden = false
        update()
    }

    fun isHidden(): Boolean = hidden

    fun isDetached(): Boolean = detached

    @Suppress("UNCHECKED_CAST")
    fun bind(holder: RecyclerView.ViewHolder, i: Int) = onBindViewHolder(holder as VH, i)

    @Suppress("UNCHECKED_CAST")
    fun setAttached(holder: RecyclerView.ViewHolder, attached: Boolean) {
        // The flag is updated before the callback, so subclasses that call isDetached() inside
        // onViewAttached or onViewDetached see the new state.
        detached = !attached
        if (attached) onViewAttached(holder as VH) else onViewDetached(holder as VH)
    }

    fun trackClick(title: String?) = Logging.info(this, "Module clicked: $title")

    fun onModuleOpened() = Logging.info(this, "Module opened: ${configuration.getTitle()}")

    fun onModuleClicked() = Logging.info(this, "Module clicked: ${configuration.getTitle()}")
}
