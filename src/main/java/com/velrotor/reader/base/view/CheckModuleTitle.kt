package com.velrotor.reader.base.view

import android.view.View
import android.widget.TextView

/** Shows a module's title in its header, and hides the header when the title is blank. */
class CheckModuleTitle {
    fun check(title: String?, header: TextView?) {
        if (header == null) return
        header.text = title
        header.visibility = if (title.isNullOrBlank()) View.GONE else View.VISIBLE
    }
}
