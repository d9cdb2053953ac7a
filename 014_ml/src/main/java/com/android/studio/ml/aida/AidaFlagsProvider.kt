/*
 * Stores the server experiment ids returned with conversation responses in geminiExperiments.xml
 * and reports them as the active experiment ids. Each update replaces the whole stored list rather
 * than merging into it. Reads and writes both lock on this component, so the getter never sees a
 * list while it is being replaced.
 */
package com.android.studio.ml.aida

import com.android.tools.idea.mendel.MendelFlagsProvider
import com.google.labs.aida.proto.DoConversationResponse
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage

@State(name = "GeminiExperiments", storages = [Storage("geminiExperiments.xml")])
class AidaFlagsProvider :
  SimplePersistentStateComponent<AidaFlagsProvider.ExperimentsPersistentState>(
    ExperimentsPersistentState()
  ), MendelFlagsProvider, AidaExperimentUpdater {
  class ExperimentsPersistentState() : BaseState() {
    var doConversationExperimentIds by list<Int>()
  }

  override val activeExperimentIds: Collection<Int>
    get() = getActiveDoConversationExperimentIds()

  private fun getActiveDoConversationExperimentIds(): List<Int> = synchronized(this) {
    state.doConversationExperimentIds
  }

  private fun setActiveDoConversationExperimentIds(value: List<Int>) = synchronized(this) {
    // The persisted state keeps a new mutable list built from the value, not the list that was
    // passed in.
    state.doConversationExperimentIds = value.toMutableList()
  }

  override fun updateDoConversationExperiments(response: DoConversationResponse) {
    // A response that carries no ids clears the stored list.
    val newIds = response.metadata.serverExperimentIdsList
    setActiveDoConversationExperimentIds(newIds)
  }
}
