/*
 * Spring configuration pulled in by @EnableMonitor that defines the monitoring beans. These are
 * the properties read from the Environment, the two send services, and one Event Hubs client per
 * channel. The API send service and API client exist only when EnableApiCondition passes, and the
 * KPI client only when EnableKpiCondition passes. KpiSendService is created unconditionally.
 * Properties and clients come from static methods, so Spring can build them without first
 * instantiating this class.
 */
package cn.com.pg.paas.monitor.spring.common.config;

import cn.com.pg.paas.monitor.spring.common.exception.MonitorException;
import cn.com.pg.paas.monitor.spring.common.properties.MonitorProperties;
import cn.com.pg.paas.monitor.spring.eventhub.api.ApiSendService;
import cn.com.pg.paas.monitor.spring.eventhub.kpi.KpiSendService;

import com.microsoft.azure.eventhubs.EventHubClient;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

@Slf4j
@Configuration
public class MonitorConfiguration {

    @Bean
    public static MonitorProperties paasMonitorProperties(Environment environment) {
        log.debug("init monitor properties");
        return new MonitorProperties(environment);
    }

    @Bean
    @Conditional(value = EnableApiCondition.class)
    public ApiSendService paaMonitorApiSendService() {
        return new ApiSendService();
    }

    @Bean
    public KpiSendService getKpiSendService() {
        return new KpiSendService();
    }



    /**
     * Both clients share the EventHubClient type, so these names are what tell them apart when
     * both exist.
     */
    @Bean(name = "apiEventHubClient")
    @Conditional(value = EnableApiCondition.class)
    public static EventHubClient getApiEventHubClient(MonitorProperties monitorProperties, DefaultListableBeanFactory beanFactory) {
        log.debug("init api EventHubClient");
        // The pattern doubles as the disposable-bean name, so each client needs a distinct
        // pattern.
        return createEventHubClient("api-pool-%d",
                monitorProperties.getApi().getThreadCorePoolSize(),
                monitorProperties.getApi().getConnectionString(), beanFactory);
    }

    @Bean(name = "kpiEventHubClient")
    @Conditional(value = EnableKpiCondition.class)
    public static EventHubClient getKpiEventHubClient(MonitorProperties monitorProperties, DefaultListableBeanFactory beanFactory) {
        log.debug("init kpi EventHubClient");
        return createEventHubClient("kpi-pool-%d",
                monitorProperties.getKpi().getThreadCorePoolSize(),
                monitorProperties.getKpi().getConnectionString(), beanFactory);
    }

    /**
     * Each client gets its own scheduled pool with threads named from the pattern, e.g.
     * "api-pool-1". The pool stops when the context is destroyed, once the client has closed. Any
     * failure while connecting becomes a MonitorException, which aborts context startup.
     */
    private static EventHubClient createEventHubClient(String threadNamePattern, int threadCorePoolSize, String connectionString,
                                                       DefaultListableBeanFactory beanFactory) {
        BasicThreadFactory threadFactory = new BasicThreadFactory.Builder()
                .namingPattern(threadNamePattern).build();
        // A negative pool size from the properties makes Executors throw IllegalArgumentException
        // here, before the try block.
        ScheduledExecutorService threadPoolTaskExecutor = Executors.newScheduledThreadPool(threadCorePoolSize, threadFactory);
        try {
            // The synchronous variant blocks bean creation until the connection succeeds or fails.
            EventHubClient client = EventHubClient.createFromConnectionStringSync(connectionString, threadPoolTaskExecutor);
            // On destroy, close runs asynchronously, and the pool shuts down when it completes,
            // whether it succeeded or failed.
            beanFactory.registerDisposableBean(threadNamePattern,
                    () -> client.close().whenComplete((result, e) -> threadPoolTaskExecutor.shutdown()));
            return client;
        } catch (Exception e) {
            // A failed client leaves the pool's threads running, which would keep the JVM alive.
            threadPoolTaskExecutor.shutdownNow();
            throw new MonitorException(e.getMessage(), e);
        }
    }
}
