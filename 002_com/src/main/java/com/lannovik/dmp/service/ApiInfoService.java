/*
 * Manages API definitions and their parameter rows through MyBatis-Plus mappers: saving creates or
 * replaces a definition together with its parameters, deleting removes both, and lookups turn
 * entities into ApiInfoDTO objects. The options column holds JSON, which each read leaves out of
 * the plain bean copy and parses into ApiInfoDTO.Options instead. Parameters live in their own
 * table keyed by the API id, so every read that returns paramList issues one extra query per API.
 * Listing can filter by a group and the groups below it in the group path tree, and a left join
 * attaches each API's group path as groupPath.
 */
package com.lannovik.dmp.service;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.github.yulichang.wrapper.MPJLambdaWrapper;
import com.lannovik.dmp.BizException;
import com.lannovik.dmp.Utils;
import com.lannovik.dmp.entity.ApiGroupEntity;
import com.lannovik.dmp.entity.ApiInfoEntity;
import com.lannovik.dmp.entity.ApiParamEntity;
import com.lannovik.dmp.mapper.ApiClientAttributeMapper;
import com.lannovik.dmp.mapper.ApiClientMapper;
import com.lannovik.dmp.mapper.ApiGroupMapper;
import com.lannovik.dmp.mapper.ApiInfoMapper;
import com.lannovik.dmp.mapper.ApiParamMapper;
import com.lannovik.dmp.vo.ApiInfoDTO;
import com.syritia.core.util.SyritiaUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("apiInfoService")
public class ApiInfoService {

    @Resource
    private ApiInfoMapper apiInfoMapper;

    @Resource
    private ApiParamMapper apiParamMapper;

    @Resource
    private ApiClientMapper apiClientMapper;

    @Resource
    private ApiClientAttributeMapper apiClientAttributeMapper;

    @Resource
    private ApiGroupMapper apiGroupMapper;

    /**
     * A blank id means create and anything else means update; the whole save runs in one
     * transaction, so a failing param insert also undoes the API row written before it.
     */
    @Transactional(rollbackFor = Exception.class)
    public void saveApiInfo(ApiInfoDTO apiInfoDTO) {
        ApiInfoEntity apiInfoEntity = BeanUtil.copyProperties(apiInfoDTO, ApiInfoEntity.class);
        if (StrUtil.isBlank(apiInfoEntity.getId())) {
            // Only the create branch rejects an empty path.
            if (StrUtil.isEmpty(apiInfoEntity.getPath())) {
                throw new BizException("path不能为空");
            }
            // Path must be unique. An update checks it below against the other APIs.
            LambdaQueryWrapper<ApiInfoEntity> wrapper = new LambdaQueryWrapper<>();
            wrapper.eq(ApiInfoEntity::getPath, apiInfoEntity.getPath());
            // Any API already holding this exact path stops the create before anything is written.
            ApiInfoEntity existing = apiInfoMapper.selectOne(wrapper);
            if (existing != null) {
                throw new BizException("path不能重复:" + apiInfoEntity.getPath());
            }
            // The generated id is set on the entity before insert and reused as apiInfoId on every
            // param row below.
            String id = Utils.nanoId();
            apiInfoEntity.setId(id);
            apiInfoEntity.setCreateTime(new Date());
            apiInfoMapper.insert(apiInfoEntity);

            apiInfoDTO.getParamList().forEach(apiParamEntity -> {
                String paramId = Utils.nanoId();
                apiParamEntity.setId(paramId);
                apiParamEntity.setApiInfoId(id);

                String defaultValue = apiParamEntity.getDefaultValue();
                // Empty default values are stored as null and a missing required flag becomes
                // false, so params created here never hold an empty default or a null required
                // flag.
                if (StrUtil.isEmpty(defaultValue)) {
                    apiParamEntity.setDefaultValue(null);
                }

                if (apiParamEntity.getRequired() == null) {
                    apiParamEntity.setRequired(false);
                }

                apiParamMapper.insert(apiParamEntity);
            });
        } else {
            LambdaQueryWrapper<ApiInfoEntity> pathWrapper = new LambdaQueryWrapper<>();
            // The ne on id excludes the row being updated, so an API may keep its own path, e.g.
            // API x keeps /orders, while switching to a path another API holds is rejected.
            pathWrapper.eq(ApiInfoEntity::getPath, apiInfoEntity.getPath()).ne(ApiInfoEntity::getId, apiInfoEntity.getId());
            if (apiInfoMapper.selectCount(pathWrapper) > 0) {
                throw new BizException("path不能重复:" + apiInfoEntity.getPath());
            }
            apiInfoMapper.updateById(apiInfoEntity);
            // Params are replaced wholesale: all existing rows for this API are deleted and the
            // list is re-inserted with fresh ids, so param ids change on every update and an empty
            // paramList leaves the API with no params.
            LambdaQueryWrapper<ApiParamEntity> wrapper = new LambdaQueryWrapper<>();
            wrapper.eq(ApiParamEntity::getApiInfoId, apiInfoEntity.getId());
            apiParamMapper.delete(wrapper);

            apiInfoDTO.getParamList().forEach(apiParamEntity -> {
                apiParamEntity.setId(Utils.nanoId());
                // A param that already carries an apiInfoId keeps it; only params with an empty
                // one are bound to this API.
                if (StrUtil.isEmpty(apiParamEntity.getApiInfoId())) {
                    apiParamEntity.setApiInfoId(apiInfoEntity.getId());
                }
                apiParamEntity.setCreateTime(new Date());
                apiParamMapper.insert(apiParamEntity);
            });
        }
    }

