/*
 * Maintains a tree of transition groups in which each group stores its ancestors' ids as a path:
 * "/" for the root "0", "/id" for its children and "/a/b" further down. save derives a group's
 * path from its parent's path on insert or update and rewrites the paths of groups beneath it;
 * delete removes a group and its subtree only when none of them holds a transition. getGroupTree
 * turns the flat table into nested nodes with name paths, optionally with transitions as leaves.
 * init creates the root at startup when absent, which save's lookup of a root parent needs.
 */
package com.lannovik.dmp.service;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.lannovik.dmp.BizException;
import com.lannovik.dmp.Utils;
import com.lannovik.dmp.entity.TransitionEntity;
import com.lannovik.dmp.entity.TransitionGroupEntity;
import com.lannovik.dmp.mapper.TransitionGroupMapper;
import com.lannovik.dmp.mapper.TransitionMapper;
import com.lannovik.dmp.vo.TransitionGroupTreeNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * @description: 数据集分组
 **/
@Service
public class TransitionGroupService {

    private static final Logger log = LoggerFactory.getLogger(TransitionGroupService.class);

    @Resource
    private TransitionGroupMapper transitionGroupMapper;

    @Resource
    private TransitionMapper transitionMapper;


    public void save(TransitionGroupEntity transitionGroupEntity) {
        String parentId = transitionGroupEntity.getParentId();
        // An empty parentId places the group directly under the root "0"; the parent looked up
        // next must exist, since its path is read without a check.
        if (StrUtil.isEmpty(parentId)) {
            transitionGroupEntity.setParentId("0");
            parentId = "0";
        }
        TransitionGroupEntity parent = transitionGroupMapper.selectById(parentId);
        String parentPath = parent.getPath(); // 该节点父节点的路径
        String id = transitionGroupEntity.getId();

        // exist
        if (StrUtil.isNotEmpty(id)) {
            // The root's path is "/", so a child of the root gets "/" + id, e.g. "/k3". Deeper
            // groups get parentPath + "/" + id, e.g. "/k3/m7". The root itself keeps its empty
            // parent id and the path "/".
            if (id.equals("0")) {
                transitionGroupEntity.setParentId("");
                transitionGroupEntity.setPath("/");
            } else if (parentId.equals("0")) {
                transitionGroupEntity.setPath(parentPath + id); // 如果父级节点是根目录 "/", 那么本级分组的路径直接是 "/id"

            } else {
                transitionGroupEntity.setPath(parentPath + "/" + id);
            }
            // For an existing id the path is recomputed from the given parentId. A save that
            // changes the parent therefore also changes this row's path, and the groups beneath
            // it (their paths hold "/" + id + "/") take the new path in place of the old one.
            transitionGroupMapper.updateById(transitionGroupEntity);
            LambdaQueryWrapper<TransitionGroupEntity> wrapper = new LambdaQueryWrapper<>();
            // like matches "/" + id + "/" anywhere in the path, which picks up groups beneath this
            // one but not the group itself, whose path ends with the id.
            wrapper.like(TransitionGroupEntity::getPath, "/" + id + "/");
            for (TransitionGroupEntity child : transitionGroupMapper.selectList(wrapper)) {
                String childPath = child.getPath();
                // The old prefix up to and including the id is swapped for the new path: with id
                // "k3", child path "/a/k3/m7" and new path "/b/k3", indexOf gives 2, 2 + 3 + 1 =
                // 5, substring gives "/m7" and the result is "/b/k3/m7".
                child.setPath(transitionGroupEntity.getPath() + childPath.substring(childPath.indexOf("/" + id + "/") + id.length() + 1));
                transitionGroupMapper.updateById(child);
            }

        } else {
            // A new group always gets a generated id and follows the same root rule for its path.
            id = Utils.nanoId();
            transitionGroupEntity.setId(id);
            if (parentId.equals("0")) {
                transitionGroupEntity.setPath(parentPath + id); // 如果父级节点是根目录 "/", 那么本级分组的路径直接是 "/id"

            } else {
                transitionGroupEntity.setPath(parentPath + "/" + id);
            }
            transitionGroupMapper.insert(transitionGroupEntity);
        }
    }

    public void delete(String id) {
        TransitionGroupEntity transitionGroupEntity = transitionGroupMapper.selectById(id);
        // The id must exist, since its path is read without a check.
        String path = transitionGroupEntity.getPath();

        // 该分组及其所有子分组
        QueryWrapper<TransitionGroupEntity> queryWrapper = new QueryWrapper<>();
        // likeRight is a prefix match on the stored path, so it selects this group together with
        // the groups beneath it.
        queryWrapper.lambda().likeRight(TransitionGroupEntity::getPath, path);
        List<TransitionGroupEntity> list = transitionGroupMapper.selectList(queryWrapper);
        List<String> idList = list.stream().map(TransitionGroupEntity::getId).collect(Collectors.toList());
        QueryWrapper<TransitionEntity> wrapper = new QueryWrapper<>();
        wrapper.lambda().in(TransitionEntity::getGroupId, idList);
        // Any transition in the collected groups blocks the delete; the exception is thrown before
        // anything is removed.
        long count = transitionMapper.selectCount(wrapper);
        if(count > 0){
            throw new BizException("\u5206\u7ec4\u4e0b\u9762\u6709\u6d41\u7a0b\uff0c\u4e0d\u80fd\u5220\u9664");
        }

        transitionGroupMapper.deleteBatchIds(idList);
    }

