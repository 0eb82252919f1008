/*
 * Keeps who may use a transition and whether it is locked. save replaces every authorization row
 * of one transition with user, role and organization rows built from a TransAuthParamVo, and
 * getTransAuth reads them back into the same shape. getSharedTrans pages the transitions the
 * mapper finds shared with a user, then rewrites each record's group id path as a name path using
 * the whole group table. isLocked and setLocked read and change the lock flag and holder kept on
 * the transition row.
 */
package com.lannovik.dmp.service;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.lannovik.dmp.NotProguard;
import com.lannovik.dmp.Utils;
import com.lannovik.dmp.entity.TransAuthEntity;
import com.lannovik.dmp.entity.TransitionEntity;
import com.lannovik.dmp.entity.TransitionGroupEntity;
import com.lannovik.dmp.mapper.TransAuthMapper;
import com.lannovik.dmp.mapper.TransitionGroupMapper;
import com.lannovik.dmp.mapper.TransitionMapper;
import com.lannovik.dmp.vo.PageVo;
import com.lannovik.dmp.vo.TransAuthParamVo;
import com.lannovik.dmp.vo.TransSharedWithMeVo;
import com.syritia.core.entity.User;
import com.syritia.core.mapper.UserMapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.beetl.core.util.ArrayMap;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@NotProguard
public class TransAuthService {

    @Resource
    private TransAuthMapper transAuthMapper;

    @Resource
    private TransitionMapper transitionMapper;

    @Resource
    private TransitionGroupMapper transitionGroupMapper;

    @Resource
    private UserMapper userMapper;


    /**
     * 保存全部传过来的id
     * @param transAuthParamVo
     */
    @Transactional(rollbackFor = Exception.class)
    public void save(TransAuthParamVo transAuthParamVo) {
        // All three lists must be non-null, since each is streamed without a check; an empty list
        // simply adds no rows.
        List<TransAuthParamVo.Content> userList = transAuthParamVo.getUserList();
        List<TransAuthParamVo.Content> roleList = transAuthParamVo.getRoleList();
        List<TransAuthParamVo.Content> organList = transAuthParamVo.getOrganList();
        String transId = transAuthParamVo.getTransId();

        // 删除原来的和该 transId 相关的授权
        LambdaQueryWrapper<TransAuthEntity> wrapper = new LambdaQueryWrapper<>();
        // Old rows are deleted before the new ones are inserted, so the call replaces the whole
        // set rather than adding to it; with rollbackFor = Exception.class a failed insert also
        // brings the deleted rows back.
        wrapper.eq(TransAuthEntity::getTransId, transId);
        transAuthMapper.delete(wrapper);

        // 构建需要新增的对象
        Date now = new Date();

        // Entries with an empty id are dropped, and each row gets exactly one of userId, roleId or
        // organId, which is how getTransAuth later sorts rows back into lists. For example
        // userList [{id:"u1"},{id:""}] yields one row with userId "u1".
        List<TransAuthEntity> list1 = userList.stream().filter(v -> StrUtil.isNotEmpty(v.getId())).map(v -> {
            TransAuthEntity transAuthEntity = new TransAuthEntity();
            // Each row gets its own generated id, while all rows of one save share the same
            // createTime.
            transAuthEntity.setId(Utils.nanoId());
            transAuthEntity.setUserId(v.getId());
            transAuthEntity.setShareLevel(v.getShareLevel());
            transAuthEntity.setTransId(transId);
            transAuthEntity.setCreateTime(now);
            return transAuthEntity;
        }).collect(Collectors.toList());


        List<TransAuthEntity> list2 = roleList.stream().filter(v -> StrUtil.isNotEmpty(v.getId())).map(v -> {
            TransAuthEntity transAuthEntity = new TransAuthEntity();
            transAuthEntity.setId(Utils.nanoId());
            transAuthEntity.setRoleId(v.getId());
            transAuthEntity.setShareLevel(v.getShareLevel());
            transAuthEntity.setTransId(transId);
            transAuthEntity.setCreateTime(now);
            return transAuthEntity;
        }).collect(Collectors.toList());

        List<TransAuthEntity> list3 = organList.stream().filter(v -> StrUtil.isNotEmpty(v.getId())).map(v -> {
            TransAuthEntity transAuthEntity = new TransAuthEntity();
            transAuthEntity.setId(Utils.nanoId());
            transAuthEntity.setOrganId(v.getId());
            transAuthEntity.setShareLevel(v.getShareLevel());
            transAuthEntity.setTransId(transId);
            transAuthEntity.setCreateTime(now);
            return transAuthEntity;
        }).collect(Collectors.toList());

        List<TransAuthEntity> list = new ArrayList<>();
        list.addAll(list1);
        list.addAll(list2);
        list.addAll(list3);
        transAuthMapper.batchInsert(list);
    }

