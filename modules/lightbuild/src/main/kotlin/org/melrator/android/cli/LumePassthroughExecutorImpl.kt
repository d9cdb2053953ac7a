/*
 * Adds no code of its own, so execute and all other behaviour come from BaseLumeExecutor, which is
 * built with these arguments.
 */
package org.melrator.android.cli

import org.melrator.android.cli.context.LumeContext
import org.melrator.android.cli.distribution.LumeDistributionDownloader

/**
 * The caller id defaults to ANDROID_CLI, and plain output is off.
 */
internal class LumePassthroughExecutorImpl(
  lumeContext: LumeContext,
  distributionDownloader: LumeDistributionDownloader,
  callerId: CallerId = CallerId.ANDROID_CLI,
  plainOutput: Boolean = false,
) : BaseLumeExecutor(lumeContext, distributionDownloader, callerId, plainOutput), LumePassthroughExecutor
