package com.lannovik.dmp.executor;

/**
 * 脚本执行器
 */
public interface IExecutor {

    /**
     * 获取名称
     *
     * @return
     */
    String getName();

    /**
     * 执行
     *
     * @param executorOptions
     * @return
     * @throws Exception
     */
    Object execute(ExecutorOptions executorOptions) throws Exception;

}
