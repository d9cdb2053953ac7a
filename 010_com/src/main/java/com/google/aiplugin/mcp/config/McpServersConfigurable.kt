/*
 * Builds a Compose settings page for switching MCP servers on or off and editing the mcp.json text
 * kept in the IDE config directory. The on/off flag lives in PropertiesComponent. The file text is
 * read in init on the IO dispatcher into latestConfigFileText, which acts as the saved baseline.
 * Typing, file import and registry picks all replace configText, and the panel re-renders because
 * these fields are Compose mutable state. isModified compares the text and checkbox against the
 * baseline and the stored flag, apply writes both back and refreshes the server registry, and
 * reset copies the baseline back.
 */
package com.google.aiplugin.mcp.config

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import com.android.tools.adtui.compose.StudioComposePanel
import com.google.aiplugin.mcp.McpHostBundle
import com.google.aiplugin.mcp.ui.McpHostUi
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.vfs.readText

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption

import javax.swing.JComponent

import kotlin.io.path.readText
import kotlin.io.path.writeText

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

import org.jetbrains.annotations.TestOnly
import org.jetbrains.jewel.bridge.theme.retrieveEditorTextStyle
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.CheckboxRow
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.theme.textAreaStyle

/**
 * Settings for the mcp servers: whether they are enabled and the content of the mcp.json
 * configuration file.
 */
