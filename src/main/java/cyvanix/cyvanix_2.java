/*
 * Runs a phone messaging client as a MIDlet. It keeps the user's cellphone number, PIN, login
 * counter and counter preference in a record store, and talks to one socket address for
 * registration, PIN validation, SMS sending, outbox and history loading and friend invites. The
 * constructor reads the stored record, and startApp then reaches HasBeenSetup, which picks the
 * registration form, the PIN form or the send form. Each network action is a SimpleCancellableTask
 * behind a WaitScreen: the task writes semicolon-terminated lines, reads a one-character status,
 * and commandAction routes the wait screen's success or failure command to the next screen. Shared
 * fields such as Error_Message, the advert fields and the Outbox and History vectors carry results
 * from tasks to screens.
 */
package cyvanix;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.netbeans.microedition.lcdui.WaitScreen;
import org.netbeans.microedition.util.Executable;
import org.netbeans.microedition.util.SimpleCancellableTask;

public class cyvanix_2 extends MIDlet implements CommandListener, ItemStateListener{

    /**
     * Set by pauseApp and tested by startApp, so a restart after a pause resumes instead of
     * running initialize and startMIDlet again.
     */
    private boolean midletPaused = false;   
    /**
     * True when the stored record's second field is "1" or after a PIN validates. HasBeenSetup
     * uses it to open the send form directly; otherwise the user goes through registration or PIN
     * entry.
     */
    private boolean hasBeenSetup = false;
    /**
     * True when a stored record exists but its flag is not "1": the number was registered and a
     * PIN is expected. hasReceivedPIN then opens the PIN form instead of the registration form.
     */
    private boolean hasSentPIN = false;
    /**
     * Loaded from the first record field or taken from registerField during registration. It is
     * sent as Source in each request and is also the first part of the hash input in
     * CreatePINHash.
     */
    private String CellphoneNumber;
    /**
     * Socket address opened by every task through Connector.open. Each task opens a new connection
     * per request and closes it in its finally block.
     */
    String URL = "socket://www.linkup.example:9559";
   
   
    /**
     * Message objects from the last outbox load, appended in the same order as the OutboxList
     * entries, so the list's selected index also indexes this vector.
     */
    Vector Outbox = new Vector();
    /**
     * Message objects from the last history load, kept parallel to HistoryList entries in the same
     * way as Outbox is kept parallel to OutboxList.
     */
    Vector History = new Vector();
    
    Message SelectedMessage;


    /**
     * Each task clears this at its start and sets it before throwing, either from its own checks
     * or from the server through GetError. commandAction shows it in the failure alert, or a
     * default text when it is null.
     */
    String Error_Message = null;
    static final String VERSION = "2.0";
    /**
     * Comes from the stored record or from the PIN field (upper-cased and trimmed). It is part of
     * the hash input and is written back by saveCellphoneNumber and updateLoginCount.
     */
    String PIN = null;
    /**
     * Counter mixed into every hash so that consecutive requests carry different hashes.
     * updateLoginCount increments it after each request, and GetLoginCount replaces it with the
     * server's value when the server answers 'B'.
     */
    long LoginCount = 0;


private Command exitCommand;
private Command sendCommand;
private Command exitCommand1;
private Command okCommand;
private Command exitCommand2;
private Command okCommand1;
private Command outboxCommand;
private Command backCommand;
private Command historyCommand;
private Command backCommand1;
private Command backCommand3;
private Command itemCommand1;
private Command backCommand2;
private Command itemCommand;
private Command okCommand2;
private Command inviteCommand;
private Command backCommand4;
private Command backCommand5;
private Command backCommand6;
private Command cancelCommand;
private Command clearCommand;
private Command cancelCommand2;
private Command cancelCommand3;
private Command cancelCommand1;
private Command charCounterCommand;
private Command reEnterNumberCommand;
private Command cancelCommand6;
private Command cancelCommand5;
private Command cancelCommand4;
private Command VersionCommand;
    /**
     * These commands are built once and matched by identity in commandAction, so each screen that
     * shows them must add these exact instances.
     */
    private Command visitcnectdcommand = new Command("Visit",Command.SCREEN,1);
    private Command SMSSuccessOkay = new Command("Home",Command.OK,1);
    /**
     * Shared by both advert pages and handled in commandAction regardless of which screen is
     * showing; it opens the advert through its log ID.
     */
    Command SMSSuccessLink = new Command("Visit",Command.SCREEN,1);
    /**
     * Shared by both advert pages; HasSaved stops the same advert from being stored twice.
     */
    Command SMSAdvertSave = new Command("Save",Command.SCREEN,1);
    private Command ViewSavedAdverts = new Command("Saved Items",Command.SCREEN,1);
    private Command backCommand7 = new Command("Home",Command.BACK,1);
    /**
     * Moves from the first registration page to the second, which holds the personal details that
     * registerTask also checks.
     */
    private Command nextRegisterPageCommand = new Command("Next",Command.OK,1);
    private Command backToRegisterPage1Command = new Command("Back",Command.BACK,1);
    Command GoToSMSSuccessP2Command = new Command("Next",Command.OK,1);
private Form sendSMSForm;
private TextField messageField;
private TextField toField;
private StringItem remainingChars;
private WaitScreen SMSSendWait;
private Form registerForm;
private Form registerForm2;
private TextField registerField;
private Alert SMSFailAlert;
private WaitScreen RegisterWait;
private Form PINForm;
private StringItem stringItem;
private TextField pinField;
private WaitScreen PINWait;
private Alert RegisterBadAlert;
private WaitScreen outboxWait;
private List OutboxList;
private List HistoryList;
private WaitScreen historyWait;
private Alert ConnectionErrorAlert;
private WaitScreen inviteFriendWait;
private Form inviteFriendForm;
/**
 * Always five fields once built; the invite task and the success reset loop both index 0 to 4.
 */
private TextField[] friendField;
private Alert inviteSuccessAlert;
private Alert inviteFailAlert;
private Form HistoryDetail;
private StringItem HistoryDetailMessage;
private StringItem HistoryDetailSent;
private StringItem HistoryDetailToNumber;
private StringItem HistoryDetailReceived;
private Form OutboxDetail;
private StringItem OutboxDetailMessage;
private StringItem OutboxDetailSent;
private StringItem OutboxDetailToNumber;
private Alert HistoryNoDataAlert;
private Alert OutboxNoDataAlert;
private Alert PinBadAlert;
private Font font1;
private SimpleCancellableTask sendSMSTask;
private SimpleCancellableTask registerTask;
private SimpleCancellableTask validatePINTask;
private Ticker ticker;
private SimpleCancellableTask OutboxLoadTask;
private SimpleCancellableTask HistoryLoadTask;
private SimpleCancellableTask InviteTask;
private WaitScreen VisitLinkWait;
/**
 * The registration controls are created in getRegisterForm and getRegisterFormPage2. registerTask
 * reads all of them, which works because its wait screen is only reached from the second page,
 * after both pages exist.
 */
ChoiceGroup Terms;
TextField FullName;
TextField Email;
TextField HandsetModel;
TextField HandsetMakeSpecify;
DateField DOB;
ChoiceGroup Gender;
ChoiceGroup ClosestCity;
ChoiceGroup Operator;
ChoiceGroup HandsetMake;
ChoiceGroup HomeLanguage;
/**
 * Logo loaded in the constructor. It stays null if loading failed, and the wait screens and the
 * send form's image item use whatever value it holds.
 */
Image Cyvanix1Img;
/**
 * One item instance reused by every rebuild of the send form. It can sit in only one Form at a
 * time, which is why getSendSMSForm empties the old form before building a new one.
 */
ImageItem cnectdimageitem;



/**
 * Hashing helper used only through CreatePINHash.
 */
SHA256Digest digest = new SHA256Digest();
/**
 * Whether the remaining-characters item is shown on the send form. It is read from the fifth
 * record field, toggled by the Character Counter command, and persisted as a trailing "|1" on the
 * next record write.
 */
boolean DefaultCharCountON = false;

/**
 * The advert fields are filled from the success reply of the send task and read by both advert
 * pages and by the save command.
 */
String AdvertMessage;
String AdvertURL;
String AdvertLogID;
String AdvertDetail;
Image AdvertImage;


/**
 * Reference to this MIDlet so that the anonymous listeners can call platformRequest.
 */
MIDlet ThisMidlet = this;


