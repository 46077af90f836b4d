/*
 * Decodes image files into immutable software bitmaps under the low-RAM memory policy. It returns
 * either the whole image, shrunk to a size cap, or a single cropped region.
 */
package com.talnotor.apps.deepart

import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.graphics.Rect
import java.io.File

internal object StyleTransferImageDecoder {
  fun decodeBitmap(
      path: String,
      maxDimension: Int,
  ): Bitmap {
    val file = File(path)
    val source = ImageDecoder.createSource(file)

    return ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
      decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
      decoder.isMutableRequired = false
      decoder.memorySizePolicy = ImageDecoder.MEMORY_POLICY_LOW_RAM

      val width = info.size.width
      val height = info.size.height
      val largestSide = maxOf(width, height)
      // Images already within the cap decode at full size. Larger ones scale both sides by one
      // factor, keeping each side at least 1 pixel; for example, 4000x3000 with a cap of 1024
      // becomes 1024x768.
      if (largestSide <= maxDimension) return@decodeBitmap

      val scale = maxDimension.toFloat() / largestSide.toFloat()
      val targetWidth = (width * scale).toInt().coerceAtLeast(1)
      val targetHeight = (height * scale).toInt().coerceAtLeast(1)
      decoder.setTargetSize(targetWidth, targetHeight)
    }
  }

  fun decodeCropRegion(
      path: String,
      cropRect: Rect,
  ): Bitmap {
    val file = File(path)
    val source = ImageDecoder.createSource(file)

    return ImageDecoder.decodeBitmap(source) { decoder, _, _ ->
      decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
      decoder.memorySizePolicy = ImageDecoder.MEMORY_POLICY_LOW_RAM
      // No target size is set here, so cropRect is read in the image's full-resolution pixel
      // coordinates.
      decoder.setCrop(cropRect)
    }
  }
}
