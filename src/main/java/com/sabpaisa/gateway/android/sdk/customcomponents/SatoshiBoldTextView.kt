/*
 * Text view that applies the typeface from FontUtils.getSelectedTypeface when created; attrs
 * default to null for use from code.
 */
package com.sabpaisa.gateway.android.sdk.customcomponents

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import ui.FontUtils

class SatoshiBoldTextView(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    init {
        typeface = FontUtils.getSelectedTypeface(context)
    }
}
