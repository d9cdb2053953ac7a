/*
 * Renders one agent single-file edit tool call in the chat timeline, driven by the handler's state
 * flow. The outer composable creates a controller and hands it to the testable overload. That
 * overload collects handler state and draws the header through ToolCall. Below the header it shows
 * either a final status line or the approval controls while a choice is pending. ToolCall maps
 * each handler state to a title row or to DiffComputed, an outlined card with a file link, diff
 * counts and a scrollable Markdown view of the diff or the new file's text. By default, user
 * choices flow back through the controller's reporting and approval methods.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidthIn
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.KnownIcon
import com.android.studio.ml.bot.ui.compose.components.agent.ToolAcceptButtons
import com.android.studio.ml.bot.ui.compose.components.agent.ToolIconAndTitle
import com.android.studio.ml.bot.ui.compose.modifiers.verticalScrollScrim
import com.android.tools.adtui.compose.markdownFactory
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.fromExtension
import com.android.tools.idea.studiobot.mimetype.markdownLanguageName
import com.android.tools.idea.studiobot.util.Diffs
import com.google.aiplugin.agents.permissions.PermissionDecision
import com.google.aiplugin.agents.tools.ToolFileInfo
import com.google.aiplugin.agents.tools.UserApprovalProvider
import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus
import com.google.aiplugin.agents.tools.write.SingleFileEditHandler
import com.google.aiplugin.agents.tools.write.SingleFileEditHandlerState
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

import java.io.File

import org.jetbrains.annotations.VisibleForTesting
import org.jetbrains.jewel.bridge.medium
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.MarkdownBlock
import org.jetbrains.jewel.markdown.Markdown
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconActionButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.component.Typography
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * Production entry point. Because remember has no keys, the controller is built once while this
 * call stays in composition. Later changes to toolHandler, toolCallId or metadata do not replace
 * it.
 */
@Composable
internal fun SingleFileEditToolCall(
  toolHandler: SingleFileEditHandler,
  toolCallId: String,
  metadata: SmlMetadata,
  chunkTag: LayoutTags.Timeline.Content.History.Message.ChunkWithIndex,
  studioBotFlags: StudioBotFlags,
  modifier: Modifier = Modifier,
) {
  // This scope belongs to the composition, so coroutines launched in it through the controller are
  // cancelled when this call leaves composition.
  val coroutineScope = rememberCoroutineScope()
  val controller = remember {
    SingleFileEditToolController(toolHandler, toolCallId, metadata, coroutineScope)
  }

  SingleFileEditToolCall(controller, chunkTag, studioBotFlags, modifier)
}

/**
 * Testable overload. Every callback defaults to a controller method, so tests can pass their own
 * lambdas to observe clicks. The accept and reject defaults first report the choice and then tell
 * the approval controller, in that order.
 */
