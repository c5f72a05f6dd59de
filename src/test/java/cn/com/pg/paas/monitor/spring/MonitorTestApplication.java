package cn.com.pg.paas.monitor.spring;

import cn.com.pg.paas.monitor.spring.annotation.EnableMonitor;

import com.google.gson.Gson;

import eventhub.EventHubStub;

import java.util.Map;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.web.servlet.ServletComponentScan;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The application the tests run: it joins the library as a user's application does, with no
 * component scan of the library's packages.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
@EnableMonitor
@ServletComponentScan("cn.com.pg.paas.monitor.spring")
@RestController
public class MonitorTestApplication {

    @GetMapping("/hello")
    public String hello() {
        return "hello";
    }

    @GetMapping("/boom")
    public String boom() {
        throw new IllegalStateException("boom");
    }

    /** Waits for the entity's event whose body holds the marker, skipping others. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> awaitEvent(String entity, String marker) throws InterruptedException {
        for (String body; (body = EventHubStub.next(entity, 10_000)) != null; ) {
            if (body.contains(marker)) {
                return new Gson().fromJson(body, Map.class);
            }
        }
        throw new AssertionError("no " + entity + " event with " + marker);
    }
}
