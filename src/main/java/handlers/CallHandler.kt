/*
 * Declares a handler that answers a method invocation through a result relay.
 */
package handlers

import bridge.ResultRelay
import common.MethodInvocation

interface CallHandler {
    fun onMethodCall(call: MethodInvocation, result: ResultRelay)
}
