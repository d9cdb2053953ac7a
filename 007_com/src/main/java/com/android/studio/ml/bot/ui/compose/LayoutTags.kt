/*
 * Builds the dotted string tags that identify chat UI elements, all starting from "chat" and
 * growing by one segment per nesting level. Fixed elements are compile-time constants in nested
 * objects, and each object keeps a private base that the next level appends to. Repeated elements,
 * such as messages, chunks, code blocks, attachments and list rows, are small classes. Each takes
 * an index, name or flag and builds its tags from the parent instance's base or root when
 * constructed. Building a tag changes no shared state: equal arguments always give equal strings,
 * though each call returns a new instance.
 */
package com.android.studio.ml.bot.ui.compose

object LayoutTags {
  /**
   * Every nested object below declares its own private base, which hides this one, so inner code
   * reaches this value only as LayoutTags.base, as RecentChats does.
   */
  private const val base = "chat"
  const val loadingRoot = "$base.loading"
  const val loginRoot = "$base.login"
  const val onboardingRoot = "$base.onboarding"
  const val timelineRoot = "$base.timeline"
  const val unsupportedRoot = "$base.unsupported"

  object Deprecation {
    /**
     * Spelled out rather than built from onboardingRoot, but it gives the same "chat.onboarding"
     * prefix, so the banner tag "chat.onboarding.banner" sits in the onboarding namespace.
     */
    private const val base = "chat.onboarding"
    const val banner = "$base.banner"
  }

  object Login {
    const val loginPage = "$loginRoot.loginPage"
    const val productVariantSelectionPage = "$loginRoot.tierSelectionPage"
    const val projectSelectionPage = "$loginRoot.projectSelectionPage"
  }

  object Timeline {
    /**
     * Same string as timelineRoot, "chat.timeline"; nested objects write it as Timeline.base
     * because each declares a base of its own.
     */
    private const val base = "$timelineRoot"
    /**
     * Gives "chat.timeline.loading", which differs from the top-level loadingRoot "chat.loading".
     */
    const val loadingRoot = "$timelineRoot.loading"

    object Content {
      /**
       * Qualified because an unqualified base inside this initializer would refer to the property
       * being declared; the result is "chat.timeline.content".
       */
      private const val base = "${Timeline.base}.content"
      const val root = "$base.root"
      const val tierBanner = "$base.tierBanner"
      const val legalDisclaimer = "$base.legalDisclaimer"
      const val queryStatusBanner = "$base.queryStatusBanner"

      /**
       * Banner appends its own segment, so this banner's root is
       * "chat.timeline.content.root.topBanner.Banner".
       */
      val topBanner = Banner("$root.topBanner")
      val bottomBanner = Banner("$root.bottomBanner")

      val agentModePreviewBanner = Banner("$root.agentModePreviewBanner")

      object History {
        private const val base = "${Content.base}.history"
        const val root = "$base.root"
        const val messages = "$base.messages"
        const val autoScrollToggle = "$base.autoScrollToggle"

        // For index 3 the base is "chat.timeline.content.history.message3" and the root is that
        // plus ".root". Properties are initialized in declaration order, and the child holders
        // built below read this message's base or root. Those properties must stay below base and
        // root, or the children would read them before they are set.
        class Message(val index: Int) {
          private val base = "${History.base}.message$index"
          val root = "$base.root"
          val avatar = "$base.avatar"
          val chunksContainer = "$base.chunksContainer"
          val shimmerPlaceholder = "$base.shimmerPlaceholder"
          val deleteButton = "$base.deleteButton"
          /**
           * Each call builds a new chunk holder, and its index counts separately from the message
           * index: message 3, chunk 0 has base "...message3.chunk0".
           */
          fun chunkWithIndex(index: Int) = ChunkWithIndex(this, index)
          /**
           * Built from the message root rather than its base, so message 3's upvote tag is
           * "chat.timeline.content.history.message3.root.feedback.upvote".
           */
          val feedbackActions = Feedback(this)
          /**
           * Index 2 gives "...message3.action2.root". It has no chunk segment, so it never equals
           * a chunk's action tag.
           */
          fun actionWithIndex(index: Int) = MessageActionWithIndex(this, index)

