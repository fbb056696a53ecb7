/*
 * Single callback signalling that date entry is complete.
 */
package ui

interface DateCompleteListener {
    fun onDateComplete()
}
