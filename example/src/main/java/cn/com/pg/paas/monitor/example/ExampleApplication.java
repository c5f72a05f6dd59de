package cn.com.pg.paas.monitor.example;

import cn.com.pg.paas.monitor.spring.annotation.EnableMonitor;
import cn.com.pg.paas.monitor.spring.eventhub.kpi.KpiSendService;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.servlet.ServletComponentScan;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * A web application that uses the monitor library: every request is measured, and /kpi sends a KPI.
 */
@SpringBootApplication
@EnableMonitor
@ServletComponentScan("cn.com.pg.paas.monitor.spring")
@RestController
public class ExampleApplication {

    @Autowired
    private KpiSendService kpiSendService;

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @GetMapping("/hello")
    public String hello(@RequestParam(defaultValue = "world") String name) {
        return "Hello, " + name + "!";
    }

    /**
     * Sends the request parameters as a KPI and answers the map sent, app_name included.
     */
    @GetMapping("/kpi")
    public Map<String, Object> kpi(@RequestParam Map<String, String> parameters) {
        Map<String, Object> payload = new HashMap<>(parameters);
        CompletableFuture<Void> sent = kpiSendService.sendKpi(payload);
        // null when the kpi hub is off
        if (sent != null) {
            sent.join();
        }
        return payload;
    }
}
