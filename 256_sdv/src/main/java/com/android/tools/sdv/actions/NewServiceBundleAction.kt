package com.android.tools.sdv.actions

import com.intellij.openapi.diagnostic.Logger

/**
 * Module-wide logger, categorized under the NewServiceBundleAction class name.
 */
internal val LOG = Logger.getInstance(NewServiceBundleAction::class.java)
