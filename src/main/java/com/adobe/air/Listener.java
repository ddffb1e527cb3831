package com.adobe.air;

/**
 * Receives the progress of a packaging job.
 */
public interface Listener
{
    /**
     * @param done how much is done, out of total
     * @param total the amount that means finished
     */
    void progress(int done, int total);
}
