/*
 * Stores and reads plain string values by key through Spring Data Redis's StringRedisTemplate
 * value operations, and get returns null when the key does not exist.
 */
package com.sylatec.library.springboot.redis.redis;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

/**
 * Redis字符串读写
 */
@Component
public class Redis {

    @Autowired
    private StringRedisTemplate stringRedisTemplate;

    public void set(String key, String value) {
        stringRedisTemplate.opsForValue().set(key, value);
    }

    public String get(String key) {
        return stringRedisTemplate.opsForValue().get(key);
    }
}
