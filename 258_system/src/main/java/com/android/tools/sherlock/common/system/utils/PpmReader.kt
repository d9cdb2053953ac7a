package com.android.tools.sherlock.common.system.utils

import java.awt.image.BufferedImage
import java.awt.image.DataBufferByte
import java.io.IOException
import java.io.InputStream

/**
 * Contains helper functions to read PPM files.
 */
object PpmReader {

  /**
   * Read a [BufferedImage] from the given [InputStream].
   * The stream is expected to contain image data in the PPM format with P6 encoding and
   * 8-bit depth.
   */
  fun read(inputStream: InputStream): BufferedImage {
    // Tokens are read one by one. Each read also consumes the single delimiter byte after its
    // token, so after the max value the stream sits exactly at the pixel data.
    val magic = readNextToken(inputStream)
    if (magic != "P6") {
      throw IOException("Unsupported PPM format: expected P6, got $magic")
    }

    // Read image dimensions and max color value.
    val width = readNextToken(inputStream).toInt()
    // toInt throws NumberFormatException, not IOException, on a non-numeric token.
    val height = readNextToken(inputStream).toInt()
    val maxColorVal = readNextToken(inputStream).toInt()
    if (maxColorVal != 255) {
      throw IOException("Only 8-bit PPMs are supported, got max value ${maxColorVal}.")
    }
    if (width <= 0 || height <= 0) {
      throw IOException("Invalid PPM dimensions: ${width}x${height}.")
    }
    // Checked in Long so the product cannot overflow. For example, 30000x30000x3 = 2.7 billion,
    // which exceeds Int.MAX_VALUE (about 2.147 billion), so it is rejected before the Int array
    // size wraps.
    if (width.toLong() * height.toLong() * 3L > Int.MAX_VALUE) {
      throw IOException("PPM dimensions too large: ${width}x${height}.")
    }

    val img = BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR)
    val dataBuffer = img.raster.dataBuffer
    val imageBuffer = (dataBuffer as DataBufferByte).data

    val rgbData = ByteArray(width * height * 3)
    // readNBytes keeps reading until the buffer is full or the stream ends, so a short count means
    // truncated data.
    val bytesRead = inputStream.readNBytes(rgbData, 0, rgbData.size)
    if (bytesRead < rgbData.size) {
      throw IOException("Incomplete image data: expected ${rgbData.size} bytes, got $bytesRead.")
    }

    // TYPE_3BYTE_BGR packs rows with no padding, 3 bytes per pixel in B,G,R order, so indices
    // match the RGB input one for one.
    for (i in rgbData.indices step 3) {
      // Convert RGB to BGR
      imageBuffer[i] = rgbData[i + 2]
      imageBuffer[i + 1] = rgbData[i + 1]
      imageBuffer[i + 2] = rgbData[i]
    }

    return img
  }

  /**
   * Reads the next token in the PPM header (in input stream order).
   */
  private fun readNextToken(inputStream: InputStream): String {
    val sb = StringBuilder()
    var c: Char

    // Skip whitespace and comments before the token
    while (true) {
      val i = inputStream.read()
      // End of stream after some token characters returns the token. End of stream before any
      // throws.
      if (i == -1) {
        // Reached end of stream
        if (sb.isEmpty()) {
          throw IOException("Unexpected end of PPM header.")
        }
        break
      }

      c = i.toChar()

      // '#' starts a comment only before any token character. In the middle of a token it ends the
      // token.
      if (c == '#') {
        // If we haven't started a token yet, this is a comment.
        if (sb.isEmpty()) {
          // Comment until the end of the line
          var commentByte: Int
          do {
            commentByte = inputStream.read()
          } while (commentByte != -1 && commentByte.toChar() != '\n')
          continue
        }

        // Otherwise, the comment marks the end of the current token
        break
      } else if (c.isWhitespace()) {
        // If we haven't started a token yet, skip whitespace
        if (sb.isEmpty()) {
          continue
        }
        // Otherwise, space marks the end of the current token
        break
      }

      // Regular token character
      sb.append(c)
    }

    return sb.toString()
  }
}
