/*
 * Publishes string messages to Kafka without waiting for the broker. Each send passes the record
 * to KafkaTemplate and registers a callback that logs the topic and value on success, or the
 * exception on failure. The generic overload turns any object into a string with GsonUtil and then
 * takes the string path.
 */
package com.sylatec.library.springboot.kafka.producer;

import com.sylatec.library.json.GsonUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.support.SendResult;
import org.springframework.stereotype.Component;
import org.springframework.util.concurrent.ListenableFutureCallback;

/**
 * Kafka消息生产者
 */
@Component
public class KafkaProducer {

  private static final Logger log = LoggerFactory.getLogger( KafkaProducer.class );
  @Autowired
  private KafkaTemplate<String, String> kafkaTemplate;

  public void send( String topic, String value ) {
    // The caller's thread returns right after this call, and one of the two callbacks runs later.
    kafkaTemplate.send( topic, value ).addCallback( new ListenableFutureCallback<SendResult<String, String>>() {
      @Override
      public void onFailure( Throwable ex ) {
        log.info( "Kafka消息发送失败", ex );
      }

      @Override
      public void onSuccess( SendResult<String, String> result ) {
        log.info( "Kafka消息发送成功，Topic：{}，Value：{}", result.getProducerRecord().topic(), result.getProducerRecord().value() );
      }
    } );
  }

  /**
   * A String argument resolves to the String overload, so plain strings go out unchanged and are
   * not converted again.
   */
  public <T> void send( String topic, T value ) {
    send( topic, GsonUtil.to( value ) );
  }
}
