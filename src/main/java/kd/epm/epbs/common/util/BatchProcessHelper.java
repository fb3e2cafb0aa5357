package kd.epm.epbs.common.util;

import java.util.List;
import java.util.function.Consumer;

/**
 * Works through a list in slices.
 */
public final class BatchProcessHelper {
    private BatchProcessHelper() {
    }

    /** Hands the list to the consumer in slices of at most batchSize, in order; 5 items by 2 give 2, 2, 1. */
    public static <T> void batchConsume(List<T> list, int batchSize, Consumer<List<T>> consumer) {
        for (int from = 0; from < list.size(); from += batchSize) {
            consumer.accept(list.subList(from, Math.min(from + batchSize, list.size())));
        }
    }
}
