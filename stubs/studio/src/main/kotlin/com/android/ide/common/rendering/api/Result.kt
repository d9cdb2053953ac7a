// Stand-in for the host's com.android.ide.common.rendering.api.Result: how a render ended.
package com.android.ide.common.rendering.api

/**
 * Unlike the layoutlib Result, this stub has no Status or attached data: it keeps only success,
 * the message and the exception.
 */
class Result private constructor(private val success: Boolean, private val errorMessage: String?, private val exception: Throwable?) {
  fun isSuccess(): Boolean = success

  fun getErrorMessage(): String? = errorMessage

  fun getException(): Throwable? = exception

  companion object {
    @JvmStatic fun success(): Result = Result(true, null, null)

    @JvmStatic fun error(message: String, exception: Throwable? = null): Result = Result(false, message, exception)
  }
}
