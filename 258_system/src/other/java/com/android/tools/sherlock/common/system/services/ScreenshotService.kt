package com.android.tools.sherlock.common.system.services

import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngineImpl
import com.android.tools.sherlock.common.system.perfetto.query.ScreenshotData
import com.android.tools.sherlock.common.system.utils.PpmReader
import com.android.tools.sherlock.common.system.utils.Scheduler
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.RenderContext
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.ListeningExecutorService
import com.intellij.openapi.diagnostic.Logger
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.util.Base64
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlin.math.min

/**
 * A service for managing and extracting screenshots from within a trace file.
 *
 * This service is the bridge between trace files renderable in Sherlock to the screenshots
 * that may be present within them. This service will query a Perfetto [QueryEngine] and perform
 * necessary data extraction, as well as image decoding.
 *
 * This service provides a small amount of caching via [listScreenshots]. When calling [cancel], this
 * cache will be evicted.
 */
@Suppress("UnstableApiUsage")
class ScreenshotService(private val queryEngine: QueryEngine, private val height: Int, private val executor: ListeningExecutorService = Scheduler.EXECUTOR) {
  /**
   * Logged warnings are the only output for screenshots that fail to decode; those frames are left
   * out of results rather than failing the whole request.
   */
  private val LOG: Logger = Logger.getInstance(ScreenshotService::class.java)

  companion object {
    // Column positions follow the SELECT order in SCREENSHOTS_QUERY: ppm_image first, frame_number
    // second.
    private const val SCREENSHOT_IMAGE_COLUMN_IDX: Int = 0
    private const val FRAME_NUMBER_COLUMN_IDX: Int = 1

    private const val SCREENSHOTS_PRESENT_QUERY = "SELECT 1 FROM apa_screenshots_view LIMIT 1"

    /**
     * Queries all screenshots and returns the `frame_number` argument provided in all screenshot trace events. If the `frame_number` argument
     * is not specified, then the row number of the result is used instead as the calculated frame number. This calculated frame number
     * is the row number - 1.
     */
    private const val SCREENSHOTS_QUERY =
      "SELECT\n" +
      "  ppm_image,\n" +
      "  COALESCE(frame_number, ROW_NUMBER() OVER (ORDER BY ts) - 1) AS frame_number\n" +
      "FROM apa_screenshots_view\n" +
      "ORDER BY ts;"

    /**
     * Queries a single screenshot and replaces the `%d` argument with the frame number to extract.
     */
    private const val SCREENSHOT_BY_FRAME_QUERY =
      "WITH OrderedScreenshots AS (\n" +
      "  SELECT\n" +
      "    ppm_image,\n" +
      "    COALESCE(frame_number, ROW_NUMBER() OVER (ORDER BY ts) - 1) AS calculated_frame_number\n" +
      "  FROM apa_screenshots_view\n" +
      ")\n" +
      "SELECT ppm_image FROM OrderedScreenshots WHERE calculated_frame_number = %d;"

    private const val APA_SCREENSHOTS_VIEW_NAME = "apa_screenshots_view"
    private const val APA_SCREENSHOTS_VIEW_SCHEMA = "ts TIMESTAMP, arg_set_id INT, frame_number INT, ppm_image STRING"

    private const val APA_SCREENSHOTS_VIEW_SELECT =
      "SELECT\n" +
      "  s.ts,\n" +
      "  s.arg_set_id,\n" +
      "  EXTRACT_ARG(s.arg_set_id, 'debug.frame_number') AS frame_number,\n" +
      "  EXTRACT_ARG(s.arg_set_id, 'screenshot.ppm_image') AS ppm_image\n" +
      "FROM slice s\n" +
      "WHERE s.name = 'Screenshot' AND EXTRACT_ARG(s.arg_set_id, 'screenshot.ppm_image') IS NOT NULL"

    // Scaled width is capped at height times this value; at height 40, no thumbnail is wider than
    // 200 pixels.
    private const val MAX_ASPECT_RATIO = 5 // or 5:1

    // The view is dropped before it is created so that running this again replaces an existing
    // view instead of failing. It must finish before any query that reads apa_screenshots_view.
    fun initializeView(queryEngine: QueryEngine): ListenableFuture<QueryEngine.Result> {
      return queryEngine.queries(
        QueryEngineImpl.dropView(APA_SCREENSHOTS_VIEW_NAME),
        QueryEngineImpl.createPerfettoView(APA_SCREENSHOTS_VIEW_NAME, APA_SCREENSHOTS_VIEW_SCHEMA, APA_SCREENSHOTS_VIEW_SELECT),
      )
    }
  }

  @Volatile private var screenshotsFuture: ListenableFuture<Map<Long, ScreenshotData>>? = null
  @Volatile private var isCancelled: Boolean = false

  /**
   * Cancels and clears out and previous screenshot decoded values from memory. This makes this service unable to fetch anymore screenshots.
   */
  fun cancel() {
    // The lock stops listScreenshots from storing a new future after this has set isCancelled.
    synchronized (this) {
      isCancelled = true
      // Passing true interrupts a running transform. Clearing the field releases the cached
      // images.
      screenshotsFuture?.cancel(true)
      screenshotsFuture = null
    }
  }

  /**
   * Returns `true` if there are screenshots present from trace in the [queryEngine].
   */
  fun areScreenshotsPresent(): ListenableFuture<Boolean> {
    if (isCancelled) return Futures.immediateCancelledFuture()
    return Futures.transform(queryEngine.query(SCREENSHOTS_PRESENT_QUERY), { result ->
      return@transform result.numRows > 0
    }, executor)
  }

