/*
 * Runs TaskRunner.buildMap for each key and value pair with four stored values.
 */
package com.android.tools.r8.utils;

import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

public final class MapBuildingBiConsumer implements BiConsumer {
    public final Function f$0;
    public final Function f$1;
    public final Map f$2;
    /**
     * The two functions, the target map and the BiFunction keep this order in every call to
     * buildMap.
     */
    public final BiFunction f$3;

    public MapBuildingBiConsumer(Function function, Function function2, Map map, BiFunction biFunction) {
        this.f$0 = function;
        this.f$1 = function2;
        this.f$2 = map;
        this.f$3 = biFunction;
    }

    @Override // java.util.function.BiConsumer
    public final void accept(Object obj, Object obj2) {
        // The map is held by reference, so any changes buildMap makes to it are seen by whoever
        // passed it in.
        TaskRunner.buildMap(this.f$0, this.f$1, this.f$2, this.f$3, obj, obj2);
    }
}
