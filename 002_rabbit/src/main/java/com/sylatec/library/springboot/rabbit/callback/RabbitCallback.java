package com.sylatec.library.springboot.rabbit.callback;

/**
 * Rabbit消费回调函数
 */
public interface RabbitCallback {

    /**
     * 消费消息回调
     *
     * @param body 消息体
     */
    void consume(String body);

}
