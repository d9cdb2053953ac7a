package com.google.tools.intellij.aiplugin.experimentation

import com.android.studio.ml.Authenticator
import com.android.studio.ml.util.getApplicationScope
import com.google.cloud.tools.intellij.experimentation.ExperimentFlag
import com.google.cloud.tools.intellij.experimentation.FlagType
import com.google.tools.intellij.aiplugin.AiPluginApi
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.thisLogger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * The values experiments give the AI plug-in's flags: the Cloud Code server's (`listExperiments`), read for the
 * signed-in user as the user signs in. A flag no experiment sets, or any flag while the server cannot be asked, has the
 * default it names.
 */
@Service
class ExperimentationFlagsService {
  private val _experiments = MutableStateFlow<Map<String, Any?>>(emptyMap())

  /** The flags' values the experiments set, by flag name. */
  val experiments: StateFlow<Map<String, Any?>> = _experiments

  init {
    Authenticator.current().authenticationState
      .filter { Authenticator.AuthState.hasProfileInfo(it) }
      .distinctUntilChanged()
      .onEach {
        _experiments.value = runCatching { AiPluginApi.getInstance().listExperiments().flags.orEmpty() }
          .onFailure { thisLogger().info("The experiments could not be read; the flags keep their defaults: $it") }
          .getOrDefault(emptyMap())
      }
      .launchIn(getApplicationScope())
  }

  @Suppress("UNCHECKED_CAST")
  fun <T : Any> getValue(flag: ExperimentFlag<T>): T {
    val value = _experiments.value[flag.name]?.toString() ?: return flag.defaultValue
    return when (flag.type) {
      FlagType.BOOLEAN -> value.toBooleanStrictOrNull()
      FlagType.LONG -> value.toDoubleOrNull()?.toLong()
    } as T? ?: flag.defaultValue
  }
}
