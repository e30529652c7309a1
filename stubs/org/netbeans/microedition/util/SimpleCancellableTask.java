/*
 * Stand-in for the NetBeans MIDP components' SimpleCancellableTask, which no
 * registry serves: written from its callers alone. It runs its Executable and
 * keeps whether that failed (threw).
 */
package org.netbeans.microedition.util;

public class SimpleCancellableTask implements Runnable {

    private Executable executable;
    private boolean failed;

    public void setExecutable(Executable executable) {
        this.executable = executable;
    }

    public void run() {
        failed = false;
        try {
            executable.execute();
        } catch (Exception e) {
            failed = true;
        }
    }

    public boolean hasFailed() {
        return failed;
    }
}
