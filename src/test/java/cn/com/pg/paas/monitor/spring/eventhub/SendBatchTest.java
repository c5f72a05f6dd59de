/*
 * Drives AbstractEventHubSendService.sendBatch through a minimal subclass whose only job is to
 * hand over a client connected to EventHubStub's batch entity. The client and its two-thread
 * executor are shared by both tests, opened once before all of them and closed once after. One
 * test checks that maps too many for a single batch each arrive exactly once. The other checks
 * that a failed send surfaces as a MonitorException.
 */
package cn.com.pg.paas.monitor.spring.eventhub;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.com.pg.paas.monitor.spring.common.exception.MonitorException;

import com.microsoft.azure.eventhubs.EventHubClient;
import com.microsoft.azure.eventhubs.PayloadSizeExceededException;

import eventhub.EventHubStub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * sendBatch through a subclass of the send service, as an application writes one.
 */
class SendBatchTest {

    /**
     * The client created in connect runs its work on this executor, so close shuts the executor
     * down only after closing the client.
     */
    static ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);
    static BatchSendService service = new BatchSendService();

    static class BatchSendService extends AbstractEventHubSendService {
        EventHubClient client;

        @Override
        protected EventHubClient getEventHubClient() {
            return client;
        }
    }

    @BeforeAll
    static void connect() throws Exception {
        EventHubStub.start();
        service.client = EventHubClient.createFromConnectionStringSync(
                "Endpoint=sb://localhost/;SharedAccessKeyName=t;SharedAccessKey=t;EntityPath=batch", executor);
    }

    @AfterAll
    static void close() throws Exception {
        service.client.closeSync();
        executor.shutdown();
    }

    @Test
    void sendsEveryMapOnceAcrossBatches() throws Exception {
        // An empty list is sent first; any event it produced would make the final null check fail.
        service.sendBatch(Collections.emptyList());
        // 300 maps of 5 KB: more than the stand-in's 1 MB batch holds
        List<Map<String, Object>> maps = new ArrayList<>();
        for (int i = 0; i < 300; i++) {
            // Left-padding each index to 5000 characters gives distinct bodies of about 5 KB each,
            // about 1.5 MB for all 300.
            maps.add(Collections.singletonMap("index", StringUtils.leftPad(Integer.toString(i), 5000, '0')));
        }
        service.sendBatch(maps);

        List<String> received = new ArrayList<>();
        // Stops at 300 bodies or at the first 10-second gap, so a lost event fails the size check
        // instead of hanging.
        for (String body; received.size() < maps.size() && (body = EventHubStub.next("batch", 10_000)) != null; ) {
            received.add(body);
        }
        assertThat(received).hasSize(maps.size()).doesNotHaveDuplicates();
        // Half a second with no further body shows that no map was sent twice across batches.
        assertThat(EventHubStub.next("batch", 500)).isNull();
    }

    @Test
    void failureBecomesMonitorException() {
        // one event larger than a whole batch
        List<Map<String, Object>> maps = Collections.singletonList(Collections.singletonMap("index", StringUtils.repeat('x', 2_000_000)));

        assertThatThrownBy(() -> service.sendBatch(maps))
                .isInstanceOf(MonitorException.class)
                .hasCauseInstanceOf(PayloadSizeExceededException.class);
    }
}
