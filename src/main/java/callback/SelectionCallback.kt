/*
 * Single no-argument action that this code passes to dialog factories.
 */
package callback

interface SelectionCallback {
    fun onSelection()
}
