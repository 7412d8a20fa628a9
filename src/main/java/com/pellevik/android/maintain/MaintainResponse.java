package com.pellevik.android.maintain;

/**
 * The platform maintenance file: {"pollingInterval": n, "maintenance": {"on": "0"|"1"}}. "1" means
 * the service is down for maintenance.
 */
public class MaintainResponse {
    private long pollingInterval;
    private Maintenance maintenance;

    public long getPollingInterval() {
        return pollingInterval;
    }

    public Maintenance getMaintenance() {
        return maintenance;
    }

    /**
     * The maintenance switch.
     */
    public static class Maintenance {
        private String on;

        public String getOn() {
            return on;
        }
    }
}
