/*
 * Extends logback-contrib's JsonLayout to add the current SkyWalking trace id under "traceId" in
 * each event's JSON map, switched by the includeTraceId property. Starting the layout also sets
 * the system property logging.layout to JsonLayout.
 */
package cn.com.pg.paas.monitor.spring.logging.logback;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.contrib.json.classic.JsonLayout;

import java.util.Map;

import org.apache.skywalking.apm.toolkit.log.logback.v1.x.LogbackPatternConverter;
import org.apache.skywalking.apm.toolkit.trace.TraceContext;

/**
 * @describe: 自己定制的json格式
 */
public class TraceIdJsonLayout extends JsonLayout {

    public static final String TRACEID_ATTR_NAME = "traceId";
    public static final String SYSTEM_ENV_PROP_KEY = "logging.layout";
    public static final String SYSTEM_ENV_PROP_VALUE = "JsonLayout";

    protected boolean includeTraceId = true;

    private LogbackPatternConverter skywalkingLogbackPatternConverter;

    public TraceIdJsonLayout(){
        skywalkingLogbackPatternConverter = new LogbackPatternConverter();
    }

    @Override
    public void start() {
        super.start();
        // Runs after super.start(), so the property is set only once the layout has started.
        System.setProperty(SYSTEM_ENV_PROP_KEY, SYSTEM_ENV_PROP_VALUE);
    }

    @Override
    protected void addCustomDataToJsonMap(Map<String, Object> map, ILoggingEvent event) {
        // includeTraceId is passed as add's flag, so setting it to false leaves the key out.
        add(TRACEID_ATTR_NAME, includeTraceId, TraceContext.traceId(), map);
    }

    public boolean isIncludeTraceId() {
        return includeTraceId;
    }

    public void setIncludeTraceId(boolean includeTraceId) {
        this.includeTraceId = includeTraceId;
    }
}
