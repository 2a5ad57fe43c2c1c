/*
 * Integration tests against a RabbitMQ server for the exchange routing, the /rabbit/test endpoint,
 * the TEST_2 listener and RabbitTestRest.consume. Two tests stop every listener container through
 * the registry so that messages stay on the queues for counting or direct receive. The first of
 * these restarts the listeners at its end. The second instead has the whole context rebuilt. The
 * consume test needs no broker, since it passes a mocked Channel and verifies the ack or nack
 * calls made on it.
 */
package com.sylatec.library.springboot.rabbit.rest;

import static org.awaitility.Awaitility.await;
import static org.hamcrest.Matchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.sylatec.library.springboot.rabbit.constant.RabbitQueue;
import com.sylatec.library.springboot.rabbit.producer.RabbitProducer;
import com.google.common.collect.Lists;
import com.rabbitmq.client.Channel;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.listener.RabbitListenerEndpointRegistry;
import org.springframework.amqp.support.converter.Jackson2JsonMessageConverter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.rule.OutputCapture;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * Against the RabbitMQ server on localhost:5672.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public class RabbitTestRestTest {

    /**
     * Captures console output during each test, so the listener's log line can be matched.
     */
    @Rule
    public OutputCapture output = new OutputCapture();

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private RabbitTestRest rabbitTestRest;
    @Autowired
    private RabbitProducer rabbitProducer;
    @Autowired
    private RabbitTemplate rabbitTemplate;
    @Autowired
    private RabbitAdmin rabbitAdmin;
    @Autowired
    private RabbitListenerEndpointRegistry registry;

    @Test
    public void exchangeRoutesEachQueuesJsonToIt() {
        // With listeners stopped, nothing competes with the template's receive for the two
        // messages.
        registry.stop();
        purgeQueues();
        rabbitProducer.send(RabbitQueue.TEST_1, Lists.newArrayList("1"));
        rabbitProducer.send(RabbitQueue.TEST_2, Lists.newArrayList("2"));
        Jackson2JsonMessageConverter converter = new Jackson2JsonMessageConverter();
        // Waits up to 10 seconds per queue, and each queue must hold only its own message, so this
        // proves the exchange routed each key to its queue.
        assertEquals("[\"1\"]", converter.fromMessage(rabbitTemplate.receive(RabbitQueue.TEST_1, 10000)));
        assertEquals("[\"2\"]", converter.fromMessage(rabbitTemplate.receive(RabbitQueue.TEST_2, 10000)));
        registry.start();
    }

    /**
     * DirtiesContext discards this context afterwards, so the listeners stopped here and anything
     * the endpoint left running do not carry into later tests.
     */
    @Test
    @DirtiesContext
    public void testRabbitSendsToBothQueuesAndTheLoopTakesTest1() {
        registry.stop();
        purgeQueues();
        assertEquals("发送成功", rest.postForObject("/rabbit/test", null, String.class));
        // The endpoint must put exactly 10000 messages on TEST_2, and the equality fails if any
        // extra message arrives.
        await().atMost(2, TimeUnit.MINUTES).until(() -> messages(RabbitQueue.TEST_2) == 10000);
        // The listeners are stopped, so draining TEST_1 to zero must come from the endpoint's own
        // consuming loop.
        await().atMost(2, TimeUnit.MINUTES).until(() -> messages(RabbitQueue.TEST_1) == 0);
        // The loop stops once each message has its consumer, so none is left waiting on test_1.
        await().atMost(1, TimeUnit.MINUTES).until(() -> count(RabbitQueue.TEST_1, RabbitAdmin.QUEUE_CONSUMER_COUNT) == 0);
        // Leaves TEST_2 empty, so the 10000 messages are not delivered to a listener in a later
        // context.
        rabbitAdmin.purgeQueue(RabbitQueue.TEST_2, false);
    }

    @Test
    public void listenerLogsAndTakesTest2() {
        rabbitProducer.send(RabbitQueue.TEST_2, Lists.newArrayList("2"));
        // Polls the captured output, which only works while the listener containers are running in
        // this context.
        await().atMost(1, TimeUnit.MINUTES).until(output::toString, containsString("收到消息通知，消息内容："));
        // Zero ready messages shows the listener took the message off TEST_2.
        assertEquals(0, messages(RabbitQueue.TEST_2));
    }

    @Test
    public void consumeAcksOrNacksWithRequeueOnErrorHeader() throws Exception {
        Channel channel = mock(Channel.class);
        MessageProperties properties = new MessageProperties();
        // A distinctive delivery tag lets the verifications check that consume passes the
        // message's own tag back.
        properties.setDeliveryTag(7);
        Message message = new Message("[\"2\"]".getBytes(), properties);

        rabbitTestRest.consume(message, channel, Collections.emptyMap());
        // With no error header, consume acks that single delivery (multiple = false).
        verify(channel).basicAck(7, false);

        rabbitTestRest.consume(message, channel, Collections.singletonMap("error", true));
        // An error header of true gives basicNack(tag, false, true), so the message is requeued
        // rather than dropped.
        verify(channel).basicNack(7, false, true);
    }

    private void purgeQueues() {
        rabbitAdmin.purgeQueue(RabbitQueue.TEST_1, false);
        rabbitAdmin.purgeQueue(RabbitQueue.TEST_2, false);
    }

    private int messages(String queue) {
        return count(queue, RabbitAdmin.QUEUE_MESSAGE_COUNT);
    }

    private int count(String queue, Object property) {
        // The queue properties map holds Integer counts, hence the cast.
        return (Integer) rabbitAdmin.getQueueProperties(queue).get(property);
    }
}
