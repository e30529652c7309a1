/*
 * End-to-end checks of messaging: sending with its two advert pages, visiting URLs, saved adverts,
 * the outbox, the history and invites. Each test starts from setUp, so a new validated number is
 * on the send form. Adverts are matched against BackEnd.ADVERTS by the URL the first advert page
 * shows, because BackEnd hands out adverts in turn and the order depends on earlier sends. Visits
 * are seen through MicroEmulator's message listener, which queues the text each platformRequest
 * would show.
 */
package cyvanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import backend.BackEnd;

public class MessagingTest extends EmulatorCase {

    /**
     * Column 2 of each ADVERTS row is its URL and column 0 the text shown on the second page. An
     * unknown URL fails the test.
     */
    static String[] advertWithUrl(String url) {
        for (String[] advert : BackEnd.ADVERTS) {
            if (advert[2].equals(url)) {
                return advert;
            }
        }
        throw new AssertionError("no advert at " + url);
    }

    @Test
    public void sendShowsTheAdvertThenItsTextThenAnEmptySendForm() throws Exception {
        setUp();
        Form page1 = send("0831234567", "See you at six");
        assertNotNull(((ImageItem) page1.get(0)).getImage());
        String[] advert = advertWithUrl(((StringItem) page1.get(1)).getText());
        long shownAt = System.currentTimeMillis();
        press("Next");
        // press polls until Next is on the screen. The elapsed time therefore shows that the
        // advert page offers Next only after more than 1.5 seconds.
        assertTrue(System.currentTimeMillis() - shownAt > 1500);
        Form page2 = titled("Successfully Sent");
        assertEquals(advert[0], ((StringItem) page2.get(0)).getText());
        press("Home");
        Form sendForm = form("To Number:");
        assertEquals("", field(sendForm, "To Number:").getString());
        assertEquals("", field(sendForm, "Message:").getString());
    }

    /** What MicroEmulator shows for each platformRequest, on a thread of its own. */
    static final BlockingQueue<String> requests = new LinkedBlockingQueue<>();

    static {
        // Registered once, when the class loads. The queue is shared across tests, so a test
        // clears it before it looks for a visit.
        org.microemu.app.ui.Message.addListener((level, title, text, e) -> requests.add(text));
    }

    /**
     * poll returns null after 5 seconds without a request, and the null then fails the equality
     * check.
     */
    static void assertVisits(String url) throws InterruptedException {
        assertEquals("MIDlet requests that the device handle the following URL: " + url,
                requests.poll(5, TimeUnit.SECONDS));
    }

    /** The id that the stand-in stored for the sender's last message. */
    static Object storedId(String number) throws Exception {
        // The messages map is keyed by sender number and keeps that sender's sends in order, so
        // the last entry is the newest send.
        Field messages = BackEnd.class.getDeclaredField("messages");
        messages.setAccessible(true);
        java.util.List<?> sent = (java.util.List<?>) ((Map<?, ?>) messages.get(backEnd)).get(number);
        Object last = sent.get(sent.size() - 1);
        Field id = last.getClass().getDeclaredField("id");
        id.setAccessible(true);
        return id.get(last);
    }

    @Test
    public void visitHandsTheLogoTheAdvertAndTheSavedAdvertToTheDevice() throws Exception {
        String number = setUp();
        requests.clear();
        // Item 2 of the send form is selected as the select key would select it. The test expects
        // this to hand the fixed home URL to the device.
        select(form("To Number:").get(2));
        assertVisits("http://www.linkup.example");
        send("0831234567", "Have a look");
        // The advert's visit URL carries the id BackEnd stored for the send as LogID.
        String advert = "http://www.linkup.example/ad/GetURL?LogID=" + storedId(number);
        press("Visit");
        assertVisits(advert);
        press("Save");
        press("Next");
        titled("Successfully Sent");
        press("Visit");
        assertVisits(advert);
        start(); // a new start: only the saved advert holds its log id
        form("To Number:");
        press("Saved Items");
        select(titled("Saved Items").get(0));
        assertVisits(advert);
    }

