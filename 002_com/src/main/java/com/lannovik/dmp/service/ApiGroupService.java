/*
 * Keeps API groups as a tree stored flat, where each row carries a parent id and a slash-joined
 * path of names from the top, and serves that tree to callers. getGroupTree and getFullGroupTree
 * both load the rows, sort by name, index them by id in a map and attach each node to its parent,
 * returning the nodes with no parent id as roots; the full variant also turns each group's APIs
 * into leaf nodes. saveApiGroup checks sibling name clashes with isExists, computes the path from
 * the parent and on update rewrites every descendant's path. delete uses hasApiInfo as a guard and
 * removes a group with all descendants by path prefix.
 */
package com.lannovik.dmp.service;

import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.github.yulichang.wrapper.MPJLambdaWrapper;
import com.lannovik.dmp.BizException;
import com.lannovik.dmp.Utils;
import com.lannovik.dmp.entity.ApiGroupEntity;
import com.lannovik.dmp.entity.ApiInfoEntity;
import com.lannovik.dmp.mapper.ApiGroupMapper;
import com.lannovik.dmp.mapper.ApiInfoMapper;
import com.lannovik.dmp.vo.FullGroupTreeNode;
import com.syritia.core.util.SyritiaUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("apiGroupService")
public class ApiGroupService {

    private static final Logger log = LoggerFactory.getLogger(ApiGroupService.class);

    @Resource
    private ApiGroupMapper apiGroupMapper;
    @Resource
    private ApiInfoMapper apiInfoMapper;

    public List<ApiGroupEntity> getGroupTree(boolean include, String[] groupIds, String[] apiIds) {
        LambdaQueryWrapper<ApiGroupEntity> groupWrapper = new LambdaQueryWrapper<>();
        // With groupIds null or empty no id filter is applied and every group is read.
        groupWrapper.in(ArrayUtil.isNotEmpty(groupIds), ApiGroupEntity::getId, groupIds);
        // 查询所有的目录信息
        List<ApiGroupEntity> apiGroups = apiGroupMapper.selectList(groupWrapper);
        // Sorting before linking keeps roots and every children list in name order, because
        // children are appended in this order.
        apiGroups.sort(Comparator.comparing(ApiGroupEntity::getName));
        // With include set, each group gets its enabled APIs, limited to apiIds when given, at a
        // cost of one query per group.
        if (include) {
            for (ApiGroupEntity apiGroup : apiGroups) {
                //查找相关的接口并放到条目中
                LambdaQueryWrapper<ApiInfoEntity> wrapper1 = new LambdaQueryWrapper<>();
                wrapper1.eq(ApiInfoEntity::getGroupId, apiGroup.getId());
                wrapper1.eq(ApiInfoEntity::getEnabled, true);
                wrapper1.in(ArrayUtil.isNotEmpty(apiIds), ApiInfoEntity::getId, apiIds);
                List<ApiInfoEntity> apiInfoEntityList = apiInfoMapper.selectList(wrapper1);
                apiGroup.setApiInfoList(apiInfoEntityList);
            }
        }
        //定义一个树，便于返回
        List<ApiGroupEntity> tree = new ArrayList<>();
        //定义一个map，键为目录id，值为目录条目
        Map<String, ApiGroupEntity> apiGroupMap = new HashMap<>();
        //将所有目录条目加入到map中
        apiGroups.forEach(apiGroup -> apiGroupMap.put(apiGroup.getId(), apiGroup));
        //遍历所有目录
        for (ApiGroupEntity apiGroup : apiGroups) {
            //如果条目没有父级id
            if (apiGroup.getPid() == null || apiGroup.getPid().isEmpty()) {
                //直接放入到树中作为一级节点
                tree.add(apiGroup);
            } else {
                //否则，从map中根据父级id获取父级条目
                ApiGroupEntity parent = apiGroupMap.get(apiGroup.getPid());
                // A group whose parent id is not among the loaded rows, for example one filtered
                // out by groupIds, is left out of the tree entirely.
                if (parent != null) {
                    //如果父级条目的子集为null，则创建一个空集合
                    if (parent.getChildren() == null) {
                        parent.setChildren(new ArrayList<>());
                    }
                    //将当前条目加入到父级条目的子集中
                    parent.getChildren().add(apiGroup);
                }
            }
        }
        return tree;
    }