@VisibleForTesting
@Composable
internal fun SingleFileEditToolCall(
  controller: SingleFileEditToolController,
  chunkTag: LayoutTags.Timeline.Content.History.Message.ChunkWithIndex,
  studioBotFlags: StudioBotFlags,
  modifier: Modifier = Modifier,
  toolCallModifier: Modifier = Modifier,
  openInDiffView: (Project, VirtualFile, String, String) -> Unit = { project, file, oldText, newText
    ->
    controller.openInDiffView(project, file, oldText, newText)
  },
  onManualAccept: () -> Unit = {
    controller.reportManuallyAccepted()
    controller.approvalController.onManualApproval()
  },
  onRejection: () -> Unit = {
    controller.reportRejected()
    controller.approvalController.onRejection()
  },
  onEnableAutoAccept: () -> Unit = { controller.approvalController.onEnableAutoApprove() },
  onClickFilePath: (Project, VirtualFile, Int, Int) -> Unit = { project, file, line, column ->
    controller.onFilePathClicked(project, file, line, column)
  },
) {
  // Each new handler state emission recomposes this function, so the header, status line and
  // buttons always reflect the latest state.
  val handlerState by controller.editFileHandler.state.collectAsState()

  Column(
    modifier,
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    val toolCallTag = LayoutTags.Timeline.Content.History.Message.ChunkWithIndex.ToolCall(chunkTag)

    ToolCall(
      toolCallTag,
      handlerState,
      onFilePathClick = onClickFilePath,
      onOpenInDiffViewClick = openInDiffView,
      modifier = toolCallModifier,
    )

    // Copying the delegated property into a local val lets the is-check below smart-cast to
    // DiffComputed.
    val state = handlerState
    if (state is SingleFileEditHandlerState.DiffComputed) {
      when (val status = state.approvalStatus) {
        is ApprovalStatus.Decision -> {
          // With the changes drawer enabled, only rejections get a status message here.
          val hideStatusMessage =
            status != ApprovalStatus.Rejected && studioBotFlags.isAgentChangesDrawerEnabled()
          if (!hideStatusMessage) {
            Spacer(Modifier.height(8.dp))
            StatusMessage(status)
          }
        }
        // Deferred: the edit waits for the user's choice without permission questions.
        is ApprovalStatus.AskForPermission, ApprovalStatus.Deferred -> {
          Spacer(Modifier.height(8.dp))
          // The permission panel is used only when the permission model is on and the status is
          // AskForPermission. A Deferred status, or any status with the flag off, falls through to
          // the plain accept and reject buttons.
          if (StudioBotFlags.getInstance().isPermissionModelEnabled && status is ApprovalStatus.AskForPermission) {
            val missingPermissions = status.missingPermissions
            // LaunchedEffect is keyed on status, so the automatic accept runs once for this status
            // value rather than on every recomposition.
            if (missingPermissions == null) {
              // If there are no missing permissions, approve immediately
              LaunchedEffect(status) { onManualAccept.invoke() }
            } else {
              Spacer(Modifier.height(15.dp))
              // Only APPROVED and DENIED trigger a callback. Any other decision leaves the edit
              // pending.
              PermissionApprovalPanel(status, onChoice = { decision ->
                when (decision) {
                  PermissionDecision.APPROVED -> onManualAccept.invoke()
                  PermissionDecision.DENIED -> onRejection.invoke()
                  else -> Unit
                }
              })
            }
          } else {
            ToolAcceptButtons(
              onManualAccept,
              onRejection,
              toolCallTag.acceptVerbs,
              Modifier,
              onEnableAutoAccept,
            )
          }
          Spacer(Modifier.height(24.dp))
          // This waiting line and its spacing appear under both the permission panel and the plain
          // buttons while no decision exists.
          Text(
            text =
              SmlBundle.message(
                "sml.studiobot.timeline.agent.tool.singleFileEdit.diff.result.waiting"
              ),
            color = JewelTheme.globalColors.text.info,
          )
          Spacer(Modifier.height(24.dp))
        }
      }
    }
  }
}

/**
 * Both approval kinds show the same green check and accepted text. Rejected shows a cancel icon
 * tinted with the diff-minus color. The pending statuses draw nothing, since the caller only
 * passes Decision statuses here.
 */
@Composable
private fun StatusMessage(status: UserApprovalProvider.ApprovalStatus) {
  when (status) {
    ApprovalStatus.ManuallyApproved -> {
      Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(key = AllIconsKeys.General.GreenCheckmark, contentDescription = "")

        Spacer(Modifier.width(5.dp))

        Text(
          text =
            SmlBundle.message(
              "sml.studiobot.timeline.agent.tool.singleFileEdit.diff.result.accepted"
            )
        )
      }
    }
    ApprovalStatus.AutoApproved -> {
      Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(key = AllIconsKeys.General.GreenCheckmark, contentDescription = "")

        Spacer(Modifier.width(5.dp))

        Text(
          text =
            SmlBundle.message(
              "sml.studiobot.timeline.agent.tool.singleFileEdit.diff.result.accepted"
            )
        )
      }
    }
    ApprovalStatus.Rejected -> {
      Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
          key = AllIconsKeys.Actions.Cancel,
          contentDescription = null,
          tint = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.diffMinus,
        )

        Spacer(Modifier.width(5.dp))

        Text(
          text =
            SmlBundle.message(
              "sml.studiobot.timeline.agent.tool.singleFileEdit.diff.result.rejected"
            )
        )
      }
    }
    is ApprovalStatus.AskForPermission -> {}
    ApprovalStatus.Deferred -> {}
  }
}

/**
 * Maps each handler state to its header. Any state not listed in the branches falls to the empty
 * else and renders nothing.
 */
