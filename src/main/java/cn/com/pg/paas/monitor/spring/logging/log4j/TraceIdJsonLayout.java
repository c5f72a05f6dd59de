package cn.com.pg.paas.monitor.spring.logging.log4j;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.LinkedHashMap;
import java.util.TimeZone;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.skywalking.apm.toolkit.trace.TraceContext;

/**
 * @describe: customize your own Json Layout. Feel free to edit it:)
 * To use this custom TraceIdJSON Layout, your log4j.xml should setting like this:
 *
 *  <appender name="console" class="org.apache.log4j.ConsoleAppender">
 *    <layout class="TraceIdJsonLayout">
 *     <param name="locationInfo" value="true" />
 *    </layout>
 *  </appender>
 *
 *  Note: this is for Log4j, for Log4j2, please check the human friendly document for help
 */
public class TraceIdJsonLayout extends Layout {

    public static final String SYSTEM_ENV_PROP_KEY = "logging.layout";
    public static final String SYSTEM_ENV_PROP_VALUE = "JsonLayout";
    /**
     * Timestamps are always rendered in GMT+8 with milliseconds, whatever the host zone. For
     * example, 23:30:00.250 UTC prints as 07:30:00.250 on the next day.
     */
    public static final FastDateFormat DATETIME_TIME_ZONE_FORMAT_WITH_MILLIS = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS", TimeZone.getTimeZone("GMT+8"));
    private final Gson gson;
    /**
     * One map is reused for every event. format clears it first, so no key carries over from a
     * previous event.
     */
    private LinkedHashMap<String, Object> logEventMap;


    public TraceIdJsonLayout() {
        this.gson = new GsonBuilder().create();
        this.logEventMap = new LinkedHashMap<>();
        // Sets logging.layout=JsonLayout as a JVM-wide system property each time an instance is
        // created.
        System.setProperty(SYSTEM_ENV_PROP_KEY, SYSTEM_ENV_PROP_VALUE);
    }


    /**
     * format LoggingEvent add traceId
     */
    @Override
    public String format(LoggingEvent event) {
        logEventMap.clear();
        addEventData("timestamp", dateFormat(event.getTimeStamp()));
        addEventData("level", event.getLevel().toString());
        addEventData("thread", event.getThreadName());
        addEventData("logger", event.getLoggerName());
        addEventData("message", event.getRenderedMessage());

        // Throwable information can exist with a null throwable, so both levels are checked.
        if (event.getThrowableInformation() != null) {
            Throwable throwable = event.getThrowableInformation().getThrowable();
            if (throwable != null) {
                addEventData("exception", ExceptionUtils.getStackTrace(throwable));
            }
        }

        //add traceId
        String traceId = TraceContext.traceId();
        addEventData("traceId", traceId);
        // The trailing newline keeps one JSON object per line.
        return gson.toJson(this.logEventMap) + "\n";

    }

    /**
     * Null values are skipped, so a missing field such as an absent traceId leaves out its key.
     */
    private void addEventData(String keyname, Object keyval) {
        if (null != keyval) {
            logEventMap.put(keyname, keyval);
        }
    }

    /**
     * Returning false tells log4j that this layout writes the stack trace itself, inside the JSON.
     */
    @Override
    public boolean ignoresThrowable() {
        return false;
    }

    @Override
    public void activateOptions() {

    }

    public static String dateFormat(long timestamp) {
        return DATETIME_TIME_ZONE_FORMAT_WITH_MILLIS.format(timestamp);
    }

}
