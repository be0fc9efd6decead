/*
 * Declares view model creation by Java or Kotlin class, optionally with extras; the default helper
 * turns a Kotlin class into its Java class and delegates.
 */
package viewmodels

import androidx.lifecycle.ViewModel
import extras.ExtrasBundle
import kotlin.reflect.KClass

interface ViewModelFactory {
    fun create(modelClass: Class<*>): ViewModel

    fun create(modelClass: Class<*>, extras: ExtrasBundle): ViewModel

    fun create(modelClass: KClass<*>, extras: ExtrasBundle): ViewModel
}

object FactoryDefaults {
    fun create(factory: ViewModelFactory, modelClass: KClass<*>, extras: ExtrasBundle): ViewModel =
        factory.create(modelClass.java, extras)
}