@Composable
private fun ToolCall(
  toolCallTag: LayoutTags.Timeline.Content.History.Message.ChunkWithIndex.ToolCall,
  state: SingleFileEditHandlerState,
  onFilePathClick: (Project, VirtualFile, Int, Int) -> Unit,
  onOpenInDiffViewClick: (Project, VirtualFile, String, String) -> Unit,
  modifier: Modifier = Modifier,
) {
  when (state) {
    SingleFileEditHandlerState.Initializing -> {
      ToolIconAndTitle(
        key = null,
        title =
          SmlBundle.message("sml.studiobot.timeline.agent.tool.singleFileEdit.initializing"),
        initializing = true,
        modifier =
          modifier.fillMaxWidth().testTag(toolCallTag.root),
      )
    }
    is SingleFileEditHandlerState.Invoked -> {
      // While invoked, only the target file's name is shown, indented 8dp and still marked as
      // initializing.
      ToolIconAndTitle(
        key = null,
        title = state.file.name,
        initializing = true,
        modifier =
          modifier.padding(start = 8.dp).fillMaxWidth().testTag(toolCallTag.root),
      )
    }
    is SingleFileEditHandlerState.Restored -> {
      // Restored entries come from history and carry only the diff text and an applied flag.
      // Without a diff, a single title row reads edited or no-edit before the file name.
      val diff = state.diff
      if (diff == null) {
        val statusText =
          if (state.applied) {
            SmlBundle.message(
              "sml.studiobot.timeline.agent.tool.singleFileEdit.restored.edited"
            )
          } else {
            SmlBundle.message(
              "sml.studiobot.timeline.agent.tool.singleFileEdit.restored.noEdit"
            )
          }
        ToolIconAndTitle(
          key = AllIconsKeys.Actions.Edit,
          title = "$statusText ${state.file.name}",
          initializing = true,
          modifier =
            modifier.fillMaxWidth().padding(start = 8.dp).testTag(toolCallTag.root),
        )
      } else {
        // Counts lines that start with '+' or '-', skipping "+++ " and "--- " file headers. For
        // "+a\n -b\n c" this gives plus 1 and minus 0.
        val diffPlus =
          remember { diff.lines().filter { it.startsWith("+") && !it.startsWith("+++ ") }.size }
        val diffMinus =
          remember { diff.lines().filter { it.startsWith("-") && !it.startsWith("--- ") }.size }
        // Restored diffs reuse the live card with oldText, newText, isNewFile and fileInfo set to
        // null. The show-diff button therefore never appears, the file name is not a link, and the
        // body always renders as a diff. The applied flag becomes ManuallyApproved or Rejected, so
        // the card starts collapsed.
        DiffComputed(
          file = state.file,
          diffString = diff,
          plus = diffPlus,
          minus = diffMinus,
          oldText = null,
          newText = null,
          isNewFile = null,
          fileInfo = null,
          newErrors = null,
          approvalStatus =
            if (state.applied) {
              ApprovalStatus.ManuallyApproved
            } else {
              ApprovalStatus.Rejected
            },
          project = state.project,
          onFilePathClick = onFilePathClick,
          onOpenInDiffViewClick = onOpenInDiffViewClick,
          toolCallTag = toolCallTag,
          modifier = modifier,
        )
      }
    }
    is SingleFileEditHandlerState.Error -> {
      // The error title embeds the file's absolute path and the failure cause through the bundle
      // message's arguments.
      ToolIconAndTitle(
        key = AllIconsKeys.Actions.Edit,
        title =
          SmlBundle.message(
            "sml.studiobot.timeline.agent.tool.singleFileEdit.error",
            state.file.absolutePath,
            state.cause,
          ),
        initializing = true,
        modifier =
          modifier.fillMaxWidth().testTag(toolCallTag.root),
      )
    }
    is SingleFileEditHandlerState.DiffComputed -> {
      // The live state supplies the precomputed counts and before/after texts, which enable the
      // show-diff button when fileInfo is present.
      DiffComputed(
        file = state.file,
        diffString = state.diff.diff,
        plus = state.diff.plus,
        minus = state.diff.minus,
        oldText = state.diff.before,
        newText = state.diff.after,
        isNewFile = state.isNewFile,
        fileInfo = state.fileInfo,
        newErrors = state.newErrors,
        approvalStatus = state.approvalStatus,
        project = state.project,
        onFilePathClick = onFilePathClick,
        onOpenInDiffViewClick = onOpenInDiffViewClick,
        toolCallTag = toolCallTag,
        modifier = modifier,
      )
    }
    else -> {}
  }
}

