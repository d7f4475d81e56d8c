package com.syratec.svc.base.media;

/**
 * One custom resource row: the domain it belongs to, its name, its file name on the NAS and its
 * resource type id.
 */
public class MediaResourceData {
    private long domainId;
    private String name;
    private String filename;
    private int type;

    public long getDomainId() {
        return domainId;
    }

    public void setDomainId(long domainId) {
        this.domainId = domainId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "MediaResourceData{domainId=" + domainId + ", name='" + name + "', filename='" + filename + "', type=" + type + "}";
    }
}
