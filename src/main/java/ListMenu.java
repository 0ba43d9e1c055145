/*
 * A pop-up list of strings drawn as a framed box centred on the screen, with a "> " marker on the
 * item under the cursor. The constructor copies the items and measures the widest one once. open,
 * moveCursor and close change only the cursor and the visibility flag. paint draws nothing until
 * open has been called, and callers read the choice back through selectedItem or getCursor.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ListMenu {
	private String[] items;
	/**
	 * The widest item in the default font, measured with a marker prefix, and measured only once
	 * in the constructor; paint starts the box width from it.
	 */
	private int maxItemWidth;
	private int width;
	private static int MIN_WIDTH = 100;
	private static double MAX_WIDTH_RATIO = 0.6D;
	private int cursor;
	private boolean shown;

	public ListMenu(String[] items) {
		this.cursor = 0;
		this.shown = false;
		this.items = new String[items.length];
		this.maxItemWidth = 0;
		for (int i = 0; i < items.length; i++) {
			this.items[i] = items[i];
			int itemWidth = Font.getDefaultFont().stringWidth(">  " + items[i]);
			if (itemWidth > this.maxItemWidth) {
				this.maxItemWidth = itemWidth;
			}
		}
	}

	/**
	 * Открыть меню
	 * 
	 * @param cursor
	 *            Курсор
	 */
	public final void open(int cursor) {
		this.cursor = cursor;
		this.shown = true;
	}

	/**
	 * Отрисовать
	 * 
	 * @param g
	 *            Графический контекст
	 * @param screenWidth
	 *            Ширина экрана
	 * @param screenHeight
	 *            Высота экрана
	 */
	public final void paint(Graphics g, int screenWidth, int screenHeight) {
		if (!this.shown)
			return;
		// Width is first raised to MIN_WIDTH, then capped at 60% of the screen, so the cap wins on
		// narrow screens. Items 80 wide on a 240 screen give 100 and x = 70, while a 150 screen
		// gives 90.
		this.width = this.maxItemWidth;
		if (this.width < MIN_WIDTH) {
			this.width = MIN_WIDTH;
		}
		if (this.width > screenWidth * MAX_WIDTH_RATIO) {
			this.width = (int) (screenWidth * MAX_WIDTH_RATIO);
		}
		int x = (screenWidth - this.width) / 2;
		int y = (screenHeight - Game.rowHeight * this.items.length) / 2;
		g.setColor(Game.darkColor.getRgb());
		g.fillRect(x, y, this.width, Game.rowHeight * this.items.length);
		g.setColor(Game.textColor.getRgb());
		g.drawRect(x, y, this.width, Game.rowHeight * this.items.length);
		for (int i = 0; i < this.items.length; i++)
			if (i == this.cursor) {
				g.drawString("> " + this.items[i], x + 2, y + Game.rowHeight * i, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawString("  " + this.items[i], x + 2, y + Game.rowHeight * i, Graphics.TOP | Graphics.LEFT);
			}
	}

	/**
	 * @return Выбранный элемент
	 */
	public final String selectedItem() {
		// open stores the cursor as given, so callers pass an index within items.
		return this.items[this.cursor];
	}

	/**
	 * @return Курсор
	 */
	public final int getCursor() {
		return this.cursor;
	}

	/**
	 * Передвинуть курсор
	 * 
	 * @param step
	 *            Смещение
	 */
	public final void moveCursor(int step) {
		// Only steps of -1, 0 or 1 are accepted, and the cursor then wraps: -1 from index 0 lands
		// on the last item, and +1 from the last item returns to 0.
		if (Math.abs(step) > 1)
			return;
		this.cursor += step;
		if (this.cursor < 0) {
			this.cursor += this.items.length;
		} else if (this.cursor == this.items.length) {
			this.cursor -= this.items.length;
		}
	}

	/**
	 * @return Открыто ли меню
	 */
	public final boolean isOpen() {
		return this.shown;
	}

	/**
	 * Закрыть меню
	 */
	public final void close() {
		this.shown = false;
	}
}
