/*
 * Exposes a POST endpoint at /rabbit/test that floods two queues with messages from a background
 * task and drains them two ways. TEST_1 is drained through RabbitConsumer's one-message-per-call
 * channels. TEST_2 is drained by a @RabbitListener method that acks or requeues each delivery by
 * its error header.
 */
package com.sylatec.library.springboot.rabbit.rest;

import com.sylatec.common.util.ExecutorUtil;
import com.sylatec.library.springboot.rabbit.constant.RabbitQueue;
import com.sylatec.library.springboot.rabbit.consumer.RabbitConsumer;
import com.sylatec.library.springboot.rabbit.producer.RabbitProducer;
import com.google.common.collect.Lists;
import com.rabbitmq.client.Channel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.handler.annotation.Headers;
import org.springframework.messaging.handler.annotation.Payload;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/rabbit")
@Component
public class RabbitTestRest {

    private static final Logger log = LoggerFactory.getLogger(RabbitTestRest.class);

    @Autowired
    private RabbitProducer rabbitProducer;
    @Autowired
    private RabbitConsumer rabbitConsumer;

    @PostMapping(path = "/test")
    public String testRabbit() {
        // Each list is built once and sent as the same payload in every iteration, so every TEST_1
        // message carries list1's single element and every TEST_2 message carries list2's.
        ArrayList<String> list1 = Lists.newArrayList("1");
        ArrayList<String> list2 = Lists.newArrayList("2");
        // All sending and receiving is handed to the executor from ExecutorUtil, so the request
        // thread returns at once.
        ExecutorUtil.getInstance().execute(() -> {
            for (int i = 0; i < 10000; i++) {
                rabbitProducer.send(RabbitQueue.TEST_1, list1);
                rabbitProducer.send(RabbitQueue.TEST_2, list2);
            }

            // One consumer on TEST_1 for each message sent there; each takes one message, and its
            // callback ignores it.
            for (int i = 0; i < 10000; i++) {
                rabbitConsumer.receive(RabbitQueue.TEST_1, message -> {
                });
            }
        });
        // The reply only means the task was submitted, not that any message was sent.
        return "发送成功";
    }


    /**
     * 异步接收用户消息
     *
     * @param message 消息
     * @param channel 消息通道
     * @param header  消息头信息
     */
    @RabbitListener(queues = RabbitQueue.TEST_2)
    public void consume(@Payload Message message, Channel channel, @Headers Map<String, Object> header) {
        // Decodes with the platform default charset, unlike RabbitConsumer, which uses UTF-8.
        String body = new String(message.getBody());
        log.info("收到消息通知，消息内容：{}", body);
        try {
            long tag = message.getMessageProperties().getDeliveryTag();
            // Same rule as RabbitConsumer: an error header triggers a requeuing nack of this one
            // delivery, and otherwise it is acked alone.
            if (header.get("error") != null) {//处理这条消息错误，则重新放入消息队列
                log.error("消息错误，Message：{}", body);
                channel.basicNack(tag, false, true);
            } else {
                channel.basicAck(tag, false);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
