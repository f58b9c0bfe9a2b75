/*
 * Shows a fixed message that the player's points are too low, with one exit command; choosing it
 * asks the midlet to shut down through exitmidlet.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class LowBallsForm extends Form implements CommandListener {

  private Midlet midlet = null;
  private Command exitCommand            = new Command("ВЫХОД", Command.EXIT, 1);

  public LowBallsForm(Midlet midlet) {
    super("Мало баллов!");
    this.midlet= midlet;
    super.append("У вас мало баллов, приходите пожже!");
    super.addCommand(exitCommand);
    super.setCommandListener(this);
  }

  public void commandAction(Command c, Displayable s) {
    // Any other command is ignored.
    if (c == exitCommand) midlet.exitmidlet();
  }
}
