package com.android.studio.ml.aida

import com.android.studio.ml.SmlCodeEditedListener

/** The AIDA provider's listener for edits of generated code. */
object AidaCodeEditedListener : SmlCodeEditedListener {
  fun getInstance(): AidaCodeEditedListener = this
}
