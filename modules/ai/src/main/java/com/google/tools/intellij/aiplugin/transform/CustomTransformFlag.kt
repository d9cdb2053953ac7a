package com.google.tools.intellij.aiplugin.transform

import com.google.cloud.tools.intellij.experimentation.ExperimentFlag
import com.google.cloud.tools.intellij.experimentation.FlagType

/** Whether the user's own code transforms are offered. */
val customTransformFlag = ExperimentFlag("DuetAICodeTransform__enable_custom_transform", false, FlagType.BOOLEAN)
