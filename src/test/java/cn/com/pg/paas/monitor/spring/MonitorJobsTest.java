/*
 * Runs MonitorTestApplication on a random port with both hubs on, and checks what each job of the
 * library produces: an api metric event for every HTTP request, KPI events from KpiSendService,
 * the health probes and the Prometheus scrape. Events are read back from EventHubStub's per-entity
 * queues through awaitEvent. awaitEvent skips any event without this test's random marker, so
 * events left by other tests sharing the entity do not disturb the checks.
 */
package cn.com.pg.paas.monitor.spring;

import static org.assertj.core.api.Assertions.assertThat;

import com.microsoft.azure.eventhubs.EventHubClient;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/**
 * The jobs of an application with both hubs on, against the Event Hubs stand-in.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class MonitorJobsTest extends MonitorApplicationTest {

    @Test
    void startsWithBothHubsConnected() {
        // The bean names show one client per hub; containsOnlyKeys fails if either client is
        // missing or a third one is registered.
        assertThat(context.getBeansOfType(EventHubClient.class)).containsOnlyKeys("apiEventHubClient", "kpiEventHubClient");
    }

    @Test
    void sendsOneApiMetricPerRequestAlsoWhenTheHandlerThrows() throws Exception {
        // A fresh UUID in the query string lets awaitEvent tell this request's metric apart from
        // metrics of requests sent by other tests.
        String marker = UUID.randomUUID().toString();
        HttpHeaders headers = new HttpHeaders();
        headers.set(HttpHeaders.USER_AGENT, "test-agent");
        headers.set("X-Forwarded-For", "client.example");
        ResponseEntity<String> response = rest.exchange("/hello?name=" + marker, HttpMethod.GET, new HttpEntity<>(headers), String.class);
        // MonitorTestApplication's /hello ignores the name and always answers hello.
        assertThat(response.getBody()).isEqualTo("hello");

        Map<String, Object> event = awaitEvent("api", marker);
        // Gson reads every JSON number as a Double, so the status code is compared with 200.0 and
        // not with 200.
        assertThat(event).containsKeys("pod_name", "platform", "call_time", "response_time", "host", "trace_id")
                .containsEntry("monitor_type", "paas-monitor-spring")
                .containsEntry("app_name", "monitor-test")
                .containsEntry("api_name", "/hello")
                .containsEntry("api_name_with_method", "GET /hello")
                .containsEntry("http_method", "GET")
                .containsEntry("http_status_code", 200.0)
                .containsEntry("query_string", "name=" + marker)
                .containsEntry("user_agent", "test-agent")
                .containsEntry("x_forwarded_for", "client.example");

        // /boom throws inside its handler and Spring answers 500. The first metric was already
        // taken from the queue, so a second api event carrying the marker must arrive, which shows
        // a failing request is measured too.
        assertThat(rest.getForEntity("/boom?name=" + marker, String.class).getStatusCodeValue()).isEqualTo(500);
        assertThat(awaitEvent("api", marker)).containsEntry("api_name", "/boom");
    }

    @Test
    void sendsKpiWithAppNameAsUtf8() throws Exception {
        // The non-ASCII prefix only matches if the body reaches the hub as UTF-8, because
        // EventHubStub decodes bodies as UTF-8 before awaitEvent searches them.
        String marker = "温度-" + UUID.randomUUID();
        Map<String, Object> kpi = new HashMap<>();
        kpi.put("metric", marker);
        // get() waits for the send to finish, so a failed send fails the test here and not later
        // as a timeout.
        kpiSendService.sendKpi(kpi).get();

        assertThat(awaitEvent("kpi", marker)).containsEntry("app_name", "monitor-test").containsEntry("metric", marker);
    }

    @Test
    void answersHealthProbes() {
        assertThat(rest.getForEntity("/readiness", String.class).getBody()).isEqualTo("{\"status\":\"UP\"}");

        HttpHeaders headers = new HttpHeaders();
        headers.set(HttpHeaders.CONTENT_TYPE, "text/plain");
        ResponseEntity<String> liveness = rest.exchange("/liveness", HttpMethod.GET, new HttpEntity<>(headers), String.class);
        assertThat(liveness.getStatusCodeValue()).isEqualTo(200);
        assertThat(liveness.getBody()).contains("# TYPE total_health_status gauge");
    }

    @Test
    void answersPrometheusScrape() {
        ResponseEntity<String> response = rest.getForEntity("/prometheus", String.class);
        assertThat(response.getStatusCodeValue()).isEqualTo(200);
        // version=0.0.4 names the Prometheus text exposition format in the content type.
        assertThat(response.getHeaders().getFirst(HttpHeaders.CONTENT_TYPE)).contains("version=0.0.4");
        assertThat(response.getBody()).contains("jvm_memory_used_bytes");
    }
}
