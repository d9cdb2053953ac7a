package com.android.tools.profiler.tasks.frame.replay

import com.android.tools.profiler.core.LaunchTarget
import com.android.tools.profiler.utils.LogcatListener

// Launches the replay app, then watches logcat and fails if the replay app dies.
internal suspend fun appLaunchAndWatch(
    helper: GfxrReplayHelper,
    launchTarget: LaunchTarget,
    logcat: LogcatListener,
) {
    // Launch arguments are passed through from the launch target unchanged.
    helper.device.connection.startActivity(
        launchTarget.packageName,
        launchTarget.activity,
        launchTarget.additionalArgs,
    )
    // Watching starts only once the launch call has returned.
    helper.failIfReplayAppDies(logcat)
}