          companion object {
            // Gives the same result as calling the constructor directly.
            fun withIndex(index: Int) = Message(index)
          }

          class ChunkWithIndex(val parent: Message, val index: Int) {
            /**
             * Reads the message's private base, which Kotlin allows from a nested class.
             */
            private val base = "${parent.base}.chunk$index"
            val root = "$base.root"
            val actions = Actions(this)
            fun codeBlockWithIndex(index: Int) = CodeBlockWithIndex(this, index)

            class Actions(val parent: ChunkWithIndex) {
              private val base = "${parent.base}.actions"
              val root = "$base.root"
              // Built from the chunk's base, not from this holder's base, so action 1 of chunk 0
              // is "...chunk0.action1", beside rather than under "...chunk0.actions.root".
              fun actionWithIndex(index: Int) = "${parent.base}.action$index"
            }

            class CodeBlockWithIndex(val parent: ChunkWithIndex, val index: Int) {
              /**
               * Public here so Header, TopActions and BottomActions can extend it: block 1 of
               * chunk 0 has base "...chunk0.code1", and its copy button is
               * "...chunk0.code1.topActions.copy".
               */
              val base = "${parent.base}.code$index"
              val root = "$base.root"
              val code = "$base.code"
              val header = Header(this)
              val topActions = TopActions(this)
              val bottomActions = BottomActions(this)

              class Header(val parent: CodeBlockWithIndex) {
                val base = "${parent.base}.header"
                val root = "$base.root"
                val fileIcon = "$base.icon"
                val languageName = "$base.languageName"
                val fileName = "$base.fileName"
              }

              class TopActions(val parent: CodeBlockWithIndex) {
                val base = "${parent.base}.topActions"
                val root = "$base.root"
                /**
                 * The segment is the snake-case "diff_toggle_button", so selectors must use that
                 * exact spelling.
                 */
                val diffToggle = "$base.diff_toggle_button"
                val copyButton = "$base.copy"
                val applyChangesButton = "$base.applyChanges"
                val acceptChangesButton = "$base.acceptChanges"
                val insertAtCursorButton = "$base.insertAtCursor"
                val insertIntoNewFileButton = "$base.insertIntoNewFile"
                val scratchFileButton = "$base.scratchFile"
                val insertDependenciesButton = "$base.insertDependencies"
              }

              class BottomActions(val parent: CodeBlockWithIndex) {
                val base = "${parent.base}.bottomActions"
                val root = "$base.root"
                val insertManifestButton = "$base.insertManifest"
                val insertResourcesButton = "$base.insertResources"
                val mergeSuggestionButton = "$base.mergeSuggestion"
                val insertNameSuggestionsButton = "$base.insertNameSuggestions"
                val browseTopicButton = "$base.browseTopic"
              }
            }

            /** A tool call of the chunk (read by 009 SingleFileEditToolCall and 008 ReadUrlToolCall). */
            class ToolCall(val chunkTag: ChunkWithIndex) {
              /**
               * No ChunkWithIndex property builds this; callers construct it from a chunk, which
               * gives base "...chunk0.toolCall".
               */
              private val base = "${chunkTag.base}.toolCall"
              val root = "$base.root"
              val acceptVerbs = AcceptVerbs(this)

              class AcceptVerbs(val parent: ToolCall) {
                // This group has no ".root" suffix: its root is "...toolCall.acceptVerbs", and
                // each button adds one segment, as in "...toolCall.acceptVerbs.autoAccept".
                val root = "${parent.base}.acceptVerbs"
                val acceptButton = "$root.accept"
                val rejectButton = "$root.reject"
                val autoAcceptButton = "$root.autoAccept"
              }
            }

