/*
 * Clips the source image to a crop mask shape when the crop mask config asks for it, and otherwise
 * passes the source through. The crop rectangle is computed in bitmap pixels for the request's
 * transformation, and its center and half its shorter side become the mask center and radius. The
 * image rectangle from the editor show state is used for the shape. One pass of the crop mask
 * program is recorded into a linear, edge-clamped frame buffer sized to the source. The pooled
 * rectangle is recycled afterwards.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.opengl.GLES20

import geometry.MultiRect

import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.TransformSettings

import programs.GlProgramCropMask

import requests.Request
import requests.Requested

import textures.GlFrameBufferTexture
import textures.GlTexture

class RoxCropMaskOperation : RoxGlOperation() {
    override fun getEstimatedMemoryConsumptionFactor(): Float {
        return memoryConsumptionFactor
    }

    private val memoryConsumptionFactor = 1f

    private val cropMaskProgram: GlProgramCropMask by GlObject.Delegate { GlProgramCropMask() }

    private val transformSettings: TransformSettings by lazy {
        stateHandler.getStateModel(TransformSettings::class.java)
    }
    private val showState: EditorShowState by lazy {
        stateHandler.getStateModel(EditorShowState::class.java)
    }
    private val frameBufferTexture: GlFrameBufferTexture by GlObject.Delegate {
        GlFrameBufferTexture().apply { setFilterAndWrap(GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE) }
    }

    override fun doOperation(requested: Requested): GlTexture {
        val dstRect = Request.obtain(requested)
        val sourceBitmapTexture = requestSourceAsTexture(dstRect)
        dstRect.recycle()

        val mode = transformSettings.cropMaskConfig


        // The mask runs only when enabled and not in crop mode. An export request additionally
        // needs isAppliedToExport, while a preview request runs regardless of that flag.
        if (mode.isEnabled && (mode.isAppliedToExport || requested.isPreviewMode) &&
            !transformSettings.isInCropMode
        ) {
            // The Crop Rectangle in Bitmap-Pixel-space
            val intermediateCrop = transformSettings
                    .obtainCropRect(requested.transformation)


            // Pooled copy of the image rectangle; it is recycled once the pass has used it.
            val shouldBeAppliedCrop = MultiRect
                    .obtain(showState.imageRectF)

            // Center and radius share the crop rectangle's bitmap-pixel space.
            val cropCenterX = intermediateCrop.centerX()
            val cropCenterY = intermediateCrop.centerY()


            // Half of the shorter side minus half a pixel: a 400×300 crop gives 300 / 2 − 0.5 =
            // 149.5.
            val cropRadius = minOf(intermediateCrop.width, intermediateCrop.height) / 2f - 0.5f

            // 2.) Render Crop to temporary bitmap
            frameBufferTexture.apply {
                changeSize(sourceBitmapTexture)

                try {

                    startRecord(true, 0)

                    // Tells the program whether the source is an external texture before
                    // useProgram is called below.
                    cropMaskProgram.setExternalTexture(sourceBitmapTexture.isExternalTexture)

                    frameBufferTexture.apply {
                        try {
                            startRecord(true, 0)


                            // 3.) Render only masked texture
                            cropMaskProgram.apply {
                                // setShape maps the requested region onto the image rectangle
                                // within the frame buffer's pixel size. The later uniforms pass
                                // that same size as the resolution, along with a fixed feather of
                                // 1 and the crop mask rotation.
                                useProgram()

                                /* Update Matrix */
                                setShape(
                                        requested.region,
                                        shouldBeAppliedCrop,
                                        frameBufferTexture.width,
                                        frameBufferTexture.height
                                )

                                setUniformRotation(transformSettings.cropMaskRotation)
                                setUniformResolution(frameBufferTexture.width, frameBufferTexture.height)
                                setUniformRadius(cropRadius)
                                setUniformFeather(1f)


                                setUniformCenter(cropCenterX, cropCenterY)

                                setUniformImage(sourceBitmapTexture)

                                blitToViewPort()
                            }
                        } catch (e: Exception) {
                            // A failure inside the pass is printed and swallowed; each finally
                            // block still calls stopRecord.
                            e.printStackTrace()
                        } finally {
                            stopRecord()
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    stopRecord()
                }
            }

            // The image rectangle goes back to the pool only after setShape has read it.
            shouldBeAppliedCrop.recycle()

            return frameBufferTexture
        } else {
            // Without masking, the source texture itself is returned and no frame buffer pass is
            // recorded.
            return sourceBitmapTexture
        }

    }


    override fun flagAsDirty() {
        super.flagAsDirty()
    }
}
