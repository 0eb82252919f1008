/*
 * Maintains the module tree and the links between roles and modules. Updates refuse any parent
 * that would create a cycle, and deletes also clear the module's role links. For reading, the
 * modules a role may see are collected, their missing ancestors are added, and the list is turned
 * into a TreeDto or MenuTreeDto tree by recursive child searches over that list. A module is a
 * root when its parent id is blank or "0". Role-module links are replaced as a whole set, either
 * per role or per module.
 */
package com.syritia.core.service;

import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.syritia.core.BizException;
import com.syritia.core.entity.Module;
import com.syritia.core.entity.RoleModule;
import com.syritia.core.mapper.ModuleMapper;
import com.syritia.core.mapper.RoleModuleMapper;
import com.syritia.core.util.OrikaUtil;
import com.syritia.core.vo.MenuTreeDto;
import com.syritia.core.vo.ModuleDto;
import com.syritia.core.vo.PageResult;
import com.syritia.core.vo.RoleDto;
import com.syritia.core.vo.TreeDto;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Title: ModuleService
 * description: 模块服务类
 */
@Slf4j
@Service
public class ModuleService {

    @Resource
    private ModuleMapper moduleMapper;
    @Resource
    private RoleModuleMapper roleModuleMapper;
    /**
     * Used to check for the super-admin role and to list the known roles when permission rows are
     * read or replaced by module.
     */
    @Resource
    private RoleService roleService;

    /**
     * 保存模块
     * @param module 模块
     */
    public void saveModule(Module module) {
        String id = IdUtil.objectId();
        module.setId(id);
        moduleMapper.insert(module);
    }

    /**
     * 修改模块
     * @param module 模块
     */
    public void updateModule(Module module) {
        String id = module.getId();
        if (StrUtil.isBlank(id)) {
            throw new BizException("id不能为空");
        }
        // parentId may be null. id.equals(null) is false, so a null parent passes both checks.
        String parentId = module.getParentId();

        // 不允许把上级id设置为自身
        if (id.equals(parentId)) {
            throw new BizException("本模块不能用于自身上级模块");
        }

        // 获取该id下的所有下级id,本模块的所有下级都不能设置为上级模块
        List<Module> subModuleList = getAllSubModuleList(id);
        // getAllSubModuleList returns every descendant. For the chain A→B→C, setting A's parent to
        // C is rejected here.
        for (Module subModule : subModuleList) {
            if (subModule.getId().equals(parentId)) {
                throw new BizException("上级模块 [ " + subModule.getModuleName() + " ] 是本模块的下级，不能用于上级模块");
            }
        }

        int count = moduleMapper.updateById(module);
        // A count of zero means no row has this id.
        if (count < 1) {
            throw new BizException("没有找到对应的记录:id=" + id);
        }
    }

    /**
     * 删除模块
     * @param id 模块Id
     */
    public void deleteModule(String id) {
        // Child modules are not touched, only this row and its role links.
        moduleMapper.deleteById(id);

        // 同时删除权限列表里的该模块的关联数据
        LambdaQueryWrapper<RoleModule> lambdaQueryWrapper = new LambdaQueryWrapper<>();
        lambdaQueryWrapper.eq(RoleModule::getModuleId, id);
        roleModuleMapper.delete(lambdaQueryWrapper);
    }

