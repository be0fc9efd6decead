/*
 * A view model with an automatic-state flag, and a task running its owner's callback directly on
 * the calling thread.
 */
package fragment

import androidx.lifecycle.ViewModel
import owners.OwnerHandle

class FragmentStateViewModel(@JvmField val stateAutomaticallySaved: Boolean) : ViewModel()

class FragmentDispatchTask(@JvmField val owner: OwnerHandle, @JvmField val kind: Int) : Runnable {
    override fun run() {
        owner.callback.run()
    }
}
