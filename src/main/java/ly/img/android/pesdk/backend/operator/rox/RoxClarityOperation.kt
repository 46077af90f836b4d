/*
 * Renders a clarity effect for the requested region. If clarity is exactly zero, the source
 * texture is returned as is. Otherwise a frame buffer sized to the source records one pass of the
 * clarity program. The pass receives the image, a texel size from the requested dimensions, the
 * clarity value and a color matrix scaled by clarity. Exceptions in the pass are printed and
 * swallowed, and stopRecord always runs in the finally block, so the frame buffer is returned
 * either way.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.graphics.ColorMatrix
import android.opengl.GLES20

import backendprograms.GlProgramClarity

import ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings
import ly.img.android.pesdk.utils.ColorMatrixUtils

import requests.Request
import requests.Requested

import textures.GlFrameBufferTexture
import textures.GlTexture

class RoxClarityOperation : RoxGlOperation() {

    override fun getEstimatedMemoryConsumptionFactor(): Float {
        return memoryConsumptionFactor
    }

    private val memoryConsumptionFactor = 1f

    private val clarityProgram: GlProgramClarity by GlObject.Delegate { GlProgramClarity() }
    private val frameBufferTexture: GlFrameBufferTexture by GlObject.Delegate {
        GlFrameBufferTexture().apply {
            setBehave(GLES20.GL_LINEAR)
        }
    }

    private val colorMatrix = ColorMatrix()

    private val settings: ColorAdjustmentSettings by lazy {
        stateHandler.getStateModel(ColorAdjustmentSettings::class.java)
    }

    override fun flagAsDirty() {
        super.flagAsDirty()
    }

    override fun doOperation(requested: Requested): GlTexture {
        val dstRect = Request.obtain(requested)

        val sourceTexture = requestSourceAsTexture(dstRect)
        dstRect.recycle()
        // Exact float comparison, so any nonzero clarity, however small, triggers the full render
        // pass.
        if (settings.clarity == 0f) {
            return sourceTexture
        }

        frameBufferTexture.apply {
            changeSize(sourceTexture)
        }


        try {
            frameBufferTexture.startRecord(true, 0)

            val clarity = settings.clarity

            clarityProgram.apply {
                useProgram()
                setUniformImage(sourceTexture)
                // Reciprocal of the requested size: a 1000×500 request gives 0.001 horizontally
                // and 0.002 vertically. This uses the request size, while the frame buffer follows
                // the source texture size.
                setUniformTexelSize(1f / requested.width, 1f / requested.height)
                setUniformClarity(clarity)

                // The shared matrix is reset and then filled from clarity alone. Clarity 0.5 gives
                // saturation -0.15 then brightness 0.05, and a negative clarity flips both signs.
                setUniformColorMatrix(colorMatrix.apply {
                    reset()
                    postConcat(ColorMatrixUtils.saturationMatrix(-0.3f * clarity))
                    postConcat(ColorMatrixUtils.brightnessMatrix(0.1f * clarity))
                })
                blitToViewPort()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            frameBufferTexture.stopRecord()
        }

        return frameBufferTexture
    }
}
