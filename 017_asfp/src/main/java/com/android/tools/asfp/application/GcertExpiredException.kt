package com.android.tools.asfp.application

/** Thrown by [requireGcert] when an internal user's certificate has expired. */
class GcertExpiredException : IllegalStateException("LOAS certificates are expired: run gcert")
