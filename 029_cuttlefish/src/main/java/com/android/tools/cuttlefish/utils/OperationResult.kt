/*
 * Holds either a success value or an error value. Nothing fills the unused side, so Ok and Error
 * each fit any OperationResult through covariance.
 */
package com.android.tools.cuttlefish.utils

sealed interface OperationResult<out T, out E> {
    data class Ok<out T>(val value: T) : OperationResult<T, Nothing>
    data class Error<out E>(val value: E) : OperationResult<Nothing, E>

    fun isOk(): Boolean = this is Ok
    fun isError(): Boolean = this is Error

    /**
     * An Error passes through unchanged, and transform never runs.
     */
    fun <T2> map(transform: (T) -> T2): OperationResult<T2, E> = when (this) {
        is Ok -> Ok(transform(value))
        is Error -> this
    }

    /**
     * Throws on an Error, so call isOk() first.
     */
    fun ok(): T = when (this) {
        is Ok -> value
        is Error -> throw IllegalStateException("OperationResult is Error")
    }

    fun error(): E = when (this) {
        is Ok -> throw IllegalStateException("OperationResult is Ok")
        is Error -> value
    }
}