  /**
   * The advert image as received in text form. It is kept so that saving can write it to the
   * advert store without encoding the image again.
   */
  String EncodedImage;
  /**
   * Cleared after each successful send and set by the save command, so pressing Save again for the
   * same advert only prints a message.
   */
  boolean HasSaved = false;
    /**
     * Restores the stored settings. Layouts written by saveCellphoneNumber are number|1|PIN|count
     * with an optional trailing |1, or number|0 with an optional |1. Example: "555|1|AB12|7|1"
     * gives setup true, PIN AB12, count 7 and the counter on.
     */
    public cyvanix_2()
    {
        try{
           RecordStore recordStore = RecordStore.openRecordStore("CYVANIX2", false);
           // The settings store is deleted before every write, so it holds one record. In a fresh
           // store that record's ID is 1, which equals getNumRecords.
           byte[] bytes=recordStore.getRecord(recordStore.getNumRecords());
           String[] TempArr = explode(new String(bytes),"|");
           CellphoneNumber = TempArr[0];
           if(TempArr[1].equals("1"))
           {
            hasBeenSetup = true;
            PIN = TempArr[2];
            LoginCount = Long.parseLong(TempArr[3]);
           }
           else
           {
           // Any flag other than "1" means registration finished but no PIN has been validated
           // yet.
           hasSentPIN = true;
           }
           // The counter flag is only read when at least five fields exist, which happens only in
           // the validated layout; "555|0|1" splits into three fields.
           if(TempArr.length>=5)
           {
            int tempInt = Integer.parseInt(TempArr[4]);
            if(tempInt==1)
            {
                DefaultCharCountON = true;
            }
           }
           recordStore.closeRecordStore();

        }catch(Exception e){

        System.out.println("Record Store Not Found!");
        e.printStackTrace();        
        hasBeenSetup = false;
        }

        try {
            // loads the logo image
            Cyvanix1Img = Image.createImage("/cyvanix/cyvanix.png");        
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // Centred logo item for the send form. Its default command opens the service's home page
        // in the platform browser through the listener below.
        cnectdimageitem = new ImageItem(null, Cyvanix1Img, ImageItem.LAYOUT_CENTER, "Linkup");
        cnectdimageitem.setDefaultCommand(visitcnectdcommand);

        cnectdimageitem.setItemCommandListener(new ItemCommandListener(){
            public void commandAction(Command c, Item item) {

                try {
                    // platformRequest hands the address to the device; if the device cannot handle
                    // it, the exception is only printed.
                    ThisMidlet.platformRequest("http://www.linkup.example");
                } catch (ConnectionNotFoundException ex) {
                    
                    ex.printStackTrace();
                }


            }
         });

    }

    /**
     * Appends one advert as a new record in the advert store, creating the store if needed. It
     * returns true only when the add and close succeed, and that result becomes HasSaved.
     */
    public boolean saveAdvert(byte[] AdvertData)
    {
        try {
            // Dropping the cached ID list makes the next saved-items form enumerate the store
            // again, so the new record is included.
            SavedRecordIDs = null;
            RecordStore recordStore = RecordStore.openRecordStore("CYVANIX2AD", true);
            recordStore.addRecord(AdvertData,0,AdvertData.length);
            recordStore.closeRecordStore();
            System.out.print("Saved");
            return true;
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
        return false;

    }
    /**
     * Cached record IDs of saved adverts. Null means the cache must be rebuilt from the store.
     */
    Vector SavedRecordIDs;
    /**
     * Index into SavedRecordIDs of the advert currently shown; it is advanced before each build of
     * the saved-items form.
     */
    int SavedRecordIDCurrent =0;
    /**
     * Builds a new form showing one saved advert per call. Each call moves the index one place
     * forward and wraps around, so the Next command just calls this method again. Example: with
     * three IDs the index goes -1 to 0 on enumeration, then 1, 2 and back to 0.
     */
    public Form getAdvertDisplayForm(){

        Form form = new Form ("Saved Items");
        // The three maps belong to this form only and are keyed by the Command objects created
        // below, so the shared item listener can look up the log ID, URL or record ID for the
        // command that was pressed.
        final Hashtable commandToAdvertID = new Hashtable();
        final Hashtable commandToURL = new Hashtable();
        final Hashtable commandToDelete = new Hashtable();

        ItemCommandListener itemListener;
        itemListener = new ItemCommandListener() {
            public void commandAction(Command c, Item item) {

                System.out.println(c.getLabel());
                // Commands are told apart by label because each form build creates new Command
                // instances.
                if(c.getLabel().equals("Visit"))
                {
                    // Copies the chosen advert's URL and log ID into the shared fields, replacing
                    // those of the last sent advert.
                    AdvertURL = commandToURL.get(c).toString();
                    AdvertLogID = commandToAdvertID.get(c).toString();
                    try {
                        // The advert is opened through the server's log-ID address rather than the
                        // stored URL.
                        ThisMidlet.platformRequest("http://www.linkup.example/ad/GetURL?LogID="+AdvertLogID);
                    } catch (ConnectionNotFoundException ex) {
                        ex.printStackTrace();
                    }
                }
                if(c.getLabel().equals("Delete"))
                {
                    Integer RecordID = (Integer)commandToDelete.get(c);
                     try {

                        RecordStore recordStore = RecordStore.openRecordStore("CYVANIX2AD", false);
                        // Deletes the record whose ID was mapped to this Delete command when the
                        // form was built.
                        recordStore.deleteRecord(RecordID);
                        recordStore.closeRecordStore();
                        // Clearing the cache makes the rebuild below enumerate again and reset the
                        // index to -1, so after a deletion the first remaining advert is shown.
                        SavedRecordIDs = null;
                    } catch (RecordStoreException ex) {
                        ex.printStackTrace();
                    }
                    switchDisplayable(null, getAdvertDisplayForm());

                }
            }
        };


        if(SavedRecordIDs == null)
        {
            try {
                SavedRecordIDs = new Vector();
                // Starting at -1 means the increment below lands on index 0 for a fresh
                // enumeration.
                SavedRecordIDCurrent = -1;
                RecordStore recordStore = RecordStore.openRecordStore("CYVANIX2AD", false);

                // With no filter and no comparator every record is returned, in the enumeration's
                // own order, which fixes the order the Next command walks through.
                RecordEnumeration en = recordStore.enumerateRecords(null, null, false) ;
                
                while(en.hasNextElement()){

                    Integer tmp = new Integer(en.nextRecordId());
                    SavedRecordIDs.addElement(tmp);
                }
                recordStore.closeRecordStore();
            }catch (RecordStoreException rex){
             rex.printStackTrace();
            }
        }
        SavedRecordIDCurrent++;
        // Wraps past the last ID back to 0. On an empty vector this also sets 0, which is harmless
        // because the empty branch below is taken.
        if(SavedRecordIDCurrent >= SavedRecordIDs.size())
        {
            SavedRecordIDCurrent = 0;
        }
        if(SavedRecordIDs.isEmpty()){

            form.append("You have no saved items!");
        } else {
                try {
                    RecordStore recordStore = RecordStore.openRecordStore("CYVANIX2AD", false);
                    Integer RecordID =  (Integer)SavedRecordIDs.elementAt(SavedRecordIDCurrent);
                    byte[] AdvertData = recordStore.getRecord(RecordID);
                    // Fields [3] and [4] hold the log ID and the detail text, in the order the
                    // save command writes them. No field may contain "|", since explode splits on
                    // every occurrence.
                    String EncodedData[] = explode(new String(AdvertData),"|");

                //[0]= Image
                //[1]= URL
                //[2]= Message
                    byte[] ImageData = Base64.decode(EncodedData[0]);
                    // The image text is decoded back to bytes and an image is built from them; a
                    // decoding failure other than the caught record-store exceptions stops the
                    // build.
                    Image tempImage = Image.createImage(ImageData,0,ImageData.length);

                    ImageItem displayImage = new ImageItem(null, tempImage, ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, null);
                    form.append(displayImage);

                    // A Visit and a Delete command are made for each advert and bound to the maps,
                    // so the listener can act on this record.
                    Command tempCommand = new Command("Visit", Command.SCREEN, 0);
                    commandToURL.put(tempCommand, EncodedData[1]);
                    commandToAdvertID.put(tempCommand, EncodedData[3]);
                    displayImage.setDefaultCommand(tempCommand);
                    Command tempCommand2 = new Command("Delete", Command.SCREEN, 0);
                    commandToDelete.put(tempCommand2, RecordID);
                    displayImage.addCommand(tempCommand2);
                    displayImage.setItemCommandListener(itemListener);
                    form.append(EncodedData[2]);
                    // "NO DETAIL" marks an advert with no detail text; otherwise the text goes on
                    // its own line in a small font.
                    if(!EncodedData[4].equals("NO DETAIL"))
                    {
                        Spacer spacer = new Spacer(0, 0);
                        spacer.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
                        form.append(spacer);
                        StringItem detail = new StringItem(null,EncodedData[4]);
                        detail.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        form.append(detail);

                    }

                    recordStore.closeRecordStore();
                } catch (RecordStoreNotOpenException ex) {
                    ex.printStackTrace();
                } catch (InvalidRecordIDException ex) {
                    ex.printStackTrace();
                } catch (RecordStoreException ex) {
                    ex.printStackTrace();
                }
        }
        // Home returns to the existing send form without clearing it; Next builds a new form for
        // the following advert.
        form.addCommand(backCommand7);
        final Command NextComand = new Command("Next", Command.OK, 1);
        form.addCommand(NextComand);
        form.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {

                if(c==backCommand7)
                {
                    switchDisplayable(null,getSendSMSForm(false));
                }
                if(c==NextComand)
                {
                    switchDisplayable(null,getAdvertDisplayForm());
                }

            }
         });

        return form;

    }
    /**
     * Rewrites the settings record. The store is deleted and recreated with a single record, so
     * the constructor's read of the last record finds it. Example: number 555, valid, PIN AB12,
     * count 3, counter on writes "555|1|AB12|3|1"; when not valid it writes "555|0".
     */
    void saveCellphoneNumber(String CellNum, boolean IsPINValid) {
        try {
            // Deleting a store that does not exist throws; that case is ignored so the write below
            // still happens.
            RecordStore.deleteRecordStore("CYVANIX2");
        } catch(Exception ex)
       {   
       }
       try{

           CellphoneNumber = CellNum;
           String PINArgs;
           if(IsPINValid)
           {
               // Only the valid path marks the app as set up; the invalid path leaves hasBeenSetup
               // as it was.
               hasBeenSetup = true;
               PINArgs = "|1|" + PIN + "|" + LoginCount;
           }else
           {
               PINArgs = "|0";
           }
           if(DefaultCharCountON){
               PINArgs = PINArgs + "|1";
           }
           RecordStore recordStore = RecordStore.openRecordStore("CYVANIX2", true);
           byte[] bytes = (CellphoneNumber + PINArgs).getBytes();
           recordStore.addRecord(bytes, 0, bytes.length);
           recordStore.closeRecordStore();
       }catch(Exception ex)
       {
            System.out.println("Error writing to Record Store!");
            ex.printStackTrace();
       }
    }

    /**
     * Increments the counter and rewrites the record in the same layout as saveCellphoneNumber,
     * choosing the layout from hasBeenSetup. The PIN-validation, send, outbox, history and invite
     * tasks call it in their finally blocks, so the counter advances after each of those requests
     * whether it succeeded or failed.
     */
    void updateLoginCount()
    {

        LoginCount++;
        try {
            RecordStore.deleteRecordStore("CYVANIX2");
        } catch(Exception ex)
       {
       }
        try{


           String PINArgs;
           if(hasBeenSetup)
           {
               PINArgs = "|1|" + PIN + "|" + LoginCount;
           }else
           {
               PINArgs = "|0";
           }
           if(DefaultCharCountON){
               PINArgs = PINArgs + "|1";
           }
           RecordStore recordStore = RecordStore.openRecordStore("CYVANIX2", true);
           byte[] bytes = (CellphoneNumber + PINArgs).getBytes();
           recordStore.addRecord(bytes, 0, bytes.length);
           recordStore.closeRecordStore();
       }catch(Exception ex)
       {
            System.out.println("Error writing to Record Store!");
            ex.printStackTrace();
       }


    }

    /**
     * Builds the hash input by joining number, PIN and counter as text; for example 555, AB12 and
     * 7 give "555AB127". A null number or PIN is written as "null". Because the counter changes
     * after each request, consecutive hashes differ.
     */
    String CreatePINHash()
    {
        String PreHash = "" + CellphoneNumber + PIN + LoginCount;
        String Base64Hash = digest.GetHashFromString(PreHash);
        return Base64Hash;
    }

    
    /**
     * Builds the outbox empty-data alert. IsOutboxEmpty uses the field directly rather than a
     * getter, so startApp must run this before any outbox load.
     */
    private void initialize() {
            OutboxNoDataAlert = new Alert("","You have no messages in your outbox!",null,AlertType.INFO);
            OutboxNoDataAlert.setTimeout(Alert.FOREVER);
    }

    /**
    * Performs an action assigned to the Mobile Device - MIDP1.0 startup.
    */
            
    public void startMIDlet() { 
        // Chooses the first screen from the flags the constructor restored.
        HasBeenSetup();

    }
       
       
     /**
      * Does nothing, so a resumed MIDlet keeps whatever screen was current when it paused.
      */
     public void resumeMIDlet() {
    }
    
     /**
      * With an alert, the display shows the alert first and moves to nextDisplayable when the
      * alert is dismissed; without one it switches at once.
      */
     public void switchDisplayable(Alert alert, Displayable nextDisplayable) {
        Display display = getDisplay();
        if (alert == null) {
            display.setCurrent(nextDisplayable);
        } else {
            display.setCurrent(alert, nextDisplayable);
        }
    }
           
