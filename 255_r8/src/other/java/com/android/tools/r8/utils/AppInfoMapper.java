/*
 * Adapts AppInfo.mapName to the Function interface: the constructor stores five output-side
 * objects, and every apply call hands all five, in the same order, to that static method together
 * with its argument.
 */
package com.android.tools.r8.utils;

import com.android.tools.r8.graph.ClassRecord;
import com.android.tools.r8.output.OutputRegistry;
import com.android.tools.r8.output.OutputWriter;

import java.util.Map;
import java.util.function.Function;
import java.util.zip.ZipOutputStream;

public final class AppInfoMapper implements Function {
    public final OutputWriter f$0;
    public final ClassRecord f$1;
    public final OutputRegistry f$2;
    public final Map f$3;
    public final ZipOutputStream f$4;

    public AppInfoMapper(OutputWriter outputWriter, ClassRecord classRecord, OutputRegistry outputRegistry, Map map, ZipOutputStream zipOutputStream) {
        this.f$0 = outputWriter;
        this.f$1 = classRecord;
        this.f$2 = outputRegistry;
        this.f$3 = map;
        this.f$4 = zipOutputStream;
    }

    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        // The argument must be a String or null; any other type fails this cast with
        // ClassCastException before AppInfo.mapName is reached.
        return AppInfo.mapName(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, (String) obj);
    }
}
