// Stand-in for expo-modules-core, Expo's module runtime.
package expo.modules.kotlin.exception

open class CodedException(message: String, cause: Throwable? = null) : Exception(message, cause)
