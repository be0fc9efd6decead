/*
 * An empty placeholder type with no state or behaviour.
 */
package placeholders

class PassiveTarget
