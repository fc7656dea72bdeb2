// Stand-in for expo-modules-core, Expo's module runtime.
package expo.modules.kotlin.functions

import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException

enum class Queues { MAIN }

/** Runs every function on the main looper. */
class AsyncFunctionComponent(private val body: (List<Any?>, Promise) -> Unit) {
  fun runOnQueue(queue: Queues) = this

  fun call(args: List<Any?>, promise: Promise) {
    Handler(Looper.getMainLooper()).post {
      try {
        body(args, promise)
      } catch (e: CodedException) {
        promise.reject(e)
      }
    }
  }
}
