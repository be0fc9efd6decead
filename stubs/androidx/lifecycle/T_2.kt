// Stand-in for the view-model classes of the lifecycle library that this code was built against:
// T_2 is a view model, P_2 the plain one, V_2 the factory that CompatHelper serves.
package androidx.lifecycle

import extras.ExtrasBundle
import kotlin.jvm.internal.d_2

open class T_2

class P_2 : T_2()

interface V_2 {
    fun c(c2: Class<*>): T_2

    fun i(c2: Class<*>, extras: ExtrasBundle): T_2

    fun t(k: d_2, extras: ExtrasBundle): T_2
}
