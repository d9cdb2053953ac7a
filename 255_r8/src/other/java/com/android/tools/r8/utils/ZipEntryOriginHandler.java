/*
 * Feeds each zip entry and its stream into AppInfo.Builder.addZipEntry, tagged with the builder
 * and origin fixed at construction.
 */
package com.android.tools.r8.utils;

import com.android.tools.r8.origin.Origin;

import java.io.InputStream;
import java.util.zip.ZipEntry;

public final class ZipEntryOriginHandler implements ZipReader.EntryHandler {
    public final AppInfo.Builder f$0;
    public final Origin f$1;

    public ZipEntryOriginHandler(AppInfo.Builder builder, Origin origin) {
        this.f$0 = builder;
        this.f$1 = origin;
    }

    @Override // com.android.tools.r8.utils.ZipReader.EntryHandler
    public final void handle(ZipEntry zipEntry, InputStream inputStream) {
        // Every entry read through this handler gets the same stored origin.
        AppInfo.Builder.addZipEntry(this.f$0, this.f$1, zipEntry, inputStream);
    }
}
