/*
 * Checks the start-up rules and the off switches of the monitor settings. The injected context
 * runs with both hubs disabled but with connection strings to the entities api-off and kpi-off, so
 * any event sent despite the switch would appear in EventHubStub's queues. The other tests start
 * extra contexts of MonitorTestApplication through start, with command-line overrides. After a
 * failed start or a close, poolThreadsEnd compares the live threads with a snapshot taken earlier,
 * to see that the threads named api-pool-N or kpi-pool-N have ended.
 */
package cn.com.pg.paas.monitor.spring;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.com.pg.paas.monitor.spring.common.exception.MonitorException;

import com.microsoft.azure.eventhubs.EventHubClient;

import eventhub.EventHubStub;

import java.util.HashMap;
import java.util.Set;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The settings: required keys stop start-up, a hub turned off has no client and sends nothing.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "paas.monitor.eventhub.api.enabled=false",
        "paas.monitor.eventhub.kpi.enabled=false",
        "paas.monitor.eventhub.api.connectionString=Endpoint=sb://localhost/;SharedAccessKeyName=t;SharedAccessKey=t;EntityPath=api-off",
        "paas.monitor.eventhub.kpi.connectionString=Endpoint=sb://localhost/;SharedAccessKeyName=t;SharedAccessKey=t;EntityPath=kpi-off"})
class MonitorSettingsTest extends MonitorApplicationTest {

    private static ConfigurableApplicationContext start(String... args) {
        // WebApplicationType.NONE keeps these extra contexts from opening a second server, and
        // arguments of the form --key=value override the properties for that run only.
        return new SpringApplicationBuilder(MonitorTestApplication.class).web(WebApplicationType.NONE).run(args);
    }

    /** Whether the client pool threads started since the snapshot end within ten seconds. */
    private static boolean poolThreadsEnd(Set<Thread> before) throws InterruptedException {
        // Polls 100 times at 100 ms, about ten seconds in all; the sleep runs only after a failed
        // check, so a first check that passes returns at once.
        for (int i = 0; i < 100; i++, Thread.sleep(100)) {
            if (Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(thread -> !before.contains(thread) && thread.getName().matches("(api|kpi)-pool-\\d+"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    void blankRequiredSettingsStopStartUp() {
        // A single space is rejected like an empty value, and the expected message keeps its
        // trailing space exactly.
        assertThatThrownBy(() -> start("--paas.monitor.application.name= "))
                .hasRootCauseInstanceOf(MonitorException.class)
                .hasRootCauseMessage("paas.monitor.application.name can not be empty ");
        assertThatThrownBy(() -> start("--paas.monitor.eventhub.kpi.connectionString="))
                .hasRootCauseInstanceOf(MonitorException.class)
                .hasRootCauseMessage("paas.monitor.eventhub.kpi.connectionString can not be empty ");
    }

    @Test
    void failedConnectStopsStartUpAndItsThreads() throws Exception {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // The .invalid domain never resolves, so connecting fails; the MonitorException may sit
        // anywhere in the cause chain, hence indexOfThrowable instead of a root-cause check.
        assertThatThrownBy(() -> start("--paas.monitor.eventhub.kpi.connectionString=Endpoint=sb://nowhere.invalid/;SharedAccessKeyName=t;SharedAccessKey=t;EntityPath=kpi"))
                .satisfies(e -> assertThat(ExceptionUtils.indexOfThrowable(e, MonitorException.class)).isNotNegative());
        assertThat(poolThreadsEnd(before)).isTrue();
    }

    @Test
    void closedContextStopsItsClientThreads() throws Exception {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // Starts a context with no overrides and closes it at once; the pool threads its clients
        // created must then end.
        start().close();
        assertThat(poolThreadsEnd(before)).isTrue();
    }

    @Test
    void hubsTurnedOffSendNothing() throws Exception {
        assertThat(context.getBeansOfType(EventHubClient.class)).isEmpty();
        assertThat(rest.getForEntity("/hello", String.class).getBody()).isEqualTo("hello");
        // With the kpi hub off, sendKpi returns null instead of a future, so callers must check
        // for null before waiting on it.
        assertThat(kpiSendService.sendKpi(new HashMap<>())).isNull();

        // The first poll waits a second so an api metric from the /hello call would have time to
        // arrive; after that, the kpi queue needs no wait.
        assertThat(EventHubStub.next("api-off", 1000)).isNull();
        assertThat(EventHubStub.next("kpi-off", 0)).isNull();
    }
}
