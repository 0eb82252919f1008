package com.syritia.core.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.syritia.core.entity.FileAuth;
import com.syritia.core.entity.FileMetadata;
import com.syritia.core.vo.FileInfoDto;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 *
 * @Description: File Mapper 接口
 */
public interface FileMapper extends BaseMapper<FileMetadata> {
    //获取目录结构
    List<FileInfoDto> getDirFileInfo(@Param("roleIdList") List<String> roleIdList);
    //获取文件列表
    List<FileInfoDto> getFileListParentId(@Param("dirId") String dirId, @Param("roleIdList") List<String> roleIdList);
    //获取文件列表
    List<FileInfoDto> getFileListByName(@Param("fullpath") String fullpath, @Param("filename") String filename);
    //权限判断
    FileAuth getFileAuthByFullpath(@Param("fullpaths") List<String> fullpaths, @Param("roleIdList") List<String> roleIdList);
}
