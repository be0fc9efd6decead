package fragment

import androidx.lifecycle.T_2
import owners.OwnerHandle

class FragmentStateViewModel(@JvmField val stateAutomaticallySaved: Boolean) : T_2()

class FragmentDispatchTask(@JvmField val owner: OwnerHandle, @JvmField val kind: Int) : Runnable {
    override fun run() {
        owner.callback.run()
    }
}