    public List<TransitionGroupTreeNode> getGroupTree(boolean isInclude) {
        List<TransitionGroupEntity> list = transitionGroupMapper.selectList(null);
        // Sorting by name fixes sibling order, since children are appended in list order below.
        list.sort(Comparator.comparing(TransitionGroupEntity::getName));

        // from entity to treeNode
        List<TransitionGroupTreeNode> nodeList = list.stream().map(v -> BeanUtil.copyProperties(v, TransitionGroupTreeNode.class)).collect(Collectors.toList());

        // Names keyed by id turn each stored id path into a name path; the root's "/" becomes "".
        Map<String, String> groupIdMap = nodeList.stream().collect(Collectors.toMap(TransitionGroupTreeNode::getId, TransitionGroupTreeNode::getName));

        nodeList.forEach(node -> {
            String path = node.getPath();
            String pathName = convertPath(path, groupIdMap);  // 将id路径转为名称路径
            node.setPath(pathName);
        });

        // include trans node
        if (isInclude) {
            LambdaQueryWrapper<TransitionEntity> wrapper = new LambdaQueryWrapper<>();
            // Only id, name and group id are read, as the leaf nodes need nothing else.
            wrapper.select(TransitionEntity::getId, TransitionEntity::getName, TransitionEntity::getGroupId);
            List<TransitionEntity> transList = transitionMapper.selectList(wrapper);
            // Every transition needs a non-null group id, because groupingBy rejects a null key.
            Map<String, List<TransitionEntity>> transGroupMap = transList.stream().collect(Collectors.groupingBy(TransitionEntity::getGroupId));
            nodeList.forEach(v -> {
                // 找到该组下面的 trans 列表
                List<TransitionEntity> transInGroup = Optional.ofNullable(transGroupMap.get(v.getId())).orElse(new ArrayList<>());
                List<TransitionGroupTreeNode> nodes = transInGroup.stream().map(trans -> {
                    TransitionGroupTreeNode node = new TransitionGroupTreeNode();
                    node.setId(trans.getId());
                    node.setName(trans.getName());
                    node.setTrans(true);
                    node.setChildren(null);
                    node.setParentId(v.getId());
                    // v's path is already a name path here, so a transition "Plan" in group
                    // "/Sales" gets "/Sales/Plan"; under the root it gets "/Plan".
                    node.setPath(v.getPath() + "/" + trans.getName());
                    return node;

                }).collect(Collectors.toList());
                // Transition leaves come first in each children list; subgroups are appended after
                // them in the loop below.
                v.setChildren(nodes);
            });
        }

        List<TransitionGroupTreeNode> tree = new ArrayList<>();

        // groupId -> Node
        Map<String, TransitionGroupTreeNode> groupMap = new HashMap<>();

        // All nodes are indexed before linking, so a child attaches whatever its parent's position
        // in the list.
        nodeList.forEach(node -> {
            groupMap.put(node.getId(), node);
        });

        nodeList.forEach(node -> {
            String pid = node.getParentId();
            // Only nodes with an empty parent id, which init gives the root, become top-level; a
            // node whose parent id is not found is left out of the tree.
            if (StrUtil.isEmpty(pid)) {
                tree.add(node);
            } else {
                TransitionGroupTreeNode parent = groupMap.get(pid);
                if (parent != null) {
                    parent.getChildren().add(node);
                }
            }
        });

        return tree;

    }

    /**
     * 将id路径转为名称路径
     * @param path  "/a1/a2"
     * @param groupMap from: id -> to: name
     * @return
     */
    private String convertPath(String path, Map<String, String> groupMap) {
        if (path.equals("/")) {
            return "";
        }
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

    // 初始化数据集分组
    @PostConstruct
    public void init() {
        // Runs once after injection and returns early when the root row exists, so restarts do not
        // insert it twice.
        TransitionGroupEntity group = transitionGroupMapper.selectById("0");
        if (group != null) {
            return;
        }
        log.debug("\u6d41\u7a0b\u5206\u7ec4\u6ca1\u6709'\u6839\u5206\u7ec4',\u521b\u5efa\u4e00\u4e2a");

        group = new TransitionGroupEntity();
        group.setId("0");
        group.setName("\u5206\u7ec4");
        group.setParentId("");
        group.setPath("/");
        transitionGroupMapper.insert(group);
    }

}
