package com.android.tools.asfp.external.gemini.agent.tools

// Maximum number of log lines that are rendered.
private const val TRIM_TO_SIZE = 1000
