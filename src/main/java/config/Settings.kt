/*
 * An empty settings type, passed to SessionListener.applySettings.
 */
package config

class Settings
