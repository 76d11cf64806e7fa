/*
 * show builds a vertical list with one text row per region and opens it as a focusable dropdown
 * under the anchor. Each tap emits that row's region on the shared flow, which delivers taps only
 * to collectors that are active at that moment. dismiss closes the popup most recently shown.
 */
package com.velrotor.reader.base.view

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import com.velrotor.reader.base.AppResources
import com.velrotor.reader.base.model.json.configuration.RegionItemConfiguration
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

/** A popup listing the regions by their titles; the selected one is bold. Taps come out of [regionFlow]. */
class RegionPickerPopupView(private val context: Context, appResources: AppResources) {
    /**
     * extraBufferCapacity 1 lets tryEmit succeed from a click without suspending. With no
     * collector the tap is dropped, and a second tap arriving while one is still pending is
     * dropped as well.
     */
    private val tapped = MutableSharedFlow<RegionItemConfiguration>(extraBufferCapacity = 1)
    val regionFlow: Flow<RegionItemConfiguration> = tapped
    private var popup: PopupWindow? = null

    fun show(anchor: View, regions: List<RegionItemConfiguration>, selected: RegionItemConfiguration?) {
        // This is 16 dp in pixels, for example 48 px at a density of 3.0.
        val padding = (16 * context.resources.displayMetrics.density).toInt()
        val list = LinearLayout(context)
        list.orientation = LinearLayout.VERTICAL
        for (region in regions) {
            val row = TextView(context)
            row.text = region.getTitles()?.joinToString(", ") ?: region.getRegion()
            row.setTextColor(Color.BLACK)
            row.setPadding(padding, padding, padding, padding)
            // RegionItemConfiguration does not override equals, so this compares references, and
            // selected must be one of the objects in the same regions list.
            if (region == selected) row.setTypeface(row.typeface, Typeface.BOLD)
            row.setOnClickListener { tapped.tryEmit(region) }
            list.addView(row)
        }
        popup = PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true).apply {
            setBackgroundDrawable(ColorDrawable(Color.WHITE))
            showAsDropDown(anchor)
        }
    }

    fun dismiss() {
        popup?.dismiss()
    }
}