    /**
     * 递归把模块的上级模块追加到模块列表中
     * @param moduleList 模块列表
     * @param module 模块
     */
    private void appendParentModule(List<Module> moduleList, Module module) {
        // Climbs from a module to the root, adding each ancestor missing from moduleList so the
        // tree builders can reach the module from a root.
        String parentId = module.getParentId();

        // 上级 ID为0或空时表示该模块是根模块,自身就是顶级模块，无需再查找上级模块
        if (isRoot(parentId)) {
            return;
        }

        // 查找上级模块是否已在列表中
        List<Module> parentList = moduleList.stream().filter(v -> parentId.equals(v.getId())).collect(Collectors.toList());
        // If the parent is already in the list, recursion still passes through it so that its own
        // ancestors are checked too.
        if (parentList.size() > 0) {
            for (Module parentModule : parentList) {
                appendParentModule(moduleList, parentModule);
            }
        } else {
            // 通过数据库查找上级菜单数据
            Module parentModule = moduleMapper.selectById(parentId);
            if (parentModule != null) {
                if (parentModule.getOrderNo() != null) {
                    // 按orderNo插入到合适位置,未插入时追加到最后
                    int size = moduleList.size();
                    // The parent is placed before the first module with a larger orderNo. For
                    // orders [1,3,5] and a parent with 4, it lands at index 2, giving [1,3,4,5].
                    for (int i = 0; i < size; i++) {
                        Module module1 = moduleList.get(i);
                        if (module1.getOrderNo() != null && parentModule.getOrderNo().compareTo(module1.getOrderNo()) < 0) {
                            moduleList.add(i, parentModule);
                            break;
                        }
                    }
                    // If the size did not change, no larger orderNo was found and the parent goes
                    // last.
                    if (size == moduleList.size()) {
                        moduleList.add(parentModule);
                    }
                } else {
                    // 父级没有orderNo时放在最前面
                    moduleList.add(0, parentModule);
                }
                // Continues upward from the newly added parent.
                appendParentModule(moduleList, parentModule);
            }
        }
    }

    /**
     * 根据角色获取模块树
     * @param roleIdList 角色Id列表
     * @return 模块树
     */
    public List<TreeDto> getModuleTreeByRole(List<String> roleIdList) {

        // 获取该角色的所有模块
        List<Module> moduleList = getModuleListByRole(roleIdList);

        // 获取所有的根节点
        List<Module> rootModuleList = moduleList.stream().filter(v -> isRoot(v.getParentId())).collect(Collectors.toList());

        // 转 TreeDto
        List<TreeDto> rootTreeDtoList = rootModuleList.stream()
                .map(v -> TreeDto.builder().value(v.getId()).label(v.getModuleName()).build())
                .collect(Collectors.toList());

        // 遍历所有子节点
        rootTreeDtoList.forEach(v -> findChildModule(moduleList, v));

        // A module is reached only if its parent is in the list. Children of a module missing from
        // the list never appear in the tree.
        return rootTreeDtoList;
    }

    /**
     * 获取模块树
     * @return 模块树
     */
    public List<TreeDto> getModuleTree() {

        // 获取所有模块
        QueryWrapper<Module> wrapper = new QueryWrapper<>();
        // Unlike the role-based lists, disabled modules are included here. The orderNo sort fixes
        // sibling order, because child searches keep the list order.
        wrapper.lambda().orderByAsc(Module::getOrderNo);
        List<Module> moduleList = moduleMapper.selectList(wrapper);

        // 获取所有的根节点
        List<Module> rootModuleList = moduleList.stream()
                .filter(v -> isRoot(v.getParentId())).collect(Collectors.toList());

        // 转 TreeDto
        List<TreeDto> rootTreeDtoList = rootModuleList.stream()
                .map(v -> TreeDto.builder().value(v.getId()).label(v.getModuleName()).build())
                .collect(Collectors.toList());

        // 递归遍历子节点
        rootTreeDtoList.forEach(v -> findChildModule(moduleList, v));

        return rootTreeDtoList;
    }

    /**
     * 递归查找所有子节点
     * @param moduleList 模块列表
     * @param treeDto 模块树节点
     */
    private void findChildModule(List<Module> moduleList, TreeDto treeDto) {
        // Children keep the order of moduleList, which is sorted by orderNo when it is loaded.
        String id = treeDto.getValue();
        List<TreeDto> childList = moduleList.stream()
                .filter(v -> id.equals(v.getParentId()))
                .map(v -> TreeDto.builder().value(v.getId()).label(v.getModuleName()).build())
                .collect(Collectors.toList());

        // Leaves keep children unset instead of an empty list, unlike the MenuTreeDto version.
        if (childList.size() > 0) {
            treeDto.setChildren(childList);
        }
        // This relies on parent links having no cycle, which updateModule guards against.
        childList.forEach(v -> findChildModule(moduleList, v));
    }

