/*
 * List helpers.
 */
package kd.opmc.pbs.common.utils;

import java.util.List;
import java.util.function.Consumer;

/**
 * Batches are subList views of the input: with 7 items and batchSize 3 the action receives items
 * 0-2, 3-5, then 6 alone, and an empty list triggers no call.
 */
public class ListUtils {

    /**
     * 分批执行：按batchSize切分list，逐批调用action
     */
    public static <T> void excute(List<T> list, int batchSize, Consumer<List<T>> action) {
        for (int from = 0; from < list.size(); from += batchSize) {
            action.accept(list.subList(from, Math.min(from + batchSize, list.size())));
        }
    }

}
