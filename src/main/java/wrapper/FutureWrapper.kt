/*
 * Wraps a future completer that can be set or failed.
 */
package wrapper

import executor.FutureCompleter

class FutureWrapper(@JvmField val completer: FutureCompleter)
