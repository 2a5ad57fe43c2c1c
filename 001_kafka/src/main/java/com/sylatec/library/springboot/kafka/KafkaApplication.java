/*
 * Starts Spring Boot, which scans this package and its subpackages to register the Kafka producer
 * and the test controller.
 */
package com.sylatec.library.springboot.kafka;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class KafkaApplication {

  public static void main( String[] args ) {
    SpringApplication.run( KafkaApplication.class, args );
  }

}
