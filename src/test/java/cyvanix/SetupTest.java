/*
 * Checks which screen start shows for each stored setup record, and registration and PIN
 * validation against BackEnd. It also checks the message of each registration check and the
 * cancelling of the wait screen. The record in store CYVANIX2 decides the start screen: no record
 * gives registration page 1, "number|0" the PIN form, and "number|1|pin|count" the send form.
 * restartWith writes such a record into freshly cleared in-memory stores and restarts the MIDlet.
 */
package cyvanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.util.MemoryRecordStoreManager;
import org.netbeans.microedition.lcdui.WaitScreen;

import backend.BackEnd;

public class SetupTest extends EmulatorCase {

    void restartWith(String record) throws Exception {
        ((MemoryRecordStoreManager) MIDletBridge.getRecordStoreManager()).deleteStores();
        RecordStore records = RecordStore.openRecordStore("CYVANIX2", true);
        records.addRecord(record.getBytes(), 0, record.length());
        records.closeRecordStore();
        start();
    }

    @Test
    public void startShowsTheScreenForTheStoredSetup() throws Exception {
        form("Enter your cellphone number:");
        restartWith("0821112222|1|AB12C|5");
        form("To Number:");
        restartWith("0821112222|0");
        form("Enter your PIN number:");
    }

    @Test
    public void registerShowsThePinFormAndTheBackEndHoldsTheUser() throws Exception {
        String number = register();
        BackEnd.User user = backEnd.users.get(number);
        assertEquals("Thandi Mokoena", user.fields[2]);
        assertFalse(user.validated);
        // After registration the MIDlet stores the number with flag 0, which is the record that
        // restarts on the PIN form.
        assertEquals(number + "|0", record("CYVANIX2"));
    }

    @Test
    public void validPinGivesTheSendFormAndAWrongOneTheBackEndsMessage() throws Exception {
        String number = setUp();
        BackEnd.User user = backEnd.users.get(number);
        assertTrue(user.validated);
        assertEquals(1, user.lastCount);
        // BackEnd accepted count 1, and the stored count is 2. That is above lastCount, so it
        // passes BackEnd's rule that every count must exceed the last one.
        assertEquals(number + "|1|" + user.pin + "|2", record("CYVANIX2"));

        firstRun();
        number = register();
        String pin = backEnd.users.get(number).pin;
        // Replaces the first PIN character with 'B' when it is 'A' and with 'A' otherwise, so the
        // PIN always differs in exactly one character.
        field(form("Enter your PIN number:"), "Enter your PIN number:").setString((pin.charAt(0) == 'A' ? "B" : "A") + pin.substring(1));
        press("Ok");
        assertAlert(alert(), "Your PIN is not valid.");
        press("OK");
        form("Enter your PIN number:");
    }

    @Test
    public void eachRegistrationCheckGivesItsOwnMessage() throws Exception {
        Form page1 = form("Enter your cellphone number:");
        // Both pages are filled with a blank number. Each step below then breaks one check,
        // expects its message, and repairs the field.
        Form page2 = fillRegistration("");
        expectRegistrationError("Please enter a valid cellphone number.");
        field(page1, "Enter your cellphone number:").setString(newNumber());

        choice(page1, "Mobile Operator:").setSelectedIndex(0, true);
        expectRegistrationError("You must specify your mobile operator.");
        choice(page1, "Mobile Operator:").setSelectedIndex(1, true);
        choice(page1, "Handset Make:").setSelectedIndex(0, true);
        expectRegistrationError("You must specify your handset make.");
        choice(page1, "Handset Make:").setSelectedIndex(1, true);
        field(page1, "Handset Model:").setString("");
        expectRegistrationError("You must enter your handset model.");
        field(page1, "Handset Model:").setString("8310");
        choice(page1, "Agree to Terms and Conditions as per linkup.example:").setSelectedIndex(0, false);
        expectRegistrationError("You must agree to the terms and conditions to use Linkup.");
        choice(page1, "Agree to Terms and Conditions as per linkup.example:").setSelectedIndex(0, true);

        // A single word fails, since the name check wants a name and a surname.
        field(page2, "Full Name:").setString("Tom");
        expectRegistrationError("You must enter your name and surname.");
        field(page2, "Full Name:").setString("Tom Baloyi");
        DateField dob = dateField(page2);
        Calendar date = Calendar.getInstance();
        // Both 1919 and nine years ago are rejected. 1990 is then accepted.
        date.set(1919, Calendar.MAY, 1);
        dob.setDate(date.getTime());
        expectRegistrationError("You must enter a valid date of birth.");
        date = Calendar.getInstance();
        date.add(Calendar.YEAR, -9);
        dob.setDate(date.getTime());
        expectRegistrationError("You must enter a valid date of birth.");
        date.set(1990, Calendar.MAY, 1);
        dob.setDate(date.getTime());
        field(page2, "Email:").setString("tom.mail.example");
        expectRegistrationError("You must enter your valid email address.");
        field(page2, "Email:").setString("tom@mail.example");
        choice(page2, "Gender:").setSelectedIndex(0, true);
        expectRegistrationError("You must specify your gender.");
        choice(page2, "Gender:").setSelectedIndex(1, true);
        choice(page2, "Closest City:").setSelectedIndex(0, true);
        expectRegistrationError("You must specify your closest city.");
        choice(page2, "Closest City:").setSelectedIndex(1, true);
        choice(page2, "Home Language:").setSelectedIndex(0, true);
        expectRegistrationError("You must specify your home language.");
        choice(page2, "Home Language:").setSelectedIndex(1, true);
        press("Ok");
        form("Enter your PIN number:");
    }

    /** Ok on page 2 gives the alert with this message, then page 1; Next goes back to page 2. */
    void expectRegistrationError(String message) throws Exception {
        press("Ok");
        assertEquals(message, alert().getString());
        press("OK");
        form("Enter your cellphone number:");
        press("Next");
        form("Full Name:");
    }

    @Test
    public void cancelledWaitScreenReturnsToItsFormAndReportsNothing() throws Exception {
        String number = newNumber();
        fillRegistration(number);
        // BackEnd handles each record while holding its own monitor. Holding that monitor here
        // keeps the Register request unanswered until Cancel has been pressed.
        synchronized (backEnd) {
            press("Ok");
            shown(d -> d instanceof WaitScreen, "the wait screen");
            press("Cancel");
            form("Enter your cellphone number:");
        }
        // Once the monitor is released, this waits up to 250 × 20 ms = 5 seconds. The user
        // appearing shows that the cancelled request still reached BackEnd.
        for (int i = 0; i < 250 && !backEnd.users.containsKey(number); i++) {
            sleep(20);
        }
        assertTrue(backEnd.users.containsKey(number));
        // The late answer arrives during these 300 ms. Page 1 must still be shown afterwards, so
        // the answer changes no screen.
        sleep(300);
        form("Enter your cellphone number:");
    }
}
