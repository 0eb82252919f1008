/*
 * Registers MyBatis-Plus for the application: mapper interfaces in the two scanned packages become
 * beans, and one interceptor bean adds paging to their queries.
 */
package com.lannovik.dmp.config;

import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;
import com.lannovik.dmp.NotProguard;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * MyBatis-Plus配置: mapper扫描和分页插件
 */
@Configuration
@MapperScan({"com.syritia.core.mapper", "com.lannovik.dmp.mapper"})
@NotProguard
public class MybatisPlusConfig {

    @Bean
    public MybatisPlusInterceptor mybatisPlusInterceptor() {
        MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
        // The pagination interceptor is set to the H2 dialect and builds the paging SQL for any
        // mapper query given an IPage argument, such as JobLogMapper.listJobLog.
        interceptor.addInnerInterceptor(new PaginationInnerInterceptor(DbType.H2));
        return interceptor;
    }
}
