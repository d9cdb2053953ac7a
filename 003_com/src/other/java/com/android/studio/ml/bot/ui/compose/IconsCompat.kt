package com.android.studio.ml.bot.ui.compose

import com.intellij.ui.DeferredIcon
import com.intellij.ui.RetrievableIcon
import com.intellij.ui.icons.CompositeIcon
import com.intellij.ui.icons.IconPathProvider
import com.intellij.ui.icons.IconWrapperWithToolTipComposite
import javax.swing.Icon

/**
 * Obtains an [IconPathProvider] from an [Icon] or `null` if it can not be extracted.
 *
 * 1. If `this` is an [IconPathProvider]. Return `this`.
 * 1. Unwrap [RetrievableIcon] if possible and check again.
 * 1. Check the unwrapped icon, and, if it is a [CompositeIcon], its sub-icons and their sub-icons:
 *    an [IconPathProvider] is returned itself, a [DeferredIcon] returns its `baseIcon` if that is
 *    an [IconPathProvider], and a [RetrievableIcon] is unwrapped recursively.
 */
fun Icon.asIconPathProviderOrNull(): Icon? {
  if (this is IconPathProvider) return this

  val potentiallyUnwrappedIcon = if (this is RetrievableIcon) retrieveIcon()!! else this

  if (potentiallyUnwrappedIcon is IconPathProvider) return potentiallyUnwrappedIcon

  // I'm not sure whether we need to support nested CompositeIcons. But better safe than sorry.
  val subIcons = potentiallyUnwrappedIcon.childIcons()
  // Only two levels of CompositeIcon nesting are searched; deeper icons are never visited.
  val nestedSubIcons = subIcons.flatMap { it.childIcons() }

  // The icon itself is checked before its children and then its grandchildren, so the shallowest
  // match wins.
  listOf(potentiallyUnwrappedIcon, *subIcons.toTypedArray(), *nestedSubIcons.toTypedArray())
    .forEach { currentIcon ->
      if (currentIcon is IconPathProvider) return currentIcon
      if (currentIcon is DeferredIcon) {
        val baseIcon = currentIcon.baseIcon
        if (baseIcon is IconPathProvider) return baseIcon
      }
      if (currentIcon is RetrievableIcon) {
        // A null result means the retrieved icon was neither a path provider nor a known wrapper,
        // so the search moves on.
        retrieveIcon(currentIcon)?.let { return it }
      }
    }

  return null
}

/**
 * Non-composite icons have no children, so they are checked only as themselves.
 */
private fun Icon.childIcons(): List<Icon> =
  if (this is CompositeIcon) (0 until iconCount).map { getIcon(it) } else emptyList()

/** Returns the icon that is being retrieved. */
private fun retrieveIcon(retrievable: RetrievableIcon): Icon? {
  val retrieved = retrievable.retrieveIcon()

  return when (retrieved) {
    // We reached the target icon.
    is IconPathProvider -> retrieved
    // The icon is wrapped, so we recursively unwrap it (e.g., RetrievableIconWrapper).
    is IconWrapperWithToolTipComposite -> retrieveIcon(retrieved)
    else -> null
  }
}
