/*
 * Shows one page of online players fetched from the server, with a soft-key menu to refresh or
 * page through. setup derives the page size from the screen height and loads the first page.
 * activateMenuItem moves the offset and calls loadPage, which replaces the entries only when the
 * reply parses. paint reads the entries as triples of nick, color index and seconds.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class OnlinePage implements GameScreen {

	private ListMenu menu = new ListMenu(new String[] {"Обновить", "След. стр.", "Пред. стр."});
	private Vector entries = new Vector();
	/**
	 * Holds the offset of the first player, sent as pl, not a page number.
	 */
	private short page;
	private short pageSize;
	private String status;

	public final void setup(int w, int h, Vector args) {
		this.status = "Онлайн";
		this.page = 0;
		// Rows that fit, minus the two header lines: h=160 and rowHeight 16 give 8.
		this.pageSize = (short)(h / Game.rowHeight - 2);
		loadPage();
	}

	public final void paint(Graphics g, int w, int h) {
		g.setColor(Game.textColor.getRgb());
		g.drawString(this.status, (w - Game.font.stringWidth(this.status)) / 2, 2, Graphics.LEFT | Graphics.TOP);
		g.setColor(Game.lightGreyColor.getRgb());
		g.drawString("ник, посл. действие", (w - Game.font.stringWidth("ник, посл. действие")) / 2, 2 + Game.rowHeight, Graphics.LEFT | Graphics.TOP);
		int yCoord = 2 + 2 * Game.rowHeight;
		// The widest string among all entry fields sets the column where the time starts.
		int maxW = 0;
		for (int i = 0; i < this.entries.size(); i++) {
			int curW;
			if ((curW = Game.font.stringWidth((String)this.entries.elementAt(i) + "")) > maxW)
				maxW = curW;
		}
		// entries come in triples: nick, color index, seconds since last action
		for (int i = 0; i < this.entries.size(); i += 3) {
			g.setColor(Game.greenColor.getRgb());
			g.drawString(">", 2, yCoord, Graphics.LEFT | Graphics.TOP);
			int xCoord = 2 + Game.font.stringWidth(">") + 5;
			// The second field of each triple indexes Game.rankColors and must lie within that
			// array.
			short rank = Short.parseShort((String)this.entries.elementAt(i + 1));
			g.setColor(Game.rankColors[rank].getRgb());
			g.drawString((String)this.entries.elementAt(i), xCoord, yCoord, Graphics.LEFT | Graphics.TOP);
			xCoord += maxW + 5;
			String secs;
			int iSecs = Integer.parseInt(secs = (String)this.entries.elementAt(i + 2)),
					iHours = 0,
					iMins = 0;
			String formSecs = "";
			g.setColor(Game.lightGreyColor.getRgb());
			// Formats 3725 seconds as "1ч 2мин 5сек"; zero parts are left out, and 0 seconds gives
			// "0сек".
			if (iSecs >= 3600) {
				iHours = iSecs / 3600;
				formSecs += iHours + "ч" + " ";
			}
			if ((iMins = (iSecs % 3600) / 60) > 0)
				formSecs += iMins + "мин" + " ";
			if ((iSecs = iSecs % 60) > 0)
				formSecs += iSecs + "сек";
			if (formSecs.equals(""))
				formSecs = "0сек";
			g.drawString(formSecs, xCoord, yCoord, Graphics.LEFT | Graphics.TOP);
			yCoord += Game.rowHeight;
		}
		this.menu.paint(g, w, h);
	}

	/**
	 * Keys act only while the menu is open.
	 */
	public final void handleKey(int code) {
		if (!this.menu.isOpen())
			return;
		switch (code) {
		case 0:
			activateMenuItem();
			return;
		case 2:
			this.menu.moveCursor(-1);
			return;
		case 4:
			this.menu.moveCursor(1);
			break;
		default:
			break;
		}
	}

	public final void handleSoftKey(short code) {
		// The first press only closes an open menu; a second one leaves for SCREEN_MAP.
		if (code == 10) {
			if (this.menu.isOpen()) {
				this.menu.close();
				return;
			}
			Vector args;
			(args = new Vector(1)).addElement(new Integer(0));
			Game.canvas.switchScreen(GameCanvas.SCREEN_MAP, args);
		}
		else if (code == 9) {
			if (this.menu.isOpen()) {
				activateMenuItem();
				return;
			}
			this.menu.open(0);
		}
	}

	public final void closeMenu() {
		this.menu.close();
	}

	public final void submitInput() {
	}

	/**
	 * newPage stays -1 when no caption matches, and then nothing is reloaded.
	 */
	private void activateMenuItem() {
		String caption = this.menu.selectedItem();
		int newPage = -1;
		if (caption.equals("Обновить"))
			newPage = 0;
		else if (caption.equals("След. стр."))
			newPage = this.page + this.pageSize;
		else if (caption.equals("Пред. стр."))
			newPage = (this.page >= this.pageSize) ? this.page - this.pageSize : 0;
		if (newPage >= 0) {
			this.page = (short)newPage;
			loadPage();
		}
	}

	private void loadPage() {
		try {
			String response;
			// The c parameter asks for pageSize players starting at offset pl.
			String[] fields = Game.splitString((response = GameCanvas.request("a=gon&pl=" + this.page + "&c=" + this.pageSize, "")), ";");
			if (Short.parseShort(fields[0]) == 0) {
				Game.canvas.showMessage(Game.errorMessages[Integer.parseInt(fields[1])]);
				return;
			}
			// fields[1] is the total online count, and fields[2] holds the comma-joined triples.
			this.status = "Онлайн: " + fields[1];
			String[] players = Game.splitString(fields[2], ",");
			this.entries = new Vector();
			// A split with a single element leaves the list empty.
			if (players.length > 1)
				for (int i = 0; i < players.length; i++)
					this.entries.addElement(players[i]);
			// The menu closes only after a good load; on an exception the old entries stay and the
			// exception text is shown.
			this.menu.close();
		} catch (Exception e) {
			Game.canvas.showMessage(e.toString());
		}
	}
}
