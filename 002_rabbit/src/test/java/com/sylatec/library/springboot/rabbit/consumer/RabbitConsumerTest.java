/*
 * Drives RabbitConsumer.receive against a live broker, one message per case on the TEST_1 queue.
 * Each case purges the queue, then publishes through the producer or directly through the
 * template. It then calls receive with a callback that collects the bodies. It waits for the
 * consumer to go away and returns how many messages are left, which tells acked (0) from nacked or
 * never-acked (1).
 */
package com.sylatec.library.springboot.rabbit.consumer;

import static org.awaitility.Awaitility.await;
import static org.junit.Assert.assertEquals;

import com.sylatec.library.springboot.rabbit.constant.RabbitQueue;
import com.sylatec.library.springboot.rabbit.producer.RabbitProducer;
import com.google.common.collect.Lists;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * Each case puts one message on test_1 and lets receive take it; its channel closes after the
 * delivery, so what it did not ack is back on the queue.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public class RabbitConsumerTest {

    @Autowired
    private RabbitConsumer rabbitConsumer;
    @Autowired
    private RabbitProducer rabbitProducer;
    @Autowired
    private RabbitTemplate rabbitTemplate;
    @Autowired
    private RabbitAdmin rabbitAdmin;

    /**
     * JUnit builds a new test instance for each case, so this list starts empty every time.
     */
    private final List<String> bodies = new ArrayList<>();

    @Before
    public void purge() {
        // Purging first makes the wait for a message count of exactly 1 mean that this case's own
        // message has arrived.
        rabbitAdmin.purgeQueue(RabbitQueue.TEST_1, false);
    }

    @Test
    public void receiveHandsTheBodyToTheCallbackAndAcks() {
        rabbitProducer.send(RabbitQueue.TEST_1, Lists.newArrayList("1"));
        assertEquals(0, receiveOne());
        // The callback gets the JSON string literal "[\"1\"]", that is, the producer's JSON array
        // text encoded once more as a JSON string.
        assertEquals(Collections.singletonList("\"[\\\"1\\\"]\""), bodies);
    }

    @Test
    public void errorHeaderIsHandedOnThenNackedWithRequeue() {
        MessageProperties properties = new MessageProperties();
        properties.setHeader("error", true);
        rabbitTemplate.send(RabbitQueue.TEST_1, new Message("测试".getBytes(StandardCharsets.UTF_8), properties));
        // One message left means the error header led to a requeue instead of an ack.
        assertEquals(1, receiveOne());
        // the requeued message may come back once more before the channel closes
        assertEquals("测试", bodies.get(0));
    }

    @Test
    public void emptyBodyIsNeitherHandedOnNorAcked() {
        rabbitTemplate.send(RabbitQueue.TEST_1, new Message(new byte[0], new MessageProperties()));
        // An empty body never reaches the callback, and because it is not acked it returns to the
        // queue once the channel closes.
        assertEquals(1, receiveOne());
        assertEquals(Collections.emptyList(), bodies);
    }

    /**
     * @return the messages left on test_1 once the consumer's channel is closed
     */
    private int receiveOne() {
        // The message count here covers only ready messages, so this waits until the published
        // message is on the queue and waiting.
        await().atMost(1, TimeUnit.MINUTES).until(() -> count(RabbitAdmin.QUEUE_MESSAGE_COUNT) == 1);
        rabbitConsumer.receive(RabbitQueue.TEST_1, bodies::add);
        // A consumer count of 0 means receive's channel has closed, and only then do unacked
        // deliveries show up as ready again.
        await().atMost(1, TimeUnit.MINUTES).until(() -> count(RabbitAdmin.QUEUE_CONSUMER_COUNT) == 0);
        return count(RabbitAdmin.QUEUE_MESSAGE_COUNT);
    }

    private int count(Object property) {
        // The queue properties hold Integer values, hence the cast.
        return (Integer) rabbitAdmin.getQueueProperties(RabbitQueue.TEST_1).get(property);
    }
}
