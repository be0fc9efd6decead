/*
 * Holds a LiveData instance, and aliases RunnableTask to Runnable.
 */
package livedata

import androidx.lifecycle.LiveData

class LiveDataOwner(@JvmField val liveData: LiveData<Any?>)

typealias RunnableTask = Runnable
