/*
 * Offers AppInfo.writeName as a Function over Strings, always writing to the zip stream given at
 * construction.
 */
package com.android.tools.r8.utils;

import java.util.function.Function;
import java.util.zip.ZipOutputStream;

public final class ZipWriterFunction implements Function {
    public final ZipOutputStream f$0;

    public ZipWriterFunction(ZipOutputStream zipOutputStream) {
        this.f$0 = zipOutputStream;
    }

    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        // The stream is shared by every apply call, so results depend on the order of those calls.
        return AppInfo.writeName(this.f$0, (String) obj);
    }
}
