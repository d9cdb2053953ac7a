/*
 * Names whether a tab is placed as VISIBLE or in the BACKGROUND.
 */
package com.android.tools.sherlock.common.perfetto.control

enum class TabPlacement {
  VISIBLE,
  BACKGROUND,
}
