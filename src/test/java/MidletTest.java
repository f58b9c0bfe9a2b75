import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MidletTest {
    @Test
    public void logsInAndShowsTheGameWithTheSitesPoints() throws Exception {
        Phone.logIn("ivan", "secret", Phone.site());
        Phone.awaitScreen(GameScreen.class, null);
        // ivan is expected to have 10 points on the site.
        assertEquals(10, Midlet.points);
    }

    /**
     * The timeout bounds the run in case the silent socket keeps the request hanging.
     */
    @Test(timeout = 15000)
    public void showsTheLoadingFormWhileTheSiteIsSilent() throws Exception {
        // Port 0 binds a free port, and this socket never answers. The request therefore stays
        // open and the loading form remains; closing the socket at the block's end ends the wait,
        // and the error form follows.
        try (ServerSocket silentSite = new ServerSocket(0)) {
            Phone.logIn("ivan", "secret", "localhost:" + silentSite.getLocalPort());
            Phone.awaitScreen(Form.class, "Загрузка баланса!");
        }
        Phone.awaitScreen(Form.class, "Ошыбка!");
    }

    @Test
    public void showsWhyALoginFails() throws Exception {
        // Each row holds a login, a password, a site and the one-line message expected;
        // localhost:1 stands for a site that cannot be reached.
        String[][] cases = {
            {"ivan", "wrong", Phone.site(), "Неверный пароль!"},
            {"nobody", "secret", Phone.site(), "Неверный логин!"},
            {"petr", "12345", Phone.site(), "Бан на сайте!"},
            {"ivan", "secret", "localhost:1", "Ошыбка подключения!"},
        };
        for (String[] c : cases) {
            Phone.logIn(c[0], c[1], c[2]);
            // With null as the shown text, awaitText returns the first non-empty text; each item
            // ends in "\n".
            assertEquals(c[3] + "\n", Phone.awaitText(Phone.awaitScreen(Form.class, "Ошыбка!"), null));
        }
    }

    @Test
    public void remembersLoginPasswordAndSiteBetweenRuns() throws Exception {
        Midlet first = Phone.logIn("olga", "qwerty", Phone.site());
        Phone.awaitScreen(GameScreen.class, null);
        Phone.press("ВЫХОД");
        // Waits until the exited MIDlet is no longer current, so start() sees a change.
        Phone.await(() -> MIDletBridge.getCurrentMIDlet() != first);
        // start() clears Midlet's static fields, so the field values checked below are expected to
        // come from what the MIDlet stored in the emulator's in-memory record store.
        Phone.start();
        Form form = (Form) Phone.current();
        assertEquals("olga", ((TextField) form.get(1)).getString());
        assertEquals("qwerty", ((TextField) form.get(2)).getString());
        assertEquals(Phone.site(), ((TextField) form.get(3)).getString());
    }
}
