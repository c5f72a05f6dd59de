/*
 * Reads monitoring settings once, in the constructor, from a Spring Environment. It keeps the
 * application name and two groups of event hub settings, one for api and one for kpi. Each group
 * holds an enabled flag, a connection string and a thread core pool size. Construction throws
 * MonitorException if the application name or either connection string is unset or blank. Lombok
 * @Data adds getters and setters, so values can still be replaced after construction.
 */
package cn.com.pg.paas.monitor.spring.common.properties;

import cn.com.pg.paas.monitor.spring.common.exception.MonitorException;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.env.Environment;

@Data
public class MonitorProperties {
    private static final String CONFIG_APPLICATION_NAME                = "paas.monitor.application.name";
    private static final String CONFIG_EVENTHUB_API_ENABLED            = "paas.monitor.eventhub.api.enabled";
    private static final boolean CONFIG_EVENTHUB_API_ENABLED_DEFAULT_VALUE  = true;

    private static final String CONFIG_EVENTHUB_API_CONNECTIONSTRING       = "paas.monitor.eventhub.api.connectionString";
    private static final String CONFIG_EVENTHUB_API_THREADCOREPOOLSIZE     = "paas.monitor.eventhub.api.threadCorePoolSize";
    private static final int CONFIG_EVENTHUB_API_THREADCOREPOOLSIZE_DEFAULT_VALUE    = 16;

    private static final String CONFIG_EVENTHUB_KPI_ENABLED            = "paas.monitor.eventhub.kpi.enabled";
    private static final boolean CONFIG_EVENTHUB_KPI_ENABLED_DEFAULT_VALUE = true;

    private static final String CONFIG_EVENTHUB_KPI_CONNECTIONSTRING       = "paas.monitor.eventhub.kpi.connectionString";
    private static final String CONFIG_EVENTHUB_KPI_THREADCOREPOOLSIZE     = "paas.monitor.eventhub.kpi.threadCorePoolSize";
    private static final int CONFIG_EVENTHUB_KPI_THREADCOREPOOLSIZE_DEFAULT_VALUE    = 16;

    /**
     * Appended to the property key to build the error message, for example
     * "paas.monitor.application.name can not be empty ".
     */
    private static final String CONFIG_NOT_EMPTY_DOC           = " can not be empty ";

    private Environment environment;
    private String applicationName;
    private EventHubConfigProperties api;
    private EventHubConfigProperties kpi;

    public MonitorProperties(Environment environment) {
        this.api = new EventHubConfigProperties();
        this.kpi = new EventHubConfigProperties();

        this.environment = environment;
        String appName = this.environment.getProperty(CONFIG_APPLICATION_NAME);
        // isBlank counts null, the empty string and whitespace-only text as missing, so each of
        // these fails construction.
        if (StringUtils.isBlank(appName)) {
            throw new MonitorException(CONFIG_APPLICATION_NAME+ CONFIG_NOT_EMPTY_DOC);
        }
        this.applicationName = appName;

        // Spring converts the property text to Boolean, and returns the default true only when the
        // key is absent.
        boolean isApiEnabled =  this.environment.getProperty(CONFIG_EVENTHUB_API_ENABLED, Boolean.class, CONFIG_EVENTHUB_API_ENABLED_DEFAULT_VALUE);
        this.getApi().setEnabled(isApiEnabled);
        String apiConnectionString = this.environment.getProperty(CONFIG_EVENTHUB_API_CONNECTIONSTRING);
        // This check runs even when the api flag is false, so a connection string is required
        // either way.
        if (StringUtils.isBlank(apiConnectionString)) {
            throw new MonitorException(CONFIG_EVENTHUB_API_CONNECTIONSTRING + CONFIG_NOT_EMPTY_DOC);
        }
        this.getApi().setConnectionString(apiConnectionString);
        // When the key is absent the default 16 is used, then the Integer is unboxed into the int.
        int apiThreadCorePoolSize = this.environment.getProperty(CONFIG_EVENTHUB_API_THREADCOREPOOLSIZE, Integer.class, CONFIG_EVENTHUB_API_THREADCOREPOOLSIZE_DEFAULT_VALUE);
        this.getApi().setThreadCorePoolSize(apiThreadCorePoolSize);

        // The kpi group repeats the api steps, with the same defaults and the same required
        // connection string.
        boolean isKpiEnabled =  this.environment.getProperty(CONFIG_EVENTHUB_KPI_ENABLED, Boolean.class, CONFIG_EVENTHUB_KPI_ENABLED_DEFAULT_VALUE);
        this.getKpi().setEnabled(isKpiEnabled);
        String kpiConnectionString = this.environment.getProperty(CONFIG_EVENTHUB_KPI_CONNECTIONSTRING);
        if (StringUtils.isBlank(kpiConnectionString)) {
            throw new MonitorException(CONFIG_EVENTHUB_KPI_CONNECTIONSTRING+ CONFIG_NOT_EMPTY_DOC);
        }
        this.getKpi().setConnectionString(kpiConnectionString);
        int kpiThreadCorePoolSize = this.environment.getProperty(CONFIG_EVENTHUB_KPI_THREADCOREPOOLSIZE, Integer.class, CONFIG_EVENTHUB_KPI_THREADCOREPOOLSIZE_DEFAULT_VALUE);
        this.getKpi().setThreadCorePoolSize(kpiThreadCorePoolSize);
    }

    @Data
    public static class EventHubConfigProperties {
        /**
         * The starting value is the kpi default, true, which is also the api default. The
         * constructor overwrites it in both groups.
         */
        private boolean enabled = CONFIG_EVENTHUB_KPI_ENABLED_DEFAULT_VALUE;
        private String connectionString;
        private Integer threadCorePoolSize;
    }
}
