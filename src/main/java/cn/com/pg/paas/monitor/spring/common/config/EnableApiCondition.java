/*
 * Spring condition that includes a bean only when the API section of MonitorProperties is enabled.
 */
package cn.com.pg.paas.monitor.spring.common.config;

import cn.com.pg.paas.monitor.spring.common.properties.MonitorProperties;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class EnableApiCondition  implements Condition {

    @Override
    public boolean matches(ConditionContext conditionContext, AnnotatedTypeMetadata annotatedTypeMetadata) {
        // Pulls the properties bean from the factory during condition evaluation;
        // paasMonitorProperties is a static bean method, so it can be created this early.
        MonitorProperties monitorProperties = conditionContext.getBeanFactory().getBean(MonitorProperties.class);
        return monitorProperties.getApi().isEnabled();
    }
}