            class WriteFileToolCall(val parent: ChunkWithIndex) {
              /**
               * Each button is its own class with a ".root" suffix, so chunk 0's accept button is
               * "...chunk0.writeFileToolCall.acceptButton.root", unlike the flat AcceptVerbs tags.
               */
              private val base = "${parent.base}.writeFileToolCall"
              val root = "$base.root"
              val acceptButton = AcceptButton(this)
              val rejectButton = RejectButton(this)
              val autoAcceptButton = AutoAcceptButton(this)

              class AcceptButton(val parent: WriteFileToolCall) {
                private val base = "${parent.base}.acceptButton"
                val root = "$base.root"
              }

              class RejectButton(val parent: WriteFileToolCall) {
                private val base = "${parent.base}.rejectButton"
                val root = "$base.root"
              }

              class AutoAcceptButton(val parent: WriteFileToolCall) {
                private val base = "${parent.base}.autoAcceptButton"
                val root = "$base.root"
              }
            }
          }

          class MessageActionWithIndex(val parent: Message, val index: Int) {
            private val base = "${parent.base}.action$index"
            val root = "$base.root"
          }

          class Feedback(val parent: Message) {
            private val base = "${parent.root}.feedback"
            val root = "$base.root"
            val upvoteButton = "$base.upvote"
            val downvoteButton = "$base.downvote"
            val feedbackButton = "$base.provideFeedback"
          }

          /**
           * Like feedback, this is built from the message root. It, the two citation holders and
           * the file usage holder all rely on root being set above, and all are built eagerly with
           * every Message.
           */
          val attachments = Attachments(this)

          class Attachments(val parent: Message) {
            private val base = "${parent.root}.attachments"
            val root = "$base.root"
            fun imageWithIndex(index: Int) = ImageAttachment(this, index)

            class ImageAttachment(val parent: Attachments, val index: Int) {
              // Builds on the Attachments root, so image 0 of message 3 is
              // "...message3.root.attachments.root.image0.root".
              private val base = "${parent.root}.image$index"
              val root = "$base.root"
              val loadedImage = "$base.image"
              val loadingIndicator = "$base.loadingIndicator"
              val errorPlaceholder = "$base.errorPlaceholder"
            }
          }

          class Citations(val parent: Message, val type: Type) {
            /**
             * The type enters through its enum name. Web citations of message 3 sit under
             * "...message3.root.WEB" and prompt citations under "...message3.root.PROMPT", so
             * renaming an enum constant changes the tags.
             */
            private val base = "${parent.root}.$type"
            val root = "$base.root"
            val headerButton = "$base.headerButton"
            val titleLabel = "$base.titleLabel"
            val titleIcon = "$base.titleIcon"
            val markdown = "$base.markdown"

            enum class Type {
              WEB,
              PROMPT,
            }
          }

          val webCitations = Citations(this, Citations.Type.WEB)
          val promptCitations = Citations(this, Citations.Type.PROMPT)

          class FileUsage(val parent: Message) {
            private val base = "${parent.root}.fileUsage"
            val root = "$base.root"
            val headerButton = "$base.headerButton"
            val titleLabel = "$base.titleLabel"
            val titleIcon = "$base.titleIcon"
            val markdown = "$base.markdown"
          }

          val fileUsage = FileUsage(this)
        }
      }

      object EmptyState {
        private const val base = "${Content.base}.emptyState"
        const val root = "$base.root"
        const val greetingFirstRow = "$base.greetingFirstRow"
        const val greetingSecondRow = "$base.greetingSecondRow"
        /**
         * Banner roots here come out as
         * "chat.timeline.content.emptyState.informationMessage.Banner" and
         * "chat.timeline.content.emptyState.bringYourOwnKeyBanner.Banner".
         */
        val informationMessage = Banner("$base.informationMessage")
        val bringYourOwnKeyBanner = Banner("$base.bringYourOwnKeyBanner")

        fun sampleQueryWithIndex(index: Int) = SampleQuery(index)

        class SampleQuery(val index: Int) {
          // Sample query 2 has root "chat.timeline.content.emptyState.sampleQuery2.root".
          private val base = "${EmptyState.base}.sampleQuery$index"
          val root = "$base.root"
          val queryText = "$base.queryText"
          val arrowIcon = "$base.arrowIcon"
        }
      }

