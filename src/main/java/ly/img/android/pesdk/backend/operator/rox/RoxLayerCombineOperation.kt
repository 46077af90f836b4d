/*
 * Renders one frame by drawing the source image, then every layer and an optional watermark, into
 * one of two frame buffer textures sized to the request. doOperation fetches only the part of the
 * source that the transformed request can show. It draws that part through the image
 * transformation, optionally over a tiled transparent backdrop and clipped to the crop rect by a
 * scissor, and then enables premultiplied-alpha blending for the layers. bufferIndex is the state
 * that doOperation, drawLayer and advanceBufferTexture share: each buffered layer that needs a
 * buffer flips it, and the texture it points to after the last layer is the one returned.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.opengl.GLES20
import ly.img.android.R
import ly.img.android.opengl.canvas.GlClearScissor
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.canvas.GlShape
import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.opengl.renderer.RenderRequest
import ly.img.android.opengl.renderer.RenderState
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.layer.WatermarkGlLayer
import ly.img.android.pesdk.backend.layer.base.BufferedLayer
import ly.img.android.pesdk.backend.layer.base.GlLayer
import ly.img.android.pesdk.backend.layer.base.Layer
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.math.Pool
import ly.img.math.Rectangle

/**
 * This operation draws the source image and all layers into a pair of frame buffer textures.
 * For buffered layers the two textures are swapped, so such a layer can read the previous content
 * while it draws into the other texture. The returned texture is the current buffer texture.
 *
 * @see GlTexture
 */

class RoxLayerCombineOperation : RoxGlOperation() {

    init {
        canCache = false
    }

    /**
     * Index into bufferTexture of the texture currently bound as render target; with two textures
     * it alternates 0, 1, 0.
     */
    private var bufferIndex: Int = 0

    private val showStateLazy = lazy { stateHandler[EditorShowState::class.java] }
    private val layerListSettingsLazy = lazy { stateHandler[LayerListSettings::class.java] }
    private val transformSettingsLazy = lazy { stateHandler[TransformSettings::class.java] }

    private val layerListSettings: LayerListSettings by layerListSettingsLazy

    private val transformSettings: TransformSettings by transformSettingsLazy
    private val showState: EditorShowState by showStateLazy

    private val hasWatermark: Boolean by LazyInit.Delegate {
        layerListSettings.watermarkSettings().hasWatermark()
    }
    private val watermarkLayer by LazyInit.Delegate {
        WatermarkGlLayer(stateHandler)
    }

    /**
     * Two frame buffer textures with nearest sampling and edge clamping, used in turn as render
     * targets by advanceBufferTexture.
     */
    private val bufferTexture by LazyInit.Delegate {
        MutableList(2) {
            GlFrameBufferTexture().apply {
                setTextureParameter(GLES20.GL_NEAREST, GLES20.GL_CLAMP_TO_EDGE)
            }
        }
    }

    private val shapeDrawProgram by LazyInit.Delegate { GlProgramShapeDraw() }
    private val glScissor by LazyInit.Delegate { GlClearScissor() }

    private val imageShape by LazyInit.Delegate { GlRect(GlShape.FULL_RECT_VERTICES, false) }
    /**
     * Full-screen quad whose texture coordinates run from 0 to 6, so a texture sampled with repeat
     * wrapping, like transparentIdentityTexture, is tiled six times along each axis.
     */
    private val stageShape by LazyInit.Delegate {
        GlRect(
            floatArrayOf(
                -1f, 1f,
                -1f, -1f,
                1f, 1f,
                1f, -1f
            ),
            floatArrayOf(
                0f, 0f,
                0f, 6f,
                6f, 0f,
                6f, 6f
            ),
            true
        )
    }
    /**
     * Backdrop texture drawn through stageShape; the bitmap is asserted non-null, so a failed
     * decode throws on first use.
     */
    private val transparentIdentityTexture by LazyInit.Delegate {
        GlImageTexture().apply {
            setTextureParameter(GLES20.GL_LINEAR, GLES20.GL_REPEAT)
            val bitmap = ImageSource.create(R.drawable.transparent_identity).bitmap
            createTexture(bitmap!!)
        }
    }

    /**
     * Swaps render targets: the texture that was being drawn into is unbound and returned, and the
     * other one, after setIdentity with it, becomes the bound target. Starting at index 0, the
     * call returns texture 0 and leaves texture 1 bound with bufferIndex 1.
     */
    private fun advanceBufferTexture(): GlFrameBufferTexture {
        val currentBufferTexture = bufferTexture[bufferIndex]
        bufferIndex = (bufferIndex + 1) % bufferTexture.size
        val nextBufferTexture = bufferTexture[bufferIndex]
        currentBufferTexture.unbind()

        nextBufferTexture.setIdentity(currentBufferTexture)
        nextBufferTexture.bindAsTarget()

        return currentBufferTexture
    }

    /**
     * Swaps only for layers that ask for a buffer, handing them the texture holding everything
     * drawn so far; other layers get null and keep drawing into the current target.
     */
    private fun bufferTextureFor(layer: BufferedLayer): GlFrameBufferTexture? {
        return if (layer.needsBufferTexture()) {
            advanceBufferTexture()
        } else {
            null
        }
    }

