package com.mivorio.dev516441.app480089;

/*
 * Type of the activities' pending cache request slot, which nothing assigns.
 */
public class PendingTask {
}