      object QueryHistoryPopup {
        private const val base = "${Content.base}.queryHistoryPopup"
        const val root = "$base.root"
        const val header = "$base.header"
        const val headerTitle = "$base.headerTitle"
        const val list = "$base.list"

        fun entryWithIndex(index: Int) = HistoryEntry(index)

        class HistoryEntry(val index: Int) {
          // Entry 0 gives "chat.timeline.content.queryHistoryPopup.historyEntry0.root".
          private val base = "${QueryHistoryPopup.base}.historyEntry$index"
          val root = "$base.root"
          val queryText = "$base.queryText"
        }
      }

      object QueryBox {
        private const val base = "${Content.base}.queryBox"
        const val root = "$base.root"
        const val contentRoot = "$base.contentRoot"
        const val textArea = "$base.textArea"

        object ReferenceInfoPopup {
          /**
           * Written out in full and not taken from QueryBox's base, so these tags sit directly
           * under "chat.timeline.content" with no queryBox segment. The completion popup, options
           * button and model picker below work the same way.
           */
          private const val base = "chat.timeline.content.referenceInfoPopup"
          const val root = "$base.root"
          /**
           * The final segment is "content", so this tag is
           * "chat.timeline.content.referenceInfoPopup.content".
           */
          const val text = "$base.content"

        }

        object CompletionPopup {
          private const val base = "chat.timeline.content.completionPopup"
          const val root = "$base.root"

          /**
           * Rows have no ".root" suffix: category 4 is
           * "chat.timeline.content.completionPopup.category4", with name "...category4.name".
           * Categories and options use different segments, so a category and an option with the
           * same row index never share a tag.
           */
          class Category(rowIndex: Int) {
            val root = "$base.category$rowIndex"
            val name = "$root.name"
            val description = "$root.description"
          }

          class CompletionOption(rowIndex: Int) {
            val root = "$base.option$rowIndex"
            val icon = "$root.icon"
            val name = "$root.name"
            val details = "$root.details"
            val moduleName = "$root.moduleName"
          }
        }

        object OptionsButton {
          private const val base = "chat.timeline.content.optionsButton"
          const val root = "$base.root"

          object OptionsDialog {
            private const val base = "${OptionsButton.base}.optionsDialog"
            const val root = "$base.root"

            object Header {
              /**
               * Inside OptionsDialog, base means the dialog's base, which gives
               * "chat.timeline.content.optionsButton.optionsDialog.header".
               */
              const val root = "$base.header"
            }

            class AutoApproveToggle(rowIndex: Int) {
              /**
               * Row 2 gives "...optionsDialog.autoApproveToggle2".
               */
              val root = "$base.autoApproveToggle$rowIndex"

              /**
               * An object nested in a class cannot see the row index, so this tag is the single
               * constant "...optionsDialog.checkbox" for every row.
               */
              object CheckBox {
                const val root = "${OptionsDialog.base}.checkbox"
              }
            }
          }
        }

        object ModelPicker {
          private const val base = "chat.timeline.content.modelPicker"
          const val root = "$base.root"

          object Button {
            /**
             * Here base is ModelPicker's, so the button root is
             * "chat.timeline.content.modelPicker.button" and the active model name is
             * "...modelPicker.button.activeModel".
             */
            const val root = "$base.button"
            val activeModelName = "$root.activeModel"
          }

          object Dialog {
            private const val base = "chat.timeline.content.modelPicker.dialog"
            /**
             * The root repeats the last segment:
             * "chat.timeline.content.modelPicker.dialog.dialog".
             */
            const val root = "$base.dialog"
            val apiKeyRow = "$root.addApiKey"

            class ModelRow(modelId: String, selected: Boolean) {
              /**
               * The flag and model id are appended with no separator. Model "m1" gives
               * "...modelPicker.dialog.modeltruem1" when selected and "...dialog.modelfalsem1"
               * when not, so a row's tag changes with its selection.
               */
              val root = "$base.model$selected$modelId"
            }

