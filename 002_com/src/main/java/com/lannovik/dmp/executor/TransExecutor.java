/*
 * Runs a stored transition by id through TransitionService with the caller's parameters, then
 * returns its DataSetVo, its row list or null depending on returnType. The transition runs for
 * every return type, including VOID, and any type other than DATASET or LIST gives null.
 */
package com.lannovik.dmp.executor;

import com.lannovik.dmp.enums.ReturnTypeEnum;
import com.lannovik.dmp.service.TransitionService;
import com.lannovik.dmp.vo.DataSetVo;

import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("transExecutor")
public class TransExecutor implements IExecutor{

    private static final Logger log = LoggerFactory.getLogger(TransExecutor.class);

    /**
     * Executes the transition whose id arrives in the script option.
     */
    @Resource
    private TransitionService transitionService;

    @Override
    public String getName() {
        return "trans";
    }

    @Override
    public Object execute(ExecutorOptions executorOptions) throws Exception {
        final String transId = executorOptions.getScript();
        ReturnTypeEnum returnType = executorOptions.getReturnType();
        Map<String, Object> param = executorOptions.getParam();
        DataSetVo dataSetVo = transitionService.executeTransitionById(transId, param);
        if(returnType == ReturnTypeEnum.VOID){
            return null;
        }else if(returnType == ReturnTypeEnum.DATASET) {
            return dataSetVo;
        }else if(returnType == ReturnTypeEnum.LIST) {
           return dataSetVo.getDatas();
        }
        return null;
    }
}
