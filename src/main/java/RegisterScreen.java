/*
 * An account registration screen with three input boxes (nick, password, e-mail) and two actions,
 * reached through a wrapping selection. Choosing a box shows that field's InputForm, and
 * submitInput later copies the typed text into labels[selected]. paint draws those values and
 * activate checks them. On "Зарегистрировать" the values are checked and sent to the server; on a
 * non-error reply the fields are cleared and the login screen is opened.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class RegisterScreen implements GameScreen {
	private InputForm nickField;
	private InputForm emailField;
	private InputForm passwordField;

	/**
	 * Indexes 0 to 2 hold the entered nick, password and e-mail and are drawn inside the boxes.
	 * Indexes 3 and 4 are action captions that activate matches by their text.
	 */
	private String[] labels;
	private short minWidth;
	private short itemCount;
	private short selected;

	public RegisterScreen() {
		this.labels = new String[] { "", "", "", "Зарегистрировать", "Назад" };
		this.itemCount = (short) this.labels.length;
		this.nickField = new InputForm(new int[] { 10 }, new String[] { "" });
		this.passwordField = new InputForm(new int[] { 10 }, new String[] { "" });
		this.emailField = new InputForm(new int[] { 25 }, new String[] { "" });
		this.minWidth = 100;
	}

	public final void setup(int width, int height, Vector data) {
		// Only the selection is reset, so text entered earlier is still there when the screen is
		// shown again.
		this.selected = 0;
	}

	public final void paint(Graphics g, int width, int height) {
		int x;
		int y;
		// Boxes take half the screen width but never less than minWidth. Rows start at rowHeight +
		// 2 and step by rowHeight + 2: white for the three fields, grey for the two actions.
		if ((x = (int) (width * 0.5D)) < this.minWidth)
			x = this.minWidth;
		g.setColor(Game.whiteColor.getRgb());
		y = Game.rowHeight + 2;
		for (int i = 0; i < 3; i++) {
			g.fillRect((width - x) / 2, y, x, Game.rowHeight - 2);
			y = y + Game.rowHeight + 2;
		}
		g.setColor(Game.midGreyColor.getRgb());
		for (int i = 0; i < 2; i++) {
			g.fillRect((width - x) / 2, y, x, Game.rowHeight - 2);
			y = y + Game.rowHeight + 2;
		}
		g.setColor(Game.textColor.getRgb());
		g.drawString("Регистрация", (width - Game.font.stringWidth("Регистрация")) / 2, 2, Graphics.TOP | Graphics.LEFT);
		y = Game.rowHeight + 3;
		g.drawString("Ник", 2, y, Graphics.TOP | Graphics.LEFT);
		y = y + Game.rowHeight + 2;
		g.drawString("Пароль", 2, y, Graphics.TOP | Graphics.LEFT);
		y = y + Game.rowHeight + 2;
		g.drawString("E-mail", 2, y, Graphics.TOP | Graphics.LEFT);
		y = Game.rowHeight + 3;
		for (int i = 0; i < this.itemCount; i++) {
			g.drawString(this.labels[i], (width - Game.font.stringWidth(this.labels[i])) / 2, y, Graphics.TOP
					| Graphics.LEFT);
			y = y + Game.rowHeight + 2;
		}
		// Row i starts at (rowHeight + 2) * (i + 1), the same y the boxes use. With rowHeight 20
		// and selected 1 the frame sits at y 44, and the two rectangles give a 2-pixel outline.
		g.drawRect((width - x) / 2 - 1, (Game.rowHeight + 2) * (this.selected + 1) - 1, x + 2,
				Game.rowHeight);
		g.drawRect((width - x) / 2, (Game.rowHeight + 2) * (this.selected + 1), x, Game.rowHeight - 2);
	}

	public final void handleKey(int keyCode) {
		switch (keyCode) {
		case 2: // вверх
			moveSelection(-1);
			break;
		case 4: // вниз
			moveSelection(1);
			break;
		case 0: // выбор
			activate();
			break;
		}
	}

	private void moveSelection(int step) {
		if (Math.abs(step) > 1)
			return;
		this.selected = (short) (this.selected + step);
		if (this.selected < 0) {
			this.selected = (short) (this.selected + this.itemCount);
		} else if (this.selected == this.itemCount) {
			this.selected = (short) (this.selected - this.itemCount);
		}
	}

	private void activate() {
		if (this.selected == 0) {
			// submitInput copies the form's text back and reads selected to pick the field, so
			// selected must not change while a form is shown.
			Game.display.setCurrent(this.nickField.getForm());
			return;
		} else if (this.selected == 1) {
			Game.display.setCurrent(this.passwordField.getForm());
			return;
		} else if (this.selected == 2) {
			Game.display.setCurrent(this.emailField.getForm());
			return;
		}
		String itemLabel = this.labels[this.selected];
		if (itemLabel.equals("Зарегистрировать")) {

			// The nick needs at least 3 characters and the password at least 6, and both must pass
			// isAlphanumeric. Each failure shows its own message and returns before any request is
			// sent.
			if ((this.labels[0].length() < 3) || (!Game.isAlphanumeric(this.labels[0]))) {
				Game.canvas.showMessage("Ник должен состоять из латинских букв, цифр"
						+ " и содержать минимум 3 символов");
				return;
			}
			if ((this.labels[1].length() < 6) || (!Game.isAlphanumeric(this.labels[1]))) {
				Game.canvas.showMessage("Пароль должен состоять из латинских букв, цифр"
						+ " и содержать минимум 6 символов");
				return;
			}
			// The e-mail must split on '@' into exactly two non-empty parts, and the part after
			// '@' must split on '.' into at least two pieces.
			String[] emailPart = Game.splitString(this.labels[2], "@");
			if ((emailPart.length != 2) || (emailPart[0].equals("")) || (emailPart[1].equals(""))
					|| Game.splitString(emailPart[1], ".").length < 2) {
				Game.canvas.showMessage("Неправильный e-mail");
				return;
			}
			String[] hashParts = Game.deriveKeys(this.labels[0], this.labels[1]);
			String request = "a=r&u=" + this.labels[0] + "&p=" + Game.urlEncode(hashParts[0]) + "&em="
					+ Game.urlEncode(this.labels[2]) + "&h=" + Game.urlEncode(hashParts[1]);
			String response = GameCanvas.request(request, "");
			// Reply fields are separated by ';'. Status 0 carries an index into
			// Game.errorMessages, status 1 adds the success message, and any non-zero status goes
			// on to clear the fields and open the login screen.
			String[] params = Game.splitString(response, ";");
			if (Short.parseShort(params[0]) == 0) {
				Game.canvas.showMessage(Game.errorMessages[Integer.parseInt(params[1])]);
				return;
			}
			if (Short.parseShort(params[0]) == 1)
				Game.canvas.showMessage("Аккаунт зарегистрирован");

			// clearText is called on each form and the three labels are emptied, so a later visit
			// starts with empty fields.
			this.nickField.clearText(0);
			this.passwordField.clearText(0);
			this.emailField.clearText(0);
			for (int i = 0; i < 3; i++) {
				this.labels[i] = "";
			}
			Vector arguments = new Vector(1);
			arguments.addElement(new Integer(0));
			Game.canvas.switchScreen(GameCanvas.SCREEN_LOGIN, arguments);
		} else if (itemLabel.equals("Назад")) {
			Vector arguments = new Vector(1);
			arguments.addElement(new Integer(0));
			Game.canvas.switchScreen(GameCanvas.SCREEN_LOGIN, arguments);
		}
	}

	/**
	 * The left soft key acts like select. The right one goes to login with the same argument as
	 * "Назад" and keeps the entered text.
	 */
	public final void handleSoftKey(short code) {
		switch (code) {
		case 9: // левый софт
			activate();
			break;
		case 10: // правый
			Vector arguments = new Vector(1);
			arguments.addElement(new Integer(0));
			Game.canvas.switchScreen(GameCanvas.SCREEN_LOGIN, arguments);
			break;
		}
	}

	public void closeMenu() {
	}

	public void submitInput() {
		// Only the three field rows have forms, so nothing is copied while an action row is
		// selected.
		if (this.selected == 0) {
			this.labels[0] = this.nickField.getText(0);
		} else if (this.selected == 1) {
			this.labels[1] = this.passwordField.getText(0);
		} else if (this.selected == 2) {
			this.labels[2] = this.emailField.getText(0);
		}
	}
}
