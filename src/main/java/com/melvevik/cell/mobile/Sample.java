/*
 * Plain data holder for one sample row, tied to its project by projectId. The point number a user
 * sees and steps through is kept apart from the row id. No field is validated, so any number,
 * potential, temperature or comment is kept as given.
 */
package com.melvevik.cell.mobile;

/**
 * One row of the "sample" table: a numbered reading of a project; the date is in seconds.
 */
public class Sample {
    private long id;
    private long projectId;
    /**
     * Set by the caller and unique per project only by convention; the tests look samples up by
     * project id and this number.
     */
    private int number;
    private float potential;
    private float temp;
    private String comment;
    private long sampleDate;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getProjectId() {
        return projectId;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public float getPotential() {
        return potential;
    }

    public void setPotential(float potential) {
        this.potential = potential;
    }

    public float getTemp() {
        return temp;
    }

    public void setTemp(float temp) {
        this.temp = temp;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public long getSampleDate() {
        return sampleDate;
    }

    public void setSampleDate(long sampleDate) {
        this.sampleDate = sampleDate;
    }
}
