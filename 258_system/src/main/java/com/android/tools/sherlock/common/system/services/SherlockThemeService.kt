package com.android.tools.sherlock.common.system.services

import com.android.tools.sherlock.common.system.views.constants.SherlockDarkTheme
import com.android.tools.sherlock.common.system.views.constants.SherlockLightTheme
import com.android.tools.sherlock.common.system.views.constants.ThemePalette
import com.intellij.ide.ui.LafManagerListener
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.ui.JBColor
import com.intellij.util.EventDispatcher
import java.util.EventListener

/**
 * Application-scoped service to store the current theme apps should use.
 * Listen to theme changes by subscribing using [addListener].
 */
@Service(Service.Level.APP)
class SherlockThemeService : Disposable {

  companion object {
    /** Convenience getter for the service instance. */
    fun getInstance(): SherlockThemeService = ApplicationManager.getApplication().getService(SherlockThemeService::class.java)
  }

  interface ThemeChangedListener : EventListener {
    fun onThemeChanged(newPalette: ThemePalette)
  }

  private val eventDispatcher: EventDispatcher<ThemeChangedListener> =
    EventDispatcher.create(ThemeChangedListener::class.java)

  /** The current active palette based on the current IDE theme. */
  @Volatile
  var currentPalette: ThemePalette = determinePalette()
    private set

  /**
   * connect(this) ties the subscription to this service, so it ends when the service is disposed.
   */
  init {
    // Listen for IDE theme changes (e.g., user toggles Light/Dark in settings).
    ApplicationManager.getApplication().messageBus.connect(this)
      .subscribe(LafManagerListener.TOPIC, LafManagerListener { updateTheme() })
  }

  private fun updateTheme() {
    // 1. Ask the icon service to reload its icons.
    ThemeIconLoaderService.getInstance().reloadIcons()

    // 2. Notify all listeners that the palette has changed.
    val newPalette = determinePalette()
    // Set before notifying, so listeners that read currentPalette instead of the argument see the
    // new value.
    currentPalette = newPalette
    eventDispatcher.multicaster.onThemeChanged(newPalette)
  }

  private fun determinePalette(): ThemePalette {
    // JBColor.isBright() returns true if the IDE theme is light.
    return if (JBColor.isBright()) SherlockLightTheme() else SherlockDarkTheme()
  }

  /**
   * The listener is removed automatically when disposable is disposed.
   */
  fun addListener(listener: ThemeChangedListener, disposable: Disposable) {
    eventDispatcher.addListener(listener, disposable)
  }

  override fun dispose() {
    // Nothing to clean up specifically here.
  }
}