    /**
     * Params are deleted before the API row within one transaction; an unknown id deletes nothing
     * and raises no error.
     */
    @Transactional(rollbackFor = Exception.class)
    public void deleteApiInfo(String id) {
        LambdaQueryWrapper<ApiParamEntity> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(ApiParamEntity::getApiInfoId, id);
        apiParamMapper.delete(wrapper);


        apiInfoMapper.deleteById(id);
    }

    /**
     * Returns null when no API has this id. Unlike getApiInfoByPath, this does not load paramList.
     */
    public ApiInfoDTO getApiInfoById(String id) {
        ApiInfoEntity apiInfoEntity = apiInfoMapper.selectById(id);
        if (apiInfoEntity == null) {
            return null;
        }
        // The entity holds options as a JSON string and the DTO as an Options object, so the copy
        // skips it; it stays null when the column is empty.
        ApiInfoDTO apiInfoDTO = BeanUtil.copyProperties(apiInfoEntity, ApiInfoDTO.class, "options");
        if (StrUtil.isNotEmpty(apiInfoEntity.getOptions())) {
            ApiInfoDTO.Options options = JSONUtil.toBean(apiInfoEntity.getOptions(), ApiInfoDTO.Options.class);
            apiInfoDTO.setOptions(options);
        }


        return apiInfoDTO;
    }

    /**
     * Exact path lookup that also fills paramList; returns null when no API has this path.
     */
    public ApiInfoDTO getApiInfoByPath(String path) {
        LambdaQueryWrapper<ApiInfoEntity> wrapper1 = new LambdaQueryWrapper<>();
        wrapper1.eq(ApiInfoEntity::getPath, path);
        ApiInfoEntity apiInfoEntity = apiInfoMapper.selectOne(wrapper1);
        if (apiInfoEntity == null) {
            return null;
        }
        ApiInfoDTO apiInfoDTO = BeanUtil.copyProperties(apiInfoEntity, ApiInfoDTO.class, "options");
        String optionsStr = apiInfoEntity.getOptions();
        if (StrUtil.isNotEmpty(optionsStr)) {
            ApiInfoDTO.Options options = JSONUtil.toBean(optionsStr, ApiInfoDTO.Options.class);
        apiInfoDTO.setOptions(options);
        }

        String apiId = apiInfoEntity.getId();
        LambdaQueryWrapper<ApiParamEntity> wrapper2 = new LambdaQueryWrapper<>();
        wrapper2.eq(ApiParamEntity::getApiInfoId, apiId);
        // An API without params gets an empty list here.
        List<ApiParamEntity> apiParams = apiParamMapper.selectList(wrapper2);
        apiInfoDTO.setParamList(apiParams);
        return apiInfoDTO;
    }

