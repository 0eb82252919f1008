/*
 * Saves, imports, lists and runs data transition flows, and looks up their groups. A flow's stored
 * content string is parsed into a Transition. A new TransitionEngine is created on each call to
 * compile it to SPL, preview one node, or execute it, and results come back as DataSetVo objects.
 * Read methods join each flow to its group and turn the group's slash-separated id path into a
 * readable name path with convertPath. The only shared state is the two injected mappers, and save
 * and importTransitions need a LoginUser principal on the current Shiro subject.
 */
package com.lannovik.dmp.service;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.github.yulichang.wrapper.MPJLambdaWrapper;
import com.lannovik.dmp.BizException;
import com.lannovik.dmp.Utils;
import com.lannovik.dmp.entity.NodeContentEntity;
import com.lannovik.dmp.entity.TransitionEntity;
import com.lannovik.dmp.entity.TransitionGroupEntity;
import com.lannovik.dmp.mapper.TransitionGroupMapper;
import com.lannovik.dmp.mapper.TransitionMapper;
import com.lannovik.dmp.trans.Transition;
import com.lannovik.dmp.trans.TransitionEngine;
import com.lannovik.dmp.trans.node.Metadata;
import com.lannovik.dmp.vo.ColumnInfo;
import com.lannovik.dmp.vo.DataSetVo;
import com.lannovik.dmp.vo.TransitionEntityVo;
import com.syritia.core.entity.User;
import com.syritia.core.vo.LoginUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.shiro.SecurityUtils;
import org.beetl.core.util.ArrayMap;
import org.springframework.stereotype.Service;

@Service("transitionService")
public class TransitionService {
    /**
     * Mapper for the flow rows themselves: insert, update, delete, lookups and the joined page
     * queries.
     */
    @Resource
    private TransitionMapper transitionMapper;
    /**
     * Mapper for groups, read for a group's name, its path, and the full id-to-name map that
     * convertPath needs.
     */
    @Resource
    private TransitionGroupMapper transitionGroupMapper;

    /**
     * A non-empty id means update and an empty id means insert, so the caller picks the branch by
     * whether it sends an id.
     */
    public void save(TransitionEntity transitionEntity) {
        if (StrUtil.isNotEmpty(transitionEntity.getId())) {
            TransitionEntity stored = transitionMapper.selectById(transitionEntity.getId());
            //非锁定用户不能修改
            LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
            String userId = loginUser.getId();
            // An edit is refused only when the lock flag is 1 and the lock holder differs from the
            // current user; with any other flag value, any user may edit.
            if(stored.getLocked() == 1 && !stored.getLockedBy().equals(userId)){
                throw new BizException("转换流程已被锁定，不能修改！");//转换流程已被锁定，不能修改！
            }
            // Creator and creation time are cleared so an update cannot change them; under
            // MyBatis-Plus's default field strategy, null fields are left out of updateById.
            transitionEntity.setCreatorId(null);
            transitionEntity.setCreateTime(null);
            transitionEntity.setLastUpdatedTime(new Date());

            // SPL is recompiled from the content only on update and only for non-blank content;
            // otherwise whatever spl the caller put on the entity is written as is.
            String content = transitionEntity.getContent();
            if (StrUtil.isNotBlank(content)) {
                Transition transition = new Transition(content);
                // Uses node data limit 0, like the parameter and execution paths, rather than the
                // 20 used by getSpl.
                transition.setNodeDataLimit(0);
                TransitionEngine transitionEngine = new TransitionEngine();
                String spl = transitionEngine.getSpl(transition);
                transitionEntity.setSpl(spl);
            }
            transitionMapper.updateById(transitionEntity);
        } else {
            // A flow with no group is filed under group "0", the same id find falls back to when
            // no group is given.
            if(StrUtil.isEmpty(transitionEntity.getGroupId())){
                transitionEntity.setGroupId("0");
            }
            // The insert path does not compile SPL, so a new flow stores only the spl value the
            // caller supplied.
            String id = Utils.nanoId();
            transitionEntity.setId(id);
            transitionEntity.setCreateTime(new Date());
            transitionEntity.setLastUpdatedTime(new Date());
            LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
            String userId = loginUser.getId();
            transitionEntity.setCreatorId(userId);
            transitionMapper.insert(transitionEntity);
        }
    }


