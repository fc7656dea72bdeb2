/*
 * Exposes a small voice player to JavaScript. "charger" prepares a MediaPlayer from a URI, adds an
 * optional LoudnessEnhancer, stores both under a new integer id, and resolves with the id, the
 * duration and whether the boost was applied. The other functions look up that id in the shared
 * map, so they only work after a successful load, and an unknown id throws. Playback requests
 * transient, duckable audio focus, which is given back once the map empties or the module is
 * destroyed.
 */
package expo.modules.lecteurvoix

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.audiofx.LoudnessEnhancer
import android.net.Uri
import android.os.Build
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/** Lecteur de fichiers audio avec renforcement de volume (LoudnessEnhancer). */
class LecteurVoixModule : Module() {

  private val pistes = HashMap<Int, Piste>()
  /**
   * Ids are never reused: after ids 1 and 2, the next load gets 3 even if 1 was freed.
   */
  private var prochainId = 1
  /**
   * Kept on API 26 and up so the same request can be abandoned later, and a non-null value means
   * focus is already held.
   */
  private var demandeFocus: AudioFocusRequest? = null

  private val context: Context
    get() =
      appContext.reactContext ?: throw CodedException("Contexte Android indisponible")

  private val audioManager: AudioManager
    get() = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

  private fun piste(id: Int): Piste = pistes[id] ?: throw CodedException("Piste inconnue : $id")

  override fun definition() = ModuleDefinition {
    Name("LecteurVoix")
    Events("fin")

    AsyncFunction("charger") { uri: String, gain: Int, promise: Promise ->
      val lecteur = MediaPlayer()
      try {
        lecteur.setAudioAttributes(
          AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
        )
        lecteur.setDataSource(context, Uri.parse(uri))
        // A failure here releases the player before rejecting, so a failed load leaves no open
        // player.
        lecteur.prepare()
      } catch (e: Exception) {
        lecteur.release()
        promise.reject(CodedException("Audio illisible : $uri", e))
        return@AsyncFunction
      }

      // Le renfort peut être absent sur certains appareils sans que ce
      // soit une erreur : l'audio joue alors à volume normal.
      var renfort: LoudnessEnhancer? = null
      // A gain of zero or less skips the enhancer, and the gain is in millibels, so 300 means +3
      // dB.
      if (gain > 0) {
        try {
          renfort = LoudnessEnhancer(lecteur.audioSessionId).apply {
            setTargetGain(gain)
            enabled = true
          }
        } catch (_: Exception) {
          // Non bloquant.
        }
      }

      // The id is taken only after preparation succeeds, so failed loads use up no id.
      val id = prochainId++
      lecteur.setOnCompletionListener {
        // The id is captured so JavaScript can tell which track ended.
        sendEvent("fin", mapOf("id" to id))
      }
      pistes[id] = Piste(lecteur, renfort)
      promise.resolve(
        mapOf(
          "id" to id,
          "dureeMs" to lecteur.duration,
          "renforcee" to (renfort != null),
        )
      )
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("jouer") { id: Int ->
      demanderFocus()
      piste(id).lecteur.start()
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("pause") { id: Int ->
      val lecteur = piste(id).lecteur
      // Pausing only while playing makes repeated calls harmless.
      if (lecteur.isPlaying) lecteur.pause()
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("etat") { id: Int ->
      val lecteur = piste(id).lecteur
      mapOf(
        "positionMs" to lecteur.currentPosition,
        "enLecture" to lecteur.isPlaying,
      )
    }.runOnQueue(Queues.MAIN)

    // Unknown ids are ignored here, unlike in the other functions.
    AsyncFunction("liberer") { id: Int ->
      pistes.remove(id)?.let(::fermer)
      if (pistes.isEmpty()) rendreFocus()
    }.runOnQueue(Queues.MAIN)

    OnDestroy {
      pistes.values.forEach(::fermer)
      pistes.clear()
      rendreFocus()
    }
  }

  /**
   * Each release is caught on its own, so a failing enhancer release still lets the player be
   * released.
   */
  private fun fermer(piste: Piste) {
    try {
      piste.renfort?.release()
    } catch (_: Exception) {
    }
    try {
      piste.lecteur.release()
    } catch (_: Exception) {
    }
  }

  private fun demanderFocus() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      if (demandeFocus != null) return
      val demande = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
        .setAudioAttributes(
          AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
        )
        .build()
      audioManager.requestAudioFocus(demande)
      demandeFocus = demande
    } else {
      // Before API 26 there is no request object to keep, so each play asks for focus again.
      @Suppress("DEPRECATION")
      audioManager.requestAudioFocus(
        null,
        AudioManager.STREAM_MUSIC,
        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK,
      )
    }
  }

  private fun rendreFocus() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Clearing the request lets the next play ask for focus afresh.
      demandeFocus?.let { audioManager.abandonAudioFocusRequest(it) }
      demandeFocus = null
    } else {
      @Suppress("DEPRECATION")
      audioManager.abandonAudioFocus(null)
    }
  }

  private class Piste(val lecteur: MediaPlayer, val renfort: LoudnessEnhancer?)
}
