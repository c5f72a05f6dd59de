/*
 * Exposes JVM and system meters in Prometheus text format at /prometheus. The constructor binds
 * class loader, memory, GC, processor, thread, file descriptor and uptime meters to one registry
 * held by the servlet instance. It adds logging meters only for a logging library found on the
 * classpath. Each GET writes a fresh scrape of that registry, so values reflect the moment of the
 * request.
 */
package cn.com.pg.paas.monitor.spring.api.metrics;

import io.micrometer.core.instrument.binder.jvm.ClassLoaderMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmGcMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmMemoryMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmThreadMetrics;
import io.micrometer.core.instrument.binder.logging.Log4j2Metrics;
import io.micrometer.core.instrument.binder.logging.LogbackMetrics;
import io.micrometer.core.instrument.binder.system.FileDescriptorMetrics;
import io.micrometer.core.instrument.binder.system.ProcessorMetrics;
import io.micrometer.core.instrument.binder.system.UptimeMetrics;
import io.micrometer.prometheus.PrometheusConfig;
import io.micrometer.prometheus.PrometheusMeterRegistry;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.util.ClassUtils;

@Slf4j
@WebServlet(name = "PaaMonitorPrmetheusServlet", urlPatterns ={ "/prometheus"})
public class MicrometerPrometheusServlet extends HttpServlet {

    // Probed by name at construction so the matching binder is used only when its library is
    // loadable; referencing the binder without the library present would fail.
    private static final String LOGBACK_FILTER_CLASSNAME = "ch.qos.logback.classic.turbo.TurboFilter";
    private static final String LOG4J2_FILTER_CLASSNAME = "org.apache.logging.log4j.core.Filter";
    // Built with default Prometheus settings; only meters bound in the constructor appear in this
    // servlet's output.
    PrometheusMeterRegistry prometheusRegistry = new PrometheusMeterRegistry(PrometheusConfig.DEFAULT);

    public MicrometerPrometheusServlet() {
        new ClassLoaderMetrics().bindTo(prometheusRegistry);
        new JvmMemoryMetrics().bindTo(prometheusRegistry);
        new JvmGcMetrics().bindTo(prometheusRegistry);
        new ProcessorMetrics().bindTo(prometheusRegistry);
        new JvmThreadMetrics().bindTo(prometheusRegistry);
        new FileDescriptorMetrics().bindTo(prometheusRegistry);
        new UptimeMetrics().bindTo(prometheusRegistry);

        // Both checks are independent, so when Logback and Log4j2 are both present, both sets of
        // log meters are bound.
        if (ClassUtils.isPresent(LOGBACK_FILTER_CLASSNAME, this.getClass().getClassLoader())) {
            new LogbackMetrics().bindTo(prometheusRegistry);
        }
        if (ClassUtils.isPresent(LOG4J2_FILTER_CLASSNAME, this.getClass().getClassLoader())) {
            new Log4j2Metrics().bindTo(prometheusRegistry);
        }
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        log.debug("request paas monitor prometheus servlet");
        resp.setCharacterEncoding("UTF-8");
        // Version 0.0.4 is the content type of Prometheus's text exposition format, which scrape()
        // produces.
        resp.setHeader("Content-Type", "text/plain; version=0.0.4; charset=utf-8");
        resp.setStatus(HttpStatus.OK.value());
        try(PrintWriter writer = resp.getWriter()) {
            writer.print(prometheusRegistry.scrape());
        }

    }
}
