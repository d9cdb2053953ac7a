// Stand-in for Jewel's ExperimentalJewelApi opt-in marker.
package org.jetbrains.jewel.foundation

@RequiresOptIn(level = RequiresOptIn.Level.WARNING)
@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalJewelApi
