/*
 * Pulls messages off a named queue on a raw RabbitMQ channel and passes each UTF-8 body to a
 * callback from the caller. It then acks or requeues the message by its error header. The template
 * is used only to reach the connection factory. Each receive call opens its own channel and
 * registers one manual-ack consumer, and the handler closes that channel after its first delivery,
 * so one call handles one message.
 */
package com.sylatec.library.springboot.rabbit.consumer;

import com.sylatec.common.util.StringUtils;
import com.sylatec.library.springboot.rabbit.callback.RabbitCallback;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.connection.ChannelProxy;
import org.springframework.amqp.rabbit.connection.Connection;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.support.converter.Jackson2JsonMessageConverter;
import org.springframework.stereotype.Component;

@Component
public class RabbitConsumer {

    private static final Logger log = LoggerFactory.getLogger(RabbitConsumer.class);

    private final RabbitTemplate rabbitTemplate;

    /**
     * Builds a private template over the shared caching factory with non-transacted channels and a
     * JSON converter; receive uses neither setting, since it works on the channel directly.
     */
    public RabbitConsumer(CachingConnectionFactory connectionFactory) {
        this.rabbitTemplate = new RabbitTemplate(connectionFactory);
        rabbitTemplate.setChannelTransacted(false);
        rabbitTemplate.setMessageConverter(new Jackson2JsonMessageConverter());
    }

    /**
     * 接受用户消息
     *
     * @param queueName     接受消息的队列
     * @param rabbitCallback 处理消息的回调函数
     */
    public void receive(String queueName, RabbitCallback rabbitCallback) {
        ConnectionFactory connectionFactory = rabbitTemplate.getConnectionFactory();
        Connection connection =  connectionFactory.createConnection();
        // The bare channel: closing the cached proxy would only return it to the cache, leaving this
        // consumer on a channel that later calls share.
        Channel channel = ((ChannelProxy) connection.createChannel(false)).getTargetChannel();
        // Failures from basicQos or basicConsume are only logged, so the caller is not told when
        // no consumer was registered.
        try {
            // One unacked message at a time, so this consumer is not handed messages it never takes.
            channel.basicQos(1);
            // autoAck is false, so each delivery stays unacknowledged until basicAck or basicNack
            // below; any delivery still unacked when the channel closes goes back to the queue.
            channel.basicConsume(queueName, false, new DefaultConsumer(channel) {
                @Override
                public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body)
                        throws IOException {
                    super.handleDelivery(consumerTag, envelope, properties, body);
                    // An empty body skips both the callback and the ack, yet the channel is still
                    // closed below.
                    String message = new String(body,"UTF-8");
                    if(StringUtils.isNotEmpty(message)) {
                        log.info("RabbitConsumer receive message success，body：{}", message);
                        // The callback runs before the ack, so a message is acknowledged only
                        // after consume returns.
                        rabbitCallback.consume(message);
                        try {
                            long tag = envelope.getDeliveryTag();
                            if(properties.getHeaders().get("error") != null) {//处理这条消息错误，则重新放入消息队列
                                log.error("消息错误，Message：{}", message);
                                // requeue=true puts the message back on the queue, and
                                // multiple=false limits this nack, like the ack below, to this one
                                // delivery tag.
                                channel.basicNack(tag, false, true);
                            }else {
                                channel.basicAck(tag, false);
                            }
                        } catch (IOException e) {
                            log.info("RabbitConsumer basic ack erroe", e);
                        }
                    }
                    try {
                        channel.close();
                    } catch (TimeoutException e) {
                        log.info("RabbitConsumer close channel erroe", e);
                    }
                }
            });
        } catch (Exception e) {
            log.info("RabbitConsumer receive message error", e);
        }
    }
}
