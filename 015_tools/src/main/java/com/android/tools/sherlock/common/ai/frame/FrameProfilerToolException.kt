package com.android.tools.sherlock.common.ai.frame

/** Thrown when a frame profiler tool fails. */
class FrameProfilerToolException(message: String) : Exception(message)
