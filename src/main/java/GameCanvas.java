/*
 * Runs the game's one full-screen canvas: init builds one instance of each screen, keyed by the
 * SCREEN_ constants, then shows the canvas and starts a loop thread. Key and pointer callbacks
 * only record the latest input. On every fifth pass the loop turns that input into an action id
 * and hands it to the current screen or the message popup, then repaints and sleeps. paint fills
 * the background and draws the current screen and the soft-key icons, unless the network layer
 * reports busy. It then draws the network progress and the popup. Screens change through
 * switchScreen, and their server calls go through request.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * Loop flag for run: the constructor clears it, and run exits once it is true.
	 */
	private boolean stopped = true;
    
    /**
     * Keys into screens; currentScreen holds one of these same Integer objects, and the Hashtable
     * lookup matches by value.
     */
    public static final Integer SCREEN_LOGIN = new Integer(0);
    public static final Integer SCREEN_MAP = new Integer(1);
    public static final Integer SCREEN_CASTLE = new Integer(2);
    public static final Integer SCREEN_BUILDING = new Integer(3);
    public static final Integer SCREEN_REGISTER = new Integer(4);
    public static final Integer SCREEN_HIRE = new Integer(5);
    public static final Integer SCREEN_MESSAGES = new Integer(6);
    public static final Integer SCREEN_TROOPS = new Integer(7);
    public static final Integer SCREEN_TEXT = new Integer(8);
    public static final Integer SCREEN_HISTORY = new Integer(9);
    public static final Integer SCREEN_TRAINING = new Integer(10);
    public static final Integer SCREEN_RATING = new Integer(11);
    public static final Integer SCREEN_FORUM = new Integer(12);
    public static final Integer SCREEN_ONLINE = new Integer(13);
    /**
     * Screen instances by id, filled once in init; every input dispatch and every paint looks up
     * currentScreen here and casts the result to GameScreen.
     */
    public Hashtable screens;
    /**
     * Milliseconds slept after each loop pass.
     */
    private int frameDelay = 50;
    private int frameCounter = 0;
    /**
     * Buffered input is acted on only every ticksPerAction passes, so with the 50 ms delay the gap
     * is at least about 250 ms.
     */
    private int ticksPerAction = 5;
    /**
     * Last tap position, recorded by pointerPressed and consumed by the loop; 0 in either
     * coordinate means no tap is pending.
     */
    private int pointerX;
    private int pointerY;
    /**
     * Action id waiting for the loop, or -1 for none; a later key press overwrites it, so only the
     * last key within one input window is acted on.
     */
    private int pendingKey = -1;
    private Integer currentScreen;
    /**
     * Passes left until a deferred submitInput; set by commandAction.
     */
    private short actionTimer;
    /**
     * Modal message overlay; while it is visible, dispatchKey and dispatchAction do not pass input
     * to the screen.
     */
    private MessagePopup popup;

    public GameCanvas() {
        super();
        this.stopped = false;
        this.pointerX = 0;
        this.pointerY = 0;
        this.actionTimer = 0;
        this.popup = new MessagePopup();
    }

    public final void init() {
        // Screens are built before the loop thread starts, since run and paint both look up the
        // current screen in this table.
        this.screens = new Hashtable();
        try {
            this.screens.put(SCREEN_LOGIN, new LoginScreen());
            this.screens.put(SCREEN_MAP, new MapScreen());
            this.screens.put(SCREEN_CASTLE, new CastleScreen());
            this.screens.put(SCREEN_BUILDING, new ItemPanel());
            this.screens.put(SCREEN_REGISTER, new RegisterScreen());
            this.screens.put(SCREEN_HIRE, new HireScreen());
            this.screens.put(SCREEN_MESSAGES, new MessageListScreen());
            this.screens.put(SCREEN_TROOPS, new UnitListScreen());
            this.screens.put(SCREEN_TEXT, new TextListPage());
            this.screens.put(SCREEN_HISTORY, new AttackHistoryPage());
            this.screens.put(SCREEN_TRAINING, new TrainingScreen());
            this.screens.put(SCREEN_RATING, new RatingPage());
            this.screens.put(SCREEN_FORUM, new ForumScreen());
            this.screens.put(SCREEN_ONLINE, new OnlinePage());
        } catch (Exception e) {
        }
        setFullScreenMode(true);
        Game.display = Display.getDisplay(Game.midlet);
        Game.display.setCurrent(this);
        this.currentScreen = SCREEN_LOGIN;
        // The loop runs on its own thread; the event callbacks below only store input for it.
        Thread t = new Thread(this);
        t.start();
    }

    public final void run() {
        while (!this.stopped) {
            // The timer counts down once per pass, and submitInput fires when it reaches 1.
            // Starting from 3, that is the third pass.
            if (this.actionTimer > 0) {
                if (this.actionTimer == 1) {
                    ((GameScreen) this.screens
                            .get(this.currentScreen)).submitInput();
                }
                this.actionTimer--;
            }
            this.frameCounter++;
            // Input is handled on every ticksPerAction-th pass, while repaint still runs on every
            // pass.
            if (this.frameCounter >= this.ticksPerAction) {
                this.frameCounter = 0;
                if (this.pendingKey >= 0) {
                    // Ids 9 and 10 come from keyPressed's soft-key codes and go to handleSoftKey
                    // through dispatchKey; every other id goes to handleKey.
                    if (this.pendingKey != 9
                            && this.pendingKey != 10) {
                        dispatchAction(this.pendingKey);
                    } else {
                        dispatchKey(this.pendingKey);
                    }
                    this.pendingKey = -1;
                }
                // Zero in either coordinate counts as no tap, and the tap is cleared the same way
                // after dispatch.
                if (this.pointerX != 0 && this.pointerY != 0) {
                    int w = getWidth();
                    int h = getHeight();
                    // the screen is split into a 3x3 touch grid above a soft-key strip
                    if (this.pointerY > h - 25) {
                        if (this.pointerX < w / 3.0) {
                            dispatchKey(9);
                        } else if (this.pointerX < w * 2.0 / 3.0) {
                            dispatchAction(11);
                        } else {
                            dispatchKey(10);
                        }
                    } else if (this.pointerY > (h - 25) * 2.0 / 3.0) {
                        if (this.pointerX < w / 3.0) {
                            dispatchAction(8);
                        } else if (this.pointerX < w * 2.0 / 3.0) {
                            dispatchAction(4);
                        } else {
                            dispatchAction(7);
                        }
                    } else if (this.pointerY > (h - 25) / 3.0) {
                        if (this.pointerX < w / 3.0) {
                            dispatchAction(1);
                        } else if (this.pointerX < w * 2.0 / 3.0) {
                            dispatchAction(0);
                        } else {
                            dispatchAction(3);
                        }
                    } else if (this.pointerX < w / 3.0) {
                        dispatchAction(5);
                    } else if (this.pointerX < w * 2.0 / 3.0) {
                        dispatchAction(2);
                    } else {
                        dispatchAction(6);
                    }
                    this.pointerX = 0;
                    this.pointerY = 0;
                }
            }
            repaint();
            try {
                Thread.sleep(this.frameDelay);
            } catch (InterruptedException e) {
            }
        }
    }

    @Override
    public final void keyPressed(int keyCode) {
        // Starts at -1, so an unmapped code stores -1 and so cancels any key still waiting for the
        // loop.
        int actionId = -1;
    	int mapped;
    	try {
    		// KeyMapper turns the device key code into the codes below; if it throws, the error
    		// text goes to the popup and nothing is stored.
    		mapped = KeyMapper.getInstance().map(keyCode);
    	} catch (Exception e) {
    		this.popup.show("keyCode resolve error: " + e);
    		return;
    	}
        // Two codes lead to each of 9 and 10 (-201 and 212, -202 and 211), and the 221 to 225
        // group reuses ids 2, 4, 1, 3 and 0 from the 201 to 209 group.
        switch (mapped) {
            case -202:
                actionId = 10;
                break;
            case -201:
                actionId = 9;
                break;
            case 200:
                actionId = 11;
                break;
            case 201:
                actionId = 5;
                break;
            case 202:
                actionId = 2;
                break;
            case 203:
                actionId = 6;
                break;
            case 204:
                actionId = 1;
                break;
            case 205:
                actionId = 0;
                break;
            case 206:
                actionId = 3;
                break;
            case 207:
                actionId = 8;
                break;
            case 208:
                actionId = 4;
                break;
            case 209:
                actionId = 7;
                break;
            case 211:
                actionId = 10;
                break;
            case 212:
                actionId = 9;
                break;
            case 221:
                actionId = 2;
                break;
            case 222:
                actionId = 4;
                break;
            case 223:
                actionId = 1;
                break;
            case 224:
                actionId = 3;
                break;
            case 225:
                actionId = 0;
                break;
            default:
                break;
        }
        // Only stored here; run dispatches it on its next input pass.
        this.pendingKey = actionId;
    }

    @Override
    protected final void pointerPressed(int x, int y) {
        // Stored for run to map onto the touch grid; a second tap before that pass replaces the
        // first.
        this.pointerX = x;
        this.pointerY = y;
    }

    private void dispatchKey(int code) {
        // With the popup showing, a soft key only dismisses it and does not reach the screen.
        if (this.popup.isVisible()) {
            this.popup.hide();
            return;
        }
        ((GameScreen) this.screens.get(this.currentScreen))
                .handleSoftKey((short) code);
    }

    private void dispatchAction(int code) {
        // Other actions are dropped while the popup is showing, so only dispatchKey can close it.
        if (this.popup.isVisible()) {
            return;
        }
        ((GameScreen) this.screens.get(this.currentScreen))
                .handleKey(code);
    }

    /**
     * Handles commands from the input form: it returns to this canvas, and an ITEM command
     * schedules the current screen's submitInput.
     */
    public final void commandAction(Command cmd, Displayable src) {
        // Only commands from a form whose title is InputForm.title are handled; anything else is
        // ignored. Setting actionTimer makes the loop thread, not this event callback, run
        // submitInput.
        if (src.getTitle() != null
                && src.getTitle().equals(InputForm.title)) {
            Game.display.setCurrent(this);
            if (cmd.getCommandType() == Command.ITEM) {
                this.actionTimer = 3;
            }
        }
    }

    public final void switchScreen(Integer screenId, Vector params) {
        // currentScreen changes first; then the target screen closes its menu and rebuilds from
        // params at the current canvas size. params holds whatever that screen's setup expects.
        this.currentScreen = screenId;
        ((GameScreen) this.screens.get(screenId)).closeMenu();
        ((GameScreen) this.screens.get(screenId)).setup(getWidth(), getHeight(),
                params);
    }

    public final void showMessage(String msg) {
        this.popup.show(msg);
    }
    
    /**
     * Any exception from the network layer becomes the reply "0;16". Callers that split on ";"
     * then see a status other than 1 and an error index of 16, instead of an exception.
     */
    public static String request(String query, String postBody) {
    	String res;
    	try {
	    	res = Game.network.request(query, postBody);
    	} catch (Exception e) {
    		res = "0;16";
    	}
    	return res;
    }

    protected final void paint(Graphics g) {
        try {
        	// While the network layer reports busy, the background, screen and icons are skipped,
        	// and only the progress overlay and popup are drawn on this pass.
        	if (!Game.network.isBusy()) {
		            g.setColor(Game.backgroundColor.getRed(),
		            		Game.backgroundColor.getGreen(),
		            		Game.backgroundColor.getBlue());
		            g.fillRect(0, 0, getWidth(), getHeight());
		            g.setFont(Game.font);
		            ((GameScreen) this.screens.get(this.currentScreen))
		                    .paint(g, getWidth(), getHeight());
		            // Soft-key icons sit 10 px in from the bottom corners.
		            g.drawImage(Game.confirmIcon, 0, getHeight() - 10, 0);
		            g.drawImage(Game.cancelIcon, getWidth() - 10, getHeight() - 10,
		                    0);
        	}
        	Game.network.drawProgress(g, getWidth(), getHeight());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Drawn outside the try, so the popup is still painted on top even when screen painting
        // throws.
        this.popup.paint(g, getWidth(), getHeight());
    }
}
