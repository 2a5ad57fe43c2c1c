/*
 * Calls /redis/test on a random port and checks the outcome directly on the Redis server under key
 * test_dxy. The POST must write a fixed value, and the GET must echo whatever the server holds.
 */
package com.sylatec.library.springboot.redis.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.junit4.SpringRunner;

@RunWith(SpringRunner.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public class RedisTestRestTest {

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private StringRedisTemplate stringRedisTemplate;

    @Test
    public void postSetsTheKeyOnTheServer() {
        // Deleting first means the read below can only see the value written by the POST.
        stringRedisTemplate.delete("test_dxy");
        assertEquals("设置成功", rest.postForObject("/redis/test", null, String.class));
        assertEquals("哈哈哈哈哈哈", stringRedisTemplate.opsForValue().get("test_dxy"));
    }

    @Test
    public void getAnswersTheServersValueOrEmptyWhenAbsent() {
        // Written straight to Redis, so the GET shows that the endpoint reads from the server.
        stringRedisTemplate.opsForValue().set("test_dxy", "已设置");
        assertEquals("已设置", rest.getForObject("/redis/test", String.class));

        stringRedisTemplate.delete("test_dxy");
        // With the key absent, the endpoint still answers 200 OK but with no body.
        ResponseEntity<String> absent = rest.getForEntity("/redis/test", String.class);
        assertEquals(HttpStatus.OK, absent.getStatusCode());
        assertNull(absent.getBody());
    }
}
