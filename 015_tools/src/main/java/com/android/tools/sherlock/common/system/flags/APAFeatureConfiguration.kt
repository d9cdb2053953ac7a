package com.android.tools.sherlock.common.system.flags

/**
 * How far along a feature is, as the flag file names it, and the level the running build is
 * configured at (property `flags.configuration.level`). A feature is on when the running level's
 * [stabilityLevel] does not exceed the feature's: an internal build runs every listed feature, a
 * complete (released) build only the complete ones.
 */
enum class APAFeatureConfiguration(val stabilityLevel: Int) {
  INTERNAL(1),
  PREVIEW(2),
  COMPLETE(3),
}
