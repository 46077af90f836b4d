/*
 * Applies the filter currently chosen in FilterSettings to the incoming source texture using one
 * of three shader programs: a lookup-table program, a hatch program or a duotone program. Each
 * doOperation call first fetches the source as a texture. It then compares the chosen filter with
 * the cached one and uploads the lookup-table bitmap only when that filter changes. Finally it
 * draws into a shared framebuffer texture. When no supported filter is chosen, the source texture
 * is returned unchanged. glSetup clears the cached filter so the next call re-uploads state.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.opengl.GLES20
import filters.BaseFilterSettings
import filters.ColormatrixFilterSettings
import filters.DuotoneFilterSettings
import filters.HatchFilterSettings
import ly.img.android.pesdk.backend.model.state.FilterSettings
import programs.ShaderDuoToneProgram
import programs.ShaderHatchProgram
import programs.ShaderLutProgram
import requests.RoxGlOperationEditorRenderSpec
import requests.RoxRecyclableSourceInfo
import textures.GlFrameBufferTexture
import textures.GlImageTexture
import textures.RoxGlTexture

class RoxFilterOperation : RoxGlOperation() {

    override val estimatedMemoryConsumptionFactor = 1f
    /**
     * Holds the last filter seen, but only when it is a colormatrix, duotone or hatch filter; null
     * means the operation passes the source through.
     */
    private var currentFilter: BaseFilterSettings? = null
    private val lutProgram by RoxOperation.BackpressureSoftReferenceLazy { ShaderLutProgram() }
    private val hatchProgram by RoxOperation.BackpressureSoftReferenceLazy { ShaderHatchProgram() }
    private val duoToneProgram by RoxOperation.BackpressureSoftReferenceLazy { ShaderDuoToneProgram() }

    private val frameBufferTexture by RoxOperation.BackpressureSoftReferenceLazy {
        GlFrameBufferTexture().also { it.configureDataBinding(GLES20.GL_LINEAR) }
    }
    /**
     * Filled from the colormatrix bitmap only when the filter changes, so the same lookup table is
     * reused across frames.
     */
    private val lutTexture by RoxOperation.BackpressureSoftReferenceLazy {
        GlImageTexture().also {
            it.configureDataBinding(GLES20.GL_NEAREST, GLES20.GL_CLAMP_TO_EDGE)
        }
    }

    private val filterSettings by lazy { stateHandler.getStateModel(FilterSettings::class.java) }

    override fun glSetup(): Boolean {
        // Clearing the cache makes the next doOperation treat any filter as new, so the
        // lookup-table bitmap is uploaded again.
        currentFilter = null
        return true
    }

    override fun flagAsDirty() {
        super.flagAsDirty()
    }

    override fun doOperation(requested: RoxRecyclableSourceInfo): RoxGlTexture? {
        val renderSpec = RoxGlOperationEditorRenderSpec.obtain(requested)
        val requestAsset = requestSourceAsTexture(renderSpec)
        // The render spec is only needed for the source request, so it is recycled straight away.
        renderSpec.recycle()
        val newFilter: BaseFilterSettings? = filterSettings.currentFilter

        // When the filter object is unchanged, no bitmap upload happens and the cached filter is
        // used as is.
        if (currentFilter != newFilter) {
            currentFilter = newFilter
            // Unsupported filter types reset the cache to null, which sends control to the plain
            // pass-through return at the end.
            when (currentFilter) {
                is ColormatrixFilterSettings -> {
                    lutTexture.updateFromBitmap((newFilter as ColormatrixFilterSettings).bitmap)
                }
                is DuotoneFilterSettings, is HatchFilterSettings -> Unit
                else -> currentFilter = null
            }
        }

        val newCurrentFilter = currentFilter
        if (newCurrentFilter != null) {
            val roxGlTexture = frameBufferTexture

            // The output framebuffer is set up to match the requested source asset before anything
            // is drawn into it.
            roxGlTexture.requestFrameBufferAs(requestAsset)
            try {
                roxGlTexture.configureFrameBuffer(true, 0)
                when (newCurrentFilter) {
                    is ColormatrixFilterSettings -> {
                        lutProgram.textureSource = requestAsset.texture
                        lutProgram.begin()
                        lutProgram.lutTexture = lutTexture
                        lutProgram.lutSize = newCurrentFilter.lutSize.toFloat()
                        lutProgram.inTextureTileStart = newCurrentFilter.tileStart
                        lutProgram.blitIntensity = filterSettings.intensity
                        lutProgram.inTextureTileSizeOffset = newCurrentFilter.tileSize

                        lutProgram.autoBlendWithRequestVertexData = requestAsset
                        lutProgram.draw()
                    }
                    is HatchFilterSettings -> {
                        hatchProgram.textureSource = requestAsset.texture
                        hatchProgram.begin()
                        // Line width scales with the shorter side, so a 1920×1080 request gives
                        // 1080 / 60 = 18 pixels.
                        hatchProgram.lineWidth = Math.min(requested.width, requested.height) / 60f
                        hatchProgram.renderWidth = requested.width.toFloat()
                        hatchProgram.renderHeight = requested.height.toFloat()
                        hatchProgram.autoBlendWithRequestVertexData = requestAsset

                        hatchProgram.draw()
                    }
                    is DuotoneFilterSettings -> {
                        duoToneProgram.textureSource = requestAsset.texture
                        duoToneProgram.begin()
                        duoToneProgram.lowerColor = newCurrentFilter.lowerColor
                        duoToneProgram.upperColor = newCurrentFilter.upperColor
                        duoToneProgram.blitIntensity = filterSettings.intensity
                        duoToneProgram.autoBlendWithRequestVertexData = requestAsset

                        duoToneProgram.draw()
                    }
                }
            } catch (e: Exception) {
                // A failed draw is only logged, and the framebuffer texture is still returned as
                // the result.
                e.printStackTrace()
            } finally {
                // Runs even after an exception, so the framebuffer binding never stays registered.
                roxGlTexture.unregisterFrameBuffer()
            }

            return frameBufferTexture
        }
        // Reached only when no supported filter is cached, so the source texture is returned
        // unchanged.
        return requestAsset
    }

}
