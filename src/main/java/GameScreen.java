/*
 * Runs a guess-a-number round on a Canvas and keeps its score in the static Midlet.points, which
 * it shares with the midlet. It paints the score and a prompt. Keys 1 to 3 play a round: a correct
 * guess adds 2 points and a wrong one takes 1. The round then hands control to midlet.update().
 * With fewer than one point, the midlet's lowBalls() is called instead.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Canvas implements CommandListener {

  /**
   * Static so that other screens and tests can read the last round's outcome; it is empty before
   * the first round.
   */
  public static String resultText      = "";
  private Midlet midlet                = null;
  private Command exitCommand          = new Command("ВЫХОД", Command.EXIT, 1);
  private Random random                = new Random();

  public GameScreen(Midlet midlet) {
    this.midlet= midlet;
    super.addCommand(exitCommand);
    super.setCommandListener(this);
  }

  protected void paint(Graphics g) {
    g.setColor(0xffffff);
    g.fillRect(0, 0, getWidth(), getHeight());
    g.setColor(0x000000);
    g.drawString("Ваши баллы: " + Midlet.points, 2, 2, Graphics.TOP | Graphics.LEFT);
    g.drawString("Угадайте число от 1 до 3!", 2, 2 + g.getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
  }

  protected void keyPressed(int keyCode) {
    // MIDP defines KEY_NUM0 to KEY_NUM9 as consecutive digit codes, so this range admits exactly
    // keys 1, 2 and 3.
    if (keyCode < KEY_NUM1 || keyCode > KEY_NUM3) return;
    if (Midlet.points < 1) {
      midlet.lowBalls();
      return;
    }
    // Subtracting KEY_NUM0 turns a key into its digit, so KEY_NUM2 gives 2; nextInt(3)+1 yields 1
    // to 3, so a guess matches one time in three.
    if (random.nextInt(3) + 1 == keyCode - KEY_NUM0) {
      resultText = "Вы угадали!";
      Midlet.points += 2;
    } else {
      resultText = "Вы не угадали!";
      Midlet.points -= 1;
    }
    // Runs after points and resultText are set, so update sees this round's values.
    midlet.update();
  }

  public void commandAction(Command c, Displayable s) {
    if (c == exitCommand) midlet.exitmidlet();
  }
}
