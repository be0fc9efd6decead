package state

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import collection.LinkedEntryMap

object AppMode {
    @JvmField var mode = 0
}

/**
 * A live value fed by its sources; each source is observed while the merger is.
 */
class LiveDataMerger : MutableLiveData<Any?>() {
    @JvmField val sources = LinkedEntryMap()

    override fun onActive() {
        var entry = sources.start
        while (entry != null) {
            val source = entry.value as Source
            source.liveData.observeForever(source)
            entry = entry.next
        }
    }

    /**
     * One source and the observer that hands its values on.
     */
    class Source(@JvmField val liveData: LiveData<*>, @JvmField val observer: Observer<Any?>) : Observer<Any?> {
        override fun onChanged(value: Any?) {
            observer.onChanged(value)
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
