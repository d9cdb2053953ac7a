package com.google.tools.intellij.aiplugin.experimentation

import com.google.cloud.tools.intellij.experimentation.ExperimentFlag
import com.intellij.openapi.components.Service

/**
 * The values experiments give the AI plug-in's flags. The experiments are the Cloud Code server's (`listExperiments`),
 * whose client is not part of this build, so each flag has the default it names.
 */
@Service
class ExperimentationFlagsService {
  fun <T : Any> getValue(flag: ExperimentFlag<T>): T = flag.defaultValue
}
