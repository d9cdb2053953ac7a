package com.android.tools.altlang.attach

import com.intellij.openapi.util.IconLoader
import javax.swing.Icon

/** Shared icons used across altlang debug attach UI. */
object AttachIcons {
  /** Service-process glyph. */
  @JvmField val Service: Icon = IconLoader.getIcon("/icons/fileTypes/system.svg", AttachIcons::class.java)
}
