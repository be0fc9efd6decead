// Stand-in for the Kotlin runtime's class reference, holding the Java class it names.
package kotlin.jvm.internal

class d_2(@JvmField val jClass: Class<*>)
