/*
 * Runs embedded H2 servers when h2.enabled is true: a TCP server on h2.tcp.port (9092 unless set)
 * that may create missing databases and, if h2.web.enabled is also true, the web console. Before
 * the TCP server bean is built, initDatabase briefly starts a separate TCP server and connects
 * once to spring.datasource.url so the database exists; any error there is only logged.
 */
package com.lannovik.dmp.config;

import cn.hutool.core.util.StrUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;

import org.h2.tools.Server;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;

/**
 * h2数据库配置
 */

public class H2ServerConfiguration {


  private static final Logger log = LoggerFactory.getLogger(H2ServerConfiguration.class);
  @Value("${h2.tcp.port:9092}")
  private String h2TcpPort;

  /**
   * These four placeholders have no default, so h2.tcp.allowOthers, h2.web.port,
   * h2.web.allowOthers and spring.datasource.url must be set or resolving them fails.
   */
  @Value("${h2.tcp.allowOthers}")
  private boolean h2TcpAllowOthers;
  @Value("${h2.web.port}")
  private String h2WebPort;
  @Value("${h2.web.allowOthers}")
  private boolean h2WebAllowOthers;
  @Value("${spring.datasource.url}")
  private String jdbcUrl;

  /**
   * 启动h2的tcp服务
   */
  @Bean(initMethod = "start")
  @ConditionalOnProperty(name = "h2.enabled", havingValue = "true", matchIfMissing = false)
  public Server h2TcpServer() throws Exception {

    /**启动服务前先初始化数据库*/
    try {
      initDatabase();
    } catch (Exception e) {
      log.error("初始化数据库时出现错误.", e);
    }

    ArrayList<String> argsList = new ArrayList<>();
    argsList.add("-tcp");
    argsList.add("-tcpPort");
    argsList.add(h2TcpPort);
    //数据库文件不存在,则创建
    argsList.add("-ifNotExists");

    // Without this flag the server accepts only local connections.
    if (h2TcpAllowOthers) {
      argsList.add("-tcpAllowOthers");
    }
    String[] array = argsList.toArray(new String[]{});
    log.info("启动H2数据库.启动参数:{}", StrUtil.join(" ", array));
    return Server.createTcpServer(array);
  }

  /**
   * 启动h2的web客户端
   * 注:h2控制台,需要加载数据库的驱动(如: mysql ,pgsql)
   * @throws Exception
   */
  @Bean(initMethod = "start",destroyMethod = "stop")
  @ConditionalOnProperty(name = {"h2.enabled", "h2.web.enabled"}, havingValue = "true")
  public Server h2WebServer() throws Exception {

    ArrayList<String> argsList = new ArrayList<>();
    argsList.add("-web");
    argsList.add("-webPort");
    argsList.add(h2WebPort);
    if (h2WebAllowOthers) {
      argsList.add("-webAllowOthers");
    }
    String[] array = argsList.toArray(new String[]{});
    log.info("启动H2数据库Web客户端.启动参数:{}", StrUtil.join(" ", array));

    return Server.createWebServer(array);
  }

  /**
   * 初始化数据库(如果不存在,则创建)
   */
  private void initDatabase() throws SQLException {
    // Started with H2 defaults rather than h2TcpPort and always stopped in finally, so it is gone
    // before h2TcpServer creates the configured server.
    Server server = Server.createTcpServer("-ifNotExists").start();
    try {
      Connection conn = DriverManager.getConnection(jdbcUrl);
      if (conn != null) {
        conn.close();
      }
    } finally {
      server.stop();
    }
  }
}
