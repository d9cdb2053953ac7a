package com.android.tools.asfp.external.gemini.agent.tools

/** The arguments a [SoongTaskHandler] accepts: the agent tools' Soong task arguments. */
typealias SoongTaskArgs = com.android.tools.asfp.gemini.agent.tools.SoongTaskArgs