    /**
     * 根据角色获取模块数据
     * @param roleIdList 角色Id列表
     * @return 该角色拥有权限的所有模块
     */
    public List<Module> getModuleListByRole(List<String> roleIdList) {

        // 如果角色为空,则只获取公共模块
        if (roleIdList == null || roleIdList.isEmpty()) {
            // With no roles, only enabled public modules are returned.
            List<Module> moduleList = findModuleByIds(null);

            // 添加上级节点
            List<Module> moduleListTemp = new ArrayList<>();
            moduleListTemp.addAll(moduleList);
            int size = moduleListTemp.size();
            for (int i = 0; i < size; i++) {
                this.appendParentModule(moduleList, moduleListTemp.get(i));
            }

            return moduleList;
        }

        // 如果是超级管理员,则拥有所有权限
        boolean isSuperAdmin = roleService.isSuperAdmin(roleIdList);
        if (isSuperAdmin) {
            QueryWrapper<Module> wrapper = new QueryWrapper<>();
            // A super admin gets every module whose disabled value fails `<> '1'`. No ancestor
            // step follows, so children of disabled parents have no path from a root.
            wrapper.lambda().ne(Module::getDisabled, "1");
            wrapper.lambda().orderByAsc(Module::getOrderNo);
            return moduleMapper.selectList(wrapper);
        } else {
            // If the roles have no links, findModuleByIds gets an empty list and falls back to
            // public modules only.
            List<String> moduleIDList = getModuleIdListByRoleId(roleIdList);
            List<Module> moduleList = findModuleByIds(moduleIDList);

            // 添加上级节点
            List<Module> moduleListTemp = new ArrayList<>();
            moduleListTemp.addAll(moduleList);
            int size = moduleListTemp.size();
            for (int i = 0; i < size; i++) {
                this.appendParentModule(moduleList, moduleListTemp.get(i));
            }
            return moduleList;
        }
    }

    /**
     * 获取角色拥有的模块菜单列表树
     * @param roleIdList 角色Id列表
     * @return 菜单树
     */
    public List<MenuTreeDto> getMenuTreeByRole(List<String> roleIdList) {

        // The ancestors added by getModuleListByRole are what let the menu connect each permitted
        // module to its root.
        List<Module> moduleList = this.getModuleListByRole(roleIdList);
        return this.getMenuTreeByModuleList(moduleList);
    }

    /**
     * 根据模块列表构建菜单树
     * @param moduleList 模块列表
     * @return 菜单树
     */
    public List<MenuTreeDto> getMenuTreeByModuleList(List<Module> moduleList) {
        if (moduleList == null || moduleList.isEmpty()) {
            return new ArrayList<>();
        }

        // 获取所有根节点
        List<Module> rootModuleList = moduleList.stream().filter(v -> isRoot(v.getParentId())).collect(Collectors.toList());
        // Fields are mapped one to one, with the module url used as the menu path.
        List<MenuTreeDto> rootTreeDtoList = rootModuleList.stream()
                .map(v -> MenuTreeDto.builder()
                        .id(v.getId())
                        .name(v.getModuleName())
                        .path(v.getUrl())
                        .icon(v.getIcon())
                        .moduleType(v.getModuleType())
                        .displayType(v.getDisplayType()).build())
                .collect(Collectors.toList());
        // This calls the MenuTreeDto overload of findChildModule, chosen by the argument type.
        rootTreeDtoList.forEach(v -> findChildModule(moduleList, v));
        return rootTreeDtoList;
    }

    /**
     * 是否是根节点
     * @param parentId 上级模块Id
     * @return true/是
     */
    private boolean isRoot(String parentId) {
        // Null, empty and whitespace-only ids all count as root, and so does "0".
        return StrUtil.isBlank(parentId) || "0".equals(parentId);
    }

    /**
     * 获取模块中默认打开的子节点
     * @param moduleList 模块列表
     * @return 默认打开的模块列表
     */
    public List<String> getDefaultOpenedsModule(List<Module> moduleList) {
        if (moduleList == null || moduleList.isEmpty()) {
            return new ArrayList<>();
        }

        List<String> defaultOpeneds = new ArrayList<>();
        for (Module module : moduleList) {
            // Only the exact string "1" marks a module as opened. Ids keep the list's order.
            if ("1".equals(module.getDefaultOpened())) {
                defaultOpeneds.add(module.getId());
            }
        }
        return defaultOpeneds;
    }

