/*
 * Maintains the link rows between API clients and APIs, and answers lookups by joining the link
 * table to the client and API tables. One method upserts the expiry of a single client/API pair.
 * Two transactional overloads replace the whole set of links for one API or for one client: they
 * first delete its rows, then insert one row with no expiry for each given ID that exists. The
 * lookups use inner joins, so a link whose client or API row is gone is never returned, and none
 * of them filter on the expiry date.
 */
package com.lannovik.dmp.service;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.github.yulichang.wrapper.MPJLambdaWrapper;
import com.lannovik.dmp.entity.ApiAuthorizationEntity;
import com.lannovik.dmp.entity.ApiClientEntity;
import com.lannovik.dmp.entity.ApiInfoEntity;
import com.lannovik.dmp.mapper.ApiAuthorizationMapper;
import com.lannovik.dmp.mapper.ApiClientMapper;
import com.lannovik.dmp.mapper.ApiInfoMapper;

import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("authorizationService")
public class AuthorizationService {

    @Resource
    private ApiClientMapper apiClientMapper;

    @Resource
    private ApiAuthorizationMapper apiAuthorizationMapper;

    @Resource
    private ApiInfoMapper apiInfoMapper;

    /**
     * Finds the link for the client with this app key and the API with this path. It returns null
     * when there is no such link, and selectJoinOne expects at most one matching row.
     */
    public ApiAuthorizationEntity getApiAuthorization(String appKey, String apiPath) {
        MPJLambdaWrapper<ApiAuthorizationEntity> wrapper = new MPJLambdaWrapper<>();
        wrapper.selectAll(ApiAuthorizationEntity.class)
                .innerJoin(ApiClientEntity.class, ApiClientEntity::getId, ApiAuthorizationEntity::getClientId)
                .innerJoin(ApiInfoEntity.class, ApiInfoEntity::getId, ApiAuthorizationEntity::getApiId)
                .eq(ApiClientEntity::getAppKey, appKey)
                .eq(ApiInfoEntity::getPath, apiPath);
        return apiAuthorizationMapper.selectJoinOne(ApiAuthorizationEntity.class, wrapper);
    }

    /**
     * 保存api授权关联
     *
     * @param clientId api访问客户端的约定id无意义
     * @param apiId    api的id无意义
     */
    public void saveApiAuthorization(String clientId, String apiId, Date expiryDate) {
        LambdaQueryWrapper<ApiAuthorizationEntity> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(ApiAuthorizationEntity::getClientId, clientId).eq(ApiAuthorizationEntity::getApiId, apiId);
        // Looks up the link for this exact client/API pair to choose between insert and update;
        // neither ID is checked against the client or API tables here.
        ApiAuthorizationEntity author = apiAuthorizationMapper.selectOne(wrapper);
        if (author == null) {
            author = new ApiAuthorizationEntity();
            author.setClientId(clientId);
            author.setApiId(apiId);
            author.setExpiryDate(expiryDate);
            author.setCreateTime(new Date());
            apiAuthorizationMapper.insert(author);
        } else {
            author.setExpiryDate(expiryDate);
            // the table has no key: the pair is the row
            apiAuthorizationMapper.update(new LambdaUpdateWrapper<ApiAuthorizationEntity>().set(ApiAuthorizationEntity::getExpiryDate, expiryDate)
                    .eq(ApiAuthorizationEntity::getClientId, clientId).eq(ApiAuthorizationEntity::getApiId, apiId));
        }
    }

    /**
     * 给apiId授权， 将会清除它的所有授权客户，保存新的授权。
     *
     * @param clientIdList 授权客户
     * @param apiId        api的id无意义
     */
    @Transactional(rollbackFor = Exception.class)
    public void saveApiAuthorization(String apiId, List<String> clientIdList) {
        // An unknown API ID makes the call a no-op and leaves its current links untouched.
        ApiInfoEntity apiInfoEntity = apiInfoMapper.selectById(apiId);
        if (apiInfoEntity == null) {
            return;
        }
        LambdaQueryWrapper<ApiAuthorizationEntity> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(ApiAuthorizationEntity::getApiId, apiId);
        // Every link of the API is removed before the loop, so an empty list revokes all clients;
        // the transaction restores the old links if any insert fails.
        apiAuthorizationMapper.delete(wrapper);
        for (String clientId : clientIdList) {
            // Client IDs with no client row are skipped silently, and every inserted link has a
            // null expiry date.
            if (apiClientMapper.selectById(clientId) == null) {
                continue;
            }
            ApiAuthorizationEntity author = new ApiAuthorizationEntity();
            author.setClientId(clientId);
            author.setApiId(apiId);
            author.setExpiryDate(null);
            author.setCreateTime(new Date());
            apiAuthorizationMapper.insert(author);
        }
    }

    /**
     * 给客户授权， 将会清除它的所有授权api，保存新的授权。
     *
     * @param apiIdList 授权api
     * @param clientId  客户id
     */
    @Transactional(rollbackFor = Exception.class)
    public void saveApiAuthorization(List<String> apiIdList, String clientId) {
        // An unknown client ID makes the call a no-op and leaves its current links untouched.
        if (apiClientMapper.selectById(clientId) == null) {
            return;
        }
        LambdaQueryWrapper<ApiAuthorizationEntity> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(ApiAuthorizationEntity::getClientId, clientId);
        // The list becomes the complete new set, e.g. ["a","b"] replaces a previous ["b","c"] with
        // links to a and b; the rollback keeps the old set if an insert fails.
        apiAuthorizationMapper.delete(wrapper);
        for (String apiId : apiIdList) {
            // API IDs with no API row are skipped silently.
            if (apiInfoMapper.selectById(apiId) == null) {
                continue;
            }
            ApiAuthorizationEntity author = new ApiAuthorizationEntity();
            author.setClientId(clientId);
            author.setApiId(apiId);
            author.setExpiryDate(null);
            author.setCreateTime(new Date());
            apiAuthorizationMapper.insert(author);
        }
    }

    /**
     * Returns every client linked to the API, whether or not the link's expiry date has passed.
     */
    public List<ApiClientEntity> listAuthorizedClients(String apiId) {
        MPJLambdaWrapper<ApiClientEntity> wrapper = new MPJLambdaWrapper<>();
        wrapper.selectAll(ApiClientEntity.class)
                .innerJoin(ApiAuthorizationEntity.class, ApiAuthorizationEntity::getClientId, ApiClientEntity::getId)
                .eq(ApiAuthorizationEntity::getApiId, apiId);
        return apiClientMapper.selectJoinList(ApiClientEntity.class, wrapper);
    }

    /**
     * Returns every API linked to the client, also without regard to expiry.
     */
    public List<ApiInfoEntity> listClientAuthorization(String clientId) {
        MPJLambdaWrapper<ApiInfoEntity> wrapper = new MPJLambdaWrapper<>();
        wrapper.selectAll(ApiInfoEntity.class)
                .innerJoin(ApiAuthorizationEntity.class, ApiAuthorizationEntity::getApiId, ApiInfoEntity::getId)
                .eq(ApiAuthorizationEntity::getClientId, clientId);
        return apiInfoMapper.selectJoinList(ApiInfoEntity.class, wrapper);
    }


}