    /**
     * With groupIdOnly, only APIs whose group id equals groupId exactly are listed and the other
     * filters are ignored; otherwise each given filter applies and groupId widens to that group's
     * subtree. Both modes order newest first and return DTOs with options and params filled in.
     */
    public Page<ApiInfoDTO> findApiInfo(String id, String name, String path, String executorName, Boolean enabled, String groupId, boolean groupIdOnly, Integer pageNo, Integer pageSize) {
        if (groupIdOnly) {
            MPJLambdaWrapper<ApiInfoEntity> mpjLambdaWrapper = new MPJLambdaWrapper<>();
            mpjLambdaWrapper.selectAll(ApiInfoEntity.class)
                    .selectAs(ApiGroupEntity::getPath, "groupPath")
                    .leftJoin(ApiGroupEntity.class, ApiGroupEntity::getId, ApiInfoEntity::getGroupId)
                    .eq(ApiInfoEntity::getGroupId, groupId)
                    .orderByDesc(ApiInfoEntity::getCreateTime);

            // The left join keeps APIs whose group row is missing; their groupPath is then null.
            Page<ApiInfoEntity> page = apiInfoMapper.selectJoinPage(Page.of(pageNo, pageSize), ApiInfoEntity.class, mpjLambdaWrapper);
            List<ApiInfoDTO> list = page.getRecords().stream().map(apiInfoEntity -> {
                ApiInfoDTO apiInfoDTO = BeanUtil.copyProperties(apiInfoEntity, ApiInfoDTO.class, "options");
                String optionsStr = apiInfoEntity.getOptions();
                ApiInfoDTO.Options options = JSONUtil.toBean(optionsStr, ApiInfoDTO.Options.class);
                apiInfoDTO.setOptions(options);

                LambdaQueryWrapper<ApiParamEntity> wrapper = new LambdaQueryWrapper<>();
                wrapper.eq(ApiParamEntity::getApiInfoId, apiInfoEntity.getId());
                List<ApiParamEntity> params = apiParamMapper.selectList(wrapper);
                apiInfoDTO.setParamList(params);


                return apiInfoDTO;
            }).collect(Collectors.toList());
            // The entity page is rebuilt as a DTO page, carrying total, current and size over so
            // the paging info matches the query.
            Page<ApiInfoDTO> resultPage = new Page<>();
            resultPage.setTotal(page.getTotal());
            resultPage.setRecords(list);
            resultPage.setCurrent(page.getCurrent());
            resultPage.setSize(page.getSize());

            return resultPage;
        } else {
            List<String> groupIdList = new ArrayList<>();
            // An empty groupId leaves groupIdList empty, which drops the group filter below.
            if (StrUtil.isNotEmpty(groupId)) {
                ApiGroupEntity apiGroup = apiGroupMapper.selectById(groupId);
                // a group that does not exist (any more) has no APIs
                if (apiGroup == null && !groupId.equals("0")) {
                    return Page.of(pageNo, pageSize);
                }
                LambdaQueryWrapper<ApiGroupEntity> wrapper1 = new LambdaQueryWrapper<>();
                wrapper1.select(ApiGroupEntity::getId);
                // the group itself and all groups below its path; "0" means no restriction
                wrapper1.and(!groupId.equals("0"), wrapper -> {
                    wrapper.likeRight(ApiGroupEntity::getPath, SyritiaUtil.escapeLike(apiGroup.getPath()) + "/")
                            .or()
                            .eq(ApiGroupEntity::getId, groupId);

                });
                List<ApiGroupEntity> apiGroupList = apiGroupMapper.selectList(wrapper1);
                groupIdList = apiGroupList.stream().map(ApiGroupEntity::getId).collect(Collectors.toList());
            }

            // Each filter is added only when its argument is set; name and path are substring
            // matches, the others exact, and the group filter is skipped when groupIdList is
            // empty.
            MPJLambdaWrapper<ApiInfoEntity> wrapper = new MPJLambdaWrapper<>();
            wrapper.selectAll(ApiInfoEntity.class)
                    .selectAs(ApiGroupEntity::getPath, "groupPath")
                    .leftJoin(ApiGroupEntity.class, ApiGroupEntity::getId, ApiInfoEntity::getGroupId)
                    .eq(StrUtil.isNotEmpty(id), ApiInfoEntity::getId, id)
                    .like(StrUtil.isNotEmpty(name), ApiInfoEntity::getName, name)
                    .like(StrUtil.isNotEmpty(path), ApiInfoEntity::getPath, path)
                    .eq(StrUtil.isNotEmpty(executorName), ApiInfoEntity::getExecutorName, executorName)
                    .eq(enabled != null, ApiInfoEntity::getEnabled, enabled)
                    .in(!groupIdList.isEmpty(), ApiInfoEntity::getGroupId, groupIdList)
                    .orderByDesc(ApiInfoEntity::getCreateTime);


            Page<ApiInfoEntity> page = apiInfoMapper.selectJoinPage(Page.of(pageNo, pageSize), ApiInfoEntity.class, wrapper);
            // Like the branch above, this runs one param query per record on the page.
            List<ApiInfoDTO> list = page.getRecords().stream().map(apiInfoEntity -> {
                ApiInfoDTO apiInfoDTO = BeanUtil.copyProperties(apiInfoEntity, ApiInfoDTO.class, "options");
                String optionsStr = apiInfoEntity.getOptions();
                ApiInfoDTO.Options options = JSONUtil.toBean(optionsStr, ApiInfoDTO.Options.class);
                apiInfoDTO.setOptions(options);

                LambdaQueryWrapper<ApiParamEntity> wrapper1 = new LambdaQueryWrapper<>();
                wrapper1.eq(ApiParamEntity::getApiInfoId, apiInfoEntity.getId());
                List<ApiParamEntity> params = apiParamMapper.selectList(wrapper1);
                apiInfoDTO.setParamList(params);


                return apiInfoDTO;
            }).collect(Collectors.toList());
            Page<ApiInfoDTO> resultPage = new Page<>();
            resultPage.setTotal(page.getTotal());
            resultPage.setRecords(list);
            resultPage.setCurrent(page.getCurrent());
            resultPage.setSize(page.getSize());

            return resultPage;
        }

    }


