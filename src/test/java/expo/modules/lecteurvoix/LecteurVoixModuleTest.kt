package expo.modules.lecteurvoix

import android.media.AudioManager
import expo.modules.kotlin.exception.CodedException
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.*
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class LecteurVoixModuleTest {
  private val hote = Hote()
  private val lecteurs = mutableListOf<ShadowMediaPlayer>()
  private val audio = Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java))

  init {
    setCreateListener { _, lecteur -> lecteurs += lecteur }
    // Iterating the string "ab" gives the two characters a and b.
    for (nom in "ab") addMediaInfo(DataSource.toDataSource("file:///$nom"), MediaInfo(1000, 0))
  }

  private fun charger(nom: String, gain: Int = 600) = hote.appeler("charger", "file:///$nom", gain)

  private fun focus() = audio.lastAudioFocusRequest.audioFocusRequest

  @Test
  fun charger() {
    // "x" has no registered media info, so loading fails and the player created for it, the first
    // in `lecteurs`, is left in END.
    assertEquals("Audio illisible : file:///x", (charger("x") as CodedException).message)
    assertEquals(State.END, lecteurs[0].state)
    // Ids count up from 1 across loads; gain 600 gives renforcee true and gain 0 gives false.
    assertEquals(mapOf("id" to 1, "dureeMs" to 1000, "renforcee" to true), charger("a"))
    assertEquals(mapOf("id" to 2, "dureeMs" to 1000, "renforcee" to false), charger("b", 0))
  }

  @Test
  fun jouerEtatPause() {
    charger("a")
    hote.appeler("jouer", 1)
    assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, audio.lastAudioFocusRequest.durationHint)
    val demande = focus()
    hote.attendre(300)
    // Idling 300 ms moves the shadow player's position to 300.
    assertEquals(mapOf("positionMs" to 300, "enLecture" to true), hote.appeler("etat", 1))
    hote.appeler("pause", 1)
    hote.attendre(300)
    // The position stays at 300 while paused, even though 300 more ms passed.
    assertEquals(mapOf("positionMs" to 300, "enLecture" to false), hote.appeler("etat", 1))
    hote.appeler("jouer", 1)
    // After resuming, the last focus request is the same object as the first one.
    assertSame(demande, focus())
    assertEquals("Piste inconnue : 9", (hote.appeler("jouer", 9) as CodedException).message)
  }

  @Test
  fun fin() {
    charger("a")
    hote.appeler("jouer", 1)
    hote.attendre(1000)
    // Playing through the whole 1000 ms raises exactly one "fin" event carrying the track id.
    assertEquals(listOf("fin" to mapOf("id" to 1)), hote.evenements)
  }

  @Test
  fun liberer() {
    charger("a")
    charger("b")
    hote.appeler("jouer", 1)
    hote.appeler("liberer", 1)
    hote.appeler("liberer", 7)
    assertEquals(State.END, lecteurs[0].state)
    // Focus is not abandoned while track 2 is still loaded.
    assertNull(audio.lastAbandonedAudioFocusRequest)
    hote.appeler("liberer", 2)
    // Releasing the last track abandons the focus request made for playing.
    assertSame(focus(), audio.lastAbandonedAudioFocusRequest)
    assertEquals("Piste inconnue : 1", (hote.appeler("etat", 1) as CodedException).message)
  }

  @Test
  fun onDestroy() {
    charger("a")
    charger("b")
    hote.appeler("jouer", 2)
    hote.detruire()
    // Destroying the module ends both players and abandons focus, even though track 2 was still
    // playing.
    assertEquals(listOf(State.END, State.END), lecteurs.map { it.state })
    assertSame(focus(), audio.lastAbandonedAudioFocusRequest)
  }
}
