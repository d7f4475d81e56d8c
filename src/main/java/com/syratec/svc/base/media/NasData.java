/*
 * Serializable holder for one NAS row (id, datacenter id, name and mount point), filled by
 * NASMediaService and compared by all four fields.
 */
package com.syratec.svc.base.media;

import java.io.Serializable;

/**
 * Represents the NAS.
 *
 */
public class NasData implements Serializable {

    private long id;
    private long datacenterId;
    private String name;
    private String mountPoint;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getDatacenterId() {
        return datacenterId;
    }

    public void setDatacenterId(long datacenterId) {
        this.datacenterId = datacenterId;
    }

    public String getMountPoint() {
        return mountPoint;
    }

    public void setMountPoint(String mountPoint) {
        this.mountPoint = mountPoint;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    //region equals, hash, to string
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means a subclass instance is never equal
        // to a plain NasData.
        if (o == null || getClass() != o.getClass()) return false;

        NasData nasData = (NasData) o;

        if (datacenterId != nasData.datacenterId) return false;
        if (id != nasData.id) return false;
        // Null-tolerant comparison: two null mount points are equal, while null against non-null
        // is not.
        if (mountPoint != null ? !mountPoint.equals(nasData.mountPoint) : nasData.mountPoint != null) return false;
        if (name != null ? !name.equals(nasData.name) : nasData.name != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds each 64-bit id into an int by XOR of its high and low halves, then mixes fields
        // with the factor 31; it uses the same four fields as equals, so equal objects get equal
        // hashes.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (int) (datacenterId ^ (datacenterId >>> 32));
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (mountPoint != null ? mountPoint.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Mount point and name are quoted so empty or null values stay visible in logs.
        return "NasData{" +
                "id=" + id +
                ", datacenterId=" + datacenterId +
                ", name='" + name + '\'' +
                ", mountPoint='" + mountPoint + '\'' +
                '}';
    }
    //endregion
}
