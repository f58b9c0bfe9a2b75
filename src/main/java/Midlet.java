/*
 * Shows a login form for login, password and site address, checks them against that site over HTTP
 * and then moves to the game screen or to an error form. Saved values are read from the "VKURSE"
 * record store in startApp and written back to it in destroyApp. Pressing the enter command copies
 * the fields into the static login, pass and site fields and starts a background thread. That
 * thread sends the login and a hashed password as request headers and turns the server reply into
 * an error form or into the static points value.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The static login, pass, site, reply and points fields hold the state passed between the UI
 * callbacks and the network thread.
 */
public class Midlet extends MIDlet implements CommandListener {
    private Form form;
    private TextField loginField;
    private TextField passwordField;
    private TextField siteField; // ïîëå äëÿ ââîäà àäðåñà ñàéòà
    private Command enterCommand = new Command("\u0414\u0410\u041b\u0415\u0415", Command.OK, 2);//Êîìàíäà âõîäà
    private Command exitCommand = new Command("\u0412\u042b\u0425\u041e\u0414", Command.EXIT, 1);//Êîìàíäà âûõîäà
    public static String login = "";
    public static String pass = "";
    public static String site = "";
    public static Image img = null;
    public Display disp;
    public GameScreen game=null;
    public UpdateForm update=null;
    public LowBallsForm lowBalls=null;
    
    public Midlet() {
        disp = Display.getDisplay(this);
    }
   
    /**
     *  Èíèöàëèçàöèÿ ïðèëîæåíèÿ
     */
    public void startApp() {
        // Îòêðûâàåì áàçó è âûï¿ìûâàåì ñòàðûå ïàðàìåòðû
        try {
	        try {
	            RecordStore recordStore = RecordStore.openRecordStore("VKURSE", true);
	            if ((recordStore.getNumRecords()) != 0) {
	            	// Record 1 holds three UTF strings in a fixed order (login, password, site),
	            	// the same order destroyApp writes them in.
	            	byte[] inbuffer = recordStore.getRecord(1);
	                    if (inbuffer != null) {
	                        ByteArrayInputStream bais = new ByteArrayInputStream(inbuffer);
	                        DataInputStream dis = new DataInputStream(bais);
	                        login = dis.readUTF();
	                        pass=dis.readUTF();
	                        site=dis.readUTF();
	                        dis.close();
	                    }
	            }
	            if (recordStore != null) {
	            	recordStore.closeRecordStore();
	            }
	        } catch (RecordStoreException rse) {
	        	rse.printStackTrace();
	        }
	        System.gc();
	        // Çàãðóæàåì ëîãîòèï êóðñå è ðèñóåì â ôîðìå
	        img = Image.createImage("/logo.png");
        } catch (IOException e) {
        	e.printStackTrace();
        }
	    form = new Form("\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u043b\u043e\u0433\u0438\u043d, \u043f\u0430\u0440\u043e\u043b\u044c, \u0441\u0430\u0439\u0442!");
	    form.append(img);
	    
	    // The limits are 25, 20 and 40 characters; a saved value longer than its limit makes the
	    // TextField constructor throw.
	    loginField = new TextField("\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u043b\u043e\u0433\u0438\u043d:", login, 25, TextField.ANY);
	    passwordField = new TextField("\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u043f\u0430\u0440\u043e\u043b\u044c:", pass, 20, TextField.PASSWORD);
	    siteField = new TextField("\u0421\u0441\u044b\u043b\u043a\u0430 \u043d\u0430 \u0432\u0430\u0448 \u0441\u0430\u0439\u0442:", site, 40, TextField.ANY);
	    
	    loginField.setString(login);
	    passwordField.setString(pass);
	    siteField.setString(site);
	    
	    form.append(loginField);
	    form.append(passwordField);
	    form.append(siteField);
	    
	    form.addCommand(enterCommand);
	    form.addCommand(exitCommand);
	    form.setCommandListener(this);
	    disp.setCurrent(form);
    }
    
    public void pauseApp(){
    	
    }
    
