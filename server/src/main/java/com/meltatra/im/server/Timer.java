/*
 * Daemon thread calling IMPSArchive.submitRD every SUBMIT_TIMER milliseconds until an exception
 * ends it.
 */
package com.meltatra.im.server;

class Timer extends Thread
{       
    Timer()
    {
        setDaemon(true);
    }
    
    public void run()
    {
        try {
            while (true) {
                sleep(IMPSArchive.SUBMIT_TIMER);
                IMPSArchive.submitRD();
            }
        } catch (Exception e) {
            Log.out.printStackTrace( e );
        }
    }
}
