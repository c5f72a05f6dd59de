package cn.com.pg.paas.monitor.spring;

import cn.com.pg.paas.monitor.spring.annotation.EnableMonitor;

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
}
