/*
 * Plays each audio file named in the comma-separated `fichiers` system property through the module
 * under Robolectric, printing every call with its result and the events it raised. Each file's
 * length is first read with javax.sound and registered with ShadowMediaPlayer, so the shadow
 * player knows that source. The track is then loaded with the `gain` property (600 if unset). It
 * plays half its length, is paused and resumed, and plays out the rest before it is released. The
 * host is destroyed once after the last file.
 */
package expo.modules.lecteurvoix

import android.net.Uri
import java.io.File
import javax.sound.sampled.AudioSystem
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer.*
import org.robolectric.shadows.util.DataSource

/** Le démarrage, lancé comme le dit le README. */
@RunWith(RobolectricTestRunner::class)
class Exemple {
  private val hote = Hote()

  @Test
  fun jouerLesFichiers() {
    // An unset property splits into a single empty path, so the loop depends on the map check
    // below to skip paths that fail to load.
    for (chemin in System.getProperty("fichiers", "").split(',')) {
      val fichier = File(chemin).absoluteFile
      val uri = Uri.fromFile(fichier).toString()
      try {
        AudioSystem.getAudioInputStream(fichier).use {
          // Length in ms is frameLength × 1000 / frameRate, so 88200 frames at 44100 Hz gives
          // 2000.
          addMediaInfo(DataSource.toDataSource(uri), MediaInfo((it.frameLength * 1000 / it.format.frameRate).toInt(), 0))
        }
      } catch (_: Exception) {
      }
      // A rejection comes back as an Exception, so the cast gives null and this file is skipped.
      val piste = appeler("charger", uri, System.getProperty("gain", "600").toInt()) as? Map<*, *> ?: continue
      val id = piste["id"]
      val dureeMs = piste["dureeMs"] as Int
      appeler("jouer", id)
      hote.attendre(dureeMs / 2L)
      appeler("etat", id)
      appeler("pause", id)
      appeler("etat", id)
      appeler("jouer", id)
      // The two waits add up to dureeMs; for 1001 they are 500 and 501.
      hote.attendre(dureeMs - dureeMs / 2L)
      println("événements : ${hote.evenements}")
      hote.evenements.clear()
      appeler("liberer", id)
    }
    hote.detruire()
  }

  private fun appeler(nom: String, vararg args: Any?) = hote.appeler(nom, *args).also {
    println("$nom${args.toList()} -> ${(it as? Exception)?.message ?: it}")
  }
}