/**
 * Draws the collapsible card for a computed diff: a header with the file link and counts or
 * permission badge, an optional show-diff button, a height-capped scrollable body, and an animated
 * warnings list.
 */
@Composable
private fun DiffComputed(
  file: File,
  diffString: String,
  plus: Int,
  minus: Int,
  oldText: String?,
  newText: String?,
  isNewFile: Boolean?,
  fileInfo: ToolFileInfo?,
  newErrors: List<String>?,
  approvalStatus: UserApprovalProvider.ApprovalStatus,
  project: Project,
  onFilePathClick: (Project, VirtualFile, Int, Int) -> Unit,
  onOpenInDiffViewClick: (Project, VirtualFile, String, String) -> Unit,
  toolCallTag: LayoutTags.Timeline.Content.History.Message.ChunkWithIndex.ToolCall,
  modifier: Modifier = Modifier,
) {
  // The initial value comes from the status at first composition and survives recreation through
  // rememberSaveable. An entry whose decision is already made starts collapsed.
  var isDiffCollapsed by rememberSaveable {
    mutableStateOf(approvalStatus is ApprovalStatus.Decision)
  }

  // When the status changes to any Decision, the body is collapsed. Nothing in this function sets
  // it back to false.
  LaunchedEffect(approvalStatus) {
    if (approvalStatus is ApprovalStatus.Decision) {
      isDiffCollapsed = true
    }
  }

  Column(
    modifier = modifier.fillMaxWidth(),
    verticalArrangement = Arrangement.spacedBy(4.dp),
    horizontalAlignment = Alignment.Start,
  ) {
    OutlinedToolCall(
      icon = KeyedIcon(AllIconsKeys.Actions.Edit),
      status = computeStatusText(approvalStatus, isNewFile),
      toolCallTag = toolCallTag,
      isBodyCollapsed = isDiffCollapsed,
      header = {
        Row(
          // For the permission flow, fill the available width so the "Permission required"
          // elements can be pushed to the far right of the header via a Spacer.
          modifier = if (StudioBotFlags.getInstance().isPermissionModelEnabled) {
            Modifier.fillMaxWidth()
          } else {
            Modifier
          },
          verticalAlignment = Alignment.CenterVertically,
        ) {
          // The file-type icon, with 4dp on each side, appears only when fileInfo supplies one.
          fileInfo?.icon?.let { icon ->
            Spacer(Modifier.width(4.dp))
            KnownIcon(icon)
            Spacer(Modifier.width(4.dp))
          }
          val textStyle =
            Typography.medium().copy(textDecoration = TextDecoration.Underline)
          val virtualFile = fileInfo?.virtualFile
          // The link text is rebuilt only when one of these four keys changes. Otherwise the
          // cached string and its click handler are reused.
          val fileTag = remember(virtualFile, file, textStyle, onFilePathClick) {
            buildFileNameAnnotatedString(
              virtualFile, file.name, diffString, textStyle, project, onFilePathClick,
            )
          }
          Tooltip({ fileTooltip(file) }) { fileLinkContent(toolCallTag, fileTag) }

          // The badge shows when the permission model is on and permission is being asked, or
          // whenever the edit was rejected, regardless of the flag. Rejected gives the error icon
          // with "Permission denied". The other case gives the warning icon with "Permission
          // required". Every other case shows the diff counts instead.
          if (
            (StudioBotFlags.getInstance().isPermissionModelEnabled && approvalStatus
              is ApprovalStatus.AskForPermission) || approvalStatus == ApprovalStatus.Rejected
          ) {
            Spacer(Modifier.weight(1f)) // Push content to the right
            val (icon, text) = if (approvalStatus == ApprovalStatus.Rejected) {
              AllIconsKeys.General.Error to "Permission denied"
            } else {
              AllIconsKeys.General.Warning to "Permission required"
            }

            KnownIcon(KeyedIcon(icon))
            Spacer(Modifier.width(4.dp))
            Text(
              text = text,
              maxLines = 1,
              overflow = TextOverflow.Ellipsis,
              style = Typography.medium(),
            )
          } else {
            // Add some spacing between the filename and the diff stats.
            Spacer(Modifier.width(5.dp))
            // For example, minus 2 and plus 3 render as "-2 +3". With both at zero, this shows an
            // empty string.
            Text(
              text = buildDiffSummaryAnnotatedString(minus, plus),
              maxLines = 1,
              overflow = TextOverflow.Ellipsis,
              style = Typography.medium(),
            )
          }
        }
      },
      headerEnd = {
        if (fileInfo != null && oldText != null && newText != null) {
          // The button appears only when fileInfo and both texts exist. A click does nothing if
          // fileInfo has no virtual file.
          IconActionButton(
            key = AllIconsKeys.Actions.Diff,
            contentDescription = null,
            onClick = {
              fileInfo.virtualFile?.let { onOpenInDiffViewClick(project, it, oldText, newText) }
            },
            tooltip = { Text("Show diff") },
          )

          Spacer(Modifier.width(5.dp))
        }
      },
      toolCallBody = {
        val verticalScrollState = rememberScrollState()
        val scrollbarAdapter = rememberScrollbarAdapter(verticalScrollState)
        val boxWidthPx = remember { mutableIntStateOf(0) }
        Box(
          modifier =
            Modifier.fillMaxWidth()
              .heightIn(max = 400.dp)
              .onSizeChanged(remember { { size: IntSize -> boxWidthPx.intValue = size.width } })
              .verticalScrollScrim(
                scrollbarAdapter,
                StudioBotComposeUi.Timeline.History.Message.BotResponse.background,
              )
              .verticalScroll(verticalScrollState)
              .horizontalScroll(rememberScrollState()),
          contentAlignment = Alignment.TopStart,
        ) {
          // boxWidthPx is passed as State, so reads inside MarkdownDiff and its renderer pick up
          // the width from the latest onSizeChanged call. The body is capped at 400dp tall and
          // scrolls both ways.
          MarkdownDiff(diffString, newText, isNewFile, fileInfo, boxWidthPx)
        }
      },
    )

    // A null list counts as empty, so warnings slide and fade in only when newErrors holds at
    // least one entry.
    AnimatedVisibility(
      newErrors.orEmpty().isNotEmpty(),
      enter = expandVertically(tween(150)) + fadeIn(tween(100, 50)),
      exit = shrinkVertically(tween(150)) + fadeOut(tween(100)),
    ) {
      ExpandableWarningsList(newErrors, approvalStatus)
    }
  }
}

