/*
 * Manages API client records and their attribute rows through two MyBatis-Plus mappers, with each
 * attribute linked to its client by client id. Lookups by id or app key use a left join that folds
 * attribute rows into the client's attribute list, while the paged search loads attributes with
 * one extra query per client on the page. Saving and deleting run in transactions so a client and
 * its attributes change together; saving replaces the whole attribute set and then re-reads the
 * client through the joined lookup.
 */
package com.lannovik.dmp.service;

import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.github.yulichang.wrapper.MPJLambdaWrapper;
import com.lannovik.dmp.Utils;
import com.lannovik.dmp.entity.ApiClientAttributeEntity;
import com.lannovik.dmp.entity.ApiClientEntity;
import com.lannovik.dmp.mapper.ApiClientAttributeMapper;
import com.lannovik.dmp.mapper.ApiClientMapper;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("apiClientService")
public class ApiClientService {

    @Resource
    private ApiClientMapper apiClientMapper;
    @Resource
    private ApiClientAttributeMapper apiClientAttributeMapper;

    public ApiClientEntity getApiClientById(String id) {
        // 定义查询条件
        MPJLambdaWrapper<ApiClientEntity> wrapper = new MPJLambdaWrapper<>();
        // The left join with selectCollection groups joined attribute rows into attributeList, so
        // a client with three attributes comes back as one entity holding three items, and a
        // client with none still matches because the join is outer.
        wrapper.selectAll(ApiClientEntity.class)
                .selectCollection(ApiClientAttributeEntity.class, ApiClientEntity::getAttributeList)
                .leftJoin(ApiClientAttributeEntity.class, ApiClientAttributeEntity::getClientId,ApiClientEntity::getId)
                .eq(ApiClientEntity::getId, id);
        return apiClientMapper.selectJoinOne(ApiClientEntity.class, wrapper);
    }

    public ApiClientEntity getClientByAppKey(String appKey) {
        // 定义查询条件
        MPJLambdaWrapper<ApiClientEntity> wrapper = new MPJLambdaWrapper<>();
        wrapper.selectAll(ApiClientEntity.class)
                .selectCollection(ApiClientAttributeEntity.class, ApiClientEntity::getAttributeList)
                .leftJoin(ApiClientAttributeEntity.class, ApiClientAttributeEntity::getClientId,ApiClientEntity::getId)
                .eq(ApiClientEntity::getAppKey, appKey);
        return apiClientMapper.selectJoinOne(ApiClientEntity.class, wrapper);
    }

    @Transactional(rollbackFor = Exception.class)
    public ApiClientEntity saveOrUpdate(ApiClientEntity apiClient) {
        // A non-empty id means update: the row is updated and every existing attribute row for the
        // client is deleted, so the list passed in becomes the full new set rather than a patch.
        if (StrUtil.isNotEmpty(apiClient.getId())) {
            //更新
            apiClientMapper.updateById(apiClient);
            //删除原来的
            LambdaQueryWrapper<ApiClientAttributeEntity> wrapper = new LambdaQueryWrapper<>();
            wrapper.eq(ApiClientAttributeEntity::getClientId, apiClient.getId());
            apiClientAttributeMapper.delete(wrapper);

        } else {
            //新增
            String appKey = IdUtil.nanoId(8) + IdUtil.nanoId(8);
            String appSecret = IdUtil.nanoId(32);
            apiClient.setId(Utils.nanoId());
            apiClient.setAppKey(appKey);
            apiClient.setAppSecret(appSecret);
            apiClient.setCreateTime(new Date());
            apiClientMapper.insert(apiClient);
        }

        // Runs for both branches and needs a non-null attribute list; each attribute gets the
        // client's id and a fresh id before insert, and an empty list leaves the client with no
        // attributes.
        apiClient.getAttributeList().forEach(v -> {
            v.setClientId(apiClient.getId());
            v.setId(Utils.nanoId());

            apiClientAttributeMapper.insert(v);
        });

        // Re-reads through the joined query so the caller gets the stored state, including the
        // attributes just inserted.
        return this.getApiClientById(apiClient.getId());
    }

    public void setClientEnabled(String clientId, boolean enabled) {
        // Only the enabled column is set for the matching id; an unknown id updates no rows.
        LambdaUpdateWrapper<ApiClientEntity> wrapper = new LambdaUpdateWrapper<>();
        wrapper.set(ApiClientEntity::getEnabled, enabled);
        wrapper.eq(ApiClientEntity::getId, clientId);

        apiClientMapper.update(wrapper);
    }

    public ApiClientEntity getApiClientByName(String name) {
        return apiClientMapper.selectOne(new LambdaQueryWrapper<ApiClientEntity>()
                .eq(ApiClientEntity::getName, name)
        );
    }

    public Page<ApiClientEntity> findApiClient(String name, String appKey, Boolean enabled, Integer pageNo, Integer pageSize) {
        // Missing paging values default to page 1 with 20 rows.
        pageSize = pageSize != null ? pageSize : 20;
        pageNo = pageNo != null ? pageNo : 1;

        LambdaQueryWrapper<ApiClientEntity> wrapper = new LambdaQueryWrapper<>();
        // Each condition is added only when its flag is true, so a blank name or app key or a null
        // enabled leaves that filter out; name is a substring match and the newest clients come
        // first.
        wrapper.like(StrUtil.isNotBlank(name), ApiClientEntity::getName, name)
                .eq(StrUtil.isNotBlank(appKey), ApiClientEntity::getAppKey, appKey)
                .eq(enabled != null, ApiClientEntity::getEnabled, enabled)
                .orderByDesc(ApiClientEntity::getCreateTime);

        Page<ApiClientEntity> page = apiClientMapper.selectPage(Page.of(pageNo, pageSize), wrapper);
        // Attributes are filled with one query per client on the page, so a 20-row page issues 20
        // attribute queries after the page query.
        page.getRecords().forEach(client -> {
            LambdaQueryWrapper<ApiClientAttributeEntity> wrapper2 = new LambdaQueryWrapper<>();
            wrapper2.eq(ApiClientAttributeEntity::getClientId, client.getId());
            List<ApiClientAttributeEntity> list = apiClientAttributeMapper.selectList(wrapper2);
            client.setAttributeList(list);
        });
        return page;
    }

    @Transactional(rollbackFor = Exception.class)
    public void deleteById(String id) {
        // Attribute rows are removed first, then the client, inside one transaction so a failure
        // in either undoes both.
        LambdaQueryWrapper<ApiClientAttributeEntity> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(ApiClientAttributeEntity::getClientId, id);
        apiClientAttributeMapper.delete(wrapper);

        apiClientMapper.deleteById(id);
    }

    /**
     * @param containDisabled 是否包含禁用的应用
     */
    public Long getClientCount(Boolean containDisabled) {
        // Null is treated as false, so by default only enabled clients are counted; with true the
        // filter is dropped and every client counts.
        containDisabled = Optional.ofNullable(containDisabled).orElse(false);
        LambdaQueryWrapper<ApiClientEntity> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(!containDisabled, ApiClientEntity::getEnabled, true);

        return apiClientMapper.selectCount(wrapper);
    }
}
