/*
 * Shared default instances of empty entry and options types.
 */
package registry

class Entry

object Defaults {
    @JvmField val ENTRY = Entry()
}

class Options {
    companion object {
        @JvmField val DEFAULT = Options()
    }
}
