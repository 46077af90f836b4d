/*
 * Applies the color adjustment settings to the source image on the GPU. doOperation fetches the
 * source texture for the requested region. When no setting differs from its default, it returns
 * that texture unchanged. Otherwise it sizes a frame buffer to the source and records one
 * adjust-program pass into it. The pass takes shadow, highlight, sharpness, gamma, temperature and
 * whites as uniforms, plus a color matrix from buildColorMatrix. The single colorMatrix field is
 * rebuilt in place on every pass.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.graphics.ColorMatrix
import android.opengl.GLES20

import backendprograms.GlProgramAdjust

import ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings
import ly.img.android.pesdk.utils.ColorMatrixUtils

import requests.Request
import requests.Requested

import textures.GlFrameBufferTexture
import textures.GlTexture

class RoxAdjustOperation : RoxGlOperation() {

    override fun getEstimatedMemoryConsumptionFactor(): Float {
        return memoryConsumptionFactor
    }

    private val memoryConsumptionFactor = 1f

    private val adjustProgram: GlProgramAdjust by GlObject.Delegate { GlProgramAdjust() }
    private val frameBufferTexture: GlFrameBufferTexture by GlObject.Delegate {
        GlFrameBufferTexture().apply {
            setBehave(GLES20.GL_LINEAR)
        }
    }

    /**
     * Scratch matrix shared by all passes; buildColorMatrix resets it first, so nothing from a
     * previous frame leaks in.
     */
    private val colorMatrix = ColorMatrix()

    /**
     * Looked up once on first access, then reused by every later operation.
     */
    private val settings: ColorAdjustmentSettings by lazy {
        stateHandler.getStateModel(ColorAdjustmentSettings::class.java)
    }


    override fun flagAsDirty() {
        super.flagAsDirty()
    }

    override fun doOperation(requested: Requested): GlTexture {
        val dstRect = Request.obtain(requested)

        val sourceTexture = requestSourceAsTexture(dstRect)
        // The request is only needed to fetch the source, so it is released straight away.
        dstRect.recycle()
        // Nothing to adjust, pass the source through
        if (!settings.hasNonDefaultValues()) {
            return sourceTexture
        }

        val texture = frameBufferTexture
        // The output is resized to the source texture, so the blit writes one output pixel per
        // source pixel.
        texture.changeSize(sourceTexture)

        // An exception in the pass is printed and swallowed, so the frame buffer is still
        // returned. The finally block pairs stopRecord with startRecord.
        try {
            texture.startRecord(true, 0)
            adjustProgram.apply {
                useProgram()
                setUniformImage(sourceTexture)
                setUniformShadow(settings.shadow)
                setUniformHighlight(settings.highlight)
                setUniformSharpness(settings.sharpness)
                setUniformGamma(settings.gamma)
                setUniformTemperature(settings.temperature)
                setUniformWhites(settings.whites)
                setUniformColorMatrix(buildColorMatrix(settings, colorMatrix))
                blitToViewPort()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            texture.stopRecord()
        }

        return frameBufferTexture
    }

    /**
     * Resets the given matrix and then post-concatenates contrast, saturation, brightness and
     * exposure. Android's postConcat(B) sets this to B × this, so contrast acts on a color first
     * and exposure last; reordering the calls changes the result.
     */
    fun buildColorMatrix(settings: ColorAdjustmentSettings, colorMatrix: ColorMatrix): ColorMatrix {
        colorMatrix.reset()

        val contrast = settings.contrast
        val brightness = settings.brightness
        val saturation = settings.saturation
        val exposure = settings.exposure

        /* Precalculate Color filter */
        colorMatrix.postConcat(ColorMatrixUtils.contrastMatrix(contrast))
        colorMatrix.postConcat(ColorMatrixUtils.saturationMatrix(saturation))
        colorMatrix.postConcat(ColorMatrixUtils.brightnessMatrix(brightness))
        colorMatrix.postConcat(ColorMatrixUtils.exposureMatrix(exposure))

        return colorMatrix
    }
}
