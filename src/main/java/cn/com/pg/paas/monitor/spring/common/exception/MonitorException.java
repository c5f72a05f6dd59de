package cn.com.pg.paas.monitor.spring.common.exception;

/**
 * Unchecked error of the monitor: a missing setting, or a failure to connect to or send to an
 * Event Hub.
 */
public class MonitorException extends RuntimeException {

    public MonitorException(String message) {
        super(message);
    }

    public MonitorException(String message, Throwable cause) {
        super(message, cause);
    }
}
