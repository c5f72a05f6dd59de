/*
 * Sends KPI payloads to an Event Hub through the inherited send path, first stamping each payload
 * with the configured application name. The client bean is optional, so when it is absent sending
 * is skipped with a warning. The parent closes the client when this bean is destroyed.
 */
package cn.com.pg.paas.monitor.spring.eventhub.kpi;

import cn.com.pg.paas.monitor.spring.common.properties.MonitorProperties;
import cn.com.pg.paas.monitor.spring.eventhub.AbstractEventHubSendService;

import com.microsoft.azure.eventhubs.EventHubClient;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.annotation.PreDestroy;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class KpiSendService extends AbstractEventHubSendService {

    /**
     * Optional injection: without a "kpiEventHubClient" bean this stays null, and sendKpi treats
     * that as disabled.
     */
    @Autowired(required = false)
    @Qualifier("kpiEventHubClient")
    EventHubClient kpiEventHubClient;

    @Autowired
    MonitorProperties monitorProperties;

    @Override
    public EventHubClient getEventHubClient() {
        return kpiEventHubClient;
    }

    public CompletableFuture<Void> sendKpi(Map<String, Object> payloadMap) {
        if (kpiEventHubClient!=null) {
            // Writes into the caller's map, so any app_name entry the caller already set is
            // overwritten.
            payloadMap.put("app_name", monitorProperties.getApplicationName());
            log.debug("kpi send payload:{}", payloadMap);
            return super.send(payloadMap);
        } else {
            log.warn("paas monitor send kpi is disabled");
            // Returns null rather than a future, so callers must check for null before chaining on
            // the result.
            return null;
        }
    }

    @PreDestroy
    public void close(){
        super.closeEventHubClient();
    }


}
