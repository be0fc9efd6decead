/*
 * Declares paired calls that open and close a batch of text edits.
 */
package input

interface EditBatcher {
    fun beginBatchEdit()

    fun endBatchEdit()
}
