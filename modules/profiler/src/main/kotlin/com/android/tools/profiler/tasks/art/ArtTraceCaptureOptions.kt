package com.android.tools.profiler.tasks.art

import com.android.tools.profiler.core.CaptureOptions
import com.android.tools.profiler.core.LaunchTarget

/** An ART method trace of the process [profileTarget], started at the launch of [launchTarget] when asked. */
data class ArtTraceCaptureOptions(val profileTarget: String, val launchTarget: LaunchTarget? = null) : CaptureOptions
