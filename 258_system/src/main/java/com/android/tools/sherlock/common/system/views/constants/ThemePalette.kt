package com.android.tools.sherlock.common.system.views.constants

/** The trace viewer's colour set for the IDE's current look, light or dark. */
interface ThemePalette
