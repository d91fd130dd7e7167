// Stand-in for the data-request library, written for the callers in this module.
package com.chemaxon.ijc.commons.datarequest.api;

/** Timings (milliseconds, -1 until set) and row count of one step of a request. */
public final class Statistic {

    private volatile long submitTime = -1;
    private volatile long startRetriveTime = -1;
    private volatile long endRetrieveTime = -1;
    private volatile long startAccessTime = -1;
    private volatile long endAccessTime = -1;
    private volatile int rowsNumber;

    public long getSubmitTime() {
        return submitTime;
    }

    public void setSubmitTime(long submitTime) {
        this.submitTime = submitTime;
    }

    public long getStartRetriveTime() {
        return startRetriveTime;
    }

    public void setStartRetriveTime(long startRetriveTime) {
        this.startRetriveTime = startRetriveTime;
    }

    public long getEndRetrieveTime() {
        return endRetrieveTime;
    }

    public void setEndRetrieveTime(long endRetrieveTime) {
        this.endRetrieveTime = endRetrieveTime;
    }

    public long getStartAccessTime() {
        return startAccessTime;
    }

    public void setStartAccessTime(long startAccessTime) {
        this.startAccessTime = startAccessTime;
    }

    public long getEndAccessTime() {
        return endAccessTime;
    }

    public void setEndAccessTime(long endAccessTime) {
        this.endAccessTime = endAccessTime;
    }

    public int getRowsNumber() {
        return rowsNumber;
    }

    public void setRowsNumber(int rowsNumber) {
        this.rowsNumber = rowsNumber;
    }
}
