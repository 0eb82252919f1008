/*
 * Manages data source definitions kept in a database table, and can check that a definition
 * actually connects. Names act as the lookup key: the save method rejects the reserved internal
 * name and any name already used by another row, while delete, enable/disable and lookup all
 * select rows by name. The connection check builds a throwaway one-connection Hikari pool from the
 * entity and returns the failure text instead of throwing.
 */
package com.lannovik.dmp.service;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.lannovik.dmp.BizException;
import com.lannovik.dmp.Constants;
import com.lannovik.dmp.NotProguard;
import com.lannovik.dmp.Utils;
import com.lannovik.dmp.entity.DataSourceConfigEntity;
import com.lannovik.dmp.mapper.DatasourceConfigMapper;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service("dataSourceConfigService")
@NotProguard
public class DataSourceConfigService {

    private static final Logger log = LoggerFactory.getLogger(DataSourceConfigService.class);

    @Resource
    private DatasourceConfigMapper datasourceConfigMapper;

    /**
     * 测试连接
     *
     * @return 连接返回信息 string，为null表示连接正常
     */
    public String testConnect(DataSourceConfigEntity dataSourceConfigEntity) {
        // The idle timeout is unboxed below and the connection timeout is passed on, so both must
        // be set on the entity.
        String jdbcUrl = dataSourceConfigEntity.getUrl();
        String driver = dataSourceConfigEntity.getDriver();
        String username = dataSourceConfigEntity.getUsername();
        String password = dataSourceConfigEntity.getPassword();
        String testQuery = dataSourceConfigEntity.getTestQuery();
        HikariConfig config = new HikariConfig();
        config.setJdbcUrl(jdbcUrl);
        config.setDriverClassName(driver);
        config.setUsername(username);
        config.setPassword(password);
        // A pool of exactly one connection is enough to prove the settings work, and it keeps the
        // test cheap.
        config.setMinimumIdle(1);
        config.setMaximumPoolSize(1);
        config.setPoolName("test");
        config.setConnectionTimeout(dataSourceConfigEntity.getConnectionTimeout());
        config.setIdleTimeout(dataSourceConfigEntity.getIdleTimeout().intValue());
        // Without a test query, Hikari validates the connection with the driver's own validity
        // check.
        if (StrUtil.isNotEmpty(testQuery)) {
            config.setConnectionTestQuery(testQuery);
        }
        // The try-with-resources block closes the pool on success and on failure; both creating
        // the pool and borrowing a connection can throw.
        try (HikariDataSource dataSource = new HikariDataSource(config)) {
            log.debug("测试数据库连接:{}", config);
            Connection connection = dataSource.getConnection();
            connection.close();
            dataSource.close();
            return null;
        } catch (Exception e) {
            // The log shows the URL, driver and user but masks the password; the caller gets only
            // the message, so null means success and any text is the error.
            String logStr = StrUtil.format("测试数据库连接失败: \njdbcUrl:{} \ndriver:{} \nusername:{} \npassword:masked<***>\n{}", jdbcUrl, driver, username, e.getMessage());
            log.info(logStr);
            return e.getMessage();
        }
    }

    /**
     * 是否存在数据源名字
     *
     * @param dsName 数据源名称
     * @param id     存在，但是id相同就不存在了 忽略
     * @return true 存在
     */
    public boolean existDataSourceName(String dsName, String id) {
        QueryWrapper<DataSourceConfigEntity> wrapper = new QueryWrapper<>();
        // The ID exclusion applies only when the ID is non-empty. On insert every row counts; on
        // update the row itself is ignored, so saving row "a1" under its own name "sales" gives
        // count 0 and no conflict.
        wrapper.lambda().eq(DataSourceConfigEntity::getName, dsName)
                .ne(StrUtil.isNotEmpty(id), DataSourceConfigEntity::getId, id);
        long count = datasourceConfigMapper.selectCount(wrapper);
        return count != 0;
    }

    /**
     * 保存数据源配置
     */
    @NotProguard
    public void saveDataSourceConfig(DataSourceConfigEntity dataSourceConfig) {
        String dsName = dataSourceConfig.getName();
        // The comparison ignores case, so any casing of the internal name is refused; a null name
        // throws here.
        if (dsName.equalsIgnoreCase(Constants.INTERNAL_DS_NAME)) {
            throw new BizException("$SYSDS为内置数据源名称，不能使用这个名称");
        }
        if (StrUtil.isEmpty(dataSourceConfig.getId())) {
            // 保存
            boolean exist = existDataSourceName(dsName, dataSourceConfig.getId());
            if (exist) {
                throw new BizException(StrUtil.format("数据源名字重复,{}已经存在", dsName));
            }
            // Only new rows get a generated nano ID and a creation time.
            dataSourceConfig.setId(Utils.nanoId());
            dataSourceConfig.setCreateTime(new Date());
            datasourceConfigMapper.insert(dataSourceConfig);
        } else {
            // 更新
            boolean exist = existDataSourceName(dsName, dataSourceConfig.getId());
            if (exist) {
                throw new BizException(StrUtil.format("数据源名字重复,{}已经存在", dsName));
            }
            // Clearing the creation time keeps updateById from overwriting the stored value, since
            // null fields are skipped under MyBatis-Plus's default update strategy.
            dataSourceConfig.setCreateTime(null);
            datasourceConfigMapper.updateById(dataSourceConfig);
        }
    }

    /**
     * 删除数据源
     */
    @NotProguard
    public void deleteDataSourceConfig(String dsName) {
        LambdaQueryWrapper<DataSourceConfigEntity> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(DataSourceConfigEntity::getName, dsName);
        // Removes all rows with this name; the unique-name check on save normally leaves just one.
        datasourceConfigMapper.delete(wrapper);
    }

    /**
     * 启用禁用数据源
     *
     * @param dsName 数据源名称
     */
    @NotProguard
    public void setDataSourceEnabled(String dsName, boolean enabled) {
        LambdaUpdateWrapper<DataSourceConfigEntity> wrapper = new LambdaUpdateWrapper<>();
        wrapper.eq(DataSourceConfigEntity::getName, dsName);
        // Sets the flag on every row with this name without loading the entity first.
        wrapper.set(DataSourceConfigEntity::getEnabled ,enabled);
        datasourceConfigMapper.update(wrapper);
    }

    /**
     * 查询数据源信息
     */
    public List<DataSourceConfigEntity> listDataSourceConfig() {
        // A null wrapper selects every row, enabled or not.
        return datasourceConfigMapper.selectList(null);
    }

    /**
     * 根据数据源名称查询数据源信息
     */
    public DataSourceConfigEntity getDataSourceConfig(String dsName) {
        QueryWrapper<DataSourceConfigEntity> wrapper = new QueryWrapper<>();
        // Only enabled rows match, so a disabled or unknown name returns null; selectOne expects a
        // single row, which the unique-name check on save provides.
        wrapper.lambda().eq(DataSourceConfigEntity::getEnabled, true)
                .eq(DataSourceConfigEntity::getName, dsName);
        return datasourceConfigMapper.selectOne(wrapper);
    }


}