    /**
     * 递归查找子节点
     * @param moduleList 模块列表
     * @param menuTreeDto 菜单树节点
     */
    private void findChildModule(List<Module> moduleList, MenuTreeDto menuTreeDto) {
        String id = menuTreeDto.getId();
        List<MenuTreeDto> childList = moduleList.stream().filter(v -> id.equals(v.getParentId()))
                .map(v -> MenuTreeDto.builder()
                        .id(v.getId())
                        .name(v.getModuleName())
                        .path(v.getUrl())
                        .icon(v.getIcon())
                        .moduleType(v.getModuleType())
                        .displayType(v.getDisplayType()).build())
                .collect(Collectors.toList());
        // Children are always set, so leaves get an empty list.
        menuTreeDto.setChildren(childList);
        childList.forEach(v -> findChildModule(moduleList, v));
    }

    /**
     * 根据模块Id列表获取模块
     * @param ids 模块Id列表
     * @return 模块
     */
    private List<Module> findModuleByIds(List<String> ids) {
        QueryWrapper<Module> wrapper = new QueryWrapper<>();
        // In SQL a NULL disabled value also fails `<> '1'`, so such rows are excluded.
        wrapper.lambda().ne(Module::getDisabled, "1");

        if (ids != null && !ids.isEmpty()) {
            // and(...) puts the OR in parentheses, so the disabled filter applies both to the
            // listed ids and to public modules.
            wrapper.and(wrapper1 -> wrapper1.lambda().in(Module::getId, ids).or().eq(Module::getIsPublic, "1"));
        } else {
            wrapper.lambda().eq(Module::getIsPublic, "1");
        }
        wrapper.lambda().orderByAsc(Module::getOrderNo);
        return moduleMapper.selectList(wrapper);
    }

    /**
     * 根据条件分页获取模块
     * @param parentId 上级模块Id
     * @param moduleName 模块名称
     * @param pageNo 当前页
     * @param pageSize 每页大小
     * @return 分页数据
     */
    public PageResult<ModuleDto> getModuleList(String parentId, String moduleName, Integer pageNo, Integer pageSize) {
        QueryWrapper<Module> wrapper = new QueryWrapper<>();
        // A blank parentId lists modules at every level.
        wrapper.lambda().eq(StrUtil.isNotBlank(parentId), Module::getParentId, parentId);
        wrapper.lambda().like(StrUtil.isNotBlank(moduleName), Module::getModuleName, moduleName);
        wrapper.lambda().orderByAsc(Module::getOrderNo);

        Page<Module> page = Page.of(pageNo, pageSize);
        Page<Module> modulePage = moduleMapper.selectPage(page, wrapper);
        List<ModuleDto> moduleDtos = OrikaUtil.mapAsList(modulePage.getRecords(), ModuleDto.class);

        // Built from the page's total and page count, without PageResult.convert.
        return PageResult.<ModuleDto>builder().
                data(moduleDtos).
                total(modulePage.getTotal()).
                pages(modulePage.getPages()).build();
    }

    /**
     * 根据Id获取模块数据
     * @param id 模块Id
     * @return 模块数据
     */
    public ModuleDto getModuleById(String id) {
        Module module = moduleMapper.selectById(id);
        return OrikaUtil.map(module, ModuleDto.class);
    }

    /**
     * 获取上级模块的子节点
     * @param parentId 上级模块Id
     * @return 上级模块的子节点列表
     */
    public List<Module> getSubModuleList(String parentId) {
        QueryWrapper<Module> wrapper = new QueryWrapper<>();
        // A blank parentId drops the condition and returns every module.
        wrapper.lambda().eq(StrUtil.isNotBlank(parentId), Module::getParentId, parentId);
        return moduleMapper.selectList(wrapper);
    }

    /**
     * 获取所有子模块
     * @param parentId 上级模块Id
     * @return 上级模块的所有下级模块列表
     */
    public List<Module> getAllSubModuleList(String parentId) {
        // Direct children come first, then each child's descendants, with one query per module
        // visited. If A has children B and D, and B has child C, the result is [B, D, C].
        List<Module> allModuleList = new ArrayList<>();
        List<Module> moduleList = this.getSubModuleList(parentId);
        allModuleList.addAll(moduleList);
        for (Module module : moduleList) {

            // 递归查找子节点
            List<Module> subModuleList = this.getAllSubModuleList(module.getId());
            allModuleList.addAll(subModuleList);
        }

        return allModuleList;
    }

