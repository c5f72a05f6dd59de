/*
 * Turns each log4j2 event into a single-line JSON object with timestamp, level, thread, logger,
 * message, an optional stack trace and the current SkyWalking trace id, followed by a newline.
 * Log4j2 builds the layout through the plugin factory from the layout's XML attributes, and the
 * constructor sets the system property logging.layout to JsonLayout. One map is reused for every
 * event and cleared at the start of each call.
 */
package cn.com.pg.paas.monitor.spring.logging.log4j2;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.Charset;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.layout.AbstractStringLayout;
import org.apache.logging.log4j.core.time.Instant;
import org.apache.skywalking.apm.toolkit.trace.TraceContext;

/**
 * @describe: customize your own Json Layout. Feel free to edit it:)
 * To use this custom TraceIdJSON Layout, register its package in your log4j2.xml
 * and use it as the layout of an appender:
 * 
 *  <Configuration packages="cn.com.pg.paas.monitor.spring.logging.log4j2">
 *    <Appenders>
 *      <Console name="console">
 *        <TraceIdJsonLayout/>
 *      </Console>
 *    </Appenders>
 *  </Configuration>
 * 
 */
@Plugin(name = "TraceIdJsonLayout", category = "Core", elementType = "layout", printObject = true)
public class TraceIdJsonLayout extends AbstractStringLayout {

	public static final String SYSTEM_ENV_PROP_KEY = "logging.layout";
	public static final String SYSTEM_ENV_PROP_VALUE = "JsonLayout";
	/**
	 * Timestamps use the fixed GMT+8 zone whatever the host zone is, so epoch millis 0 becomes
	 * "1970-01-01 08:00:00.000".
	 */
	public static final DateTimeFormatter DATETIME_TIME_ZONE_FORMAT_WITH_MILLIS = DateTimeFormatter
			.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneId.of("GMT+8"));

	private final Gson gson;

	/**
	 * LinkedHashMap keeps insertion order, so the JSON keys come out in the order addEventData is
	 * called.
	 */
	private LinkedHashMap<String, Object> logEventMap;

	protected TraceIdJsonLayout(boolean locationInfo, boolean properties, boolean complete, Charset charset) {
		super(charset);

		this.gson = new GsonBuilder().create();
		this.logEventMap = new LinkedHashMap<>();
		System.setProperty(SYSTEM_ENV_PROP_KEY, SYSTEM_ENV_PROP_VALUE);
	}
	
    @PluginFactory
	public static TraceIdJsonLayout createLayout(
			@PluginAttribute(value = "locationInfo") boolean locationInfo,
			@PluginAttribute(value = "properties") boolean properties,
			@PluginAttribute(value = "complete") boolean complete,
			@PluginAttribute(value = "charset", defaultString = "UTF-8") Charset charset) {
		return new TraceIdJsonLayout(locationInfo, properties, complete, charset) ;
	}

	/**
	 * Synchronized: log4j2 calls a layout from many threads at once, and they share the map.
	 */
	@Override
	public synchronized String toSerializable(LogEvent event) {

		logEventMap.clear();
		// Only millisecond precision is kept, because the timestamp is rebuilt from epoch millis
		// and any finer part of the Instant is dropped.
		Instant instant = event.getInstant();

		addEventData("timestamp", DATETIME_TIME_ZONE_FORMAT_WITH_MILLIS
				.format(java.time.Instant.ofEpochMilli(instant.getEpochMillisecond())));
		addEventData("level", event.getLevel().toString());
		addEventData("thread", event.getThreadName());
		addEventData("logger", event.getLoggerName());
		addEventData("message", event.getMessage().getFormattedMessage());

		if (event.getThrown() != null) {
			addEventData("exception", ExceptionUtils.getStackTrace(event.getThrown()));
		}

		// add traceId
		String traceId = TraceContext.traceId();
		addEventData("traceId", traceId);
		// Gson escapes newlines inside the message and stack trace, so each event stays on one
		// output line.
		return gson.toJson(this.logEventMap) + "\n";

	}

	private void addEventData(String keyname, Object keyval) {
		// Null values are skipped, so missing fields are left out of the JSON instead of being
		// written as null.
		if (null != keyval) {
			logEventMap.put(keyname, keyval);
		}
	}

}
