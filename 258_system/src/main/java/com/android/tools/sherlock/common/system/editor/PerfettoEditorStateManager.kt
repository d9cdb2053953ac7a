package com.android.tools.sherlock.common.system.editor

import com.intellij.openapi.components.Service
import com.intellij.openapi.fileEditor.FileEditorState
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.xmlb.XmlSerializer
import java.util.concurrent.ConcurrentHashMap
import org.jdom.Element
import org.jetbrains.annotations.TestOnly

/**
 * Project-level service to manage the state of Perfetto file editors.
 *
 * This service holds the latest known state for each open editor, identified by the file path.
 * The state is updated as the user interacts with the editor.
 */
@Service(Service.Level.PROJECT)
class PerfettoEditorStateManager {

  /**
   * A map to store the latest [PerfettoFileEditorState] for each open file.
   * Key: File path (String), Value: The last known [PerfettoFileEditorState].
   */
  private val latestStates = ConcurrentHashMap<String, PerfettoFileEditorState>()

  /**
   * Updates the state for a given file. This method is called by [PerfettoFileEditor].
   */
  fun updateState(file: VirtualFile, state: PerfettoFileEditorState) {
    // Entries are keyed by path, so a later update for the same file replaces the earlier one.
    latestStates[file.path] = state
  }

  /**
   * Writes the state of an editor to storage.
   * It serializes the latest known state for the file, falling back to the given state
   * when none is cached or the state has no file path.
   *
   * @param state The state passed by the IDE.
   * @param targetElement The XML element to write the state into.
   */
  fun writeState(state: FileEditorState, targetElement: Element) {
    // States of any other type write nothing, and targetElement is left untouched.
    if (state is PerfettoFileEditorState) {
      // Prefer the latest cached state for the file over the one passed in.
      val stateToWrite =
        if (state.filePath.isNotEmpty()) latestStates[state.filePath] ?: state else state
      XmlSerializer.serializeInto(stateToWrite, targetElement)
    }
  }

  /**
   * Reads the state from storage and restores it for a given file.
   *
   * @param sourceElement The XML element containing the serialized state.
   * @param file The file for which to restore the state.
   * @return The restored [PerfettoFileEditorState].
   */
  fun readState(sourceElement: Element, file: VirtualFile): FileEditorState {
    val newState = PerfettoFileEditorState()
    XmlSerializer.deserializeInto(newState, sourceElement)
    // The path is set after deserializing, so it always matches the file being opened rather than
    // whatever was stored.
    newState.filePath = file.path
    // Also update the latest state in our cache to match what was just read.
    latestStates[file.path] = newState
    return newState
  }

  /**
   * Gets the latest state for a file.
   */
  @TestOnly
  fun getLatestStateForTest(file: VirtualFile): PerfettoFileEditorState? {
    return latestStates[file.path]
  }

  /**
   * Clears the state cache.
   */
  @TestOnly
  fun clearLatestStatesForTest() {
    latestStates.clear()
  }
}
