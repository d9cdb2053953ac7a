/*
 * Shows the state of next edit prediction as a status bar icon with a tooltip, and the factory
 * offers the widget only while the prediction flag is on. Each widget subscribes in its init block
 * to three flows and one settings topic, keeping the latest value of each in a field. Every change
 * recomputes the icon and tooltip from all four fields and asks the status bar to repaint, which
 * happens only once install has stored that bar. Clicking the widget opens a configuration menu
 * whose popup is disposed with the widget.
 */
package com.google.tools.aiplugin.editor.predictionservices

import com.android.studio.ml.bot.StudioBotFlags
import com.google.common.cache.CacheBuilder
import com.google.common.cache.CacheLoader
import com.google.common.cache.LoadingCache
import com.google.tools.aiplugin.editor.predictionservices.configuration.NextEditPredictionSettings
import com.intellij.icons.AllIcons
import com.intellij.ide.DataManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.IconLoader
import com.intellij.openapi.wm.StatusBar
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.StatusBarWidgetFactory
import com.intellij.ui.awt.RelativePoint
import com.intellij.util.Consumer
import com.intellij.util.application
import java.awt.event.MouseEvent
import javax.swing.Icon
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Factory class for creating the Prediction Status Bar Widget.
 * This widget displays the current status of next edit prediction.
 */
class PredictionWidgetFactory : StatusBarWidgetFactory {

  override fun getId(): String = "PredictionWidgetFactory"

  override fun getDisplayName(): String = "Prediction Status"

  override fun createWidget(project: Project, scope: CoroutineScope): StatusBarWidget =
    PredictionStatusBarWidget(project, scope)

  /**
   * The flag is read on every call, so availability follows its current value.
   */
  override fun isAvailable(project: Project) = StudioBotFlags.getInstance().isNextPredictionEnabled

  /**
   * Icon and tooltip are constructor parameters so that copy can pass on what is shown now; the
   * new widget keeps them until its own first update.
   */
  private class PredictionStatusBarWidget(val project: Project,
      val scope: CoroutineScope,
      private var icon: Icon = AllIcons.General.GreenCheckmark,
      private var tooltipText: String = "Next Edit Prediction Status") : StatusBarWidget, StatusBarWidget.IconPresentation, StatusBarWidget.Multiframe {
    private var statusBar: StatusBar? = null
    /**
     * Maps each icon to its greyed-out form for the deferred state, bounded at 20 entries, so
     * updates reuse the disabled icon instead of rebuilding it.
     */
    private val deferredIcons: LoadingCache<Icon, Icon> = CacheBuilder.newBuilder().maximumSize(20).build(object : CacheLoader<Icon, Icon>() {
      override fun load(key: Icon): Icon = IconLoader.getDisabledIcon(key)
    })
    private var lastEvent: PredictionEvent? = null
    private var currentStatus: DeferrableItemProcessor.ProcessorStatus = DeferrableItemProcessor.ProcessorStatus.ACTIVE
    private var isPaused: Boolean = false
    /**
     * Read once here; later changes arrive only through the settings listener in init.
     */
    private var isNepEnabled: Boolean = NextEditPredictionSettings.getInstance().isEnabled

    /**
     * The collectors run in the widget's scope and stop when it is cancelled; the message bus
     * connection is tied to this widget as its disposable parent.
     */
    init {
      scope.launch {
        PredictionService.getInstance(project).predictor.events.collect { event ->
          lastEvent = event
          updatePresentation()
        }
      }
      scope.launch {
        NextEditPredictionController.getInstance(project).activeStatus.collect { status ->
          currentStatus = status
          updatePresentation()
        }
      }
      scope.launch {
        PredictionService.getInstance(project).isPaused.collect { paused ->
          isPaused = paused
          updatePresentation()
        }
      }
      application.messageBus.connect(this).subscribe(NextEditPredictionSettings.TOPIC, object : NextEditPredictionSettings.Listener {
        override fun settingsChanged(settings: NextEditPredictionSettings) {
          isNepEnabled = settings.isEnabled
          updatePresentation()
        }
      })
    }

    /**
     * Disabled beats paused, which beats the event-based look. With no event yet and status
     * DEFERRED, the result is a greyed green checkmark with the tooltip "Next Edit Prediction
     * Status: Ready (Deferred)".
     */
    private fun updatePresentation() {
      if (!isNepEnabled) {
        icon = AllIcons.General.Close
        tooltipText = "Next Edit Prediction Status: Disabled"
      } else if (isPaused) {
        icon = AllIcons.Actions.Pause
        tooltipText = "Next Edit Prediction Status: Paused"
      } else {
        val newIcon = toIcon(lastEvent)
        val newTooltip = "Next Edit Prediction Status: ${lastEvent?.title ?: "Ready"}"
        if (currentStatus == DeferrableItemProcessor.ProcessorStatus.DEFERRED) {
          icon = deferredIcons.get(newIcon)
          tooltipText = "$newTooltip (Deferred)"
        } else {
          icon = newIcon
          tooltipText = newTooltip
        }
      }
      // Before install, statusBar is null, so only the fields change and nothing repaints.
      statusBar?.updateWidget(ID())
    }

    override fun getClickConsumer(): Consumer<MouseEvent> = Consumer { event ->
      val menuService = ConfigurationMenuService.getInstance(project)
      val dataContext = DataManager.getInstance().getDataContext(event.component)
      val popup = menuService.showMenu(dataContext, RelativePoint(event))
      // Registering the popup under the widget disposes it along with the widget.
      Disposer.register(this, popup)
    }

    /**
     * A null event means nothing has happened yet and shows the same checkmark as Success. Forced,
     * Initiated, LlmRequest and LlmResponse share one icon, so these stages look alike.
     */
    private fun toIcon(event: PredictionEvent?): Icon {
      return when (event) {
        is PredictionEvent.Fail -> AllIcons.General.BalloonError
        is PredictionEvent.Flushed -> AllIcons.Debugger.Db_muted_disabled_breakpoint
        is PredictionEvent.Forced -> AllIcons.Actions.ListChanges
        is PredictionEvent.Initiated -> AllIcons.Actions.ListChanges
        is PredictionEvent.LlmRequest -> AllIcons.Actions.ListChanges
        is PredictionEvent.LlmResponse -> AllIcons.Actions.ListChanges
        is PredictionEvent.Outdated -> AllIcons.General.BalloonWarning
        is PredictionEvent.Success -> AllIcons.General.GreenCheckmark
        // Display the ready/idle state.
        null -> AllIcons.General.GreenCheckmark
      }
    }

    override fun install(statusBar: StatusBar) {
      this.statusBar = statusBar
    }

    override fun getPresentation(): StatusBarWidget.WidgetPresentation = this

    override fun getTooltipText(): String = tooltipText

    override fun getIcon(): Icon = icon

    override fun ID(): String = "PredictionStatusBarWidget"

    /**
     * The copy gets fresh state fields and starts its own subscriptions.
     */
    override fun copy() = PredictionStatusBarWidget(project, scope, icon, tooltipText)
  }
}
