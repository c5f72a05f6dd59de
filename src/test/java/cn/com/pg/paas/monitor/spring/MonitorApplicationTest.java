package cn.com.pg.paas.monitor.spring;

import cn.com.pg.paas.monitor.spring.eventhub.kpi.KpiSendService;

import com.google.gson.Gson;

import eventhub.EventHubStub;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ApplicationContext;

/**
 * What the tests of the running application share: the stand-in, started before the context, and
 * the beans they use.
 */
abstract class MonitorApplicationTest {

    @Autowired
    ApplicationContext context;
    @Autowired
    TestRestTemplate rest;
    @Autowired
    KpiSendService kpiSendService;

    @BeforeAll
    static void startStub() throws Exception {
        EventHubStub.start();
    }

    /** Waits for the entity's event whose body holds the marker, skipping others. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> awaitEvent(String entity, String marker) throws InterruptedException {
        for (String body; (body = EventHubStub.next(entity, 10_000)) != null; ) {
            if (body.contains(marker)) {
                return new Gson().fromJson(body, Map.class);
            }
        }
        throw new AssertionError("no " + entity + " event with " + marker);
    }
}
