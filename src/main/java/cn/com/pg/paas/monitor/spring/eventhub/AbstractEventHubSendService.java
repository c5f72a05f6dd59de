package cn.com.pg.paas.monitor.spring.eventhub;

import cn.com.pg.paas.monitor.spring.common.exception.MonitorException;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.microsoft.azure.eventhubs.EventData;
import com.microsoft.azure.eventhubs.EventDataBatch;
import com.microsoft.azure.eventhubs.EventHubClient;
import com.microsoft.azure.eventhubs.PayloadSizeExceededException;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

/**
 * Subclasses supply the client. Payloads are serialized to JSON and encoded as UTF-8.
 */
@Slf4j
public abstract class AbstractEventHubSendService {
    final Gson gson = new GsonBuilder().create();

    protected CompletableFuture<Void> send(Object payloadObject) {
        String json = gson.toJson(payloadObject);
        log.debug("json:{}", json);
        return send(json.getBytes(StandardCharsets.UTF_8));
    }

    protected CompletableFuture<Void> send(Map<String, Object> payloadMap) {
        String json = gson.toJson(payloadMap);
        log.debug("json:{}", json);
        return send(json.getBytes(StandardCharsets.UTF_8));
    }

    protected CompletableFuture<Void> send(byte[] payloadBytes) {
        EventData eventData = EventData.create(payloadBytes);
        return getEventHubClient().send(eventData);
    }

    protected void sendBatch(@NonNull List<Map<String, Object>> payloadMapList) {
        try {
            EventDataBatch events = getEventHubClient().createBatch();
            for (Map<String,Object> payloadMap : payloadMapList) {
                byte[] payloadBytes = gson.toJson(payloadMap).getBytes(StandardCharsets.UTF_8);
                EventData sendEvent = EventData.create(payloadBytes);
                // batch is full: send it and start a new one with this event
                if (!events.tryAdd(sendEvent)) {
                    getEventHubClient().sendSync(events);
                    events = getEventHubClient().createBatch();
                    // The event goes into a fresh batch, so no event is skipped when a batch fills
                    // up; one too large even for a fresh batch fails the send.
                    if (!events.tryAdd(sendEvent)) {
                        throw new PayloadSizeExceededException("event too large for a batch");
                    }
                }
            }
            // An empty input list sends nothing.
            if (events.getSize() > 0) {
                getEventHubClient().sendSync(events);
            }
        }catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new MonitorException(e.getMessage(), e);
        }
    }

    protected abstract EventHubClient getEventHubClient();

    /**
     * Does nothing when no client is set.
     */
    protected void closeEventHubClient() {
        if (getEventHubClient() != null) {
            getEventHubClient().close();
        }
    }
}
