package com.velrotor.reader.base.view.fonts

import android.content.Context
import android.graphics.Typeface
import android.widget.TextView

class LocalFonts {
    /** Sets the font file [name] from the app's assets on [textView]. */
    fun applyFont(context: Context, name: String, textView: TextView) {
        textView.typeface = Typeface.createFromAsset(context.assets, name)
    }
}
