package com.melvaza.livesite.runtime.page.contentscriptlet.helper;

/**
 * The type TestStatisticsData. Self written java bean to access data.
 */
public class TestStatisticsData {


    /**
     * The Name.
     */
    private String name;
    /**
     * The Count.
     */
    private int count;
    /**
     * The Excution duration.
     */
    private long excutionDuration;
    /**
     * The Cpu time.
     */
    private long cpuTime;
    /**
     * The Bytes allocated.
     */
    private long bytesAllocated;
    /**
     * The Wait for thread take.
     */
    private long waitSubmit2Start;
    /**
     * The Wait for thread monitor.
     */
    private long waitForThreadMonitor;
    /**
     * The Test state indexes.
     */
    private int[] testStateIndexes;

    /**
     * Gets name.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Sets name.
     *
     * @param name the name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Gets count.
     *
     * @return the count
     */
    public int getCount() {
        return count;
    }

    /**
     * Sets count.
     *
     * @param count the count
     */
    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Gets excution duration.
     *
     * @return the excution duration
     */
    public long getExcutionDuration() {
        return excutionDuration;
    }

    /**
     * Sets excution duration.
     *
     * @param excutionDuration the excution duration
     */
    public void setExcutionDuration(long excutionDuration) {
        this.excutionDuration = excutionDuration;
    }

    /**
     * Gets cpu time.
     *
     * @return the cpu time
     */
    public long getCpuTime() {
        return cpuTime;
    }

    /**
     * Sets cpu time.
     *
     * @param cpuTime the cpu time
     */
    public void setCpuTime(long cpuTime) {
        this.cpuTime = cpuTime;
    }

    /**
     * Gets bytes allocated.
     *
     * @return the bytes allocated
     */
    public long getBytesAllocated() {
        return bytesAllocated;
    }

    /**
     * Sets bytes allocated.
     *
     * @param bytesAllocated the bytes allocated
     */
    public void setBytesAllocated(long bytesAllocated) {
        this.bytesAllocated = bytesAllocated;
    }

    /**
     * Gets wait for thread take.
     *
     * @return the wait for thread take
     */
    public long getWaitSubmit2Start() {
        return this.waitSubmit2Start;
    }

    /**
     * Sets wait for thread take.
     *
     * @param waitSubmit2Start the wait for thread take
     */
    public void setWaitSubmit2Start(long waitSubmit2Start) {
        this.waitSubmit2Start = waitSubmit2Start;
    }

    /**
     * Gets wait for thread monitor.
     *
     * @return the wait for thread monitor
     */
    public long getWaitForThreadMonitor() {
        return this.waitForThreadMonitor;
    }

    /**
     * Sets wait for thread monitor.
     *
     * @param waitForThreadMonitor the wait for thread monitor
     */
    public void setWaitForThreadMonitor(long waitForThreadMonitor) {
        this.waitForThreadMonitor = waitForThreadMonitor;
    }

    /**
     * Gets test state indexes.
     *
     * @return the test state indexes
     */
    public int[] getTestStateIndexes() {
        return testStateIndexes;
    }

    /**
     * Sets test state indexes.
     *
     * @param testStateIndexes the test state indexes
     */
    public void setTestStateIndexes(int[] testStateIndexes) {
        // The reference is stored as given. getStatesString needs it to have a slot for every
        // TestState index, or it fails with ArrayIndexOutOfBoundsException.
        this.testStateIndexes = testStateIndexes;
    }

    /**
     * Instantiates a new Test statistics data.
     */
    public TestStatisticsData() {
        // Runs reset so a new instance starts with an empty name and an allocated counter array,
        // never null.
        this.reset();
    }

    /**
     * Reset.
     */
    public void reset() {
        this.name = "";
        this.count = 0;
        this.excutionDuration = 0;
        this.cpuTime = 0;
        this.bytesAllocated = 0;
        this.waitSubmit2Start = 0;
        this.waitForThreadMonitor = 0;
        // The array is sized by the number of TestState values, so every getIndex() must stay
        // below values().length. A new array is created rather than zeroed, so an array taken
        // earlier from the getter keeps its old counts.
        this.testStateIndexes = new int[TestState.values().length];
    }

    /**
     * Gets states string.
     *
     * @return the states string
     */
    public String getStatesString() {
        // The OK count always comes first, even when zero. Other states are appended only when
        // non-zero, e.g. OK at 3 and one other state at 2 gives "3/ <state> 2".
        String result = "" + this.testStateIndexes[TestState.OK.getIndex()];
        for (TestState cs : TestState.values()) {
            if (cs != TestState.OK) {
                if (this.testStateIndexes[cs.getIndex()] != 0) {
                    result = result + "/ " + cs + " "
                            + this.testStateIndexes[cs.getIndex()];
                }
            }
        }
        return result;
    }


}
