/*
 * Boots the Spring application, whose component scan picks up the Rabbit producer, consumer and
 * test endpoint.
 */
package com.sylatec.library.springboot.rabbit;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class RabbitApplication {

    public static void main(String[] args) {
        SpringApplication.run(RabbitApplication.class, args);
    }

}
