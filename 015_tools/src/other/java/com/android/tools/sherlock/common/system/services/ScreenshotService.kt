package com.android.tools.sherlock.common.system.services

import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.android.tools.sherlock.common.system.perfetto.query.ScreenshotData
import com.android.tools.sherlock.common.system.utils.FeatureFlags
import com.android.tools.sherlock.common.system.utils.MoreFutures
import com.android.tools.sherlock.common.system.utils.PpmReader
import com.android.tools.sherlock.common.system.utils.Scheduler
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.RenderContext
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.ListeningExecutorService
import com.google.common.util.concurrent.MoreExecutors
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.application
import java.awt.image.BufferedImage
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.util.Base64
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import org.jetbrains.annotations.VisibleForTesting

/**
 * A service for accessing screenshot data from a trace.
 *
 * Screenshots are read either from PPM files in a screenshots directory next to the trace file,
 * or from `Screenshot` slices stored in the trace itself.
 */
@Service(Service.Level.PROJECT)
class ScreenshotService(
  private val executor: ListeningExecutorService = Scheduler.EXECUTOR as ListeningExecutorService
) {

  private val LOG = Logger.getInstance(ScreenshotService::class.java)

  private val screenshotPathsByTraceFile =
    ConcurrentHashMap<VirtualFile, ListenableFuture<Map<Long, VirtualFile>>>()
  private val screenshotsByTraceFile =
    ConcurrentHashMap<VirtualFile, Map<Long, ScreenshotData>>()

  fun removeFile(file: VirtualFile) {
    // Dropping both caches makes the next call rescan the directory or re-query the trace.
    screenshotPathsByTraceFile -= file
    screenshotsByTraceFile -= file
  }

  /**
   * Returns whether screenshots are present.
   *
   * Note that this may be expensive as it either queries the trace or refreshes the file system.
   */
  fun areScreenshotsPresent(
    file: VirtualFile,
    queryEngine: QueryEngine,
  ): ListenableFuture<Boolean> {
    // The flag decides whether screenshots come from the trace itself or from PPM files on disk.
    return if (FeatureFlags.screenshotsWriteToTrace) {
        areScreenshotsPresentInTrace(queryEngine)
    } else {
        isScreenshotDirectoryPresent(file)
    }
  }

  private fun areScreenshotsPresentInTrace(
    queryEngine: QueryEngine,
  ): ListenableFuture<Boolean> {
    // LIMIT 1 in the query means at most one row, so any row means present.
    return Futures.transform(
      queryEngine.query(SCREENSHOTS_PRESENT_QUERY),
      { result -> result.numRows > 0 },
      executor,
    )
  }

  /**
   * Returns whether a corresponding screenshot directory exists for the given trace to be loaded.
   *
   * This may be expensive as we need to refresh the filesystem to find out whether the folder is present.
   */
  fun isScreenshotDirectoryPresent(file: VirtualFile): ListenableFuture<Boolean> {
    return executor.submit(
      Callable {
        val parentDir = file.parent ?: return@Callable false
        // A synchronous, non-recursive refresh of the parent, so a screenshot directory created
        // after the last VFS scan can be found.
        parentDir.refresh(false, false)
        // findChild must run under a read action.
        application.runReadAction<Boolean> {
          parentDir.findChild(file.nameWithoutExtension.toScreenshotDir())?.isDirectory ?: false
        }
      }
    )
  }

  fun getOriginalScreenshotByFrame(
    file: VirtualFile,
    frameNumber: Long,
    queryEngine: QueryEngine,
  ): ListenableFuture<BufferedImage?> {
    if (FeatureFlags.screenshotsWriteToTrace) {
      // Returns the decoded image without rotation or scaling.
      return MoreFutures.transformAsync(areScreenshotsPresentInTrace(queryEngine)) { present ->
        if (present) {
          extractSingleScreenshotFromTrace(queryEngine, frameNumber)
        } else {
          Futures.immediateFuture(null)
        }
      }
    }
    return MoreFutures.transformAsync(getScreenshotFilePaths(file)) { allFiles ->
      val screenshotFile = allFiles?.get(frameNumber)
      if (screenshotFile == null) {
        // No screenshot available
        Futures.immediateFuture(null)
      } else {
        MoreFutures.transform(
          loadPpmAsImage(
            ppmFile = screenshotFile,
            targetWidth = null,
            targetHeight = null,
          )
        ) { it?.image }
      }
    }
  }

  fun listScreenshots(
    file: VirtualFile,
    width: Int,
    height: Int,
    queryEngine: QueryEngine,
  ): ListenableFuture<Map<Long, ScreenshotData>> {
    if (FeatureFlags.screenshotsWriteToTrace) {
      // A cached map keeps the size it was first scaled to; width and height are not compared on a
      // hit.
      screenshotsByTraceFile[file]?.let {
        return Futures.immediateFuture(it)
      }

      return MoreFutures.transformAsync(areScreenshotsPresentInTrace(queryEngine)) { present ->
        if (present) {
          MoreFutures.transform(extractScreenshotsFromTrace(queryEngine)) { traceImages ->
            val scaledImages = traceImages.mapValues { (_, img) ->
              val isLandscape = img.width > img.height
              // Landscape images are turned upright before scaling to the target. isLandscape
              // records the original orientation; a square image counts as portrait.
              val imageToScale = if (isLandscape) rotateImage90(img) else img
              val scaledImage = RenderContext.scaleImage(imageToScale, width, height)
              ScreenshotData(scaledImage, isLandscape)
            }
            screenshotsByTraceFile[file] = scaledImages
            scaledImages
          }
        } else {
          // An empty result is not cached, so the next call queries the trace again.
          Futures.immediateFuture(emptyMap())
        }
      }
    }
    return MoreFutures.transformAsync(getScreenshotFilePaths(file)) { allDiskFiles ->
      if (allDiskFiles == null) {
        // no screenshots
        return@transformAsync Futures.immediateFuture(emptyMap())
      }

      val allDiskFrameNumbers = allDiskFiles.keys
      // This cache is shared with getScreenshotByFrame, which adds frames as they load.
      val cachedImages = screenshotsByTraceFile[file] ?: emptyMap()

      // Determine new frames to process. If no new frames, we're done.
      val newFrameNumbers = allDiskFrameNumbers.filter { it !in cachedImages.keys }
      if (newFrameNumbers.isEmpty()) {
        return@transformAsync Futures.immediateFuture(cachedImages)
      }

      val newFramesLoadingFuture = loadFramesAsImages(file, newFrameNumbers, width, height)

      // Frames that failed to load are absent from newImages and will be retried on the next call.
      MoreFutures.transform(newFramesLoadingFuture) { newImages -> cachedImages + newImages }
    }
  }

  /**
   * Loads images for a collection of frame numbers from PPM files.
   *
   * @param file The original VirtualFile of the trace.
   * @param frameNumbers The list of frame numbers to load images for.
   * @param width The target width for the images.
   * @param height The target height for the images.
   * @return A ListenableFuture containing a map from frame number to its loaded ScreenshotData.
   *         Frames for which images could not be loaded are omitted from the map.
   */
  private fun loadFramesAsImages(
    file: VirtualFile,
    frameNumbers: Collection<Long>,
    width: Int,
    height: Int,
  ): ListenableFuture<Map<Long, ScreenshotData>> {
    if (frameNumbers.isEmpty()) {
      return Futures.immediateFuture(emptyMap())
    }

    val individualFrameFutures =
      frameNumbers.map { frameNumber ->
        // Invoke getScreenshotByFrame to retrieve the image for each frame.
        // getScreenshotByFrame is responsible for its own caching and can return null (wrapped in
        // a future) on error.
        getScreenshotByFrame(frameNumber, file, width, height)
      }

    // Use successfulAsList to group individual outcomes.
    // This returns a single future that completes when all input futures complete.
    // The list contains the ScreenshotData result for each frame, or null for those that failed to
    // load.
    val allFramesListFuture: ListenableFuture<List<ScreenshotData?>> =
      Futures.successfulAsList(individualFrameFutures)

    // Transform the list of (potentially null) results into a map of frameNumber to non-null
    // ScreenshotData.
    // The list preserves the order of futures from individualFrameFutures.
    return MoreFutures.transform(allFramesListFuture) { imageList ->
      frameNumbers
        .withIndex()
        .mapNotNull { (index, frameNumber) -> imageList[index]?.let { frameNumber to it } }
        .toMap()
    }
  }

  private fun getScreenshotByFrame(
    frameNumber: Long,
    file: VirtualFile,
    width: Int,
    height: Int,
  ): ListenableFuture<ScreenshotData?> {
    screenshotsByTraceFile[file]?.get(frameNumber)?.let {
        return Futures.immediateFuture(it)
    }

    val allFilesFuture = getScreenshotFilePaths(file)
    val imageLoadingFuture =
      MoreFutures.transformAsync(allFilesFuture) { allFiles ->
        val screenshotFile = allFiles[frameNumber]
        if (screenshotFile == null) {
          Futures.immediateFuture(null)
        } else {
          loadPpmAsImage(
            ppmFile = screenshotFile,
            targetWidth = width,
            targetHeight = height,
          )
        }
      }

    Futures.addCallback(
      imageLoadingFuture,
      object : FutureCallback<ScreenshotData?> {
        override fun onSuccess(result: ScreenshotData?) {
          // Failed or missing frames are not cached, so a later call tries them again.
          if (result != null) {
            // compute copies and replaces the map atomically, so concurrent loads for the same
            // trace do not drop each other's entries.
            screenshotsByTraceFile.compute(file) { _, currentMap ->
              val newMap = currentMap?.toMutableMap() ?: mutableMapOf()
              newMap[frameNumber] = result
              newMap
            }
          }
        }

        override fun onFailure(t: Throwable) {
          t.printStackTrace()
        }
      },
      MoreExecutors.directExecutor(),
    )

    return imageLoadingFuture
  }

  /**
   * Retrieves a map of frame numbers to their corresponding PPM files for a given trace file.
   */
  private fun getScreenshotFilePaths(file: VirtualFile): ListenableFuture<Map<Long, VirtualFile>> {
    // One listing future is kept per trace file, so the directory is scanned once. Files added
    // later are not seen until removeFile drops the entry.
    return screenshotPathsByTraceFile.getOrPut(file) {
      Scheduler.EXECUTOR.submit(
          Callable {
            application.runReadAction<Map<Long, VirtualFile>> {
              // A trace with no parent directory has no screenshots.
              val parentDir = file.parent ?: return@runReadAction emptyMap()
              val screenshotsFolderName = file.nameWithoutExtension.toScreenshotDir()
              val screenshotsDir = parentDir.findChild(screenshotsFolderName)

              screenshotsDir
                ?.children
                ?.mapNotNull { f ->
                  f.nameWithoutExtension.toLongOrNull()?.let { frameNum -> frameNum to f }
                }
                ?.toMap() ?: emptyMap()
            }
          }
        ) as ListenableFuture<Map<Long, VirtualFile>>
    }
  }

  /**
   * Loads a PPM image file into a [BufferedImage].
   *
   * This function can optionally scale the image to a target `width` and `height`.
   *
   * @param ppmFile The `VirtualFile` representing the PPM image.
   * @param targetWidth The desired width of the image. If null, the image will not be scaled.
   * @param targetHeight The desired height of the image. If null, the image will not be scaled.
   */
  private fun loadPpmAsImage(
    ppmFile: VirtualFile,
    targetWidth: Int?,
    targetHeight: Int?,
  ): ListenableFuture<ScreenshotData?> {
    return Scheduler.EXECUTOR
      .submit(
        Callable {
          application.runReadAction<ScreenshotData?> {
            try {
              // use closes the file stream even when PpmReader throws.
              val img = BufferedInputStream(ppmFile.inputStream).use { inputStream -> PpmReader.read(inputStream) }

              val isLandscape = img.width > img.height
              // If target dimensions are provided and the image's actual dimensions don't match,
              // scale it.
              if (
                targetWidth != null &&
                  targetHeight != null &&
                  (img.width != targetWidth || img.height != targetHeight)
              ) {
                // Rotation only happens when scaling does. An image already at the target size is
                // returned as is.
                val imageToScale = if (isLandscape) rotateImage90(img) else img
                var scaledImage = RenderContext.scaleImage(imageToScale, targetWidth, targetHeight)
                ScreenshotData(scaledImage, isLandscape)
              } else {
                ScreenshotData(img, isLandscape)
              }
            } catch (e: Exception) {
              // Log the error and return null.
              LOG.warn("Failed to load PPM image: ${ppmFile.path}", e)
              // A null result leaves this frame out of loadFramesAsImages' map instead of failing
              // the whole batch.
              null
            }
          }
        }
      ) as ListenableFuture<ScreenshotData?>
  }

  private fun String.toScreenshotDir(): String {
    // With the new layout the folder name is fixed and ignores the trace name. Otherwise trace
    // "run1.perfetto-trace" maps to "run1_screenshots".
    if (FeatureFlags.newDirStructureEnabled) {
      return "screenshots"
    } else {
      return "${this}_screenshots"
    }
  }

  private fun extractScreenshotsFromTrace(queryEngine: QueryEngine): ListenableFuture<Map<Long, BufferedImage>> {
    return MoreFutures.transform(queryEngine.query(SCREENSHOTS_QUERY)) { result ->
      val images = mutableMapOf<Long, BufferedImage>()
      LOG.info("ScreenshotService: Found ${result.numRows} screenshots in trace")
      for (i in 0 until result.numRows) {
        val row = result.getRow(i)
        val base64PpmStr = row.getString(SCREENSHOT_IMAGE_COLUMN_IDX)
        // The zero-based row index is the fallback number. It agrees with ROW_NUMBER() - 1 in
        // SCREENSHOT_BY_FRAME_QUERY only because SCREENSHOTS_QUERY also orders by s.ts.
        val frameNumber = if (row.isNull(FRAME_NUMBER_COLUMN_IDX)) {
          i.toLong()
        } else {
          row.getLong(FRAME_NUMBER_COLUMN_IDX)
        }

        decodeAndParsePpm(base64PpmStr, frameNumber)?.let { image ->
          images[frameNumber] = image
        }
      }
      images.toMap()
    }
  }

  private fun extractSingleScreenshotFromTrace(queryEngine: QueryEngine, frameNumber: Long): ListenableFuture<BufferedImage?> {
    // Locale.ROOT keeps %d as plain ASCII digits, so the SQL literal does not depend on the
    // default locale.
    val sql = String.format(Locale.ROOT, SCREENSHOT_BY_FRAME_QUERY, frameNumber)

    return MoreFutures.transform(queryEngine.query(sql)) { result ->
      if (result.numRows == 0) {
        null
      } else {
        val row = result.getRow(0)
        val base64PpmStr = row.getString(SCREENSHOT_IMAGE_COLUMN_IDX)
        decodeAndParsePpm(base64PpmStr, frameNumber)
      }
    }
  }

  private fun decodeAndParsePpm(base64PpmStr: String, frameNumber: Long): BufferedImage? {
    return try {
      val rawBytes = Base64.getDecoder().decode(base64PpmStr)
      ByteArrayInputStream(rawBytes).use { inputStream ->
        PpmReader.read(inputStream)
      }
    } catch (e: Exception) {
      // An undecodable row is skipped; the remaining screenshots are still returned.
      LOG.error("ScreenshotService: Failed to decode or parse screenshot for frame $frameNumber", e)
      null
    }
  }

  companion object {
    private const val SCREENSHOTS_PRESENT_QUERY =
      "SELECT 1 FROM slice JOIN args USING (arg_set_id) WHERE slice.name = 'Screenshot' AND args.key = 'screenshot.ppm_image' LIMIT 1"

    /**
     * The LEFT JOIN keeps screenshots that have no frame-number arg; their int_value comes back
     * null.
     */
    private const val SCREENSHOTS_QUERY =
      """
      SELECT
        a_img.string_value,
        a_frame.int_value
      FROM slice s
      JOIN args a_img ON s.arg_set_id = a_img.arg_set_id AND a_img.key = 'screenshot.ppm_image'
      LEFT JOIN args a_frame ON s.arg_set_id = a_frame.arg_set_id AND a_frame.key = 'debug.frame_number'
      WHERE s.name = 'Screenshot'
      ORDER BY s.ts;
    """

    /**
     * Frames without a debug.frame_number arg are numbered by zero-based position in timestamp
     * order, the same rule extractScreenshotsFromTrace applies. The third unnumbered screenshot
     * therefore matches %d = 2 in both places.
     */
    private const val SCREENSHOT_BY_FRAME_QUERY =
      """
      WITH OrderedScreenshots AS (
        SELECT
          a_img.string_value,
          COALESCE(a_frame.int_value, ROW_NUMBER() OVER (ORDER BY s.ts) - 1) AS calculated_frame_number
        FROM slice s
        JOIN args a_img ON s.arg_set_id = a_img.arg_set_id AND a_img.key = 'screenshot.ppm_image'
        LEFT JOIN args a_frame ON s.arg_set_id = a_frame.arg_set_id AND a_frame.key = 'debug.frame_number'
        WHERE s.name = 'Screenshot'
      )
      SELECT string_value FROM OrderedScreenshots WHERE calculated_frame_number = %d;
    """

    /**
     * These indexes follow the SELECT column order in the queries above.
     */
    private const val SCREENSHOT_IMAGE_COLUMN_IDX = 0
    private const val FRAME_NUMBER_COLUMN_IDX = 1
  }

  @VisibleForTesting
  internal fun rotateImage90(image: BufferedImage): BufferedImage {
    val width = image.width
    val height = image.height
    // A TYPE_CUSTOM image's type cannot be passed to the BufferedImage constructor, so ARGB is
    // used instead.
    val imageType = if (image.type == BufferedImage.TYPE_CUSTOM) BufferedImage.TYPE_INT_ARGB else image.type
    // Width and height are swapped for the rotated result.
    val rotatedImage = BufferedImage(height, width, imageType)
    val g2d = rotatedImage.createGraphics()
    try {
      // Together these turn the image clockwise: source point (x, y) lands at (height - y, x). A
      // 100x50 image becomes 50x100, with its top edge along the right side.
      g2d.translate(height.toDouble(), 0.0)
      g2d.rotate(Math.toRadians(90.0))
      g2d.drawImage(image, 0, 0, null)
    } finally {
      g2d.dispose()
    }
    return rotatedImage
  }
}
