/*
 * Plain holders: a prefetch task keeps an engine holder, which keeps a nullable object.
 */
package flutterhost

class FontPrefetchTask(@JvmField val engineHolder: EngineHolder)

class EngineHolder(@JvmField val flutterJni: Any?)
