/**
 * Holds one replaceable text string, read by getText, changed by setText.
 */
public final class TextHolder {
  
  private String text;
  
  public TextHolder(short i_x, String i_text) {
    text = i_text;
  }
  
  public final String getText() {
    return text;
  }
  
  public final void setText(String s) {
    text = s;
  }
}