    /**
     * Called by a system to indicated that a command has been invoked on a particular displayable.
     * @param command the Command that ws invoked
     * @param displayable the Displayable where the command was invoked
     */
    public void commandAction(Command command, Displayable displayable) {
        // The commands tested in these separate if statements are matched by identity alone,
        // whatever screen raised them, because they are shared across dynamically built forms. The
        // displayable-based chain further down handles the rest.
        if(command==GoToSMSSuccessP2Command)
        {
            switchDisplayable(null,getSMSSubmittedAlertP2());
        }
        if(command==SMSSuccessOkay)
        {
            // Home from an advert page rebuilds the send form with empty fields, ready for the
            // next message.
            switchDisplayable(null,getSendSMSForm(true));
        }
        if(command==SMSSuccessLink)
        {
             try {
                    ThisMidlet.platformRequest("http://www.linkup.example/ad/GetURL?LogID="+AdvertLogID);
                } catch (ConnectionNotFoundException ex) {
                    ex.printStackTrace();
                }
        }
        if(command==nextRegisterPageCommand)
        {
            switchDisplayable(null,getRegisterFormPage2());
        }
        if(command==backToRegisterPage1Command)
        {
             switchDisplayable(null,getRegisterForm());
        }
        if(command==SMSAdvertSave)
        {
            System.out.println("Trying to save");
            // Saving twice is blocked per advert: HasSaved is cleared by each new successful send
            // and set from saveAdvert's result.
            if(HasSaved)
            {
                System.out.println("Already saved");
                return;
            }
            // The record layout is image|URL|message|logID|detail, matching the indexes
            // getAdvertDisplayForm reads. Any null field is written as the text "null".
            String tmp = EncodedImage +"|"+AdvertURL + "|" + AdvertMessage +"|" + AdvertLogID +"|"+AdvertDetail;
            HasSaved = saveAdvert(tmp.getBytes());
        }
        if(command==ViewSavedAdverts)
        {
            switchDisplayable(null, getAdvertDisplayForm());
        }
        // When the link wait screen succeeds, the advert URL is opened and the user returns to a
        // cleared send form.
        if (displayable == VisitLinkWait)
        {
            if (command == WaitScreen.SUCCESS_COMMAND) {
                try {
                    ThisMidlet.platformRequest(AdvertURL);
                } catch (ConnectionNotFoundException ex) {
                    ex.printStackTrace();
                }
                switchDisplayable(null, getSendSMSForm(true));
            } else if (command == WaitScreen.FAILURE_COMMAND) {
            }
        }
      // This check stands outside the else-if chain. On the second registration page, Ok shows the
      // registration wait screen, which runs registerTask and answers with its success or failure
      // command.
      if (displayable == registerForm2) {
            if (command == okCommand) {
              switchDisplayable(null, getRegisterWait());
          } else if (command == exitCommand1) {
              exitMIDlet();
          }
        }

        // From here each screen is matched once, so a command only counts for the screen that
        // raised it.
        if (displayable == HistoryDetail) {
            if (command == backCommand6) {
                switchDisplayable(null, getHistoryList());
            }
        } else
        if (displayable == HistoryList) {
            if (command == List.SELECT_COMMAND) {
                HistoryListAction();
            } else if (command == backCommand1) {
                // Leaving the history list empties both the vector and the list, so stale entries
                // cannot be paired with a later load.
                switchDisplayable(null, getSendSMSForm(false));
                History.removeAllElements();
                while(HistoryList.size()>0)
                {
                    HistoryList.delete(0);
                }
            } else if (command == itemCommand) {
                // The selected list index is used directly as the vector index, which relies on
                // both being filled in the same order by the history task.
                getHistoryDetailToNumber().setText(((Message)History.elementAt(HistoryList.getSelectedIndex())).ToNumber);
                getHistoryDetailMessage().setText(((Message)History.elementAt(HistoryList.getSelectedIndex())).Message);
                getHistoryDetailSent().setText(((Message)History.elementAt(HistoryList.getSelectedIndex())).SentDate);
                getHistoryDetailReceived().setText(((Message)History.elementAt(HistoryList.getSelectedIndex())).ReceivedDate);                
                
                switchDisplayable(null, getHistoryDetail());
            }
           
        } else if (displayable == OutboxDetail) {
            if (command == backCommand5) {
                switchDisplayable(null, getOutboxList());
            }
        } else if (displayable == OutboxList) {
            if (command == List.SELECT_COMMAND) {
                OutboxListAction();
            } else if (command == backCommand) {
                switchDisplayable(null, getSendSMSForm(false));
                Outbox.removeAllElements();
                while(OutboxList.size()>0)
                {
                    OutboxList.delete(0);
                }
            } else if (command == itemCommand1) {
                // The outbox detail fields are filled from the Message at the selected index
                // before the detail form is shown.
                getOutboxDetailMessage().setText(((Message)Outbox.elementAt(OutboxList.getSelectedIndex())).Message);
                getOutboxDetailSent().setText(((Message)Outbox.elementAt(OutboxList.getSelectedIndex())).SentDate);
                getOutboxDetailToNumber().setText(((Message)Outbox.elementAt(OutboxList.getSelectedIndex())).ToNumber);


                switchDisplayable(null, getOutboxDetail());
            }

        } else if (displayable == PINForm) {
            if (command == exitCommand2) {
                exitMIDlet();
            } else if (command == okCommand1) {
                switchDisplayable (null, getPINWait());
            } else if (command == reEnterNumberCommand) {
                switchDisplayable(null, getRegisterForm());
            }

        } else if (displayable == PINWait) {
            if (command == WaitScreen.FAILURE_COMMAND) {
                // The PIN alert is created once, so its text is replaced on every failure: the
                // server's error text when the task stored one, otherwise the default.
                getPinBadAlert().setString(Error_Message!=null?Error_Message:"Failed to verify PIN!");
                switchDisplayable(getPinBadAlert(), getPINForm());
            } else if (command == WaitScreen.SUCCESS_COMMAND) {
                // The PIN task has already saved the validated record and set hasBeenSetup, so
                // this routing now opens the send form.
                HasBeenSetup();
            } else if (command == cancelCommand3) {
                switchDisplayable(null, getPINForm());
            }

        } else if (displayable == RegisterWait) {
            if (command == WaitScreen.FAILURE_COMMAND) {
                // On failure the registration form is shown again with its fields kept, so the
                // user can correct the one field the message names.
                getRegisterBadAlert().setString(Error_Message!=null?Error_Message:"Failed to register! (Check your cellphone number and try again)");
                switchDisplayable(getRegisterBadAlert(), getRegisterForm());
            } else if (command == WaitScreen.SUCCESS_COMMAND) {
                // After a successful registration the PIN form follows directly; the saved record
                // also reopens it on the next launch.
                switchDisplayable (null, getPINForm());
            } else if (command == cancelCommand2) {
                switchDisplayable(null, getRegisterForm());
            }

        } else if (displayable == SMSSendWait) {
            if (command == WaitScreen.FAILURE_COMMAND) {
                getSMSFailAlert().setString(Error_Message!=null?Error_Message:"Failed to send SMS!");
                switchDisplayable(getSMSFailAlert(), getSendSMSForm(false));
            } else if (command == WaitScreen.SUCCESS_COMMAND) {
                // Success shows the first advert page, whose commands appear after a short delay.
                switchDisplayable(null, getSMSSubmittedAlertP1());
            } else if (command == cancelCommand1) {
                switchDisplayable(null, getSendSMSForm(false));
            }

        } else if (displayable == historyWait) {
            if (command == WaitScreen.FAILURE_COMMAND) {
                getConnectionErrorAlert().setString(Error_Message!=null?Error_Message:"Error. Could not retrieve data.");
                switchDisplayable(getConnectionErrorAlert(), getSendSMSForm(false));
            } else if (command == WaitScreen.SUCCESS_COMMAND) {
                // The history list is shown only if the task parsed at least one entry; otherwise
                // an alert returns to the send form.
                IsHistoryEmpty();
            } else if (command == cancelCommand5) {
                System.out.println("History Cancel");
                switchDisplayable(null, getSendSMSForm(false));
            }

        } else if (displayable == inviteFriendForm) {
            if (command == backCommand4) {
                switchDisplayable(null, getSendSMSForm(false));
            } else if (command == okCommand2) {
                switchDisplayable (null, getInviteFriendWait());
            }

        } else if (displayable == inviteFriendWait) {
            if (command == WaitScreen.FAILURE_COMMAND) {
                getInviteFailAlert().setString(Error_Message!=null?Error_Message:"Failed to invite your friends!");
                switchDisplayable(getInviteFailAlert(), getInviteFriendForm());
            } else if (command == WaitScreen.SUCCESS_COMMAND) {
                // The five invite fields are emptied only after success; after a failure they are
                // kept for a retry.
                for(int i = 0; i < 5; i++)
                {
                    getFriendFields()[i].setString("");
                }
                switchDisplayable (getInviteSuccessAlert(), getSendSMSForm(false));
            } else if (command == cancelCommand6) {
                switchDisplayable(null, getSendSMSForm(false));
            }

        } else if (displayable == outboxWait) {
            if (command == WaitScreen.FAILURE_COMMAND) {
                getConnectionErrorAlert().setString(Error_Message!=null?Error_Message:"Error. Could not retrieve data.");
                switchDisplayable(getConnectionErrorAlert(), getSendSMSForm(false));
            } else if (command == WaitScreen.SUCCESS_COMMAND) {
                IsOutboxEmpty();
            } else if (command == cancelCommand4) {
                switchDisplayable(null, getSendSMSForm(false));
            }

        } else if (displayable == registerForm) {
            if (command == exitCommand1) {
                exitMIDlet();
            }
        } else if (displayable == sendSMSForm) {
            // Looks for the remaining-characters item on the form by identity; the item is
            // appended when absent and removed when present. The flag set here is persisted on the
            // next record write.
            if (command == charCounterCommand) {
                int hasRemainingChars = -1;
                for(int i = 0; i < sendSMSForm.size(); i++)
                {
                    if(sendSMSForm.get(i).equals(getRemainingChars(false)))
                    {
                        hasRemainingChars = i;
                    }
                }
                if(hasRemainingChars==-1)
                {
                    sendSMSForm.append(getRemainingChars(false));
                    DefaultCharCountON = true;
                }else
                {
                    sendSMSForm.delete(hasRemainingChars);
                    DefaultCharCountON = false;
                }
            } else if (command == clearCommand) {
                // Clear All builds a new send form with new, empty fields.
                switchDisplayable(null, getSendSMSForm(true));
            } else if (command == exitCommand) {
                exitMIDlet();
            } else if (command == historyCommand) {
                switchDisplayable(null, getHistoryWait());
            } else if (command == inviteCommand) {
                switchDisplayable(null, getInviteFriendForm());
            } else if (command == outboxCommand) {
                switchDisplayable(null, getOutboxWait());
            } else if (command == sendCommand) {
                // An empty message does nothing; an empty destination is rejected later inside the
                // send task with its own error text.
                if (getMessageField(false).getString().length() != 0) {
                    switchDisplayable(null, getSMSSendWait());
                }
            }
            else if (command == VersionCommand) {
                // The About alert stays until dismissed and then returns to the unchanged send
                // form.
                Alert alert = new Alert(null,"Linkup v2.0\n www.linkup.example\n\nFor support please visit our website.\nFor advertising opportunities please see website or email ads@linkup.example",null,null);
                alert.setTimeout(Alert.FOREVER);
                switchDisplayable(alert, getSendSMSForm(false));
            }

        }
        
    }

    /**
     * Returns an initiliazed instance of exitCommand component.
     * @return the initialized component instance
     */
    public Command getExitCommand() {
        if (exitCommand == null) {
            // Uses EXIT type with priority 5 on the send form.
            exitCommand = new Command("Exit", Command.EXIT, 5);
        }
        return exitCommand;
    }
     

