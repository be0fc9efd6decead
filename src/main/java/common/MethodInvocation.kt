/*
 * Holds a method call's name and arguments, beside an empty marker type.
 */
package common

class EmojiSpanMarker

class MethodInvocation(@JvmField val method: String, @JvmField val arguments: Any?)
