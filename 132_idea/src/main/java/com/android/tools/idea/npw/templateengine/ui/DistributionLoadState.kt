package com.android.tools.idea.npw.templateengine.ui

import com.android.ide.common.sdk.LoadStatus
import com.android.tools.idea.stats.DistributionService

/** The API level distribution as far as it has loaded. */
internal data class DistributionLoadState(val status: LoadStatus, val distributions: List<DistributionService.Distribution>?)
