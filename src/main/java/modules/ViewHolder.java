/*
 * Caches the root, web view, header and placeholder of a web-view module row.
 */
package modules;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.zgt.ta.R;

public class ViewHolder extends RecyclerView.ViewHolder {
    public final View view;
    public final WebView webview;
    public final TextView header;
    public final View placeholder;

    public ViewHolder(View view) {
        super(view);
        this.view = view;
        // findViewById returns null for an id missing from the layout, so these fields can be
        // null.
        webview = view.findViewById(R.id.webview_module_webview);
        header = view.findViewById(R.id.webview_module_header);
        placeholder = view.findViewById(R.id.webview_module_placeholder);
    }
}
