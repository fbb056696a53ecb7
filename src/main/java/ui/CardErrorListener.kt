/*
 * Callback interface for a card error and for a changed card number.
 */
package ui

interface CardErrorListener {
    fun onCardError()

    fun onCardNumberChanged(card: String)
}
