package com.android.tools.asfp.icons

import javax.swing.Icon

object AsfpIcons {
  /** The official logo of Android Studio for Platform. */
  @JvmField val Logo: Icon = AsfpIcon("/icons/asfp-logo.svg")
}
