/*
 * Configures each logging back end (logback, log4j2 and log4j 1) from a test resource, logs
 * through the logger named layout and stops the back end so its file under target is complete.
 * Each line of the file is then parsed as one JSON object with Gson. events and
 * assertMessageThenException are shared by the tests. The log4j2 test adds eight writer threads to
 * check that concurrent events never mix within a line. The field names checked here come from the
 * layouts and their configuration files.
 */
package cn.com.pg.paas.monitor.spring.logging;

import static org.assertj.core.api.Assertions.assertThat;

import ch.qos.logback.classic.joran.JoranConfigurator;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.PropertyConfigurator;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.xml.XmlConfiguration;
import org.junit.jupiter.api.Test;

/**
 * Each TraceIdJsonLayout, joined through a logging configuration of its own back end.
 */
class LayoutsTest {

    /**
     * One shared exception, so every stack trace checked starts with the same type and message.
     */
    private static final IllegalStateException FAILURE = new IllegalStateException("failure");

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> events(String file) throws Exception {
        List<Map<String, Object>> events = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            // Each line must be a whole JSON object; a broken line or two events on one line make
            // Gson throw and fail the test.
            events.add(new Gson().fromJson(line, Map.class));
        }
        return events;
    }

    /** The log4j and log4j2 form: a message line, then an error line with its stack trace. */
    private static void assertMessageThenException(List<Map<String, Object>> events) {
        assertThat(events).hasSize(2);
        // traceId is expected as an empty string, since nothing in these tests sets one.
        assertThat(events.get(0)).containsOnlyKeys("timestamp", "level", "thread", "logger", "message", "traceId")
                .containsEntry("level", "INFO").containsEntry("logger", "layout").containsEntry("message", "hello")
                .containsEntry("thread", Thread.currentThread().getName()).containsEntry("traceId", "");
        // The timestamp carries no zone, so it is parsed as a local time and then placed at UTC+8.
        // For example, a layout logging at 12:00 UTC must write 20:00:00.000.
        LocalDateTime time = LocalDateTime.parse((String) events.get(0).get("timestamp"), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"));
        // A layout writing another zone would land hours off, before or after now, and fall
        // outside this zero-to-one-minute window.
        assertThat(Duration.between(time.toInstant(ZoneOffset.ofHours(8)), Instant.now())).isBetween(Duration.ZERO, Duration.ofMinutes(1));
        assertThat(events.get(1)).containsEntry("level", "ERROR").containsEntry("message", "failed");
        assertThat((String) events.get(1).get("exception")).startsWith("java.lang.IllegalStateException: failure");
    }

    @Test
    void logbackLayoutWritesJsonWithTraceIdUnlessTurnedOff() throws Exception {
        ch.qos.logback.classic.LoggerContext context = new ch.qos.logback.classic.LoggerContext();
        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(context);
        configurator.doConfigure(getClass().getResource("/layout-logback.xml"));
        context.getLogger("layout").info("hello");
        context.getLogger("layout").error("failed", FAILURE);
        // Stopping the context closes its appenders, which flushes the files before they are read.
        context.stop();

        List<Map<String, Object>> events = events("target/logback-layout.log");
        assertThat(events).hasSize(2);
        assertThat(events.get(0)).containsEntry("message", "hello").containsEntry("traceId", "");
        assertThat((String) events.get(1).get("exception")).startsWith("java.lang.IllegalStateException: failure");
        // The second logback file is written with the trace id turned off: the same two events,
        // with no traceId key at all.
        assertThat(events("target/logback-layout-without-trace-id.log")).hasSize(2)
                .allSatisfy(event -> assertThat(event).containsKey("message").doesNotContainKey("traceId"));
    }

    @Test
    void log4j2LayoutWritesEachEventWholeFromManyThreads() throws Exception {
        LoggerContext context = new LoggerContext("layout");
        context.start(new XmlConfiguration(context, ConfigurationSource.fromResource("layout-log4j2.xml", getClass().getClassLoader())));
        org.apache.logging.log4j.Logger logger = context.getLogger("layout");
        logger.info("hello");
        logger.error("failed", FAILURE);
        List<Thread> threads = new ArrayList<>();
        for (int t = 0; t < 8; t++) {
            threads.add(new Thread(() -> {
                for (int i = 0; i < 5000; i++) {
                    // Every thousandth event, five per thread, carries the exception, so
                    // multi-line stack traces mix with short lines.
                    if (i % 1000 == 0) {
                        logger.error(Thread.currentThread().getName(), FAILURE);
                    } else {
                        // The thread name is logged as the message, so each line can be checked
                        // for the thread field of the thread that wrote it.
                        logger.info(Thread.currentThread().getName());
                    }
                }
            }, "writer-" + t));
        }
        threads.forEach(Thread::start);
        for (Thread thread : threads) {
            thread.join();
        }
        context.stop();

        List<Map<String, Object>> events = events("target/log4j2-layout.log");
        assertMessageThenException(events.subList(0, 2));
        // Two opening events plus 8 threads times 5000 events gives 40,002 lines. An event split
        // over two lines, or two events on one, would change this count or break parsing.
        assertThat(events).hasSize(2 + 8 * 5000);
        assertThat(events.subList(2, events.size())).allSatisfy(event -> {
            assertThat(event).containsEntry("thread", event.get("message"));
            // exception is present exactly on the ERROR events, those at i = 0, 1000, 2000, 3000
            // and 4000 of each thread.
            assertThat(event.containsKey("exception")).isEqualTo("ERROR".equals(event.get("level")));
        });
    }

    @Test
    void log4jLayoutWritesJsonLines() throws Exception {
        // log4j 1 is configured globally, and LogManager.shutdown closes its appenders so the file
        // is complete before it is read.
        PropertyConfigurator.configure(getClass().getResource("/layout-log4j.properties"));
        org.apache.log4j.Logger.getLogger("layout").info("hello");
        org.apache.log4j.Logger.getLogger("layout").error("failed", FAILURE);
        org.apache.log4j.LogManager.shutdown();

        assertMessageThenException(events("target/log4j-layout.log"));
    }
}
