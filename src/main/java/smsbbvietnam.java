/*
 * A MIDlet that builds three forms on its first start (compose, settings and captcha), fills their
 * fields from the "settings" Preferences store, and routes every command through commandAction.
 * Send and OK build a form-encoded request string and start a FetcherGSMS with it, the server
 * address and this MIDlet. Result, inputcaptcha, save_last and save_remain_time are
 * package-visible and are not called within this class; so are cookie, ms and im, which are read
 * here when a request is built or a captcha is shown. Every change to pre is followed by store(),
 * which rewrites the whole record store.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;

/**
 * Sends SMS through the gateway server set in Settings, and asks it for its server list and help.
 */
public class smsbbvietnam extends MIDlet implements CommandListener {

    String ntv, str, cookie, money, service, server, smsbbvietnamacc, ms;
    Image im;
    StringItem statusLabel, remain;
    TextField acode, phone, msg, acc, host;
    ChoiceGroup services, language;
    Command send, servers, help, setup, exit, save, back, ok;
    private Display display;
    private Form main, settings, captcha;
    private ImageItem picture;
    private Preferences pre;
    private GetInt gi = new GetInt();
    private urlencode ue = new urlencode();

    public void startApp() {
        // startApp runs again when the MIDlet resumes after pauseApp. Returning keeps the forms,
        // and the text typed into them, from being rebuilt.
        if (main != null) return;
        display = Display.getDisplay(this);
        try {
            pre = new Preferences("settings");
        } catch (RecordStoreException e) {
            System.err.println("Error: " + e.toString());
            // No form is built and nothing is displayed. main stays null, so a later startApp
            // tries again.
            return;
        }
        rms r = new rms();
        smsbbvietnamacc = r.read(pre, "acc", "");
        server = r.read(pre, "server", "");
        ntv = r.read(pre, "ntv", "1");
        cookie = r.read(pre, "cookie", "");
        // ms "0" means the next request carries no captcha code. Only the OK command sets it to
        // "1".
        ms = "0";
        money = "0";

        remain = new StringItem("Remain: ", r.read(pre, "remain", "0") + " sms");
        statusLabel = new StringItem("Updated: ", r.read(pre, "time", ""));
        services = new ChoiceGroup("Service", Choice.POPUP, new String[] {"Viettel", "Vinaphone", "Mobifone"}, null);
        // parseInt throws on a stored value that is not a number, and an index outside 0..2 makes
        // setSelectedIndex throw.
        services.setSelectedIndex(Integer.parseInt(r.read(pre, "service", "0")), true);
        phone = new TextField("Phone", r.read(pre, "phone", ""), 20, TextField.PHONENUMBER);
        msg = new TextField("Message", r.read(pre, "msg", ""), 160, TextField.ANY);
        main = new Form("SMS", new Item[] {remain, statusLabel, services, phone, msg});
        send = new Command("Send", Command.OK, 1);
        servers = new Command("Servers", Command.SCREEN, 2);
        help = new Command("Help", Command.HELP, 3);
        setup = new Command("Settings", Command.SCREEN, 4);
        exit = new Command("Exit", Command.EXIT, 5);
        addCommands(main, new Command[] {send, servers, help, setup, exit});

        acc = new TextField("Account", smsbbvietnamacc, 50, TextField.ANY);
        host = new TextField("Server", server, 100, TextField.ANY);
        // The Vietnamese name uses combining marks after ê, the same decomposed form
        // DecomposeUnicode writes.
        language = new ChoiceGroup("Language", Choice.EXCLUSIVE, new String[] {"English", "Ti\u00ea\u0301ng Vi\u00ea\u0323t"}, null);
        // ntv is 1-based (1 English, 2 Vietnamese) while the group index is 0-based, so one is
        // subtracted here and added back on save.
        language.setSelectedIndex(Integer.parseInt(ntv) - 1, true);
        settings = new Form("Settings", new Item[] {acc, host, language});
        save = new Command("Save", Command.OK, 1);
        back = new Command("Back", Command.BACK, 2);
        addCommands(settings, new Command[] {save, back});

        // The picture stays empty until inputcaptcha puts im into it.
        picture = new ImageItem(null, null, ImageItem.LAYOUT_DEFAULT, null);
        acode = new TextField("Code", "", 10, TextField.ANY);
        captcha = new Form("Captcha", new Item[] {picture, acode});
        ok = new Command("OK", Command.OK, 1);
        addCommands(captcha, new Command[] {ok, back});
        display.setCurrent(main);
    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {}

    public void commandAction(Command c, Displayable d) {
        if (c == send) {
            ms = "0";
            // Send and OK build the same request with the same cookie and differ only in whether
            // the typed code is added.
            send();
        } else if (c == ok) {
            ms = "1";
            send();
        } else if (c == servers) {
            // Servers and Help post only the command and the encoded account to the server as
            // currently set.
            new FetcherGSMS(server, "com=listserver&username=" + ue.encode(smsbbvietnamacc), this).start();
        } else if (c == help) {
            new FetcherGSMS(server, "com=help&username=" + ue.encode(smsbbvietnamacc), this).start();
        } else if (c == setup) {
            display.setCurrent(settings);
        } else if (c == save) {
            // The new account and server apply to the next request at once and are written,
            // together with ntv, by a single store call.
            smsbbvietnamacc = acc.getString();
            server = host.getString();
            ntv = "" + (gi.gc(language, null) + 1);
            pre.put("acc", smsbbvietnamacc);
            pre.put("server", server);
            pre.put("ntv", ntv);
            store();
            display.setCurrent(main);
        } else if (c == back) {
            // Back is on the settings, captcha and type-1 result forms, and each of them returns
            // to main.
            display.setCurrent(main);
        } else if (c == exit) {
            notifyDestroyed();
        }
    }

    private void send() {
        service = services.getString(gi.gc(services, null));
        // The service value is one of the three fixed carrier names, which hold only letters, and
        // goes unencoded. The cookie is sent exactly as stored.
        String data = "com=send&service=" + service + "&username=" + ue.encode(smsbbvietnamacc)
            + "&phone=" + ue.encode(phone.getString()) + "&msg=" + ue.encode(msg.getString()) + "&cookies=" + cookie;
        // The code goes only with OK, so pressing Send after a captcha was shown posts without it.
        if (bl(ms, "1")) data += "&captcha=" + ue.encode(acode.getString());
        new FetcherGSMS(server, data, this).start();
    }

    boolean bl(String a, String b) {
        return a.equals(b);
    }

    /**
     * Shows text under title; type 1 adds Back to the main form, type 0 (progress) has no command.
     */
    void Result(String title, String text, int type) {
        // A new form is built on each call, so every result replaces the screen. With type 0 the
        // user has no command until something else calls setCurrent.
        Form f = new Form(title);
        f.append(text);
        if (type == 1) addCommands(f, new Command[] {back});
        display.setCurrent(f);
    }

    void inputcaptcha() {
        picture.setImage(im);
        display.setCurrent(captcha);
    }

    /**
     * Bit 1 keeps the compose screen (service, phone, message), bit 2 the session cookie.
     */
    void save_last(int n) {
        // For example, n = 3 saves both groups, while n = 0 saves neither but still rewrites the
        // store.
        if ((n & 1) != 0) {
            pre.put("service", "" + gi.gc(services, null));
            pre.put("phone", phone.getString());
            pre.put("msg", msg.getString());
        }
        if ((n & 2) != 0) pre.put("cookie", cookie);
        store();
    }

    void save_remain_time(String rm, String time) {
        pre.put("remain", rm);
        pre.put("time", time);
        store();
    }

    private void store() {
        try {
            pre.save();
        } catch (RecordStoreException e) {
            // A failed save is only printed; the values in the table stay as they are and the app
            // goes on.
            System.err.println("Error: " + e.toString());
        }
    }

    private void addCommands(Displayable d, Command[] commands) {
        // The listener is set once per form, so every form reports to this MIDlet.
        for (int i = 0; i < commands.length; i++) d.addCommand(commands[i]);
        d.setCommandListener(this);
    }
}
