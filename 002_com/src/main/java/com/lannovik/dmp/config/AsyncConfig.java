package com.lannovik.dmp.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;

/**
 * 异步调用
 */

@Configuration("AsyncConfig")
@EnableAsync
public class AsyncConfig {
}