@Composable
private fun MarkdownDiff(
  diffString: String,
  newText: String?,
  isNewFile: Boolean?,
  fileInfo: ToolFileInfo?,
  parentWidthPx: State<Int>,
  modifier: Modifier = Modifier,
) {
  // Renders the body as Markdown, either as a diff fence or, for a new file, as the file's full
  // text in a fence named after its language.
  val markdownFactory = JewelTheme.markdownFactory
  val defaultTextStyle = JewelTheme.defaultTextStyle
  val editorTextStyle = JewelTheme.editorTextStyle
  // Styling is rebuilt only when the theme name, the factory or either text style changes. Code
  // blocks use undecorated styling with 16dp padding.
  val styling =
    remember(JewelTheme.name, markdownFactory, editorTextStyle, defaultTextStyle) {
      markdownFactory.createStyling(
        defaultTextStyle,
        editorTextStyle,
        codeBlock =
          markdownFactory.createUndecoratedCodeStyling(editorTextStyle, PaddingValues(16.dp)),
      )
    }

  // A fenced block of the raw diff tagged with DIFF_MIMETYPE. It is passed as the block list
  // alongside the markdown string below.
  val codeBlock =
    remember(diffString) {
      MarkdownBlock.CodeBlock.FencedCodeBlock(
        diffString,
        DIFF_MIMETYPE,
        null,
      )
    }

  // For a new file with known text, the fence language comes from the virtual file's extension
  // through its mime type. A missing extension or unknown type gives an empty language, so the
  // fence is bare. Every other case, including isNewFile null, wraps the diff in a diff fence.
  val code =
    remember(isNewFile, diffString) {
      if (isNewFile == true && newText != null) {
        val extension = fileInfo?.virtualFile?.extension
        val mimeType = extension?.let { MimeType.fromExtension(it) }
        val language = mimeType?.let { markdownLanguageName(it) } ?: ""

        """
        |```$language
        |$newText
        |```
        """.trimMargin()
      } else {
        """
        |```diff
        |$diffString
        |```
        """.trimMargin()
      }
    }

  val density = LocalDensity.current
  // The minimum width equals the box's measured width, so content never renders narrower than the
  // visible area. The renderer receives a lambda that reads the width when called, not a fixed
  // value.
  Markdown(
    blocks = listOf(codeBlock),
    markdown = code,
    modifier =
      with(LocalDensity.current) { modifier.requiredWidthIn(min = parentWidthPx.value.toDp()) },
    styling = styling,
    blockRenderer = remember(isNewFile, styling, density) {
      CustomDiffBlockRenderer(isNewFile = isNewFile == true,
                              styling = styling,
                              { with(density) { parentWidthPx.value.toDp() } })
    }
  )
}

