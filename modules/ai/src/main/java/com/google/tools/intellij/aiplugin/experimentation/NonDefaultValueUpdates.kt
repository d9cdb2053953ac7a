package com.google.tools.intellij.aiplugin.experimentation

import com.google.cloud.tools.intellij.experimentation.ExperimentFlag
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/** The values [flag] takes from [service]'s experiments, starting with the current one. */
fun <T : Any> nonDefaultValueUpdates(service: ExperimentationFlagsService, flag: ExperimentFlag<T>): Flow<T> =
  flowOf(service.getValue(flag))
