/*
 * An empty plugin binding type with no state.
 */
package plugins

class PluginBinding
