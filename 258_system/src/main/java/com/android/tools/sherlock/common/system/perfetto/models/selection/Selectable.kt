package com.android.tools.sherlock.common.system.perfetto.models.selection

import com.android.tools.sherlock.common.system.perfetto.TimeSpan

/**
 * Derived classes provide a way for their internal state to be combined into selection when
 * time-range and [Selection.CombiningBuilder] are provided.
 */
interface Selectable {

  /**
   * When implemented combines the selectable's state with internal [builder] (Selection.CombiningBuilder) provided.
   *
   *  If the derived [Selectable] doesn't have any selection needs this method can be left blank.
   *
   *  @param builder The [Selection.CombiningBuilder] that acts as the public interface into adding
   * selection criteria.
   *
   *  @param range The time-range in which queries, if needed, should run when building a selection
   */
  fun computeSelection(builder: Selection.CombiningBuilder, range: TimeSpan)
}
