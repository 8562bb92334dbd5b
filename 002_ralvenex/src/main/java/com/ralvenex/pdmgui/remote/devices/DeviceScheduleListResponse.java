/*
 * Turns a schedule list reply into a list of Job records, one per job element, and holds raw text
 * only. parseXml fills the list and getJobsList hands it out, so parseXml must run first. The
 * subscription subclass reuses the same parsing.
 */
package com.ralvenex.pdmgui.remote.devices;

import com.ralvenex.pdmgui.remote.filehandling.FileListResponse;
import com.ralvenex.util.DomUtils;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Response to a schedule list request.
 */
public class DeviceScheduleListResponse extends FileListResponse {
    /**
     * One scheduled job as plain strings; any field whose element is absent stays null.
     */
    public class Job {
        public String deviceId;
        public String eventType;
        public String stateType;
        public String scheduledTime;
    }

    private ArrayList<Job> jobs;

    public DeviceScheduleListResponse(Element body) {
        super(body);
    }

    @Override
    public void parseXml(Element data) {
        // A new list on every call, so a second parse replaces the jobs rather than adding to
        // them.
        jobs = new ArrayList<Job>();
        // Jobs are read only if a jobs element exists; getElementsByTagName searches all
        // descendants, so job elements anywhere below data are collected, not only direct children
        // of jobs.
        if (data.getElementsByTagName("jobs").getLength() > 0) {
            NodeList jobNodes = data.getElementsByTagName("job");
            for (int i = 0; i < jobNodes.getLength(); i++) {
                NodeList fieldNodes = jobNodes.item(i).getChildNodes();
                Job job = new Job();
                // Child names match case-insensitively; other children, such as whitespace text
                // nodes, are skipped, and a repeated field keeps its last value.
                for (int f = 0; f < fieldNodes.getLength(); f++) {
                    if (fieldNodes.item(f).getNodeName().equalsIgnoreCase("deviceid")) {
                        job.deviceId = DomUtils.getNodeValue(fieldNodes.item(f));
                    } else if (fieldNodes.item(f).getNodeName().equalsIgnoreCase("event")) {
                        job.eventType = DomUtils.getNodeValue(fieldNodes.item(f));
                    } else if (fieldNodes.item(f).getNodeName().equalsIgnoreCase("state")) {
                        job.stateType = DomUtils.getNodeValue(fieldNodes.item(f));
                    } else if (fieldNodes.item(f).getNodeName().equalsIgnoreCase("time")) {
                        job.scheduledTime = DomUtils.getNodeValue(fieldNodes.item(f));
                    }
                }
                jobs.add(job);
            }
        }
    }

    /**
     * Returns the live list, which is null until parseXml has run.
     */
    public ArrayList<Job> getJobsList() {
        return jobs;
    }
}
