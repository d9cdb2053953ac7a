/*
 * Holds a running generation job plus the loading text and commit message to restore.
 */
package com.android.studio.ml.vcs.action

import kotlinx.coroutines.Job

internal data class LoadingJob(val job: Job, val oldLoadingText: String?, val oldCommitMessage: String)
