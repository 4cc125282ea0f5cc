// Stand-in for Minecraft's class_342 (TextFieldWidget): an editable one-line text with cursor, selection, max length and clipboard keys.
package net.minecraft;

public class class_342 extends class_339 {
	private final class_327 textRenderer;
	private String text = "";
	private int maxLength = 32;
	private int cursor;
	private int selectionStart;
	private boolean editable = true;
	boolean drawsBackground = true;

	public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 message) {
		super(x, y, width, height, message);
		this.textRenderer = textRenderer;
	}

	public String method_1882() {
		return text;
	}

	/**
	 * Unlike Minecraft's setText, this stub has no text predicate to reject the value and no
	 * change listener to notify.
	 */
	public void method_1852(String newText) {
		String value = newText == null ? "" : newText;
		text = value.length() > maxLength ? value.substring(0, maxLength) : value;
		cursor = text.length();
		selectionStart = cursor;
	}

	public void method_1880(int newMaxLength) {
		maxLength = newMaxLength;
		if (text.length() > maxLength) {
			text = text.substring(0, maxLength);
			cursor = Math.min(cursor, text.length());
			selectionStart = Math.min(selectionStart, text.length());
		}
	}

	public void method_1875(int position) {
		cursor = Math.max(0, Math.min(text.length(), position));
		selectionStart = cursor;
	}

	public void method_1888(boolean isEditable) {
		editable = isEditable;
	}

	public void method_1867(String insert) {
		int start = Math.min(cursor, selectionStart);
		int end = Math.max(cursor, selectionStart);
		StringBuilder filtered = new StringBuilder();
		for (char character : (insert == null ? "" : insert).toCharArray()) {
			if (validChar(character)) {
				filtered.append(character);
			}
		}
		int room = maxLength - text.length() + (end - start);
		String added = filtered.length() > room ? filtered.substring(0, Math.max(0, room)) : filtered.toString();
		text = text.substring(0, start) + added + text.substring(end);
		cursor = start + added.length();
		selectionStart = cursor;
	}

	private static boolean validChar(char character) {
		return character != '\u00a7' && character >= ' ' && character != 127;
	}

	private String selectedText() {
		return text.substring(Math.min(cursor, selectionStart), Math.max(cursor, selectionStart));
	}

	private void erase(int offset) {
		if (cursor != selectionStart) {
			method_1867("");
			return;
		}
		int target = Math.max(0, Math.min(text.length(), cursor + offset));
		int start = Math.min(cursor, target);
		int end = Math.max(cursor, target);
		text = text.substring(0, start) + text.substring(end);
		cursor = start;
		selectionStart = cursor;
	}

	private int wordSkip(int direction) {
		int position = cursor;
		if (direction < 0) {
			while (position > 0 && text.charAt(position - 1) == ' ') {
				position--;
			}
			while (position > 0 && text.charAt(position - 1) != ' ') {
				position--;
			}
		} else {
			while (position < text.length() && text.charAt(position) != ' ') {
				position++;
			}
			while (position < text.length() && text.charAt(position) == ' ') {
				position++;
			}
		}
		return position;
	}

	private void moveCursor(int position, boolean extendSelection) {
		cursor = Math.max(0, Math.min(text.length(), position));
		if (!extendSelection) {
			selectionStart = cursor;
		}
	}

	@Override
	public boolean method_25400(char character, int modifiers) {
		if (!field_22764 || !field_22763 || !method_25370()) {
			return false;
		}
		if (editable && validChar(character)) {
			method_1867(String.valueOf(character));
			return true;
		}
		return false;
	}

	@Override
	public boolean method_25404(class_11908 input) {
		if (!field_22764 || !field_22763 || !method_25370()) {
			return false;
		}
		boolean shift = (input.comp_4797() & 1) != 0;
		// Only the Control bit counts as the shortcut modifier here, where Minecraft uses Command
		// instead on macOS.
		boolean control = (input.comp_4797() & 2) != 0;
		class_309 keyboard = class_310.method_1551().field_1774;
		switch (input.comp_4795()) {
			case 65:
				if (control) {
					cursor = text.length();
					selectionStart = 0;
					return true;
				}
				return false;
			case 67:
				if (control) {
					keyboard.method_1455(selectedText());
					return true;
				}
				return false;
			case 86:
				if (control) {
					if (editable) {
						method_1867(keyboard.method_1460());
					}
					return true;
				}
				return false;
			case 88:
				if (control) {
					keyboard.method_1455(selectedText());
					if (editable) {
						method_1867("");
					}
					return true;
				}
				return false;
			case 259:
				if (editable) {
					erase(control && cursor == selectionStart ? wordSkip(-1) - cursor : -1);
				}
				return true;
			case 261:
				if (editable) {
					erase(control && cursor == selectionStart ? wordSkip(1) - cursor : 1);
				}
				return true;
			case 262:
				moveCursor(control ? wordSkip(1) : cursor + 1, shift);
				return true;
			case 263:
				moveCursor(control ? wordSkip(-1) : cursor - 1, shift);
				return true;
			case 268:
				moveCursor(0, shift);
				return true;
			case 269:
				moveCursor(text.length(), shift);
				return true;
			default:
				return false;
		}
	}

	@Override
	public boolean method_25402(class_11909 click, boolean doubled) {
		if (!field_22764 || !method_25405(click.comp_4798(), click.comp_4799())) {
			return false;
		}
		int textLeft = method_46426() + (drawsBackground ? 4 : 0);
		// The cursor comes from a fixed character width measured from the left edge, ignoring
		// scrolled-off text, where Minecraft measures the visible text with the font.
		int offset = (int) Math.round((click.comp_4798() - textLeft) / class_327.CHAR_WIDTH);
		method_1875(offset);
		return true;
	}

	@Override
	protected void method_48579(class_332 context, int mouseX, int mouseY, float deltaTicks) {
		int x = method_46426();
		int y = method_46427();
		context.recordField(x, y, x + method_25368(), y + method_25364(), method_25369().getString());
		if (drawsBackground) {
			context.method_25294(x - 1, y - 1, x + method_25368() + 1, y + method_25364() + 1, method_25370() ? 0xFFFFFFFF : 0xFFA0A0A0);
			context.method_25294(x, y, x + method_25368(), y + method_25364(), 0xFF000000);
		}
		int textX = drawsBackground ? x + 4 : x;
		int textY = drawsBackground ? y + (method_25364() - 8) / 2 : y;
		int innerWidth = drawsBackground ? method_25368() - 8 : method_25368();
		class_327 renderer = textRenderer != null ? textRenderer : class_310.method_1551().field_1772;
		int firstVisible = 0;
		while (firstVisible < cursor && renderer.method_1727(text.substring(firstVisible, cursor)) > innerWidth) {
			firstVisible++;
		}
		// Unlike Minecraft's text field, this stub draws no cursor, selection highlight,
		// suggestion or placeholder.
		context.method_51433(renderer, renderer.method_27523(text.substring(firstVisible), innerWidth), textX, textY, editable ? 0xFFE0E0E0 : 0xFF707070, true);
	}
}
