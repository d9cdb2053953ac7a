// Stand-in for Android's com.android.tools.module.ViewClass: a view class a layout can name.
package com.android.tools.module

interface ViewClass {
  val qualifiedName: String?
}
