/*
 * A doubly linked chain of key-value entries; get walks from start and returns the first entry
 * whose key equals the given one, or null.
 */
package collection

class LinkedEntry(@JvmField val key: Any?, @JvmField val value: Any?) {
    @JvmField var next: LinkedEntry? = null
    @JvmField var previous: LinkedEntry? = null
}

class LinkedEntryMap {
    @JvmField var start: LinkedEntry? = null
    @JvmField var end: LinkedEntry? = null
    @JvmField var size = 0

    fun get(key: Any?): LinkedEntry? {
        var entry = start
        while (entry != null && entry.key != key) {
            entry = entry.next
        }
        return entry
    }
}
