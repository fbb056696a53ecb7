package app.payment2

import android.view.View

/** Sets a click action that ignores repeated clicks within a second. */
fun View.setClickAction(action: (View) -> Unit) = setOnClickListener(DebouncedClickListener(1000, action))
