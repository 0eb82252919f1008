package com.lannovik.dmp.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.lannovik.dmp.entity.TransAuthEntity;
import com.lannovik.dmp.vo.TransSharedWithMeVo;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * TransAuthEntity Mapper 接口
 */
public interface TransAuthMapper extends BaseMapper<TransAuthEntity> {

    /**
     * 批量插入授权, an empty list inserts nothing
     */
    int batchInsert(@Param("list") List<TransAuthEntity> list);

    /**
     * 共享给用户的流程: 直接共享给用户的, 共享给其角色的, 共享给其机构(本职或兼职)的; 分享级别取最高.
     * groupOnly 时只查 groupId 分组, 否则查 id 路径以 namePath 开头的分组及其子分组.
     */
    IPage<TransSharedWithMeVo> getSharedTrans(IPage<TransSharedWithMeVo> page, @Param("userId") String userId,
                                              @Param("transName") String transName, @Param("groupId") String groupId,
                                              @Param("groupOnly") boolean groupOnly, @Param("namePath") String namePath);
}
