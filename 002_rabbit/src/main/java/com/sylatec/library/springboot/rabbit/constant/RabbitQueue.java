package com.sylatec.library.springboot.rabbit.constant;

/**
 * Queue names double as routing-key prefixes.
 */
public interface RabbitQueue {

    /**
     * 测试主要
     */
    String TEST_1 = "test_1";

    /**
     * 测试主要
     */
    String TEST_2 = "test_2";

}
