/*
 * Shows the MCP server registry in the MCP settings and writes a chosen server into the text of
 * mcp.json. The composable mirrors the search field into registrySearchQuery. An effect keyed on
 * that query and the registry URL then either looks up the mcp.json servers (for a blank query) or
 * launches a registry search, cancelling the earlier one first. The fetched list is filtered by
 * the runner checkboxes and shown with keyboard selection, and the add button uses a config built
 * from the same filters.
 */
package com.google.aiplugin.mcp.config

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import org.jetbrains.jewel.ui.component.CheckboxRow
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.TextField

/**
 * The MCP registry in the MCP settings: a search of the registry ([McpRegistryService.registryUrl]) listing its
 * servers (filtered by the runners found on this machine: npx, docker, python), the selected one's description and
 * "Add to mcp.json" ([onAdd] with its name and configuration). With an empty search it lists the servers of mcp.json
 * ([localConfig]) as the registry knows them, enabled ones first, and names those it does not know.
 */
@Composable
fun McpRegistryBrowser(localConfig: McpServers?, onAdd: (String, McpServerConfig) -> Unit, modifier: Modifier = Modifier) {
  val registryService = remember { McpRegistryService.getInstance() }
  // Read once, on first composition. It keys the search effect together with the query, so a new
  // value would run the search again.
  val activeRegistryUrl = remember { mutableStateOf(McpRegistryService.registryUrl) }
  val queryField = rememberTextFieldState()
  val registrySearchQuery = remember { mutableStateOf("") }
  val registryServers = remember { mutableStateOf(emptyList<McpRegistryEntry>()) }
  val registryErrorMessage = remember { mutableStateOf<String?>(null) }
  val isFetchingRegistry = remember { mutableStateOf(false) }
  // Counts lookups of mcp.json servers that are still running. Like isFetchingRegistry, it shows
  // the searching text and holds back the missing list.
  val activeFetchingCount = remember { mutableIntStateOf(0) }
  // The search is launched in the composable's scope, not in the effect, so its job is kept here
  // to be cancelled explicitly.
  val registrySearchJob = remember { mutableStateOf<Job?>(null) }
  val selected = remember { mutableStateOf<McpRegistryEntry?>(null) }
  val hasNpx = remember { mutableStateOf(false) }
  val filterNpx = remember { mutableStateOf(false) }
  val hasDocker = remember { mutableStateOf(false) }
  val filterDocker = remember { mutableStateOf(false) }
  val hasPython = remember { mutableStateOf(false) }
  val filterPython = remember { mutableStateOf(false) }
  val listState = rememberLazyListState()
  val focusRequester = remember { FocusRequester() }
  val scope = rememberCoroutineScope()
  // Rebuilt on every recomposition from the server names in mcp.json, each as an entry with only
  // its name. It is empty when there is no config.
  val localEntries = localConfig?.mcpServers?.keys.orEmpty().map { McpRegistryEntry(name = it) }

  // Runs once. The runner check completes before mirroring starts, and collect never returns, so
  // code after it in this block would not run.
  LaunchedEffect(Unit) {
    checkToolAvailability(hasNpx, filterNpx, hasDocker, filterDocker, hasPython, filterPython)
    snapshotFlow { queryField.text.toString() }.collect { registrySearchQuery.value = it }
  }
  LaunchedEffect(registrySearchQuery.value, activeRegistryUrl.value) {
    // When the query or the URL changes, Compose cancels this effect's earlier run but not the job
    // launched in scope, so that job is cancelled and awaited first.
    registrySearchJob.value?.cancelAndJoin()
    if (registrySearchQuery.value.isBlank()) {
      resetRegistryState(registryServers, registryErrorMessage)
      fetchRegistry(true, localEntries, registrySearchQuery, isFetchingRegistry, registryServers, registryService, activeRegistryUrl.value)
    } else {
      triggerRegistrySearch(true, { query ->
        isFetchingRegistry.value = true
        registrySearchJob.value = scope.launch {
          RegistrySearchTask(registryService, activeRegistryUrl.value, query, registryServers, registryErrorMessage, isFetchingRegistry).run()
        }
      }, registrySearchQuery)
    }
  }
  // Servers added to mcp.json since are looked up too.
  LaunchedEffect(localConfig) {
    // Passes the effect's own scope, which Compose cancels when localConfig changes again or the
    // view leaves.
    fetchMissingRegistryEntries(this, true, localEntries, registrySearchQuery, activeFetchingCount, registryServers, registryService, activeRegistryUrl)
  }
  // Entries without packages always stay, and the others need at least one package that matches
  // the checked runners. Only the blank-query list is sorted, by McpRegistryDisabledComparator
  // over localConfig; search results keep the registry's order.
  val filtered = registryServers.value
    .filter { entry ->
      entry.packages.isEmpty() || entry.packages.any { it.matchesFilters(filterNpx.value, filterDocker.value, filterPython.value) }
    }
    .let { servers -> if (registrySearchQuery.value.isBlank()) servers.sortedWith(McpRegistryDisabledComparator(localConfig)) else servers }
  LaunchedEffect(filtered) { selectFirstRegistryServerIfNeeded(filtered, selected) }
  // Computed only when the query is blank and nothing is loading, so names are not reported while
  // lookups still run. It checks the unfiltered list: an mcp.json with a and b and registry
  // entries for a gives [b].
  val missing = if (registrySearchQuery.value.isBlank() && !isFetchingRegistry.value && activeFetchingCount.intValue == 0) {
    localEntries.map { it.name }.filter { name -> registryServers.value.none { it.name == name } }
  } else emptyList()

  Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
    Text("MCP registry (${activeRegistryUrl.value})")
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      TextField(queryField, Modifier.width(260.dp).testTag("mcp.registry.search"))
      CheckboxRow("npx", filterNpx.value, { filterNpx.value = it }, enabled = hasNpx.value)
      CheckboxRow("docker", filterDocker.value, { filterDocker.value = it }, enabled = hasDocker.value)
      CheckboxRow("python", filterPython.value, { filterPython.value = it }, enabled = hasPython.value)
      OutlinedButton({ scope.launch { refreshRunnerAvailability(hasNpx, filterNpx, hasDocker, filterDocker, hasPython, filterPython) } }) {
        Text("Detect runners")
      }
    }
    when {
      // An error takes priority over the loading text, which takes priority over the empty
      // message.
      registryErrorMessage.value != null -> Text(registryErrorMessage.value!!)
      isFetchingRegistry.value || activeFetchingCount.intValue > 0 -> Text("Searching the registry...")
      filtered.isEmpty() -> Text(if (registrySearchQuery.value.isBlank()) "No server of mcp.json is in the registry." else "No registry server matches.")
    }
    if (missing.isNotEmpty()) Text("Not in the registry: ${missing.joinToString(", ")}")
    Row(Modifier.fillMaxWidth().height(180.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
      LazyColumn(
        Modifier.weight(1f).focusRequester(focusRequester).focusable().onPreviewKeyEvent { event ->
          val index = filtered.indexOfFirst { it.name == selected.value?.name }
          if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
          when {
            // With no selection the index is -1, so Down selects the first entry when the list is
            // not empty, while Up needs an index above 0. Handled keys return true, so the list
            // does not act on them too.
            event.key == Key.DirectionDown && index < filtered.size - 1 -> {
              selected.value = filtered[index + 1]
              scope.launch { scrollToNextItem(listState, index + 1) }
              true
            }
            event.key == Key.DirectionUp && index > 0 -> {
              selected.value = filtered[index - 1]
              scope.launch { scrollToPreviousItem(listState, index) }
              true
            }
            else -> false
          }
        },
        state = listState,
      ) {
        val itemContent = McpRegistryItemContent(filtered, selected, focusRequester)
        items(filtered.size) { index -> itemContent.invoke(this, index) }
      }
      Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        val entry = selected.value
        if (entry != null) {
          Text(entry.title ?: entry.name)
          if (entry.description.isNotEmpty()) Text(entry.description)
          // Built with the current runner filters. A null config or UnknownMcpServerConfig means
          // there is nothing to add, so no button is shown.
          val config = entry.toMcpServerConfig(filterNpx.value, filterDocker.value, filterPython.value)
          if (config == null || config == UnknownMcpServerConfig) {
            Text("No package or remote of this server can be run here.")
          } else {
            OutlinedButton({ onAdd(entry.name, config) }, Modifier.testTag("mcp.registry.add")) {
              Text("Add to mcp.json")
            }
          }
        }
      }
    }
  }
  LaunchedEffect(selected.value) { requestFocusIfVisible(selected.value != null, focusRequester) }
}

/** [configText] (mcp.json, or empty) with the server [name] set to [config]. */
fun addServerToConfig(configText: String, name: String, config: McpServerConfig): String {
  val json = Json { prettyPrint = true }
  // Blank text starts from an empty object. Otherwise the text must parse to a JSON object, or
  // this throws.
  val root = if (configText.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(configText).jsonObject
  // Adding a map and a pair replaces a server of the same name: adding "a" to servers a and b
  // keeps two entries, with the new a.
  val servers = root["mcpServers"]?.jsonObject.orEmpty() + (name to json.encodeToJsonElement(McpServerConfigSerializer, config))
  return json.encodeToString(JsonObject.serializer(), buildJsonObject {
    // Other top-level keys are copied in order and mcpServers is put last, so
    // {"mcpServers":{},"x":1} comes out with x first.
    root.forEach { (key, value) -> if (key != "mcpServers") put(key, value) }
    put("mcpServers", JsonObject(servers))
  })
}
