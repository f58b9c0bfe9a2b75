import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GameTest {
    @Test
    public void aRoundSendsTheResultAndShowsTheSitesReply() throws Exception {
        Phone.logIn("anna", "1111", Phone.site());
        Phone.awaitScreen(GameScreen.class, null);
        int before = Midlet.points;
        Phone.key(Canvas.KEY_NUM1);
        UpdateForm form = Phone.awaitScreen(UpdateForm.class, null);
        assertEquals(GameScreen.resultText, form.getTitle());
        // The draw is random, so the expected change comes from the shown result: +2 after "Вы
        // угадали!", otherwise -1.
        assertEquals(before + (GameScreen.resultText.equals("Вы угадали!") ? 2 : -1), Midlet.points);
        // awaitText skips the "обновления...\n" placeholder and waits until the form shows the
        // site's reply.
        assertEquals("Теперь у вас " + Midlet.points + " баллов.\n", Phone.awaitText(form, "обновления...\n"));
        Phone.press("OK");
        Phone.awaitScreen(GameScreen.class, null);
    }

    @Test
    public void withNoPointsTheGameSendsThePlayerAway() throws Exception {
        Phone.logIn("olga", "qwerty", Phone.site());
        Phone.awaitScreen(GameScreen.class, null);
        // The account olga is expected to start with fewer than one point, so the key leads to the
        // low-points form.
        Phone.key(Canvas.KEY_NUM1);
        Phone.awaitScreen(LowBallsForm.class, "Мало баллов!");
    }

    @Test
    public void aRoundWithTheSiteUnreachableShowsTheConnectionError() throws Exception {
        Phone.logIn("anna", "1111", Phone.site());
        Phone.awaitScreen(GameScreen.class, null);
        // Set after login so that only the round's request fails; port 1 on localhost is expected
        // to refuse the connection.
        Midlet.site = "localhost:1";
        Phone.key(Canvas.KEY_NUM1);
        UpdateForm form = Phone.awaitScreen(UpdateForm.class, null);
        assertEquals("Ошыбка подключения!\n", Phone.awaitText(form, "обновления...\n"));
    }
}
