/*
 * Wraps a download stream and, after each read that returns data, sends the running byte total to
 * the listener. A null listener makes it a plain pass-through.
 */
package org.melrator.core.dependencies.network

import java.io.FilterInputStream
import java.io.InputStream
import org.melrator.core.dependencies.ResolutionListener
import org.melrator.core.dependencies.model.MavenCoordinate

/** Passes the bytes read so far to [ResolutionListener.onDownloadProgress]. */
class ProgressTrackingInputStream(
  stream: InputStream,
  private val contentLength: Long?,
  private val listener: ResolutionListener?,
  private val coordinate: MavenCoordinate,
  private val version: String,
  private val fileName: String,
) : FilterInputStream(stream) {
  private var bytesRead = 0L

  override fun read(): Int = super.read().also { if (it >= 0) advance(1) }

  /**
   * FilterInputStream.read(ByteArray) delegates here, so each byte is counted once; end of stream
   * (-1) and empty reads are not reported.
   */
  override fun read(b: ByteArray, off: Int, len: Int): Int = super.read(b, off, len).also { if (it > 0) advance(it.toLong()) }

  private fun advance(n: Long) {
    bytesRead += n
    // contentLength is null when the size is unknown, so the listener gets a total without a
    // bound.
    listener?.onDownloadProgress(coordinate, version, fileName, bytesRead, contentLength)
  }
}
