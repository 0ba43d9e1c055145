/*
 * Shows one text centred on the screen in a framed dark box until hide is called, and paint does
 * nothing while it is hidden. On every paint a new Message is built from the text with 80% of the
 * screen width, and is then read for its lines.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Всплывающее сообщение посередине экрана
 * 
 */
public final class MessagePopup {
	private String text;
	private boolean visible;

	public MessagePopup() {
		this.visible = false;
	}

	/**
	 * Показать
	 * 
	 * @param message
	 *            Сообщение
	 */
	public final void show(String message) {
		this.text = message;
		this.visible = true;
	}

	/**
	 * Отрисовать
	 * 
	 * @param g
	 *            Графический контекст
	 * @param width
	 *            Ширина экрана
	 * @param height
	 *            Высота экрана
	 */
	public final void paint(Graphics g, int width, int height) {
		if (!this.visible) {
			return;
		}
		int w;
		int h;

		Message messageText = new Message(0, "", 0, (short) 0, (short) 0, (short) 0, (short) 0, this.text,
				(int) (0.8D * width), false);

		w = (int) (0.8D * width);
		h = Game.rowHeight * messageText.getLineCount();
		// A left edge at 10% of the width centres the 80% box: a 240 screen gives w = 192 and x =
		// 24. y centres h rows vertically.
		int x = (int) ((1.0D - 0.8D) * width / 2.0D);
		int y = (height - h) / 2;

		g.setColor(Game.darkColor.getRgb());
		// The dark fill and the frame reach 3 pixels beyond the text area on each side.
		g.fillRect(x - 3, y - 3, w + 6, Game.rowHeight * (messageText.getLineCount() - 1) + 6);
		g.setColor(Game.textColor.getRgb());
		g.drawRect(x - 3, y - 3, w + 6, Game.rowHeight * (messageText.getLineCount() - 1) + 6);

		for (int i = 0; i < messageText.getLineCount() - 1; i++) {
			g.drawString(messageText.getLine(i), x, y, Graphics.TOP | Graphics.LEFT);
			y += Game.rowHeight;
		}
	}

	/**
	 * @return Видно ли
	 */
	public final boolean isVisible() {
		return this.visible;
	}

	/**
	 * Скрыть
	 */
	public final void hide() {
		this.visible = false;
	}
}
