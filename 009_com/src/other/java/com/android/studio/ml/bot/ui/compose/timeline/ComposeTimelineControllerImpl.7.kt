/*
 * Manages the chat timeline state for one project and turns user-chosen files and query references
 * into attachments. The timeline is held in a StateFlow that starts as Initializing. Auth and
 * branding listeners registered at construction rewrite it only when it is Content and its history
 * is still Empty. attachFile validates chosen files and launches one coroutine per accepted file.
 * toAttachmentOrNull maps each kind of reference to an attachment or drops it, and expands a
 * folder into at most a flag-limited number of text files.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.Authenticator
import com.android.studio.ml.ContextReference
import com.android.studio.ml.ProductBrandingProvider
import com.android.studio.ml.QueryReference
import com.android.studio.ml.RemoteContextReference
import com.android.studio.ml.TerminalReference
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.isTooLargeForAttachment
import com.android.studio.ml.bot.showAttachmentTooLargeError
import com.android.studio.ml.bot.ui.compose.getKeyedIconOrNull
import com.android.studio.ml.bot.ui.compose.timeline.ImageAttachment.SupportedImageTypes
import com.android.tools.idea.studiobot.mimetype.isText
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDirectory
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.VisibleForTesting

/**
 * Disposable, so the listeners registered in init can be tied to this instance's lifetime.
 */
