/*
 * Handles zip entries by passing each one, with its stream and a stored predicate, path and list,
 * to ZipReader.copyMatchingEntry.
 */
package com.android.tools.r8.utils;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;

public final class ZipEntryCopier implements com.android.tools.r8.utils.ZipReader.EntryHandler {
    public final Predicate f$0;
    public final Path f$1;
    /**
     * Kept by reference, so additions made by copyMatchingEntry are seen by whoever supplied the
     * list.
     */
    public final List f$2;

    public ZipEntryCopier(Predicate t, Path path, List list) {
        this.f$0 = t;
        this.f$1 = path;
        this.f$2 = list;
    }

    @Override // com.android.tools.r8.utils.ZipReader.EntryHandler
    public final void handle(ZipEntry zipEntry, InputStream inputStream) {
        // The stream belongs to the current entry and is handed on while handle runs.
        ZipReader.copyMatchingEntry(this.f$0, this.f$1, this.f$2, zipEntry, inputStream);
    }
}
