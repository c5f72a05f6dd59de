/*
 * Spring service that serializes an object to JSON and sends it through the client bean qualified
 * as apiEventHubClient, using the base class's send. When the bean is destroyed it closes that
 * client.
 */
package cn.com.pg.paas.monitor.spring.eventhub.api;

import cn.com.pg.paas.monitor.spring.eventhub.AbstractEventHubSendService;

import com.microsoft.azure.eventhubs.EventHubClient;

import java.util.concurrent.CompletableFuture;

import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public final class ApiSendService extends AbstractEventHubSendService {
    /**
     * Optional injection: if no such bean exists, the field stays null and closeEventHubClient
     * skips closing.
     */
    @Autowired(required = false)
    @Qualifier("apiEventHubClient")
    EventHubClient apiEventHubClient;

    @Override
    protected EventHubClient getEventHubClient() {
        return apiEventHubClient;
    }

    /**
     * Returns the client's send future without waiting, so callers see completion or failure
     * through it.
     */
    public CompletableFuture<Void> sendApi(Object object) {
        return super.send(object);
    }

    @PreDestroy
    public void close(){
        super.closeEventHubClient();
    }
}
