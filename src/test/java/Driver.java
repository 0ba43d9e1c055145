import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Runs the MIDlet in MicroEmulator's headless host against the game-server stand-in of stubs/
 * (one of each per test JVM), and works it as a user does: device key codes and input forms.
 */
final class Driver {
  static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
  static final String MODERATOR = "moder";
  private static Process server;
  private static Image screen;
  private static int players;
  private static String port;

  /** Starts the stand-in, with the given JVM options, and the MIDlet; later calls do nothing. */
  static synchronized void start(String... serverOptions) throws Exception {
    if (server != null) return;
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      port = "" + s.getLocalPort();
    }
    String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    List<String> command = new ArrayList<>(Arrays.asList(serverOptions));
    command.add(0, java);
    command.addAll(Arrays.asList("stubs/GameServer.java", port, MODERATOR));
    server = new ProcessBuilder(command).redirectErrorStream(true).start();
    Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
    new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", port);
    System.setProperty("java.awt.headless", "true");
    org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "WayToEast"});
    waitFor(() -> Game.canvas != null && Game.canvas.screens != null && Game.canvas.screens.size() == 14);
    screen = Image.createImage(Game.canvas.getWidth(), Game.canvas.getHeight());
  }

  static void waitFor(Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.call()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      Thread.sleep(10);
    }
  }

  static Object field(Object o, String name) throws Exception {
    for (Class<?> c = o.getClass(); ; c = c.getSuperclass())
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
      } catch (NoSuchFieldException e) {
        if (c.getSuperclass() == null) throw e;
      }
  }

  static int number(Object o, String name) throws Exception {
    return ((Number) field(o, name)).intValue();
  }

  /** Device key codes, handed on as the host does; returns once the game loop has handled each. */
  static void key(int... codes) throws Exception {
    for (int code : codes) {
      Game.canvas.keyPressed(code);
      waitFor(() -> number(Game.canvas, "pendingKey") == -1);
    }
  }

  /** Keypad digits: 2, 4, 6, 8 up, left, right, down, 1, 3, 7, 9 diagonals, 5 select, 0 troops. */
  static void keys(String digits) throws Exception {
    for (char c : digits.toCharArray()) key(c);
  }

  /** Fills the shown input form and presses its OK command; returns once submitInput has run. */
  static void type(String... texts) throws Exception {
    waitFor(() -> Game.display.getCurrent() instanceof Form);
    Form form = (Form) Game.display.getCurrent();
    for (int i = 0; i < texts.length; i++) ((TextField) form.get(i)).setString(texts[i]);
    Game.canvas.commandAction(new Command("OK", Command.ITEM, 1), form);
    waitFor(() -> Game.display.getCurrent() != form && number(Game.canvas, "actionTimer") == 0);
  }

  /** Frames, as the host paints them, until the map's battle animations are over. */
  static void settle() throws Exception {
    Object map = Game.canvas.screens.get(GameCanvas.SCREEN_MAP);
    for (int i = 0; i < 200 && (Boolean) field(map, "busy"); i++) paint();
  }

  static void paint() {
    Game.canvas.paint(screen.getGraphics());
  }

  /** The current screen's paint alone, without the canvas's catch-all, so that a fault in it shows. */
  static void paintScreen() throws Exception {
    ((GameScreen) current()).paint(screen.getGraphics(), screen.getWidth(), screen.getHeight());
  }

  /** Cuts the client off the stand-in (a closed port behind the proxy setting), or joins it again. */
  static void connected(boolean on) {
    System.setProperty("http.proxyPort", on ? port : "1");
  }

  static Object current() throws Exception {
    return Game.canvas.screens.get(field(Game.canvas, "currentScreen"));
  }

  /** The text of the shown message popup, or null; reading it dismisses it. */
  static String popup() throws Exception {
    MessagePopup popup = (MessagePopup) field(Game.canvas, "popup");
    if (!popup.isVisible()) return null;
    popup.hide();
    return (String) field(popup, "text");
  }

  static UnitStack cell(int x, int y) {
    return Game.cellsByCoord.get(new Point(x, y).toString());
  }

  /** Back to the login screen after a test, whatever it left open. */
  static void reset() throws Exception {
    connected(true);
    popup();
    Game.display.setCurrent(Game.canvas);
    waitFor(() -> Game.display.getCurrent() == Game.canvas);
    if (!(current() instanceof LoginScreen)) {
      key(RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT);
      Game.canvas.switchScreen(GameCanvas.SCREEN_LOGIN, new java.util.Vector());
    }
  }

  /** Registers a new nick from the login screen and logs in with it; the map is then shown. */
  static String newPlayer() throws Exception {
    String nick = "p" + (++players) + "n" + (System.currentTimeMillis() % 1000);
    register(nick, "secret1", "a@b.c");
    popup();
    login(nick, "secret1");
    return nick;
  }

  static void register(String nick, String password, String email) throws Exception {
    keys("888" + "5" + "5");
    type(nick);
    keys("85");
    type(password);
    keys("85");
    type(email);
    keys("85");
  }

  static void login(String nick, String password) throws Exception {
    keys("5");
    type(nick);
    keys("85");
    type(password);
    keys("85");
  }

  /** From the map, with any menu closed and selection cancelled: "Перезайти", back to the login screen. */
  static void logout() throws Exception {
    key(RIGHT_SOFT, RIGHT_SOFT, LEFT_SOFT);
    keys("8888888" + "5");
  }

  /** From the map: hires the unit at position index of the hire list; the map then shows the castle. */
  static void hire(int index) throws Exception {
    key(LEFT_SOFT);
    keys("88" + "5");
    for (int i = 0; i < index; i++) keys("6");
    keys("55");
  }
}