    /**
     * 从 transition 表里查询登录用户自己的数据集
     * @param userId
     * @param pageNo
     * @param pageSize
     * @return
     */
    public PageVo<TransitionEntity> getMyTrans(String userId, Integer pageNo, Integer pageSize) {
        LambdaQueryWrapper<TransitionEntity> wrapper = new LambdaQueryWrapper<>();
        // Only transitions whose creator is userId are paged; Page.of takes the page number first,
        // then the page size.
        wrapper.eq(TransitionEntity::getCreatorId, userId);
        Page<TransitionEntity> page = transitionMapper.selectPage(Page.of(pageNo, pageSize), wrapper);
        return new PageVo<>(page);

    }

    /**
     * 查询别人分享给我的数据集
     * @param userId
     * @param transName
     * @param groupId
     * @param groupOnly
     * @param pageNo
     * @param pageSize
     * @return
     */
    public PageVo<TransSharedWithMeVo> getSharedTrans(String userId, String transName, String groupId, boolean groupOnly,
                                                      Integer pageNo, Integer pageSize) {

        // With groupOnly the name filter is cleared and groupId is used as given; otherwise an
        // empty groupId falls back to the root group "0". Either way the id must name an existing
        // group, because the lookup result is dereferenced on the next line.
        if (groupOnly) {
            transName = null;
        } else {
            if (StrUtil.isEmpty(groupId)) {
                groupId = "0"; // 查根分区下的数据集
            }
        }

        TransitionGroupEntity group = transitionGroupMapper.selectById(groupId);
        // namePath holds the group's stored path, which is an id path such as "/k3/m7", and is
        // handed to the mapper along with the other filters.
        String namePath = group.getPath();

        IPage<TransSharedWithMeVo> page = transAuthMapper.getSharedTrans(Page.of(pageNo, pageSize), userId, transName, groupId, groupOnly, namePath);

        // id -> 分组名称
        Map<String, String> groupMap = new HashMap<>();
        // id -> id路径
        Map<String, String> groupPathMap = new ArrayMap<>();
        // Every group is loaded once with no condition, so the per-record conversion below needs
        // no further queries.
        List<TransitionGroupEntity> allGroups = transitionGroupMapper.selectList(null);
        allGroups.forEach(v -> {
            groupMap.put(v.getId(), v.getName());
            groupPathMap.put(v.getId(), v.getPath());
        });

        page.getRecords().forEach(v -> {
            // Each record's groupId must exist in the group table, since a missing one hands a
            // null path to convertPath.
            String path = groupPathMap.get(v.getGroupId()); // id路径
            // For example path "/k3/m7" with groupMap {k3: "Sales", m7: "Q1"} becomes "/Sales/Q1".
            String groupNamePath = convertPath(path, groupMap); // 将 id 路径转为名称路径
            v.setGroupPath(groupNamePath);
        });
        return new PageVo<>(page);
    }

    /**
     * 根据数据集ID查询其所有授权信息(用户、角色、机构)
      * @param transId
     * @return
     */
    public TransAuthParamVo getTransAuth(String transId) {
        LambdaQueryWrapper<TransAuthEntity> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(TransAuthEntity::getTransId, transId);
        List<TransAuthEntity> list = transAuthMapper.selectList(wrapper);

        // A row lands in a list by which of its three id fields is non-empty; rows written by save
        // have exactly one, so each appears in one list.
        List<TransAuthParamVo.Content> userList = list.stream()
                .filter(transAuth -> StrUtil.isNotEmpty(transAuth.getUserId()))
                .map(transAuth -> {
                    TransAuthParamVo.Content content = new TransAuthParamVo.Content();
                    content.setId(transAuth.getUserId());
                    content.setShareLevel(transAuth.getShareLevel());
                    return content;
                }).collect(Collectors.toList());

        List<TransAuthParamVo.Content> roleList = list.stream()
                .filter(transAuth -> StrUtil.isNotEmpty(transAuth.getRoleId()))
                .map(transAuth -> {
                    TransAuthParamVo.Content content = new TransAuthParamVo.Content();
                    content.setId(transAuth.getRoleId());
                    content.setShareLevel(transAuth.getShareLevel());
                    return content;
                }).collect(Collectors.toList());

        List<TransAuthParamVo.Content> organList = list.stream()
                .filter(transAuth -> StrUtil.isNotEmpty(transAuth.getOrganId()))
                .map(transAuth -> {
                    TransAuthParamVo.Content content = new TransAuthParamVo.Content();
                    content.setId(transAuth.getOrganId());
                    content.setShareLevel(transAuth.getShareLevel());
                    return content;
                }).collect(Collectors.toList());

        // The result has the shape save accepts, so passing it back reproduces the same grants
        // with new row ids and a new createTime.
        TransAuthParamVo transAuthParamVo = new TransAuthParamVo();
        transAuthParamVo.setTransId(transId);
        transAuthParamVo.setUserList(userList);
        transAuthParamVo.setRoleList(roleList);
        transAuthParamVo.setOrganList(organList);
        return transAuthParamVo;
    }