    public List<FullGroupTreeNode> getFullGroupTree() {
        MPJLambdaWrapper<ApiGroupEntity> wrapper = new MPJLambdaWrapper<>();
        // One left join loads groups with their APIs; selectCollection folds API rows under their
        // group, so a group without APIs still appears.
        wrapper.selectAll(ApiGroupEntity.class)
                .selectAll(ApiInfoEntity.class)
                .selectCollection(ApiInfoEntity.class, ApiGroupEntity::getApiInfoList)
                .leftJoin(ApiInfoEntity.class, ApiInfoEntity::getGroupId, ApiGroupEntity::getId);
        // 查询所有的目录信息
        List<ApiGroupEntity> apiGroups = apiGroupMapper.selectJoinList(ApiGroupEntity.class, wrapper);
        apiGroups.sort(Comparator.comparing(ApiGroupEntity::getName));
        List<FullGroupTreeNode> nodeList = apiGroups.stream().map(apiGroup -> {
            FullGroupTreeNode node = new FullGroupTreeNode();
            node.setId(apiGroup.getId());
            node.setName(apiGroup.getName());
            node.setPid(apiGroup.getPid());
            node.setPath(apiGroup.getPath());
            node.setType("group");
            // API leaves point at their group through pid, carry no path and are sorted by name;
            // when a group has no API list its children stay unset.
            if (apiGroup.getApiInfoList() != null) {
                List<FullGroupTreeNode> children = apiGroup.getApiInfoList().stream().map(v -> {
                    FullGroupTreeNode child = new FullGroupTreeNode();
                    child.setId(v.getId());
                    child.setName(v.getName());
                    child.setPid(node.getId());
                    child.setPath(null);
                    child.setType("api");
                    return child;
                }).sorted(Comparator.comparing(FullGroupTreeNode::getName)).collect(Collectors.toList());
                node.setChildren(children);
            }
            return node;
        }).collect(Collectors.toList());

        //定义一个树，便于返回
        List<FullGroupTreeNode> tree = new ArrayList<>();
        //定义一个map，键为目录id，值为目录条目
        Map<String, FullGroupTreeNode> nodeMap = new HashMap<>();
        // Group nodes are linked as in getGroupTree; subgroups are appended after the API leaves
        // already in the parent's children list, so a parent lists its APIs first and then its
        // subgroups.
        nodeList.forEach(node -> nodeMap.put(node.getId(), node));
        //遍历所有目录
        for (FullGroupTreeNode node : nodeList) {
            //如果条目没有父级id
            if (node.getPid() == null || node.getPid().isEmpty()) {
                //直接放入到树中作为一级节点
                tree.add(node);
            } else {
                //否则，从map中根据父级id获取父级条目
                FullGroupTreeNode parent = nodeMap.get(node.getPid());
                //找到了父节点
                if (parent != null) {
                    //将当前条目加入到父级条目的子集中
                    parent.getChildren().add(node);
                }
            }
        }
        return tree;
    }

    @Transactional(rollbackFor = Exception.class)
    public void saveApiGroup(ApiGroupEntity apiGroup) {
        //验证参数合法性
        boolean exists = isExists(apiGroup.getId(), apiGroup.getPid(), apiGroup.getName());
        // The name must be unique among siblings under the same parent; on update the group's own
        // row is excluded, so saving it with an unchanged name passes.
        if (exists) {
            throw new BizException("\u540d\u5b57\u91cd\u590d");
        }
        if (StrUtil.isEmpty(apiGroup.getId())) {
            //为新的分组生成id
            String id = Utils.nanoId();
            apiGroup.setId(id);
            String pid = apiGroup.getPid();
            String path;
            // A parent id of "0" or a parent id with no stored row makes the path just "/" plus
            // the name; otherwise group A under a parent with path /root gets /root/A.
            if (pid.equalsIgnoreCase("0")) {
                path = "/" + apiGroup.getName();
            } else {
                ApiGroupEntity parent = apiGroupMapper.selectById(pid);
                if (parent == null) {
                    path = "/" + apiGroup.getName();
                } else {
                    path = parent.getPath() + "/" + apiGroup.getName();
                }
            }
            apiGroup.setPath(path);
            apiGroupMapper.insert(apiGroup);

        } else {
            //更新，检查新的目录是不是本目录的下级
            ApiGroupEntity old = apiGroupMapper.selectById(apiGroup.getId());
            String pid = apiGroup.getPid();

            // On update the path is recomputed from the current parent row; a parent id with no
            // row gives a top-level path.
            ApiGroupEntity parent = apiGroupMapper.selectById(pid);
            String newPath;
            if (parent == null) {
                newPath = "/" + apiGroup.getName();
            } else {
                newPath = parent.getPath() + "/" + apiGroup.getName();
            }
            apiGroup.setPath(newPath);

            // Only a change of parent triggers the cycle check: moving /a under /a/b gives newPath
            // /a/b/a, which starts with /a/, so it is rejected; a rename alone cannot create a
            // cycle.
            if (!old.getPid().equals(pid)) {
                //说明改变了层级位置
                String oldPath = old.getPath();
                //如果新的目录在老的目录之下，则抛出异常
                if (newPath.startsWith(oldPath + "/")) {
                    throw new BizException("\u4e0d\u80fd\u79fb\u52a8\u5230\u4e0b\u7ea7");
                }
            }
            // The group itself is saved first; its descendants are then found by its old path.
            apiGroupMapper.updateById(apiGroup);

            //移动完后，将他的所有子节点的路径全部更新
            LambdaQueryWrapper<ApiGroupEntity> wrapper = new LambdaQueryWrapper<>();
            String oldPath = old.getPath();
            // The trailing slash limits the prefix match to real descendants, so /ab is not caught
            // when the old path is /a.
            wrapper.likeRight(ApiGroupEntity::getPath, SyritiaUtil.escapeLike(oldPath) + "/");
            List<ApiGroupEntity> children = apiGroupMapper.selectList(wrapper);
            for (ApiGroupEntity child : children) {
                // Each descendant keeps its part below the old path: with old /a and new /x/a,
                // child /a/b/c becomes /x/a/b/c. This runs on every update, even when the path is
                // unchanged.
                child.setPath(newPath + child.getPath().substring(oldPath.length()));
                apiGroupMapper.updateById(child);
            }

        }
    }

