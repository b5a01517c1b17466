/*
 * Mutable bean for one check-in entry, holding a log time, a technician and an activity. logTime
 * reads 0 and both strings read null until their setters run.
 */
package com.jalvevan.fieldservice.api;

public class CheckIn {
    private long logTime;
    private String technician;
    private String activity;

    public CheckIn() {
    }

    public long getLogTime() {
        return logTime;
    }

    public void setLogTime(long logTime) {
        this.logTime = logTime;
    }

    public String getTechnician() {
        return technician;
    }

    public void setTechnician(String technician) {
        this.technician = technician;
    }

    public String getActivity() {
        return activity;
    }

    public void setActivity(String activity) {
        this.activity = activity;
    }

}
