/*
 * Exit listener attached to each capture task. On exit it quits image selection, shuts down the
 * owner's pool, waits up to one second for the running tasks to end, and then requests garbage
 * collection.
 */
package com.belvaria.iris.capture;

import java.util.concurrent.TimeUnit;

/*package*/ final class ExecutorShutdownListener implements AlgoListeners.OnExitListener
{
    /**
     * 所属的采图控制器
     */
    private CaptureController owner;

    /*package*/ ExecutorShutdownListener(CaptureController owner)
    {
        this.owner = owner;
    }

    /**
     * 采图任务退出回调函数
     */
    @Override
    public final synchronized void onExit(boolean reason)
    {
        if(owner.captureTask != null)
            owner.captureTask.quitSelectedImage();

        //停止线程池
        try
        {
            owner.executor.shutdown();
            owner.executor.awaitTermination(1, TimeUnit.SECONDS);
        }
        catch (InterruptedException ex)
        {
            ex.printStackTrace();
            // This restores the interrupt flag that the exception cleared.
            Thread.currentThread().interrupt();
        }

        System.gc();
    }
}
