package app.checkout

import android.view.View
import android.widget.EditText

/** Runs the block each time the field gains focus. */
fun EditText.onFocused(block: (View) -> Unit) = setOnFocusChangeListener { view, hasFocus -> if (hasFocus) block(view) }
