/*
 * Sets the attachment size limit in megabytes and in bytes.
 */
@file:JvmName("ComposeTimelineControllerKt")

package com.android.studio.ml.bot.ui.compose.timeline

const val MAX_ATTACHMENT_SIZE_MB = 25

/**
 * 25 MB is 26,214,400 bytes.
 */
private const val MAX_ATTACHMENT_SIZE = MAX_ATTACHMENT_SIZE_MB * 1024 * 1024