@VisibleForTesting
open class ComposeTimelineControllerImpl(
  private val project: Project,
  private val bot: com.google.gct.studio.ml.bot.Bot,
  private val studioBotService: StudioBotService,
  private val testDispatcher: CoroutineDispatcher? = null,
  private val responseMode: ResponseMode,
  private val parentDisposable: Disposable,
  private val isGCA: Boolean
) : ComposeTimelineController, Disposable {

  /**
   * A non-null testDispatcher replaces both this IO dispatcher and the EDT dispatcher of scope.
   * Tests then run all timeline work on one dispatcher.
   */
  private val ioDispatcher = testDispatcher ?: Dispatchers.IO
  // Passing in a default exception handling so that the application will not crash if there is an exception in the following scope
  @VisibleForTestingInternal
  val exceptionHandler =
    CoroutineExceptionHandler { _, throwable -> logger.error(throwable) }
  /**
   * Coroutines launched here run on the EDT unless a test dispatcher is given. The name labels
   * them in coroutine dumps and debugging.
   */
  @VisibleForTestingInternal
  val scope =
    CoroutineScope(
      (testDispatcher ?: Dispatchers.EDT) + exceptionHandler + CoroutineName("StudioBotTimeline")
    )
  /**
   * The tool and inline-edit contexts get the same project, bot, response mode and dispatcher
   * override as this controller.
   */
  private var toolContext = ToolContext(project, bot, responseMode, null, testDispatcher)
  private val inlineEditContext =
    InlineEditContext(project, bot, responseMode, null, testDispatcher)

  override val editController = ComposeEditControllerImpl(project, bot, responseMode, isGCA)

  /**
   * All writes go through update {}, so a state computed by one listener is not overwritten by a
   * concurrent write from another.
   */
  @VisibleForTesting internal val _timelineState = MutableStateFlow<TimelineState>(TimelineState.Initializing)
  override val timelineState: StateFlow<TimelineState> = _timelineState

  override var _userGuidance: BotCapabilities.UserGuidance = BotCapabilities.UserGuidance.getDefaultInstance()
  /**
   * Read from the project's properties on every access, so it reflects the stored value at that
   * moment; false when the key was never set.
   */
  override val oobWelcomeCardAccepted: Boolean
    get() = PropertiesComponent.getInstance(project).getBoolean(OOB_WELCOME_CARD_ACCEPTED_KEY, false)

  /**
   * The attachment listener is set up before the auth and branding listeners are registered.
   */
  init {
    setupAttachmentStateListener()
    // register to receive authentication update events
    studioBotService.addAuthenticationStateListener(this) {
        updateCurrentStateWithAuth(it)
    }
    // register to receive branding provider change events
    studioBotService.addCurrentProductBrandingProviderListener(this) { productBrandingProvider, isProductBrandingProviderChanging ->
        updateCurrentStateWithBrandingProvider(productBrandingProvider, isProductBrandingProviderChanging)
    }
  }
  /**
   * While Initializing or LoadingHistory, an auth event leaves the state unchanged, so that event
   * is not applied later.
   */
  private fun updateCurrentStateWithAuth(authState: Authenticator.AuthState) {
    _timelineState.update { currentState ->
      when (currentState) {
        TimelineState.Initializing -> currentState
        is TimelineState.LoadingHistory -> currentState
        is TimelineState.Content -> {
          currentState.copy(
            historyState = updateWithAuth(currentState.historyState, authState)
          )
        }
      }
    }
  }

  /**
   * Only an Empty history shows auth state; once messages exist the event has no effect.
   */
  private fun updateWithAuth(
    currentState: TimelineHistoryState,
    authState: Authenticator.AuthState
  ): TimelineHistoryState {
    return when (currentState) {
      is TimelineHistoryState.Empty -> {
        currentState.copy(
          authState = authState,
        )
      }
      is TimelineHistoryState.WithMessages -> currentState
    }
  }
  /**
   * Follows the same rule as the auth update: only Content with an Empty history is rewritten.
   */
  private fun updateCurrentStateWithBrandingProvider(
    brandingProvider: ProductBrandingProvider, isProductBrandingProviderChanging: Boolean
  ) {
    _timelineState.update { currentState ->
      when (currentState) {
        TimelineState.Initializing -> currentState
        is TimelineState.LoadingHistory -> currentState
        is TimelineState.Content -> {
          currentState.copy(
            historyState = updateWithBrandingProvider(
              currentState.historyState, brandingProvider, isProductBrandingProviderChanging)
          )
        }
      }
    }
  }

  /**
   * Greeting and card fields always take the provider's current values. Sample queries are
   * refreshed only when the provider itself is changing. For example, a repeat notification with
   * the flag false keeps the queries already shown.
   */
  private fun updateWithBrandingProvider(
    currentState: TimelineHistoryState, brandingProvider: ProductBrandingProvider, isProductBrandingProviderChanging: Boolean,
  ): TimelineHistoryState {
    return when (currentState) {
      is TimelineHistoryState.Empty -> {
        currentState.copy(
          greeting = brandingProvider.greetingSecondLine(responseMode),
          sampleQueries = if (isProductBrandingProviderChanging) {
            brandingProvider.sampleQueries(responseMode);
          } else {
            currentState.sampleQueries
          },
          bringYourOwnKeyNote = brandingProvider.bringYourOwnKeyMessage,
          welcomeInformation = brandingProvider.chatWelcomeInformation,
          tipsCardInformation = brandingProvider.tipsCardInformation,
          announcementCardInformation = brandingProvider.announcementCardInformation,
        )
      }
      is TimelineHistoryState.WithMessages -> {
        currentState
      }
    }
  }


  /**
   * A cancelled chooser yields no files, so nothing happens. Each oversized file triggers its own
   * error popup and is skipped. The remaining files are attached in separate coroutines, so their
   * completion order is not fixed.
   */
  override fun attachFile(state: TimelineState.Content) {
    val files =
      FileChooser.chooseFiles(
        getImageFileChooserDescriptor(SupportedImageTypes.extensions, allowMultiple = true),
        project,
        null
      )
    for (file in files) {
      // Check to see if file is too large and if so show error popup.
      if (isTooLargeForAttachment(file)) {
        showAttachmentTooLargeError(project)
        continue
      }
      scope.launch { attachSelectedFile(file, this@ComposeTimelineControllerImpl) }
    }
  }

  /**
   * Returns null for any reference kind or category it cannot represent, so callers can use
   * mapNotNull.
   */
  private suspend fun QueryReference.toAttachmentOrNull(): Attachment? =
    when (val queryRef = this) {
      is RemoteContextReference ->
        Attachment.RemoteContextAttachment(
          queryRef.id,
          maybeEnabled = true,
          queryRef.displayName,
          queryRef.detailedName,
          queryRef.icon,
          metadata = queryRef.metadata
        )
      is TerminalReference ->
        Attachment.Terminal(
          queryRef.shortName,
          maybeEnabled = true,
          queryRef.shortName,
          queryRef.promptString,
          queryRef.icon
        )
      is ContextReference ->
        when (queryRef.category) {
          QueryReference.Category.FILES -> {
            // A file without a known MIME type yields no attachment.
            val mimeType = queryRef.mimeType ?: return null
            if (mimeType.isText) {
              Attachment.TextFile(
                queryRef.file.toNioPath(),
                maybeEnabled = true,
                queryRef.detailedName,
                moduleName = queryRef.moduleName,
                icon = queryRef.icon
              )
            } else if (SupportedImageTypes.isSupportedImageMimeType(mimeType)) {
              // Image decoding runs on the IO dispatcher. An IllegalArgumentException from
              // toPainter drops the image instead of failing the caller.
              try {
                val painter = withContext(ioDispatcher) { toPainter(queryRef) }
                Attachment.Image(queryRef.file.toNioPath(), MutableStateFlow(painter))
              } catch (e: IllegalArgumentException) {
                null
              }
            } else {
              null
            }
          }
          // Requires psiItem to be a PsiDirectory whenever the category is FOLDERS; otherwise the
          // cast throws.
          QueryReference.Category.FOLDERS ->
            Attachment.Folder(
              queryRef.file.toNioPath(),
              maybeEnabled = true,
              queryRef.detailedName,
              queryRef.moduleName,
              queryRef.icon,
              getTextFileAttachmentsForFolder(queryRef.psiItem as PsiDirectory, queryRef.module)
            )
          else -> null
        }
      else -> null
    }

  /**
   * The flag caps how many files are collected, not how many text attachments result. For example,
   * with a cap of 50 and 10 of the collected files being images, the folder gets 40 text files.
   */
  private suspend fun getTextFileAttachmentsForFolder(psiDir: PsiDirectory, module: Module): List<Attachment.TextFile> {
    val maxIncludedFiles = StudioBotFlags.getInstance().folderContextMaxIncludedFiles().toInt()
    // File collection and reference creation happen inside a read action. The suspending
    // conversion that follows runs outside it.
    return runReadAction {
      getAllFiles(psiDir, maxIncludedFiles)
        .map {
          ContextReference(
            QueryReference.Category.FILES,
            it,
            module,
            it.getKeyedIconOrNull()
          )
        }
    }
      .mapNotNull { it.toAttachmentOrNull() }
      .filterIsInstance<Attachment.TextFile>()
  }

}
