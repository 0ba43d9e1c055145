/*
 * Makes blocking HTTP requests to the game server and animates a progress bar while one is in
 * flight. request sets busy, starts a thread whose run repaints the bar area every 70 ms until
 * busy clears, and calls doRequest up to twice. doRequest returns the body only when its first
 * semicolon field parses as a short, and otherwise returns "error_x". drawProgress is called while
 * painting; it records the bar's width and y for run and advances the fill.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;

public final class NetworkRequest implements Runnable {
  
  private HttpConnection connection;
  private InputStream input;
  private InputStreamReader reader;
  
  /**
   * Written by the requesting thread and read in run's loop on another thread; volatile makes the
   * cleared value visible so that loop ends.
   */
  private volatile boolean busy = false;
  private int barOffset;
  
  /**
   * Set by drawProgress and read by run, so they stay zero until the first paint.
   */
  private int barWidth = 0, barY = 0;
  
  public final String request(String stamp, String post_body) {
    String server_response = "";
    // The fill restarts empty for each request.
    barOffset = 0;
    
    if (!post_body.equals("")) {
      System.out.println("Request: " + stamp + "\nPOST: " + post_body);
    }
    else {
      System.out.println("Request: " + stamp);
    }
    
    busy = true;
    
    try {
      Thread thE = new Thread(this);
      // Started before the blocking call so the bar keeps moving; if starting fails, the request
      // still runs without animation.
      thE.start();
    }
    catch (Exception e) { e.printStackTrace(); }
    
    server_response = doRequest(stamp, post_body);
    
    if (server_response.equals("error_x")) {
      server_response = doRequest(stamp, post_body); // HACK try again
    } 
    if (server_response.equals("error_x")) { // HACK abort
      // Shaped like a server error response, with status 0 and error index 16, so callers that
      // check field 0 treat it as a failure.
      server_response = "0;16";
    }

    // Clearing busy ends run's loop after its current sleep.
    busy = false;
    
    System.out.println("Return answer: " + server_response);
    
    return server_response;
  }
  
  private String doRequest(String in_stamp, String post_body) {
    System.out.println("Making request..."); 
    final int BUFFER_SIZE = 128;
    String s_out = "";
    char[] input_buf = new char[BUFFER_SIZE];
    int bytes_read = 0;
    
    // Streams from the previous request are closed first, because the same fields are reused.
    closeStreams();
    
    try {
      // The third argument asks for timeout exceptions, which the catch below turns into
      // "error_x".
      connection = (HttpConnection)Connector.open("http://game-server.example/phone.cgi?" + in_stamp, Connector.READ_WRITE, true);
      
      if (!post_body.equals("")) {
        connection.setRequestMethod(HttpConnection.POST);
        
        connection.setRequestProperty("User-Agent", "Java/1.7.0_15");
        // The length is the byte count of the same getBytes output that is written below.
        connection.setRequestProperty("Content-Length", "" + post_body.getBytes().length);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        
        OutputStream output_stream;
        output_stream = connection.openOutputStream();
        output_stream.write(post_body.getBytes());
        output_stream.close();
        
        System.out.println("End of POST-body");
      }
      
      input = connection.openInputStream();
      
      reader = new InputStreamReader(input, "UTF-8");
      
      // read until end of stream or a chunk consisting of a bare CRLF
      while ( (bytes_read = reader.read(input_buf)) > 0 && (bytes_read != 2 || input_buf[0] != '\r' || input_buf[1] != '\n') ) {
        s_out = s_out.concat(String.valueOf(input_buf, 0, bytes_read));
      }
    }
    catch (Exception e) { return "error_x"; }

    System.out.println("Answer: " + s_out);
    
    // An empty body counts as a failure.
    if (s_out.equals("")) { return "error_x"; }
      
    try {
      String[] s_splitted = Game.splitString(s_out, ";");
      // Parsing only validates field 0: "1;5" is returned, while a body whose first field is not a
      // number gives "error_x".
      Short.parseShort(s_splitted[0]);
      return s_out;
    }
    catch (Exception e) { return "error_x"; }
  }
  
  public final boolean isBusy() { return busy; }
  
  public final void run() {
    while (busy) {
      // Covers the same box drawProgress draws: from 24 px above barY, 18 px tall.
      Game.canvas.repaint(0, barY - 20 - 2 * 2, barWidth - 2, 3 * 6);
      
      try { Thread.sleep(70); } catch (InterruptedException e) {}
    }
  }
  
  public final void drawProgress(Graphics g, int bar_width, int bar_y) {
    barWidth = bar_width;
    barY = bar_y;
    if (busy) {
      
      bar_y -= 20 + 2 * 2;
      g.setColor(Game.midGreyColor.getRed(), Game.midGreyColor.getGreen(), Game.midGreyColor.getBlue());
      g.drawRect(0, bar_y, bar_width - 2, 3 * 6);
      g.drawRect(1, bar_y + 1, bar_width - 4, 3 * 6 - 2);
      
      g.setColor(Game.backgroundColor.getRed(), Game.backgroundColor.getGreen(), Game.backgroundColor.getBlue());
      g.fillRect(2, bar_y + 2, bar_width - 6, 3 * 5);
      
      g.setColor(Game.textColor.getRed(), Game.textColor.getGreen(), Game.textColor.getBlue());
      g.fillRect(2, bar_y + 2, barOffset, 3 * 5);

      // The fill grows 4 px per paint and wraps when it passes the inner width; with a width of
      // 240 it passes 234 on the 59th paint, at 236, and resets to 0.
      barOffset += 4;
      
      if (barOffset > bar_width - 6) { barOffset = 0; }
    }
  }

  public final void closeStreams() {
    // Null fields are skipped, so this can run before any request; exceptions are ignored.
    try {      
      if (reader != null) { reader.close(); }
      if (input != null) { input.close(); }
      if (connection != null) { connection.close(); }
    }
    catch (Exception e) {}
  }
}
