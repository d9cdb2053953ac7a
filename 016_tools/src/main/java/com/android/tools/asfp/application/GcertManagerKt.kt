/*
 * Throws GcertExpiredException when an internal build lacks production access.
 */
@file:JvmName("GcertManagerKt")

package com.android.tools.asfp.application

fun requireGcert() {
  if(AsfpApplicationManager.instance.isInternal && !GcertManager.instance.hasProdAccess) {
    throw GcertExpiredException()
  }
}