    /**
     * 批量导入
     */
    public void importTransitions(List<TransitionEntity> transitionEntities){
        // Each imported entity gets a fresh id, so any id it carried is discarded and importing
        // the same data twice creates two copies. The creator becomes the importing user, and any
        // lock is cleared. SPL is stored as supplied and is not recompiled.
        for (TransitionEntity transitionEntity : transitionEntities) {
            if(StrUtil.isEmpty(transitionEntity.getGroupId())){
                transitionEntity.setGroupId("0");
            }
            String id = Utils.nanoId();
            transitionEntity.setId(id);
            transitionEntity.setCreateTime(new Date());
            transitionEntity.setLastUpdatedTime(new Date());
            LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
            String userId = loginUser.getId();
            transitionEntity.setCreatorId(userId);
            transitionEntity.setLocked(0);
            transitionEntity.setLockedBy(null);
            transitionMapper.insert(transitionEntity);

        }
    }

    /**
     * 根据转换流程内容获取SPL
     *
     * @param content
     * @return
     */
    public String getSpl(String content) {
        // Blank content gives an empty string instead of an exception, unlike the other compile
        // and run methods. Limit 20 is passed to the engine here.
        if (StrUtil.isNotBlank(content)) {
            Transition transition = new Transition(content);
            transition.setNodeDataLimit(20);
            TransitionEngine transitionEngine = new TransitionEngine();
            return transitionEngine.getSpl(transition);
        } else {
            return "";
        }
    }

    /***
     * 获取转换流程参数
     *
     * @param id
     * @return
     */
    public List<Transition.Param> getTransitionParamListById(String id) throws Exception {
        // A missing flow and a flow with blank content both end in the same "content is null"
        // RuntimeException.
        TransitionEntityVo transitionEntityVo = this.getById(id);
        if (transitionEntityVo != null && StrUtil.isNotBlank(transitionEntityVo.getContent())) {
            String content = transitionEntityVo.getContent();
            Transition transition = new Transition(content);
            transition.setNodeDataLimit(0);
            return transition.getParamList();
        } else {
            throw new RuntimeException("content is null");
        }
    }

    /**
     * 执行转换流程
     *
     * @param id 流程id
     * @param params 传入的参数：kv对
     * @return 输出流程结果数据集
     * @throws Exception
     */
    public DataSetVo executeTransitionById(String id, Map<String, Object> params) throws Exception {
        // Loads the flow, applies caller parameters, runs it, and checks the engine's node log
        // before returning output.
        TransitionEntityVo transitionEntityVo = this.getById(id);
        if (transitionEntityVo != null && StrUtil.isNotBlank(transitionEntityVo.getContent())) {
            String content = transitionEntityVo.getContent();
            Transition transition = new Transition(content);
            transition.setNodeDataLimit(0);
            List<Transition.Param> paramList = transition.getParamList();
            // Only declared parameters are looked up. Keys in params that match no parameter are
            // ignored, and a null value leaves that parameter's default in place.
            for (Transition.Param param : paramList) {
                Object pValue = params.get(param.getName());
                if (pValue != null) {
                    param.setDefaultValue(pValue);
                }
            }
            TransitionEngine transitionEngine = new TransitionEngine();
            List<DataSetVo> dataSetVoList =  transitionEngine.executeTransition(transition);
            // The engine's result is read as index 0 for the output data set and index 1 for the
            // per-node log. With fewer than two entries, an empty DataSetVo is returned without
            // checking any log.
            if(dataSetVoList.size()<2){
                return new DataSetVo();
            }
            DataSetVo logDataSetVo = dataSetVoList.get(1);
            List<Map<String, Object>> logDatas = logDataSetVo.getDatas();
            // The first log row whose nodeState equals "失败" (failed), ignoring case, stops the
            // call. For a row with nodeName A, nodeType B and message C, the error text names 【A】,
            // 【B】 and C.
            for (Map<String, Object> row : logDatas) {
                String nodeState = (String) row.get("nodeState");
                if("失败".equalsIgnoreCase(nodeState)){
                    String nodeName = (String) row.get("nodeName");
                    String nodeType = (String) row.get("nodeType");
                    String message = (String) row.get("message");
                    throw new RuntimeException("执行转换过程出错：出错节点为："+"【"+nodeName+"】, 节点类型："+"【"+nodeType+"】, 错误信息："+message);
                }
            }
            return dataSetVoList.get(0);
        } else {
            throw new RuntimeException("content is null");
        }
    }

