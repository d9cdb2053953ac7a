package com.android.tools.sherlock.common.system.services

import com.android.tools.sherlock.common.system.views.constants.Theme
import com.intellij.openapi.components.Service
import com.intellij.openapi.util.IconLoader
import com.intellij.util.getApplication
import com.jetbrains.rd.util.concurrentMapOf
import javax.swing.Icon

/**
 * Application-level service for loading theme-specific icons.
 *
 * Pre-loads all icons during initialization and provides fast access through a cache.
 */
@Service(Service.Level.APP)
class ThemeIconLoaderService {

  companion object {
    /**
     * Convenience getter for the service instance.
     */
    fun getInstance(): ThemeIconLoaderService = getApplication().getService(ThemeIconLoaderService::class.java)
  }

  /**
   * Concurrent map, because getIcon and reloadIcons can run on different threads.
   */
  private val iconCache: MutableMap<String, Icon> = concurrentMapOf()

  init {
    loadIcons()
  }

  /**
   * Gets an icon from the cache by its path. If the icon is not in the cache,
   * it will be loaded and added to the cache first.
   *
   * @param name The name or path of the icon to get
   * @return The loaded icon
   */
  fun getIcon(name: String): Icon {
    return iconCache.getOrPut(name) { loadIcon(name) }
  }

  /**
   * Clears the icon cache and loads all icons again.
   *
   * This method should be called when the Look and Feel changes and icons need to be refreshed to match the new theme.
   */
  fun reloadIcons() {
    // Between clear and reload, getIcon still works: missing entries are loaded on demand.
    iconCache.clear()
    loadIcons()
  }

  /**
   * Loads all icons defined in [Theme.Icon].
   */
  private fun loadIcons() {
    for (icon in Theme.Icon.entries) {
      loadIcon(icon.iconPath)
    }
  }

  /**
   * Loads an icon by its name or path.
   *
   * @param iconPath The path or name of the icon to load
   * @return The loaded icon
   */
  private fun loadIcon(iconPath: String): Icon {
    // Relative names resolve under /icons/: "foo.svg" becomes "/icons/foo.svg". A leading slash is
    // kept as given.
    val fullPath = if (iconPath.startsWith("/")) iconPath else "/icons/$iconPath"
    // The path is resolved against this class's class loader.
    return IconLoader.getIcon(fullPath, ThemeIconLoaderService::class.java)
  }
}
