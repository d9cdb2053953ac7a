package com.google.tools.intellij.aiplugin

import com.google.tools.intellij.aiplugin.tier.UserTierService
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/** The Cloud AI Companion project the user's requests go to: the one the tier check onboarded to, "" before that. */
@Service
class CaicProjectService(cs: CoroutineScope) {
  val caicProjectId: StateFlow<String> =
    service<UserTierService>().currentState
      .map { (it as? UserTierService.State.Ready)?.cloudAiCompanionProjectId ?: "" }
      .stateIn(cs, SharingStarted.Eagerly, "")
}
