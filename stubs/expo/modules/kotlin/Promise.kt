// Stand-in for expo-modules-core, Expo's module runtime.
package expo.modules.kotlin

import android.content.Context
import expo.modules.kotlin.exception.CodedException

class AppContext(val reactContext: Context?, val onEvent: (String, Map<String, Any?>?) -> Unit)

/**
 * In this stub only resolve and reject with a CodedException exist; Expo's Promise also has a
 * reject taking a code, message and cause.
 */
interface Promise {
  fun resolve(value: Any?)
  fun reject(exception: CodedException)
}
