/*
 * Holds the topic name that both the test endpoint and the listener use.
 */
package com.sylatec.library.springboot.kafka.constant;

/**
 * Kafka消息主题
 */
public interface KafkaTopic {

  String TOPIC_TEST = "topic_test";
}
