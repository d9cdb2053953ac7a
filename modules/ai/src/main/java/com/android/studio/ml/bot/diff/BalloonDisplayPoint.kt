package com.android.studio.ml.bot.diff

import com.intellij.ui.awt.RelativePoint
import java.awt.Point
import java.awt.event.MouseEvent

/** Where a balloon opened by this click shows: just below the clicked point (written from its callers). */
internal fun MouseEvent.toBalloonDisplayPoint(): RelativePoint = RelativePoint(component, Point(x, y + 4))
