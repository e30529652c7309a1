/*
 * Base class for the UI tests. It runs the MIDlet under MicroEmulator's Headless runner inside the
 * test JVM and starts one BackEnd for the whole JVM. Its helpers poll the current Displayable,
 * find items by label and fire commands the way a key press would. firstRun deletes the in-memory
 * record stores before restarting, so each test begins as a first run. The helpers build on each
 * other: register fills both registration pages and presses Ok, setUp then validates with the PIN
 * read from backEnd.users, and send and home drive one send-and-advert cycle. Every wait polls
 * against a timeout and fails with a description of the shown screen, so screen changes need no
 * fixed sleeps.
 */
package cyvanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Vector;
import java.util.function.Predicate;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.util.MemoryRecordStoreManager;

import backend.BackEnd;

/**
 * Runs the MIDlet in MicroEmulator headless, with the back-end stand-in in this
 * JVM, and acts on its screens as a user does.
 */
public abstract class EmulatorCase {

    /**
     * BackEnd counts a message as delivered this many seconds after it was sent, which moves it
     * from the Outbox list to the History list. The history test sleeps for this long for that
     * reason.
     */
    static final int DELIVERY_SECONDS = 8;
    static BackEnd backEnd;
    /**
     * backEnd keeps its users for the whole JVM, so this counter gives every registration an
     * unused number. The first call to newNumber gives "08200" + 10001, which is "0820010001".
     */
    static int lastNumber;
    cyvanix_2 midlet;

    @BeforeClass
    public static void startBackEnd() throws Exception {
        // @BeforeClass runs once for each subclass, and BackEnd binds the fixed PORT. A second
        // start would fail to bind that port, so only the first class starts the back end.
        if (backEnd == null) {
            backEnd = new BackEnd(DELIVERY_SECONDS);
            backEnd.start();
        }
    }

    /** Each test begins with a first run: no records. */
    @Before
    public void firstRun() {
        // On the very first test no emulator exists yet and there are no stores to delete. After
        // that the stores live in MicroEmulator's in-memory manager and are wiped here.
        if (MIDletBridge.getMicroEmulator() != null) {
            ((MemoryRecordStoreManager) MIDletBridge.getRecordStoreManager()).deleteStores();
        }
        start();
    }

