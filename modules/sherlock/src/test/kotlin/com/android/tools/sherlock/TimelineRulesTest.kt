/*
 * Exercises timeline rules with no trace loaded. They cover when cached track data can answer a
 * new request, how requests are widened, where a flat counter is drawn, how the panel-tree filter
 * hides and sizes panels, and how search navigation steps through results and reports each step to
 * listeners. Named is a minimal leaf panel that the filter matches by its title and one tag
 * derived from it.
 */
package com.android.tools.sherlock

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.state.TraceSearchState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.Track
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.CopyablePanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.FilterablePanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Panel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.RenderContext
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.SliceTarget
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.counters.SimpleCounterPanel
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The rules the timeline rests on: which track data is fetched again, the track filter, search navigation. */
class TimelineRulesTest {
  @Test
  fun `cached track data serves finer or equal requests inside its range, and requests widen to multiples`() {
    val cached = Track.DataRequest(TimeSpan(0, 1000), 10)
    // A cached request serves a new one when the new range lies inside its own and the new second
    // value is at least the cached 10. So 200..800 at 50 is served, 5 is not, and 900..1100 runs
    // past 1000.
    assertTrue(cached satisfies Track.DataRequest(TimeSpan(200, 800), 50))
    assertFalse(cached satisfies Track.DataRequest(TimeSpan(200, 800), 5))
    assertFalse(cached satisfies Track.DataRequest(TimeSpan(900, 1100), 50))

    // Widening extends both sides to rounder bounds: 120..170 becomes 50..250, and 20..120 would
    // drop below zero, so its start stays at 0 while its end reaches 300.
    assertEquals(TimeSpan(50, 250), Track.DataRequest(TimeSpan(120, 170), 1).skirt().range)
    // A range near zero is not widened below it.
    assertEquals(TimeSpan(0, 300), Track.DataRequest(TimeSpan(20, 120), 1).skirt().range)
  }

  @Test
  fun `a counter whose value never changes is drawn on the track's bottom row`() {
    // With one sample, a zero global range and no dynamic scaling, the value 0.0 maps to y 34.0 in
    // a height of 35.0, one unit above the bottom edge.
    val (min, range) = SimpleCounterPanel.computeYRange(listOf(0.0), globalMin = 0.0, globalRange = 0.0, dynamicScaling = false)
    assertEquals(34.0, SimpleCounterPanel.valueToY(0.0, min, range, height = 35.0))
  }

  private class Named(val title: String) : Panel.Base(), FilterablePanel, CopyablePanel<Named> {
    override val preferredHeight = 20.0

    override fun render(ctx: RenderContext, repainter: Panel.Repainter) {}

    /**
     * A panel matches on its title or on the single tag "tag-" plus its title.
     */
    override fun include(matcher: FilterablePanel.QueryMatcher) = matcher.matches(title, listOf("tag-$title"))

    override fun copy(depth: Int) = this
  }

  @Test
  fun `the track filter keeps matching tracks and the groups holding them`() {
    val inner = CopyablePanel.Group().apply {
      add(Named("RenderThread"))
      add(Named("binder"))
    }
    val root = CopyablePanel.Group().apply {
      add(Named("CPU 0"))
      add(inner)
    }
    val matcher = FilterablePanel.QueryMatcher.create("render thread", false)
    // Filterable panels get Include when the matcher accepts them; every other panel gets
    // DescendOrExclude, so the groups are searched through rather than matched.
    root.updateFilter { if (it is FilterablePanel) { if (it.include(matcher)) Panel.FilterValue.Include else Panel.FilterValue.DescendOrExclude } else Panel.FilterValue.DescendOrExclude }
    // Every word must match (ignoring case): "RenderThread" has both, "CPU 0" neither.
    assertTrue(root.isFiltered(0))
    // The root's second child is the inner group, which stays shown because it holds RenderThread,
    // while binder inside it is hidden.
    assertFalse(root.isFiltered(1))
    assertFalse(inner.isFiltered(0))
    assertTrue(inner.isFiltered(1))
    // Only shown panels take room.
    assertEquals(20.0, root.preferredHeight)

    // Tags match too; a regex that does not compile matches nothing.
    assertTrue(FilterablePanel.QueryMatcher.create("tag-bind", false).matches("binder", listOf("tag-binder")))
    assertFalse(FilterablePanel.QueryMatcher.create("(", true).matches("(", emptyList()))
    // Clearing the filter shows everything again.
    root.updateFilter { Panel.FilterValue.Include }
    // Three leaf panels of 20.0 each give 60.0 once all are shown, so the groups add no height of
    // their own.
    assertEquals(60.0, root.preferredHeight)
  }

  @Test
  fun `search results are walked in both directions, wrapping at the ends`() {
    val search = TraceSearchState()
    val shown = mutableListOf<Long>()
    search.addListener(
      object : TraceSearchState.Listener {
        override fun onNavigateToTarget(target: SliceTarget) {
          shown.add(target.id)
        }
      }
    )
    // updateResults already moves to the first result, which records 1 before any navigate call.
    search.updateResults("q", listOf(SliceTarget.TrackSlice(1), SliceTarget.CpuSchedSlice(2), SliceTarget.TrackSlice(3)))
    // Going backward from the first result wraps to the last one (3); the two forward steps then
    // wrap to 1 and move on to 2.
    search.navigate(isNext = false)
    search.navigate(isNext = true)
    search.navigate(isNext = true)
    assertEquals(listOf(1L, 3L, 1L, 2L), shown)
  }
}