  /**
   * Returns a future resolving to the original screenshot based on the [frameNumber]. This is an uncompressed non-scaled image.
   */
  fun getOriginalScreenshotByFrame(frameNumber: Long): ListenableFuture<BufferedImage?> {
    if (isCancelled) return Futures.immediateCancelledFuture()
    return Futures.transformAsync(areScreenshotsPresent(), { hasScreenshots ->
      if (hasScreenshots) {
        extractSingleScreenshotFromTrace(frameNumber)
      } else {
        Futures.immediateFuture(null)
      }
    }, executor)
  }

  /**
   * Returns a future that resolves to all the screenshots mapped to their frame number.
   * Screenshots are scaled to [height], keeping their aspect ratio, with the width capped at
   * [height] times [MAX_ASPECT_RATIO] and never less than 1.
   */
  fun listScreenshots(): ListenableFuture<Map<Long, ScreenshotData>> {
    if (isCancelled) return Futures.immediateCancelledFuture()

    // Check if we already have a screenshot running.
    screenshotsFuture?.let { return it }
    synchronized(this) {
      // Checked again under the lock because cancel may have run since the first check.
      if (isCancelled) return Futures.immediateCancelledFuture()

      // Double check to see if we have a screenshot running now.
      screenshotsFuture?.let { return it }

      val runningFuture = Futures.transformAsync(areScreenshotsPresent(), { hasScreenshots ->
        if (hasScreenshots) {
          Futures.transform(extractScreenshotsFromTrace(), { traceImages ->
            traceImages.mapValues {
              val img = it.value
              // Example at height 100: a 1080x2400 image gets width round(1080 * 100 / 2400) = 45.
              // A 4000x100 image is capped at 500. A 1x1000 image rounds to 0 and is raised to 1.
              val maxAllowedWidth = height * MAX_ASPECT_RATIO
              val proportionalWidth =
                max(1, min(maxAllowedWidth, Math.round(img.getWidth() * height.toDouble() / img.getHeight()).toInt()))
              val scaledImage = RenderContext.scaleImage(img, proportionalWidth, height)
              return@mapValues ScreenshotData(scaledImage)
            }
          }, executor)
        } else {
          Futures.immediateFuture(emptyMap<Long, ScreenshotData>())
        }
      }, executor)
      // Stored before the callback is added, so the identity check in onFailure can match this
      // future.
      screenshotsFuture = runningFuture

      Futures.addCallback(runningFuture, object: FutureCallback<Map<Long, ScreenshotData>> {
        override fun onSuccess(result: Map<Long, ScreenshotData>) {}

        // Clearing the cache on failure lets the next call retry. Cancellation is expected after
        // cancel, so it is not logged.
        override fun onFailure(t: Throwable) {
          if (t !is CancellationException) {
            LOG.warn("Failed to extract screenshots from trace", t)
          }

          synchronized(this@ScreenshotService) {
            // A newer future may have replaced this one. Only this future's own entry is removed.
            if (screenshotsFuture == runningFuture) {
              screenshotsFuture = null
            }
          }
        }
      }, executor)

      return runningFuture
    }
  }

  private fun extractScreenshotsFromTrace(): ListenableFuture<Map<Long, BufferedImage>> {
    return Futures.transform(queryEngine.query(SCREENSHOTS_QUERY), { result ->
      val traceScreenshots = mutableMapOf<Long, BufferedImage>()
      LOG.info("ScreenshotService: Found ${result.numRows} screenshots in trace")
      for (i in 0..<result.numRows) {
        val row = result.getRow(i)
        val base64PpmStr = row.getString(SCREENSHOT_IMAGE_COLUMN_IDX)

        // Check if this is missing a frame_number.
        val frameNumber = if (row.isNull(FRAME_NUMBER_COLUMN_IDX)) i.toLong() else row.getLong(FRAME_NUMBER_COLUMN_IDX)
        val decodedImage = decodeAndParsePpm(base64PpmStr, frameNumber)
        if (decodedImage != null) {
          traceScreenshots[frameNumber] = decodedImage
        }
      }

      // Returns a read-only copy, so callers cannot change the map.
      return@transform traceScreenshots.toMap()
    }, executor)
  }

  private fun extractSingleScreenshotFromTrace(frameNumber: Long): ListenableFuture<BufferedImage?> {
    // Locale.ROOT keeps %d in ASCII digits whatever the default locale. Because frameNumber is a
    // Long, only digits and a minus sign reach the SQL.
    return Futures.transform(queryEngine.query(String.format(Locale.ROOT, SCREENSHOT_BY_FRAME_QUERY, frameNumber)), { result ->
      if (result.numRows == 0) return@transform null

      val row = result.getRow(0)
      // Index 0 is ppm_image, the only column this query selects.
      val base64PpmStr = row.getString(0)
      return@transform decodeAndParsePpm(base64PpmStr, frameNumber)
    }, executor)
  }

  private fun decodeAndParsePpm(base64PpmStr: String, frameNumber: Long): BufferedImage? {
    try {
      // Invalid Base64 throws IllegalArgumentException, which the catch below turns into null.
      val rawBytes = Base64.getDecoder().decode(base64PpmStr)
      ByteArrayInputStream(rawBytes).use {
        return PpmReader.read(it)
      }
    }
    catch (e: Exception) {
      LOG.warn("ScreenshotService: Failed to decode or parse screenshot for frame $frameNumber", e)
    }
    return null
  }
}
