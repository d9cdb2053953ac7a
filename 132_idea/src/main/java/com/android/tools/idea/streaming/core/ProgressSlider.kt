/*
 * A horizontal slider that draws a rounded two-colour track with a round thumb, and jumps the
 * thumb to wherever the track is clicked. ProgressSlider installs ProgressSliderUI on each
 * updateUI call. The UI sizes the thumb and centres the track from the companion's constants,
 * scaled with JBUI.scale. It then paints the track split at the thumb centre, followed by the
 * thumb and, when focused, a focus ring. Vertical sliders get no track or thumb painting.
 */
package com.android.tools.idea.streaming.core

import com.intellij.ui.JBColor
import com.intellij.ui.dsl.builder.DslComponentProperty
import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.JBUI.scale
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints.KEY_ANTIALIASING
import java.awt.RenderingHints.KEY_STROKE_CONTROL
import java.awt.RenderingHints.VALUE_ANTIALIAS_ON
import java.awt.RenderingHints.VALUE_STROKE_PURE
import java.awt.event.MouseEvent
import java.awt.geom.Ellipse2D
import java.awt.geom.RoundRectangle2D
import javax.swing.JComponent
import javax.swing.JSlider
import javax.swing.LookAndFeel
import javax.swing.plaf.basic.BasicSliderUI
import kotlin.math.min

