package com.ralvenex.pdmgui.model.sites;

/**
 * A site as the server lists it (SiteListResponse.Site): id, description and call number prefix.
 */
public class Site {
    /**
     * A plain data holder; each field stays null until its setter runs.
     */
    private String siteId;
    private String description;
    private String prefix;

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }
}
