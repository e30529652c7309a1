package cyvanix;

/**
 * One message of the Outbox or the History, as the back end lists it.
 */
public class Message {

    String ToNumber;
    String Message;
    String SentDate;
    String Status;
    String ReceivedDate;

    public Message(String ToNumber, String Message, String SentDate, String Status, String ReceivedDate) {
        this.ToNumber = ToNumber;
        this.Message = Message;
        this.SentDate = SentDate;
        this.Status = Status;
        this.ReceivedDate = ReceivedDate;
    }
}
