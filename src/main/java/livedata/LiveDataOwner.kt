package livedata

import androidx.lifecycle.B

class LiveDataOwner(@JvmField val liveData: B)

typealias RunnableTask = Runnable
