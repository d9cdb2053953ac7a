/*
 * An unchecked exception type that carries nothing but a message.
 */
package com.android.tools.asfp.soong

class PrecheckException(message: String) : RuntimeException(message)