            /** The title row of a provider's section. */
            class HeaderRow(providerName: String) {
              /**
               * Also appended with no separator: provider "P" gives
               * "...modelPicker.dialog.headerP".
               */
              val root = "$base.header$providerName"
            }
          }
        }

        object ActionsBar {
          private const val base = "chat.timeline.content.queryBox.actionsBar"
          const val root = "$base.root"
          const val attachButton = "$base.attachFileButton"
          const val historyButton = "$base.historyButton"
          const val submitButton = "$base.submitButton"
          const val stopButton = "$base.stopButton"

          object Attachments {
            private const val base = "chat.timeline.content.queryBox.actionsBar.attachments"
            const val root = "$base.root"
            fun imageWithIndex(index: Int) = ImageAttachment(index)

            class ImageAttachment(val index: Int) {
              // Image 0 has root "chat.timeline.content.queryBox.actionsBar.attachments.image0",
              // with no ".root" suffix, and its remove button is "...image0.removeButton". These
              // tags are separate from the message attachment tags under History.
              val root = "$base.image$index"
              val loadedImage = "$root.image"
              val loadingIndicator = "$root.loadingIndicator"
              val errorIcon = "$root.errorIcon"
              val errorText = "$root.errorText"
              val removeButton = "$root.removeButton"
            }
          }
        }

        object ContextDrawer {
          /**
           * The segment is the capitalized "ContextDrawer", so selectors must match that case.
           */
          private const val base = "chat.timeline.content.queryBox.ContextDrawer"
          const val root = "$base.root"
          const val placeHolder = "$base.placeHolder"

          const val header = "$base.header"
          const val collapseToggle = "$base.collapseToggle"
          const val userHeader = "$base.userHeader"
          const val excluded = "$base.excluded"
          const val clear = "$base.clear"
          const val geminiDisabledMessage = "$base.geminiDisabledMessage"

          fun userAttachmentWithIndex(index: Int) = UserAttachment(index)

          class UserAttachment(val index: Int) {
            // Attachment 1 is "...queryBox.ContextDrawer.file1", while provider 1 below is
            // "...queryBox.ContextDrawer.provider1"; the different segments keep the two lists
            // apart.
            val root = "$base.file$index"
            val attachmentName = "$root.attachmentName"
            val removeButton = "$root.removeButton"
            val details = "$root.details"
            val moduleName = "$root.moduleName"
          }

          fun providerWithIndex(index: Int) = GeminiContextProvider(index)

          class GeminiContextProvider(val index: Int) {
            val root = "$base.provider$index"
            val name = "$root.name"
            val details = "$root.details"
            val tooltip = "$root.tooltip"
          }
        }
      }

      class Banner(baseRoot: String) {
        /**
         * Any prefix the caller picks gets a ".Banner" segment, so Banner("x").markdown is
         * "x.Banner.markdown".
         */
        val root = "$baseRoot.Banner"
        val markdown = "$root.markdown"
        val icon = "$root.icon"
      }
    }
  }

  object Onboarding {
    /**
     * Gives "chat.onboarding", the same prefix Deprecation spells out by hand.
     */
    private const val base = "$onboardingRoot"
    const val loading = "$base.loading"
    const val available = "$base.available"
    const val topLogo = "$base.topLogo"

    object Scaffold {
      private const val base = "${Onboarding.base}.scaffold"
      const val root = "${base}.root"
      const val backButton: String = "${base}.backButton"
      const val nextButton: String = "${base}.nextButton"
    }

    object PrivacyNotice {
      private const val base = "${Onboarding.base}.privacy"
      const val root = "${base}.root"
      const val title = "${base}.title"
      const val label = "${base}.label"
    }

    object Authentication {
      private const val base = "${Onboarding.base}.authentication"
      const val root = "${base}.root"
      const val welcomeLabel = "${base}.welcome"
      const val authBlurb = "${base}.authBlurb"
      const val authButton = "${base}.authButton"
      const val experimentalNotice = "${base}.experimentalNotice"
      const val authorizedLabel = "${base}.authorizedLabel"
    }

