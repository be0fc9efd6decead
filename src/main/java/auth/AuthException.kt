/*
 * An exception that carries a string error code alongside its message.
 */
package auth

class AuthException(@JvmField val errorCode: String, message: String) : Exception(message)
