import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.Supplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** The MIDlet running headless in MicroEmulator, and the stand-in site from stubs/ it talks to. */
final class Phone {
    private static String site;

    /** localhost:PORT of the stand-in site, started once for the test JVM from stubs/users.txt. */
    static synchronized String site() throws Exception {
        // Synchronized with a null check so one server serves the whole test JVM.
        if (site == null) {
            Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "stubs/OnlineServer.java", "0", "stubs/users.txt").start();
            // Kills the server when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            // Blocks until the server prints its line, which happens only after it is listening.
            // The port is read from that line, since 0 asked for a free one.
            String started = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            site = started.substring(started.indexOf("localhost:"));
        }
        return site;
    }

    /** Starts the MIDlet as a phone does, in a fresh VM's state, and waits for its login form. */
    static Midlet start() throws Exception {
        // These statics outlive a MIDlet run within one JVM; they are cleared here as a phone's
        // new VM would clear them.
        Midlet.login = Midlet.pass = Midlet.site = Midlet.reply = "";
        Midlet.points = 0;
        Object before = MIDletBridge.getCurrentMIDlet();
        if (before == null) {
            // The first start boots the headless emulator on its own thread. Later starts reuse
            // the running emulator.
            new Thread(() -> Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "Midlet"})).start();
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        // Waits for a different Midlet instance that already shows a Form, so a screen left over
        // from the last run is not taken.
        return await(() -> MIDletBridge.getCurrentMIDlet() != before && MIDletBridge.getCurrentMIDlet() instanceof Midlet
                && current() instanceof Form ? (Midlet) MIDletBridge.getCurrentMIDlet() : null);
    }

    /** Starts the MIDlet, types login, password and site into its form and presses ДАЛЕЕ. */
    static Midlet logIn(String login, String pass, String site) throws Exception {
        Midlet midlet = start();
        Form form = (Form) current();
        ((TextField) form.get(1)).setString(login);
        ((TextField) form.get(2)).setString(pass);
        ((TextField) form.get(3)).setString(site);
        press("ДАЛЕЕ");
        return midlet;
    }

    static Displayable current() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /** Fires the shown screen's command with this label through the display, as the phone's soft key does. */
    static void press(String label) throws Exception {
        Displayable screen = current();
        // getCommands is not public, so reflection reads the screen's commands.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object command : (Vector<?>) commands.invoke(screen)) {
            // Fires every command with this label, going through the display as a soft key would.
            if (((Command) command).getLabel().equals(label)) display().commandAction((Command) command, screen);
        }
    }

    static void key(int keyCode) {
        display().keyPressed(keyCode);
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
    }

    /** Waits for a screen of this type (and title, where one is given) and returns it. */
    static <T extends Displayable> T awaitScreen(Class<T> type, String title) throws Exception {
        return await(() -> type.isInstance(current()) && (title == null || title.equals(current().getTitle())) ? type.cast(current()) : null);
    }

    /** Waits for the form to show a text, other than the given one, and returns it, an item a line. */
    static String awaitText(Form form, String shown) throws Exception {
        return await(() -> {
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < form.size(); i++) {
                // Assumes every item on the form is a StringItem.
                text.append(((StringItem) form.get(i)).getText()).append('\n');
            }
            // null means keep waiting: the form is empty or still shows the given text.
            return text.length() == 0 || text.toString().equals(shown) ? null : text.toString();
        });
    }

    static <T> T await(Supplier<T> condition) throws Exception {
        // Every wait gives up after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        for (T value; System.currentTimeMillis() < end; Thread.sleep(20)) {
            // A condition may return Boolean; FALSE counts as not yet, like null.
            if ((value = condition.get()) != null && !Boolean.FALSE.equals(value)) return value;
        }
        throw new AssertionError("timed out; the screen shown is " + current());
    }
}
