package com.android.tools.sherlock.common.system.views.perfetto.trace.panel

import com.intellij.ide.ui.UISettings
import com.intellij.util.ui.StartupUiUtil
import java.awt.Font
import java.awt.font.FontRenderContext
import java.awt.geom.Rectangle2D
import java.util.concurrent.ConcurrentHashMap

/**
 * Measures text and provides fonts derived from the base Swing UI font, falling back to a default
 * font when the UI settings aren't initialized yet.
 */
class TextMeasurerImpl : TextMeasurer {
  companion object {
    /**
     * Font name reported by the UI settings while they aren't initialized yet. See
     * [UISettings.getFontFace], [UISettings.getFontSize].
     */
    private const val UNINITIALIZED_FONT_NAME = ".SF NS Text"

    /** Fallback font if the UI settings are not initialized. */
    private val defaultFont = Font("Inter", Font.PLAIN, 13)
  }

  // Cache of derived fonts, keyed by the base font plus style and size.
  private val derivedFonts = ConcurrentHashMap<DerivedFontKey, Font>()

  /**
   * The default size of 13 matches defaultFont.
   */
  override fun measure(text: String, style: Int): Rectangle2D = measure(text, style, 13f)

  override fun measure(text: String, style: Int, sizePx: Float): Rectangle2D =
    measure(text, getFont(style, sizePx))

  override fun getFont(style: Int, sizePx: Float): Font {
    val base = getBaseUIFont()
    // Fonts that already match the requested style and size are returned as-is and never cached.
    if (base.style == style && base.size2D == sizePx) return base

    // The key includes the base font, so a change of UI font produces new entries instead of
    // reusing fonts derived from the old one. Earlier entries stay in the map.
    val key = DerivedFontKey(base, style, sizePx)
    return derivedFonts.computeIfAbsent(key) { it.base.deriveFont(it.style, it.sizePx) }
  }

  /** Measures [text]'s bounds in [font], with antialiasing and fractional metrics. */
  private fun measure(text: String, font: Font): Rectangle2D {
    // A null transform means identity. Both flags on give antialiased, fractional-metric bounds.
    val frc = FontRenderContext(null, true, true)
    return font.getStringBounds(text, frc)
  }

  /**
   * Returns the base Swing font for body text, using [defaultFont] as a fallback if the UI
   * settings are not initialized.
   */
  private fun getBaseUIFont(): Font {
    val uiSettings = UISettings.getInstance()

    // UISettings returns unusable font face/size values when not initialized.
    return if (uiSettings.isFontUninitialized()) {
      defaultFont
    } else {
      // Use Swing label font, which has the "Override default UI font" in Settings applied to it.
      StartupUiUtil.getLabelFont()
    }
  }

  /**
   * Returns `true` if the UI settings are not fully initialized.
   * See [UNINITIALIZED_FONT_NAME] for more information.
   */
  private fun UISettings.isFontUninitialized(): Boolean {
    val fontName = fontFace
    val fontSize = fontSize
    // A missing or placeholder face, or a zero size, is enough on its own to fall back to
    // defaultFont.
    val isDefaultFontName = fontName.isNullOrEmpty() || (fontName == UNINITIALIZED_FONT_NAME)
    val isDefaultFontSize = fontSize == 0
    return isDefaultFontName || isDefaultFontSize
  }

  /** Cache key: structural font identity (Font equality/hash) plus the derived style and size. */
  private data class DerivedFontKey(val base: Font, val style: Int, val sizePx: Float)
}
