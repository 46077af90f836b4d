package ly.img.android.pesdk_mobile_ui_sprite_duration.widgets

import android.content.Context
import android.util.AttributeSet

import im.d_2

import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.layer.SpriteLayerSettings
import ly.img.android.pesdk.ui.widgets.TrimSlider
import ly.img.android.pesdk.utils.w_2

/**
 * TrimSpriteSlider
 *
 * Draws UI to handle trim of the sprite object (Time trim)
 */
open class TrimSpriteSlider @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : TrimSlider(context, attrs, defStyleAttr) {

  /**
   * Resolved on first use, which is already inside init, so stateHandler must be usable during
   * construction.
   */
  private val layerSettings: LayerListSettings by lazy { stateHandler.n(LayerListSettings::class.java) }
  /**
   * A getter, so every read follows whatever m0() returns now; null unless it is a
   * SpriteLayerSettings, and the callbacks then fall back or do nothing.
   */
  private val spriteTrimSettings: SpriteLayerSettings? get() = layerSettings.m0() as? SpriteLayerSettings
  private val trimSettings: TrimSettings by lazy { stateHandler.n(TrimSettings::class.java) }
  private val videoState: VideoState by lazy { stateHandler.n(VideoState::class.java) }

  init {
    checkLimits = false
    themeReader.f(
      d_2.c0 to false,
      d_2.k0 to true,
      d_2.e0 to true,
      d_2.f0 to false
    )


    // The visible range spans the trim bounds j0() to a0().
    setMinVisibleTimeInNano(trimSettings.j0())
    setMaxVisibleTimeInNano(trimSettings.a0())
    // Start time is taken from the selected sprite layer
    getStartTimeInNanoseconds = {
      (spriteTrimSettings?.h1() ?: 0L).coerceAtLeast(trimSettings.j0())
    }
    // The start is stored shifted by one frame minus 1 ns, mirroring the seek offset. The upper
    // bound is min(a0(), end − 1 s), never below 0. For example, with end 5 s and a0() 10 s the
    // bound is 4 s, and with end 0.5 s it is 0.
    setStartTimeInNanoseconds = {
      spriteTrimSettings?.G1(
        w_2.d(
          it - singleFrameDuration + 1,
          trimSettings.j0(),
          trimSettings.a0().coerceAtMost(
            (endTimeInNanoseconds - 1_000_000_000 /* A second */)
              .coerceAtLeast(0L)
          )
        ))
    }
    // Current Time get directly from the VideoState
    getCurrentTimeInNanoseconds = {
      videoState.P()
    }
    // Bounds the value to the trim range, seeks to it mapped through selectedVideo, plus one frame
    // minus 1 ns, and returns it.
    setCurrentTimeInNanoseconds = {
      val timeInVideo = w_2.d(it, trimSettings.j0(), trimSettings.a0())
      videoState.d0(
        (selectedVideo?.m(timeInVideo) ?: timeInVideo) + singleFrameDuration - 1
      )
      timeInVideo
    }
    // End time is taken from the selected sprite layer, limited by the trim end
    getEndTimeInNanoseconds = {
      val endTimeInNanoseconds = spriteTrimSettings?.N0() ?: -1
      if (endTimeInNanoseconds < 0) trimSettings.a0()
      else endTimeInNanoseconds.coerceAtMost(trimSettings.a0())
    }
    // Keeps the duration fixed by capping the start at a0() − duration. For example, with a0() 10
    // s, duration 3 s and start 9 s, the start becomes 7 s and the end 10 s.
    setStartAndDuration = { startTimes: Long, durationTimes: Long ->
      val spriteSettings = spriteTrimSettings
      if (spriteSettings != null) {
        val validStartTimes = w_2.d(
          startTimes,
          trimSettings.j0(),
          trimSettings.a0() - durationTimes
        )
        // The start is written before the end.
        spriteSettings.G1(validStartTimes)
        spriteSettings.s1(validStartTimes + durationTimes)
      }
    }
    // Set End time on the selected sprite layer
    setEndTimeInNanoseconds = {
      spriteTrimSettings?.s1(
        w_2.d(
          it,
          // The endTime can not be smaller than startTime
          trimSettings.j0().coerceAtLeast(startTimeInNanoseconds),
          trimSettings.a0()
        )
      )
    }
    // after dragging the end thumb we set the current time to the end of the sprite
    onSeekDone = {
      val spriteTrimSettings = spriteTrimSettings
      if (it === TrimSlider.b_2.END && spriteTrimSettings != null) {
        // Seeks only for the END thumb with a sprite selected, landing 1 ns before N0().
        videoState.d0(spriteTrimSettings.N0() - 1)
      }
    }
  }

  /**
   * Labels show time relative to the trim start. For example, with j0() 2 s a time of 5 s is
   * labelled as 3 s.
   */
  override fun f0(time: Long): String {
    return super.f0(time - trimSettings.j0())
  }

}
