package com.lannovik.dmp;

import cn.hutool.core.util.StrUtil;
import cn.hutool.setting.dialect.Props;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lannovik.dmp.service.ApiLogService;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.h2.tools.Server;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.core.io.ClassPathResource;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * 程序入口类
 */
@SpringBootApplication(scanBasePackages = {"com.lannovik.dmp", "com.syritia"}
        , exclude = RedisAutoConfiguration.class)
@EnableTransactionManagement
@NotProguard
public class Application implements ApplicationListener<ApplicationEvent> {
    private static final Logger log = LoggerFactory.getLogger(Application.class);
    // Set only by startH2Server, which runs before Spring. It stays null when h2server.properties
    // is missing, H2 is disabled or the start fails.
    private static Server h2Server = null;
    private static Server h2WebServer = null;
    // These are static copies of injected beans so the static getters can reach them. They are
    // null until Spring has created this bean.
    private static ApplicationContext applicationContext;
    private static ObjectMapper objectMapper;

    private ApiLogService apiLogService;

    @Autowired
    public void setApplicationContext(ApplicationContext applicationContext) {
        Application.applicationContext = applicationContext;
    }

    @Autowired
    public void setObjectMapper(ObjectMapper objectMapper) {
        Application.objectMapper = objectMapper;
    }

    @Autowired
    public void setApiLogService(ApiLogService apiLogService) {
        this.apiLogService = apiLogService;
    }


    // The license check runs first. The H2 servers start before SpringApplication.run, so they are
    // up before any bean is created.
    public static void main(String[] args) {
        //验证证书
        License.verifyLic();
        //启动 h2数据库服务器端
        startH2Server();
        //启动spring boot引擎
        SpringApplication.run(Application.class, args);
    }

    /**
     * 启动h2服务器
     */
    private static void startH2Server() {
        ClassPathResource classPathResource = new ClassPathResource("h2server.properties");
        // Without h2server.properties no H2 server is started at all. The defaults below apply
        // only to keys missing from the file.
        if (!classPathResource.exists()) {
            return;
        }
        Props props = null;
        try (InputStream inputStream = classPathResource.getInputStream()) {
            Properties properties = new Properties();
            properties.load(inputStream);
            props = new Props(properties);
        } catch (IOException e) {
            log.error("加载h2server.properties文件出错");
        }
        // Defaults: H2 on, TCP port 9092, web console on port 8082, databases under ./db, and no
        // remote connections unless allowOthers is set.
        boolean enable = props.getBool("h2.enabled", true);
        int port = props.getInt("h2.tcp.port", 9092);
        boolean allowOthers = props.getBool("h2.tcp.allowOthers", false);
        boolean webEnable = props.getBool("web.enabled", true);
        int webPort = props.getInt("web.port", 8082);
        boolean webAllowOthers = props.getBool("web.allowOthers", false);
        String baseDir = props.getStr("h2.baseDir", "./db");

        if (enable) {
            // With the defaults the arguments are: -tcp -tcpPort 9092 -ifNotExists -baseDir ./db.
            ArrayList<String> argsList = new ArrayList<>();
            argsList.add("-tcp");
            argsList.add("-tcpPort");
            argsList.add(port + "");
            // -ifNotExists lets a client create a new database under baseDir on its first connect.
            argsList.add("-ifNotExists");
            argsList.add("-baseDir");
            argsList.add(baseDir);
            if (allowOthers) {
                argsList.add("-tcpAllowOthers");
            }
            String[] array = argsList.toArray(new String[0]);

            log.info("启动H2数据库.启动参数:{}", StrUtil.join(" ", array));
            // A start failure is only logged, and Spring still starts without the TCP server.
            try {

                h2Server = Server.createTcpServer(array);
                h2Server.start();
            } catch (SQLException e) {
                log.error("启动h2数据库出错");
            }
            // The web console is started only inside the enabled branch, so h2.enabled=false also
            // turns it off.
            if (!enable || !webEnable) {
                return;
            }
            // The list is reused, so it is cleared to keep TCP options out of the web server
            // arguments.
            argsList.clear();

            argsList.add("-web");
            argsList.add("-webPort");
            argsList.add(webPort + "");
            if (webAllowOthers) {
                argsList.add("-webAllowOthers");
            }
            array = argsList.toArray(new String[0]);
            log.info("启动H2数据库Web客户端.启动参数:{}", StrUtil.join(" ", array));

            try {
                h2WebServer = Server.createWebServer(array);
                h2WebServer.start();
            } catch (SQLException e) {
                log.error("启动h2 Web客户端报错");
            }


        }

    }

    // This receives every application event, but acts only on context close and ready.
    @Override
    public void onApplicationEvent(ApplicationEvent event) {

        if (event instanceof ContextClosedEvent) {
            log.info("spring boot 关闭");

        } else if (event instanceof ApplicationReadyEvent) {
            // 延迟显示启动成功消息
            ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
            scheduler.schedule(() -> log.info("\n>>>>>>数据超市启动成功<<<<<<"), 1, TimeUnit.SECONDS);
            // The delayed message still runs after shutdown, and then the thread ends.
            scheduler.shutdown();

            //清理API统计数据
            apiLogService.cleanStatsData();
        }
    }

    public static ApplicationContext getApplicationContext() {
        return Application.applicationContext;
    }

    public static ObjectMapper getObjectMapper() {
        return Application.objectMapper;
    }

}