    @Test
    public void savedItemsShowsEachSavedAdvertInTurnAndDeletesTheShownOne() throws Exception {
        setUp();
        press("Saved Items");
        assertEquals("You have no saved items!", savedText(titled("Saved Items")));
        press("Home");
        String first = ((StringItem) send("0831234567", "one").get(1)).getText();
        // Save is pressed twice on the same advert. Together with the later save this makes three
        // presses, yet the store ends with 2 records, so a repeated save of one advert adds no
        // record.
        press("Save");
        press("Save");
        home();
        String second = ((StringItem) send("0831234567", "two").get(1)).getText();
        // BackEnd alternates between its two adverts, so two sends in a row show different ones.
        assertNotEquals(first, second);
        press("Save");
        home();
        RecordStore saved = RecordStore.openRecordStore("CYVANIX2AD", false);
        assertEquals(2, saved.getNumRecords());
        saved.closeRecordStore();

        press("Saved Items");
        Form shown = titled("Saved Items");
        press("Next");
        Form other = nextSaved(shown);
        // The order of the saved adverts is not fixed, so the two texts are compared as a set.
        assertEquals(new HashSet<>(Arrays.asList(advertWithUrl(first)[0], advertWithUrl(second)[0])),
                new HashSet<>(Arrays.asList(savedText(shown), savedText(other))));
        press(other.get(0), "Delete");
        Form left = nextSaved(other);
        assertEquals(savedText(shown), savedText(left));
        press(left.get(0), "Delete");
        assertEquals("You have no saved items!", savedText(nextSaved(left)));
    }

    static String savedText(Form savedItems) {
        // The empty-state form holds a single item with the text. Otherwise the text is item 1,
        // and item 0 carries the Delete command.
        return ((StringItem) savedItems.get(savedItems.size() == 1 ? 0 : 1)).getText();
    }

    /** Waits for the Saved Items form that follows this one. */
    Form nextSaved(Form before) {
        // d != before is needed because the current form already has this title.
        return (Form) shown(d -> d != before && "Saved Items".equals(d.getTitle()), "the next saved item");
    }

    @Test
    public void outboxListsTheSubmittedMessageAndShowsItsDetail() throws Exception {
        setUp();
        press("Outbox");
        assertEquals("You have no messages in your outbox!", alert().getString());
        press("OK");
        send("0831234567", "Running late");
        home();
        press("Outbox");
        List outbox = (List) shown(d -> d instanceof List, "the outbox");
        // An outbox row reads "Submitted : " followed by the destination.
        assertEquals("Submitted : 0831234567", outbox.getString(0));
        press("Item");
        Form detail = form("Submitted on");
        assertEquals("0831234567", text(detail, "Sent To"));
        assertEquals("Running late", text(detail, "Message"));
        // 19 is the length of "yyyy-MM-dd HH:mm:ss", the format BackEnd gives its dates in:
        // 4+1+2+1+2+1+2+1+2+1+2.
        assertEquals(19, text(detail, "Submitted on").length());
    }

    @Test
    public void historyListsTheDeliveredMessageAndShowsItsDetail() throws Exception {
        setUp();
        press("History");
        assertEquals("You have no delivered messages.", alert().getString());
        press("OK");
        send("0841234567", "Happy birthday");
        // Waits out the whole delivery delay, so BackEnd lists the message as delivered and not as
        // submitted.
        sleep(DELIVERY_SECONDS * 1000);
        home();
        press("History");
        List history = (List) shown(d -> d instanceof List, "the history");
        assertEquals("0841234567", history.getString(0));
        press("Item");
        Form detail = form("Delivered on");
        assertEquals("0841234567", text(detail, "Sent To"));
        assertEquals("Happy birthday", text(detail, "Message"));
        assertEquals(19, text(detail, "Submitted on").length());
        assertEquals(19, text(detail, "Delivered on").length());
    }

    @Test
    public void inviteSendsToGoodNumbersAndNamesTheFailedOnes() throws Exception {
        String label = "Enter your friend's number to send them an invite request.";
        setUp();
        press("Invite a Friend");
        Form invite = form(label);
        field(invite, label).setString("0851234567");
        field(invite, "Friend 2: ").setString("0861234567");
        press("Invite");
        assertEquals("Your friend has been invited.", alert().getString());
        assertEquals("", field(invite, label).getString());
        assertEquals("", field(invite, "Friend 2: ").getString());
        press("OK");

        form("To Number:");
        press("Invite a Friend");
        form(label);
        // The earlier Form object is filled again, so the test expects the invite screen to be
        // reused rather than rebuilt.
        field(invite, label).setString("0851234567");
        // "12#45" fails BackEnd's check, which allows only digits with an optional leading "+".
        field(invite, "Friend 3: ").setString("12#45");
        press("Invite");
        Alert failed = alert();
        // A good number is still sent when another fails. Each group is listed with a comma after
        // every number.
        assertAlert(failed, "Following recepients submitted to network: 0851234567,");
        assertAlert(failed, "Following recepients failed: 12#45,");
        press("OK");

        form(label);
        field(invite, label).setString("");
        field(invite, "Friend 3: ").setString("");
        press("Invite");
        assertAlert(alert(), "Message failed. All recepients were blank.");
    }
}
