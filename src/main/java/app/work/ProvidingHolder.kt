/*
 * Pairs a provider callback with state that starts at a unique sentinel object; a second holder
 * keeps pending values in insertion order.
 */
package app.work

import provider.ProvidedValue
import provider.ProviderCallback

class ProvidingHolder(@JvmField var callback: ProviderCallback?) {
    @JvmField var state: Any? = NOT_PROVIDED

    companion object {
        @JvmField val NOT_PROVIDED = Any()
    }
}

class CollectingHolder {
    @JvmField var result: MutableSet<Any?>? = null
    @JvmField val pending = LinkedHashSet<ProvidedValue>()
}
