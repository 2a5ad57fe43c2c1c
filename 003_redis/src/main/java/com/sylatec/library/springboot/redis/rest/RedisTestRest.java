/*
 * Exposes POST and GET on /redis/test through the injected Redis helper: POST stores a fixed value
 * under a fixed key, and GET reads that key back.
 */
package com.sylatec.library.springboot.redis.rest;

import com.sylatec.library.springboot.redis.redis.Redis;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = {"/redis"})
@Component
public class RedisTestRest {
    private static final Logger log = LoggerFactory.getLogger(RedisTestRest.class);

    @Autowired
    private Redis redis;

    @PostMapping(value = "/test")
    public String set() {
        // Key must stay identical to the one read in get(), or the pair no longer round-trips.
        redis.set("test_dxy", "哈哈哈哈哈哈");
        return "设置成功";
    }

    @GetMapping(value = "/test")
    public String get() {
        // Returns whatever the helper yields, so calling this before any POST depends on how it
        // treats a missing key.
        return redis.get("test_dxy");
    }
}
