package com.android.tools.idea.play.findings.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.BinaryLightVirtualFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip
import java.util.concurrent.CancellationException

private val LOG = Logger.getInstance(PreviewState::class.java)

/** Key used to find an already-opened virtual file for the same image URL. */
private val IMAGE_URL_KEY: Key<String> = Key.create("play.findings.image.url")

/**
 * Displays an image preview for the given [imageUrl]. Loads the image bytes, decodes them into an
 * [ImageBitmap] on a background coroutine, and renders the result with Compose's `Image`. Clicking
 * the preview opens the image in a read-only editor tab.
 */
@Composable
fun ImagePreview(imageUrl: String, fileName: String, project: Project, modifier: Modifier = Modifier) {
  // Keyed on imageUrl, so a new URL resets to Loading instead of briefly showing the previous
  // image.
  val state = remember(imageUrl) { mutableStateOf<PreviewState>(PreviewState.Loading) }
  LaunchedEffect(imageUrl) {
    try {
      val bytes = FindingsAssetLoader.getInstance(project).load(imageUrl)
      val bitmap =
        withContext(Dispatchers.Default) {
          org.jetbrains.skia.Image.makeFromEncoded(bytes).toComposeImageBitmap()
        }
      // The encoded bytes are kept alongside the bitmap so a click opens the same data without
      // loading it again.
      state.value = PreviewState.Loaded(bytes, bitmap)
    } catch (e: CancellationException) {
      // Rethrowing keeps cancellation from being logged and shown as an error. The effect is
      // cancelled when imageUrl changes or the preview leaves composition.
      throw e
    } catch (e: Exception) {
      LOG.warn("Failed to load image preview from $imageUrl", e)
      // Any failure, in either loading or decoding, ends in Error, and the effect does not retry.
      state.value = PreviewState.Error
    }
  }
  Box(modifier = modifier.testTag("image_panel"), contentAlignment = Alignment.TopStart) {
    when (val currentState = state.value) {
      PreviewState.Loading ->
        Text(
          text = "Loading preview...",
          modifier = Modifier.testTag("image_status"),
          color = JewelTheme.globalColors.text.info,
        )
      is PreviewState.Loaded ->
        Tooltip(tooltip = {}) {
          Image(
            bitmap = currentState.bitmap,
            contentDescription = "Image preview",
            modifier =
              Modifier.sizeIn(maxWidth = 300.dp, maxHeight = 500.dp)
                .border(1.dp, JewelTheme.globalColors.borders.normal)
                .pointerHoverIcon(PointerIcon.Hand)
                .focusProperties { canFocus = false }
                .clickable { openImageInEditor(project, imageUrl, fileName, currentState.bytes) }
                .testTag("image_preview"),
            contentScale = ContentScale.Fit,
          )
        }
      PreviewState.Error ->
        Text(
          text = "Unable to load preview.",
          modifier = Modifier.testTag("image_status"),
          color = JewelTheme.globalColors.text.info,
        )
    }
  }
}

/**
 * Opens the image as a read-only file in the editor. Reuses an already-open editor tab for the same
 * image URL if present, so repeated clicks bring the existing tab forward instead of opening
 * duplicates.
 */
fun openImageInEditor(project: Project, imageUrl: String, fileName: String, imageBytes: ByteArray) {
  val editorManager = FileEditorManager.getInstance(project)
  // Tabs are matched by the URL stored in user data rather than by file identity, because each
  // click that opens a tab creates a new file. The first match wins.
  val existing = editorManager.openFiles.firstOrNull { it.getUserData(IMAGE_URL_KEY) == imageUrl }
  val file: VirtualFile =
    existing
      ?: BinaryLightVirtualFile(fileName, imageBytes).apply {
        // The editor tab opens read-only.
        isWritable = false
        putUserData(IMAGE_URL_KEY, imageUrl)
      }
  editorManager.openFile(file, /* focusEditor= */ true)
}
