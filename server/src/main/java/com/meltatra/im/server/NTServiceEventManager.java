package com.meltatra.im.server;

public class NTServiceEventManager {

    int SERVICE_CONTROL_STOP = 1;

    int SERVICE_CONTROL_PAUSE = 2;

    int SERVICE_CONTROL_CONTINUE = 3;

    NMS nms;

    public NTServiceEventManager(NMS nms) {
        this.nms = nms;
    }

    /**
     * Each call makes a new instance bound to the current NMS.
     */
    public static NTServiceEventManager getInstance() {
        return new NTServiceEventManager(NMS.get());
    }

    /**
     * called when initializing the SCM
     */
    public int doWaitForExitStatus() {

        // Returns -1 without an NMS. Otherwise it polls once a second until the server stops, then
        // returns 1.
        if (nms == null) {
            return -1;
        }

        while (nms.isRunning()) {
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
            }
        }
        return 1;
    }

    /**
     * called by the SCM to pause, stop, continue, etc the process
     *
     * @param i
     *            SCM control code
     */
    public void dispatchSCMEvent(int i) {
        // Only the stop code has an effect. Pause and continue are ignored.
        if (i == SERVICE_CONTROL_STOP && nms != null) {
            nms.stop();
        }
    }

}