    /**
     * Returns an initiliazed instance of sendSMSForm component.
     * @return the initialized component instance
     */
    public Form getSendSMSForm(boolean Reset) {
        if(Reset)
        {
            while(sendSMSForm.size()>0)
            {
                sendSMSForm.delete(0);
            }
        }
        if (sendSMSForm == null || Reset){

            // A reset also passes true to the field getters, so the new form gets empty To and
            // Message fields.
            sendSMSForm = new Form("", new Item[] { getToField(true), getMessageField(true),cnectdimageitem});
            if(DefaultCharCountON)
            {
                // The counter item is recreated at "100" to match the new, empty message field.
                sendSMSForm.append(getRemainingChars(true));
            }
            sendSMSForm.addCommand(getExitCommand());
            sendSMSForm.addCommand(getSendCommand());
            sendSMSForm.addCommand(getOutboxCommand());
            sendSMSForm.addCommand(getHistoryCommand());
            sendSMSForm.addCommand(getInviteCommand());
            sendSMSForm.addCommand(getClearCommand());
            sendSMSForm.addCommand(getCharCounterCommand());

             sendSMSForm.addCommand(ViewSavedAdverts);
             // A new About command is created on each rebuild; commandAction compares against this
             // field, which always refers to the command on the newest form.
             VersionCommand = new Command("About",Command.SCREEN,100);
             sendSMSForm.addCommand(VersionCommand);

            // This MIDlet receives both the commands and the item changes; the item changes drive
            // the remaining-character count.
            sendSMSForm.setCommandListener(this);
            sendSMSForm.setItemStateListener(this);
        }
        return sendSMSForm;
    }
    /**
     * Returns an initiliazed instance of sendCommand component.
     * @return the initialized component instance
     */
    public Command getSendCommand() {
        if (sendCommand == null){
            sendCommand = new Command("Send", Command.SCREEN, 1);
        }
        return sendCommand;
    }
    /**
     * Returns an initiliazed instance of toField component.
     * @return the initialized component instance
     */
    public TextField getToField(boolean Reset) {
        if (toField == null || Reset){
            // Holds up to 15 characters with phone-number input.
            toField = new TextField("To Number:", null, 15, TextField.PHONENUMBER);
        }
        return toField;
    }
    /**
     * Returns an initiliazed instance of messageField component.
     * @return the initialized component instance
     */
    public TextField getMessageField(boolean Reset) {
        if (messageField == null || Reset){
            // The 100-character limit matches the base that itemStateChanged subtracts from and
            // the counter's starting text.
            messageField = new TextField("Message:", null, 100, TextField.ANY);
        }
        return messageField;
    }
    /**
     * Returns an initiliazed instance of font1 component.
     * @return the initialized component instance
     */
    public Font getFont1() {
        if (font1 == null){
            font1 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        }
        return font1;
    }
    /**
     * Returns an initiliazed instance of SMSSendWait component.
     * @return the initialized component instance
     */
    public WaitScreen getSMSSendWait() {
        if (SMSSendWait == null){
            // The wait screen runs the send task, and its cancel command is matched in
            // commandAction to go back to the send form.
            SMSSendWait = new WaitScreen(getDisplay());
            SMSSendWait.addCommand(getCancelCommand1());
            SMSSendWait.setCommandListener(this);
            SMSSendWait.setText("Connecting...");
            SMSSendWait.setTask(getSendSMSTask());
            SMSSendWait.setImage(Cyvanix1Img);
        }
        return SMSSendWait;
    }
    /**
     * Returns an initiliazed instance of sendSMSTask component.
     * @return the initialized component instance
     */
    public SimpleCancellableTask getSendSMSTask() {
        if (sendSMSTask == null){
            sendSMSTask = new SimpleCancellableTask();
            sendSMSTask.setExecutable(new Executable() {
                public void execute () throws Exception {
                    Error_Message = null;

                    // Checking before opening the connection means an empty destination costs no
                    // network round trip.
                    if(toField.getString().length() == 0)
                    {
                        Error_Message = "Enter a destination number!";
                        throw new Exception("Enter a destination number!");
                    }

                    // Output and input are opened on one connection, and the writer uses the
                    // platform's default character encoding.
                    StreamConnection connection = (StreamConnection) Connector.open(URL);
                    OutputStream out = connection.openOutputStream();
                    InputStream in = connection.openDataInputStream();
                    OutputStreamWriter writer = new OutputStreamWriter(out);
                    
                    try {
                        // The request is a series of semicolon-terminated lines: version, source
                        // number, hash with counter, message, destination, then the Send verb. The
                        // message text is written as typed, with no escaping of ";" or "|".
                        writer.write("VER|" + VERSION + ";");
                        writer.write("Source|" + CellphoneNumber + ";");
                        writer.write("PIN|" + CreatePINHash()+"|"+LoginCount+";");
                        writer.write("Message|" + messageField.getString()+";");
                        String dest = toField.getString();
                        writer.write("Dest|" + dest+";");
                        writer.write("Send;");
                        writer.flush();
                        char SuccessOrFail = (char)in.read();
                        // 'B': the server sends its login count, so resend with a fresh hash
                        if(SuccessOrFail=='B')
                        {
                            // The server's counter replaces LoginCount, so the repeated request
                            // below carries a hash built from the counter the server expects.
                            GetLoginCount(in);
                            writer.write("VER|" + VERSION + ";");
                            writer.write("Source|" + CellphoneNumber + ";");
                            writer.write("PIN|" + CreatePINHash()+"|"+LoginCount+";");
                            writer.write("Message|" + messageField.getString()+";");
                            writer.write("Dest|" + dest + ";");
                            writer.write("Send;");
                            writer.flush();
                            SuccessOrFail = (char)in.read();

                        }
                        if(SuccessOrFail=='M')//ERROR
                        {
                           // GetError reads the server's text up to ";" into Error_Message, which
                           // the failure alert then shows.
                           GetError(in);
                           throw new Exception();
                        }
                        if(SuccessOrFail=='S')//SUCCESS
                        {
                           // The success payload is read up to ";" and split on "|" into message,
                           // image text, URL, log ID and detail, in that order.
                           String result[] = parseSuccess(in);
                             AdvertMessage = result[0];
                             //IMAGE IN [1]
                             EncodedImage = result[1];
                             AdvertURL = result[2];
                             AdvertLogID = result[3];
                             AdvertDetail = result[4];

                             // The advert image is decoded here, inside the task, so the first
                             // advert page can show it straight away.
                             byte[] ImageData = Base64.decode(EncodedImage);
                             AdvertImage = Image.createImage(ImageData,0,ImageData.length);
                             HasSaved = false;
                           

                        }else
                        {
                            // Any status other than 'S' after the retry is a failure with this
                            // generic text.
                            Error_Message = "SMS Send Failed";
                            throw new Exception("SMS Send Failed");
                        }

                    }finally {
                        // The counter advance and record rewrite run on success and failure alike,
                        // before the goodbye line is sent.
                        updateLoginCount();
                        try {
                            // "Bye;" ends the exchange. The inner finally still closes the input
                            // and the connection if writing it throws.
                            writer.write("Bye;");
                            writer.flush();

                            writer.close();
                        } finally {
                            in.close();
                            connection.close();
                        }
                    }
                }
            });
        }
        return sendSMSTask;
    }

     /**
      * Opens the send form once set up; otherwise hasReceivedPIN chooses between the PIN form and
      * registration.
      */
     public void HasBeenSetup() {
             if(hasBeenSetup)
                 switchDisplayable(null, getSendSMSForm(false));
             else
                 hasReceivedPIN();
         }
    

     /**
      * Returns an initiliazed instance of registerForm component.
      * @return the initialized component instance
      */
     public Form getRegisterForm() {
         if (registerForm == null) {
             registerForm = new Form("", new Item[] { getRegisterField() });
             registerForm.addCommand(getExitCommand1());
             registerForm.addCommand(nextRegisterPageCommand);
             registerForm.setCommandListener(this);

              // MULTIPLE with a single entry acts as a checkbox; registerTask requires index 0 to
              // be selected.
              Terms = new ChoiceGroup("Agree to Terms and Conditions as per linkup.example:",ChoiceGroup.MULTIPLE);
              Terms.append("Yes, Agreed",null);


             
             Operator = new ChoiceGroup ("Mobile Operator:",ChoiceGroup.EXCLUSIVE);
             Operator.append("Choose Operator",null);
             Operator.append("Vodacom",null);
             Operator.append("MTN",null);
             Operator.append("Cell C",null);
             Operator.append("Virgin",null);

             HandsetMake = new ChoiceGroup ("Handset Make:",ChoiceGroup.EXCLUSIVE);
             HandsetMake.append("Choose Handset Make",null);
             HandsetMake.append("BlackBerry",null);
             HandsetMake.append("LG",null);
             HandsetMake.append("Motorola",null);
             HandsetMake.append("Nokia",null);
             HandsetMake.append("Samsung",null);
             HandsetMake.append("Sony Ericsson",null);
             HandsetMake.append("Vodafone",null);
             HandsetMake.append("Other (Specify)",null);

             // Filled when the make is "Other (Specify)", and sent in every registration either
             // way.
             HandsetMakeSpecify = new TextField("Other (Specify Make):","",50,TextField.NON_PREDICTIVE);
            HandsetModel = new TextField("Handset Model:","",50,TextField.NON_PREDICTIVE);



             registerForm.append("All fields are required");
             registerForm.append(Operator);
             registerForm.append(HandsetMake);
             registerForm.append(HandsetMakeSpecify);
             registerForm.append(HandsetModel);
             registerForm.append(Terms);
         }
         return registerForm;
     }
     
     
     /**
      * Builds the second registration page once, with name, birth date, email, gender, home
      * language and closest city. Back returns to the same first-page instance, so entered values
      * survive the move between pages.
      */
     public Form getRegisterFormPage2(){
         if(registerForm2 == null)
         {            
            registerForm2 = new Form("");
            registerForm2.addCommand(getExitCommand1());
            registerForm2.addCommand(getOkCommand());
            registerForm2.addCommand(backToRegisterPage1Command);
            registerForm2.setCommandListener(this);

            
             FullName = new TextField("Full Name:",null,128,TextField.ANY);
             DOB = new DateField("Date of birth:",DateField.DATE);
             Email = new TextField("Email:",null,64,TextField.EMAILADDR);

             // Index 0 is a placeholder, so registerTask sends the selected index minus one: Male
             // is 0 and Female is 1.
             Gender = new ChoiceGroup("Gender:",ChoiceGroup.EXCLUSIVE);
             Gender.append("Choose Gender",null);
             Gender.append("Male",null);
             Gender.append("Female",null);

             ClosestCity = new ChoiceGroup("Closest City:",ChoiceGroup.EXCLUSIVE);
             ClosestCity.append("Choose City",null);
             ClosestCity.append("Other",null);
             ClosestCity.append("Bloemfontein",null);
             ClosestCity.append("Cape Town",null);
             ClosestCity.append("Durban",null);
             ClosestCity.append("East London",null);
             ClosestCity.append("Johannesburg",null);
             ClosestCity.append("Kimberly",null);
             ClosestCity.append("Nelspruit",null);
            ClosestCity.append("Pietermaritzburg",null);
             ClosestCity.append("Polokwane",null);
             ClosestCity.append("Port Elizabeth",null);
             ClosestCity.append("Pretoria",null);
             ClosestCity.append("Rustenburg",null);

             HomeLanguage = new ChoiceGroup("Home Language:",ChoiceGroup.EXCLUSIVE);
             HomeLanguage.append("Choose Home Language",null);
             HomeLanguage.append("English",null);
             HomeLanguage.append("Afrikaans",null);
             HomeLanguage.append("IsiZulu",null);
             HomeLanguage.append("IsiXhosa",null);
             HomeLanguage.append("Setswana",null);
             HomeLanguage.append("Sepedi",null);
             HomeLanguage.append("Sesotho",null);
             HomeLanguage.append("Other",null);

             registerForm2.append("All fields are required");
             registerForm2.append(FullName);
             registerForm2.append(DOB);
             registerForm2.append(Email);
             registerForm2.append(Gender);
             registerForm2.append(HomeLanguage);
             registerForm2.append(ClosestCity);
             

         }
         return registerForm2;
     }


     /**
      * Returns an initiliazed instance of exitCommand1 component.
      * @return the initialized component instance
      */
    public Command getExitCommand1() {
        if (exitCommand1 == null) {
            // Shared by both registration pages and matched for each of them in commandAction.
            exitCommand1 = new Command("Exit", Command.EXIT, 0);
        }
        return exitCommand1;
    }
    
