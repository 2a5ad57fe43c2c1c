package com.sylatec.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 共享线程池; cached, so a long task does not block the others
 */
public class ExecutorUtil {

    private static final ExecutorUtil INSTANCE = new ExecutorUtil();

    private final ExecutorService executorService = Executors.newCachedThreadPool();

    public static ExecutorUtil getInstance() {
        return INSTANCE;
    }

    public void execute(Runnable task) {
        executorService.execute(task);
    }
}
