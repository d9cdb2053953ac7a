/*
 * Maps each finding severity to its icon, once for Swing and once for Compose. Both when blocks
 * are exhaustive, so a new severity must be added to each of them.
 */
package com.android.tools.idea.play.findings.ui

import com.android.tools.idea.findings.model.FindingSeverity
import com.intellij.icons.AllIcons
import javax.swing.Icon
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/** The icon of a severity in Swing lists. */
internal val FindingSeverity.icon: Icon
  get() = when (this) {
    FindingSeverity.INFO -> AllIcons.General.Information
    FindingSeverity.WARNING -> AllIcons.General.Warning
    // SEVERE and BLOCKING share the error icon, so the icon alone cannot tell them apart.
    FindingSeverity.SEVERE, FindingSeverity.BLOCKING -> AllIcons.General.Error
  }

/** The icon of a severity in Compose views. */
internal val FindingSeverity.iconKey: IconKey
  get() = when (this) {
    FindingSeverity.INFO -> AllIconsKeys.General.BalloonInformation
    FindingSeverity.WARNING -> AllIconsKeys.General.Warning
    FindingSeverity.SEVERE, FindingSeverity.BLOCKING -> AllIconsKeys.General.BalloonError
  }