    /**
     * 检查当前流程是否被锁住
     * @param transId
     * @return
     */
    public String isLocked(String transId) {
        LambdaQueryWrapper<TransitionEntity> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(TransitionEntity::getId, transId);
        // transId must name an existing transition whose locked value is non-null, because that
        // value is unboxed for the comparison.
        TransitionEntity transitionEntity = transitionMapper.selectOne(wrapper);
        // Returns null when not locked, the holder's full name when locked, and an empty string
        // when the holder's user row is gone, so callers can tell an unlocked transition from a
        // locked one with no known holder.
        if (transitionEntity.getLocked() == 1) {
            String userId = transitionEntity.getLockedBy();
            User user = userMapper.selectById(userId);
            if (user != null) {
                return user.getFullname();
            } else {
                return "";
            }
        }
        return null;
    }

    /**
     * 设置流程锁状态
     * @param transId
     * @param userId  当前操作流程锁的用户的ID
     * @param locked true:上锁; false: 开锁
     * @return
     */
    public int setLocked(String transId, String userId, boolean locked) {
        // The transition must exist; the lock state read here decides whether an update is tried
        // at all.
        TransitionEntity transitionEntity = transitionMapper.selectById(transId);

        LambdaUpdateWrapper<TransitionEntity> wrapper = new LambdaUpdateWrapper<>();

        Integer currLockedStatus = transitionEntity.getLocked();
        // A null holder becomes an empty string so the equals checks below work.
        String lockedBy = Optional.ofNullable(transitionEntity.getLockedBy()).orElse("");

        // 锁定,先检查是否有锁, 没有或者是当前同一用户 操作
        if (locked) {
            // Locking succeeds when the transition is free or already held by the same user, so a
            // holder can lock again. The update checks this once more, so of two users locking at
            // once only one gets the row. The result is the updated row count; 0 means refused.
            if (currLockedStatus == 0 || lockedBy.equals(userId)) {
                wrapper.set(TransitionEntity::getLocked, 1);
                wrapper.eq(TransitionEntity::getId, transId);
                wrapper.and(w -> w.eq(TransitionEntity::getLocked, 0).or().eq(TransitionEntity::getLockedBy, userId));
                wrapper.set(TransitionEntity::getLockedBy, userId);

                return transitionMapper.update(wrapper);

            } else {
                // Refused because another user holds the lock; the caller sees the same 0 as when
                // the conditional update loses a race.
                return 0;
            }
        } else {
            // 开锁,检查是否是锁住的用户操作; 或者是没有锁的流程
            if (currLockedStatus == 1 && lockedBy.equals(userId) || currLockedStatus == 0) {
                // Clears both the flag and the holder, so a later isLocked returns null; the
                // result is the updated row count.
                wrapper.set(TransitionEntity::getLocked, 0);
                wrapper.set(TransitionEntity::getLockedBy, null);
                wrapper.eq(TransitionEntity::getId, transId);
                return transitionMapper.update(wrapper);

            } else {
                return 0;
            }
        }
    }

    /**
     * 将id路径转为名称路径
     * @param path  "/a1/a2"
     * @param groupMap from: id -> to: name
     * @return
     */
    private String convertPath(String path, Map<String, String> groupMap) {
        // The root path "/" maps to an empty name path, so names directly under the root carry no
        // prefix.
        if (path.equals("/")) {
            return "";
        }
        // "/a1/a2" splits into "", "a1" and "a2"; the empty leading piece is skipped, and an id
        // with no entry in groupMap is kept as the raw id, e.g. "/a1/x9" with only a1 mapped to
        // "Sales" gives "/Sales/x9".
        String[] ids = path.split("/");
        StringBuilder newPath = new StringBuilder();
        for (String id : ids) {
            if (! id.isEmpty()) {
                String name = groupMap.get(id);
                if (name != null) {
                    newPath.append("/").append(name);
                } else {
                    newPath.append("/").append(id);
                }
            }
        }
        return newPath.toString();

    }

}
