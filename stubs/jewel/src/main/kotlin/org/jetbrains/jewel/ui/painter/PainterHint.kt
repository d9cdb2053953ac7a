// Stand-in for Jewel's PainterHint (org.jetbrains.jewel.ui.painter): a hint on how an icon is painted.
package org.jetbrains.jewel.ui.painter

interface PainterHint
