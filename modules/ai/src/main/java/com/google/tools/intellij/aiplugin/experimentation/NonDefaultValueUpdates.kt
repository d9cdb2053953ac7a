package com.google.tools.intellij.aiplugin.experimentation

import com.google.cloud.tools.intellij.experimentation.ExperimentFlag
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/** The values [flag] takes from [service]'s experiments, starting with the current one. */
fun <T : Any> nonDefaultValueUpdates(service: ExperimentationFlagsService, flag: ExperimentFlag<T>): Flow<T> =
  service.experiments.map { service.getValue(flag) }.distinctUntilChanged()
