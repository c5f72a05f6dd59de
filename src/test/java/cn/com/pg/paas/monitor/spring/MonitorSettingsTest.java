package cn.com.pg.paas.monitor.spring;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.com.pg.paas.monitor.spring.common.exception.MonitorException;

import com.microsoft.azure.eventhubs.EventHubClient;

import eventhub.EventHubStub;

import java.util.HashMap;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * The settings: required keys stop start-up, a hub turned off has no client and sends nothing.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "paas.monitor.eventhub.api.enabled=false",
        "paas.monitor.eventhub.kpi.enabled=false",
        "paas.monitor.eventhub.api.connectionString=Endpoint=sb://localhost/;SharedAccessKeyName=t;SharedAccessKey=t;EntityPath=api-off",
        "paas.monitor.eventhub.kpi.connectionString=Endpoint=sb://localhost/;SharedAccessKeyName=t;SharedAccessKey=t;EntityPath=kpi-off"})
class MonitorSettingsTest extends MonitorApplicationTest {

    private static void start(String... args) {
        new SpringApplicationBuilder(MonitorTestApplication.class).web(WebApplicationType.NONE).run(args);
    }

    @Test
    void blankRequiredSettingsStopStartUp() {
        assertThatThrownBy(() -> start("--paas.monitor.application.name= "))
                .hasRootCauseInstanceOf(MonitorException.class)
                .hasRootCauseMessage("paas.monitor.application.name can not be empty ");
        assertThatThrownBy(() -> start("--paas.monitor.eventhub.kpi.connectionString="))
                .hasRootCauseInstanceOf(MonitorException.class)
                .hasRootCauseMessage("paas.monitor.eventhub.kpi.connectionString can not be empty ");
    }

    @Test
    void failedConnectStopsStartUpAndItsThreads() {
        assertThatThrownBy(() -> start("--paas.monitor.eventhub.kpi.connectionString=Endpoint=sb://nowhere.invalid/;SharedAccessKeyName=t;SharedAccessKey=t;EntityPath=kpi"))
                .satisfies(e -> assertThat(ExceptionUtils.indexOfThrowable(e, MonitorException.class)).isNotNegative());
        assertThat(Thread.getAllStackTraces().keySet()).noneMatch(thread -> thread.getName().startsWith("kpi-pool-"));
    }

    @Test
    void hubsTurnedOffSendNothing() throws Exception {
        assertThat(context.getBeansOfType(EventHubClient.class)).isEmpty();
        assertThat(rest.getForEntity("/hello", String.class).getBody()).isEqualTo("hello");
        assertThat(kpiSendService.sendKpi(new HashMap<>())).isNull();

        assertThat(EventHubStub.next("api-off", 1000)).isNull();
        assertThat(EventHubStub.next("kpi-off", 0)).isNull();
    }
}