    public boolean isExists(String id, String pid, String name) {
        // A null parent id is compared as an empty string.
        pid = (pid == null)? "":pid;
        //分为了两种情况，一个是新增，一个是更新
        if (StrUtil.isEmpty(id)) {
            //新增
            LambdaQueryWrapper<ApiGroupEntity> wrapper = new LambdaQueryWrapper<>();
            wrapper.eq(ApiGroupEntity::getPid, pid)
                    .eq(ApiGroupEntity::getName, name);
            Long count = apiGroupMapper.selectCount(wrapper);
            return count > 0;
        } else {
            //更新的时候，需要排除自身判断名字是否重复
            LambdaQueryWrapper<ApiGroupEntity> wrapper = new LambdaQueryWrapper<>();
            wrapper.eq(ApiGroupEntity::getPid, pid)
                    .eq(ApiGroupEntity::getName, name)
                    .ne(ApiGroupEntity::getId, id);  //除id下的其他数据
            Long count = apiGroupMapper.selectCount(wrapper);
            return count > 0;
        }
    }

    public boolean hasApiInfo(String id) {
        ApiGroupEntity apiGroup = apiGroupMapper.selectById(id);
        LambdaQueryWrapper<ApiGroupEntity> wrapper1 = new LambdaQueryWrapper<>();
        wrapper1.select(ApiGroupEntity::getId);
        String path = apiGroup.getPath();
        //匹配此分组及其所有下级分组
        wrapper1.and(w -> w.eq(ApiGroupEntity::getPath, path).or().likeRight(ApiGroupEntity::getPath, SyritiaUtil.escapeLike(path) + "/"));
        List<ApiGroupEntity> apiGroupList = apiGroupMapper.selectList(wrapper1);

        List<String> groupIdList = apiGroupList.stream().map(ApiGroupEntity::getId).collect(Collectors.toList());
        //统计这些分组下的接口数量
        LambdaQueryWrapper<ApiInfoEntity> wrapper2 = new LambdaQueryWrapper<>();
        wrapper2.in(ApiInfoEntity::getGroupId, groupIdList);
        Long count = apiInfoMapper.selectCount(wrapper2);
        return count > 0;
    }

    public void delete(String id) {
        //验证参数
        if (hasApiInfo(id)) {
            throw new BizException("\u6b64\u5206\u7ec4\u4e0b\u9762\u914d\u7f6e\u4e86\u63a5\u53e3");
        }
        ApiGroupEntity apiGroup = apiGroupMapper.selectById(id);
        //执行删除
        LambdaQueryWrapper<ApiGroupEntity> wrapper = new LambdaQueryWrapper<>();
        String path = apiGroup.getPath();
        //匹配此分组及其所有下级分组
        wrapper.and(w -> w.eq(ApiGroupEntity::getPath, path).or().likeRight(ApiGroupEntity::getPath, SyritiaUtil.escapeLike(path) + "/"));
        apiGroupMapper.delete(wrapper);
    }

    /**
     * Walks up parent rows recursively, returning "/" plus the group's name once the parent id is
     * empty or the parent row is missing; otherwise it returns the parent's computed path followed
     * by "/" and the parent's name.
     */
    private String buildPathForGroup(String id) {
        ApiGroupEntity apiGroup = apiGroupMapper.selectById(id);

        String pid = apiGroup.getPid();
        if (StrUtil.isEmpty(pid)) {
            return "/" + apiGroup.getName();
        }
        ApiGroupEntity parent = apiGroupMapper.selectById(pid);
        if (parent == null) {
            return "/" + apiGroup.getName();
        }

        String parentPath = buildPathForGroup(parent.getId());

        return parentPath + "/" + parent.getName();
    }
}
