package com.syritia.core.config;

import com.syritia.core.filter.TraceIdFilter;
import com.syritia.core.interceptor.ApiInterceptor;

import java.util.TimeZone;

import org.springframework.boot.autoconfigure.jackson.Jackson2ObjectMapperBuilderCustomizer;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 注册系统同步接口的IP白名单拦截器 (/sysapi/**) and the trace id filter (every request, first)
 */
@Configuration
public class SyritiaWebConfig implements WebMvcConfigurer {

    @Bean
    public ApiInterceptor apiInterceptor() {
        return new ApiInterceptor();
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // Calling apiInterceptor() in a @Configuration class returns the registered bean, not a
        // second instance.
        registry.addInterceptor(apiInterceptor()).addPathPatterns("/sysapi/**");
    }

    @Bean
    public FilterRegistrationBean<TraceIdFilter> traceIdFilter() {
        FilterRegistrationBean<TraceIdFilter> registration = new FilterRegistrationBean<>(new TraceIdFilter());
        registration.addUrlPatterns("/*");
        // Runs before every other filter, including security, so the trace id exists for their
        // logging too.
        registration.setOrder(Ordered.HIGHEST_PRECEDENCE);
        return registration;
    }

    /** dates shown in the server's zone, the one they are stored and parsed in */
    @Bean
    public Jackson2ObjectMapperBuilderCustomizer serverTimeZone() {
        // Without it Jackson would write dates in UTC.
        return builder -> builder.timeZone(TimeZone.getDefault());
    }
}
