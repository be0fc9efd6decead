package state

import androidx.lifecycle.A_2
import androidx.lifecycle.B
import androidx.lifecycle.Observer
import collection.LinkedEntryMap

object AppMode {
    @JvmField var mode = 0
}

/**
 * A live value fed by its sources; each source is observed while the merger is.
 */
class LiveDataMerger : B() {
    @JvmField val sources = LinkedEntryMap()

    override fun onActive() {
        var entry = sources.start
        while (entry != null) {
            (entry.key as B).f(entry.value as A_2)
            entry = entry.next
        }
    }
}

/**
 * The kind picks the action, as in TaskDispatcher; 0 sets the merger's value.
 */
class ObserverWrapper(private val target: Any?, private val kind: Int) : (Any?) -> Unit {
    override fun invoke(v: Any?) {
        when (kind) {
            0 -> (target as LiveDataMerger).setValue(v)
        }
    }
}

class ObserverAdapter(private val function: (Any?) -> Unit) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        function(value)
    }
}
