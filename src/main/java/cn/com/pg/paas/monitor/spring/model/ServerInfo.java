package cn.com.pg.paas.monitor.spring.model;

import lombok.Data;

/**
 * Facts about the host that every api metric carries.
 */
@Data
public class ServerInfo {

    private String podName;

    private String platform;

    private String ipAddress;
}
