/*
 * Decodes video frames from a VideoSource by feeding MediaExtractor samples into a MediaCodec,
 * either rendering them to an output Surface (decodeFrameAt, decodeNextFrame) or copying the raw
 * output bytes (pullNextRawData). Each decoding step queues at most one input sample through
 * queueInput and then dequeues at most one output buffer through drainOutput or drainOutputRaw,
 * while inputAvailable and outputAvailable track the end of the stream. A fair reentrant
 * releaseLock, used through hotReleaseGuard, keeps codec work apart from release, source changes
 * and surface changes, and an IllegalStateException there makes initDecoder rebuild the codec.
 * Presentation times seen at the output are kept in seekTimingsInUs, so decodeFrameAt can choose
 * between returning at once, continuing to decode and seeking first.
 */
package ly.img.android.pesdk.backend.decoder.video

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Build
import android.util.Log
import android.view.Surface

import cl.b_2 as CodecFinder

import dk.h_2 as DefaultCloseable

import java.nio.ByteBuffer
import java.util.Locale
import java.util.TreeSet
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock

import ly.img.android.pesdk.backend.decoder.BufferInfo
import ly.img.android.pesdk.backend.decoder.DecoderSupportStatus
import ly.img.android.pesdk.backend.decoder.MediaDecoder
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.decoder.media.InputBufferCompat
import ly.img.android.pesdk.backend.decoder.media.OutputBufferCompat
import ly.img.android.pesdk.utils.b as convert

/**
 * Owns one MediaExtractor and at most one MediaCodec at a time; the setters of extractor,
 * mediaDecoder and source release whatever they replace, so assigning these fields is also how the
 * old resources get freed.
 */
open class NativeVideoDecoder(source: VideoSource) : MediaDecoder, DefaultCloseable {

    /**
     * True from the moment a codec start is requested until it is stopped; release, finalize and
     * initDecoder only call stop() while this is set.
     */
    private var isStartTriggered: Boolean = false

    /**
     * Whether [release] was already called.
     */
    var isReleased = false

    /**
     * Built in the constructor, which throws InvalidVideoSource when the source yields no
     * extractor; the setter releases the previous extractor, so the old instance must not be used
     * after a new one is assigned.
     */
    var extractor: MediaExtractor = source.createMediaExtractor() ?: throw InvalidVideoSource()
        set(value) {
            if (field != value) {
                field.release()
                field = value
            }
        }
    /**
     * Starts as the container format and is replaced by drainOutput whenever the codec reports
     * INFO_OUTPUT_FORMAT_CHANGED, so width, height and the crop values can change while decoding.
     */
    var currentFormat: VideoSource.FormatInfo =
        source.fetchFormatInfo() ?: throw InvalidVideoSource()

    /**
     * Returns the extracted format information for the used video source.
     */
    val format get() = currentFormat

    /**
     * Returns the width of the current format.
     */
    val width get() = currentFormat.width

    /**
     * Returns the height of the current format.
     */
    val height get() = currentFormat.height

    /**
     * Returns the original width for this video, without additional operations.
     */
    val originalWidth get() = source.fetchFormatInfo()?.width ?: 0

    /**
     * Returns the original height for this video, without additional operations.
     */
    val originalHeight get() = source.fetchFormatInfo()?.height ?: 0

    val cropLeft get() = currentFormat.cropLeft

    val cropRight get() = currentFormat.cropRight

    val cropTop get() = currentFormat.cropTop

    val cropBottom get() = currentFormat.cropBottom

    /**
     * Starts at container level only; initDecoder raises it to CODEC_SUPPORTED or lowers it to
     * CODEC_UNSUPPORTED once a codec has been tried.
     */
    var supportStatus = if (source.isValidMediaFile) {
        DecoderSupportStatus.CONTAINER_SUPPORTED
    } else {
        DecoderSupportStatus.UNKNOWN
    }

    /**
     * Sorted presentation times of every output buffer drainOutput has dequeued; decodeFrameAt
     * uses higher() on it to find the next known frame after a requested time.
     */
    val seekTimingsInUs = TreeSet<Long>()

    init {
        // Seeds time 0, so a lookup below the first decoded frame still finds an entry.
        seekTimingsInUs.add(0)
    }

