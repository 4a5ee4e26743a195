/*
 * Runs the MIDlet inside MicroEmulator's headless mode against an SmsServer listening on a free
 * loopback port. Each test calls commandAction with the MIDlet's own Command fields, as a user
 * pressing keys would. One MIDlet and one server serve every test. Before each test a new account
 * is saved, so the server's per-account daily count starts full. screen polls until the expected
 * form is shown and no thread runs Fetcher code. The last tests call DecomposeUnicode, getinfo,
 * urlencode, Preferences and rms directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.Normalizer;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless phone against the stand-in server, firing its own
 * commands as a user would.
 */
public class smsbbvietnamTest {

    static String server;
    static smsbbvietnam midlet;
    static int account;

    @BeforeClass
    public static void startPhone() throws Exception {
        // Port 0 lets the system pick a free port, and "localhost:port" is the server address the
        // MIDlet is given.
        server = "localhost:" + SmsServer.start(0).getAddress().getPort();
        Headless.main(new String[] {"--usesystemclassloader", "smsbbvietnam"});
        // The MIDlet runs in this JVM, so it can be cast and its package-visible fields read.
        midlet = (smsbbvietnam)MIDletBridge.getCurrentMIDlet();
    }

    // Each test starts on the main form with an account of its own, so its quota is full.
    @Before
    public void newAccount() throws Exception {
        // Counting up gives user1, user2 and so on. The server keys its count by account and date,
        // so reusing an account would start below five.
        settings("user" + (++account), server, 0);
    }

    static void settings(String acc, String host, int language) throws Exception {
        // A null Displayable works because commandAction only compares the command.
        midlet.commandAction(midlet.setup, null);
        midlet.acc.setString(acc);
        midlet.host.setString(host);
        midlet.language.setSelectedIndex(language, true);
        midlet.commandAction(midlet.save, null);
        screen("SMS");
    }

