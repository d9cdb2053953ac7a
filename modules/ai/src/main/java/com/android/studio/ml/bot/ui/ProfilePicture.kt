/*
 * The constructor subscribes to the authenticator's state flow in the given scope, and each
 * emission schedules a repaint. paintComponent reads the current user only at paint time, so the
 * picture shows whatever user the authenticator holds when Swing paints.
 */
package com.android.studio.ml.bot.ui

import com.android.studio.ml.Authenticator
import com.intellij.openapi.Disposable
import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.JComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * The signed-in user's avatar, [size] pixels wide: a filled circle with the first letter of the user's name, repainted
 * while [scope] follows the sign-in state.
 */
class ProfilePicture(size: Int, disposable: Disposable, scope: CoroutineScope) : JComponent() {
  var avatarType: AvatarType = AvatarType.User
    set(value) {
      field = value
      repaint()
    }

  init {
    preferredSize = Dimension(size, size)
    minimumSize = preferredSize
    // The returned Job is not kept, so only cancelling scope stops the repaints.
    Authenticator.current().authenticationState.onEach { launchRepaint() }.launchIn(scope)
  }

  /**
   * Flow emissions may arrive off the UI thread, so the repaint request is moved to the Main
   * dispatcher.
   */
  private suspend fun launchRepaint() = kotlinx.coroutines.withContext(Dispatchers.Main) { repaint() }

  override fun paintComponent(g: Graphics) {
    // A copy of the graphics keeps the hint, colour and font changes away from the caller's
    // graphics; it is released by the dispose call at the end.
    val g2 = g.create() as Graphics2D
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    // The smaller side keeps the circle inside non-square bounds: 30x20 gives a 20 px circle at
    // the top left.
    val d = minOf(width, height)
    g2.color = Color(0x3C, 0x7F, 0xD0)
    g2.fillOval(0, 0, d, d)
    // With no user or an empty name, only the circle is drawn.
    val initial = Authenticator.current().loggedInUser?.friendlyName?.firstOrNull()?.uppercaseChar()
    if (initial != null) {
      g2.color = Color.WHITE
      g2.font = g2.font.deriveFont(d * 0.6f)
      val fm = g2.fontMetrics
      // The baseline sits at (d - height) / 2 + ascent, which centres the text box: d=20, height
      // 14, ascent 11 gives a baseline at 14.
      g2.drawString(initial.toString(), (d - fm.charWidth(initial)) / 2, (d - fm.height) / 2 + fm.ascent)
    }
    g2.dispose()
  }
}
