package viewmodels

import androidx.lifecycle.T_2
import androidx.lifecycle.V_2
import extras.ExtrasBundle
import kotlin.jvm.internal.d_2

object FactoryDefaults {
    fun create(factory: V_2, k: d_2, extras: ExtrasBundle): T_2 = factory.i(k.jClass, extras)
}
