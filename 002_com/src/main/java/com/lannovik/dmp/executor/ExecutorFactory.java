/*
 * Looks up script executors by name in a static registry that is filled lazily from the Spring
 * context on first use. Both public methods are synchronized, so the shared map is filled and read
 * under the class lock. Registration keys come from each bean's getName, not from its Spring bean
 * name.
 */
package com.lannovik.dmp.executor;

import com.lannovik.dmp.Application;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

/**
 * 执行器工厂
 */
public class ExecutorFactory {

    private static final Logger log = LoggerFactory.getLogger(ExecutorFactory.class);
    private static final Map<String, IExecutor> providers = new HashMap<>();

    /**
     * 获取执行器
     *
     * @param executorName
     * @return
     */
    public static synchronized IExecutor getExecutor(String executorName) {
        // The registry is rebuilt whenever it is empty, so if the context holds no IExecutor
        // beans, every call runs init again.
        if (providers.isEmpty()) {
            init();
        }
        IExecutor executor = providers.get(executorName);
        if (executor == null) {
            throw new IllegalArgumentException("Unknown IExecutor provider: " + executorName);
        }
        return executor;
    }

    /**
     * 获取执行器列表
     *
     * @return
     */
    public static synchronized List<String> listExecutor() {
        if (providers.isEmpty()) {
            // Unlike getExecutor, an init failure here is logged and swallowed, so the caller gets
            // whatever names are registered, possibly none.
            try {
                init();
            } catch (Exception e) {
                log.error("初始化执行器失败,将使用默认执行器,", e);
            }
        }
        return new ArrayList<>(providers.keySet());
    }

    /**
     * 初始化
     */
    private static void init() {
        ApplicationContext applicationContext = Application.getApplicationContext();
        Map<String, IExecutor> beanMap = applicationContext.getBeansOfType(IExecutor.class);
        for (Map.Entry<String, IExecutor> entry : beanMap.entrySet()) {
            IExecutor value = entry.getValue();
            // If two beans return the same name, the one iterated later replaces the earlier one
            // in the map.
            providers.put(value.getName(), value);
        }
        if (log.isDebugEnabled()) {
            StringBuilder logstr = new StringBuilder("\n-----IExecutors-----\n");
            for (IExecutor v : beanMap.values()) {
                logstr.append("    ").append(v.getClass().getSimpleName()).append("\n");
            }
            log.debug(logstr.toString());
        }
    }
}
