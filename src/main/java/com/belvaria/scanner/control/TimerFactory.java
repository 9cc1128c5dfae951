/*
 * Rate-limits three kinds of events, register, verify and scan, each through its own lazily
 * created singleton, so throttling one kind does not affect the others. The factory methods only
 * return those shared instances. Each filter call compares the clock with the last accepted time
 * and reports whether the event should be dropped, recording the time only when it lets one
 * through.
 */
package com.belvaria.scanner.control;

public class TimerFactory {
    
    public static RegisterTimer createRegisterTimer() {
        return RegisterTimer.getInstance();
    }
    public static VerifyTimer createVerifyTimer() {
        return VerifyTimer.getInstance();
    }
    
    public static ScanTimer createScanTimer() {
        return ScanTimer.getInstance();
    }
    
    public static class RegisterTimer {
        private static RegisterTimer instance;
        public final long INTERVAL = 1000; // milliseconds
        private long lastTime = 0;
        private RegisterTimer() { }
        
        /**
         * Synchronized so concurrent first calls create a single instance.
         */
        public static synchronized RegisterTimer getInstance() {
            if (instance == null) {
                instance = new RegisterTimer();
            }
            return instance;
        }
        
        public boolean filter() {
            long now = System.currentTimeMillis();
            // Strictly more than INTERVAL is needed: after a pass at t=0, a call at t=1000 returns
            // true and is dropped, while one at t=1001 returns false and becomes the new
            // reference. Because lastTime starts at 0, the first call passes.
            if (now - lastTime > INTERVAL) {
                lastTime = now;
                return false; 
            }
            return true; 
        }
    }
    
    /**
     * Same rule and interval as RegisterTimer, with separate state.
     */
    public static class VerifyTimer {
        private static VerifyTimer instance;
        public final long INTERVAL = 1000; // milliseconds
        private long lastTime = 0;
        private VerifyTimer() { }
        
        public static synchronized VerifyTimer getInstance() {
            if (instance == null) {
                instance = new VerifyTimer();
            }
            return instance;
        }
        
        public boolean filter() {
            long now = System.currentTimeMillis();
            if (now - lastTime > INTERVAL) {
                lastTime = now;
                return false; 
            }
            return true; 
        }
    }
    
    /**
     * Same rule and interval again, with its own lastTime.
     */
    public static class ScanTimer {
        private static ScanTimer instance;
        public final long INTERVAL = 1000; // milliseconds
        private long lastTime = 0;
        private ScanTimer() { }
        
        public static synchronized ScanTimer getInstance() {
            if (instance == null) {
                instance = new ScanTimer();
            }
            return instance;
        }
        
        public boolean filter() {
            long now = System.currentTimeMillis();
            if (now - lastTime > INTERVAL) {
                lastTime = now;
                return false; 
            }
            return true; 
        }
    }
}
