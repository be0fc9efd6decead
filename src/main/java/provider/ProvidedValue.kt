/*
 * Declares a value supplier and a callback that is handed one.
 */
package provider

fun interface ProvidedValue {
    fun get(): Any?
}

fun interface ProviderCallback {
    fun onProvide(value: ProvidedValue)
}
