package com.sabpaisa.gateway.android.sdk.customcomponents

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import ui.DateCompleteListener
import ui.FontUtils

/** Expiry field: MM/YY, the slash added once the year is typed. */
class SatoshiExpDateEditText(context: Context, attrs: AttributeSet? = null) : AppCompatEditText(context, attrs) {
    private var nextField: View? = null
    private var dateCompleteListener: DateCompleteListener? = null
    private var formatting = false

    init {
        typeface = FontUtils.getDefaultTypeface(context)
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                if (formatting) return
                val digits = s.filter { it.isDigit() }.take(4)
                val date = if (digits.length > 2) "${digits.take(2)}/${digits.drop(2)}" else digits.toString()
                if (date != s.toString()) {
                    formatting = true
                    s.replace(0, s.length, date)
                    setSelection(date.length)
                    formatting = false
                }
                if (date.length == 5) {
                    nextField?.requestFocus()
                    dateCompleteListener?.onDateComplete()
                }
            }
        })
    }

    fun setNextField(field: View, listener: DateCompleteListener) {
        nextField = field
        dateCompleteListener = listener
    }
}