    override fun doOperation(requested: RenderRequest): GlTexture {

        val isProduction = requested.isProduction
        // Clipping to the crop rect happens only in production renders where flag 16 of the show
        // state is not set.
        val needCleanCrop = isProduction && !showState.hasFlag(16)
        val matrix = transformSettings.obtainImageTransformation()

        // Crop-relative layers are dropped only in production with flag 32 set; the transparent
        // backdrop is shown only outside production.
        val skipCropRelativeLayers = isProduction && showState.hasFlag(32)
        val showTransparentBackdrop = !isProduction && showState.hasTransparentBackground()

        // calc the visible area of the requested region
        val pool: Pool = Pool.obtain()
        val invertedTransformation = matrix.obtainInverted(pool)
        val cropRect: Rectangle
        val visibleRect: Rectangle
        // With clean cropping, the source may show only the crop rect mapped back through the
        // inverted transformation; otherwise the stage rect bounds both.
        if (needCleanCrop) {
            cropRect = transformSettings.getCropRect(Rectangle.obtainIn(pool))
            visibleRect = Rectangle.obtainIn(pool, cropRect).mapWith(invertedTransformation)
        } else {
            cropRect = showState.stageRect
            visibleRect = showState.stageRect
        }
        // The requested region is mapped into source coordinates, cut to the visible area and
        // rounded outward to whole pixels, so the source is asked for no more than can appear.
        val stageTextureRegion = Rectangle.obtainIn(pool, requested.region).also {
            it.mapWith(invertedTransformation)
            it.intersect(visibleRect)
            it.roundOut()
        }

        val stageRequest = RenderState.obtain(requested)
        stageRequest.applyRegion(stageTextureRegion)

        // The stage request is recycled right after the source texture is obtained, as only the
        // texture is used afterward.
        val stageTexture = requestSourceAsTexture(stageRequest).also { stageRequest.recycle() }

        // The scissor is set while cropRect from the pool is still valid; it is only enabled
        // around the two draws below.
        if (needCleanCrop) {
            glScissor.set(cropRect, requested.region)
        }

        // bind and clear the current buffer texture, then draw the transparent identity texture
        // behind the image and the source image into it
        bufferTexture[bufferIndex].also { it.setSize(requested.width, requested.height) }
            .bindAsTarget(true)

        if (showTransparentBackdrop) {
            if (needCleanCrop) {
                glScissor.enable()
            }

            stageShape.also { it.enable(shapeDrawProgram) }
                .also { shapeDrawProgram.setUniformImage(transparentIdentityTexture) }
                .also { it.draw() }.also { it.disable() }

            if (needCleanCrop) {
                glScissor.disable()
            }
        }

        if (needCleanCrop) {
            glScissor.enable()
        }
        // Places the fetched source region through the transformation matrix, relative to the
        // requested region.
        imageShape.setShape(stageTextureRegion, matrix, requested.region)
        imageShape.also { it.enable(shapeDrawProgram) }
            .also { shapeDrawProgram.setUniformImage(stageTexture) }
            .also { it.draw() }.also { it.disable() }

        if (needCleanCrop) {
            glScissor.disable()
        }

        // Recycles the inverted matrix and every rectangle obtained from the pool; none are used
        // after this point.
        pool.recycle()

        // Source color is added unscaled and the destination is scaled by one minus source alpha,
        // which is premultiplied-alpha over blending for the layers.
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(
            GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA
        )


        // draw layers
        var everyLayerDraw = true
        // The layer list is locked while iterated, and the finally block unlocks it even when a
        // layer throws.
        layerListSettings.lock()
        try {
            val layerSettingsList = layerListSettings.layerSettingsList
            try {
                val renderState = RenderState.obtain(requested)
                renderState.applyTransformation(matrix)
                for (i in layerSettingsList.indices) {
                    // Once a draw reports failure, later layers are skipped, but the blend
                    // function is still reset for each index.
                    if (everyLayerDraw) {
                        val layer = layerSettingsList[i].layer
                        everyLayerDraw = drawLayer(layer, renderState, skipCropRelativeLayers)
                    }
                    // Restores the blend function after every layer, whatever the layer's own draw
                    // left set, so the next one composites the same way.
                    GLES20.glBlendFunc(
                        GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA
                    )
                }
                // The watermark is drawn after all list layers, so it sits on top.
                if (hasWatermark) {
                    drawLayer(watermarkLayer, renderState, skipCropRelativeLayers)
                    GLES20.glBlendFunc(
                        GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA
                    )
                }
                renderState.recycle()
            } catch (e: Exception) {
                // Since drawLayer always returns true, an exception is what clears everyLayerDraw
                // and marks the result incomplete.
                everyLayerDraw = false
            }
        } finally {
            layerListSettings.unlock()
        }
        matrix.recycle()

        if (!everyLayerDraw) {
            flagAsIncomplete()
        }

        // Returns whichever texture the last buffered-layer swap left as target; it is unbound
        // before being handed on.
        return bufferTexture[bufferIndex].also { it.unbind() }
    }

    /**
     * Draws one layer unless it is crop-relative and such layers are skipped. GlLayer draws
     * straight into the bound target, BufferedLayer may first trigger a buffer swap, and any other
     * Layer type draws nothing. Always returns true.
     */
    private fun drawLayer(layer: Layer, renderState: RenderState, skipCropRelativeLayers: Boolean): Boolean {
        if (!layer.isRelativeToCrop || !skipCropRelativeLayers) {
            if (layer is GlLayer) {
                layer.glDrawLayer(renderState)
            } else if (layer is BufferedLayer) {
                layer.glDrawBufferedLayer(renderState, bufferTextureFor(layer))
            }
        }
        return true
    }

    override val estimatedMemoryConsumptionFactor = 1f

    override fun flagAsDirty() {
        super.flagAsDirty()
    }
}
