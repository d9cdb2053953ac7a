package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.MessageFeedbackModel
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import java.io.File

internal fun handleUrlClick(
  project: Project,
  url: String,
) {
  when {
    // This prefix also matches "https". Other schemes do nothing.
    url.startsWith("http") -> BrowserUtil.browse(url)
    // A clicked file is passed as `file://<absolute path>`.
    url.startsWith("file") -> handleUrlClickForLocalFile(project, url)
  }
}

private fun handleUrlClickForLocalFile(
  project: Project,
  url: String,
) {
  val file =
    try {
      File(url.removePrefix("file://"))
    } catch (e: Exception) {
      return
    }
  // Directories, missing paths and files unknown to LocalFileSystem are ignored.
  if (file.isFile) {
    LocalFileSystem.getInstance().findFileByIoFile(file)?.let { virtualFile ->
      val descriptor = OpenFileDescriptor(project, virtualFile)
      descriptor.navigate(true)
    }
  }
}

@Composable
private fun FeedbackButtons(
  isMessageLoading: Boolean,
  feedbackModel: MessageFeedbackModel?,
  tag: LayoutTags.Timeline.Content.History.Message,
  projectProvider: ProjectProvider,
  modifier: Modifier = Modifier,
) {
  // slideInHorizontally takes pixels, so 20.dp is converted once per density. The remember key
  // rebuilds the transition when density changes.
  val slideAmount = with(LocalDensity.current) { 20.dp.roundToPx() }
  val transitionSpec: (AnimatedContentTransitionScope<Boolean>.() -> ContentTransform) =
    remember(slideAmount) {
      {
        // The buttons start slightly to the right and then slide into place.
        (fadeIn(
          animationSpec = tween(durationMillis = 200, delayMillis = 100),
          initialAlpha = 0f,
        ) + slideInHorizontally(tween(100, 100)) { slideAmount })
          .togetherWith(fadeOut(animationSpec = tween(100, 0), targetAlpha = 0f))
      }
    }
  // The target is true once loading ends. Content switches only on that change, fading and sliding
  // in after a 100 ms delay.
  AnimatedContent(
    targetState = !isMessageLoading,
    modifier = modifier,
    transitionSpec = transitionSpec,
  ) {
    Box(contentAlignment = Alignment.CenterStart) {
      if (it && feedbackModel != null) {
        // This calls the overload taking a model, tag and provider, not this function recursively.
        FeedbackButtons(feedbackModel, tag.feedbackActions, projectProvider)
      }
    }
  }
}
