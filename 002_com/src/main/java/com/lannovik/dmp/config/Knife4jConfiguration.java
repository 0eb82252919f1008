/*
 * Supplies one OpenAPI bean carrying the API documentation's title, version 1.0, an empty
 * description and a contact URL; it is fixed metadata with no conditions or state.
 */
package com.lannovik.dmp.config;

import com.lannovik.dmp.NotProguard;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.info.Contact;
import io.swagger.v3.oas.models.info.Info;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.context.annotation.Bean;

/**
 * 接口文档配置,对api文档信息进行定制
 */
@SpringBootConfiguration
@NotProguard
public class Knife4jConfiguration {


    @Bean
    public OpenAPI customOpenAPI() {
        return new OpenAPI().info(new Info()
                .title("示例数据中台系统API")
                .version("1.0")
                .description("")
                .contact(new Contact()
                        .url("http://www.dmp-vendor.example"))
        );
    }


}
