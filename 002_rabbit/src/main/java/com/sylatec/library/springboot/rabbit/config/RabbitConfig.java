/*
 * Declares a direct exchange and two queues, and binds each queue with a routing key made of its
 * name plus routing_key_suffix. A message published to the exchange with TEST_1 followed by
 * "_routing_key" therefore reaches only the first queue.
 */
package com.sylatec.library.springboot.rabbit.config;

import com.sylatec.library.springboot.rabbit.constant.RabbitQueue;

import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.Queue;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Rabbit交换机、队列与绑定
 */
@Configuration
public class RabbitConfig {

    /**
     * 交换机名称
     */
    public static final String exchange = "test_exchange";

    /**
     * 路由键后缀，路由键为队列名称加此后缀
     */
    public static final String routing_key_suffix = "_routing_key";

    @Bean
    public DirectExchange exchange() {
        return new DirectExchange(exchange);
    }

    @Bean
    public Queue test1() {
        return new Queue(RabbitQueue.TEST_1);
    }

    @Bean
    public Queue test2() {
        return new Queue(RabbitQueue.TEST_2);
    }

    @Bean
    public Binding test1Binding() {
        // Inside a @Configuration class, calling test1() and exchange() returns the container's
        // singleton beans, so the binding links the very queue and exchange that are declared.
        return BindingBuilder.bind(test1()).to(exchange()).with(RabbitQueue.TEST_1 + routing_key_suffix);
    }

    @Bean
    public Binding test2Binding() {
        return BindingBuilder.bind(test2()).to(exchange()).with(RabbitQueue.TEST_2 + routing_key_suffix);
    }
}
