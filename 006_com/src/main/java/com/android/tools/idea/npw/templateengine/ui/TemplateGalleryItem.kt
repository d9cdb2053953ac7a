package com.android.tools.idea.npw.templateengine.ui

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap
import com.android.template.engine.TemplateDefinition
import com.android.tools.idea.npw.project.GridItem
import com.android.tools.idea.npw.template.PromotedPluginInstallTracker
import com.android.tools.idea.npw.templateengine.api.PromotionCardSpec
import com.android.tools.idea.npw.templateengine.services.ExternalTemplate
import icons.StudioIllustrationsCompose
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Icon

/**
 * Common interface shared by values rendered in the template gallery — both the
 * templates (via [Standard] and [External], backed by the engine's `TemplateDefinition`)
 * and the promotion cards (via [Promotion]). Promotion cards that name a plugin
 * report `isEnabled == false` while that plugin's install is in progress.
 */
internal sealed interface TemplateGalleryItem : GridItem {

  override val title: String
  override val description: String

  /**
   * Sealed subtype representing a [TemplateGalleryItem] that always has a
   * [TemplateDefinition] backing it. Used by the kinds that hold engine templates
   * ([Standard] and [External]) so [Icon] is implemented exactly once.
   */
  sealed class Renderable : TemplateGalleryItem {

    abstract val definition: TemplateDefinition

    override val title: String
      get() = definition.name

    // `TemplateDefinition` doesn't carry a separate description.
    override val description: String
      get() = ""

    @Composable
    override fun Icon() {
      // Theme-aware icon load keyed on (definition, isDark), so a theme change
      // reloads the image. The decode runs on the default dispatcher.
      val isDark = JewelTheme.isDark
      val imageBitmap by
        produceState<ImageBitmap?>(initialValue = null, key1 = definition, key2 = isDark) {
          // A null result from the loader leaves the placeholder showing.
          value = withContext(Dispatchers.Default) { loadIconImageBitmap(this@Renderable, isDark) }
        }
      if (imageBitmap == null) {
        // Generic "template with no custom thumb" placeholder.
        Icon(
          key = StudioIllustrationsCompose.Wizards.noActivity,
          contentDescription = "",
        )
      } else {
        // The non-null assertion is needed because a delegated property can't be smart-cast after
        // the null check.
        Image(bitmap = imageBitmap!!, contentDescription = "")
      }
    }
  }

  /**
   * Core template cell. Backed by an engine [TemplateDefinition]; title and icon
   * are derived from the definition through `Renderable`'s shared implementations.
   */
  data class Standard(override val definition: TemplateDefinition) : Renderable()

  /**
   * External template cell. The wrapping [ExternalTemplate] holds the
   * [TemplateDefinition], so title and icon come through `Renderable`.
   */
  data class External(val template: ExternalTemplate) : Renderable() {
    /**
     * This is a getter rather than a constructor property, so data-class equality and hashing
     * depend only on the wrapped template.
     */
    override val definition: TemplateDefinition
      get() = template.definition
  }

  /**
   * In-gallery promotion card. Backed by a [PromotionCardSpec]. [title] and
   * [description] come from the spec; [isEnabled] is `false` while the spec's
   * plugin is being installed.
   */
  data class Promotion(val spec: PromotionCardSpec) : TemplateGalleryItem {
    override val title: String
      get() = spec.title

    override val description: String
      get() = spec.description

    override val isEnabled: Boolean
      get() = !spec.pluginId.let { it != null && PromotedPluginInstallTracker.isInstalling(it) }

    @Composable
    override fun Icon() {
      val thumb = spec.thumb
      // The spec's own composable draws the thumbnail in place of the shared placeholder.
      if (thumb != null) thumb()
      else {
        Icon(
          key = StudioIllustrationsCompose.Wizards.noActivity,
          contentDescription = "",
        )
      }
    }
  }
}
