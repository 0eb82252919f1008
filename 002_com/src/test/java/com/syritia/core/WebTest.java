/*
 * Base for the Spring Boot web tests: it builds a fresh MockMvc before each test with the
 * application's Shiro filter added, so requests are authenticated as they would be in the running
 * app. The helpers chain together: captcha() creates a math captcha and reads its stored answer,
 * login() posts credentials with that answer, and token() asserts the login worked and returns the
 * token.
 */
package com.syritia.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lannovik.dmp.Application;

import org.apache.shiro.web.servlet.AbstractShiroFilter;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import java.nio.charset.StandardCharsets;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * The calls of the web tests, through the Shiro filter and the controllers, in the one test
 * context; the password of every user the tests make is "123456".
 */
@SpringBootTest(classes = Application.class)
@ActiveProfiles("test")
public abstract class WebTest {

    /**
     * The value stored in the pwd column of test users; tests then log these users in with
     * "123456".
     */
    protected static final String PWD_123456 = "8d737818e911086c37382e6551f6d9ed";

    @Autowired
    WebApplicationContext context;
    @Autowired
    AbstractShiroFilter shiroFilter;
    @Autowired
    protected JdbcTemplate jdbcTemplate;

    final ObjectMapper objectMapper = new ObjectMapper();
    protected MockMvc mockMvc;

    @BeforeEach
    void setUpMockMvc() {
        // Built again before each test so no state in the mock layer carries over; without
        // addFilters, requests would skip Shiro and authentication.
        mockMvc = MockMvcBuilders.webAppContextSetup(context).addFilters(shiroFilter).build();
    }

    protected JsonNode json(RequestBuilder request) throws Exception {
        // Decodes the body as UTF-8 explicitly so the Chinese messages compare correctly.
        return objectMapper.readTree(mockMvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    /** a math captcha of this uuid; its answer as stored */
    String captcha(String uuid) throws Exception {
        mockMvc.perform(get("/captcha/createMathCaptcha").param("uuid", uuid));
        // The answer is read from sys_captcha because the picture cannot be read; this relies on
        // the controller storing it under the uuid.
        return jdbcTemplate.queryForObject("SELECT code_value FROM sys_captcha WHERE uuid = ?", String.class, uuid);
    }

    /**
     * The uuid must not have been used before: creating a captcha for a uuid in use is refused,
     * and captcha() then reads an old answer or finds no row.
     */
    JsonNode login(String username, String password, String uuid) throws Exception {
        String body = objectMapper.createObjectNode().put("username", username).put("password", password)
                .put("captcha", captcha(uuid)).put("uuid", uuid).toString();
        return json(post("/login").contentType(MediaType.APPLICATION_JSON).content(body));
    }

    protected String token(String username, String password, String uuid) throws Exception {
        JsonNode resp = login(username, password, uuid);
        // The whole response is the assertion's description, so a failed login shows its message.
        assertThat(resp.path("code").asInt()).as(resp.toString()).isEqualTo(200);
        return resp.path("data").path("token").asText();
    }
}
