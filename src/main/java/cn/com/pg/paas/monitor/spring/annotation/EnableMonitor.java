package cn.com.pg.paas.monitor.spring.annotation;

import cn.com.pg.paas.monitor.spring.common.config.MonitorConfiguration;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * Enable monitor.
 *
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import({MonitorConfiguration.class})
public @interface EnableMonitor {
}
