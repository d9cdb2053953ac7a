package com.android.studio.ml.journeys.recorder

import com.android.adblib.ConnectedDevice
import com.android.adblib.deviceProperties
import com.android.adblib.selector
import com.android.adblib.serialNumber
import com.android.sdklib.AndroidApiLevel
import com.android.sdklib.deviceprovisioner.Resolution
import com.android.annotations.concurrency.WorkerThread
import com.android.studio.ml.journeys.recorder.dataprocessors.FrameFile
import com.android.tools.idea.logcat.service.LogcatService
import com.android.tools.idea.streaming.core.AbstractDisplayView
import com.android.tools.idea.streaming.core.StreamingConstants
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.Status
import com.android.tools.idea.studiobot.StatusRuntimeException
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.android.tools.idea.util.StudioPathManager
import com.android.utils.FileUtils
import com.google.inputrecorder.proto.MotionEventProto
import com.intellij.ide.DataManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.platform.ide.progress.withBackgroundProgress
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlin.io.path.extension
import kotlin.io.path.nameWithoutExtension
import kotlin.math.absoluteValue
import kotlin.math.min
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Maintains session state and performs start/stop operations of an Android recording session.
 *
 * Initialize, call start() for live recording, then call stop() to halt the recorder.
 */
class RecordingSession(
  private val project: Project,
  private val callback: (String)->Unit,
  private val device: ConnectedDevice,
  private val outputDir: File,
  recordInputOnRootedDevice: Boolean,
  maxVideoDurationMs: Long,
  private val relyOnInstrumentationForTermination: Boolean,
) {
  val recorder = AndroidRecorder(
    device, recordInputOnRootedDevice, false, maxVideoDurationMs, 8080,
    8080, "${DEVICE_RECORDER_VIDEO_RESOLUTION.width}x${DEVICE_RECORDER_VIDEO_RESOLUTION.height}", 100
  )
  /**
   * Loads the cursor from the classpath resources when running from sources, otherwise from the
   * installed plugin directory.
   */
  val cursor = ImageIO.read(
    if (StudioPathManager.isRunningFromSources())
      Path.of(ClassLoader.getSystemResource("images/clipart/cursor_large.png").path).toFile()
    else
      Paths.get(PathManager.getHomePath(), "plugins/gemini/resources/journeys/images/clipart/cursor_large.png").toFile()
  )
  private val gestures = mutableListOf<Gesture>()

  val rawFramesLocation = FileUtils.mkdirs(File(outputDir.path, "raw_frames"))
  /**
   * Concurrent, because frames are appended by the collector while gesture processing snapshots
   * and polls the deque.
   */
  val writtenFrames = ConcurrentLinkedDeque<FrameFile>()
  /**
   * Default capacity is rendezvous, so each send waits until the ordering loop takes the analysis.
   */
  private val orderedPrompts = Channel<Deferred<String>>()

  /**
   * Stays -1 until start() has seen the synchronization line; toHostTime() subtracts it.
   */
  var recordingDeviceStartTimeNs: Long = -1  // Device time (nanos)
  var recordingHostStartTimeNs: Long = -1  // Host time (nanos)

  /**
   * Set in start(), and both blitCursor and instrumentation processing read it; using them earlier
   * throws.
   */
  private lateinit var resolution: Resolution

  internal suspend fun analyze(
    systemPrompt: String,
    slowVideo: File?,
    startImage: File? = null,
    endImage: File? = null,
    allFrames: List<File>? = null,
    userPrompt: String? = null,
    config: GenerationConfig = GenerationConfig(),
  ): String? {
    // Callers must pass a video or at least one still frame. When both are given, the frames win
    // and the video is not sent.
    if (slowVideo == null && allFrames.isNullOrEmpty())
      throw RuntimeException("Need at least video or still frames for analysis")

    val promptBuilder = PromptBuilderImpl(project)
    promptBuilder.systemMessage {
      text(systemPrompt, emptyList())
    }
    promptBuilder.userMessage {
      if (startImage != null) {
        blob(startImage.readBytes(), MimeType.PNG, emptyList(), emptyMap())
        text("This first image is a screenshot right at the beginning of the user interaction.", emptyList())
      }
      if (endImage != null) {
        blob(endImage.readBytes(), MimeType.PNG, emptyList(), emptyMap())
        text("This second image is a screenshot right at the end of the user interaction.", emptyList())
      }
      if (!allFrames.isNullOrEmpty()) {
        text("The following are the timestamps and frame contents in lue of the video of the user interaction.", emptyList())
        allFrames.forEachIndexed { i, frame ->
          // Present each frame along with its timestamp.
          val srt = String.format(Locale.US, "%02d:%02d:%02d", i / 3600, i / 60 % 60, i % 60)
          text(srt, emptyList())
          blob(frame.readBytes(), MimeType.JPEG, emptyList(), emptyMap())
        }
      }
      else {
        // Not null here, because the check at the top rejects a call with neither a video nor
        // frames.
        blob(slowVideo!!.readBytes(), MimeType.MP4, emptyList(), emptyMap())
        text("This is the video of the user interaction.", emptyList())
      }
      if (userPrompt != null) {
        text(userPrompt, emptyList())
      }
    }
    // Prompts that use files as context require context sharing to be enabled.
    val prompt: Prompt = promptBuilder.build()
    // A prompt counts as using files if any chunk lists files or a context message carries a file
    // the user did not attach.
    val requestContainsFiles = prompt.messages
      .any { message -> message.chunks.any { it.filesUsed.isNotEmpty() } ||
                       (message is Prompt.ContextMessage && message.files.any { !it.attachedByUser })
      }
    if (requestContainsFiles && !ContextSharingSettingsProvider.isContextSharingAllowed(project)) {
      throw IllegalStateException("User has not enabled context sharing." +
                                  " This setting must be checked before building a prompt that used any files as context.")
    }
    // Output without a user_action block, or an INVALID_ARGUMENT status, uses up one of the
    // ANALYSIS_RETRIES attempts. Any other status gives null at once, and other exceptions reach
    // the caller.
    for (retries in 0..<ANALYSIS_RETRIES) {
      val generatedText = StringBuilder()
      try {
        StudioBot.getInstance().model(project).generateContent(prompt, config).collect { generatedText.append(it) }
        val output = generatedText.toString()
        debugPrint(if (!allFrames.isNullOrEmpty()) "still frames" else slowVideo!!.path, output)
        // The whole output must match, with the action on its own line between the tags. If there
        // are several blocks, the greedy leading pattern takes the last opening tag.
        val groups = Regex(".*<user_action>\n(?<userAction>.*)\n</user_action>.*", RegexOption.DOT_MATCHES_ALL)
          .matchEntire(output)?.groups
        val userAction = groups?.get("userAction")?.value
        if (userAction == null) {
          Logger.getInstance(RecordingSession::class.java).info(
            "Could not parse user action. Retrying ${retries + 1}/$ANALYSIS_RETRIES.")
          Logger.getInstance(RecordingSession::class.java).info(output)
          continue
        }
        return userAction
      } catch (ex: StatusRuntimeException) {
        when (ex.status) {
          Status.INVALID_ARGUMENT -> {
            Logger.getInstance(RecordingSession::class.java).info("Retrying analysis..." +
                                                                  "${retries + 1}/$ANALYSIS_RETRIES retries.",
                                                                  ex)
          }
          else -> {
            Logger.getInstance(RecordingSession::class.java).warn(ex)
            return null
          }
        }
      }
    }
    return null
  }

  fun debugPrint(titleDetails: String, contents: String) {
    if (DEBUG_PRINT) {
      println("------------------------- $titleDetails -------------------------")
      println(contents)
    }
  }

  internal suspend fun start(onStarted: ()->Unit) {
    val displayView = getAbstractDisplayView()
    if (displayView == null) {
      RecorderService.notify(project, "Device not found or not started.", NotificationType.WARNING)
      return
    }
    displayView.showLongRunningOperationIndicator("Starting Journeys with Gemini Recording")

    // The recorder needs adbd running as root.
    withBackgroundProgress(project, "Starting Journeys with Gemini Recording") {
      try {
        resolution = Resolution.readFromDevice(device)
                     ?: throw RuntimeException("Could not determine resolution of target device.")
        // Only three status texts are expected. The production-build text aborts, the restart text
        // only informs, and the already-root text passes silently. Any other text aborts.
        val output = device.session.deviceServices.root(device.selector).status
        if (output == "adbd cannot run as root in production builds") {
          RecorderService.notify(project, "Journeys Recording can only run on a rootable device.", NotificationType.ERROR)
          throw RuntimeException("adbd cannot run as root in production builds.")
        }
        else if (output == "restarting adbd as root") {
          RecorderService.notify(project, "Restarted adb as root.", NotificationType.INFORMATION)
        }
        else if (output != "adbd is already running as root") {
          RecorderService.notify(project, "Unknown error restarting adb as root.", NotificationType.ERROR)
          throw RuntimeException("Unknown error restarting adb as root.")
        }
        // Waits for the recorder to start and for its synchronization line before returning.
        coroutineScope {
          recorder.start()
          recordingDeviceStartTimeNs = waitForSynchronizationLog()
        }
        // Taken right after the device timestamp is read, so the two start times form the clock
        // pair.
        recordingHostStartTimeNs = System.nanoTime()  // Sync clocks.
      }
      catch (t: Throwable) {
        // Undo the starting indicator on any failure. Cancellation is rethrown without a
        // notification.
        displayView.hideLongRunningOperationIndicator()
        if (t !is CancellationException)
          RecorderService.notify(project, "Could not start Journeys on-device recorder.", NotificationType.WARNING)
        throw t
      }
    }

    // Launch the pipeline.
    coroutineScope {
      try {
        launch {
          for (frame in recorder.framesChannel) {
            writtenFrames.add(frame)
          }
        }
        launch {
          for (gesture in recorder.gestureChannel) {
            gestures.add(gesture)
            // The analyses are queued in gesture order. The consumer awaits them in that same
            // order, so callbacks keep recording order even when one analysis finishes before an
            // earlier one.
            orderedPrompts.send(async {
              displayView.showLongRunningOperationIndicator("Analyzing Journey")
              try {
                // A failed analysis becomes an empty string, which the consumer drops.
                processGestureOnRunningDevicesVideo(gesture) ?: ""
              }
              finally {
                displayView.hideLongRunningOperationIndicator()
              }
            })
            // Spaces out the start of analysis requests by at least one second.
            delay(DELAY_BETWEEN_GEMINI_REQUESTS)
          }
          orderedPrompts.close()
        }
        launch {
          // Hand the analyzed gestures over in the order they were recorded.
          for (journeyPrompt in orderedPrompts) {
            val result = journeyPrompt.await()
            if (result.isNotEmpty()) {
              callback(result)
            }
            delay(DELAY_BETWEEN_ADDING_JOURNEY)
          }
        }
        if (relyOnInstrumentationForTermination) {
          launch { listenForInstrumentationEvents() }
        }

        // The try body only launches the loops. The catch therefore sees launch errors, not
        // failures inside the loops, and the finally clears the indicator right after onStarted().
        // coroutineScope then suspends start() until every loop ends.
        onStarted()
      } catch (t: Throwable) {
        if (t !is CancellationException)
          RecorderService.notify(project, "Could not start Journeys IO processors.", NotificationType.WARNING)
        throw t
      }
      finally {
        displayView.hideLongRunningOperationIndicator()
      }
    }
  }

  internal suspend fun stop() {
    recorder.stop()
  }

  /**
   * Waits for the synchronization log line of the device and returns its timestamp.
   */
  private suspend fun waitForSynchronizationLog(): Long {
    val regex = """^synchronization timestamp: (?<timestamp>\d+)$""".toRegex()
    // newMessagesOnly keeps older synchronization lines from earlier runs from matching. first()
    // stops reading at the first match.
    return LogcatService.getInstance(project)
      .readLogcat(device.serialNumber, AndroidApiLevel(device.deviceProperties().api()), newMessagesOnly = true)
      .flatMapConcat { it.asFlow() }
      .map { regex.matchEntire(it.message)?.groups?.get("timestamp")?.value }
      .filterNotNull()
      .first()
      .toLong()
  }

  /**
   * Watches the device log for the line reporting that the instrumented test recording has completed.
   */
  private suspend fun listenForInstrumentationEvents() {
    // The message must be exactly this two-line text, ending in a path to an .mp4 file.
    val regex = Regex("^Test recording complete. It can be pulled with the following command:\nadb pull (?<remoteLocation>.*\\.mp4)\$")
    LogcatService.getInstance(project)
      .readLogcat(device.serialNumber, AndroidApiLevel(device.deviceProperties().api()), newMessagesOnly = true)
      .collect { messages ->
        if (messages.any { regex.matchEntire(it.message) != null }) {
          // Every log batch that holds a matching message calls stop() again.
          stop()
        }
      }
  }

  /**
   * Process a given gesture on the given recording frames.
   */
  private fun processGestureOnStillFrames(
    gesture: Gesture,
    frameFiles: ConcurrentLinkedDeque<FrameFile>
  ): Pair<FrameFile?, List<FrameFile>> {
    // Assumption: `FrameFile.time` and the host time of the motion events share the same timebase.
    val selectedFramesBeforeAfterGesture = mutableListOf<FrameFile>()

    // Include frames from shortly before the start of the gesture.
    val gestureStartNs = gesture.motionEvents.first().toHostTime()
    // With the gesture starting at 1_000_000_000 ns, the preroll window starts at 950_000_000 ns.
    val firstIndexTimestamp = gestureStartNs - PREROLL_BUFFER_MS.milliseconds.inWholeNanoseconds

    // Work on a snapshot, as frames keep being written.
    val frameFilesSnapshotList = frameFiles.toList()
    // Relies on the snapshot being in time order, as frames are added.
    var firstIndex = frameFilesSnapshotList.indexOfFirst { frame ->
      frame.time > firstIndexTimestamp
    }
    // No frame lies after the preroll start, so there is nothing to show for this gesture.
    if (firstIndex == -1) {
      RecorderService.notify(project, "There weren't enough frames in the recording to process.", NotificationType.WARNING)
      return Pair(null, emptyList())
    }

    // Walk back 1 index.
    firstIndex = (firstIndex - 1).coerceAtLeast(0)

    // After this loop, firstIndex points at the first frame at or after the gesture start.
    for (frame in frameFilesSnapshotList.subList(firstIndex)) {
      // Skip frames before the preroll window.
      if (frame.time < firstIndexTimestamp) {
        ++firstIndex
        continue
      }

      // The gesture has started.
      if (frame.time >= gestureStartNs) break

      // Still within the preroll window, add the raw frame.
      selectedFramesBeforeAfterGesture.add(frame)
      ++firstIndex
    }

    // Key frame: the frame closest to the last motion event, with the cursor drawn on it.
    val secondToLastTimestamp = gesture.motionEvents.last().toHostTime()
    var secondToLastFrame: FrameFile? = null
    // A key frame exists only when some frame lies after the last motion event. It is the nearer
    // of that frame and the one before it. Taking the later frame advances firstIndex so the loop
    // below does not draw on it a second time.
    if (frameFilesSnapshotList[firstIndex].time > secondToLastTimestamp) {
      val secondToLastFrameFile = if (firstIndex == 0 || frameFilesSnapshotList[firstIndex].time - secondToLastTimestamp < (frameFilesSnapshotList[firstIndex - 1].time - secondToLastTimestamp).absoluteValue) {
        // There is no frame before this one, or this frame is closer than the frame before.
        firstIndex++
        frameFilesSnapshotList[firstIndex - 1]
      }
      else {
        frameFilesSnapshotList[firstIndex - 1]
      }

      // Draw cursor on frame.
      val motionEventProto = gesture.motionEvents.last()
      // The cursor uses the first pointer's coordinates of the motion event.
      val secondToLastFile = motionEventProto.let { blitCursor(secondToLastFrameFile.file.get(), cursor, it.x.first().toInt(), it.y.first().toInt()) }

      secondToLastFrame = FrameFile(secondToLastFrameFile.time, CompletableFuture.completedFuture(secondToLastFile))
      selectedFramesBeforeAfterGesture.add(secondToLastFrame)
    }

    // Insert the cursor into all frames during the gesture, at the closest motion event.
    var motionVideoIndex = 0 // Assumption: the motion events are time-sorted
    for (frameFile in frameFilesSnapshotList.subList(firstIndex)) {
      val frameTime = frameFile.time
      val framePosition = frameTime
      if (frameTime <= secondToLastTimestamp) {
        if (motionVideoIndex >= gesture.motionEvents.size) {
          throw IndexOutOfBoundsException("Offset is greater than the size of the list.")
        }

        val nextMotionVideoIndex = gesture.motionEvents.subList(motionVideoIndex)
          .indexOfFirst { it.toHostTime() > frameTime }
          .let { when(it) { -1 -> -1; else -> (it + motionVideoIndex) } }

        if (motionVideoIndex < 0 || motionVideoIndex >= gesture.motionEvents.size) {
          throw IndexOutOfBoundsException("Offset is out of bounds.")
        }
        if (nextMotionVideoIndex + 1 <= motionVideoIndex) throw IndexOutOfBoundsException("end should be greater than offset")

        val startIndex = motionVideoIndex
        val endIndex = min(nextMotionVideoIndex + 1, gesture.motionEvents.size)

        motionVideoIndex = (startIndex until endIndex)
          .map { it to (gesture.motionEvents[it].toHostTime() - framePosition).absoluteValue }
          .minBy { it.second }.first
        val motionEvent = gesture.motionEvents[motionVideoIndex]

        val file = CompletableFuture.completedFuture(blitCursor(frameFile.file.get(), cursor, motionEvent.x.first().toInt(), motionEvent.y.first().toInt()))
        selectedFramesBeforeAfterGesture.add(FrameFile(framePosition, file))
      }
      else {
          // After the gesture, keep raw frames within the postroll window.
          if (frameTime > secondToLastTimestamp + POSTROLL_BUFFER_MS.milliseconds.inWholeNanoseconds)
            break
          selectedFramesBeforeAfterGesture.add(frameFile)
      }
    }
    // The first element is null when no frame lies after the last motion event.
    return Pair(secondToLastFrame, selectedFramesBeforeAfterGesture)
  }

  /**
   * Insert a cursor with the top-left corner at coordinates (x, y).
   * Input is in the native resolution of the device.
   */
  private fun blitCursor(sourceFile: File, cursorImage: BufferedImage, x: Int, y: Int): File {
    val src = ImageIO.read(sourceFile)

    // Create a blank image for drawing
    val dest = BufferedImage(src.width, src.height, BufferedImage.TYPE_3BYTE_BGR)
    val destGraphics = dest.createGraphics()

    // Back into terms of the target resolution
    val targetX = ((x * 1.0 / resolution.width) * dest.width).toInt()
    val targetY = ((y * 1.0 / resolution.height) * dest.height).toInt()

    // Draw to image
    destGraphics.drawImage(src, 0, 0, null)
    destGraphics.drawImage(cursorImage, targetX, targetY, null)
    destGraphics.dispose()
    // Writes next to the source with a .jpg extension, so a .jpg source is overwritten.
    val destFile = File(sourceFile.parent, sourceFile.nameWithoutExtension + ".jpg")
    // When ImageIO.write returns false, nothing is written, yet the path is still returned.
    if (!ImageIO.write(dest, "jpg", destFile)) {
      Logger.getInstance(RecordingSession::class.java).warn("Could not write image to file.")
    }
    return destFile
  }

  /**
   * Process a given gesture from running devices' video.
   */
  private suspend fun processGestureOnRunningDevicesVideo(gesture: Gesture): String? {
    return withBackgroundProgress(project, "Processing Journey user interaction") {
      // peekLast reads the newest frame without removing it from the shared deque and blocks until
      // its file has been written.
      delay(1000)  // Wait before collecting the frames.
      writtenFrames.peekLast()?.file?.get()
      val selectedFramesBeforeAfterGesture: Pair<FrameFile?, List<FrameFile>> =
          processGestureOnStillFrames(gesture, writtenFrames)

      val allFrames: List<File> = tryGettingAllFramesIn4194304BytesAndLimitedImages(
        selectedFramesBeforeAfterGesture.first, selectedFramesBeforeAfterGesture.second)
      val journeyPrompt: String?
      try {
        journeyPrompt = analyze(
          systemPrompt = cursorSystemPrompt,
          slowVideo = null,
          allFrames = allFrames,
          userPrompt = "The OS-detected user gesture is: ${gesture.videoChunk.gesture_name}.")

        if (journeyPrompt == null) {
          RecorderService.notify(project, "Could not analyze user action.", NotificationType.WARNING)
          return@withBackgroundProgress null
        }
      }
      catch (t: Throwable) {
        if (t is CancellationException) throw t
        RecorderService.notify(project, "Error analyze user action.", NotificationType.WARNING)
        Logger.getInstance(RecordingSession::class.java).warn(t)
        return@withBackgroundProgress null
      }
      journeyPrompt
    }
  }

  /**
   * Process a given gesture from instrumentation recording video if available.
   */
  private suspend fun processGestureOnInstrumentationVideo(
    gesture: Gesture,
    video: File,
    videoTimestamps: Pair<Long, Long>,
  ): String? {
    val startTime = videoTimestamps.first.milliseconds
    val endTime = videoTimestamps.second.milliseconds
    // Slice the video of the gesture out of the full video.
    val videoFile = Path.of(outputDir.path, gesture.videoChunk.filename)
    val slicedVideoPath = Path.of(videoFile.parent.toString(),
                                  videoFile.nameWithoutExtension + '_' + gesture.id + '.' + videoFile.extension)
    // The clip origin is the first touch minus the preroll and the input delay. A first touch at
    // 10_000 ms gives 9_910 ms.
    val firstTouchTimestampMs = TimeUnit.NANOSECONDS.toMillis(gesture.motionEvents.first().eventTimeNanos)
    val relativeMotionEvents = quantizeGesturesToClipTimeCoordinates(gesture.motionEvents,
                                                                     firstTouchTimestampMs - PREROLL_BUFFER_MS - INPUT_DELAY)

    val slicedVideo = VideoProcessor.sliceVideo(video, slicedVideoPath, startTime, endTime) ?: return null
    val cursorImageFile = Path.of(ClassLoader.getSystemResource("images/clipart/cursor_large.png").path).toFile()

    // Now draw the cursor onto the video.
    val updatedCursorFile = VideoProcessor.insertCursor(
      slicedVideo, cursorImageFile, Path.of(slicedVideo.parent), resolution,
      DEVICE_RECORDER_VIDEO_RESOLUTION, relativeMotionEvents) ?: return null

    val sizeLimitedVideo = VideoProcessor.slowDownVideo(updatedCursorFile, Path.of(updatedCursorFile.parent)) ?: return null

    // With INSERT_BEFORE_AFTER_IMAGES false, both images are null and analyze() skips them.
    val beforeImage: File? = Path.of(videoFile.parent.toString(),
        videoFile.nameWithoutExtension + "_" + gesture.id + "_before.png").let { if (INSERT_BEFORE_AFTER_IMAGES) it.toFile() else null }
    val afterImage: File? = Path.of(videoFile.parent.toString(),
        videoFile.nameWithoutExtension + "_" + gesture.id + "_after.png").let { if (INSERT_BEFORE_AFTER_IMAGES) it.toFile() else null }

    val allFrames = tryGettingAllFramesIn4194304BytesAndLimitedImages(sizeLimitedVideo, Path.of(videoFile.parent.toString(),
        videoFile.nameWithoutExtension + "_" + gesture.id + "_stills"))
    return analyze(
      cursorSystemPrompt,
      slowVideo = sizeLimitedVideo,
      startImage = beforeImage,
      endImage = afterImage,
      allFrames = allFrames,
      userPrompt = "The OS-detected user gesture is: ${gesture.videoChunk.gesture_name}.")
  }

  /**
   * Returns as much of the gesture interaction frames as possible for this request because frames
   * have to fit under the frame count limit and all files must fit below the request size limit.
   */
  @WorkerThread
  private fun tryGettingAllFramesIn4194304BytesAndLimitedImages(
    videoInput: File,
    output: Path,
  ): List<File> {
    val totalVideoLength = VideoProcessor.getVideoLength(videoInput).toInt()
    // A rounded-up step keeps at most MAX_STILL_FRAMES frames. A length of 200 gives a step of 3.
    val superSampleFactor = ((totalVideoLength - 1) / MAX_STILL_FRAMES) + 1
    var resizeFactor = 1.0
    while(true) {
      val allFrames = VideoProcessor.getAllFrames(videoInput, output,
                                                  1.0 / superSampleFactor,
                                                  resizeFactor)
      if (getTotalFilesSize(allFrames) <= MAX_LLM_PAYLOAD_SIZE) {
        return allFrames
      }
      // Too large: halve the image size and try again.
      resizeFactor *= 0.5
      for (file in allFrames)
        file.delete()
      LocalFileSystem.getInstance().refresh(false)
    }
  }

  /**
   * Returns as much of the gesture interaction frames as possible for this request because frames
   * have to fit under the frame count limit and all files must fit below the request size limit.
   */
  @WorkerThread
  private fun tryGettingAllFramesIn4194304BytesAndLimitedImages(
    keyFrame: FrameFile?,
    gestureFrames: List<FrameFile>,
  ): List<File> {
    // Keep every n-th frame and the key frame.
    val filteredGestureFrames =
      if (gestureFrames.size > MAX_STILL_FRAMES) {
        // A rounded-up step. 160 frames give a step of 3, which keeps indices 0, 3, …, 159 (54
        // frames) plus the key frame.
        val superSampleFactor = (gestureFrames.size + MAX_STILL_FRAMES - 1) / MAX_STILL_FRAMES
        gestureFrames.filterIndexed { i, gestureFrame ->
          i % superSampleFactor == 0 || gestureFrame == keyFrame
        }
      }
      else gestureFrames

    // While the payload is too large, scale the images down further.
    var resizeFactor = 1
    var framesToSend = filteredGestureFrames
    while(true) {
      if (getTotalFilesSize(framesToSend) { it.file.get() } > MAX_LLM_PAYLOAD_SIZE) {
        // If this isn't the first iteration, delete the scaled frames of the previous iteration.
        if (resizeFactor > 1) {
          for (frame in framesToSend)
            frame.file.get().delete()
        }
        resizeFactor += 1
        LocalFileSystem.getInstance().refresh(false)
        framesToSend = filteredGestureFrames.map {
          val sourceFile = it.file.get()
          val src = ImageIO.read(sourceFile)

          // Create a blank image for drawing.
          val dest = BufferedImage(src.width / resizeFactor, src.height / resizeFactor, BufferedImage.TYPE_3BYTE_BGR)
          val destGraphics = dest.createGraphics()
          destGraphics.drawImage(src, 0, 0, dest.width, dest.height, null)

          destGraphics.dispose()
          // The factor in the name gives each round its own files.
          val destFile = File(sourceFile.parent, sourceFile.nameWithoutExtension + "_scaled" + resizeFactor + ".jpg")
          if (!ImageIO.write(dest, "jpg", destFile)) {
            Logger.getInstance(RecordingSession::class.java).warn("Could not write condensed image to file.")
          }
          FrameFile(it.time, CompletableFuture.completedFuture(destFile))
        }
      }
      else break
    }

    return framesToSend.map { f -> f.file.get() }
  }

  /**
   * Uses the IfCreated lookups so this never creates the tool window or its content. It returns
   * null if either doesn't exist yet or no content shows this device's serial.
   */
  private fun getAbstractDisplayView(): AbstractDisplayView? {
    // Only look at the Running Devices tool window if it has already been created.
    val contents = project.getServiceIfCreated(ToolWindowManager::class.java)?.getToolWindow("Running Devices")
      ?.contentManagerIfCreated?.contentsRecursively ?: return null
    return contents.mapNotNull { it.component as? UiDataProvider }
      .map { DataManager.getInstance().customizeDataContext(DataContext.EMPTY_CONTEXT, it) }
      .firstOrNull { StreamingConstants.DEVICE_ID_KEY.getData(it)?.serialNumber == device.serialNumber }
      ?.let { StreamingConstants.DISPLAY_VIEW_KEY.getData(it) }
  }

  /**
   * Converts the device event time of a motion event into host time.
   */
  private fun MotionEventProto.toHostTime(): Long {
    // With the device start at 5_000_000_000 ns and an event at 5_500_000_000 ns, the result is
    // 500_000_000 − 120_000_000 = 380_000_000 ns.
    return (this.eventTimeNanos - recordingDeviceStartTimeNs + INPUT_DELAY_FUDGE_FACTOR_NS)
  }

  private fun getTotalFilesSize(files: List<File>): Long {
    return files.sumOf { it.length() }
  }

  private fun <T> getTotalFilesSize(files: List<T>, selector: (T) -> File): Long {
    return files.sumOf { selector(it).length() }
  }

  companion object {
    internal val OPTIMIZATION_FRAME_TIME_NS = TimeUnit.MILLISECONDS.toNanos(20)

    private val DEVICE_RECORDER_VIDEO_RESOLUTION = Resolution(1080, 1920)
    private const val PREROLL_BUFFER_MS = 50L  // How much before the gesture start to include frames.
    private const val FRAME_TIME_MS = 50L
    private const val POSTROLL_BUFFER_MS = 1000L  // How much after the gesture end to include frames.
    private const val INPUT_DELAY = 40L
    private const val ENABLE_SHOW_TOUCHES = false
    private const val INSERT_BEFORE_AFTER_IMAGES = false
    private const val PARALLEL_GESTURE_PROCESSING = false
    private const val USE_STILL_FRAMES = true
    private const val MAX_STILL_FRAMES = 75
    private const val ANALYSIS_RETRIES = 5
    private const val USE_RUNNING_DEVICES_VIDEO = true
    private const val USE_RUNNING_DEVICES_INPUT = false
    // Offset applied to device event times to line them up with host frame times.
    private val INPUT_DELAY_FUDGE_FACTOR_NS = (-120).milliseconds.toLong(DurationUnit.NANOSECONDS)
    /**
     * In bytes, kept below the 4194304 bytes (4 MiB) named in the frame helpers.
     */
    private const val MAX_LLM_PAYLOAD_SIZE = 4_000_000
    private val DELAY_BETWEEN_GEMINI_REQUESTS = 1.toDuration(DurationUnit.SECONDS)
    private val DELAY_BETWEEN_ADDING_JOURNEY = 200.toDuration(DurationUnit.MILLISECONDS)

    const val DEBUG_PRINT = false
  }
}
