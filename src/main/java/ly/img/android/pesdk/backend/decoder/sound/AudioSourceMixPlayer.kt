/*
 * Decodes a video composition's audio and writes it to a streaming stereo 16-bit AudioTrack from a
 * background decoder thread. Public calls such as play, pause, stop, seek and the app and mute
 * callbacks only change flags or a pending seek time, and updateShouldDecodeAndPlay folds mute,
 * foreground and playing state into doDecodeAndPlay. While playing, unmuted and in the foreground,
 * the decoder loop reads the video position and resyncs its own clock when it drifts by more than
 * bufferTime. It then applies any pending seek and passes the time to playAudioAt, which fills one
 * buffer, mixes in the overlay, writes it and returns the next clock value.
 */
package ly.img.android.pesdk.backend.decoder.sound

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.model.state.AudioOverlaySettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.j
import ly.img.android.pesdk.backend.model.state.manager.k
import ly.img.android.pesdk.utils.n
import ly.img.android.pesdk.utils.r
import ly.img.android.pesdk.utils.u
import ly.img.android.pesdk.utils.v
import ly.img.android.pesdk.utils.x
import ly.img.android.w.c.a.c_2

@Suppress("unused")
class AudioSourceMixPlayer(override var stateHandler: j) : k {

    companion object {
        const val SAMPLE_RATE = 44100
        const val CHANNEL_COUNT = 2

        /**
         * Minimum streaming buffer size in bytes for 44.1 kHz stereo 16-bit output; each sample
         * takes two bytes, which is why playAudioAt allocates bufferSize / 2 shorts.
         */
        internal val bufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT)
        /**
         * Derived from buffer size, sample rate and channel count, and used by the decoder loop as
         * the allowed distance between its clock and the video position.
         */
        private val bufferTime = n.a(bufferSize, SAMPLE_RATE, CHANNEL_COUNT)
    }

    /**
     * Kotlin runs this block before the property initializers declared below it, so none of those
     * fields is assigned yet at this call.
     */
    init {
        stateHandler.r(this)
    }

    /**
     * The second lambda swallows each exception separately so release still runs when stop throws;
     * the third builds a streaming track sized by bufferSize.
     */
    private val audioTrack = r<AudioTrack>({ it.state == AudioTrack.STATE_UNINITIALIZED }, {
        try {
            it.stop()
        } catch (_: Exception) {
        }
        try {
            it.release()
        } catch (_: Exception) {

        }
    }, {
        AudioTrack(AudioManager.STREAM_MUSIC,
                SAMPLE_RATE, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferSize,
                AudioTrack.MODE_STREAM)
    })
    private val trimSettings by lazy { stateHandler.k(TrimSettings::class.java) }
    private val videoPlayState by lazy { stateHandler.k(VideoState::class.java) }
    private val videoComposition by lazy { stateHandler.k(VideoCompositionSettings::class.java) }
    private val audioOverlay by lazy { stateHandler.k(AudioOverlaySettings::class.java) }
    /**
     * Reading trimSettings here forces that lazy during construction; onMuteChange re-reads the
     * same value.
     */
    private var isMuted = trimSettings.a0()
    private var appIsInForeground = true
    private var isPlaying = false
    private val overlayPcmPart = r<n>({ it?.d() != audioOverlay.a0()?.h() }, { it?.release() }, {
        audioOverlay.a0()?.h()?.let { n(it) }
    })

    private val startLock = ReentrantLock(true)
    /**
     * Starts false because isPlaying is false at this point; updateShouldDecodeAndPlay recomputes
     * the same expression after every state change.
     */
    private var doDecodeAndPlay = ly.img.android.w.d.a_2(!isMuted && appIsInForeground && isPlaying)
    /**
     * Written by seek on the caller's thread and read by the decoder thread; -1 means no pending
     * seek.
     */
    @Volatile
    private var seekTime: Long = -1

    private val audioDecoderRunnable: (u) -> Unit = { loop: u ->
        while (loop.a) {
            if (appIsInForeground && !isMuted && isPlaying()) {
                val videoTime = videoPlayState.C()
                // Resync with the video position when the audio drifted more than one buffer away
                val syncedTime = if ((currentGlobalTimeNanoseconds < videoTime - bufferTime) || (currentGlobalTimeNanoseconds > videoTime + bufferTime)) {
                    videoPlayState.C()
                } else {
                    currentGlobalTimeNanoseconds
                }

                val track = audioTrack.value
                if (track.playState != AudioTrack.PLAYSTATE_PLAYING) {
                    track.play()
                }
                // A pending seek takes priority over the synced time and is reset to -1 right
                // after being read, so it is taken only once.
                val timeToSeek = if (seekTime >= 0) {
                    val pendingSeekTime = seekTime
                    seekTime = -1
                    pendingSeekTime
                } else {
                    syncedTime
                }
                currentGlobalTimeNanoseconds = playAudioAt(track, timeToSeek)
            }
            // Waits up to one second on loop.c only while both loop.a and loop.b are true; an
            // interrupt is swallowed and the while condition is checked again.
            synchronized(loop.c) {
                if (loop.a && loop.b) {
                    try {
                        loop.c.wait(1000)
                    } catch (ignored: InterruptedException) {
                    }
                }
            }
        }
        audioTrack.d(true)
    }

    private val decoderThread = r<v>(null, { thread ->
        doDecodeAndPlay.a(true)
        thread.o()
    }, {
        v("audio mix decoder", audioDecoderRunnable).also { thread ->
            thread.start()
        }
    })

    private val audioSources = ly.img.android.w.c.d.a_2(key = videoComposition.o0(), factory = { d -> n(AudioSource.create(d.v())) })
    private val timeIt = x()
    private var currentAudio: n? = null
    private var currentGlobalTimeNanoseconds = 0L

    fun isPlaying(): Boolean = isPlaying

    private fun getAudioPart(time: Long) = audioSources.getValue(videoComposition.f0(time))
    private fun getCompositionPart(time: Long) = videoComposition.b0(time)

    /**
     * Returns the next clock value: compositionPart.h's result after a read, -1 when no
     * composition part covers time, the unchanged clock if reading throws, and time + 1000 when no
     * audio source matches.
     */
    @Suppress("SameParameterValue")
    private fun playAudioAt(track: AudioTrack, time: Long = Long.MAX_VALUE): Long {
        getAudioPart(time)?.let { part ->
            val compositionPart = getCompositionPart(time)
            val overlayPart = overlayPcmPart.value

            try {
                // For example, 3528 bytes give 1764 shorts, or 882 stereo frames; the array starts
                // zeroed, so silence is written when no composition part matches.
                val buffer = ShortArray(bufferSize / 2)
                val overlayBuffer = if (overlayPart != null) ShortArray(bufferSize / 2) else null
                val timeRead = if (compositionPart != null) {
                    val audioTime = compositionPart.j(time)
                    // part.f gets the mapped time only when the source differs from the previous
                    // buffer's, not on every pass.
                    if (part != currentAudio) {
                        part.f(audioTime)
                        currentAudio = part
                    }

                    // The overlay is read at the composition time shifted by trimSettings.Z() and
                    // audioOverlay.b0(), and only when an overlay part exists.
                    overlayPart?.e(
                            overlayBuffer!!,
                            time - trimSettings.Z() + audioOverlay.b0(),
                            SAMPLE_RATE,
                            CHANNEL_COUNT)

                    val audioTimeRead = part.e(buffer, audioTime, SAMPLE_RATE, CHANNEL_COUNT)

                    if (overlayBuffer != null)
                        c_2.g.b(buffer, overlayBuffer, audioOverlay.X())

                    compositionPart.h(audioTimeRead)
                } else {
                    -1L
                }
                track.write(buffer, 0, buffer.size)
                return timeRead

            } catch (e: Exception) {
                e.printStackTrace()
            }
            return currentGlobalTimeNanoseconds
        }
        return time + 1000
    }

    /**
     * The flag is set before the thread is touched; the fair lock serializes concurrent play calls
     * around decoderThread.value.
     */
    fun play() {
        isPlaying = true
        updateShouldDecodeAndPlay()
        startLock.withLock {
            decoderThread.value
        }
    }

    fun pause() {
        isPlaying = false
        updateShouldDecodeAndPlay()
    }

    /**
     * Playing state is cleared first, so the loop's condition already fails before
     * decoderThread.e() and audioSources.i() run.
     */
    fun stop() {
        isPlaying = false
        updateShouldDecodeAndPlay()
        decoderThread.e()
        audioSources.i()
    }

    /**
     * Only records the time; the decoder thread applies it on its next pass while playing, unmuted
     * and in the foreground.
     */
    fun seek(seekTime: Long = Long.MAX_VALUE) {
        this.seekTime = seekTime
    }

    fun onAppPause() {
        appIsInForeground = false
        updateShouldDecodeAndPlay()
    }

    fun onMuteChange() {
        isMuted = trimSettings.a0()
        updateShouldDecodeAndPlay()
    }

    fun onAppResume() {
        appIsInForeground = true
        updateShouldDecodeAndPlay()
    }

    fun onAppStop() {
        stop()
    }

    /**
     * Called by the garbage collector with no guaranteed timing, passing this to stateHandler.v as
     * init passes it to stateHandler.r.
     */
    protected fun finalize() {
        stateHandler.v(this)
    }

    private fun updateShouldDecodeAndPlay() {
        doDecodeAndPlay.a(!isMuted && appIsInForeground && isPlaying)
    }

}
