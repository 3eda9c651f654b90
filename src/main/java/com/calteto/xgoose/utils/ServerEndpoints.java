/*
 * Turns a configured API base address into a list of usable base URLs, holding at most one entry.
 */
package com.calteto.xgoose.utils;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public final class ServerEndpoints {
    private static final String PRIMARY_HOST = "api.example";

    private ServerEndpoints() {
    }

    /**
     * Returns an empty list for null, blank or malformed input, and for any URL that is not http
     * or https or whose host does not match PRIMARY_HOST ignoring case. The result is rebuilt as
     * https from the constant host and the path, so any port and query are dropped.
     */
    public static List<String> apiBases(String configuredBase) {
        List<String> result = new ArrayList<>();
        if (configuredBase != null && !configuredBase.trim().isEmpty()) {
            try {
                URL url = new URL(configuredBase.trim());
                if (("http".equalsIgnoreCase(url.getProtocol()) || "https".equalsIgnoreCase(url.getProtocol()))
                        && PRIMARY_HOST.equalsIgnoreCase(url.getHost())) {
                    String path = url.getPath();
                    if (path == null || path.trim().isEmpty() || "/".equals(path)) {
                        path = "/android";
                    }
                    String normalizedPath = path.replaceAll("/+$", "");
                    result.add("https://" + PRIMARY_HOST + normalizedPath);
                }
            } catch (Exception ignored) {
            }
        }
        return result;
    }
}
