/*
 * Manages organs stored through OrganMapper as a tree linked by parentId. Inserts go straight to
 * the mapper. Updates and deletes check the tree first: an update may not place an organ under
 * itself or under one of its descendants, and a delete is refused while the organ still has child
 * organs, users or roles. Reads return flat DTO lists, paged or not, or nested TreeDto trees built
 * by querying children one level at a time. getSubOrgan and getAllSubOrgan are public, so other
 * services can collect an organ's descendants.
 */
package com.syritia.core.service;

import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.syritia.core.BizException;
import com.syritia.core.entity.Organ;
import com.syritia.core.entity.Role;
import com.syritia.core.entity.User;
import com.syritia.core.mapper.OrganMapper;
import com.syritia.core.mapper.RoleMapper;
import com.syritia.core.mapper.UserMapper;
import com.syritia.core.util.OrikaUtil;
import com.syritia.core.vo.OrganDto;
import com.syritia.core.vo.PageResult;
import com.syritia.core.vo.TreeDto;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class OrganService {

    private static final Logger log = LoggerFactory.getLogger(OrganService.class);

    @Resource
    private OrganMapper organMapper;

    @Resource
    private UserMapper userMapper;

    @Resource
    private RoleMapper roleMapper;

    /**
     * 生成新ID并插入记录
     * @param organ
     */
    public void saveOrgan(Organ organ) {
        // objectId produces a fresh string id, so any id already set on the argument is
        // overwritten before the insert.
        String id = IdUtil.objectId();
        organ.setId(id);
        organMapper.insert(organ);
    }

    /**
     * 按原有ID插入记录
     * @param organ
     */
    public void addOrgan(Organ organ) {
        // Unlike saveOrgan, this generates no id, so the caller must supply one.
        organMapper.insert(organ);
    }

    /**
     * 根据ID更新记录
     * @param organ
     */
    public void updateOrgan(Organ organ) {
        String id = organ.getId();
        // The blank check comes first because updateById locates the row by this id.
        if (StrUtil.isBlank(id)) {
            throw new BizException("id\u4e0d\u80fd\u4e3a\u7a7a");
        }

        // A null parentId passes both checks below, because equals(null) is false.
        String parentId = organ.getParentId();
        //本机构不能做自己的上级机构
        if (id.equals(parentId)) {
            throw new BizException("\u672c\u673a\u6784\u4e0d\u80fd\u7528\u4e8e\u81ea\u8eab\u4e0a\u7ea7\u673a\u6784");
        }
        //下级机构不能做上级机构
        List<Organ> subOrganList = getAllSubOrgan(id);
        // The list holds every descendant, not just direct children, so a parent anywhere below
        // this organ is rejected because it would form a cycle. Example: with A→B→C, setting A's
        // parent to C finds C among A's descendants and throws.
        for (Organ subOrgan : subOrganList) {
            if (subOrgan.getId().equals(parentId)) {
                throw new BizException("\u4e0a\u7ea7\u673a\u6784 [ " + subOrgan.getOrganName() + " ] \u662f\u672c\u673a\u6784\u7684\u4e0b\u7ea7\u673a\u6784\uff0c\u4e0d\u80fd\u7528\u4e8e\u4e0a\u7ea7\u673a\u6784");
            }
        }

        // updateById returns the number of affected rows, and zero means no organ has this id.
        int count = organMapper.updateById(organ);
        if (count < 1) {
            throw new BizException("\u6ca1\u6709\u627e\u5230\u5bf9\u5e94\u7684\u8bb0\u5f55:id=" + id);
        }
    }

    /**
     * 根据ID删除记录
     * @param id
     */
    public void deleteOrgan(String id) {
        // Three guards run in order before the delete: child organs, then users with this organId,
        // then roles with this organId. The first one that matches throws, and nothing is removed.
        // For a blank id, getSubOrgan applies no filter, so any existing organ blocks the delete.
        List<Organ>  subOrgan = getSubOrgan(id);
        if (subOrgan != null && !subOrgan.isEmpty()) {
            throw new BizException("\u8be5\u673a\u6784\u5305\u542b\u4e0b\u7ea7\u673a\u6784\uff0c\u4e0d\u80fd\u5220\u9664\u3002");
        }

        LambdaQueryWrapper<User> queryWrapper = new LambdaQueryWrapper();
        queryWrapper.eq(User::getOrganId, id);
        Long userCount = userMapper.selectCount(queryWrapper);
        if (userCount > 0) {
            throw new BizException("\u8be5\u673a\u6784\u5305\u542b\u7528\u6237\uff0c\u4e0d\u80fd\u5220\u9664\u3002");
        }

        LambdaQueryWrapper<Role> queryWrapper2 = new LambdaQueryWrapper();
        queryWrapper2.eq(Role::getOrganId, id);
        Long roleCount = roleMapper.selectCount(queryWrapper2);
        if (roleCount > 0) {
            throw new BizException("\u8be5\u673a\u6784\u5305\u542b\u89d2\u8272\uff0c\u4e0d\u80fd\u5220\u9664\u3002");
        }

        // This is reached only when the organ has no children, users or roles.
        organMapper.deleteById(id);
    }

    /**
     * With a parentId this returns a single tree rooted at that organ, or none when no organ has
     * that id. Otherwise it returns one tree per root organ.
     */
    public List<TreeDto> getOrganTree(String parentId) {
        // The list is mutable because the parentId branch adds to it.
        List<Organ> organList = new ArrayList<>();

        if (StrUtil.isNotBlank(parentId)) {
            // An unknown id leaves the list empty, so the result is an empty list rather than an
            // exception.
            Organ parent = organMapper.selectById(parentId);
            if (parent != null) {
                organList.add(parent);
            }
        } else {
            QueryWrapper<Organ> wrapper = new QueryWrapper<>();
            // Root organs are those whose parentId is null or empty, and or() joins the two
            // conditions so either one qualifies.
            wrapper.lambda().isNull(Organ::getParentId);
            wrapper.or();
            wrapper.lambda().eq(Organ::getParentId, "");
            organList = organMapper.selectList(wrapper);
        }

        List<TreeDto> treeDtoList = new ArrayList<>();
        for (Organ organ : organList) {
            String id = organ.getId();
            TreeDto treeDto = new TreeDto();
            treeDto.setValue(id);
            treeDto.setLabel(organ.getOrganName());

            // Subtrees are built recursively. Children are set only when at least one exists, so
            // leaf nodes never receive a children list here.
            List<TreeDto> subTreeDtoList = getSubOrganTree(id);
            if (subTreeDtoList.size() > 0) {
                treeDto.setChildren(subTreeDtoList);
            }

            treeDtoList.add(treeDto);
        }
        return treeDtoList;
    }

    /**
     * Builds nodes for the direct children of parentId and recurses into each one, which costs one
     * selectList per organ in the subtree. Example: if A has child B and B has child C, calling
     * with A returns [B{children:[C]}].
     */
    private List<TreeDto> getSubOrganTree(String parentId) {
        List<TreeDto> treeDtoList = new ArrayList<>();

        QueryWrapper<Organ> wrapper = new QueryWrapper<>();
        wrapper.lambda().eq(Organ::getParentId, parentId);
        List<Organ> organList = organMapper.selectList(wrapper);

        for (Organ organ : organList) {
            String id = organ.getId();
            TreeDto treeDto = new TreeDto();
            treeDto.setValue(id);
            treeDto.setLabel(organ.getOrganName());

            List<TreeDto> subTreeDtoList = getSubOrganTree(id);
            if (subTreeDtoList.size() > 0) {
                treeDto.setChildren(subTreeDtoList);
            }

            treeDtoList.add(treeDto);
        }
        return treeDtoList;
    }

    /**
     * 根据条件分页查询机构信息
     * @param parentId 上级机构ID
     * @param organName 机构名称
     * @param pageNo 页码（从1开始）
     * @param pageSize 每页记录数
     * @return
     */
    public PageResult<OrganDto> getOrganList(String parentId, String organName, Integer pageNo, Integer pageSize) {
        QueryWrapper<Organ> wrapper = new QueryWrapper<>();
        // Each condition is added only when its string is non-blank, so with both blank every
        // organ is paged. The like condition matches organName as a substring.
        wrapper.lambda().eq((StrUtil.isNotBlank(parentId)), Organ::getParentId, parentId);
        wrapper.lambda().like((StrUtil.isNotBlank(organName)), Organ::getOrganName, organName);
        // pageNo counts from 1, and selectPage fills the total and page count that are copied into
        // PageResult.
        Page<Organ> page = new Page(pageNo, pageSize);
        Page<Organ> organPage = organMapper.selectPage(page, wrapper);

        List<OrganDto> organDtos = OrikaUtil.mapAsList(organPage.getRecords(), OrganDto.class);
        return PageResult.<OrganDto>builder().data(organDtos).total(organPage.getTotal()).pages(organPage.getPages()).build();
    }

    /**
     * 根据条件查询机构列表
     * @param parentId 上级机构ID
     * @return
     */
    public List<OrganDto> getOrganList(String parentId) {
        QueryWrapper<Organ> wrapper = new QueryWrapper<>();
        // Without a parentId the wrapper has no condition, so every organ is returned, unpaged.
        if (StrUtil.isNotBlank(parentId)) {
            wrapper.lambda().eq(StrUtil.isNotBlank(parentId), Organ::getParentId, parentId);
        }
        List<Organ> organList = organMapper.selectList(wrapper);
        return OrikaUtil.mapAsList(organList, OrganDto.class);
    }

    public PageResult<OrganDto> getOrganList(List<String> organIds, String organName, Integer pageNo, Integer pageSize) {
        QueryWrapper<Organ> wrapper = new QueryWrapper<>();
        // Only organs whose id is in organIds are paged. The name filter is optional, as in the
        // other paged overload.
        wrapper.lambda().in(Organ::getId, organIds);
        wrapper.lambda().like((StrUtil.isNotBlank(organName)), Organ::getOrganName, organName);
        Page<Organ> page = new Page(pageNo, pageSize);
        Page<Organ> organPage = organMapper.selectPage(page, wrapper);

        List<OrganDto> organDtos = OrikaUtil.mapAsList(organPage.getRecords(), OrganDto.class);
        return PageResult.<OrganDto>builder().data(organDtos).total(organPage.getTotal()).pages(organPage.getPages()).build();
    }

    /**
     * 根据主键查询记录
     * @param id 机构ID
     * @return
     */
    public OrganDto getOrganById(String id) {
        // Loads the entity by primary key and copies it into an OrganDto with OrikaUtil.
        Organ organ = organMapper.selectById(id);
        return OrikaUtil.map(organ, OrganDto.class);
    }

    public List<Organ> getSubOrgan(String parentId) {
        QueryWrapper<Organ> wrapper = new QueryWrapper<>();
        // Returns direct children only. When parentId is blank the condition is dropped and every
        // organ is returned.
        wrapper.lambda().eq(StrUtil.isNotBlank(parentId), Organ::getParentId, parentId);
        return organMapper.selectList(wrapper);
    }

    public List<Organ> getAllSubOrgan(String parentId) {
        // Direct children come first, then each child's full subtree in turn. Example: if A has B
        // and C and B has D, the result is [B, C, D]. Each organ visited costs one query.
        List<Organ> allOrganList = new ArrayList<>();
        List<Organ> organList = getSubOrgan(parentId);
        allOrganList.addAll(organList);
        for (Organ organ : organList) {
            List<Organ>  subOrganList = getAllSubOrgan(organ.getId());
            allOrganList.addAll(subOrganList);
        }
        return allOrganList;
    }
}
