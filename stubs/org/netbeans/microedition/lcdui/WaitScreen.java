/*
 * Stand-in for the NetBeans MIDP components' WaitScreen, which no registry
 * serves: written from its callers alone. A Canvas that shows its text and
 * image; each time it is shown it runs its task on a thread of its own, and
 * when the task ends while it is still the screen shown, it tells its
 * CommandListener SUCCESS_COMMAND, or FAILURE_COMMAND where the task failed.
 */
package org.netbeans.microedition.lcdui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.netbeans.microedition.util.SimpleCancellableTask;

public class WaitScreen extends Canvas {

    public static final Command SUCCESS_COMMAND = new Command("Success", Command.OK, 0);
    public static final Command FAILURE_COMMAND = new Command("Failure", Command.OK, 0);

    private final Display display;
    private String text;
    private Image image;
    private SimpleCancellableTask task;
    private CommandListener listener;

    public WaitScreen(Display display) {
        this.display = display;
    }

    public void setText(String text) {
        this.text = text;
        repaint();
    }

    public void setImage(Image image) {
        this.image = image;
        repaint();
    }

    public void setTask(SimpleCancellableTask task) {
        this.task = task;
    }

    public void setCommandListener(CommandListener listener) {
        super.setCommandListener(listener);
        this.listener = listener;
    }

    protected void showNotify() {
        new Thread() {
            public void run() {
                task.run();
                display.callSerially(new Runnable() {
                    public void run() {
                        if (display.getCurrent() == WaitScreen.this && listener != null) {
                            listener.commandAction(task.hasFailed() ? FAILURE_COMMAND : SUCCESS_COMMAND, WaitScreen.this);
                        }
                    }
                });
            }
        }.start();
    }

    protected void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        int y = getHeight() / 2;
        if (image != null) {
            g.drawImage(image, getWidth() / 2, y, Graphics.HCENTER | Graphics.BOTTOM);
        }
        if (text != null) {
            g.setColor(0x000000);
            g.drawString(text, getWidth() / 2, y + 4, Graphics.HCENTER | Graphics.TOP);
        }
    }
}
