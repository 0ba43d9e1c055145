/*
 * Splits text into lines that fit maxWidth pixels in Game.font, decoding it first with
 * Game.hexToChars when encoded is set. It also stores id, label and power. The time is kept as
 * HH:MM and as HH:MM followed by the day and a month abbreviation. getTime picks one of the two
 * forms by width, and getLine returns "" for an out-of-range index.
 */
import java.util.Vector;

/**
 * Text wrapped into lines that fit a pixel width, plus id, label, power and a timestamp in short
 * and long forms.
 */
public final class Message {
    private int id;
    private int power;
    private Vector lines;
    private String shortTime;
    private String fullTime;
    private String label;
    // widths below this get the short time text
    private static final int WRAP_LIMIT = 200;

    public Message(final int id, final String label, final int power, final short minute, final short hour, final short day, final short month, String text, final int maxWidth, final boolean encoded) {
        this.id = id;
        this.label = label;
        this.power = power;
        this.lines = new Vector();
        // Encoded text is turned into chars by Game.hexToChars before wrapping.
        final char[] array = encoded ? Game.hexToChars(text) : text.toCharArray();
        String line = "";
        String word = "";
        // word wrap to maxWidth pixels
        for (int i = 0; i < array.length; ++i) {
            // A space closes a word only when the word has width; otherwise the space joins the
            // next word. When line plus word is too wide and line is not empty, line is stored and
            // the word starts the next line. A single word wider than maxWidth is never split.
            if (array[i] == ' ' && Game.font.stringWidth(word) > 0) {
                if (Game.font.stringWidth(line) + Game.font.stringWidth(word) > maxWidth && Game.font.stringWidth(line) > 0) {
                    this.lines.addElement(line);
                    line = word + " ";
                }
                else {
                    line = line + word + array[i];
                }
                word = "";
            }
            else {
                word += array[i];
            }
            // The last char flushes the pending word with the same width test, then stores the
            // final line.
            if (i == array.length - 1) {
                if (Game.font.stringWidth(line) + Game.font.stringWidth(word) > maxWidth && Game.font.stringWidth(line) > 0) {
                    this.lines.addElement(line);
                    line = "" + word;
                }
                else {
                    line += word;
                }
                this.lines.addElement(line);
            }
        }
        // An empty line always ends the list; empty text yields just this one line.
        this.lines.addElement("");
        // The text parameter is reused for the hour; hour 7 becomes "07", and minutes are padded
        // the same way.
        if ((text = hour + "").length() == 1) {
            text = "0" + text;
        }
        String minuteText;
        if ((minuteText = minute + "").length() == 1) {
            minuteText = "0" + minuteText;
        }
        this.shortTime = text + ":" + minuteText;
        // month indexes monthAbbreviations directly, with no space between the day and the
        // abbreviation.
        this.fullTime = text + ":" + minuteText + " " + day + Game.monthAbbreviations[month];
    }

    public final int getId() {
        return this.id;
    }

    public final String getLabel() {
        return this.label;
    }

    public final int getPower() {
        return this.power;
    }

    public final int getLineCount() {
        return this.lines.size();
    }

    public final String getLine(final int n) {
        if (n < 0 || n >= this.lines.size()) {
            return "";
        }
        return (String) this.lines.elementAt(n);
    }

    public final String getTime(final int width) {
        // Widths under 200 get HH:MM only; 200 and wider get the full form.
        if (width < Message.WRAP_LIMIT) {
            return this.shortTime;
        }
        return this.fullTime;
    }
}
