/*
 * Reports a finished round to the server and shows its reply. The constructor shows a waiting
 * status and starts a thread running run. That thread sends the Midlet's static login, the hashed
 * password, the masked points and the GameScreen result as headers, then replaces the form content
 * with the response body or an error status. OK returns to the game.
 */
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class UpdateForm extends Form implements Runnable, CommandListener {

  private Midlet midlet                = null;
  private String responseText          = "";
  private String statusText            = "обновления...";
  private Command okCommand            = new Command("OK",Command.OK,1);

  public UpdateForm(Midlet midlet) {
    super(GameScreen.resultText);
    this.midlet= midlet;
    super.append(statusText);
    super.addCommand(okCommand);
    super.setCommandListener(this);
    new Thread(this).start();
  }

  public void run(){
    HttpConnection httpConn = null;
    InputStream is          = null;
    InputStreamReader isr   = null;
    int rc;
    String version          = "no_1";
    String login = Midlet.login;
    String pass  = Midlet.pass;
    // The version header is yes only when the result text equals the exact win message; any other
    // text sends no_1.
    if (GameScreen.resultText.equals("Вы угадали!")) version = "yes";
    // The password is hashed twice (hash of its hex digest) before it is sent
    DigestHasher hasher = new DigestHasher(pass.getBytes());
    hasher.update(DigestHasher.toHexString(hasher.digest()).getBytes());
    pass = DigestHasher.toHexString(hasher.digest());
    try {
      httpConn = (HttpConnection) Connector.open("http://" + Midlet.site + "/game/online.php", Connector.READ_WRITE, true);
      httpConn.setRequestProperty("X-Nap-Version",version);
      httpConn.setRequestProperty("X-Nap-Login",login);
      httpConn.setRequestProperty("X-Nap-Pass",pass);
      // The score is sent XOR-masked
      httpConn.setRequestProperty("X-Nap-Ball",Integer.toString(Midlet.points^0x4e));
      // Only HTTP_OK leads to reading the body; any other code leaves responseText empty, so the
      // error status is shown.
      rc = httpConn.getResponseCode();
      if (rc == HttpConnection.HTTP_OK) {
        is = httpConn.openInputStream();
        isr = new InputStreamReader(is,"UTF-8");
        responseText = "";
        int ch;
        // Reads one character at a time until the reader returns -1, appending each to
        // responseText.
        while ((ch = isr.read()) != -1) {
          responseText = responseText + (char) ch;
        }
      } else statusText = "Ошыбка подключения!";
    } catch (Exception e) {
        statusText = "Ошыбка подключения!";
    } finally {
        try {
            if (is != null) is.close();
            if (httpConn != null) httpConn.close();
        } catch (Exception e) {
            statusText = "Ошыбка подключения!";
        }
    }
    super.deleteAll();
    // An OK reply with an empty body leaves statusText at its initial waiting text, which is then
    // shown.
    super.append(responseText.length() > 0 ? responseText : statusText);
    super.addCommand(okCommand);
    super.setCommandListener(this);
  }

  public void commandAction(Command c, Displayable s) {
    if (c == okCommand) {
        // Dropping the midlet's reference before switching to the game lets the gc call reclaim
        // this form.
        midlet.update = null;
        midlet.game();
        System.gc();
    }
  }
}