    // Waits until the screen titled title shows and no fetch runs; returns its first text.
    static String screen(String title) throws Exception {
        // 200 rounds of 50 ms give about ten seconds before the test fails.
        for (int i = 0; i < 200; i++) {
            Displayable d = Display.getDisplay(midlet).getCurrent();
            // A fetch counts as running while any thread's stack holds a class whose name starts
            // with Fetcher, so a screen that a fetch may still replace is not accepted.
            boolean fetching = Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .anyMatch(e -> e.getClassName().startsWith("Fetcher"));
            if (d != null && title.equals(d.getTitle()) && !fetching) {
                Object item = ((Form)d).get(0);
                // Text appended to a Form becomes a StringItem, so result forms yield their text.
                // The captcha form starts with an ImageItem and yields "".
                return item instanceof StringItem ? ((StringItem)item).getText() : "";
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no screen " + title);
    }

    // A new session: the stand-in asks for a captcha, whose code is read from its state.
    static String sendThroughCaptcha(String phone) throws Exception {
        // An empty cookie is not in the server's passed set, so the server answers with a captcha
        // and a new cookie.
        midlet.cookie = "";
        midlet.phone.setString(phone);
        midlet.msg.setString("Xin ch\u00e0o");
        midlet.commandAction(midlet.send, null);
        screen("Captcha");
        // By now the MIDlet holds the new cookie, and the server's codes map gives the code to
        // type.
        midlet.acode.setString(SmsServer.codes.get(midlet.cookie));
        midlet.commandAction(midlet.ok, null);
        return screen("Result:");
    }

    static void restart() {
        // destroyApp does nothing, so whatever the new MIDlet shows has come through the record
        // store.
        midlet.destroyApp(true);
        midlet = new smsbbvietnam();
        midlet.startApp();
    }

    @Test
    public void sendAsksForACaptchaFirst() throws Exception {
        // Clearing the label first means a non-empty text afterwards proves the update time was
        // written again.
        midlet.statusLabel.setText("");
        // Five a day minus this send leaves 4.
        assertEquals("\nYou have 4 sms\nInformation: Sent to 0901234567", sendThroughCaptcha("0901234567"));
        assertEquals("4 sms", midlet.remain.getText());
        assertTrue(midlet.statusLabel.getText().length() > 0);
        assertEquals("", midlet.acode.getString());
    }

    @Test
    public void passedSessionSendsStraightAfterARestart() throws Exception {
        // The captcha puts the cookie in the server's passed set, so later sends skip it. The
        // count goes 5, then 4 after the first send, 3 after the second, and 2 after the restart.
        sendThroughCaptcha("0901234567");
        midlet.commandAction(midlet.back, null);
        screen("SMS");
        midlet.commandAction(midlet.send, null);
        assertTrue(screen("Result:").contains("You have 3 sms"));
        restart();
        // The remaining count and the phone come back from the store, and so does the cookie that
        // lets the last send skip the captcha.
        assertEquals("3 sms", midlet.remain.getText());
        assertEquals("0901234567", midlet.phone.getString());
        midlet.commandAction(midlet.send, null);
        assertTrue(screen("Result:").contains("You have 2 sms"));
    }

    @Test
    public void serversListsTheAddressInDecomposedVietnamese() throws Exception {
        midlet.commandAction(midlet.servers, null);
        // The server sends ủ precomposed, and the screen is expected to show u followed by a
        // combining hook, the form DecomposeUnicode writes.
        assertEquals("Danh s\u00e1ch m\u00e1y chu\u0309:\n" + server, screen("Result:"));
    }

    @Test
    public void helpNamesTheDailyQuota() throws Exception {
        midlet.commandAction(midlet.help, null);
        assertTrue(screen("Result:").contains("5 sms a day"));
    }

    @Test
    public void settingsAndLanguageSurviveARestart() throws Exception {
        // Index 1 is Vietnamese, so the Vietnamese result title after Help shows that ntv survived
        // the restart.
        settings("ba", server, 1);
        restart();
        assertEquals("ba", midlet.acc.getString());
        assertEquals(server, midlet.host.getString());
        midlet.commandAction(midlet.help, null);
        screen("K\u00ea\u0301t qua\u0309:");
    }

    @Test
    public void unreachableServerShowsCantConnect() throws Exception {
        // Nothing is expected to listen on loopback port 1, so connecting fails.
        settings("nobody", "localhost:1", 0);
        midlet.commandAction(midlet.help, null);
        assertTrue(screen("Result").contains("can't connect to server"));
    }

    @Test
    public void emptyPhoneKeepsTheQuota() throws Exception {
        // The server checks the phone after the captcha and before charging, so the count stays at
        // 5.
        assertEquals("\nYou have 5 sms\nInformation: Missing phone number", sendThroughCaptcha(""));
    }

    @Test
    public void wrongCaptchaCodeDrawsANewOne() throws Exception {
        midlet.cookie = "";
        midlet.commandAction(midlet.send, null);
        screen("Captcha");
        String first = midlet.cookie;
        midlet.acode.setString("wrong");
        midlet.commandAction(midlet.back, null);
        screen("SMS");
        // OK is fired from the main form with ms at "1" and "wrong" in acode. The server refuses
        // the code and issues a new cookie and a new code.
        midlet.commandAction(midlet.ok, null);
        screen("Captcha");
        assertNotEquals(first, midlet.cookie);
        assertNotNull(SmsServer.codes.get(midlet.cookie));
    }

    @Test
    public void refusedCaptchaLeavesTheErrorOnScreen() throws Exception {
        midlet.cookie = "unknown";
        // getcaptcha is called directly with a cookie the server never issued, and the server
        // answers 404.
        new FetcherGSMS(server, "", midlet).getcaptcha();
        assertTrue(screen("Result").startsWith("Error: 404"));
        // Waiting 300 ms checks that nothing replaces the error screen afterwards.
        Thread.sleep(300);
        assertEquals("Result", Display.getDisplay(midlet).getCurrent().getTitle());
    }

    @Test
    public void getinfoReadsTaggedValues() {
        getinfo get = new getinfo();
        // The quota tag before info is skipped, and the newline inside info is kept.
        assertEquals("a\nb", get.value("info", "<quota>1</quota><info>a\nb</info>"));
        assertNull(get.value("help", "<info>a</info>"));
        assertNull(get.value("info", "<info>a"));
    }

    @Test
    public void decomposeWritesEachVietnameseLetterAsBaseAndTone() {
        DecomposeUnicode cv = new DecomposeUnicode();
        // Every char from U+1EA0 to U+1EF9 must split into two chars that NFC composes back into
        // it, which checks BASE and TONE against the JDK's Unicode data.
        for (char c = '\u1ea0'; c <= '\u1ef9'; c++) {
            String s = cv.getUnicodeComposeString("" + c);
            assertEquals(2, s.length());
            assertEquals("" + c, Normalizer.normalize(s, Normalizer.Form.NFC));
        }
        // ó lies below U+1EA0, so it stays precomposed.
        assertEquals("\u00f3a", cv.getUnicodeComposeString("\u00f3a"));
    }

    @Test
    public void urlencodeEscapesOnlyTheListedCharacters() {
        urlencode ue = new urlencode();
        // Characters outside ASCII, such as ạ, are expected to pass through unescaped.
        assertEquals("a%20b%26c%3D%2B\u1ea1", ue.encode("a b&c=+\u1ea1"));
        assertNull(ue.encode(null));
    }

    @Test
    public void preferencesReplaceTheStoreAndRmsReadFillsDefaults() throws Exception {
        Preferences pre = new Preferences("test");
        pre.put("k", "v");
        pre.save();
        // Saving the same key twice must leave one record, because save deletes the store first.
        pre.put("k", "w");
        pre.save();
        Preferences again = new Preferences("test");
        assertEquals("w", new rms().read(again, "k", "d"));
        assertEquals("d", new rms().read(again, "missing", "d"));
        RecordStore rs = RecordStore.openRecordStore("test", false);
        assertEquals(1, rs.getNumRecords());
        rs.closeRecordStore();
    }
}
