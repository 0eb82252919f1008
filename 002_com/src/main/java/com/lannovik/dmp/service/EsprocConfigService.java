/*
 * Stores a single esProc configuration row. Save replaces whatever is in the table with the given
 * entity inside one transaction, and the getter reads that row back, returning null if none was
 * saved.
 */
package com.lannovik.dmp.service;

import cn.hutool.core.util.StrUtil;

import com.lannovik.dmp.entity.EsprocConfigEntity;
import com.lannovik.dmp.mapper.EsprocConfigMapper;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("esprocConfigService")
public class EsprocConfigService {

    @Resource
    private EsprocConfigMapper esprocConfigMapper;


    /**
     * Rolling back on any exception means a failed insert also restores the deleted row.
     */
    @Transactional(rollbackFor = Exception.class)
    public void save(EsprocConfigEntity esprocConfigEntity) {
        // 单例只保留一条记录,勿删
        esprocConfigMapper.delete(null);
        // A null or empty name is stored as "default".
        if (StrUtil.isEmpty(esprocConfigEntity.getConfigName())) {
            esprocConfigEntity.setConfigName("default");
        }
        esprocConfigMapper.insert(esprocConfigEntity);
    }

    public EsprocConfigEntity getEsprocConfig() {
        return esprocConfigMapper.selectOne(null);
    }
}
