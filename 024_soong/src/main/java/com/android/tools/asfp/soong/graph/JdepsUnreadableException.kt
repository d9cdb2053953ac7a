/*
 * IOException naming the unreadable jdeps path and carrying the cause's message.
 */
package com.android.tools.asfp.soong.graph

import java.io.IOException
import java.nio.file.Path

internal class JdepsUnreadableException(jdeps: Path, cause: Throwable) :
  IOException("Cannot read $jdeps: ${cause.message}", cause)