    /**
      * Returns an initiliazed instance of okCommand component.
      * @return the initialized component instance
      */
     public Command getOkCommand() {
         if (okCommand == null) {
             okCommand = new Command("Ok", Command.OK, 0);
         }
         return okCommand;
     }
    
    
     /**
      * Returns an initiliazed instance of registerField component.
      * @return the initialized component instance
      */
     public TextField getRegisterField() {
         if (registerField == null) {
             // Accepts up to 32 characters. Its text becomes CellphoneNumber only when
             // registerTask has passed all checks.
             registerField = new TextField("Enter your cellphone number:", null, 32, TextField.PHONENUMBER);
         }
         return registerField;
     }


    /**
     * Returns an initiliazed instance of RegisterWait component.
     * @return the initialized component instance
     */
    public WaitScreen getRegisterWait() {
        if (RegisterWait == null){
            // Runs registerTask; cancelling returns to the first registration page.
            RegisterWait = new WaitScreen(getDisplay());
            RegisterWait.addCommand(getCancelCommand2());
            RegisterWait.setCommandListener(this);
            RegisterWait.setText("Registering...");
            RegisterWait.setTask(getRegisterTask());

            RegisterWait.setImage(Cyvanix1Img);
        }
        return RegisterWait;
    }

    /**
     * Returns an initiliazed instance of SMSFailAlert component.
     * @return the initialized component instance
     */
    public Alert getSMSFailAlert() {
        if (SMSFailAlert == null){
            // The text is set only when the alert is first created; later failures replace it in
            // commandAction through setString.
            SMSFailAlert = new Alert("", Error_Message!=null?Error_Message:"Failed to send SMS!", null, null);
            SMSFailAlert.setTimeout(Alert.FOREVER);
        }
        return SMSFailAlert;
    }
    /**
     * Returns an initiliazed instance of SMSSubmittedAlertP1 component.
     * @return the initialized component instance
     */
    public Form getSMSSubmittedAlertP1() {

        //Commands for this form are set on a timer after 3 seconds

        final Form form = new Form("Sending SMS...");
        // Shows the advert image decoded by the send task, with the URL below it as a hyperlink
        // item.
        ImageItem adv = new ImageItem(null, AdvertImage, ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, null);
        form.append(adv);        
        StringItem advurl = new StringItem(null,AdvertURL,StringItem.HYPERLINK);
        form.append(advurl);
        form.setCommandListener(this);

        final Timer timer = new Timer();
        timer.schedule(new TimerTask(){

            public void run() {
                form.addCommand(GoToSMSSuccessP2Command);
                form.addCommand(SMSSuccessLink);
                form.addCommand(SMSAdvertSave);
                // Cancelling the timer inside its own task ends the timer thread after this single
                // run.
                timer.cancel();
            }
        }, 3000);

        return form;
    }
     /**
      * Builds the second advert page with the advert text in a large bold font and the URL, plus
      * Home, Visit and Save.
      */
     public Form getSMSSubmittedAlertP2() {
         Form form = new Form("Successfully Sent");

         StringItem advtext = new StringItem(null, AdvertMessage);
         advtext.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_LARGE));
         form.append(advtext);

         StringItem advurl = new StringItem(null,AdvertURL,StringItem.HYPERLINK);
         form.append(advurl);

         form.setCommandListener(this);
         form.addCommand(SMSSuccessOkay);
         form.addCommand(SMSSuccessLink);
         form.addCommand(SMSAdvertSave); 

         return form;
     }
     
     
    /**
     * Returns an initiliazed instance of registerTask component.
     * @return the initialized component instance
     */
    public SimpleCancellableTask getRegisterTask() {
        if (registerTask == null){
            registerTask = new SimpleCancellableTask();
            registerTask.setExecutable(new Executable() {
                public void execute () throws Exception {

                    if(Operator.getSelectedIndex()==0)
                    {
                        Error_Message = "You must specify your mobile operator.";
                        throw new Exception();
                    }
                    if(HandsetMake.getSelectedIndex()==0)
                    {
                        Error_Message = "You must specify your handset make.";
                        throw new Exception(); 
                    }
                    if(HandsetModel.getString().length()==0)
                    {
                        Error_Message = "You must enter your handset model.";
                        throw new Exception();
                    }
                    if(!Terms.isSelected(0))
                    {
                        Error_Message = "You must agree to the terms and conditions to use Linkup.";
                        throw new Exception();
                    }
                    // A full name shorter than 6 characters is rejected.
                    if(FullName.getString().length()<6)
                    {
                        Error_Message = "You must enter your name and surname.";
                        throw new Exception();
                    }
                    if(DOB.getDate()==null)
                    {
                        Error_Message = "You must enter a valid date of birth.";
                        throw new Exception();
                    }
                    // The birth year must be at least 1920 and at most ten years before the
                    // current year. For a current year Y, Y-10 passes and Y-9 fails.
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(DOB.getDate());
                    if(cal.get(Calendar.YEAR)<1920)
                    {
                        Error_Message = "You must enter a valid date of birth.";
                        throw new Exception();
                    }
                    if(cal.get(Calendar.YEAR)>(Calendar.getInstance()).get(Calendar.YEAR)-10)
                    {
                        Error_Message = "You must enter a valid date of birth.";
                        throw new Exception();
                    }
                    // The only email check is that the text contains "@".
                    if(Email.getString().indexOf("@")<0)
                    {
                        Error_Message = "You must enter your valid email address.";
                        throw new Exception();
                    }
                    if(Gender.getSelectedIndex()==0)
                    {
                        Error_Message = "You must specify your gender.";
                        throw new Exception();
                    }
                    if(ClosestCity.getSelectedIndex()==0)
                    {
                        Error_Message = "You must specify your closest city.";
                        throw new Exception();
                    }
                    if(HomeLanguage.getSelectedIndex()==0)
                    {
                        Error_Message = "You must specify your home language.";
                        throw new Exception();
                    }

                    // Clearing the message here means a transport or reply failure after this
                    // point shows the alert's default text, unless the server sends an 'M' reply.
                    Error_Message = null;
                    CellphoneNumber = registerField.getString();
                    StreamConnection connection = (StreamConnection) Connector.open(URL);
                    OutputStream out = connection.openOutputStream();
                    InputStream in = connection.openDataInputStream();
                        OutputStreamWriter writer = new OutputStreamWriter(out);
                        
                        try {
                            writer.write("VER|" + VERSION + ";");
                            // The registration line carries number, name, birth date as
                            // milliseconds since the epoch, email, gender index, then the texts of
                            // city, make, specified make, model, operator and home language,
                            // separated by "|". No hash is sent, since no PIN exists yet.
                            writer.write("Register|" + CellphoneNumber + "|");
                            writer.write(FullName.getString()+"|");
                            writer.write(DOB.getDate().getTime()+"|");
                            writer.write(Email.getString()+"|");
                            writer.write((Gender.getSelectedIndex()-1)+"|");
                            writer.write(ClosestCity.getString(ClosestCity.getSelectedIndex())+"|");
                            writer.write(HandsetMake.getString(HandsetMake.getSelectedIndex())+"|");
                            writer.write(HandsetMakeSpecify.getString()+"|");
                            writer.write(HandsetModel.getString()+"|");
                            writer.write(Operator.getString(Operator.getSelectedIndex())+"|");
                            writer.write(HomeLanguage.getString(HomeLanguage.getSelectedIndex())+";");
                            writer.flush();
                            char SuccessOrFail = (char)in.read();
                            // After an 'M' reply the server's text is stored and the else branch
                            // below still throws.
                            if(SuccessOrFail=='M')
                            {
                               GetError(in);
                            }
                            if(SuccessOrFail=='S')
                            {
                               //OK
                            }else
                            {
                                throw new Exception("Register Failed");
                            }
                            // Writing the number with the not-validated flag makes the next launch
                            // open the PIN form. This task does not call updateLoginCount.
                            saveCellphoneNumber(CellphoneNumber, false);
                        }finally {
                            try {
                                writer.write("Bye;");
                                writer.flush();

                                writer.close();
                            } finally {
                                in.close();
                                connection.close();
                            }
                        }
                }
            });
        }
        return registerTask;
    }
     
    /**
     * Returns an initiliazed instance of PINForm component.
     * @return the initialized component instance
     */
    public Form getPINForm() {
        // Built once with an instruction text, the PIN field and Exit, Ok and Re-enter Cellphone
        // Number commands; the field keeps its text between attempts.
        if (PINForm == null){
            PINForm = new Form("", new Item[] { getStringItem(), getPinField() });
            PINForm.addCommand(getExitCommand2());
            PINForm.addCommand(getOkCommand1());
            PINForm.addCommand(getReEnterNumberCommand());
            PINForm.setCommandListener(this);
        }
        return PINForm;
    }
    


    /**
     * Returns an initiliazed instance of stringItem component.
     * @return the initialized component instance
     */
    public StringItem getStringItem() {
        if (stringItem == null){
            stringItem = new StringItem("PIN Entry", "A PIN number will be SMSed to the cellphone number you have provided.");
        }
        return stringItem;
    }

    
    /**
     * Returns an initiliazed instance of pinField component.
     * @return the initialized component instance
     */
    public TextField getPinField() {
        if (pinField == null){
            // Takes up to 5 characters of any kind; the task upper-cases and trims the entry
            // before use.
            pinField = new TextField("Enter your PIN number:", null, 5, TextField.ANY);
        }
        return pinField;
    }
    


    /**
     * Returns an initiliazed instance of exitCommand2 component.
     * @return the initialized component instance
     */
    public Command getExitCommand2() {
        if (exitCommand2 == null){
            exitCommand2 = new Command("Exit", Command.EXIT, 2);
        }
        return exitCommand2;
    }
    

    /**
     * Returns an initiliazed instance of okCommand1 component.
     * @return the initialized component instance
     */
    public Command getOkCommand1() {
        if (okCommand1 == null){
            okCommand1 = new Command("Ok", Command.OK, 1);
        }
        return okCommand1;
    }
    


    /**
     * Returns an initiliazed instance of PINWait component.
     * @return the initialized component instance
     */
    public WaitScreen getPINWait() {
        if (PINWait == null){
            // Runs validatePINTask; cancelling returns to the PIN form.
            PINWait = new WaitScreen(getDisplay());
            PINWait.addCommand(getCancelCommand3());
            PINWait.setCommandListener(this);
            PINWait.setText("Validating PIN...");
            PINWait.setTask(getValidatePINTask());
            PINWait.setImage(Cyvanix1Img);


        }
        return PINWait;
    }
    


    /**
     * Returns an initiliazed instance of validatePINTask component.
     * @return the initialized component instance
     */
    public SimpleCancellableTask getValidatePINTask() {
        if (validatePINTask == null){
            validatePINTask = new SimpleCancellableTask();
            validatePINTask.setExecutable(new Executable() {
                public void execute () throws Exception {
                    Error_Message = null;
                    StreamConnection connection = (StreamConnection) Connector.open(URL);
                    OutputStream out = connection.openOutputStream();
                    InputStream in = connection.openDataInputStream();
                    OutputStreamWriter writer = new OutputStreamWriter(out);

                    try {
                        // PIN must be set before CreatePINHash is called, since the hash includes
                        // it.
                        PIN = getPinField().getString().toUpperCase().trim();
                        writer.write("VER|" + VERSION + ";");
                        // The validation line carries number, hash and plain counter, so the
                        // server can recompute the same hash.
                        writer.write("ValidPIN|" + CellphoneNumber + "|" + CreatePINHash()+"|"+LoginCount+";");
                        writer.flush();
                        char SuccessOrFail = (char)in.read();
                        if(SuccessOrFail=='B')
                        {
                            GetLoginCount(in);
                            writer.write("VER|" + VERSION + ";");
                            writer.write("ValidPIN|" + CellphoneNumber + "|" + CreatePINHash()+"|"+LoginCount+";");
                            writer.flush();
                            SuccessOrFail = (char)in.read();
                        }
                        if(SuccessOrFail=='M')
                        {
                           GetError(in);
                        }
                        if(SuccessOrFail=='S')
                        {
                           //OK
                        }else
                        {
                            throw new Exception("PIN Validate Fail");
                        }
                        // Only reached on 'S'; a failure throws first, leaving the record in the
                        // not-validated layout, which updateLoginCount then rewrites.
                        saveCellphoneNumber(CellphoneNumber, true);
                    }finally {
                        updateLoginCount();
                        try {
                            writer.write("Bye;");
                            writer.flush();

                            writer.close();
                        } finally {
                            in.close();
                            connection.close();
                        }
                    }
                }
            });
        }
        return validatePINTask;
    }
    
    /**
     * Returns an initiliazed instance of RegisterBadAlert component.
     * @return the initialized component instance
     */
    public Alert getRegisterBadAlert() {
        if (RegisterBadAlert == null){
            // As with the other alerts, the constructor text is used only on first creation;
            // commandAction sets the current message each time.
            RegisterBadAlert = new Alert("", Error_Message!=null?Error_Message:"Your registration could not be complete. Check your cellphone number and try again.", null, null);
            RegisterBadAlert.setTimeout(Alert.FOREVER);
        }
        return RegisterBadAlert;
    }
    



    /**
     * Returns an initiliazed instance of ticker component.
     * @return the initialized component instance
     */
    public Ticker getTicker() {
        if (ticker == null){
            ticker = new Ticker ("Please Wait...");
        }
        return ticker;
    }
    
    /**
     * Returns an initiliazed instance of outboxCommand component.
     * @return the initialized component instance
     */
    public Command getOutboxCommand() {
        if (outboxCommand == null){
            outboxCommand = new Command("Outbox", Command.SCREEN, 5);
        }
        return outboxCommand;
    }
    
    /**
     * Returns an initiliazed instance of OutboxList component.
     * @return the initialized component instance
     */
    public List getOutboxList() {
        if (OutboxList == null){
            // IMPLICIT makes a selection raise SELECT_COMMAND. The empty flags array matches the
            // list's size of zero at creation.
            OutboxList = new List("", Choice.IMPLICIT);
            OutboxList.addCommand(getBackCommand());
            OutboxList.addCommand(getItemCommand1());
            OutboxList.setCommandListener(this);
            OutboxList.setSelectedFlags(new boolean[]{});
        }
        return OutboxList;
    }
    
    
    public void OutboxListAction(){
        
       getOutboxList().getString(getOutboxList().getSelectedIndex());
    
    }
    /**
     * Returns an initiliazed instance of outboxWait component.
     * @return the initialized component instance
     */
    public WaitScreen getOutboxWait() {
        if (outboxWait == null){
            // Runs the outbox task; its success command leads to IsOutboxEmpty.
            outboxWait = new WaitScreen(getDisplay());
            outboxWait.addCommand(getCancelCommand4());
            outboxWait.setCommandListener(this);
            outboxWait.setText("Loading Outbox");
            outboxWait.setTask(getOutboxLoadTask());
            outboxWait.setImage(Cyvanix1Img);
        }
        return outboxWait;
    }
    
    
    /**
     * Returns an initiliazed instance of OutboxLoadTask component.
     * @return the initialized component instance
     */
    public SimpleCancellableTask getOutboxLoadTask() {
        if (OutboxLoadTask == null){
            OutboxLoadTask = new SimpleCancellableTask();
            OutboxLoadTask.setExecutable(new Executable() {
                public void execute () throws Exception {

                    Error_Message = null;
                    Outbox.removeAllElements();
                    getOutboxList().deleteAll();
                    StreamConnection connection = (StreamConnection) Connector.open(URL);
                    OutputStream out = connection.openOutputStream();
                    InputStream in = connection.openDataInputStream();
                    OutputStreamWriter writer = new OutputStreamWriter(out);
                    // The status byte is read straight from the stream, and the payload is read
                    // through this reader over the same stream.
                    InputStreamReader reader = new InputStreamReader(in);
                    try {
                        
                        writer.write("VER|" + VERSION + ";");
                        writer.write("Source|" + CellphoneNumber + ";");
                        writer.write("PIN|" + CreatePINHash()+"|"+LoginCount+";");
                        writer.write("Outbox;");
                        writer.flush();

                        StringBuffer buf = new StringBuffer();
                        char SuccessOrFail = (char)in.read();
                        if(SuccessOrFail=='B')
                        {
                            GetLoginCount(in);
                            writer.write("VER|" + VERSION + ";");
                            writer.write("Source|" + CellphoneNumber +";");
                            writer.write("PIN|" + CreatePINHash()+"|"+LoginCount+";");
                            writer.write("Outbox;");
                            writer.flush();
                            SuccessOrFail = (char)in.read();
                        }
                        if(SuccessOrFail=='M')
                        {GetError(in);}
                        
                        // Reads payload characters until ";", end of stream (-1) or a zero
                        // character. Reaching end of stream or getting an empty payload makes the
                        // load fail.
                        int input = reader.read();
                        char inputc = (char)input;
                        while (input > 0 && inputc != ';') {
                            buf.append(inputc);
                            input = reader.read();
                            inputc = (char)input;
                        }
                        if (input < 0)
                        {
                            throw new Exception();
                        }
                        String result = buf.toString();
                        if (result.length() == 0)
                        {
                            throw new Exception();
                        }
                        // "No Results" leaves both containers empty, so IsOutboxEmpty shows the
                        // no-messages alert.
                        if (result.equals("No Results"))
                        {
                        }
                        else {
                            // Example: "a|b|c|d#item#e|f|g|h" gives two records of four fields
                            // each. Any record without exactly four fields fails the whole load.
                            String[] items = explode(result,"#item#");
                            for (int i = 0; i < items.length; i++) {
                                String[] parts = explode(items[i],"|");
                                if (parts.length != 4)
                                {
                                    throw new Exception();
                                }
                                Message msg = new Message(parts[0], parts[1], parts[2], parts[3], null);
                                Outbox.addElement(msg);
                                // Each list entry shows the message's status and destination
                                // number, at the same index as its Message in Outbox.
                                getOutboxList().append("" + msg.Status + " : " + msg.ToNumber, null);
                                
                            }
                        }
                    } finally{    
                           updateLoginCount();
                        try {
                            writer.write("Bye;");
                            writer.flush();
                            writer.close();
                        } finally {
                            in.close();
                            connection.close();
                        }
                    }
                }
            });
        }
        return OutboxLoadTask;
    }
    /**
     * Returns an initiliazed instance of backCommand component.
     * @return the initialized component instance
     */
    public Command getBackCommand() {
        if (backCommand == null){
            backCommand = new Command("Back", Command.BACK, 0);
        }
        return backCommand;
    }

    /**
     * Returns an initiliazed instance of historyCommand component.
     * @return the initialized component instance
     */
    public Command getHistoryCommand() {
        if (historyCommand == null){
            historyCommand = new Command("History", Command.SCREEN, 5);
        }
        return historyCommand;
    }
    /**
     * Returns an initiliazed instance of backCommand1 component.
     * @return the initialized component instance
     */
    public Command getBackCommand1() {
        if (backCommand1 == null){
            backCommand1 = new Command("Back", Command.BACK, 0);
        }
        return backCommand1;
    }
    /**
     * Returns an initiliazed instance of historyWait component.
     * @return the initialized component instance
     */
    public WaitScreen getHistoryWait() {
        if (historyWait == null){
            historyWait = new WaitScreen(getDisplay());
            historyWait.addCommand(getCancelCommand5());
            historyWait.setCommandListener(this);
            historyWait.setText("Loading History");
            historyWait.setTask(getHistoryLoadTask());
            historyWait.setImage(Cyvanix1Img);

        }
        return historyWait;
    }


    /**
     * Returns an initiliazed instance of HistoryList component.
     * @return the initialized component instance
     */
    public List getHistoryList() {
        if (HistoryList == null){
            // IMPLICIT list whose entries match History by index; Back clears both in
            // commandAction.
            HistoryList = new List("", Choice.IMPLICIT);
            HistoryList.addCommand(getBackCommand1());
            HistoryList.addCommand(getItemCommand());
            HistoryList.setCommandListener(this);
        }
        return HistoryList;
    }
    public void HistoryListAction(){
        getHistoryList().getString(getHistoryList().getSelectedIndex());
    }
    /**
     * Returns an initiliazed instance of ConnectionErrorAlert component.
     * @return the initialized component instance
     */
    public Alert getConnectionErrorAlert() {
        if (ConnectionErrorAlert == null){
            // Shared by the outbox and history waits for failures; commandAction sets the current
            // text before showing it.
            ConnectionErrorAlert = new Alert("", Error_Message!=null?Error_Message:"Error. Could not retrieve data.", null, null);
            ConnectionErrorAlert.setTimeout(Alert.FOREVER);
        }
        return ConnectionErrorAlert;
    }
    
    
    
    /**
     * Returns an initiliazed instance of HistoryLoadTask component.
     * @return the initialized component instance
     */
    public SimpleCancellableTask getHistoryLoadTask() {
        // Loads delivered messages with the same exchange as the outbox task, but uses the History
        // verb, requires five fields per record and lists only the destination number.
        if (HistoryLoadTask == null){
            HistoryLoadTask = new SimpleCancellableTask();
            HistoryLoadTask.setExecutable(new Executable() {
                public void execute () throws Exception {

                    Error_Message = null;
                    History.removeAllElements();
                    getHistoryList().deleteAll();
                    StreamConnection connection = (StreamConnection) Connector.open(URL);
                    OutputStream out = connection.openOutputStream();
                    InputStream in = connection.openDataInputStream();

                    OutputStreamWriter writer = new OutputStreamWriter(out);
                    InputStreamReader reader = new InputStreamReader(in);
                    try{
                        writer.write("VER|" + VERSION + ";");
                        writer.write("Source|" + CellphoneNumber + ";");
                        writer.write("PIN|" + CreatePINHash()+"|"+LoginCount+";");
                        writer.write("History;");
                        writer.flush();

                        StringBuffer buf = new StringBuffer();

                        char SuccessOrFail = (char)in.read();
                        if(SuccessOrFail=='B')
                        {
                            GetLoginCount(in);
                            writer.write("VER|" + VERSION + ";");
                            writer.write("Source|" + CellphoneNumber +";");
                            writer.write("PIN|" + CreatePINHash()+"|"+LoginCount+";");
                            writer.write("History;");
                            writer.flush();
                            SuccessOrFail = (char)in.read();
                        }

                        if(SuccessOrFail=='M')
                        {GetError(in);}
                        
                        int input = reader.read();
                        char inputc = (char)input;
                        while (input > 0 && inputc != ';') {
                            buf.append(inputc);
                            input = reader.read();
                            inputc = (char)input;
                        }
                        if (input < 0){
                            throw new Exception();}
                        String result = buf.toString();
                        if (result.length() == 0)
                        {
                            throw new Exception();
                        }
                        if (result.equals("No Results"))
                        {
                          
                        }
                        else {
                            String[] items = explode(result,"#item#");
                            for (int i = 0; i < items.length; i++) {
                                String[] parts = explode(items[i],"|");
                                // The fifth field is passed as the last constructor argument;
                                // outbox records pass null there instead.
                                if (parts.length != 5)
                                {
                                    throw new Exception();
                                }
                                Message msg = new Message(parts[0], parts[1], parts[2], parts[3], parts[4]);
                                History.addElement(msg);

                                getHistoryList().append(msg.ToNumber, null);
                            }
                        }
                    }finally {
                        updateLoginCount();
                        try {
                            writer.write("Bye;");
                            writer.flush();

                            writer.close();
                        } finally {
                            in.close();
                            connection.close();
                        }
                    }
                }
            });
        }
        return HistoryLoadTask;
    }
    
    
    /**
     * Returns an initiliazed instance of backCommand2 component.
     * @return the initialized component instance
     */
    public Command getBackCommand2() {
        if (backCommand2 == null){
            backCommand2 = new Command("Back", Command.BACK, 0);
        }
        return backCommand2;
    }
    /**
     * Returns an initiliazed instance of itemCommand component.
     * @return the initialized component instance
     */
    public Command getItemCommand() {
        if (itemCommand == null){
            itemCommand = new Command("Item", Command.ITEM, 0);
        }
        return itemCommand;
    }
    /**
     * Returns an initiliazed instance of backCommand3 component.
     * @return the initialized component instance
     */
    public Command getBackCommand3() {
        if (backCommand3 == null){
            backCommand3 = new Command("Back", Command.BACK, 0);
        }
        return backCommand3;
    }
    /**
     * Returns an initiliazed instance of itemCommand1 component.
     * @return the initialized component instance
     */
    public Command getItemCommand1() {
        if (itemCommand1 == null){
            itemCommand1 = new Command("Item", Command.ITEM, 0);
        }
        return itemCommand1;
    }

    
    /**
     * Returns an initiliazed instance of remainingChars component.
     * @return the initialized component instance
     */
    public StringItem getRemainingChars(boolean Reset) {
        if (remainingChars == null || Reset){
            // A new item always starts at "100", matching an empty message field. With Reset, the
            // caller must not keep the old item on a form.
            remainingChars = new StringItem("Remaining characters", "100");
        }
        return remainingChars;
    }
    /**
     * Returns an initiliazed instance of inviteCommand component.
     * @return the initialized component instance
     */
    public Command getInviteCommand() {
        if (inviteCommand == null){
            // Opens the five-number invite form.
            inviteCommand = new Command("Invite a Friend", Command.SCREEN, 5);
        }
        return inviteCommand;
    }
    /**
     * Returns an initiliazed instance of backCommand4 component.
     * @return the initialized component instance
     */
    public Command getBackCommand4() {
        if (backCommand4 == null){
            backCommand4 = new Command("Back", Command.BACK, 0);
        }
        return backCommand4;
    }
    /**
     * Returns an initiliazed instance of okCommand2 component.
     * @return the initialized component instance
     */
    public Command getOkCommand2() {
        if (okCommand2 == null){
            okCommand2 = new Command("Invite", Command.OK, 0);
        }
        return okCommand2;
    }
    /**
     * Returns an initiliazed instance of inviteFriendForm component.
     * @return the initialized component instance
     */
    public Form getInviteFriendForm() {
        if (inviteFriendForm == null){
            // The form is built from the five friend fields, so entered numbers stay on it between
            // visits until a successful invite clears them.
            inviteFriendForm = new Form("", getFriendFields());
            inviteFriendForm.addCommand(getBackCommand4());
            inviteFriendForm.addCommand(getOkCommand2());
            inviteFriendForm.setCommandListener(this);
        }
        return inviteFriendForm;
    }
    
    
    /**
     * Returns an initiliazed instance of friendField component.
     * @return the initialized component instance
     */
    public TextField[] getFriendFields() {
        // The first field's long label doubles as the instruction; the others are labelled "Friend
        // 2:" to "Friend 5:" from i+1.
        if (friendField == null){
            friendField = new TextField[5];
            friendField[0] = new TextField("Enter your friend's number to send them an invite request.", null, 15, TextField.PHONENUMBER);
            for(int i = 1; i < 5; i++){
                friendField[i] = new TextField("Friend "+(i+1)+": ", null, 15, TextField.PHONENUMBER);

            }
        }
        return friendField;
    }
    /**
     * Returns an initiliazed instance of inviteFriendWait component.
     * @return the initialized component instance
     */
    public WaitScreen getInviteFriendWait() {
        if (inviteFriendWait == null){
            inviteFriendWait = new WaitScreen(getDisplay());
            inviteFriendWait.addCommand(getCancelCommand6());
            inviteFriendWait.setCommandListener(this);
            inviteFriendWait.setText("Sending Invite");
            inviteFriendWait.setTask(getInviteTask());
            inviteFriendWait.setImage(Cyvanix1Img);
        }
        return inviteFriendWait;
    }
    /**
     * Returns an initiliazed instance of inviteFailAlert component.
     * @return the initialized component instance
     */
    public Alert getInviteFailAlert() {
        if (inviteFailAlert == null){
            inviteFailAlert = new Alert("", Error_Message!=null?Error_Message:"Your invitation could not be sent.", null, AlertType.ERROR);
            inviteFailAlert.setTimeout(Alert.FOREVER);
        }
        return inviteFailAlert;
    }
    /**
     * Returns an initiliazed instance of inviteSuccessAlert component.
     * @return the initialized component instance
     */
    public Alert getInviteSuccessAlert() {
        if (inviteSuccessAlert == null){
            inviteSuccessAlert = new Alert("", "Your friend has been invited.", null, AlertType.INFO);
            inviteSuccessAlert.setTimeout(Alert.FOREVER);
        }
        return inviteSuccessAlert;
    }
    /**
     * Returns an initiliazed instance of InviteTask component.
     * @return the initialized component instance
     */
    public SimpleCancellableTask getInviteTask() {
        if (InviteTask == null){
            InviteTask = new SimpleCancellableTask();
            InviteTask.setExecutable(new Executable() {
                public void execute () throws Exception {
                    
                    Error_Message = null;

                    StreamConnection connection = (StreamConnection) Connector.open(URL);
                    OutputStream out = connection.openOutputStream();
                    InputStream in = connection.openDataInputStream();
                    OutputStreamWriter writer = new OutputStreamWriter(out);
                   try {

                        writer.write("VER|" + VERSION + ";");
                        writer.write("Source|" + CellphoneNumber + ";");
                        writer.write("PIN|" + CreatePINHash()+"|"+LoginCount+";");
                        
                        // Blank fields are still sent, so the server answers exactly five
                        // statuses.
                        for(int i =0; i < 5; i ++ )
                        {
                            writer.write("Invite|"+friendField[i].getString()+";");
                        }
                        writer.flush();
                        boolean Success[] = new boolean[5];
                        boolean AllSuccess = true;
                        int SuccessCount = 0;
                        int FailCount = 0;
                        for(int i = 0; i < 5; i++){

                            char SuccessOrFail = (char)in.read();
                            // A 'B' on any slot re-sends the header and all five Invite lines with
                            // the resynced counter, then reads one further status for the current
                            // slot.
                            if(SuccessOrFail=='B')
                            {
                                GetLoginCount(in);
                                writer.write("VER|" + VERSION + ";");
                                writer.write("Source|" + CellphoneNumber + ";");
                                writer.write("PIN|" + CreatePINHash()+"|"+LoginCount+";");
                                for(int j =0; j < 5; j ++ )
                                {
                                    writer.write("Invite|"+friendField[j].getString()+";");
                                }
                                writer.flush();
                                SuccessOrFail = (char)in.read();
                            }

                            // GetError overwrites Error_Message, so only the last server error
                            // text is kept before the summary below is appended.
                            if(SuccessOrFail=='M')
                            {GetError(in);}

                            if(SuccessOrFail=='S')
                            {
                                SuccessCount++;
                                Success[i] = true;
                            }else
                            {
                                // A blank field that fails is counted in FailCount but does not
                                // clear AllSuccess.
                                FailCount++;
                                Success[i] = false;
                                if(!friendField[i].getString().trim().equals("")){
                                    AllSuccess = false;
                                }
                                
                            }

                        }
                        boolean AllBlank = true;
                        for(int i=0; i < 5; i++)
                        {
                            if(!friendField[i].getString().trim().equals("")){
                                AllBlank = false;
                            }
                        }
                        if(AllBlank)
                        {

                            // A server error text already present is kept, and the new text
                            // follows after a blank line.
                            if(Error_Message!=null){Error_Message=Error_Message+"\n\n";}else{ Error_Message = "";}

                            Error_Message = Error_Message+"Message failed. All recepients were blank.";

                            throw new Exception("SMS Send Failed");
                        }
                        if(!AllSuccess)
                        {
                            if(Error_Message!=null){Error_Message=Error_Message+"\n\n";}else{ Error_Message = "";}
                            
                            // Example: field 1 accepted and field 2 refused with the rest blank
                            // gives "…network: " with field 1's number plus "," and then
                            // "Following recepients failed: " with field 2's number plus ",".
                            if(SuccessCount>0){
                            Error_Message = Error_Message+"Following recepients submitted to network: ";
                                for(int i=0; i < 5; i++)
                                {
                                    if(Success[i]){ Error_Message = Error_Message + friendField[i].getString() + ",";}
                                }
                            }
                            if(FailCount > 0){

                                Error_Message = Error_Message+"\n\nFollowing recepients failed: ";
                                for(int i=0; i < 5; i++)
                                {
                                    if(!Success[i]&&!friendField[i].getString().trim().equals("")){ Error_Message = Error_Message + friendField[i].getString() + ",";}
                                }

                            }
                            // Throwing makes the wait screen fail; commandAction shows this text
                            // and returns to the invite form with the numbers still filled in.
                            throw new Exception("SMS Send Failed");
                        }

                    }finally {
                        updateLoginCount();
                        try {
                            writer.write("Bye;");
                            writer.flush();

                            writer.close();
                        } finally {
                            in.close();
                            connection.close();
                        }
                    }
                }
            });
        }
        return InviteTask;
    }
    /**
     * Returns an initiliazed instance of OutboxDetail component.
     * @return the initialized component instance
     */
    public Form getOutboxDetail() {
        if (OutboxDetail == null){
            // The outbox detail form holds number, submitted time and message; commandAction fills
            // them before showing it.
            OutboxDetail = new Form("", new Item[] { getOutboxDetailToNumber(), getOutboxDetailSent(), getOutboxDetailMessage() });
            OutboxDetail.addCommand(getBackCommand5());
            OutboxDetail.setCommandListener(this);
        }
        return OutboxDetail;
    }
    /**
     * Returns an initiliazed instance of HistoryDetail component.
     * @return the initialized component instance
     */
    public Form getHistoryDetail() {
        if (HistoryDetail == null){
            // The history detail form adds the delivered time between submitted time and message.
            HistoryDetail = new Form("", new Item[] { getHistoryDetailToNumber(), getHistoryDetailSent(), getHistoryDetailReceived(), getHistoryDetailMessage() });
            HistoryDetail.addCommand(getBackCommand6());
            HistoryDetail.setCommandListener(this);
        }
        return HistoryDetail;
    }
    /**
     * Returns an initiliazed instance of OutboxDetailMessage component.
     * @return the initialized component instance
     */
    public StringItem getOutboxDetailMessage() {
        if (OutboxDetailMessage == null){
            OutboxDetailMessage = new StringItem("Message", null);
        }
        return OutboxDetailMessage;
    }
    /**
     * Returns an initiliazed instance of HistoryDetailMessage component.
     * @return the initialized component instance
     */
    public StringItem getHistoryDetailMessage() {
        if (HistoryDetailMessage == null){
            HistoryDetailMessage = new StringItem("Message", null);
        }
        return HistoryDetailMessage;
    }
    /**
     * Returns an initiliazed instance of backCommand5 component.
     * @return the initialized component instance
     */
    public Command getBackCommand5() {
        if (backCommand5 == null){
            backCommand5 = new Command("Back", Command.BACK, 0);
        }
        return backCommand5;
    }
    /**
     * Returns an initiliazed instance of backCommand6 component.
     * @return the initialized component instance
     */
    public Command getBackCommand6() {
        if (backCommand6 == null){
            backCommand6 = new Command("Back", Command.BACK, 0);
        }
        return backCommand6;
    }
    /**
     * Returns an initiliazed instance of cancelCommand component.
     * @return the initialized component instance
     */
    public Command getCancelCommand() {
        if (cancelCommand == null){
            cancelCommand = new Command("Cancel", Command.CANCEL, 0);
        }
        return cancelCommand;
    }
    
    /**
     * Returns an initiliazed instance of HistoryDetailSent component.
     * @return the initialized component instance
     */
    public StringItem getHistoryDetailSent() {
        if (HistoryDetailSent == null){
            HistoryDetailSent = new StringItem("Submitted on", null);
        }
        return HistoryDetailSent;
    }
    /**
     * Returns an initiliazed instance of HistoryDetailToNumber component.
     * @return the initialized component instance
     */
    public StringItem getHistoryDetailToNumber() {
        if (HistoryDetailToNumber == null){
            HistoryDetailToNumber = new StringItem("Sent To", null);
        }
        return HistoryDetailToNumber;
    }
    /**
     * Returns an initiliazed instance of HistoryDetailReceived component.
     * @return the initialized component instance
     */
    public StringItem getHistoryDetailReceived() {
        if (HistoryDetailReceived == null){
            HistoryDetailReceived = new StringItem("Delivered on", null);
        }
        return HistoryDetailReceived;
    }
    /**
     * Returns an initiliazed instance of OutboxDetailSent component.
     * @return the initialized component instance
     */
    public StringItem getOutboxDetailSent() {
        if (OutboxDetailSent == null){
            OutboxDetailSent = new StringItem("Submitted on", null);
        }
        return OutboxDetailSent;
    }
    /**
     * Returns an initiliazed instance of OutboxDetailToNumber component.
     * @return the initialized component instance
     */
    public StringItem getOutboxDetailToNumber() {
        if (OutboxDetailToNumber == null){
            OutboxDetailToNumber = new StringItem("Sent To", null);
        }
        return OutboxDetailToNumber;
    }
    /**
     * Called after a successful outbox load: shows the list when the load found entries, or the
     * empty alert over the send form.
     */
    public void IsOutboxEmpty()
       {
           if(Outbox.size()>0)
           {
               switchDisplayable(null, getOutboxList());
           }else
           {
               switchDisplayable(OutboxNoDataAlert, getSendSMSForm(false));

           } 
       }
    /**
     * Returns an initiliazed instance of HistoryNoDataAlert component.
     * @return the initialized component instance
     */
    public Alert getHistoryNoDataAlert() {
        if (HistoryNoDataAlert == null){
            HistoryNoDataAlert = new Alert("", "You have no delivered messages.", null, AlertType.INFO);
            HistoryNoDataAlert.setTimeout(Alert.FOREVER);
        }
        return HistoryNoDataAlert;
    }
    /**
     * Same choice for history, with an alert created on first use.
     */
    public void IsHistoryEmpty()
       {
           if(History.size()>0)
           {
               switchDisplayable(null, getHistoryList());
           }else
           {
               switchDisplayable(getHistoryNoDataAlert(), getSendSMSForm(false));
           }
       }
    /**
     * Returns an initiliazed instance of clearCommand component.
     * @return the initialized component instance
     */
    public Command getClearCommand() {
        if (clearCommand == null){
            clearCommand = new Command("Clear All", Command.SCREEN, 5);
        }
        return clearCommand;
    }
    
    /**
     * hasSentPIN comes only from the stored record, so without a record the registration form
     * opens.
     */
    public void hasReceivedPIN()
    {
        if(hasSentPIN)
        {
            switchDisplayable (null, getPINForm());
        }else
        {
            switchDisplayable(null, getRegisterForm());
        }
    }
    
    
    /**
     * Returns an initiliazed instance of reEnterNumberCommand component.
     * @return the initialized component instance
     */
    public Command getReEnterNumberCommand() {
        if (reEnterNumberCommand == null){
            // Returns to the registration form, whose fields still hold the earlier entries.
            reEnterNumberCommand = new Command("Re-enter Cellphone Number", Command.OK, 10);
        }
        return reEnterNumberCommand;
    }
    
    
    /**
     * Returns an initiliazed instance of PinBadAlert component.
     * @return the initialized component instance
     */
    public Alert getPinBadAlert() {
        if (PinBadAlert == null){
            PinBadAlert = new Alert("", Error_Message!=null?Error_Message:"Your PIN was not valid. Please check your PIN and re-enter it if necessary. If you did not receive a PIN, re-request a new one.", null, null);
            PinBadAlert.setTimeout(Alert.FOREVER);
        }
        return PinBadAlert;
    }
    /**
     * Returns an initiliazed instance of charCounterCommand component.
     * @return the initialized component instance
     */
    public Command getCharCounterCommand() {
        if (charCounterCommand == null){
            // Priority 15 orders it after the other screen commands in the menu.
            charCounterCommand = new Command("Character Counter", Command.SCREEN, 15);
        }
        return charCounterCommand;
    }
    /**
     * Returns an initiliazed instance of cancelCommand1 component.
     * @return the initialized component instance
     */
    public Command getCancelCommand1() {
        if (cancelCommand1 == null){
            cancelCommand1 = new Command("Cancel", Command.CANCEL, 0);
        }
        return cancelCommand1;
    }
    /**
     * Returns an initiliazed instance of cancelCommand2 component.
     * @return the initialized component instance
     */
    public Command getCancelCommand2() {
        if (cancelCommand2 == null){
            cancelCommand2 = new Command("Cancel", Command.CANCEL, 0);
        }
        return cancelCommand2;
    }
    /**
     * Returns an initiliazed instance of cancelCommand3 component.
     * @return the initialized component instance
     */
    public Command getCancelCommand3() {
        if (cancelCommand3 == null){
            cancelCommand3 = new Command("Cancel", Command.CANCEL, 0);
        }
        return cancelCommand3;
    }
    /**
     * Returns an initiliazed instance of cancelCommand4 component.
     * @return the initialized component instance
     */
    public Command getCancelCommand4() {
        if (cancelCommand4 == null){
            cancelCommand4 = new Command("Cancel", Command.CANCEL, 0);
        }
        return cancelCommand4;
    }
    /**
     * Returns an initiliazed instance of cancelCommand5 component.
     * @return the initialized component instance
     */
    public Command getCancelCommand5() {
        if (cancelCommand5 == null){
            cancelCommand5 = new Command("Cancel", Command.CANCEL, 0);
        }
        return cancelCommand5;
    }
    /**
     * Returns an initiliazed instance of cancelCommand6 component.
     * @return the initialized component instance
     */
    public Command getCancelCommand6() {
        if (cancelCommand6 == null){
            cancelCommand6 = new Command("Cancel", Command.CANCEL, 0);
        }
        return cancelCommand6;
    }

    /**
     * Returns a display instance.
     * @return the display instance.
     */
    public Display getDisplay () {
        // Display.getDisplay returns the single display object belonging to this MIDlet.
        return Display.getDisplay(this);
    }
    
    /**
     * Exits MIDlet.
     */
    public void exitMIDlet() {
        // Clears the screen, runs destroyApp (which does nothing) and tells the platform the
        // MIDlet has ended.
        switchDisplayable (null, null);
        destroyApp(true);
        notifyDestroyed();
    }
    
    /**
     * Called when MIDlet is started.
     * Checks whether the MIDlet have been already started and initialize/starts or resumes the MIDlet.
     */
    public void startApp() {
        // The first start builds the outbox alert and picks the first screen; a start after
        // pauseApp only calls the empty resume method.
        if (midletPaused) {
            resumeMIDlet ();
        } else {
            initialize ();
            startMIDlet ();
        }
        midletPaused = false;
    }
    
    /**
     * Called when MIDlet is paused.
     */
    public void pauseApp() {
        midletPaused = true;
    }
    
    /**
     * Called to signal the MIDlet to terminate.
     * @param unconditional if true, then the MIDlet has to be unconditionally terminated and all resources has to be released.
     */
    public void destroyApp(boolean unconditional) {
    }
    
    /**
     * Splits a string into an array at each occurrence of the delimiter.
     * @param s the source string
     * @param delimiter the seperator string
     * @return a String array 
     */
    public static String[] explode(String s, String delimiter) {
        
        // s must not be null, because its length is taken first.
        final int stringLength = s.length();
        final int delimiterLength;
        
        //Count the number of tokens first so we can create the return array
        if (delimiter == null || (delimiterLength = delimiter.length()) == 0) {
            return new String[] {s};
        }
        int count = 0;
        int start = 0;
        // Each pass of this loop counts one token and stops when no further delimiter is found.
        // Example: "a|b||c" with "|" counts 4.
        while (true) {
            count++;
            if ((start = s.indexOf(delimiter, start)) == -1) {
                break;
            }
            start += delimiterLength;
        }
        final String[] result = new String[count];
        
        //Iterate across the string retrieving our data, now we know how many tokens there are
        count = 0;
        start = 0;
        int end;
        // The second pass copies each piece before a delimiter, then the tail. "a|b||c" gives "a",
        // "b", "", "c"; "a|" gives "a" and "". An empty string gives one empty element.
        while (true) {
            if ((end = s.indexOf(delimiter, start)) == -1) {
                break;
            }
            result[count++] = s.substring(start, end);
            start = end + delimiterLength;
        }
        result[count] = s.substring(start, stringLength);
        return result;
    }

    /**
     * Updates the counter text on every message edit, even while the counter item is off the form,
     * so it is current when toggled on. Example: 37 characters typed gives "63".
     */
    public void itemStateChanged(Item item)
    {

        if(item == getMessageField(false))
        {
            int cnt = getMessageField(false).size();
            getRemainingChars(false).setText(Integer.toString(100-cnt));
        }


    }


    /**
     * Reads server text byte by byte, each byte becoming one char, until ";", end of stream or a
     * zero byte, and stores it in Error_Message. An IOException is only printed and leaves
     * Error_Message unchanged.
     */
    public void GetError(InputStream in){ try {
           StringBuffer buf = new StringBuffer();
           int i = in.read();
           char c = (char)i;
           while(i > 0 && c != ';')
            {
              buf.append(c);
              i = in.read();
              c = (char)i;

            }
           Error_Message = buf.toString();
           
        } catch (IOException ex) {
          ex.printStackTrace();
        }}
    /**
     * Reads the success payload the same way GetError does and splits it on "|". On an IOException
     * it returns null.
     */
    public String[] parseSuccess(InputStream in){
       try {
           StringBuffer buf = new StringBuffer();
           int i = in.read();
           char c = (char)i;
           while(i > 0 && c != ';')
            {
              buf.append(c);
              i = in.read();
              c = (char)i;

            }
           String input = buf.toString();
           String temparray[] = explode(input,"|");
           return temparray;
        } catch (IOException ex) {
          ex.printStackTrace();
        }
        return null;
    }
    /**
     * Reads the server's counter up to ";" and parses it. A non-numeric reply throws
     * NumberFormatException, which is not caught here and so fails the calling task.
     */
    public void GetLoginCount(InputStream in){ try {
           StringBuffer buf = new StringBuffer();
           int i = in.read();
           char c = (char)i;
           while(i > 0 && c != ';')
            {
              buf.append(c);
              i = in.read();
              c = (char)i;
            }
           LoginCount = Long.parseLong(buf.toString());
        } catch (IOException ex) {
          ex.printStackTrace();
        }}


}
