// Stand-in for the lifecycle library's live value (B) and its source observer (A_2), with the
// members this code calls.
package androidx.lifecycle

open class B {
    @JvmField var activeCount = 0
    private var value: Any? = null
    private val observers = ArrayList<Observer<Any?>>()

    fun d(): Any? = value

    fun f(observer: Observer<Any?>) {
        observers.add(observer)
        if (activeCount++ == 0) {
            onActive()
        }
        val current = d()
        if (current != null) {
            observer.onChanged(current)
        }
    }

    fun j(observer: Observer<Any?>?) {
        if (observers.remove(observer)) {
            activeCount--
        }
    }

    fun setValue(value: Any?) {
        this.value = value
        for (observer in observers.toList()) {
            observer.onChanged(value)
        }
    }

    protected open fun onActive() {
    }
}

class A_2(@JvmField val a: B, @JvmField val b: Observer<Any?>) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        b.onChanged(value)
    }
}