    /**
     * 执行转换流程内容
     *
     * @param spl 流程编译后的内容
     * @return 输出流程结果数据集
     * @throws Exception
     */
    public List<DataSetVo> executeSpl(String spl) throws Exception {
        // Runs already compiled SPL and returns every data set the engine produces, not only the
        // first one.
        if (StrUtil.isNotBlank(spl)) {
            TransitionEngine transitionEngine = new TransitionEngine();
            return transitionEngine.executeSpl(spl);
        } else {
            throw new RuntimeException("content is null");
        }
    }

    /**
     * 获取某一个节点输出数据的表结构
     *
     * @param nodeContentEntity
     * @return
     * @throws Exception
     */
    public List<Metadata> getMetadataById(NodeContentEntity nodeContentEntity) throws Exception {
        // The content is parsed before nodeId is checked, so unparsable content fails before the
        // "nodeId is null" check is reached.
        String nodeId = nodeContentEntity.getNodeId();
        String content = nodeContentEntity.getContent();
        Transition transition = new Transition(content);
        if (StrUtil.isNotBlank(nodeId)) {
            TransitionEngine transitionEngine = new TransitionEngine();
            // A preview limited to 1 is enough because only the column list of the result is read,
            // not its rows.
            String spl = transitionEngine.getPreviewSpl(transition, nodeId, 1);
            if (StrUtil.isNotBlank(spl)) {
                // Only the first returned data set is used; each ColumnInfo becomes a Metadata
                // holding its name and JDBC type.
                DataSetVo dataSet = transitionEngine.executeSpl(spl).get(0);
                List<ColumnInfo> columns = dataSet.getColumns();
                List<Metadata> metadata = new ArrayList<>();
                for (ColumnInfo columnInfo : columns) {
                    Metadata columnMetadata = new Metadata();
                    columnMetadata.setName(columnInfo.getName());
                    columnMetadata.setType(columnInfo.getJdbcType());
                    metadata.add(columnMetadata);
                }
                return metadata;
            } else {
                // When the engine yields blank preview SPL for the node, an empty list is returned
                // instead of an error.
                return new ArrayList<>();
            }
        } else {
            throw new RuntimeException("nodeId is null");
        }
    }

    /**
     * 获取某一个节点的输出数据
     *
     * @param nodeContentEntity
     * @return
     * @throws Exception
     */
    public DataSetVo getDataByNodeId(NodeContentEntity nodeContentEntity) throws Exception {
        // Works like getMetadataById, but the preview limit is 1000 and the data set is returned
        // itself. Blank preview SPL gives an empty DataSetVo.
        String nodeId = nodeContentEntity.getNodeId();
        String content = nodeContentEntity.getContent();
        Transition transition = new Transition(content);
        if (StrUtil.isNotBlank(nodeId)) {
            TransitionEngine  transitionEngine = new TransitionEngine ();
            String spl = transitionEngine.getPreviewSpl(transition, nodeId, 1000);
            if (StrUtil.isNotBlank(spl)) {
                return transitionEngine.executeSpl(spl).get(0);
            } else {
                return new DataSetVo();
            }
        } else {
            throw new RuntimeException("nodeId is null");
        }
    }

    /**
     * Removes only the flow row by id; the group it belonged to is left as is.
     */
    public void delete(String id) {
        transitionMapper.deleteById(id);
    }

