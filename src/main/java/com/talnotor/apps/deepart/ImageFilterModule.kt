package com.talnotor.apps.deepart

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.net.Uri
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import java.io.File
import java.io.FileOutputStream

@ReactModule(name = "ImageFilterModule")
class ImageFilterModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String {
    return NAME
  }

  @ReactMethod
  fun applyFilters(
    imageUri: String,
    brightness: Float,
    contrast: Float,
    saturation: Float,
    promise: Promise
  ) {
    try {
      val uri = Uri.parse(imageUri)
      val bitmap = reactApplicationContext.contentResolver.openInputStream(uri).use {
        BitmapFactory.decodeStream(it)
      }

      // The copy has the same size and starts blank; drawing the source through the filter fills
      // every pixel.
      val filteredBitmap = Bitmap.createBitmap(bitmap.width, bitmap.height, bitmap.config)

      val canvas = Canvas(filteredBitmap)
      val paint = Paint()

      val brightnessMatrix = ColorMatrix()
      // Brightness is scaled by 255 onto R, G and B only, so 0.1 adds 25.5 to each channel and
      // alpha is untouched.
      brightnessMatrix.set(floatArrayOf(
        1f, 0f, 0f, 0f, brightness * 255,
        0f, 1f, 0f, 0f, brightness * 255,
        0f, 0f, 1f, 0f, brightness * 255,
        0f, 0f, 0f, 1f, 0f
      ))

      val contrastMatrix = ColorMatrix()
      // Offset that keeps mid-grey fixed while scaling by (contrast + 1)
      val contrastTranslate = (-0.5f * (contrast + 1) + 0.5f) * 255f
      // With contrast 0.5 the scale is 1.5 and the offset -63.75, so 127.5 maps to 191.25 - 63.75
      // = 127.5.
      contrastMatrix.set(floatArrayOf(
        contrast + 1, 0f, 0f, 0f, contrastTranslate,
        0f, contrast + 1, 0f, 0f, contrastTranslate,
        0f, 0f, contrast + 1, 0f, contrastTranslate,
        0f, 0f, 0f, 1f, 0f
      ))

      val saturationMatrix = ColorMatrix()
      // 0 gives greyscale, 1 leaves colours unchanged.
      saturationMatrix.setSaturation(saturation)

      val colorMatrix = ColorMatrix()
      // Each postConcat applies its matrix after the ones already in, so brightness runs first,
      // then contrast, then saturation.
      colorMatrix.postConcat(brightnessMatrix)
      colorMatrix.postConcat(contrastMatrix)
      colorMatrix.postConcat(saturationMatrix)

      paint.colorFilter = ColorMatrixColorFilter(colorMatrix)

      canvas.drawBitmap(bitmap, 0f, 0f, paint)

      val outputFile = File(reactApplicationContext.cacheDir, "filtered_image_${System.currentTimeMillis()}.jpg")
      val outputStream = FileOutputStream(outputFile)

      outputStream.use {
        filteredBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
        outputStream.flush()
      }

      if (outputFile.exists()) {
        promise.resolve("file://${outputFile.absolutePath}")
      } else {
        promise.reject("FileNotFound", "Filtered image file not found")
      }
    } catch (e: Exception) {
      // Any thrown failure, such as an unreadable URI, rejects with the exception.
      promise.reject("Error applying filters", e)
    }
  }

  companion object {
    const val NAME = "ImageFilterModule"
  }
}
