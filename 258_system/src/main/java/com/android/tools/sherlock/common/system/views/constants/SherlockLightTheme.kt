package com.android.tools.sherlock.common.system.views.constants

/** The palette for the IDE's light looks. */
class SherlockLightTheme : ThemePalette
