/*
 * Answers GET on /readiness and /liveness with status 200, choosing the body from the request's
 * Content-Type header: exactly "text/plain" gets a Prometheus gauge, anything else or no header
 * gets JSON {"status":"UP"}.
 */
package cn.com.pg.paas.monitor.spring.api.health;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;

@Slf4j
@WebServlet(name = "PaaMonitorHealthServlet", urlPatterns = { "/readiness", "/liveness" })
public class HealthServlet extends HttpServlet {

    // Gson instances are thread-safe, so one per servlet serves concurrent requests.
    final Gson gson = new GsonBuilder().create();

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        log.debug("request paas monitor health servlet");
        resp.setCharacterEncoding("UTF-8");
        resp.setStatus(HttpStatus.OK.value());
        String contentType = req.getHeader("Content-Type");
        try (PrintWriter writer = resp.getWriter()) {
            // The match is exact, so "text/plain; charset=utf-8" still gets the JSON body.
            if (io.micrometer.core.instrument.util.StringUtils.isBlank(contentType) || !MediaType.TEXT_PLAIN_VALUE.equals(contentType)) {
                resp.setContentType("application/json;charset=UTF-8");

                Map<String, Object> result = new HashMap<>(1);
                result.put("status","UP");
                writer.write(gson.toJson(result));
                writer.flush();
            } else {
                // prometheus metrics
                resp.setContentType(MediaType.TEXT_PLAIN_VALUE);
                writer.println("# HELP total_health_status app's total health status.");
                writer.println("# TYPE total_health_status gauge");
                // The gauge value is a fixed 0.0; no check runs before it is written.
                writer.println("total_health_status 0.0");
                writer.flush();
            }
        }
    }
}
