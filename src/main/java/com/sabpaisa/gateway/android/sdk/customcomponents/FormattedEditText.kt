/*
 * Base for digit-only input fields. After each user edit, it strips the text to digits, lets the
 * subclass format them, writes the result back with the cursor at the end, and reports it.
 */
package com.sabpaisa.gateway.android.sdk.customcomponents

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import ui.FontUtils

/** A Satoshi field that rewrites what is typed into its [format], then hands the result to [onFormatted]. */
abstract class FormattedEditText(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {
    private var formatting = false

    init {
        typeface = FontUtils.getDefaultTypeface(context)
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                // Writing back with replace fires this method again, and the flag makes that
                // nested call return at once.
                if (formatting) return
                val text = format(s.filter { it.isDigit() })
                // Only differing text is rewritten. For example, typing 12345 into the card field
                // becomes 1234 5.
                if (text != s.toString()) {
                    formatting = true
                    s.replace(0, s.length, text)
                    setSelection(text.length)
                    formatting = false
                }
                // Called once per user edit, even when no rewrite was needed.
                onFormatted(text)
            }
        })
    }

    protected abstract fun format(digits: CharSequence): String

    protected abstract fun onFormatted(text: String)
}