/**
 * Picks the header verb in three tiers. Approved statuses read as created or edited.
 * AskForPermission reads as create or edit. Anything else, including Rejected and Deferred, reads
 * as propose-create or propose-edit. A null isNewFile counts as an existing file.
 */
private fun computeStatusText(
  approvalStatus: UserApprovalProvider.ApprovalStatus,
  isNewFile: Boolean?,
) =
  if (
    approvalStatus == ApprovalStatus.ManuallyApproved ||
    approvalStatus == ApprovalStatus.AutoApproved
  ) {
    if (isNewFile == true) {
      SmlBundle.message("sml.studiobot.timeline.agent.tool.singleFileEdit.diffComputed.created")
    } else {
      SmlBundle.message("sml.studiobot.timeline.agent.tool.singleFileEdit.diffComputed.edited")
    }
  } else if (approvalStatus is ApprovalStatus.AskForPermission) {
    if (isNewFile == true) {
      SmlBundle.message(
        "sml.studiobot.timeline.agent.tool.singleFileEdit.diffComputed.create"
      )
    } else {
      SmlBundle.message("sml.studiobot.timeline.agent.tool.singleFileEdit.diffComputed.edit")
    }
  } else {
    if (isNewFile == true) {
      SmlBundle.message(
        "sml.studiobot.timeline.agent.tool.singleFileEdit.diffComputed.proposeCreate"
      )
    } else {
      SmlBundle.message(
        "sml.studiobot.timeline.agent.tool.singleFileEdit.diffComputed.proposeEdit"
      )
    }
  }

/**
 * Zero counts are left out entirely. For example, minus 0 and plus 4 give just "+4" in the plus
 * color, and both zero give an empty string.
 */
@Composable
fun buildDiffSummaryAnnotatedString(minus: Int, plus: Int): AnnotatedString {
  val minusColor =
    StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.diffMinus
  val plusColor =
    StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.diffPlus

  return buildAnnotatedString {
    if (minus > 0) {
      withStyle(SpanStyle(color = minusColor, fontWeight = FontWeight.SemiBold)) {
        append("-$minus")
      }
    }
    // Add a single space between the components if both are present.
    if (minus > 0 && plus > 0) {
      append(" ")
    }
    if (plus > 0) {
      withStyle(SpanStyle(color = plusColor, fontWeight = FontWeight.SemiBold)) {
        append("+$plus")
      }
    }
  }
}

/**
 * Without a virtual file, the name is plain text. With one, it becomes a clickable link that
 * parses the diff at click time to find where to open the file.
 */
private fun buildFileNameAnnotatedString(
  virtualFile: VirtualFile?,
  fileName: String,
  diffString: String,
  style: TextStyle,
  project: Project,
  onFilePathClick: (Project, VirtualFile, Int, Int) -> Unit,
) = buildAnnotatedString {
  if (virtualFile == null) {
    append(fileName)
  } else {
    withLink(
      LinkAnnotation.Clickable(
        tag = "file_link",
        linkInteractionListener = {
          val fileEdits = Diffs.parseDiff(diffString)
          var line = -1
          var column = 0
          // Find the first added line (+) in the diff
          for (edit in fileEdits) {
            val lines = edit.content.lines()
            var currentLine = 0
            for (l in lines) {
              if (l.startsWith(" ")) {
                currentLine++
                continue
              }
              if (l.startsWith("+")) {
                line = edit.newFileStartLine + currentLine - 1
                // Column counts the leading whitespace characters after the '+'.
                for (i in 1 until l.length) {
                  if (l[i].isWhitespace()) {
                    column++
                  } else {
                    break
                  }
                }
                break
              }
            }
            // Scanning stops at the first hunk that contains an added line. If no hunk has one,
            // the callback receives line -1 and column 0.
            if (line != -1) break
          }
          onFilePathClick(project, virtualFile, line, column)
        },
        styles = TextLinkStyles(style.toSpanStyle()),
      )
    ) {
      // The link text is just the file name. The style passed in underlines it.
      append(fileName)
    }
  }
}
