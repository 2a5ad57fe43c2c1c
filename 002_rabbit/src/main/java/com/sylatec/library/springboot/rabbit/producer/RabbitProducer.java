/*
 * Publishes payloads to the exchange named in RabbitConfig. The generic overload turns any object
 * into JSON with GsonUtil and hands it to the String overload, which builds the routing key and
 * sends.
 */
package com.sylatec.library.springboot.rabbit.producer;

import com.sylatec.library.json.GsonUtil;
import com.sylatec.library.springboot.rabbit.config.RabbitConfig;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.support.CorrelationData;
import org.springframework.amqp.support.converter.Jackson2JsonMessageConverter;
import org.springframework.stereotype.Component;

@Component
public class RabbitProducer {

    private static final Logger log = LoggerFactory.getLogger(RabbitProducer.class);

    private final RabbitTemplate rabbitTemplate;

    public RabbitProducer(CachingConnectionFactory connectionFactory) {
        this.rabbitTemplate = new RabbitTemplate(connectionFactory);
        rabbitTemplate.setChannelTransacted(false);
        rabbitTemplate.setMessageConverter(new Jackson2JsonMessageConverter());
    }

    /**
     * 发送用户消息
     *
     * @param queueName 队列名称
     * @param t         消息体
     */
    public <T> void send(String queueName, T t) {
        send(queueName, GsonUtil.to(t));
    }


    /**
     * 发送用户消息
     *
     * @param queueName       队列名称
     * @param json 消息体Json
     */
    public void send(String queueName, String json) {
        // Each message gets a fresh random UUID as its correlation id.
        CorrelationData correlationData = new CorrelationData(UUID.randomUUID().toString());
        // The routing key is the queue name plus a fixed suffix; for example, TEST_1 gives
        // "test_1" followed by RabbitConfig.routing_key_suffix.
        String routingKey = queueName + RabbitConfig.routing_key_suffix;
        // The JSON converter set in the constructor turns the JSON string into the message body.
        rabbitTemplate.convertAndSend(RabbitConfig.exchange, routingKey, json, correlationData);
    }
}
