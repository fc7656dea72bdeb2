/*
 * Drives the module the way an Expo host would. It builds the module's definition with an
 * AppContext whose event callback appends each name and body to `evenements`. Calls are made by
 * name through that definition, and time only moves when the Robolectric main looper is idled.
 */
package expo.modules.lecteurvoix

import android.os.Looper
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Fait la part de l'hôte Expo. */
class Hote {
  val evenements = mutableListOf<Pair<String, Map<String, Any?>?>>()
  private val definition = LecteurVoixModule().apply {
    appContext = AppContext(RuntimeEnvironment.getApplication()) { nom, corps -> evenements += nom to corps }
  }.definition()

  /** Rend la valeur de la promesse ou son rejet. */
  fun appeler(nom: String, vararg args: Any?): Any? {
    var issue: Any? = null
    definition.functions.getValue(nom).call(args.toList(), object : Promise {
      override fun resolve(value: Any?) { issue = value }
      override fun reject(exception: CodedException) { issue = exception }
    })
    // Calls are posted to the main looper, so without this idle `issue` would still be null when
    // returned.
    attendre(0)
    return issue
  }

  fun attendre(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  fun detruire() = definition.onDestroy()
}
