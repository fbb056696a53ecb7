package com.sabpaisa.gateway.android.sdk.customcomponents

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import ui.CardErrorListener
import ui.FontUtils

/** Card number field: digits in groups of four, so 16 digits read as 19 characters. */
class SatoshiCreditCardEditText(context: Context, attrs: AttributeSet? = null) : AppCompatEditText(context, attrs) {
    private var nextField: View? = null
    private var cardErrorListener: CardErrorListener? = null
    private var formatting = false

    init {
        typeface = FontUtils.getDefaultTypeface(context)
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                if (formatting) return
                val card = s.filter { it.isDigit() }.take(16).chunked(4).joinToString(" ")
                if (card != s.toString()) {
                    formatting = true
                    s.replace(0, s.length, card)
                    setSelection(card.length)
                    formatting = false
                }
                cardErrorListener?.onCardError()
                cardErrorListener?.onCardNumberChanged(card)
                if (card.length == 19) nextField?.requestFocus()
            }
        })
    }

    fun setRequestFocusItem(view: View) {
        nextField = view
    }

    fun setOnCardErrorListener(listener: CardErrorListener) {
        cardErrorListener = listener
    }
}