    /**
     * 获取角色拥有的模块权限Id列表
     * @param roleIds 角色Id列表
     * @return 模块Id列表
     */
    public List<String> getModuleIdListByRoleId(List<String> roleIds) {
        QueryWrapper<RoleModule> wrapper = new QueryWrapper<>();
        // Empty or null roles return an empty list without a query.
        if (roleIds == null || roleIds.isEmpty()) {
            return new ArrayList<>();
        }

        // DISTINCT covers the role and module pair, so a module linked to two roles shows up
        // twice. If roles R1 and R2 both hold M, the result is [M, M].
        wrapper.select("DISTINCT role_id,module_id").orderByAsc("module_id");
        wrapper.lambda().in(RoleModule::getRoleId, roleIds);
        List<RoleModule> roleModuleList = roleModuleMapper.selectList(wrapper);
        return roleModuleList.stream().map(v -> v.getModuleId()).collect(Collectors.toList());
    }

    /**
     * 保存角色对应的权限列表
     * @param roleId 角色Id
     * @param moduleIds 模块Id列表
     */
    @Transactional(rollbackFor = Exception.class)
    public void saveRoleModuleByRoleId(String roleId, List<String> moduleIds) {
        if (StrUtil.isBlank(roleId)) {
            return;
        }

        QueryWrapper<RoleModule> wrapper = new QueryWrapper<>();
        wrapper.lambda().eq(RoleModule::getRoleId, roleId);
        // The role's old links are deleted before the new ones are inserted. The transaction rolls
        // the delete back if any insert fails.
        roleModuleMapper.delete(wrapper);

        // An empty list leaves the role with no modules. Repeated ids are inserted again, once for
        // each repeat.
        for (String moduleId : moduleIds) {
            roleModuleMapper.insert(RoleModule.builder().roleId(roleId).moduleId(moduleId).build());
        }
    }

    /**
     * 获取拥有该模块权限的角色Id列表
     * @param moduleId 模块Id
     * @return 角色Id列表
     */
    public List<String> getRoleIdListByModuleId(String moduleId) {
        QueryWrapper<RoleModule> wrapper = new QueryWrapper<>();
        if (moduleId == null || moduleId.isEmpty()) {
            return new ArrayList<>();
        }

        // Only roles returned by getRoleList are considered, and if there are none the result is
        // empty.
        List<RoleDto> roleList = roleService.getRoleList();
        if (roleList == null || roleList.isEmpty()) {
            return new ArrayList<>();
        }

        List<String> roleIds = new ArrayList<>();
        for (RoleDto roleDto : roleList) {
            roleIds.add(roleDto.getId());
        }

        wrapper.select("DISTINCT role_id,module_id").orderByAsc("role_id");
        // Ids come out sorted by role_id.
        wrapper.lambda().eq(RoleModule::getModuleId, moduleId).in(RoleModule::getRoleId, roleIds);
        List<RoleModule> roleModuleList = roleModuleMapper.selectList(wrapper);
        return roleModuleList.stream().map(v -> v.getRoleId()).collect(Collectors.toList());
    }

    /**
     * 批量保存权限列表
     * @param moduleId 模块Id
     * @param roleIds 角色Id列表
     */
    @Transactional(rollbackFor = Exception.class)
    public void saveRoleModuleByModuleId(String moduleId, String[] roleIds) {
        if (StrUtil.isBlank(moduleId)) {
            return;
        }

        // The delete below removes this module's links only for roles that getRoleList returns.
        // Links held by any other role id are kept.
        List<RoleDto> roleList = roleService.getRoleList();
        List<String> roleIdList = new ArrayList<>();
        for (RoleDto roleDto : roleList) {
            roleIdList.add(roleDto.getId());
        }

        QueryWrapper<RoleModule> wrapper = new QueryWrapper<>();
        wrapper.lambda().eq(RoleModule::getModuleId, moduleId).in(RoleModule::getRoleId, roleIdList);
        roleModuleMapper.delete(wrapper);

        // Each given role id is inserted without checking it against roleIdList.
        for (String roleId : roleIds) {
            roleModuleMapper.insert(RoleModule.builder().roleId(roleId).moduleId(moduleId).build());
        }
    }
}
