/*
 * Plain data holder for one project row, with a getter and a setter for each column and nothing
 * validated. The only derived value is a folder-safe form of the name, which the export uses as
 * the name of its temporary folder.
 */
package com.melvevik.cell.mobile;

/**
 * One row of the "project" table; dates are in seconds since the epoch.
 */
public class Project {
    private long id;
    private String name;
    private boolean tc;
    private String description;
    private long createDate;
    private long updateDate;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean getTC() {
        return tc;
    }

    public void setTC(boolean tc) {
        this.tc = tc;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public long getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(long updateDate) {
        this.updateDate = updateDate;
    }

    /**
     * The name made safe as a folder name: anything but letters, digits, '-' and '_' becomes '_'.
     */
    public String getCanonicalName() {
        // Each disallowed character maps to one underscore, so "Site A" becomes "Site_A" and
        // "a/b.c" becomes "a_b_c"; letters outside A to Z, accented ones included, also become
        // "_".
        return name.replaceAll("[^A-Za-z0-9_-]", "_");
    }
}