    /**
     * 通过id获取
     *
     * @param id
     */
    public TransitionEntityVo getById(String id) {
        // Returns null when no row exists. Otherwise the entity is copied into a VO, and group
        // name and path are filled only when the group row exists.
        TransitionEntity transitionEntity = transitionMapper.selectById(id);
        if (transitionEntity == null) {
            return null;
        } else {
            TransitionEntityVo vo = BeanUtil.copyProperties(transitionEntity, TransitionEntityVo.class);
            String groupId = transitionEntity.getGroupId();
            TransitionGroupEntity transitionGroupEntity = transitionGroupMapper.selectById(groupId);
            if (transitionGroupEntity != null) {
                vo.setGroupName(transitionGroupEntity.getName());
                // 获取path
                String path = transitionGroupEntity.getPath();
                // Loads every group so that each id in the path can be mapped to a name.
                List<TransitionGroupEntity> allGroups = transitionGroupMapper.selectList(null);
                Map<String, String> groupMap = new HashMap<>();
                allGroups.forEach(v -> {
                    groupMap.put(v.getId(), v.getName());
                });
                vo.setGroupPath(convertPath(path, groupMap));
            }
            return vo;
        }
    }

    /**
     * Ids with no row produce no entry, and results follow the order the batch query returns. Each
     * entity costs one group lookup plus a reload of all groups, so the work grows with the number
     * of ids.
     */
    public List<TransitionEntityVo> getByIds(List<String> ids) {
        ArrayList<TransitionEntityVo> transitionEntityVos = new ArrayList<>();
        List<TransitionEntity> transitionEntities = transitionMapper.selectBatchIds(ids);
        if (transitionEntities.isEmpty()) {
            return transitionEntityVos;
        } else {
            for (TransitionEntity transitionEntity : transitionEntities) {
                TransitionEntityVo vo = BeanUtil.copyProperties(transitionEntity, TransitionEntityVo.class);
                String groupId = transitionEntity.getGroupId();
                TransitionGroupEntity transitionGroupEntity = transitionGroupMapper.selectById(groupId);
                if (transitionGroupEntity != null) {
                    vo.setGroupName(transitionGroupEntity.getName());
                    // 获取path
                    String path = transitionGroupEntity.getPath();
                    List<TransitionGroupEntity> allGroups = transitionGroupMapper.selectList(null);
                    Map<String, String> groupMap = new HashMap<>();
                    allGroups.forEach(v -> {
                        groupMap.put(v.getId(), v.getName());
                    });
                    vo.setGroupPath(convertPath(path, groupMap));
                }
                transitionEntityVos.add(vo);
            }
            return transitionEntityVos;
        }
    }


    /**
     * Matches only flows whose groupId equals the given group, not its subgroups, so one computed
     * name path is applied to every record on the page.
     */
    public IPage<TransitionEntityVo> listTransByGroupId(String groupId, Integer pageNo, Integer pageSize) {
        MPJLambdaWrapper<TransitionEntity> wrapper = new MPJLambdaWrapper<TransitionEntity>()
                .selectAll(TransitionEntity.class)
                .selectAs(TransitionGroupEntity::getName, "groupName")
                .leftJoin(TransitionGroupEntity.class, TransitionGroupEntity::getId, TransitionEntity::getGroupId)
                .eq(TransitionEntity::getGroupId, groupId);
        // The left join fills groupName from the group table; selectAll keeps content and spl in
        // these rows, unlike find.
        IPage<TransitionEntityVo> page = transitionMapper.selectJoinPage(Page.of(pageNo, pageSize), TransitionEntityVo.class, wrapper);
        //获取当前组的path
        TransitionGroupEntity group = transitionGroupMapper.selectById(groupId);
        String path = group.getPath();
        Map<String, String> groupMap = new HashMap<>();
        List<TransitionGroupEntity> allGroups = transitionGroupMapper.selectList(null);
        allGroups.forEach(v -> {
            groupMap.put(v.getId(), v.getName());
        });
        String groupNamePath = convertPath(path, groupMap);
        page.getRecords().forEach(v -> {
            v.setGroupPath(groupNamePath);
        });
        return page;
    }


