package com.syritia.core.service;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.syritia.core.entity.Organ;
import com.syritia.core.entity.PartTime;
import com.syritia.core.entity.User;
import com.syritia.core.mapper.OrganMapper;
import com.syritia.core.mapper.PartTimeMapper;
import com.syritia.core.mapper.UserMapper;
import com.syritia.core.vo.PartTimeDto;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 用户服务类: user records, their passwords and part-time posts
 */
@Service
public class UserService {

    private static final Logger log = LoggerFactory.getLogger(UserService.class);

    @Resource
    private UserMapper userMapper;

    @Resource
    private PartTimeMapper partTimeMapper;

    @Resource
    private OrganMapper organMapper;

    /**
     * 根据登录名查询用户
     * @param username 登录名
     * @return 用户, 不存在时为null
     */
    public User getUserByUsername(String username) {
        QueryWrapper<User> wrapper = new QueryWrapper<>();
        wrapper.lambda().eq(User::getUsername, username);
        return userMapper.selectOne(wrapper);
    }

    /**
     * 修改密码
     * @param userId 用户ID
     * @param pwd 已加密的密码
     */
    public void updatePwd(String userId, String pwd) {
        // 只更新密码: a new User carries enabled=1, so updateById would also enable the user
        LambdaUpdateWrapper<User> wrapper = new LambdaUpdateWrapper<>();
        wrapper.set(User::getPwd, pwd).eq(User::getId, userId);
        userMapper.update(wrapper);
    }

    /**
     * 查询用户的兼职机构
     * @param userId 用户ID
     * @return 兼职列表, 带机构代码与名称
     */
    public List<PartTimeDto> getPartTimeList(String userId) {
        QueryWrapper<PartTime> wrapper = new QueryWrapper<>();
        wrapper.lambda().eq(PartTime::getUserId, userId);
        List<PartTime> partTimeList = partTimeMapper.selectList(wrapper);

        List<PartTimeDto> partTimeDtoList = new ArrayList<>();
        for (PartTime partTime : partTimeList) {
            PartTimeDto partTimeDto = new PartTimeDto().setId(partTime.getId()).setUserId(partTime.getUserId())
                    .setOrganId(partTime.getOrganId()).setPost(partTime.getPost());
            Organ organ = organMapper.selectById(partTime.getOrganId());
            if (organ != null) {
                partTimeDto.setOrganCode(organ.getOrganCode()).setOrganName(organ.getOrganName());
            }
            partTimeDtoList.add(partTimeDto);
        }
        return partTimeDtoList;
    }
}
