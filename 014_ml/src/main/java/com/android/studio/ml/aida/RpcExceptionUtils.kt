/*
 * Translates an AIDA gRPC failure into the studiobot status types, so callers see one set of
 * status codes. toRpcStatusRuntimeException wraps the output of toRpcStatus in a new studiobot
 * exception.
 */
package com.android.studio.ml.aida

import com.android.tools.idea.studiobot.Status
import com.android.tools.idea.studiobot.StatusRuntimeException

/** Converts an AIDA gRPC exception into a studiobot [StatusRuntimeException]. */
fun toRpcStatusRuntimeException(
  aidaException: aida.io.grpc.StatusRuntimeException,
) = StatusRuntimeException(toRpcStatus(aidaException.status))

/**
 * Maps each AIDA code to the studiobot status with the same name. Because this is a when
 * expression over an enum with no else branch, a code added to the AIDA enum must get its own
 * branch here before this compiles.
 */
fun toRpcStatus(status: aida.io.grpc.Status) =
  when (status.code) {
    aida.io.grpc.Status.Code.OK -> Status.OK
    aida.io.grpc.Status.Code.CANCELLED -> Status.CANCELLED
    aida.io.grpc.Status.Code.UNKNOWN -> Status.UNKNOWN
    aida.io.grpc.Status.Code.INVALID_ARGUMENT -> Status.INVALID_ARGUMENT
    aida.io.grpc.Status.Code.DEADLINE_EXCEEDED -> Status.DEADLINE_EXCEEDED
    aida.io.grpc.Status.Code.NOT_FOUND -> Status.NOT_FOUND
    aida.io.grpc.Status.Code.ALREADY_EXISTS -> Status.ALREADY_EXISTS
    aida.io.grpc.Status.Code.PERMISSION_DENIED -> Status.PERMISSION_DENIED
    aida.io.grpc.Status.Code.RESOURCE_EXHAUSTED -> Status.RESOURCE_EXHAUSTED
    aida.io.grpc.Status.Code.FAILED_PRECONDITION -> Status.FAILED_PRECONDITION
    aida.io.grpc.Status.Code.ABORTED -> Status.ABORTED
    aida.io.grpc.Status.Code.OUT_OF_RANGE -> Status.OUT_OF_RANGE
    aida.io.grpc.Status.Code.UNIMPLEMENTED -> Status.UNIMPLEMENTED
    aida.io.grpc.Status.Code.INTERNAL -> Status.INTERNAL
    aida.io.grpc.Status.Code.UNAVAILABLE -> Status.UNAVAILABLE
    aida.io.grpc.Status.Code.DATA_LOSS -> Status.DATA_LOSS
    aida.io.grpc.Status.Code.UNAUTHENTICATED -> Status.UNAUTHENTICATED
    // The code comes from a Java API, so the compiler allows a null; a missing code is reported as
    // UNKNOWN.
    null -> Status.UNKNOWN
  }