    /**
     * Null is treated as false. False counts enabled APIs, and true counts all APIs.
     */
    public long getApiCount(Boolean containDisabled) {
        containDisabled = Optional.ofNullable(containDisabled).orElse(false);
        LambdaQueryWrapper<ApiInfoEntity> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(!containDisabled, ApiInfoEntity::getEnabled, true);
        return apiInfoMapper.selectCount(wrapper);
    }

    /**
     * Sets only the enabled column of the row with this id; an unknown id updates no row and is
     * not reported.
     */
    public void setApiEnabled(String id, Boolean enable) {
        LambdaUpdateWrapper<ApiInfoEntity> updateWrapper = new LambdaUpdateWrapper<>();
        updateWrapper.eq(ApiInfoEntity::getId, id);
        updateWrapper.set(ApiInfoEntity::getEnabled, enable);
        apiInfoMapper.update(updateWrapper);
    }

    public List<ApiParamEntity> getApiParams(String apiId) {
        LambdaQueryWrapper<ApiParamEntity> wrapper1 = new LambdaQueryWrapper<>();
        wrapper1.eq(ApiParamEntity::getApiInfoId, apiId);
        return apiParamMapper.selectList(wrapper1);
    }

    /**
     * Only enabled APIs of exactly this group are returned; APIs in its subgroups are not
     * included.
     */
    public List<ApiInfoEntity> getApiInfoByGroupId(String groupId) {
        LambdaQueryWrapper<ApiInfoEntity> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(ApiInfoEntity::getGroupId, groupId);
        wrapper.eq(ApiInfoEntity::getEnabled, true);
        return apiInfoMapper.selectList(wrapper);
    }

}