class McpServersConfigurable(
  val serverRegistry: GlobalMcpServerRegistry = GlobalMcpServerRegistry.getInstance(),
  val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
  val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
  val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + defaultDispatcher),
) : SearchableConfigurable, Configurable.NoScroll, Configurable.NoMargin {

  /**
   * Uses one dispatcher for both the default and IO roles, so every launch in this class runs on
   * the test dispatcher inside the given scope.
   */
  @TestOnly
  constructor(
    serverRegistry: GlobalMcpServerRegistry,
    testDispatcher: CoroutineDispatcher,
    testScope: CoroutineScope,
  ) : this(serverRegistry, testDispatcher, testDispatcher, testScope)

  override fun getId(): String = "com.android.studio.ml.McpConfigurable"

  override fun getDisplayName(): String = McpHostBundle.message("mcp.settings.title")

  override fun createComponent(): JComponent {
    return StudioComposePanel {
      McpServersPanel()
    }
  }

  override fun disposeUIResources() {
    // This also stops any file read still pending. The scope is never recreated, so later
    // launches on it, such as from import, do not run.
    coroutineScope.cancel()
  }

  @Composable
  private fun McpServersPanel() {
    Column(
      modifier = Modifier.fillMaxSize().background(JewelTheme.globalColors.panelBackground).padding(start = 16.dp, top = 5.dp, end = 16.dp, bottom = 10.dp)
    ) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        Text(McpHostBundle.message("mcp.settings.title"))
        Spacer(Modifier.width(5.dp))
        Divider(
          Orientation.Horizontal,
          modifier = Modifier.padding(horizontal = 5.dp).fillMaxWidth(),
          color = McpHostUi.Settings.dividerAndBorderColor,
          thickness = 1.dp,
        )
      }
      Spacer(Modifier.height(10.dp))
      // import Json
      Row(verticalAlignment = Alignment.CenterVertically) {
        Text(McpHostBundle.message("mcp.settings.import.json.description"))
        Spacer(Modifier.width(8.dp))
        OutlinedButton(
          onClick = {
            importJsonFile()
          },
        ) {}
      }
      Spacer(Modifier.height(10.dp))
      // enable/disable mcp servers
      CheckboxRow(
        checked = mcpServersEnabled,
        onCheckedChange = { mcpServersEnabled = it },
        verticalAlignment = Alignment.CenterVertically,
      ) {}
      Spacer(Modifier.height(10.dp))
      // When MCP is off, the registry browser is not composed at all.
      if (mcpServersEnabled) {
        // A server chosen in the MCP registry is added to the text below.
        val localConfig = remember(configText) {
          // Recomputed only when configText changes. Half-typed or invalid JSON makes decoding
          // throw, which becomes null here rather than crashing the panel. ignoreUnknownKeys lets
          // entries with extra fields still parse.
          runCatching { Json { ignoreUnknownKeys = true }.decodeFromString(McpServers.serializer(), configText) }.getOrNull()
        }
        // The callback replaces the whole configText with the result of addServerToConfig and
        // leaves the selection field as it was.
        McpRegistryBrowser(localConfig, { name, config -> configText = addServerToConfig(configText, name, config) })
        Spacer(Modifier.height(10.dp))
      }

      // Add this json string so it'll be colored like the text editor does.
      val disabledTextColor = JewelTheme.globalColors.text.disabled
      // mcpServersEnabled is a key even though it is not passed in, because getAnnotatedString
      // reads that field directly to pick its styling.
      val annotatedString = remember(configText, mcpServersEnabled, disabledTextColor)  {
        getAnnotatedString(configText, disabledTextColor)
      }

      // Wrap configText to keep track of the cursor
      val textFieldValueState = remember(annotatedString, selection) {
        // onValueChange keeps only the plain text, so all styling comes from getAnnotatedString
        // each time this value is rebuilt.
        TextFieldValue(annotatedString, selection)
      }

      // Color.Unspecified draws no background, so the disabled area shows the panel colour.
      val enabledBackgroundColor = if (mcpServersEnabled) McpHostUi.Settings.JsonTextArea.background else Color.Unspecified
      val enabledBorderColor = if (mcpServersEnabled) JewelTheme.globalColors.borders.normal else JewelTheme.globalColors.borders.disabled

      Row(
        modifier = Modifier
          .weight(1f) // Fills the remaining height of the panel.
          .background(enabledBackgroundColor).border(McpHostUi.Settings.JsonTextArea.borderWidth, enabledBorderColor),
        verticalAlignment = Alignment.Top
      ) {
        // When MCP is off, both enabled and readOnly block typing. Import and reset can still
        // change configText.
        BasicTextField(
          value = textFieldValueState,
          onValueChange = {
            // Update the state when the text changes
            configText = it.text
            selection = it.selection
          },
          modifier = Modifier.fillMaxSize().padding(10.dp),
          enabled = mcpServersEnabled,
          readOnly = !mcpServersEnabled,
          cursorBrush = SolidColor(retrieveEditorTextStyle().color),
          decorationBox = { innerTextField ->
            if (textFieldValueState.text.isEmpty()) {
              // This placeholder is drawn only while the text is empty, and innerTextField is
              // still drawn after it so the cursor appears.
              Text(
                "Add mcp.json here after enabling MCP servers.",
                color = if (mcpServersEnabled) JewelTheme.globalColors.text.disabled else JewelTheme.textAreaStyle.colors.placeholder,
                style = retrieveEditorTextStyle()
              )
            }
            innerTextField()
          }
        )
      }
    }
  }

  /**
   * With MCP on, the text gets JSON highlighting. With MCP off, the whole text gets the editor
   * font plus the disabled colour. For "{}", every range spans 0 to 2, and empty text gives empty
   * ranges.
   */
  fun getAnnotatedString(
    text: String,
    disabledTextColor: Color
  ): AnnotatedString = text.let { value ->
    if (mcpServersEnabled) {
      // Add the syntax highlighting for a Json document
      getJsonHighlightedText(value)
    } else {
      val paragraphStyles =
        listOf(AnnotatedString.Range(retrieveEditorTextStyle().toParagraphStyle(), 0, value.length))
      // Both spans cover the full text: the first carries the editor font, and the second adds the
      // disabled colour.
      val spanStyles = listOf(retrieveEditorTextStyle().toSpanStyle(), SpanStyle(disabledTextColor)).map {
        AnnotatedString.Range(it, 0, value.length)
      }
      AnnotatedString(value, spanStyles, paragraphStyles)
    }
  }

  /**
   * Baseline text as last read from or written to mcp.json; isModified and reset depend on it.
   */
  var latestConfigFileText by mutableStateOf("")
  /**
   * The checkbox starts from the stored property, defaulting to false.
   */
  var mcpServersEnabled by mutableStateOf<Boolean>(isMcpServersEnabled())
  var configText by mutableStateOf("")
  /**
   * The cursor is kept apart from configText because configText is a plain String and the text
   * field is rebuilt from the two.
   */
  var selection by mutableStateOf(TextRange(0, 0))

  /**
   * Runs after the properties above are initialized. Until this read finishes,
   * latestConfigFileText is "", so isModified compares against an empty file. This load also
   * fills configText while it still matches the previous file text.
   */
  init {
    // Load the text last saved to the config file
    coroutineScope.launch(ioDispatcher) {
      // With no file, configText and the baseline both stay "", so nothing counts as modified.
      if (Files.exists(configFile)) {
        val loadedText = configFile.readText()
        // Loaded text replaces configText only if the user has not changed it yet. For example, if
        // both are still "", configText gets the file text. If the user already typed "x", that is
        // kept, the baseline moves to the file text, and isModified turns true.
        if (configText == latestConfigFileText) configText = loadedText
        latestConfigFileText = loadedText
      }
    }
  }

  /**
   * Opens a chooser for a single .json file, with folders not selectable. Cancelling returns null
   * and does nothing. The chosen file replaces configText on the IO dispatcher and is saved only
   * by apply. After disposeUIResources the launch never runs.
   */
  fun importJsonFile() {
    FileChooser.chooseFile(
      FileChooserDescriptor(true, false, false,
        false, false,
        false)
        .withExtensionFilter("Json files", "json"), null, null
    )
      ?.let {
        coroutineScope.launch(ioDispatcher) {
          configText = it.readText()
        }
      }
  }

  /**
   * True when either the text differs from the baseline or the checkbox differs from the stored
   * flag.
   */
  override fun isModified(): Boolean {
    return configText != latestConfigFileText
        || mcpServersEnabled != isMcpServersEnabled()
  }

  /**
   * The flag is stored at once, on the calling thread. The file write happens later on the IO
   * dispatcher.
   */
  override fun apply() {
    if (isModified()) {
      setMcpServersEnabled(mcpServersEnabled)
      // Save the config file to Studio's config directory
      coroutineScope.launch(ioDispatcher + NonCancellable) {
        configFile.writeText(
          configText,
          // This matches the default StandardOpenOption values
          options = *arrayOf(StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)
        )
        // The baseline moves only after the write returns, so isModified stays true until the file
        // is saved.
        latestConfigFileText = configText
        // Runs after the write, so the refresh happens only once the new file is in place.
        serverRegistry.refreshServers()
      }
    }
  }

  /**
   * Restores both the text and the checkbox to their saved state. The cursor selection is left
   * unchanged.
   */
  override fun reset() {
    configText = latestConfigFileText
    mcpServersEnabled = isMcpServersEnabled()
  }

  companion object {
    /**
     * Application-wide PropertiesComponent key. isMcpServersEnabled reads it with false as the
     * default when it is absent.
     */
    const val MCP_ENABLED_KEY_SETTING = "STUDIOBOT_MCP_SERVERS_ENABLED"

    const val CONFIGURATION_FILE_NAME = "mcp.json"

    /**
     * Retrieves the path for studio's config/mcp.json file
     */
    val configFile: Path = PathManager.getConfigDir().resolve(CONFIGURATION_FILE_NAME)

    fun isMcpServersEnabled(): Boolean {
      return PropertiesComponent.getInstance()
        .getBoolean(MCP_ENABLED_KEY_SETTING, false)
    }

    fun setMcpServersEnabled(mcpEnabled: Boolean) {
      PropertiesComponent.getInstance().setValue(MCP_ENABLED_KEY_SETTING, mcpEnabled)
    }
  }
}
