package com.android.tools.sherlock.common.system.views.perfetto.trace.panel

import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.Track
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.awt.Cursor
import java.awt.Point
import java.util.function.Consumer
import javax.swing.JComponent
import javax.swing.SwingUtilities

/**
 * A part of the timeline drawn on a [RenderContext]: a track, a group of tracks or a root. Panels
 * are laid out top to bottom; each works in its own coordinates, (0, 0) at its top left corner.
 */
interface Panel {
  /** The height the panel wants to be drawn at. */
  val preferredHeight: Double

  fun setSize(width: Double, height: Double)

  fun render(ctx: RenderContext, repainter: Repainter)

  /** Starts a drag at (x, y), with the modifier keys [mods] held. */
  fun onDragStart(x: Double, y: Double, mods: Int): Dragger = Dragger.NONE

  /** The pointer moved to (x, y): returns what is hovered. */
  fun onMouseMove(repainter: Repainter, x: Double, y: Double, mods: Int): Hover = Hover.NONE

  /**
   * Applies a filter: [include] tells for each panel whether it shows. Returns whether this panel
   * shows.
   */
  fun updateFilter(include: (Panel) -> FilterValue): Boolean = include(this) != FilterValue.DescendOrExclude

  /** What a filter does with a panel. */
  enum class FilterValue {
    /** The panel shows, with all it holds. */
    Include,
    /** The panel shows if something it holds matches; a panel holding nothing is hidden. */
    DescendOrExclude,
    /** The panel shows if something it holds matches; a panel holding nothing shows. */
    DescendOrInclude,
  }

  /** A panel with a size. */
  abstract class Base : Panel {
    var width = 0.0
      private set
    var height = 0.0
      private set

    override fun setSize(width: Double, height: Double) {
      this.width = width
      this.height = height
    }
  }

  /** Asks for parts of the timeline to be drawn again. */
  fun interface Repainter {
    fun repaint(area: Area)

    /** The same repainter, for a panel drawn at (dx, dy) of this one. */
    fun translated(dx: Double, dy: Double): Repainter = Repainter { repaint(it.translate(dx, dy)) }

    /** Hands a track's data to its panel on the UI thread, then repaints the panel. */
    fun <T> onUiThread(): Track.OnUiThread<T> {
      val repainter = this
      return object : Track.OnUiThread<T> {
        override fun onUiThread(future: ListenableFuture<T>, callback: Consumer<T>) {
          Futures.addCallback(
            future,
            object : FutureCallback<T> {
              override fun onSuccess(result: T) {
                callback.accept(result)
                repaint()
              }

              override fun onFailure(t: Throwable) {}
            },
            { SwingUtilities.invokeLater(it) },
          )
        }

        override fun repaint() = repainter.repaint(Area.FULL)
      }
    }
  }

  /** What the pointer is over: what it redraws, its cursor and what a click does. */
  interface Hover {
    /** The area to draw again when the hover starts or stops. */
    val redraw: Area
      get() = Area.EMPTY

    /** Whether the hover draws over other panels (a tooltip). */
    val isOverlay: Boolean
      get() = false

    val cursor: Cursor?
      get() = null

    /** Handles a click; returns whether it was handled. */
    fun click(): Boolean = false

    fun click(owner: JComponent, point: Point): Boolean = click()

    fun rightClick(): Boolean = false

    fun rightClick(owner: JComponent, point: Point): Boolean = rightClick()

    /** The pointer left. */
    fun stop() {}

    /** The same hover, for a panel drawn at (dx, dy) of this one. */
    fun translated(dx: Double, dy: Double): Hover {
      if (this === NONE) return this
      val hover = this
      return object : Hover by hover {
        override val redraw: Area
          get() = hover.redraw.translate(dx, dy)
      }
    }

    /** The same hover, with [action] run on clicks it does not handle. */
    fun withClick(action: () -> Boolean): Hover {
      val hover = this
      return object : Hover by hover {
        override fun click(): Boolean = hover.click() || action()

        override fun click(owner: JComponent, point: Point): Boolean = hover.click(owner, point) || action()
      }
    }

    companion object {
      val NONE: Hover = object : Hover {}
    }
  }

  /** A drag in progress. */
  interface Dragger {
    /** The pointer moved to (x, y); returns the area to draw again. */
    fun onDrag(x: Double, y: Double): Area

    fun onDragEnd(x: Double, y: Double): Area

    fun translated(dx: Double, dy: Double): Dragger {
      if (this === NONE) return this
      val dragger = this
      return object : Dragger {
        override fun onDrag(x: Double, y: Double): Area = dragger.onDrag(x - dx, y - dy).translate(dx, dy)

        override fun onDragEnd(x: Double, y: Double): Area = dragger.onDragEnd(x - dx, y - dy).translate(dx, dy)
      }
    }

    companion object {
      val NONE: Dragger =
        object : Dragger {
          override fun onDrag(x: Double, y: Double) = Area.EMPTY

          override fun onDragEnd(x: Double, y: Double) = Area.EMPTY
        }
    }
  }

  /** A panel holding other panels, some of which a filter may hide. */
  interface Grouper : Panel {
    val count: Int

    fun getPanelAt(idx: Int): Panel

    fun setFiltered(idx: Int, isFiltered: Boolean)

    fun isFiltered(idx: Int): Boolean

    fun setVisible(idx: Int, isVisible: Boolean)

    override fun updateFilter(include: (Panel) -> FilterValue): Boolean {
      var anyShown = false
      for (idx in 0 until count) {
        val panel = getPanelAt(idx)
        val shown =
          when (include(panel)) {
            // Everything under an included panel shows.
            FilterValue.Include -> {
              panel.updateFilter { FilterValue.Include }
              true
            }
            FilterValue.DescendOrExclude -> panel is Grouper && panel.updateFilter(include)
            FilterValue.DescendOrInclude -> if (panel is Grouper) panel.updateFilter(include) else true
          }
        setFiltered(idx, !shown)
        anyShown = anyShown || shown
      }
      return anyShown
    }
  }
}
