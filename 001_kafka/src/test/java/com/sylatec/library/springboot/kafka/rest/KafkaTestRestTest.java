/*
 * Integration tests against the running app and a Kafka broker, each opening its own consumer on
 * partition 0 of TOPIC_TEST. The consumer is created and moved to the end of the partition before
 * each test and closed after it. End offsets read through it count what the app produced. Its
 * committed offset shows what the listener group has committed, and polling reads back what was
 * written.
 */
package com.sylatec.library.springboot.kafka.rest;

import static com.sylatec.library.springboot.kafka.constant.KafkaTopic.TOPIC_TEST;
import static org.awaitility.Awaitility.await;
import static org.junit.Assert.assertEquals;

import com.sylatec.library.springboot.kafka.producer.KafkaProducer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.kafka.config.KafkaListenerEndpointRegistry;
import org.springframework.kafka.core.ConsumerFactory;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * Against the broker on localhost:9092. The app's own logging is turned down: the burst is a
 * million messages.
 */
@RunWith( SpringRunner.class )
@SpringBootTest( webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
                 properties = "logging.level.com.sylatec=warn" )
public class KafkaTestRestTest {

  /**
   * Only partition 0 is read or counted, so every offset check assumes the test topic's records
   * land there.
   */
  private static final TopicPartition PARTITION = new TopicPartition( TOPIC_TEST, 0 );

  @Autowired
  private TestRestTemplate rest;
  @Autowired
  private KafkaProducer kafkaProducer;
  @Autowired
  private KafkaListenerEndpointRegistry registry;
  @Autowired
  private ConsumerFactory<String, String> consumerFactory;

  /**
   * A fresh consumer per test, from the app's own consumer factory and so with its group settings.
   */
  private Consumer<String, String> consumer;

  @Before
  public void openConsumer() {
    consumer = consumerFactory.createConsumer();
    consumer.partitionsFor( TOPIC_TEST );
    // Manual assignment joins no group rebalance, so this consumer does not take the partition
    // away from the app's listener.
    consumer.assign( Collections.singleton( PARTITION ) );
    // seekToEnd is lazy in Kafka and only resolves on the next position or poll call.
    consumer.seekToEnd( Collections.singleton( PARTITION ) );
  }

  @After
  public void close() {
    consumer.close();
  }

  @Test
  public void listenerJoinsItsGroupOnTheTopic() {
    // Looks only at the first registered listener container, so at least one must exist or next()
    // throws.
    await().atMost( 1, TimeUnit.MINUTES ).until(
        () -> registry.getListenerContainers().iterator().next().getAssignedPartitions().contains( PARTITION ) );
  }

  @Test
  public void testKafkaPutsAMillionMessagesOnTheTopic() {
    // The count is relative: with start at 5, success needs an end offset of exactly 1,000,005, so
    // any other writer to the partition during the wait breaks the equality.
    long start = endOffset();
    assertEquals( "发送成功", rest.postForObject( "/kafka/test", null, String.class ) );
    await().atMost( 3, TimeUnit.MINUTES ).until( () -> endOffset() == start + 1_000_000 );
  }

  @Test
  public void consumeAcksEveryBatch() {
    long start = endOffset();
    for ( int i = 0; i < 3; i++ ) {
      kafkaProducer.send( TOPIC_TEST, "测试消息队列" );
    }
    // committed() is null until the group commits anything, and an offset of start + 3 means all
    // three sends were consumed and acknowledged.
    await().atMost( 3, TimeUnit.MINUTES ).until( () -> {
      OffsetAndMetadata committed = consumer.committed( PARTITION );
      return committed != null && committed.offset() >= start + 3;
    } );
  }

  @Test
  public void objectsGoAsJsonAndStringsUnquoted() {
    // Forces the lazy seek to resolve now, so the two records sent next lie after the position and
    // are the ones polled.
    consumer.position( PARTITION );
    kafkaProducer.send( TOPIC_TEST, Collections.singletonMap( "测试", 1 ) );
    kafkaProducer.send( TOPIC_TEST, "测试" );
    List<String> values = new ArrayList<>();
    await().atMost( 1, TimeUnit.MINUTES ).until( () -> {
      // Each poll waits up to 100 ms, and records pile up across polls until at least two have
      // arrived.
      consumer.poll( 100 ).forEach( ( ConsumerRecord<String, String> record ) -> values.add( record.value() ) );
      return values.size() >= 2;
    } );
    // The map arrives as JSON text and the plain string arrives without quotes, and List.toString
    // joins the two with ", " in partition order.
    assertEquals( "[{\"测试\":1}, 测试]", values.toString() );
  }

  private long endOffset() {
    // endOffsets gives the offset the next record will get, so it rises by one for each record
    // written.
    return consumer.endOffsets( Collections.singleton( PARTITION ) ).get( PARTITION );
  }
}
