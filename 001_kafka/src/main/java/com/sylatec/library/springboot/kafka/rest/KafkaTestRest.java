/*
 * Tests the topic end to end. A POST to /kafka/test spreads identical string messages over four
 * tasks given to ExecutorUtil, and a batch listener on the same topic logs each received value and
 * then commits manually. The reply does not wait for broker confirmation, because each producer
 * send returns without waiting.
 */
package com.sylatec.library.springboot.kafka.rest;

import static com.sylatec.library.springboot.kafka.constant.KafkaTopic.TOPIC_TEST;

import com.sylatec.common.util.ExecutorUtil;
import com.sylatec.library.springboot.kafka.producer.KafkaProducer;

import java.util.List;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.kafka.annotation.KafkaListener;
import org.springframework.kafka.support.Acknowledgment;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping( path = "/kafka" )
@Component
public class KafkaTestRest {

  private static final Logger log = LoggerFactory.getLogger( KafkaTestRest.class );
  @Autowired
  private KafkaProducer kafkaProducer;

  @PostMapping( path = "/test" )
  public String testKafka() {
    log.info( "开始发送消息" );
    // Four tasks times 250,000 sends each gives 1,000,000 messages per request.
    for ( int i = 0; i < 4; i++ ) {
      ExecutorUtil.getInstance().execute( () -> {
        for ( int j = 0; j < 250000; j++ ) {
          kafkaProducer.send( TOPIC_TEST, "测试消息队列" );
        }
      } );
    }
    log.info( "消息发送完成" );
    return "发送成功";
  }

  /**
   * 批量消费消息，处理完成后手动ack
   * @param records 本批次的消息
   * @param acknowledgment 用于手动确认
   */
  @KafkaListener( topics = TOPIC_TEST )
  public void consume( List<ConsumerRecord<String, String>> records,
                       Acknowledgment acknowledgment ) {
    records.forEach( consumerRecord -> {
      log.info( "消息内容：{}", consumerRecord.value() );
    } );
    //手动 ack
    acknowledgment.acknowledge();
  }
}
