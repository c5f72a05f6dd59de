/*
 * Holds one API call's metrics for Gson serialization, where @SerializedName gives the snake_case
 * JSON keys and Lombok @Data generates the accessors. monitorType defaults to paas-monitor-spring.
 */
package cn.com.pg.paas.monitor.spring.model;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

@Data
public class ApiMetricDTO {

    @SerializedName("monitor_type")
    private String monitorType = "paas-monitor-spring";

    @SerializedName("app_name")
    private String appName;

    @SerializedName("pod_name")
    private String podName;

    private String platform;

    @SerializedName("api_name")
    private String apiName;


    @SerializedName("http_method")
    private String httpMethod;

    /**
     * Integer, so an unset status stays null, while the long time fields default to 0.
     */
    @SerializedName("http_status_code")
    private Integer httpStatusCode;
    @SerializedName("query_string")
    private String queryString;
    @SerializedName("api_name_with_method")
    private String apiNameWithMethod;
    @SerializedName("call_time")
    private long callTime;
    @SerializedName("response_time")
    private long responseTime;

    private String host;
    @SerializedName("user_agent")
    private String userAgent;

    /**
     * The JSON key x_forwarded_for differs from the field name xff.
     */
    @SerializedName("x_forwarded_for")
    private String xff;

    @SerializedName("trace_id")
    private String traceId;

}
