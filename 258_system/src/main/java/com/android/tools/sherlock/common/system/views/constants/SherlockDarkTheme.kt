package com.android.tools.sherlock.common.system.views.constants

/** The palette for the IDE's dark looks. */
class SherlockDarkTheme : ThemePalette
