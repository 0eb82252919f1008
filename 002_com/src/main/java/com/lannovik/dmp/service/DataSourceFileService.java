/*
 * Keeps one Hikari connection pool per database described in an XML file on the classpath, and
 * exposes the pools by name. A reload parses every DB element into a config entity and compares it
 * with the copy from the previous load. It builds a new pool only for new or changed entries and
 * closes the pool it replaces. A file watcher can trigger the same reload when the file changes.
 * Both maps are synchronized for single calls, but a reload updates them entry by entry, so
 * readers may see a mix of old and new pools while it runs.
 */
package com.lannovik.dmp.service;

import cn.hutool.core.builder.EqualsBuilder;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.io.resource.ResourceUtil;
import cn.hutool.core.io.watch.SimpleWatcher;
import cn.hutool.core.io.watch.WatchMonitor;
import cn.hutool.core.io.watch.watchers.DelayWatcher;
import cn.hutool.core.util.XmlUtil;

import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.extension.toolkit.JdbcUtils;
import com.lannovik.dmp.entity.DataSourceConfigEntity;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.BufferedReader;
import java.io.File;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@Component("dataSourceFileService")@Deprecated
public class DataSourceFileService {

    private static final Logger log = LoggerFactory.getLogger(DataSourceFileService.class);



    /**
     * The resource name is resolved against the classpath both for reading and for watching.
     */
    private final String DB_CONFIG_FILE = "raqsoftConfig.xml";

    /**
     * Maps each data source name to its pool; a null value marks a source whose last pool creation
     * failed.
     */
    private final Map<String, HikariDataSource> dataSourceMap = Collections.synchronizedMap(new HashMap<>());

    /**
     * Holds the latest parsed settings per name; reloads only add or replace entries and never
     * remove them.
     */
    private final Map<String, DataSourceConfigEntity> dataSourceConfigMap = Collections.synchronizedMap(new HashMap<>());



    /**
     * Runs a full load and logs any error instead of rethrowing it, so a bad file does not stop
     * the caller.
     */
    public void onApplicationEvent(ContextRefreshedEvent event) {
        try {
            initDataSource();
        } catch (Exception e) {
            log.error("",e);
        }
    }

    public DataSource getDataSource(String name) {
        // Returns null both for unknown names and for sources whose pool could not be created.
        return dataSourceMap.get(name);
    }

    /**
     * The names include sources whose pool failed, since those keep a null entry.
     */
    public List<String> listDataSourceName() {
        return new ArrayList<>(dataSourceMap.keySet());
    }

    public String getDbType(String dsName) {
        DataSourceConfigEntity dataSourceConfigEntity = dataSourceConfigMap.get(dsName);
        // The name must already be loaded, or the lookup returns null and this throws; the
        // database type is inferred from the JDBC URL.
        DbType dbType = JdbcUtils.getDbType(dataSourceConfigEntity.getUrl());
        return dbType.getDb();
    }

    private void initDataSource() {
        // 重新加载前保留旧配置,用于比较参数是否有变化
        Map<String, DataSourceConfigEntity> oldConfigMap = new HashMap<>(dataSourceConfigMap);
        loadXmlConfig();
        for (DataSourceConfigEntity dataSourceConfigEntity : dataSourceConfigMap.values()) {
            HikariDataSource dataSourceOld = dataSourceMap.get(dataSourceConfigEntity.getName());
            if(dataSourceOld != null){
                DataSourceConfigEntity dataSourceConfigEntityOld = oldConfigMap.get(dataSourceConfigEntity.getName());
                // Compares the two entities field by field through reflection; an unchanged entry
                // with a live pool keeps that pool and its connections.
                boolean isEq = EqualsBuilder.reflectionEquals(dataSourceConfigEntity, dataSourceConfigEntityOld);
                if(isEq){
                    continue;
                }
            }
            try {
                // createDatasource puts the new pool into the map before the old one is closed, so
                // lookups move to the new pool first.
                createDatasource(dataSourceConfigEntity.getName());
                if(dataSourceOld != null){
                    // 参数有变化,重新创建的数据源,关闭之前的连接
                    log.debug("之前的连接池{}关闭.", dataSourceConfigEntity.getName());
                    dataSourceOld.close();
                }
            } catch (Exception e) {
                // 创建数据源失败时，将该数据源置为null，并关闭之前的连接池
                dataSourceMap.put(dataSourceConfigEntity.getName() , null);
                if(dataSourceOld != null){
                    dataSourceOld.close();
                }
                log.error("创建出数据连接失败,数据源名称:"+dataSourceConfigEntity.getName(), e);
            }
        }
    }