    /**
     * Capacity used by createSampleBuffer; it is refreshed from the format whenever the source
     * changes.
     */
    var bufferSize: Int = currentFormat.bufferSize

    private fun findFirstVideoTrack(extractor: MediaExtractor): Int {
        return (0 until extractor.trackCount).firstOrNull {
            val mimeType = extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)
            mimeType != null && mimeType.startsWith("video/")
        } ?: -2
    }

    /**
     * Sets isStartTriggered even when no codec exists yet; the flag check makes repeated calls do
     * nothing until stopDecoder runs.
     */
    fun startDecoder() {
        if (!isStartTriggered) {
            hotReleaseGuard {
                isStartTriggered = true
                mediaDecoder?.start()
            }
        }
    }

    fun stopDecoder() {
        if (isStartTriggered) {
            hotReleaseGuard {
                isStartTriggered = false
                mediaDecoder?.stop()
            }
        }
    }

    var inputAvailable = true
    var outputAvailable = true

    var lastPresentationTimeInUs = -1L

    var frameFetchOffsetInMicro: Long = 0

    /**
     * Decodes forward until a frame at or after the requested time (shifted by
     * frameFetchOffsetInMicro) is rendered, seeking first when the wanted time lies behind the
     * last decoded frame or more than one second ahead of it.
     */
    fun decodeFrameAt(
        timeInUS: Long,
        onFrameReached: (bufferInfo: MediaCodec.BufferInfo) -> Unit
    ): Boolean {
        // With timeInUS 1_000_000 and an offset of -33_333, fetchFrameTimeInUs is 966_667 and
        // requestPlus1Us is 966_668; both are clamped at 0, so early requests never turn negative.
        val fetchFrameTimeInUs = (timeInUS + frameFetchOffsetInMicro).coerceAtLeast(0)
        val requestPlus1Us = (fetchFrameTimeInUs + 1).coerceAtLeast(0)

        val frameInCache = lastPresentationTimeInUs
        val firstFromCache = seekTimingsInUs.higher(requestPlus1Us)
        // Example: if the cache holds 933_333, 966_667 and 1_000_000 and the last decoded frame is
        // 1_000_000, higher(966_668) is 1_000_000, which matches, so the frame already shown is
        // kept without decoding.
        if (firstFromCache != null && firstFromCache == frameInCache) {
            // No known frame lies between the requested time and the last decoded frame
            return true
        } else if (frameInCache > fetchFrameTimeInUs
            || fetchFrameTimeInUs - frameInCache > 1_000_000L
        ) {
            Log.v(
                javaClass.simpleName,
                "autoSeek $frameInCache > $timeInUS" +
                        " with diff ${(frameInCache - timeInUS)}us"
            )
            seekTo(timeInUS)
        }

        // A toTimeInUs of -1 leaves the range open, so decoding goes on until a frame at or after
        // fetchFrameTimeInUs arrives or the stream ends.
        return decodeNextFrame(fetchFrameTimeInUs, -1, onFrameReached)
    }

    /**
     * see [drainOutput]
     *
     * @return true if a frame was reached and more output is available
     */
    inline fun decodeNextFrame(
        fromTimeInUs: Long = -1,
        toTimeInUs: Long = -1,
        onFrameReached: (bufferInfo: MediaCodec.BufferInfo) -> Unit
    ): Boolean {
        // Allows one rebuild of the codec per call; a second stall after that rebuild gives up.
        var hasToRestart: Boolean = false
        var frameReached = false

        // After the input ends, the loop keeps draining until the codec reports the end of output.
        while (!frameReached && !isReleased && outputAvailable) {
            // Because hotReleaseGuard is inline, every return in this block leaves decodeNextFrame
            // itself, and withLock still unlocks. On an IllegalStateException the guard rebuilds
            // the codec, which sets both flags back to true, so onError clears them afterwards and
            // the loop stops.
            hotReleaseGuard(onError = {
                inputAvailable = false
                outputAvailable = false
            }) {
                val decoder = mediaDecoder ?: return false
                // Once input has ended, no more samples are queued, but output is still drained so
                // frames held inside the codec come out.
                val queueInputResult = if (inputAvailable) queueInput(decoder) else INPUT_END
                if (queueInputResult == INPUT_TIMEOUT) {
                    // The post-increment compares the old count, so the 101st timeout in a row
                    // triggers this; each input wait lasts DECODER_INPUT_TIMEOUT microseconds.
                    if (timeOutRetries++ >= MAX_TIMEOUT_RETRY) { // 100 Tries
                        if (hasToRestart) {
                            Log.e(
                                javaClass.simpleName,
                                "Video still stuck and restart does not work. This is" +
                                        " a device vendor issue or an issue with the video format."
                            )
                            inputAvailable = false
                            outputAvailable = false
                            return false
                        } else {
                            Log.e(
                                javaClass.simpleName,
                                "Video decoding stuck at ${extractor.sampleTime}us," +
                                        " this is an device vendor issue. We try to restart" +
                                        " the decoder."
                            )
                            // initDecoder resets timeOutRetries to 0, and the extractor is moved
                            // back to the sync frame before fromTimeInUs so the rebuilt codec
                            // starts from a decodable frame.
                            initDecoder()
                            extractor.seekTo(fromTimeInUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                            hasToRestart = true
                        }
                    }
                } else {
                    timeOutRetries = 0
                }
                // INPUT_TIMEOUT and INPUT_EVENT keep input open; only INPUT_END closes it.
                inputAvailable = queueInputResult != INPUT_END

                if (!outputAvailable) {
                    // No more output, stop here
                    return false
                }
                // coerceAtMost keeps an open limit of -1 at -1, while a positive limit is clamped
                // to the stream duration.
                outputAvailable = drainOutput(
                    fromTimeInUs,
                    toTimeInUs.coerceAtMost(currentFormat.durationInUs),
                    decoder
                ) {
                    // Set before the callback runs, so the loop ends after this buffer even if the
                    // callback throws nothing and outputAvailable stays true.
                    frameReached = true
                    onFrameReached(it)
                }
                if (frameReached || !outputAvailable) {
                    return outputAvailable
                }
            }
        }
        return false
    }

    /**
     * see [pullNextSampleData], [queueInput]
     *
     * @return whether more output is available
     */
    inline fun drainOutput(
        fromTimeInUs: Long,
        toTimeInUs: Long,
        decoder: MediaCodec,
        onFrameReached: (bufferInfo: MediaCodec.BufferInfo) -> Unit
    ): Boolean {
        // Fills the shared bufferInfo field, so the object handed to onFrameReached is overwritten
        // by the next dequeue; callers that keep it must copy it.
        val decoderStatusOrBufferNumber = decoder.dequeueOutputBuffer(bufferInfo, DECODER_OUTPUT_TIMEOUT)

        if (decoderStatusOrBufferNumber >= 0) {
            // A negative fromTimeInUs disables the lower limit and a toTimeInUs of 0 or less
            // disables the upper one; with from 966_667, a buffer at 933_333 is released without
            // rendering.
            val inTime = fromTimeInUs < 0 || bufferInfo.presentationTimeUs >= fromTimeInUs
            val inRange = toTimeInUs <= 0 || bufferInfo.presentationTimeUs <= toTimeInUs
            val bufferHasData = bufferInfo.size != 0 && inTime && inRange
            // The partial-frame flag only exists from API 26, so older devices always treat a
            // buffer as complete.
            val bufferIsPartialFrame = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && (bufferInfo.flags and MediaCodec.BUFFER_FLAG_PARTIAL_FRAME) != 0
            // Every dequeued time is cached, including those skipped or out of range, so
            // decodeFrameAt knows the frame grid even for frames it did not show.
            seekTimingsInUs.add(bufferInfo.presentationTimeUs)
            // The render flag equals bufferHasData, so buffers outside the window or without data
            // are dropped without reaching the surface.
            decoder.releaseOutputBuffer(decoderStatusOrBufferNumber, bufferHasData)

            if (bufferHasData && bufferIsPartialFrame.not()) {
                onFrameReached(bufferInfo)
            }
            // Updated for skipped buffers too, so decodeFrameAt compares against the codec's
            // actual position and not only against the last frame it showed.
            lastPresentationTimeInUs = bufferInfo.presentationTimeUs
            return (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0 && inRange
        } else if (decoderStatusOrBufferNumber == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // Replacing currentFormat changes width, height, crop values and streamingFormat for
            // every later caller.
            currentFormat =
                VideoSource.parseFormatInfo(decoder.outputFormat, extractor.sampleTrackIndex)
            return true
        } else {
            return true
        }
    }

    /**
     * Copies the next decoded output buffer into a byte array and hands it to [onFrameReached].
     *
     * @return whether more output is available
     */
    private inline fun drainOutputRaw(
        decoder: MediaCodec,
        onFrameReached: (BufferInfo, ByteArray) -> Unit
    ): Boolean {
        val decoderStatusOrBufferNumber = decoder.dequeueOutputBuffer(bufferInfo, DECODER_OUTPUT_TIMEOUT)
        var hasMoreOutput = true

        if (decoderStatusOrBufferNumber >= 0) {
            // Created lazily for the current codec and cleared by initDecoder and release, so it
            // never wraps a codec that has been replaced.
            val outBuffer = decoderOutputBuffers
                ?: OutputBufferCompat(decoder).also { decoderOutputBuffers = it }

            // Allocated at the full reported size on every call, even for an empty end-of-stream
            // buffer, which yields a zero-length array.
            val dataArray = ByteArray(bufferInfo.size)
            outBuffer.get(decoderStatusOrBufferNumber)?.let {
                it.get(dataArray)
                it.clear()
            }

            // Released without rendering, since in this mode the bytes are wanted rather than a
            // surface image.
            decoder.releaseOutputBuffer(decoderStatusOrBufferNumber, false)
            // VideoBufferInfo copies the fields, so the callback gets values that survive the next
            // dequeue into bufferInfo.
            onFrameReached(VideoBufferInfo(bufferInfo), dataArray)
            if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                hasMoreOutput = false
            }
        }
        return hasMoreOutput
    }

    /**
     * Counts consecutive INPUT_TIMEOUT results in decodeNextFrame; any other input result and
     * initDecoder reset it.
     */
    var timeOutRetries = 0

    /**
     * see [pullNextSampleData], [drainOutput]
     *
     * @return one of [INPUT_END], [INPUT_TAKEN], [INPUT_EVENT] or [INPUT_TIMEOUT]
     */
    fun queueInput(decoder: MediaCodec): Int {
        val inputBufferNumber = decoder.dequeueInputBuffer(DECODER_INPUT_TIMEOUT)
        if (inputBufferNumber >= 0) {
            // decoderInputBuffers belongs to the codec set up by initDecoder; if it is missing,
            // the buffer index is not used and the call reports INPUT_END.
            val inputBuffer = decoderInputBuffers?.get(inputBufferNumber)
            if (inputBuffer != null) {
                val sampleSize = extractor.readSampleData(inputBuffer, 0)
                if (sampleSize >= 0) {
                    decoder.queueInputBuffer(
                        inputBufferNumber, 0, sampleSize, extractor.sampleTime, 0
                    )
                    extractor.advance()
                    return INPUT_TAKEN
                } else {
                    decoder.queueInputBuffer(
                        inputBufferNumber, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM
                    )
                    return INPUT_END
                }
            }
            return INPUT_END
        } else if (inputBufferNumber == MediaCodec.INFO_TRY_AGAIN_LATER) {
            return INPUT_TIMEOUT
        }
        // Any other negative index from dequeueInputBuffer counts as an event that neither
        // consumes input nor ends it.
        return INPUT_EVENT
    }

    /**
     * usage not recommended, you better use [decodeFrameAt]
     *
     * @return whether more output is available
     */
    override fun pullNextRawData(onFrameReached: (BufferInfo, ByteArray) -> Unit): Boolean {
        hotReleaseGuard {
            if (mediaDecoder == null) {
                initDecoder()
            }
            val decoder = mediaDecoder ?: return false

            if (inputAvailable) {
                // Once INPUT_END is seen, input is never queued again until a seek or initDecoder
                // sets the flag back to true.
                inputAvailable = queueInput(decoder) != INPUT_END
            }
            if (outputAvailable) {
                outputAvailable = drainOutputRaw(decoder, onFrameReached)
                return outputAvailable
            }
            return false
        }
        return false
    }


    /**
     * usage not recommended, you better use [decodeFrameAt]
     */
    override fun pullNextSampleData(buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
        val size = extractor.readSampleData(buffer, 0)
        info.size = size.takeIf { it >= 0 } ?: 0
        info.flags = extractor.sampleFlags
        if (size < 0) info.flags = info.flags or MediaCodec.BUFFER_FLAG_END_OF_STREAM
        info.presentationTimeUs = extractor.sampleTime
        info.offset = 0
        // Always advances, so each call consumes exactly one sample, even at end of stream.
        extractor.advance()
    }

    /**
     * Moves the extractor, by default to the sync frame at or before timeInUs, and flushes the
     * codec so no frames from the old position come out; flush errors are ignored because both
     * flags are reopened regardless.
     */
    fun seekTo(timeInUs: Long, seekFlag: Int = MediaExtractor.SEEK_TO_PREVIOUS_SYNC) {
        hotReleaseGuard {
            extractor.seekTo(timeInUs, seekFlag)
            try {
                mediaDecoder?.flush()
            } catch (_: Exception) {
                /* ignore */
            }
            inputAvailable = true
            outputAvailable = true
        }
    }

    override fun close() = super<DefaultCloseable>.close()

    /**
     * Volatile so other threads see codec replacement; the setter releases the previous codec, so
     * assigning null frees it and reassigning the same instance keeps it alive.
     */
    @Volatile
    var mediaDecoder: MediaCodec? = null
        set(value) {
            if (field != value) {
                field?.release()
                field = value
            }
        }


    private var decoderInputBuffers: InputBufferCompat? = null

    /**
     * Raw buffer to get the decoded output. Only valid in buffer decoding mode.
     */
    private var decoderOutputBuffers: OutputBufferCompat? = null

    /**
     * Reused for every dequeueOutputBuffer call, so it only describes the most recent output
     * buffer.
     */
    var bufferInfo = MediaCodec.BufferInfo()

    /**
     * Fair and reentrant: initDecoder, which takes it again, can run inside hotReleaseGuard, and
     * waiting threads get it in arrival order.
     */
    var releaseLock: ReentrantLock = ReentrantLock(true)

    /**
     * Finds a working codec for currentFormat, reusing the existing one when it has the same name,
     * and leaves it configured with the current surface and started. Each name that fails is added
     * to blockedDecoders before the next attempt; when no name is returned, it falls back to
     * createDecoderByType. Failure of that fallback ends with mediaDecoder null and
     * CODEC_UNSUPPORTED.
     */
    fun initDecoder() {
        timeOutRetries = 0
        // The cached output buffers belong to the codec that is reset or replaced here.
        decoderOutputBuffers = null

        val format = currentFormat

        val blockedDecoders = mutableListOf<String>()
        var decoderName: String? = null
        while (true) {
            try {
                if (decoderName != null) {
                    blockedDecoders.add(decoderName)
                }

                // The returned name, or the one found for the translated MIME type, decides
                // whether a codec is created by name or by the generic MIME path below.
                decoderName = CodecFinder.c(
                    format.mimeType, format.width, format.height, format.frameRate,
                    blockedDecoders
                ) ?: run {
                    // Try translated decoders
                    val translated =
                        mimeTypeTranslate[format.mimeType.lowercase(Locale.getDefault())]
                    if (translated != null) {
                        CodecFinder.c(
                            translated, format.width, format.height, format.frameRate,
                            blockedDecoders
                        )
                    } else {
                        null
                    }
                }

                val currentMediaDecoder: MediaCodec

                if (decoderName != null) {
                    // Done under the lock so release cannot free the codec while it is being
                    // stopped and reset; after release no instance is reused and a new one is
                    // created.
                    val reUsedInstance = releaseLock.withLock {
                        if (isReleased) {
                            null
                        } else {
                            try {
                                mediaDecoder?.takeIf {
                                    it.name == decoderName
                                }?.apply {
                                    if (isStartTriggered) {
                                        isStartTriggered = false
                                        stop()
                                    }
                                    // reset() brings the reused codec back to the uninitialized
                                    // state, so configure below can be called on it.
                                    reset()
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                                null
                            }
                        }
                    }
                    currentMediaDecoder =
                        reUsedInstance ?: MediaCodec.createByCodecName(decoderName)
                } else {
                    // The marker name tells the catch blocks that the generic MIME path has also
                    // failed, which ends the retry loop.
                    decoderName = MIME_TYPE_DECODER
                    currentMediaDecoder = MediaCodec.createDecoderByType(format.mimeType)
                }
                // Set before start so release and finalize will stop this codec even if start
                // throws after partly succeeding.
                isStartTriggered = true
                try {
                    currentMediaDecoder.configure(format.native, surface, null, 0)
                    currentMediaDecoder.start()
                } catch (e: Exception) {
                    // A new codec that fails is released before the next one is tried; a reused
                    // one stays with mediaDecoder, whose setter releases it.
                    if (currentMediaDecoder !== mediaDecoder) currentMediaDecoder.release()
                    throw e
                }
                // Input buffers are wrapped after start, for the codec that becomes mediaDecoder
                // on the next lines.
                decoderInputBuffers = InputBufferCompat(currentMediaDecoder)

                supportStatus = DecoderSupportStatus.CODEC_SUPPORTED
                // The setter releases the previous codec unless it is the reused instance.
                mediaDecoder = currentMediaDecoder
                break
            } catch (e: IllegalArgumentException) {
                if (decoderName != MIME_TYPE_DECODER) {
                    // The loop restarts, and the failed name is added to blockedDecoders at its
                    // top.
                    continue
                }
                supportStatus = DecoderSupportStatus.CODEC_UNSUPPORTED
                Log.e(
                    javaClass.simpleName,
                    "No Decoder resource found, device do not fit the minimum" +
                            " requirements for this video format."
                )
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
                if (decoderName != MIME_TYPE_DECODER) {
                    continue
                }
                supportStatus = DecoderSupportStatus.CODEC_UNSUPPORTED
            }
            // Reached only after the MIME fallback fails; assigning null releases any previous
            // codec.
            mediaDecoder = null
            break
        }

        if (blockedDecoders.size > 0) {
            Log.e(
                javaClass.simpleName,
                "Some decoder resources are blocked by the device or another Application." +
                        "The decoding is maybe slow, this can be a limitation of cheap devices," +
                        " an issue with input video format, or an issue with another Application." +
                        "Sorry, but there is nothing vendor.example can do against it.\n" +
                        "Blocked decoders are: [\n${
                            blockedDecoders.joinToString(",\n") { it }
                        }\n]"
            )
        }

        // A fresh codec has seen no input, so both directions are open again.
        inputAvailable = true
        outputAvailable = true
    }

    /**
     * Runs [block] under the release lock unless the decoder is released.
     * On an IllegalStateException the decoder is re-initialised and [onError] is called.
     */
    inline fun hotReleaseGuard(onError: () -> Unit = {}, block: () -> Unit) {
        releaseLock.withLock {
            if (!isReleased) {
                try {
                    block()
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                    initDecoder()
                    onError()
                }
            }
        }
    }

    /**
     * Returns the native MediaFormat of currentFormat, which follows output format changes.
     */
    override fun streamingFormat() = currentFormat.native

    /**
     * Assigning a surface redirects the existing codec to it through setOutputSurface when
     * possible; if that throws, the codec is reset and rebuilt by initDecoder. Assigning null only
     * stores the field. When no codec exists, even the same surface triggers initDecoder.
     */
    var surface: Surface? = null
        set(value) {
            if (field != value || mediaDecoder == null) {
                field = value
                if (value != null) {
                    hotReleaseGuard {
                        if (mediaDecoder != null) {
                            try {
                                mediaDecoder?.setOutputSurface(value)
                                // A non-local return from the setter, since hotReleaseGuard is
                                // inline; it skips the rebuild below when the switch succeeded.
                                return
                            } catch (e: Exception) /* api level 23 */ {
                                e.printStackTrace()
                                mediaDecoder?.reset()
                            }
                        }
                        initDecoder()
                    }
                }
            }
        }

    /**
     * Replacing the source swaps the extractor (releasing the old one), reloads the format, clears
     * the cached frame times and rebuilds the codec, all under the lock; after release the
     * assignment is ignored.
     */
    var source: VideoSource = source
        set(value) {
            if (field != value) {
                releaseLock.withLock {
                    if (!isReleased) {
                        try {
                            field = value
                            extractor = value.createMediaExtractor() ?: throw InvalidVideoSource()
                            currentFormat =
                                value.fetchFormatInfo() ?: throw InvalidVideoSource()

                            seekTimingsInUs.clear()
                            lastPresentationTimeInUs = -1
                            bufferSize = currentFormat.bufferSize
                            // The offset is the negative length of one frame, so decodeFrameAt
                            // aims one frame earlier than the requested time.
                            frameFetchOffsetInMicro = -VideoSource.framesDurationInNano(
                                1,
                                value.fetchFormatInfo()!!.frameRate
                            ).convert(TimeUnit.NANOSECONDS, TimeUnit.MICROSECONDS)
                            supportStatus = if (value.isValidMediaFile) {
                                DecoderSupportStatus.CONTAINER_UNSUPPORTED
                            } else {
                                DecoderSupportStatus.UNKNOWN
                            }
                            initDecoder()
                        } catch (e: IllegalStateException) {
                            e.printStackTrace()
                            initDecoder()
                        }
                    }
                }
            }
        }

    /**
     * Sets isReleased first under the lock, so any later guarded call does nothing. It stops the
     * codec only if it was started, logs stop and release errors instead of throwing, and releases
     * the extractor.
     */
    override fun release() {
        releaseLock.withLock {
            if (!isReleased) {
                try {
                    isReleased = true
                    mediaDecoder?.also {
                        if (isStartTriggered) {
                            try {
                                it.stop()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                        }
                        try {
                            it.release()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    decoderInputBuffers = null
                    decoderOutputBuffers = null
                    extractor.release()
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                    initDecoder()
                }
            }
        }
    }

    /**
     * Sized from bufferSize, so a buffer made before a source change may be too small for samples
     * of the new source.
     */
    override fun createSampleBuffer(): ByteBuffer {
        return ByteBuffer.allocate(bufferSize)
    }

    @Suppress("unused")
    protected fun finalize() {
        if (!isReleased) {
            Log.e(javaClass.simpleName, "Leak of resource. You need to call release()")
            mediaDecoder?.also {
                if (isStartTriggered) {
                    try {
                        it.stop()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                try {
                    it.release()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            decoderInputBuffers = null
            decoderOutputBuffers = null
            try {
                extractor.release()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Thrown from the constructor and the source setter when the source gives no extractor or no
     * format info.
     */
    class InvalidVideoSource : IllegalAccessException("Not a valid video source")

    private enum class SOURCE_TYPE {
        RESOURCE,
        ASSET,
        URI,
        NONE
    }

    companion object {

        /**
         * Both timeouts are in microseconds, as MediaCodec dequeue calls take them, so each wait
         * lasts at most one millisecond.
         */
        const val DECODER_INPUT_TIMEOUT = 1_000L
        const val DECODER_OUTPUT_TIMEOUT = 1_000L

        /**
         * Not a real codec name; it only marks the generic MIME fallback in initDecoder.
         */
        const val MIME_TYPE_DECODER = "[MIME_TYPE_DECODER]"

        /**
         * Keys must be lower case, because initDecoder lower-cases the MIME type before the
         * lookup.
         */
        private val mimeTypeTranslate = mapOf(
            "video/dolby-vision" to "video/hevc",
        )

        // return codes for queueInput
        const val INPUT_END = 0
        /**
         * Values returned by queueInput; only INPUT_END makes callers stop queueing input.
         */
        const val INPUT_TAKEN = 1
        const val INPUT_EVENT = 2
        const val INPUT_TIMEOUT = 3

        // Stabilization Config
        const val MAX_TIMEOUT_RETRY = 100
    }

    /**
     * An independent copy of a MediaCodec.BufferInfo taken at construction, so it keeps its values
     * after the shared bufferInfo is reused.
     */
    class VideoBufferInfo(info: MediaCodec.BufferInfo) : BufferInfo {

        override var size: Int = 0

        override var flags: Int = 0

        override var offset: Int = 0

        override var presentationTimeUs: Long = 0

        fun set(
            newOffset: Int,
            newSize: Int,
            newTimeUs: Long,
            newFlags: Int
        ) {
            size = newSize
            flags = newFlags
            offset = newOffset
            presentationTimeUs = newTimeUs
        }

        init {
            set(info.offset, info.size, info.presentationTimeUs, info.flags)
        }
    }
}