    object ContextSharing {
      private const val base = "${Onboarding.base}.contextSharing"
      const val root = "${base}.root"
      const val alwaysShareRadio = "${base}.alwaysShareRadio"
      const val askForEveryProjectRadio = "${base}.askForEveryProjectRadio"
      const val neverShareRadio = "${base}.neverShareRadio"
      const val optProjectInCheckbox = "${base}.optProjectInCheckbox"
    }

    object TermsAcceptance {
      private const val base = "${Onboarding.base}.terms"
      const val root = "${base}.root"
      const val blurb = "${base}.blurb"
      const val checkbox = "${base}.checkbox"
    }

    object Dasher {
      private const val base = "${Onboarding.base}.dasher"
      const val free = "${base}.free"
      const val business = "${base}.business"
    }

    object Aida {
      private const val base = "${Onboarding.base}.aida"

      object Simplified {

        private const val base = "${Aida.base}.simplified"

        object Page1 {
          private const val base = "${Simplified.base}.page1"
          const val root: String = "${base}.root"
          const val giasLockup: String = "${base}.giasLockup"
          const val welcomeTitle: String = "${base}.welcomeTitle"
          const val welcomeBlurb: String = "${base}.welcomeBlurb"
          /**
           * The index sits in the middle of the segment: bulletIcon(2) gives
           * "chat.onboarding.aida.simplified.page1.bullet2Icon", and bulletText(2) gives
           * "...page1.bullet2Text".
           */
          fun bulletIcon(index: Int) = "${base}.bullet${index}Icon"
          fun bulletText(index: Int) = "${base}.bullet${index}Text"
          const val authButton: String = "${base}.authButton"
          const val previewNotice: String = "${base}.previewNotice"
          const val previewNoticeBlurb: String = "${base}.previewNoticeBlurb"
          const val previewNoticeIcon: String = "${base}.previewNoticeIcon"
          const val authorizedLabel: String = "${base}.authorizedLabel"
          const val termsCheckbox: String = "${base}.termsCheckbox"
        }

        object Page2 {
          private const val base = "${Simplified.base}.page2"
          const val root: String = "${base}.root"
          const val boxTitle: String = "${base}.boxTitle"
          const val boxBlurb1: String = "${base}.boxBlurb1"
          const val boxBlurb2: String = "${base}.boxBlurb2"
        }

        object Page3 {
          private const val base = "${Simplified.base}.page3"
          const val root: String = "${base}.root"
          const val boxTitle: String = "${base}.boxTitle"
          const val boxBlurb: String = "${base}.boxBlurb"
          const val allowContextRadioButton: String = "${base}.allowContextRadioButton"
          const val allowContextInfo: String = "${base}.allowContextInfo"
          const val dontAskAgainCheckBox: String = "${base}.dontAskAgainCheckBox"
          const val noContextRadioButton: String = "${base}.noContextRadioButton"
          const val noContextInfo: String = "${base}.noContextInfo"
        }
      }
    }
  }

  object RecentChats {
    /**
     * Qualified to reach the outer "chat" past this object's own base, which gives
     * "chat.recentChats".
     */
    private const val base = "${LayoutTags.base}.recentChats"

    object Content {
      private const val base = "${RecentChats.base}.content"

      /** A row of the recent chats popup: the current session's, or the other sessions' by index. */
      class Item private constructor(name: String) {
        /**
         * The private constructor allows only the name "current" or a decimal index, so the two
         * kinds never collide. current() gives "chat.recentChats.content.item.current.root", and
         * withIndex(0) gives "chat.recentChats.content.item.0.root".
         */
        private val base = "${Content.base}.item.$name"
        val root = "$base.root"
        val title = "$base.title"
        val subtitle = "$base.subtitle"
        val deleteButton = "$base.deleteButton"

        companion object {
          fun current() = Item("current")
          fun withIndex(index: Int) = Item("$index")
        }
      }
    }
  }
}