    /**
     * In groupOnly mode the name filter is dropped and the group must match exactly; groupId is
     * not defaulted there. Otherwise an empty groupId becomes "0", and flows in that group and
     * every group whose path starts with its path are returned.
     */
    public IPage<TransitionEntityVo> find(String name, String groupId, String creatorId, boolean groupOnly, Integer pageNo, Integer pageSize) {
        TransitionGroupEntity group;
        String namePath;
        if (groupOnly) {
            name = null;
        } else {
            if (StrUtil.isEmpty(groupId)) {
                groupId = "0";
            }
        }
        group = transitionGroupMapper.selectById(groupId);
        namePath = group.getPath();
        MPJLambdaWrapper<TransitionEntity> wrapper = new MPJLambdaWrapper<>();
        // List rows carry neither the flow content nor its SPL.
        wrapper.selectFilter(TransitionEntity.class, select -> !(select.getColumn().equals("content")));
        wrapper.selectFilter(TransitionEntity.class, select -> !(select.getColumn().equals("spl")));
        wrapper.selectAs(TransitionGroupEntity::getName, "groupName");
        wrapper.selectAs(User::getFullname, "creator");
        // The lock holder's user row is joined under alias "u" so the user table can be joined a
        // second time, next to the creator join; this raw select reads that alias.
        wrapper.select("u.fullname AS lockedUser");
        // Because this is an inner join, flows whose group row does not exist are left out of the
        // results.
        wrapper.innerJoin(TransitionGroupEntity.class, TransitionGroupEntity::getId, TransitionEntity::getGroupId);
        wrapper.leftJoin(User.class, User::getId, TransitionEntity::getCreatorId);
        wrapper.leftJoin(User.class, "u", User::getId, TransitionEntity::getLockedBy);
        wrapper.like(StrUtil.isNotEmpty(name), TransitionEntity::getName, name);
        wrapper.eq(StrUtil.isNotEmpty(creatorId), TransitionEntity::getCreatorId, creatorId);
        if (groupOnly) {
            wrapper.eq(TransitionGroupEntity::getId, groupId);
        } else {
            //按分组path前缀进行匹配，包含所有子分组
            wrapper.likeRight(TransitionGroupEntity::getPath, namePath);
        }
        // Newest flows come first.
        wrapper.orderByDesc(TransitionEntity::getCreateTime);
        //获取分组的名字转换
        Map<String, String> groupMap = new HashMap<>();
        // Records can come from subgroups, so each record's own group path is looked up by its
        // groupId, not the searched group's path.
        Map<String, String> groupPathMap = new ArrayMap<>();
        List<TransitionGroupEntity> allGroups = transitionGroupMapper.selectList(null);
        allGroups.forEach(v -> {
            groupMap.put(v.getId(), v.getName());
            groupPathMap.put(v.getId(), v.getPath());
        });
        // 执行分页查询
        Page<TransitionEntityVo> page = transitionMapper.selectJoinPage(Page.of(pageNo, pageSize), TransitionEntityVo.class, wrapper);
        // Each record's path is converted separately, because records on one page can sit in
        // different groups.
        page.getRecords().forEach(v -> {
            String path = groupPathMap.get(v.getGroupId());
            String groupNamePath = convertPath(path, groupMap);
            v.setGroupPath(groupNamePath);
        });
        return page;
    }

    /**
     * The root path "/" gives an empty string. Otherwise empty segments from leading or trailing
     * slashes are skipped, and each id is replaced by its group name or kept as the raw id when
     * unknown. With {0:"Root", a1:"Sales"}, "/0/a1/" becomes "/Root/Sales", and "/0/x9/" becomes
     * "/Root/x9".
     */
    private String convertPath(String path, Map<String, String> groupMap) {
        if (path.equals("/")) {
            return "";
        }
        String[] ids = path.split("/");
        StringBuilder newPath = new StringBuilder();
        for (String id : ids) {
            if (!id.isEmpty()) {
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