    void start() {
        // The first start boots Headless with the system class loader. The MIDlet class is then
        // the same class the tests see, so the cast to cyvanix_2 and the direct calls on it work.
        // Later starts re-init the MIDlet in the same emulator.
        if (MIDletBridge.getMicroEmulator() == null) {
            Headless.main(new String[] { "--appclassloader", "system", "cyvanix.cyvanix_2" });
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        // This is refreshed on every start, because every helper looks up the Display through this
        // field.
        midlet = (cyvanix_2) MIDletBridge.getCurrentMIDlet();
    }

    static String newNumber() {
        return "08200" + (10000 + ++lastNumber);
    }

    /**
     * Polls the current screen every 20 ms for up to 10 seconds. On timeout it fails and names the
     * last screen seen. fail throws, so the return after it is never reached.
     */
    Displayable shown(Predicate<Displayable> wanted, String what) {
        long end = System.currentTimeMillis() + 10000;
        Displayable d = null;
        while (System.currentTimeMillis() < end) {
            d = Display.getDisplay(midlet).getCurrent();
            if (d != null && wanted.test(d)) {
                return d;
            }
            sleep(20);
        }
        fail("expected " + what + ", shown: " + describe(d));
        return null;
    }

    /** Waits for the form that holds an item with this label. */
    Form form(String label) {
        // Matches any form that holds the label, including the one already shown. To wait for a
        // different form, use a predicate that excludes it, as nextSaved does.
        return (Form) shown(d -> d instanceof Form && item((Form) d, label) != null, "a form with " + label);
    }

    Form titled(String title) {
        return (Form) shown(d -> d instanceof Form && title.equals(d.getTitle()), "the form " + title);
    }

    Alert alert() {
        return (Alert) shown(d -> d instanceof Alert, "an alert");
    }

    /**
     * Returns the first item whose label equals the given one, or null. Items without a label
     * never match, because label.equals(null) is false.
     */
    static Item item(Form form, String label) {
        for (int i = 0; i < form.size(); i++) {
            if (label.equals(form.get(i).getLabel())) {
                return form.get(i);
            }
        }
        return null;
    }

    /** The form's DateField, whose label MicroEmulator doesn't give back. */
    static DateField dateField(Form form) {
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof DateField) {
                return (DateField) form.get(i);
            }
        }
        return null;
    }

    static TextField field(Form form, String label) {
        return (TextField) item(form, label);
    }

    /**
     * Throws ClassCastException if the item is not a StringItem, and NullPointerException if no
     * item has the label.
     */
    static String text(Form form, String label) {
        return ((StringItem) item(form, label)).getText();
    }

    static ChoiceGroup choice(Form form, String label) {
        return (ChoiceGroup) item(form, label);
    }

    /** Gives the shown screen the command with this label, once the screen carries it. */
    void press(String label) throws Exception {
        // The screen is read once, so the command must turn up on this screen. The loop only waits
        // for the command to be added to it.
        Displayable d = Display.getDisplay(midlet).getCurrent();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // The command list and listener are reached by reflection with setAccessible. The
            // listener is called directly on the test thread.
            for (Object c : (Vector<?>) commands.invoke(d)) {
                if (((Command) c).getLabel().equals(label)) {
                    ((CommandListener) listener.invoke(d)).commandAction((Command) c, d);
                    return;
                }
            }
            sleep(50);
        }
        fail(describe(d) + " has no command " + label);
    }

    /** Gives an item the item command with this label. */
    static void press(Item item, String label) throws Exception {
        // Unlike the screen version, this looks once and fails at once if the item has no such
        // command.
        Field commands = Item.class.getDeclaredField("commands");
        Field listener = Item.class.getDeclaredField("commandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        for (Object c : (Vector<?>) commands.get(item)) {
            if (((Command) c).getLabel().equals(label)) {
                ((ItemCommandListener) listener.get(item)).commandAction((Command) c, item);
                return;
            }
        }
        fail("no item command " + label);
    }

    /** Selects an item, as the select key does: its default command. */
    static void select(Item item) throws Exception {
        Method select = Item.class.getDeclaredMethod("select");
        select.setAccessible(true);
        select.invoke(item);
    }

    /** Fills both pages of the registration with good values, leaving page 2 shown. */
    Form fillRegistration(String number) throws Exception {
        // In every choice group, index 0 is the choice that registration rejects, as SetupTest
        // shows. The nonzero indexes picked here pass, and index 0 of the terms group is the box
        // that agrees.
        Form page1 = form("Enter your cellphone number:");
        field(page1, "Enter your cellphone number:").setString(number);
        choice(page1, "Mobile Operator:").setSelectedIndex(2, true);
        choice(page1, "Handset Make:").setSelectedIndex(4, true);
        field(page1, "Handset Model:").setString("6230i");
        choice(page1, "Agree to Terms and Conditions as per linkup.example:").setSelectedIndex(0, true);
        press("Next");
        Form page2 = form("Full Name:");
        field(page2, "Full Name:").setString("Thandi Mokoena");
        // Calendar.getInstance keeps today's time of day, and only the date is set to 14 March
        // 1985.
        Calendar dob = Calendar.getInstance();
        dob.set(1985, Calendar.MARCH, 14);
        dateField(page2).setDate(dob.getTime());
        field(page2, "Email:").setString("thandi@mail.example");
        choice(page2, "Gender:").setSelectedIndex(2, true);
        choice(page2, "Home Language:").setSelectedIndex(1, true);
        choice(page2, "Closest City:").setSelectedIndex(3, true);
        return page2;
    }

    /** Registers a new number and waits for the PIN form. */
    String register() throws Exception {
        String number = newNumber();
        fillRegistration(number);
        press("Ok");
        form("Enter your PIN number:");
        return number;
    }

    /** Registers and validates a new number: the send form is shown. */
    String setUp() throws Exception {
        String number = register();
        // BackEnd makes up the PIN and only prints it, so the test reads it from the user that
        // BackEnd keeps in memory.
        field(form("Enter your PIN number:"), "Enter your PIN number:").setString(backEnd.users.get(number).pin);
        press("Ok");
        form("To Number:");
        return number;
    }

    /** Sends a message from the send form and waits for the advert's first page. */
    Form send(String to, String message) throws Exception {
        Form sendForm = form("To Number:");
        field(sendForm, "To Number:").setString(to);
        field(sendForm, "Message:").setString(message);
        press("Send");
        // The advert's first page is the form with this title. MessagingTest reads the image from
        // item 0 and the advert URL from item 1.
        return titled("Sending SMS...");
    }

    /** From the advert's first page back to an empty send form. */
    void home() throws Exception {
        titled("Sending SMS...");
        press("Next");
        titled("Successfully Sent");
        press("Home");
        form("To Number:");
    }

    /**
     * Reads the record with ID getNumRecords. RMS numbers records from 1, so when nothing has been
     * deleted this is the newest record. The store must already exist, because create is false.
     */
    static String record(String store) throws Exception {
        RecordStore records = RecordStore.openRecordStore(store, false);
        String record = new String(records.getRecord(records.getNumRecords()));
        records.closeRecordStore();
        return record;
    }

    static void assertAlert(Alert alert, String text) {
        // The alert's own text is the assertion message, so a failure shows what was actually
        // displayed.
        assertTrue(alert.getString(), alert.getString().contains(text));
    }

    /**
     * MicroEmulator drops the MIDlet's context once the MIDlet is destroyed. This polls for up to
     * 5 seconds for that to happen.
     */
    static void assertDestroyed(cyvanix_2 midlet) {
        long end = System.currentTimeMillis() + 5000;
        while (MIDletBridge.getMIDletContext(midlet) != null && System.currentTimeMillis() < end) {
            sleep(20);
        }
        assertEquals(null, MIDletBridge.getMIDletContext(midlet));
    }

    static String describe(Displayable d) {
        return d == null ? "nothing" : d.getClass().getSimpleName() + " '" + d.getTitle() + "'";
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