    /**
     * Âûõîä â ïðîãðàììå
     */
    public void destroyApp(boolean unconditional) {
    	// On the first run the store is empty and addRecord creates record 1; later runs overwrite
    	// record 1, so exactly one record is kept.
    	try {
            try {
    	        RecordStore recordStore = RecordStore.openRecordStore("VKURSE", true);
    	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	            DataOutputStream dos = new DataOutputStream(baos);
	            dos.writeUTF(login);
	            dos.writeUTF(pass);
	            dos.writeUTF(site);
	            byte[] inbuffer = baos.toByteArray();
	            if(recordStore.getNumRecords()==0) {
	            	recordStore.addRecord(inbuffer, 0, inbuffer.length);
	            }else{
	            	recordStore.setRecord(1, inbuffer, 0, inbuffer.length);
	            }
	            dos.flush();
	            dos.close();
	            if (recordStore != null) {
	            	recordStore.closeRecordStore();
	            }
            } catch (RecordStoreException rse) {
            	rse.printStackTrace();
            }
            System.gc();
            return;
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * The current values are saved before the platform is told the MIDlet has ended.
     */
    public void exitmidlet() {
        destroyApp(true);
        notifyDestroyed();
    }
 
    /**
     * Ôîðìà âûâîäèò îøèáêó
     */
    private void showError() {
        form = new Form("\u041e\u0448\u044b\u0431\u043a\u0430!");
	    form.append("\u041e\u0448\u044b\u0431\u043a\u0430 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f!");
	    form.addCommand(exitCommand);
	    form.setCommandListener(this);
	    disp.setCurrent(form);
    }
    /**
     * Each call builds a new screen bound to this MIDlet and replaces the previously held one.
     */
    public void game() {
    	game = new GameScreen(Midlet.this);
		Display.getDisplay(this).setCurrent(game);
	}
    public void update() {
    	update = new UpdateForm(Midlet.this);
		Display.getDisplay(this).setCurrent(update);
	}
    public void lowBalls() {
    	lowBalls = new LowBallsForm(Midlet.this);
		Display.getDisplay(this).setCurrent(lowBalls);
	}
	public static String reply = "";
	public static int points = 0;
    /**
     * Îáðàáàòûâàåì íàæàòèÿ â ôîðìå
     */
    public void commandAction(Command comm, Displayable d) {
    	if (comm == enterCommand) {
    		login = loginField.getString();
    		pass = passwordField.getString();
    		site = siteField.getString(); // çàïîìèíàåì àäðåñ ñàéòà
 
    		form = new Form("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u0431\u0430\u043b\u0430\u043d\u0441\u0430!");
    		form.append("\u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0430...");
    		disp.setCurrent(form);
 
    		// The HTTP exchange runs off the event thread so commandAction returns at once and the
    		// loading form stays shown.
    		new Thread() {
    		public void run() {
    		// These locals capture the values at thread start, so hashing pass below does not
    		// change the static pass that destroyApp saves.
    		String login = Midlet.login; // íóæíûå ïåðåìåííûå äëÿ äàëüíåéøåé ðàáîòû
    		String pass = Midlet.pass;
    		String version="no";
    		// The hex of the first digest is fed back into the hasher, and the hex of the second
    		// digest becomes the password header value.
    		DigestHasher h = new DigestHasher(pass.getBytes()); // õýøèðóåì ïàðîëü

    		h.update(DigestHasher.toHexString(h.digest()).getBytes());
    		pass = DigestHasher.toHexString(h.digest());
    		HttpConnection conn = null;
    		InputStream is = null; // ïîäêëþ÷àåì îáðàáîò÷èê ñîåäèíåíèé
    		reply = ""; // çàïèñûâàåì îòâåò ñåðâåðà
    		try {
    			conn = (HttpConnection) Connector.open("http://" + site + "/game/online.php", Connector.READ_WRITE, true);
    			conn.setRequestProperty("X-Nap-Version", version);
    			conn.setRequestProperty("X-Nap-Login", login);
    			conn.setRequestProperty("X-Nap-Pass", pass);
    			int retCode = conn.getResponseCode();
    			if (retCode == HttpConnection.HTTP_OK) { 
    				is = conn.openInputStream();
    				int data;
    				// Each byte becomes one char, so the reply is only read correctly for
    				// single-byte text such as digits.
    				while (( data = is.read()) != -1) {
    					reply +=(char)data;
    				}
    			} else {
    				// The finally block still runs afterwards with reply empty, so parseInt throws
    				// there and the error form is shown again.
    				showError(); // âûâîäèì îøèáêó
    			}
    		} catch (Exception e) {
    			showError();
    		} finally {
    			try {
    				if (is != null) {
    					is.close();// çàêðûâàåì îáðàáîò÷èê
    				}
    				if (conn != null) {
    					conn.close();
    				}
    				// Replies "2", "3" and "5" each lead to an error form offering only the exit
    				// command.
    				if (reply.equals("2")) {// íåâåðíûé ïàðîëü
    					form = new Form("\u041e\u0448\u044b\u0431\u043a\u0430!");
    					form.append("\u041d\u0435\u0432\u0435\u0440\u043d\u044b\u0439 \u043f\u0430\u0440\u043e\u043b\u044c!");
    					form.addCommand(exitCommand);
    					form.setCommandListener(Midlet.this);
    					disp.setCurrent(form);
    				} else if (reply.equals("3")) {// íåâåðíûé ëîãèí
    					form = new Form("\u041e\u0448\u044b\u0431\u043a\u0430!");
    					form.append("\u041d\u0435\u0432\u0435\u0440\u043d\u044b\u0439 \u043b\u043e\u0433\u0438\u043d!");
    					form.addCommand(exitCommand);
    					form.setCommandListener(Midlet.this);
    					disp.setCurrent(form);
    				} else if (reply.equals("5")) {// áàí íà ñàéòå
    					form = new Form("\u041e\u0448\u044b\u0431\u043a\u0430!");
    					form.append("\u0411\u0430\u043d \u043d\u0430 \u0441\u0430\u0439\u0442\u0435!");
    					form.addCommand(exitCommand);
    					form.setCommandListener(Midlet.this);
    					disp.setCurrent(form);
    				} else {
    					// Any other reply must be a decimal integer; it is XORed with 78, so "100"
    					// gives 100 ^ 78 = 42.
    					points = Integer.parseInt(reply)^78; // ïåðåâîäèì â öåëîå ÷èñëî è äåêîäèðóåì
    					game(); // âûâîäèì óñïåõ
    				}
    			} catch (Exception e) {
    				showError(); // âûâîäèì îøèáêó
    			}
    		}
    		}
    		}.start();
    	}else if (comm == exitCommand) {
            // Exiting from any of the forms, including the error forms, saves the fields before
            // ending the MIDlet.
            exitmidlet();
        }
    }
}
