package ui

import android.content.Context
import android.graphics.Typeface
import androidx.core.content.res.ResourcesCompat
import app.R

/** The Satoshi typefaces: regular by default, bold for a selected item. */
object FontUtils {
    @JvmStatic
    fun getDefaultTypeface(context: Context?): Typeface? = context?.let { ResourcesCompat.getFont(it, R.font.satoshi_regular) }

    @JvmStatic
    fun getSelectedTypeface(context: Context?): Typeface? = context?.let { ResourcesCompat.getFont(it, R.font.satoshi_bold) }
}
