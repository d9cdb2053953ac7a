/*
 * Holds a fixed catalogue of Jewel IntelliJIconKey values, each pointing at an image resource that
 * is resolved through this object's class. All keys are built once, top to bottom, when the object
 * is first touched. LowerCamel @JvmField fields then alias some keys, so one key instance is
 * reachable under two names. Nested objects group the tool-call, status-bar and onboarding icons,
 * and they pass the outer class as well, so every key is looked up through the same class.
 */
package icons

import org.jetbrains.jewel.ui.icon.IntelliJIconKey

/**
 * As a Kotlin object it has a single instance, and its properties are assigned in declaration
 * order by the class's static initializer, so a property can only read keys declared above it.
 */
object SmlIconsCompose {

    /**
     * Every key passes the same path as both of its path arguments, so one file is loaded
     * whichever variant the UI asks for. The class argument decides which class loader finds the
     * resource.
     */
    val AddDependency = IntelliJIconKey("icons/add-dependency.svg", "icons/add-dependency.svg", SmlIconsCompose.javaClass)
    val ArrowRight = IntelliJIconKey("icons/arrow-right.svg", "icons/arrow-right.svg", SmlIconsCompose.javaClass)
    val AskStudioBot = IntelliJIconKey("icons/ask-studio-bot.svg", "icons/ask-studio-bot.svg", SmlIconsCompose.javaClass)
    val BotAvatar = IntelliJIconKey("icons/bot-avatar.svg", "icons/bot-avatar.svg", SmlIconsCompose.javaClass)
    /**
     * This is the only raster image in the catalogue; every other key points at an SVG file.
     */
    val GenericBotAvatar = IntelliJIconKey("icons/generic-bot-avatar.png", "icons/generic-bot-avatar.png", SmlIconsCompose.javaClass)
    val BotAvatarSmall = IntelliJIconKey("icons/bot-avatar-small.svg", "icons/bot-avatar-small.svg", SmlIconsCompose.javaClass)
    val BotAvatarLarge = IntelliJIconKey("icons/bot-avatar-large.svg", "icons/bot-avatar-large.svg", SmlIconsCompose.javaClass)
    val BotToolWindow = IntelliJIconKey("icons/bot-toolwindow.svg", "icons/bot-toolwindow.svg", SmlIconsCompose.javaClass)
    val Citations = IntelliJIconKey("icons/citations.svg", "icons/citations.svg", SmlIconsCompose.javaClass)
    val ComposableFunction = IntelliJIconKey("icons/composable-function.svg", "icons/composable-function.svg", SmlIconsCompose.javaClass)
    /**
     * The name and file differ here: DefaultAvatar loads user-profile-active.svg. When swapping
     * art, search by path as well as by name.
     */
    val DefaultAvatar = IntelliJIconKey("icons/user-profile-active.svg", "icons/user-profile-active.svg", SmlIconsCompose.javaClass)
    val DiffEditor = IntelliJIconKey("icons/diff-editor.svg", "icons/diff-editor.svg", SmlIconsCompose.javaClass)
    val Dislike = IntelliJIconKey("icons/dislike.svg", "icons/dislike.svg", SmlIconsCompose.javaClass)
    /**
     * This is the one key outside the icons folder. It loads actions/close.svg through this same
     * class.
     */
    val Dismiss = IntelliJIconKey("actions/close.svg", "actions/close.svg", SmlIconsCompose.javaClass)
    val Error = IntelliJIconKey("icons/error.svg", "icons/error.svg", SmlIconsCompose.javaClass)
    val ErrorOutline = IntelliJIconKey("icons/errorOutline.svg", "icons/errorOutline.svg", SmlIconsCompose.javaClass)
    val Like = IntelliJIconKey("icons/like.svg", "icons/like.svg", SmlIconsCompose.javaClass)
    val Logo = IntelliJIconKey("icons/logo.svg", "icons/logo.svg", SmlIconsCompose.javaClass)
    val SendFeedback = IntelliJIconKey("icons/send-feedback.svg", "icons/send-feedback.svg", SmlIconsCompose.javaClass)
    val Success = IntelliJIconKey("icons/success.svg", "icons/success.svg", SmlIconsCompose.javaClass)
    val Warning = IntelliJIconKey("icons/warning.svg", "icons/warning.svg", SmlIconsCompose.javaClass)
    val SendPrompt = IntelliJIconKey("icons/send-prompt.svg", "icons/send-prompt.svg", SmlIconsCompose.javaClass)
    val Attach = IntelliJIconKey("icons/attach.svg", "icons/attach.svg", SmlIconsCompose.javaClass)
    val AttachImage = IntelliJIconKey("icons/attach-image.svg", "icons/attach-image.svg", SmlIconsCompose.javaClass)
    val CurrentFileContext = IntelliJIconKey("icons/current-file-context.svg", "icons/current-file-context.svg", SmlIconsCompose.javaClass)
    val RecentFilesContext = IntelliJIconKey("icons/recent-files-context.svg", "icons/recent-files-context.svg", SmlIconsCompose.javaClass)
    val AgentContext = IntelliJIconKey("icons/agent-context.svg", "icons/agent-context.svg", SmlIconsCompose.javaClass)
    val ProjectContextDisabled = IntelliJIconKey("icons/project-context-disabled.svg", "icons/project-context-disabled.svg", SmlIconsCompose.javaClass)
    val PromptCitations = IntelliJIconKey("icons/codebase-references.svg", "icons/codebase-references.svg", SmlIconsCompose.javaClass)
    /**
     * FileUsage and PromptCitations both load codebase-references.svg, but they are separate key
     * instances. Changing one path leaves the other icon as it is.
     */
    val FileUsage = IntelliJIconKey("icons/codebase-references.svg", "icons/codebase-references.svg", SmlIconsCompose.javaClass)
    val StopQuery = IntelliJIconKey("icons/stop-query.svg", "icons/stop-query.svg", SmlIconsCompose.javaClass)
    val Thinking = IntelliJIconKey("icons/thinking.svg", "icons/thinking.svg", SmlIconsCompose.javaClass)
    val Build = IntelliJIconKey("icons/build.svg", "icons/build.svg", SmlIconsCompose.javaClass)
    val ScrollDown = IntelliJIconKey("icons/scrollDown.svg", "icons/scrollDown.svg", SmlIconsCompose.javaClass)
    val BomLibrary = IntelliJIconKey("icons/bom-library.svg", "icons/bom-library.svg", SmlIconsCompose.javaClass)
    val AgentModeQuery = IntelliJIconKey("icons/agent-mode-query.svg", "icons/agent-mode-query.svg", SmlIconsCompose.javaClass)
    /**
     * AutoScroll loads the double-arrow-down file, which is a different file from the
     * scrollDown.svg used by ScrollDown above.
     */
    val AutoScroll = IntelliJIconKey("icons/double-arrow-down.svg", "icons/double-arrow-down.svg", SmlIconsCompose.javaClass)
    val AiStudioProvider = IntelliJIconKey("icons/ai-studio-provider.svg", "icons/ai-studio-provider.svg", SmlIconsCompose.javaClass)
    val ApiKey = IntelliJIconKey("icons/api-key.svg", "icons/api-key.svg", SmlIconsCompose.javaClass)
    val RulesContext = IntelliJIconKey("icons/rules-context.svg", "icons/rules-context.svg", SmlIconsCompose.javaClass)
    val ShowRecentChats = IntelliJIconKey("icons/show-recent-chats.svg", "icons/show-recent-chats.svg", SmlIconsCompose.javaClass)
    val agentModePreviewBanner = IntelliJIconKey("icons/preview.svg", "icons/preview.svg", SmlIconsCompose.javaClass)