/** A custom progress slider and the associated UI. */
class ProgressSlider(min: Int = 0, max: Int = 100, value: Int = 0) :
  JSlider(HORIZONTAL, min, max, value) {

  init {
    isOpaque = false
    paintTicks = false
    paintLabels = false
    // Tells the Kotlin UI DSL that 3 unscaled pixels on each side are visual padding, so layouts
    // can align the visible track rather than the component bounds.
    putClientProperty(DslComponentProperty.VISUAL_PADDINGS, UnscaledGaps(3))
  }

  override fun updateUI() {
    // A new delegate is made on each call, so the custom painting is restored whenever the look
    // and feel is updated.
    val ui = ProgressSliderUI(this)
    setUI(ui)
  }

  private class ProgressSliderUI(slider: JSlider) : BasicSliderUI(slider) {

    /**
     * Installs only colours and font instead of the BasicSliderUI defaults. Empty focus insets
     * reserve no space for a focus rectangle, because focus is shown by the ring and the thicker
     * track.
     */
    override fun installDefaults(slider: JSlider) {
      LookAndFeel.installColorsAndFont(slider, "Slider.background", "Slider.foreground", "Slider.font")
      focusInsets = JBUI.emptyInsets()
    }

    override fun createTrackListener(slider: JSlider): TrackListener {
      return object : TrackListener() {
        override fun mousePressed(e: MouseEvent) {
          // Move the thumb to the clicked position on the track.
          if (slider.isEnabled && slider.orientation == HORIZONTAL && !thumbRect.contains(e.x, e.y)) {
            slider.value = valueForXPosition(e.x)
          }
          super.mousePressed(e)
        }
      }
    }

    /**
     * Returns -1, meaning no baseline, so layouts do not try to align the slider with text. The
     * super result is discarded.
     */
    override fun getBaseline(c: JComponent, width: Int, height: Int): Int {
      super.getBaseline(c, width, height)
      return -1
    }

    override fun getThumbSize(): Dimension {
      // The focus ring thickness is included so the ring fits inside thumbRect: at scale 1, (7 +
      // 3) * 2 gives a 20 x 20 thumb.
      val halfSize = scale(THUMB_RADIUS) + scale(FOCUS_RING_THICKNESS)
      return Dimension(halfSize * 2, halfSize * 2)
    }

    override fun calculateTrackRect() {
      super.calculateTrackRect()
      if (slider.orientation == HORIZONTAL) {
        // Vertically center the track.
        trackRect.y = contentRect.y + (contentRect.height - trackRect.height) / 2
      }
    }

    override fun setThumbLocation(x: Int, y: Int) {
      // The whole slider is repainted because the track colours change at the thumb centre, not
      // just the thumb area.
      super.setThumbLocation(x, y)
      slider.repaint()
    }

    override fun paintTrack(g: Graphics) {
      if (slider.orientation != HORIZONTAL || trackRect.width <= 1) {
        return
      }

      with(g.create() as Graphics2D) {
        try {
          setRenderingHint(KEY_ANTIALIASING, VALUE_ANTIALIAS_ON)
          setRenderingHint(KEY_STROKE_CONTROL, VALUE_STROKE_PURE)

          val trackThickness = if (slider.isEnabled && slider.hasFocus()) FOCUSED_TRACK_THICKNESS else TRACK_THICKNESS
          val trackHeight = scale(trackThickness).toDouble()
          val trackLeft = trackRect.x.toDouble()
          // Right edge is the last pixel inside trackRect, so a track 1 pixel wide has zero width
          // and is skipped below.
          val trackRight = (trackRect.x + trackRect.width - 1).toDouble()
          val trackWidth = trackRight - trackLeft
          if (trackWidth <= 0) {
            return
          }
          val centerY = thumbRect.y + thumbRect.height / 2.0
          val trackY = centerY - trackHeight / 2.0
          // Clamped so the colour split stays within the track even if the thumb centre falls
          // outside it.
          val thumbCenterX = (thumbRect.x + thumbRect.width / 2.0).coerceIn(trackLeft, trackRight)
          val playedColor = if (slider.isEnabled) activeColor() else disabledActiveColor()
          val unplayedColor = if (slider.isEnabled) TRACK_COLOR else DISABLED_TRACK_COLOR
          // Each part extends past the thumb centre by this amount, so both rounded ends are
          // hidden under the thumb. When unfocused at scale 1, this is min(4, 7) = 4.
          val overlap = min(trackHeight, scale(THUMB_RADIUS).toDouble())
          val playedWidth = thumbCenterX - trackLeft
          val remainingWidth = trackRight - thumbCenterX

          // The right-hand part is painted first, so the left-hand part is drawn over it where
          // they overlap.
          if (remainingWidth > 0) { // Paint the remaining track.
            val unplayedStart = if (playedWidth > 0) (thumbCenterX - overlap).coerceAtLeast(trackLeft) else trackLeft
            paint = unplayedColor
            fill(RoundRectangle2D.Double(unplayedStart, trackY, trackRight - unplayedStart, trackHeight, trackHeight, trackHeight))
          }

          if (playedWidth > 0) { // Paint the played track.
            val playedEnd = if (remainingWidth > 0) (thumbCenterX + overlap).coerceAtMost(trackRight) else trackRight
            paint = playedColor
            fill(RoundRectangle2D.Double(trackLeft, trackY, playedEnd - trackLeft, trackHeight, trackHeight, trackHeight))
          }
        }
        finally {
          dispose()
        }
      }
    }

    /**
     * Left empty so no default focus rectangle is drawn.
     */
    override fun paintFocus(g: Graphics) {
    }

    override fun paintThumb(g: Graphics) {
      if (slider.orientation != HORIZONTAL) {
        return
      }

      with(g.create() as Graphics2D) {
        try {
          setRenderingHint(KEY_ANTIALIASING, VALUE_ANTIALIAS_ON)
          setRenderingHint(KEY_STROKE_CONTROL, VALUE_STROKE_PURE)

          val thumbRadius = scale(THUMB_RADIUS).toDouble()
          val focusThickness = scale(FOCUS_RING_THICKNESS).toDouble()
          val centerX = thumbRect.x + thumbRect.width / 2.0
          val centerY = thumbRect.y + thumbRect.height / 2.0

          if (slider.isEnabled && slider.hasFocus() && focusThickness > 0) {
            // The stroke is centred on this radius, so at scale 1 the ring spans radius 7 to 10,
            // ending exactly at the thumbRect edge.
            val ringRadius = thumbRadius + focusThickness / 2.0
            paint = JBUI.CurrentTheme.Focus.focusColor()
            setStroke(BasicStroke(focusThickness.toFloat()))
            draw(Ellipse2D.Double(centerX - ringRadius, centerY - ringRadius, ringRadius * 2, ringRadius * 2))
          }

          val diameter = thumbRadius * 2
          paint = if (slider.isEnabled) activeColor() else disabledActiveColor()
          fill(Ellipse2D.Double(centerX - thumbRadius, centerY - thumbRadius, diameter, diameter))
        }
        finally {
          dispose()
        }
      }
    }
  }

  companion object {
    /**
     * Unscaled pixel sizes, always passed through scale before use.
     */
    private const val THUMB_RADIUS = 7
    private const val FOCUS_RING_THICKNESS = 3
    private const val TRACK_THICKNESS = 4
    private const val FOCUSED_TRACK_THICKNESS = 6

    // Color of the portions of the track to the right of the thumb.
    private val TRACK_COLOR: Color = JBColor.namedColor("Slider.trackColor", JBColor(0xC9CCD6, 0x5A5D63))
    // Disabled color of the portions of the track to the right of the thumb.
    private val DISABLED_TRACK_COLOR: Color = JBColor.namedColor("Component.disabledBorderColor", JBColor(0xDFE1E5, 0x43454A))

    /**
     * Looked up on every paint, so the colour follows the current theme.
     */
    private fun activeColor(): Color {
      return JBUI.CurrentTheme.DefaultTabs.underlineColor()
    }

    private fun disabledActiveColor(): Color {
      return JBUI.CurrentTheme.DefaultTabs.inactiveUnderlineColor()
    }
  }
}
