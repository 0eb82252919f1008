/*
 * Supplies the session factory with connections: each getConnection asks the wrapped DataSource
 * for one. The constructor is private. createInternal wraps the system's own database with no
 * config, while create takes a user data source as EsprocDataSource together with its config.
 * getDataSourceConfig returns that config, or null in the internal case.
 */
package com.lannovik.dmp;

import com.quatafen.common.ISessionFactory;
import com.lannovik.dmp.entity.DataSourceConfigEntity;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * 集算器的数据库会话工厂: 会话的连接取自数据源, 并带有该数据源的配置
 */
@NotProguard
public class SolidDataSourceSessionFactory implements ISessionFactory {

    private final DataSource dataSource;

    /**
     * 数据源配置, 内置数据源没有配置(null)
     */
    private final DataSourceConfigEntity dataSourceConfig;

    private SolidDataSourceSessionFactory(DataSource dataSource, DataSourceConfigEntity dataSourceConfig) {
        this.dataSource = dataSource;
        this.dataSourceConfig = dataSourceConfig;
    }

    /**
     * 内置数据源(系统自身的数据库)的会话工厂
     */
    public static SolidDataSourceSessionFactory createInternal(DataSource dataSource) {
        return new SolidDataSourceSessionFactory(dataSource, null);
    }

    /**
     * 用户配置的数据源的会话工厂
     */
    public static SolidDataSourceSessionFactory create(EsprocDataSource dataSource, DataSourceConfigEntity dataSourceConfig) {
        return new SolidDataSourceSessionFactory(dataSource, dataSourceConfig);
    }

    @Override
    public Connection getConnection() throws SQLException {
        // With an EsprocDataSource, each call looks its pool up by name again.
        return dataSource.getConnection();
    }

    public DataSourceConfigEntity getDataSourceConfig() {
        return dataSourceConfig;
    }
}
