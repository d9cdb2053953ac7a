/*
 * Carries the two interactivity flags for LumeTerminalInfo exactly as given.
 */
package com.android.tools.lightbuild.private_.api

internal data class Info(override val outputInteractive: Boolean, override val interactive: Boolean) : LumeTerminalInfo
