// Stand-in for Jewel's Stateful painter hint: the icon follows a component's state.
package org.jetbrains.jewel.ui.painter.hints

import org.jetbrains.jewel.ui.painter.PainterHint

class Stateful(val state: Any) : PainterHint
