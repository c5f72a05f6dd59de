/*
 * Times each HTTP request passing through the servlet chain and, once the chain returns or throws,
 * builds an ApiMetricDTO and hands it to ApiSendService. The DTO carries the URI, method, status,
 * query string, headers, timing, host details and trace id. initFilterBean looks up the service
 * and properties from the web application context once. It also fills a ServerInfo from the
 * environment and the local address. If either bean is missing, the filter flags itself off, and
 * shouldNotFilter then lets every request pass untouched.
 */
package cn.com.pg.paas.monitor.spring.api.filter;

import cn.com.pg.paas.monitor.spring.common.properties.MonitorProperties;
import cn.com.pg.paas.monitor.spring.eventhub.api.ApiSendService;
import cn.com.pg.paas.monitor.spring.model.ApiMetricDTO;
import cn.com.pg.paas.monitor.spring.model.ServerInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.time.Instant;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.skywalking.apm.toolkit.trace.TraceContext;
import org.springframework.core.Ordered;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.filter.OncePerRequestFilter;

@Slf4j
@WebFilter(filterName = "PaaSMonitorApiRequestFilter", urlPatterns = {"/*"}, asyncSupported = true)
public class ApiRequestFilter extends OncePerRequestFilter implements Ordered {

    public static final String USER_AGENT = "user-agent";
    public static final String X_FORWARDED_FOR = "x-forwarded-for";
    private ApiSendService apiSendService;
    private ServerInfo serverInfo;
    private MonitorProperties monitorProperties;
    // Set to true only when the monitor beans are missing, in which case apiSendService,
    // monitorProperties and serverInfo stay null.
    private boolean shouldNotFilter = false;

    public ApiRequestFilter() {
        log.info("init paas monitor api request filter");
    }

    @Override
    protected void initFilterBean() throws ServletException {
        WebApplicationContext webApplicationContext = WebApplicationContextUtils.getWebApplicationContext(getServletContext());
        // These names match MonitorConfiguration's bean method names, and paaMonitorApiSendService
        // exists only when API monitoring is enabled, so a disabled API flag lands in the else
        // branch.
        if (webApplicationContext.containsBean("paaMonitorApiSendService") &&
                webApplicationContext.containsBean("paasMonitorProperties")) {
            // Lookup is by type, so a second bean of either type in the context would make Spring
            // throw here.
            apiSendService = webApplicationContext.getBean(ApiSendService.class);
            monitorProperties = webApplicationContext.getBean(MonitorProperties.class);
            initServerInfo();
        } else {
            log.error("can not autowire paas monitor bean, paas monitor is disabled");
            shouldNotFilter = true;
        }
    }

    // @SneakyThrows lets the checked UnknownHostException from getLocalHost escape initFilterBean
    // without being declared.
    @SneakyThrows
    private void initServerInfo() {
        serverInfo = new ServerInfo();
        // Each property falls back to "UNKOWN" when it is not set in the environment.
        serverInfo.setPodName(super.getEnvironment().getProperty("HOSTNAME", "UNKOWN"));
        serverInfo.setPlatform(super.getEnvironment().getProperty("platform", "UNKOWN"));
        serverInfo.setIpAddress(InetAddress.getLocalHost().getHostAddress());
    }

    @Override
    protected void doFilterInternal(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, FilterChain filterChain)
            throws ServletException, IOException {
        log.info("ApiRequestFilter :[{}] {}", httpServletRequest.getMethod(), httpServletRequest.getRequestURL().toString());
        // Epoch milliseconds, kept as the metric's callTime as well as the base for responseTime.
        long startTime = Instant.now().toEpochMilli();
        try {
            filterChain.doFilter(httpServletRequest, httpServletResponse);
        } finally {
            // Running in finally records the metric even when the chain throws, using whatever
            // status the response holds at that point.
            collectRequestInfo(startTime, httpServletRequest, httpServletResponse);
        }
    }

    private void collectRequestInfo(long startTime, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        long endTime = Instant.now().toEpochMilli();
        // For example, start 1000 and end 1250 give 250 ms, covering everything later in the chain
        // plus the handler.
        long responseTime = endTime - startTime;
        ApiMetricDTO apiMetricDTO = new ApiMetricDTO();
        apiMetricDTO.setApiName(httpServletRequest.getRequestURI());
        // Combines upper-cased method and URI, e.g. "GET /orders".
        apiMetricDTO.setApiNameWithMethod(httpServletRequest.getMethod().toUpperCase() + " " + httpServletRequest.getRequestURI());
        apiMetricDTO.setAppName(monitorProperties.getApplicationName());
        apiMetricDTO.setCallTime(startTime);
        apiMetricDTO.setResponseTime(responseTime);
        apiMetricDTO.setHost(serverInfo.getIpAddress());
        apiMetricDTO.setPodName(serverInfo.getPodName());
        apiMetricDTO.setPlatform(serverInfo.getPlatform());
        apiMetricDTO.setHttpMethod(httpServletRequest.getMethod().toUpperCase());
        apiMetricDTO.setHttpStatusCode(httpServletResponse.getStatus());
        // The servlet API returns null here when there is no query string, and getHeader returns
        // null for absent headers, so those fields may be null.
        apiMetricDTO.setQueryString(httpServletRequest.getQueryString());
        apiMetricDTO.setUserAgent(httpServletRequest.getHeader(USER_AGENT));
        apiMetricDTO.setXff(httpServletRequest.getHeader(X_FORWARDED_FOR));
        apiMetricDTO.setTraceId(TraceContext.traceId());
        log.debug("apiMetric:{}", apiMetricDTO);
        // Called from doFilterInternal's finally block, so an exception raised here takes the
        // place of any exception thrown by the chain.
        apiSendService.sendApi(apiMetricDTO);
    }

    @Override
    public int getOrder() {
        return Ordered.LOWEST_PRECEDENCE;
    }

    @Override
    protected boolean shouldNotFilter(HttpServletRequest request) throws ServletException {
        // Checked per request; short-circuiting on the flag keeps the null monitorProperties from
        // being dereferenced.
        return shouldNotFilter || !monitorProperties.getApi().isEnabled();
    }
}