    // The lowerCamel names the Compose callers use for the keys above.
    @JvmField val botAvatar = BotAvatar
    @JvmField val dismiss = Dismiss
    @JvmField val warning = Warning
    @JvmField val error = Error
    @JvmField val success = Success
    @JvmField val arrowRight = ArrowRight
    @JvmField val agentModeQuery = AgentModeQuery
    @JvmField val agentContext = AgentContext
    @JvmField val attachImage = AttachImage
    @JvmField val diffEditor = DiffEditor
    @JvmField val addDependency = AddDependency
    @JvmField val build = Build
    @JvmField val bomLibrary = BomLibrary
    @JvmField val fileUsage = FileUsage
    @JvmField val citations = Citations
    @JvmField val promptCitations = PromptCitations
    // No art ships for these two (placeholder discs).
    val loading = IntelliJIconKey("icons/loading.svg", "icons/loading.svg", SmlIconsCompose.javaClass)
    val passed = IntelliJIconKey("icons/passed.svg", "icons/passed.svg", SmlIconsCompose.javaClass)
    // The lowerCamel name for ScrollDown.
    @JvmField val scrollDown = ScrollDown

    /** The icons of the agent's tool calls. */
    object ToolCalls {
        /**
         * This nested object still passes SmlIconsCompose.javaClass, so its resource is found
         * through the outer class's loader. Reading this key therefore also initializes
         * SmlIconsCompose if that has not happened yet.
         */
        val generic = IntelliJIconKey("icons/toolcalls/generic.svg", "icons/toolcalls/generic.svg", SmlIconsCompose.javaClass)
    }

    object StatusBar {
        /**
         * These four status-bar paths start with a slash, unlike every other path in this
         * catalogue. Keep this difference in mind when adding siblings or moving the files.
         */
        val Active = IntelliJIconKey("/icons/status-bar-active.svg", "/icons/status-bar-active.svg", SmlIconsCompose.javaClass)
        val Inactive = IntelliJIconKey("/icons/status-bar-inactive.svg", "/icons/status-bar-inactive.svg", SmlIconsCompose.javaClass)
        val Ignored = IntelliJIconKey("/icons/status-bar-ignored.svg", "/icons/status-bar-ignored.svg", SmlIconsCompose.javaClass)
        val Offline = IntelliJIconKey("/icons/status-bar-offline.svg", "/icons/status-bar-offline.svg", SmlIconsCompose.javaClass)
    }

    object Onboarding {
        object Aida {
            /**
             * The onboarding art sits one folder deeper, under icons/onboarding/aida/, and the
             * nesting Onboarding.Aida follows that folder layout.
             */
            val GiasLockup = IntelliJIconKey("icons/onboarding/aida/gias-lockup.svg", "icons/onboarding/aida/gias-lockup.svg", SmlIconsCompose.javaClass)
            val ValuePropChat = IntelliJIconKey("icons/onboarding/aida/value-prop-chat.svg", "icons/onboarding/aida/value-prop-chat.svg", SmlIconsCompose.javaClass)
            val ValuePropCommitMessage = IntelliJIconKey("icons/onboarding/aida/value-prop-commit-message.svg", "icons/onboarding/aida/value-prop-commit-message.svg", SmlIconsCompose.javaClass)
            val ValuePropSuggestions = IntelliJIconKey("icons/onboarding/aida/value-prop-suggestions.svg", "icons/onboarding/aida/value-prop-suggestions.svg", SmlIconsCompose.javaClass)
            val ValuePropTransform = IntelliJIconKey("icons/onboarding/aida/value-prop-transform.svg", "icons/onboarding/aida/value-prop-transform.svg", SmlIconsCompose.javaClass)
        }
    }
}
