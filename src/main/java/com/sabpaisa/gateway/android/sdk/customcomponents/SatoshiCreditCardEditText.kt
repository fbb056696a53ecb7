/*
 * Card number input that keeps up to 16 digits, in groups of four, and moves focus on once the
 * number is complete.
 */
package com.sabpaisa.gateway.android.sdk.customcomponents

import android.content.Context
import android.util.AttributeSet
import android.view.View
import ui.CardErrorListener

/** Card number field: digits in groups of four, so 16 digits read as 19 characters. */
class SatoshiCreditCardEditText(context: Context, attrs: AttributeSet? = null) : FormattedEditText(context, attrs) {
    private var nextField: View? = null
    private var cardErrorListener: CardErrorListener? = null

    override fun format(digits: CharSequence) = digits.take(16).chunked(4).joinToString(" ")

    override fun onFormatted(text: String) {
        // Both listener methods run on every edit, onCardError first.
        cardErrorListener?.onCardError()
        cardErrorListener?.onCardNumberChanged(text)
        // Only a full 16-digit number reaches 19 characters, so shorter input keeps focus here.
        if (text.length == 19) nextField?.requestFocus()
    }

    fun setRequestFocusItem(view: View) {
        nextField = view
    }

    fun setOnCardErrorListener(listener: CardErrorListener) {
        cardErrorListener = listener
    }
}
