/*
 * Runs the login menu: two input rows for nick and password, then action rows chosen by their
 * caption text. The constructor restores the last saved nick from record store "rmsWTE". On
 * "Вход", activate checks the input, sends a login request and splits the ";" reply into fields.
 * On success it loads game state from those fields, saves the nick and switches to the map screen.
 * Key and soft-key handlers only move the cursor or call activate; input forms hand their text
 * back through submitInput.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class LoginScreen implements GameScreen {

	/**
	 * Rows 0 and 1 show the nick and the masked password; the remaining rows are captions that
	 * activate compares by text, and row 2 may be swapped for "Обновить клиент".
	 */
	private String[] menuItems;
	/**
	 * The real password, kept apart from the asterisks shown in row 1.
	 */
	private String password;
	private short selectedIndex;
	private short itemCount;
	private short minWidth;
	private InputForm loginField;
	private InputForm passwordField;
	private RecordStore store;

	public LoginScreen() {
		this.password = "";
		this.menuItems = new String[] {
				"",
				"",
				"Вход",
				"Регистрация",
				"Изменения в 0.12",
				"Выход"
		};
		try {
			// Opened without create, so on first run this throws, the catch swallows it, and the
			// nick row stays empty.
			store = RecordStore.openRecordStore("rmsWTE", false);
			if (store.getNumRecords() > 0) {
				// activate adds a record only when the store is empty and otherwise overwrites
				// this same id, so the newest id holds the saved nick.
				int recordId = store.getNextRecordID() - 1;
				byte[] data = store.getRecord(recordId);
				ByteArrayInputStream bStream = new ByteArrayInputStream(data);
				DataInputStream dStream = new DataInputStream(bStream);
				this.menuItems[0] = dStream.readUTF();
			}
			store.closeRecordStore();
		} catch (Exception ex) {}
		// Fixed at six rows; moveCursor wraps on it and paint draws that many captions.
		this.itemCount = (short)this.menuItems.length;
		this.loginField = new InputForm(new int[] {10}, new String[] {""});
		this.passwordField = new InputForm(new int[] {10}, new String[] {""});
		this.minWidth = 100;
		this.selectedIndex = 0;
	}

	public final void setup(int w, int h, Vector args) {
		// Clears the map lookup tables so cells from an earlier session are not kept after
		// returning here.
		Game.cellsByCoord = new Hashtable();
		Game.tileCodes = new Hashtable();
		this.selectedIndex = 0;
	}

	public final void paint(Graphics g, int w, int h) {
		// Boxes take 60% of the width but at least minWidth: w=128 gives 76, raised to 100; w=240
		// gives 144.
		int textWidth = (int)(w * 0.6);
		if (textWidth < this.minWidth)
			textWidth = this.minWidth;

		g.setColor(Game.whiteColor.getRgb());
		// Row k starts at k*(2+rowHeight); rows 0 and 1 get white boxes, and the loop draws grey
		// boxes for rows 2 to 5.
		int y = 2 + Game.rowHeight;
		g.fillRect((w - textWidth)/2, y, textWidth, Game.rowHeight - 2);
		y += 2 + Game.rowHeight;
		g.fillRect((w - textWidth)/2, y, textWidth, Game.rowHeight - 2);
		g.setColor(Game.midGreyColor.getRed(), Game.midGreyColor.getGreen(), Game.midGreyColor.getBlue());
		for (int i = 3; i <= menuItems.length; i++) {
			y += 2 + Game.rowHeight;
			g.fillRect((w - textWidth)/2, y, textWidth, Game.rowHeight - 2);
		}

		g.setFont(Game.font);
		g.setColor(Game.textColor.getRed(), Game.textColor.getGreen(), Game.textColor.getBlue());
		g.drawString("Вход в игру", (w - Game.font.stringWidth("Вход в игру"))/2, 2, Graphics.LEFT | Graphics.TOP);
		y = 2 + Game.rowHeight;
		g.drawString("Ник", 2, y, Graphics.LEFT | Graphics.TOP);
		y += 2 + Game.rowHeight;
		g.drawString("Пароль", 2, y, Graphics.LEFT | Graphics.TOP);
		y = 2 + Game.rowHeight;
		for (int i = 0; i < this.itemCount; i++) {
			g.drawString(this.menuItems[i], (w - Game.font.stringWidth(this.menuItems[i]))/2, y, Graphics.LEFT | Graphics.TOP);
			y += 2 + Game.rowHeight;
		}

		// Frames the selected row at the same origin as its box: rowHeight 14 and row 2 give y=48.
		g.drawRect((w - textWidth)/2 - 1, (2 + Game.rowHeight)*(this.selectedIndex + 1) - 1, textWidth + 2, Game.rowHeight);
		g.drawRect((w - textWidth)/2, (2 + Game.rowHeight)*(this.selectedIndex + 1), textWidth, Game.rowHeight - 2);
		String version = "Версия 0.12";
		g.drawString(version, (w - Game.font.stringWidth(version))/2, h - 2*(Game.rowHeight + 1), Graphics.LEFT | Graphics.TOP);
		g.drawString("www.gamesite.example", (w - Game.font.stringWidth("www.gamesite.example"))/2, h - Game.rowHeight - 1, Graphics.LEFT | Graphics.TOP);

	}

	/**
	 * Code 0 activates the row, 2 moves up, 4 moves down; other codes are ignored.
	 */
	public final void handleKey(int code) {
		switch (code) {
		case 0:
			activate();
			return;
		case 2:
			moveCursor(-1);
			return;
		case 4:
			moveCursor(1);
			break;
		default:
			break;
		}
	}

	public final void handleSoftKey(short code) {
		if (code == 9)
			activate();
	}

	public final void closeMenu() {}

	/**
	 * Copies the form text into the selected row; the password is stored separately and row 1 gets
	 * one asterisk per character, so "secret1" shows as "*******".
	 */
	public final void submitInput() {
		if (this.selectedIndex == 0)
			this.menuItems[0] = this.loginField.getText(0);
		else if (this.selectedIndex == 1) {
			this.password = this.passwordField.getText(0);
			this.menuItems[1] = "";
			for (int i = 0; i < this.password.length(); i++)
				this.menuItems[1] += "*";
		}
	}

	/**
	 * Wraps around the rows: from 0 with -1 it goes to -1 and then to 5; from 5 with +1 it reaches
	 * 6 and then 0.
	 */
	private void moveCursor(int direction) {
		if (Math.abs(direction) > 1)
			return;
		this.selectedIndex += direction;
		if (this.selectedIndex < 0)
			this.selectedIndex += this.itemCount;
		else if (this.selectedIndex == this.itemCount)
			this.selectedIndex -= itemCount;
	}



	/**
	 * Any exception below, from the network, number parsing or a missing field, ends as the "Can't
	 * connect" message.
	 */
	private void activate() {
		try {
			if (this.selectedIndex == 0) {
				Game.display.setCurrent(this.loginField.getForm());
				return;
			}
			if (this.selectedIndex == 1) {
				Game.display.setCurrent(this.passwordField.getForm());
				return;
			}

			String caption = this.menuItems[this.selectedIndex];
			if (caption.equals("Вход")) {
				// The nick must pass isAlphanumeric and have at least 3 characters; for the
				// password only its length of at least 6 is checked here.
				if (!Game.isAlphanumeric(this.menuItems[0]) || this.menuItems[0].length() < 3) {
					Game.canvas.showMessage("Ник должен состоять из латинских букв, цифр и содержать минимум 3 символов");
					return;
				}
				if (this.password.length() < 6) {
					Game.canvas.showMessage("Пароль должен состоять из латинских букв, цифр и содержать минимум 6 символов");
					return;
				}
				// Both derived strings are URL-encoded into the p and h parameters, and the client
				// reports version 12.
				String[] encrypted = Game.deriveKeys(this.menuItems[0], this.password);

				String[] fields;
				String request = "a=l&u=" + this.menuItems[0] + "&p=" + Game.urlEncode(encrypted[0]) + "&h=" + Game.urlEncode(encrypted[1]) + "&ver=" + 12;
				String response;
				// Status 0 marks an error, and fields[1] indexes errorMessages; error 15 renames
				// row 2 so the next activation downloads the client.
				if (Short.parseShort((fields = Game.splitString(response = GameCanvas.request(request, ""), ";"))[0]) == 0) {
					if (Short.parseShort(fields[1]) == 15) //Требуется обновление версии приложения
						this.menuItems[2] = "Обновить клиент";
					Game.canvas.showMessage(Game.errorMessages[Integer.parseInt(fields[1])]);
					return;
				}
				// Any status other than 0 or 1 is treated as an unavailable server.
				if (Short.parseShort(fields[0]) != 1) {
					Game.canvas.showMessage("Server is down");
					return;
				}

				// On success fields[1] is the session key, [2] the unread message count, [3]
				// spells, [8] castles, [4] config, [5] units, [6] tile codes and [7] cells with
				// text.
				Game.playerName = this.menuItems[0];
				Game.sessionKey = fields[1];

				if (Short.parseShort(fields[2]) > 0)
					Game.canvas.showMessage("Есть новые личные сообщения");

				Game.loadSpellConfig(fields[3]);

				Game.loadCastles(fields[8]);

				Game.loadConfig(fields[4]);

				Game.loadUnits(fields[5]);

				// Fills an 11x11 square around the player as read after the loads above: position
				// (20,30) covers (15,25) to (25,35).
				Game.fillTileCodes(new Point(Game.playerPosition.x - 5, Game.playerPosition.y - 5), new Point(Game.playerPosition.x + 5, Game.playerPosition.y + 5), fields[6]);

				Game.loadCellsWithText(fields[7]);

				try {
					// Saving the nick is best effort: any store error is swallowed and the login
					// still reaches the map.
					store = RecordStore.openRecordStore("rmsWTE", true);
					ByteArrayOutputStream bStream = new ByteArrayOutputStream();
					DataOutputStream dStream = new DataOutputStream(bStream);
					dStream.writeUTF(this.menuItems[0]);
					byte[] data = bStream.toByteArray();
					if (store.getNumRecords() > 0) {
						int recordId = store.getNextRecordID() - 1;
						store.setRecord(recordId, data, 0, data.length);
					}
					else
						store.addRecord(data, 0, data.length);
					store.closeRecordStore();
				} catch (Exception e) {}

				Vector args;
				(args = new Vector(1)).addElement(MapScreen.MODE_SELECT);
				Game.canvas.switchScreen(GameCanvas.SCREEN_MAP, args);

			}
			else if (caption.equals("Регистрация")) {
				Vector args;
				(args = new Vector(1)).addElement(new Integer(0));
				Game.canvas.switchScreen(GameCanvas.SCREEN_REGISTER, args);
			}
			else if (caption.equals("Изменения в 0.12")) {
				// SCREEN_TEXT reads the title, the return screen, two integers, the line count, then
				// that many lines.
				Vector args;
				(args = new Vector()).addElement("Изменения в 0.12");
				args.addElement(GameCanvas.SCREEN_LOGIN);
				args.addElement(new Integer(1));
				args.addElement(new Integer(0));
				int lines = Game.changelog.length;
				args.addElement(new Integer(lines));
				for (int i = 0; i < lines; i++)
					args.addElement(Game.changelog[i]);
				Game.canvas.switchScreen(GameCanvas.SCREEN_TEXT, args);
			}
			else if (caption.equals("Обновить клиент")) {
				// Opens the download address on the platform, then ends the MIDlet.
				Game.midlet.platformRequest("http://gamesite.example/client.jar");
				((WayToEast)Game.midlet).destroyApp(true);
			}
			else if (caption.equals("Выход"))
				((WayToEast)Game.midlet).destroyApp(true);
		}
		catch (Exception ex) {
			Game.canvas.showMessage("Can't connect");
		}
	}

}
