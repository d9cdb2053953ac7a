package com.android.tools.idea.publishing

/** Where publishing was started from. */
enum class AppPublishingSource
