/*
 * Starts the Spring Boot application; component scanning from this package also picks up the
 * controller in the rest subpackage.
 */
package com.sylatec.library.springboot.redis;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class RedisApplication {
    public static void main(String[] args) {
        SpringApplication.run(RedisApplication.class, args);
    }
}
