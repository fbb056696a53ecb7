/*
 * Expiry input that keeps up to four digits as MM/YY and signals when the date is complete.
 */
package com.sabpaisa.gateway.android.sdk.customcomponents

import android.content.Context
import android.util.AttributeSet
import android.view.View
import ui.DateCompleteListener

/** Expiry field: MM/YY, the slash added once the year is typed. */
class SatoshiExpDateEditText(context: Context, attrs: AttributeSet? = null) : FormattedEditText(context, attrs) {
    private var nextField: View? = null
    private var dateCompleteListener: DateCompleteListener? = null

    override fun format(digits: CharSequence): String {
        val date = digits.take(4)
        // The slash appears with the third digit, so 123 shows 12/3. Deleting back to 12/ drops
        // the slash, because only digits are kept.
        return if (date.length > 2) "${date.take(2)}/${date.drop(2)}" else date.toString()
    }

    override fun onFormatted(text: String) {
        // Five characters means four digits, the only case that moves focus and reports
        // completion.
        if (text.length == 5) {
            nextField?.requestFocus()
            dateCompleteListener?.onDateComplete()
        }
    }

    fun setNextField(field: View, listener: DateCompleteListener) {
        nextField = field
        dateCompleteListener = listener
    }
}
