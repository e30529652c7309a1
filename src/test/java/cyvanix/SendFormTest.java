/*
 * Checks the send form's commands (Character Counter, Clear All, About and Exit), Exit on the
 * registration too, and the static explode splitter. The counter is updated by calling
 * itemStateChanged directly, because MIDP does not notify the listener of changes made with
 * setString.
 */
package cyvanix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class SendFormTest extends EmulatorCase {

    @Test
    public void characterCounterCountsDownAndGoesAway() throws Exception {
        setUp();
        press("Character Counter");
        Form sendForm = form("Remaining characters");
        assertEquals("100", text(sendForm, "Remaining characters"));
        field(sendForm, "Message:").setString("Hello there");
        midlet.itemStateChanged(item(sendForm, "Message:"));
        // 100 minus the 11 characters of "Hello there" gives 89.
        assertEquals("89", text(sendForm, "Remaining characters"));
        press("Character Counter");
        assertNull(item(sendForm, "Remaining characters"));
    }

    @Test
    public void clearAllAboutAndExit() throws Exception {
        setUp();
        Form sendForm = form("To Number:");
        field(sendForm, "To Number:").setString("0831234567");
        field(sendForm, "Message:").setString("Draft");
        press("Clear All");
        // Clear All shows a new Form rather than emptying the old one, hence d != sendForm.
        Form cleared = (Form) shown(d -> d != sendForm && d instanceof Form, "a new send form");
        assertEquals("", field(cleared, "To Number:").getString());
        assertEquals("", field(cleared, "Message:").getString());
        press("About");
        assertAlert(alert(), "Linkup v2.0");
        press("OK");
        form("To Number:");
        press("Exit");
        assertDestroyed(midlet);

        // Exit destroyed the MIDlet, so firstRun clears the stores and starts it again for the
        // registration check.
        firstRun();
        form("Enter your cellphone number:");
        press("Next");
        form("Full Name:");
        press("Exit");
        assertDestroyed(midlet);
    }

    @Test
    public void explodeSplitsTheRecordsThatTheParsersMeet() {
        // Empty fields are kept, the trailing one included, and an empty input gives one empty
        // string.
        assertArrayEquals(new String[] { "a", "", "b", "" }, cyvanix_2.explode("a||b|", "|"));
        assertArrayEquals(new String[] { "" }, cyvanix_2.explode("", "|"));
        assertArrayEquals(new String[] { "1|x", "2|y" }, cyvanix_2.explode("1|x#item#2|y", "#item#"));
    }
}
