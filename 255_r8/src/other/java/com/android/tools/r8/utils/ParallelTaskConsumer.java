/*
 * Submits work per accepted item by calling ParallelUtils.runTask with a task group, a list, an
 * executor and an indexed function captured at construction.
 */
package com.android.tools.r8.utils;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

public final class ParallelTaskConsumer implements Consumer {
    public final TaskGroup f$0;
    /**
     * Kept by reference and shared by every accept call, so all items passed through this consumer
     * reach the same list.
     */
    public final List f$1;
    public final ExecutorService f$2;
    public final IndexedFunction f$3;

    public ParallelTaskConsumer(TaskGroup taskGroup, List list, ExecutorService executorService, IndexedFunction indexedFunction) {
        this.f$0 = taskGroup;
        this.f$1 = list;
        this.f$2 = executorService;
        this.f$3 = indexedFunction;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        // The accepted item goes last; the four stored values are the same for every item.
        ParallelUtils.runTask(this.f$0, this.f$1, this.f$2, this.f$3, obj);
    }
}
