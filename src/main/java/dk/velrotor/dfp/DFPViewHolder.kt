/*
 * Finds the views of a DFP module row once, when the row is created. Each id must exist in the
 * inflated layout, because the non-null properties throw at creation if a lookup returns null.
 */
package dk.velrotor.dfp

import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class DFPViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val container: View = view.findViewById(R.id.dfp_container)
    val moduleTitle: TextView = view.findViewById(R.id.dfp_module_title)
    val adLayout: DFPAdLayout = view.findViewById(R.id.dfp_ad_layout)
    val adImage: ImageView = view.findViewById(R.id.dfp_ad_image)
    val webView: WebView = view.findViewById(R.id.dfp_web_view)
    val headline: TextView = view.findViewById(R.id.dfp_headline)
}
