package com.meltatra.im.server;

/**
 * current counts for one period and is cleared by reset; accumulated only grows and is never
 * reset.
 */
class Counter {
    String name;
    int current= 0; // counter value for a period of time
    int accumulated= 0;

    public Counter(String name) {
	this.name= name;
    }

    /** Reset the counter to zero **/
    public void reset() {
	current= 0;
    }

    /** Increment the counter **/
    public void increment() {
	current++;
	accumulated++;
    }

    /** Increment the counter **/
    public void increment(int val) {
	current+= val;
	accumulated+= val;
    }

    /** Decrement the counter **/
    public void decrement() {
	// Decrement lowers only the period value, so accumulated counts increments alone.
	current--;
    }

    public int getCurrent() {
	return current;
    }

    public int getAccumulated() {
	return accumulated;
    }
}
