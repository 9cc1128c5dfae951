/*
 * Hands the newest item from a producer to a consumer through one slot guarded by the object's
 * monitor. put replaces any unconsumed item. take waits at most once, for one second, and empties
 * the slot. quit wakes waiters and stops later takes from waiting.
 */
package com.belvaria.ia.capture;

public class SingleSlotQueue<T> {
    
    /** The item being passed. */
    private T item = null;
    private boolean quit = false;

    private final boolean isEmpty() {
        if(item == null)
            return true;
        else
            return false;
    }    
    
    public int size() {
        if(item == null) {
            return 0;
        } else
            return 1;
    }
    
    /**
     * Notifies only when the slot was empty, because take waits only on an empty slot.
     */
    public synchronized void put(T i) {
        boolean toNotify = isEmpty();
        if (!toNotify) {
            System.out.println("** Discard " + item);
        }
        item = i;
        if (toNotify) {
            this.notifyAll();
        }
    }

    public synchronized T clear() {
        T ret = item;
        item = null;
        return ret;
    }
    
    public synchronized T quit() {
        T ret = item;
        item = null;
        quit = true;
        notifyAll();
        return ret;
    }
    
    /**
     * Returns null on timeout, after an interrupt (which also drops a pending item), or after quit
     * with the slot empty. There is a single wait without a loop, so any wakeup returns whatever
     * the slot holds.
     */
    public synchronized T take() {
        if (isEmpty() && !quit) {
            try {
                this.wait(1000);
            } catch (InterruptedException e) {
                item = null;// discard the item
                // If I catch the exception, I should reset the interrupted flag
                Thread.currentThread().interrupt();
            }            
        }

        // return item
        T ret = item;
        item = null;// discard the item
        return ret;
    }
}