    public DataSource createDatasource(String name) {
        // Reads the settings parsed by loadXmlConfig, so it works only for names already loaded;
        // pool sizes and timeouts are taken from that entity.
        DataSourceConfigEntity dataSourceConfigEntity = dataSourceConfigMap.get(name);
        HikariConfig config = new HikariConfig();
        config.setJdbcUrl(dataSourceConfigEntity.getUrl());
        DbType dbType = JdbcUtils.getDbType(dataSourceConfigEntity.getUrl());
        dbType.getDb();
        config.setDriverClassName(dataSourceConfigEntity.getDriver());
        config.setUsername(dataSourceConfigEntity.getUsername());
        config.setPassword(dataSourceConfigEntity.getPassword());
        config.setMinimumIdle(dataSourceConfigEntity.getMinimumIdle());
        config.setMaximumPoolSize(dataSourceConfigEntity.getMaxPoolSize());
        config.setIdleTimeout(dataSourceConfigEntity.getIdleTimeout().intValue());
        config.setPoolName(dataSourceConfigEntity.getName());
        config.setConnectionTimeout(dataSourceConfigEntity.getConnectionTimeout());
        config.setIdleTimeout(dataSourceConfigEntity.getIdleTimeout().intValue());

        HikariDataSource dataSource = new HikariDataSource(config);
        log.debug("创建数据库连接池:{}", dataSourceConfigEntity.getName());
        // Replaces any previous pool under this name without closing it; closing is left to the
        // caller, as initDataSource does.
        dataSourceMap.put(dataSourceConfigEntity.getName(), dataSource);
        return dataSource;
    }


    /**
     * 读取raqsoft配置文件，从中读到数据源信息
     */
    private void loadXmlConfig() {
        BufferedReader reader = ResourceUtil.getUtf8Reader(DB_CONFIG_FILE);
        String xmlStr = IoUtil.read(reader);
        Document document = XmlUtil.parseXml(xmlStr);
        // Only the first DBList element is read; a file without one makes this item null, and the
        // next line throws.
        Element dbListElement = (Element) document.getElementsByTagName("DBList").item(0);
        NodeList dbNodes = dbListElement.getElementsByTagName("DB");

        // 遍历每个DB节点
        for (int i = 0; i < dbNodes.getLength(); i++) {
            Element dbElement = (Element) dbNodes.item(i);
            // The name attribute is the key in both maps, so a later DB element with the same name
            // replaces an earlier one.
            String dsName = dbElement.getAttribute("name");
            // 创建DataSourceEntity对象
            DataSourceConfigEntity dataSourceConfigEntity = new DataSourceConfigEntity();
            dataSourceConfigEntity.setName(dsName);

            // 遍历每个property节点
            NodeList propertyNodes = dbElement.getElementsByTagName("property");
            for (int j = 0; j < propertyNodes.getLength(); j++) {
                Element propertyElement = (Element) propertyNodes.item(j);
                String propertyName = propertyElement.getAttribute("name");
                String propertyValue = propertyElement.getAttribute("value");
                // 根据property name，设置dataSourceEntity的相应属性
                switch (propertyName) {
                    case "url":
                        dataSourceConfigEntity.setUrl(propertyValue);
                        break;
                    case "driver":
                        dataSourceConfigEntity.setDriver(propertyValue);
                        break;
                    case "user":
                        dataSourceConfigEntity.setUsername(propertyValue);
                        break;
                    case "password":
                        dataSourceConfigEntity.setPassword(propertyValue);
                        break;
                    // 如果有其他property，可以进一步添加case语句
                }
            }
            // 将dataSourceEntity添加到dataSourceMap中
            dataSourceConfigMap.put(dsName, dataSourceConfigEntity);
        }
        log.debug("加载数据源配置:{}", dataSourceConfigMap.values());
    }


    public void fileMonitor() {
        URL resource = ResourceUtil.getResource(DB_CONFIG_FILE);
        // Turns the resource URL into a file, so the file must be on the filesystem to be watched.
        File file = FileUtil.file(resource);
        // The delay watcher merges modify events that arrive within 5000 ms into one reload, so a
        // save that writes the file in several steps triggers initDataSource once.
        DelayWatcher delayWatcher = new DelayWatcher(new SimpleWatcher() {
            @Override
            public void onModify(WatchEvent<?> event, Path currentPath) {
                try {
                    initDataSource();
                } catch (Exception e) {
                    log.error("加载数据库配置出错", e);
                }
            }
        }, 5000);
        // Starts the monitor thread; each call to this method starts another monitor.
        WatchMonitor.createAll(file, delayWatcher).start();
    }

}
