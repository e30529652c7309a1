/*
 * Stand-in for the MIDlet's back end, which can't be had here. It answers the
 * protocol of ../shared/protocol.md on 127.0.0.1, at the port of the MIDlet's
 * URL, and keeps its users and messages in memory. In the place of the SMS
 * network it prints each SMS on its console; in the place of the ad service it
 * serves two fixed adverts in turn, with the images kept beside this file.
 */
package backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BackEnd {

    /** The port of the MIDlet's URL. */
    public static final int PORT = 9559;

    public static final String[][] ADVERTS = {
        { "Fresh bread every morning at the Corner Bakery", "advert1.png", "http://bakery.example/", "Open from 7am to 6pm, Monday to Saturday." },
        { "Double data on all bundles this week", "advert2.png", "http://data.example/", "NO DETAIL" },
    };

    public static class User {
        public String[] fields;
        public String pin;
        public long lastCount;
        public boolean validated;
    }

    static class Sent {
        int id;
        String to;
        String text;
        long sentAt;
    }

    public final Map<String, User> users = new HashMap<String, User>();
    final Map<String, List<Sent>> messages = new HashMap<String, List<Sent>>();
    final long deliveryMillis;
    final SecureRandom random = new SecureRandom();
    final SimpleDateFormat dates = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    int lastId;
    int nextAdvert;

    public BackEnd(int deliverySeconds) {
        deliveryMillis = deliverySeconds * 1000L;
    }

    public static void main(String[] args) throws Exception {
        new BackEnd(Integer.getInteger("delivery.seconds", 30)).start();
        System.out.println("Back-end stand-in on 127.0.0.1:" + PORT);
        Thread.sleep(Long.MAX_VALUE);
    }

    /** Listens on 127.0.0.1 and serves each connection on a thread of its own. */
    public void start() throws IOException {
        final ServerSocket server = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread() {
            public void run() {
                while (true) {
                    try {
                        final Socket socket = server.accept();
                        new Thread() {
                            public void run() {
                                new Connection(socket).serve();
                            }
                        }.start();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
    }

    static boolean isPhoneNumber(String number) {
        return number.matches("\\+?[0-9]+");
    }

    static String hash(String s) throws Exception {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(s.getBytes()));
    }

    class Connection {
        final Socket socket;
        OutputStream out;
        String source, pinHash, pinCount, message, dest;
        User accepted;
        boolean stale, closed;

        Connection(Socket socket) {
            this.socket = socket;
        }

        void serve() {
            try {
                out = socket.getOutputStream();
                Reader in = new InputStreamReader(socket.getInputStream());
                StringBuilder record = new StringBuilder();
                int c;
                while (!closed && (c = in.read()) >= 0) {
                    if (c != ';') {
                        record.append((char) c);
                        continue;
                    }
                    synchronized (BackEnd.this) {
                        handle(record.toString());
                    }
                    out.flush();
                    record.setLength(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
        }

        void answer(String s) throws IOException {
            out.write(s.getBytes());
        }

        void handle(String record) throws Exception {
            String[] f = record.split("\\|", -1);
            String action = f[0];
            if (action.equals("Source")) {
                source = f[1];
            } else if (action.equals("PIN")) {
                pinHash = f[1];
                pinCount = f[2];
                accepted = null;
                stale = false;
            } else if (action.equals("Message")) {
                message = record.substring("Message|".length());
            } else if (action.equals("Dest")) {
                dest = f[1];
            } else if (action.equals("Bye")) {
                closed = true;
            } else if (action.equals("Register")) {
                register(f);
            } else if (action.equals("ValidPIN")) {
                stale = false;
                if (check(f[1], f[2], f[3])) {
                    accepted.validated = true;
                    answer("S");
                }
            } else if (action.equals("Send") || action.equals("Outbox") || action.equals("History") || action.equals("Invite")) {
                if (stale || accepted == null && !check(source, pinHash, pinCount)) {
                    return;
                }
                if (!accepted.validated) {
                    answer("MPlease validate your PIN first.;");
                } else if (action.equals("Send")) {
                    send();
                } else if (action.equals("Invite")) {
                    invite(f[1]);
                } else {
                    list(action.equals("History"));
                }
            }
        }

        /** The protocol's credential checks, in its order; answers and returns false where they fail. */
        boolean check(String number, String hash, String count) throws Exception {
            User user = users.get(number);
            if (user == null) {
                answer("MThis cellphone number is not registered.;");
                closed = true;
                return false;
            }
            if (!hash(number + user.pin + count).equals(hash)) {
                answer("MYour PIN is not valid.;");
                closed = true;
                return false;
            }
            long n = Long.parseLong(count);
            if (n <= user.lastCount) {
                answer("B" + (user.lastCount + 1) + ";");
                stale = true;
                return false;
            }
            user.lastCount = n;
            accepted = user;
            return true;
        }

        void register(String[] f) throws IOException {
            String number = f[1].trim();
            if (!isPhoneNumber(number)) {
                answer("MPlease enter a valid cellphone number.;");
                return;
            }
            User user = new User();
            user.fields = f;
            StringBuilder pin = new StringBuilder();
            for (int i = 0; i < 5; i++) {
                pin.append("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(random.nextInt(36)));
            }
            user.pin = pin.toString();
            users.put(number, user);
            System.out.println("SMS to " + number + ": Your PIN is " + user.pin);
            answer("S");
        }

        void send() throws IOException {
            Sent sent = new Sent();
            sent.id = ++lastId;
            sent.to = dest;
            sent.text = message;
            sent.sentAt = System.currentTimeMillis();
            List<Sent> list = messages.get(source);
            if (list == null) {
                list = new ArrayList<Sent>();
                messages.put(source, list);
            }
            list.add(sent);
            String[] ad = ADVERTS[nextAdvert++ % ADVERTS.length];
            InputStream image = BackEnd.class.getResourceAsStream(ad[1]);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            image.transferTo(png);
            image.close();
            answer("S" + ad[0] + "|" + Base64.getEncoder().encodeToString(png.toByteArray()) + "|" + ad[2] + "|" + sent.id + "|" + ad[3] + ";");
        }

        void invite(String number) throws IOException {
            if (!isPhoneNumber(number.trim())) {
                answer("MPlease enter a valid cellphone number.;");
                return;
            }
            System.out.println("SMS to " + number.trim() + ": " + source + " invites you to send free SMS messages.");
            answer("S");
        }

        /** Outbox: the messages not yet delivered; History: the delivered ones. */
        void list(boolean delivered) throws IOException {
            StringBuilder items = new StringBuilder();
            List<Sent> list = messages.get(source);
            long now = System.currentTimeMillis();
            for (int i = 0; list != null && i < list.size(); i++) {
                Sent sent = list.get(i);
                long deliveredAt = sent.sentAt + deliveryMillis;
                if (deliveredAt <= now != delivered) {
                    continue;
                }
                if (items.length() > 0) {
                    items.append("#item#");
                }
                items.append(sent.to + "|" + sent.text + "|" + dates.format(new Date(sent.sentAt)));
                items.append(delivered ? "|Delivered|" + dates.format(new Date(deliveredAt)) : "|Submitted");
            }
            answer("S" + (items.length() > 0 ? items.toString() : "No Results") + ";");
        }
    }
}
