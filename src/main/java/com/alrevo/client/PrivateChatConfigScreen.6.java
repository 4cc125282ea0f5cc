package com.alrevo.client;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_5481;

@Environment(EnvType.CLIENT)
final class PrivateChatConfigScreen extends class_437 {
	private static final int SECTION_ROW_HEIGHT = 28;
	private static final int RGB_PREVIEW_TEXT_HEIGHT = 6;
	private static final int HISTORY_DELETE_BUTTON_WIDTH = 14;
	private static final int HISTORY_DELETE_BUTTON_HEIGHT = 14;
	private static final int RGB_PICKER_WIDTH = 260;
	private static final int RGB_PICKER_HEIGHT = 132;
	private static final int RGB_PICKER_PADDING = 10;
	private static final int RGB_PICKER_SWATCH_SIZE = 30;
	private static final int RGB_PICKER_SLIDER_ROW_HEIGHT = 23;
	private static final int RGB_PICKER_CLOSE_SIZE = 14;

	private final PrivateChatClientManager manager;

	private Tab tab = Tab.GENERAL;
	private final List<RgbStopState> rgbStops = defaultRgbStops();
	private final List<RgbStopBox> rgbStopBoxes = new ArrayList<>();
	private int rgbPreviewScroll;
	private int rgbStopScroll;
	private int selectedRgbStop = -1;
	private int rgbColorPickerStop = -1;
	private int rgbColorPickerDragChannel = -1;
	private GeneralColorTarget generalColorPickerTarget;
	private int generalColorPickerDragChannel = -1;
	private int historyScroll;
	private String historyStatus = "No history loaded.";

	private boolean rgbColorPickerOpen() {
		return this.tab == Tab.RGB && this.rgbColorPickerStop >= 0 && this.rgbColorPickerStop < this.rgbStops.size();
	}

	private void openRgbColorPicker(int stopIndex) {
		if (stopIndex < 0 || stopIndex >= this.rgbStops.size()) {
			this.closeRgbColorPicker();
			return;
		}

		int color = this.rgbColorPickerColor(stopIndex);
		this.selectedRgbStop = stopIndex;
		this.rgbColorPickerStop = stopIndex;
		this.rgbColorPickerDragChannel = -1;
		this.setRgbStopColor(stopIndex, color);
	}

	private void closeRgbColorPicker() {
		this.rgbColorPickerStop = -1;
		this.rgbColorPickerDragChannel = -1;
	}

	private RgbStopBox rgbStopBox(int stopIndex) {
		for (RgbStopBox box : this.rgbStopBoxes) {
			if (box.index() == stopIndex) {
				return box;
			}
		}
		return null;
	}

	private int rgbColorPickerColor(int stopIndex) {
		if (stopIndex < 0 || stopIndex >= this.rgbStops.size()) {
			return 0xFFFFFF;
		}

		RgbStopState stop = this.rgbStops.get(stopIndex);
		String color = PrivateChatGradientGenerator.normalizeHexColor(
				this.rgbStopColor(stopIndex, stop),
				PrivateChatGradientGenerator.normalizeHexColor(stop.color, "#ffffff")
		);
		try {
			return Integer.parseInt(color.substring(1), 16) & 0x00FFFFFF;
		} catch (RuntimeException exception) {
			return 0xFFFFFF;
		}
	}

	private void setRgbStopColor(int stopIndex, int color) {
		if (stopIndex < 0 || stopIndex >= this.rgbStops.size()) {
			return;
		}
		String hex = this.rgbHex(color);
		this.rgbStops.get(stopIndex).color = hex;
		for (RgbStopBox box : this.rgbStopBoxes) {
			if (box.index() == stopIndex) {
				box.colorBox().method_1852(hex);
				break;
			}
		}
	}

	private String rgbHex(int color) {
		return String.format(Locale.ROOT, "#%02x%02x%02x", (color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF);
	}

	private int rgbColorPickerWidth() {
		int available = Math.max(160, this.rgbFullContentRight() - this.rgbFullContentLeft() - 16);
		return this.clamp(available, Math.min(210, available), RGB_PICKER_WIDTH);
	}

	private int rgbColorPickerLeft(RgbStopBox box, int pickerWidth) {
		int desiredLeft = this.rgbCompactLayout()
				? this.rgbStopListContentLeft() + 4
				: Math.min(this.rgbStopListContentLeft() + this.rgbStopListContentWidth() + 8, this.rgbOptionsContentLeft());
		int minLeft = this.rgbFullContentLeft() + 4;
		int maxLeft = Math.max(minLeft, this.rgbFullContentRight() - pickerWidth - 4);
		return this.clamp(desiredLeft, minLeft, maxLeft);
	}

	private int rgbColorPickerTop(RgbStopBox box) {
		int minTop = this.contentViewportTop() + 4;
		int maxTop = Math.max(minTop, this.contentViewportBottom() - RGB_PICKER_HEIGHT - 4);
		int top = box.colorBox().method_46427() + 24;
		int actionLimit = this.rgbOutputActionTop() - RGB_PICKER_HEIGHT - 8;
		if (actionLimit >= minTop) {
			top = Math.min(top, actionLimit);
		}
		if (top + RGB_PICKER_HEIGHT > this.contentViewportBottom() - 4) {
			top = box.colorBox().method_46427() - RGB_PICKER_HEIGHT - 8;
		}
		return this.clamp(top, minTop, maxTop);
	}

	private int rgbColorPickerCloseLeft(int pickerLeft, int pickerWidth) {
		return pickerLeft + pickerWidth - RGB_PICKER_CLOSE_SIZE - 8;
	}

	private int rgbColorPickerSliderTop(int pickerTop, int channel) {
		return pickerTop + RGB_PICKER_PADDING + RGB_PICKER_SWATCH_SIZE + 14 + channel * RGB_PICKER_SLIDER_ROW_HEIGHT;
	}

	private int rgbColorPickerSliderLeft(int pickerLeft) {
		return pickerLeft + RGB_PICKER_PADDING + RGB_PICKER_SWATCH_SIZE + 2;
	}

	private int rgbColorPickerSliderRight(int pickerLeft, int pickerWidth) {
		return Math.max(this.rgbColorPickerSliderLeft(pickerLeft) + 1, pickerLeft + pickerWidth - 46);
	}

	private boolean mouseInRgbColorPicker(double mouseX, double mouseY) {
		if (!this.rgbColorPickerOpen()) {
			return false;
		}
		RgbStopBox box = this.rgbStopBox(this.rgbColorPickerStop);
		if (box == null || !box.colorBox().field_22764) {
			return false;
		}
		int pickerWidth = this.rgbColorPickerWidth();
		int left = this.rgbColorPickerLeft(box, pickerWidth);
		int top = this.rgbColorPickerTop(box);
		return this.mouseIn(mouseX, mouseY, left - 1, top - 1, left + pickerWidth + 1, top + RGB_PICKER_HEIGHT + 1);
	}

	private int rgbColorPickerSliderAt(double mouseX, double mouseY) {
		if (!this.rgbColorPickerOpen()) {
			return -1;
		}
		RgbStopBox box = this.rgbStopBox(this.rgbColorPickerStop);
		if (box == null || !box.colorBox().field_22764) {
			return -1;
		}
		int pickerWidth = this.rgbColorPickerWidth();
		int left = this.rgbColorPickerLeft(box, pickerWidth);
		int top = this.rgbColorPickerTop(box);
		return this.colorPickerSliderAt(left, top, pickerWidth, mouseX, mouseY);
	}

	private int colorPickerSliderAt(int left, int top, int pickerWidth, double mouseX, double mouseY) {
		int trackLeft = this.rgbColorPickerSliderLeft(left);
		int trackRight = this.rgbColorPickerSliderRight(left, pickerWidth);
		for (int channel = 0; channel < 3; channel++) {
			int rowTop = this.rgbColorPickerSliderTop(top, channel);
			if (mouseX >= trackLeft - 8 && mouseX <= trackRight + 8 && mouseY >= rowTop && mouseY <= rowTop + 18) {
				return channel;
			}
		}
		return -1;
	}

	private boolean generalColorPickerOpen() {
		return this.tab == Tab.GENERAL && this.generalColorPickerTarget != null;
	}

	private void openGeneralColorPicker(GeneralColorTarget target) {
		if (target == null) {
			this.closeGeneralColorPicker();
			return;
		}

		this.generalColorPickerTarget = target;
		this.generalColorPickerDragChannel = -1;
		this.setGeneralColor(target, this.generalColorPickerColor(target));
	}

	private void closeGeneralColorPicker() {
		this.generalColorPickerTarget = null;
		this.generalColorPickerDragChannel = -1;
	}

	@Environment(EnvType.CLIENT)
	private enum Tab {
		GENERAL("General"),
		TEAMS("Chats"),
		RGB("RGB"),
		GUARD("Guard"),
		HISTORY("History"),
		ADMIN("Admin");

		private final String label;

		Tab(String label) {
			this.label = label;
		}
	}

	@Environment(EnvType.CLIENT)
	private enum GeneralColorTarget {
		TEAM("Team color"),
		CHAT_TEXT("Chat text color"),
		DISCORD_NAME("Discord name color"),
		NOTIFICATION("Notification color"),
		EMBED("Embed color");

		private final String label;

		GeneralColorTarget(String label) {
			this.label = label;
		}
	}

	@Environment(EnvType.CLIENT)
	private record GeneralColorSwatch(GeneralColorTarget target, int x, int y, int width, int height) {
	}

	@Environment(EnvType.CLIENT)
	private record HistoryRenderEntry(PrivateChatClientManager.HistoryScreenEntry entry, List<class_5481> lines) {
	}

	@Environment(EnvType.CLIENT)
	private static final class RgbStopState {
		String color;
		String position;

		private RgbStopState(String color, String position) {
			this.color = color;
			this.position = position;
		}
	}

	@Environment(EnvType.CLIENT)
	private record RgbStopBox(int index, class_342 colorBox, class_342 positionBox) {
	}

	private PrivateChatClientManager.HistoryScreenEntry historyDeleteEntryAt(double mouseX, double mouseY) {
		if (!this.manager.canDeleteHistoryMessagesForScreen() || !this.historyStatus.isBlank()) {
			return null;
		}

		int left = this.tabContentLeft(Tab.HISTORY);
		int top = this.historyListTop();
		int right = this.tabContentRight(Tab.HISTORY);
		int bottom = this.panelBottom() - this.outerPadding() - this.sectionPadding();
		if (mouseX < left || mouseX > right || mouseY < top || mouseY > bottom) {
			return null;
		}

		int textWidth = Math.max(1, right - left - 28);
		List<HistoryRenderEntry> entries = this.historyRenderEntries(textWidth);
		int y = top + 14 - this.historyScroll;
		int buttonX = this.historyDeleteButtonX(right);
		for (HistoryRenderEntry entry : entries) {
			int entryTop = y;
			int buttonY = entryTop - 3;
			if (entry.entry().messageId() > 0L
					&& mouseX >= buttonX
					&& mouseX <= buttonX + HISTORY_DELETE_BUTTON_WIDTH
					&& mouseY >= buttonY
					&& mouseY <= buttonY + HISTORY_DELETE_BUTTON_HEIGHT) {
				return entry.entry();
			}

			y += Math.max(1, entry.lines().size()) * 13 + 13;
		}

		return null;
	}

	private void renderRgbPanel(class_332 context) {
		this.renderRgbContainers(context);
		this.renderRgbStopList(context);

		int left = this.rgbFullContentLeft();
		int top = this.rgbPreviewTop();
		int right = this.rgbFullContentRight();
		int bottom = top + this.rgbPreviewHeight();
		int textWidth = Math.max(1, right - left - 28);
		String output = this.rgbOutput();
		String plain = PrivateChatTextFormatter.stripCodes(output);
		class_2561 preview = output.isBlank()
				? class_2561.method_43470("Type text above to preview the formatted result.").method_27692(class_124.field_1063)
				: PrivateChatTextFormatter.parse(output, PrivateChatTextFormatter.style(class_124.field_1068));
		List<class_5481> lines = this.field_22793.method_1728(preview, textWidth);
		int bodyTop = top + 20;
		int bodyBottom = Math.max(bodyTop + 1, bottom - 6);
		int contentHeight = lines.size() * 13 + RGB_PREVIEW_TEXT_HEIGHT;
		int maxScroll = Math.max(0, contentHeight - (bodyBottom - bodyTop));
		this.rgbPreviewScroll = this.clamp(this.rgbPreviewScroll, 0, maxScroll);

		context.method_25294(left, top, right, bottom, -2012211684);
		context.method_51433(this.field_22793, "Preview - " + plain.length() + "/256 chars, " + output.length() + " output", left + 10, top + 6, -5589052, false);
		context.method_25294(left + 8, bodyTop - 2, right - 8, bodyTop - 1, -14273470);
		context.method_44379(left, bodyTop, right, bodyBottom);
		int y = bodyTop + 3 - this.rgbPreviewScroll;
		for (class_5481 line : lines) {
			if (y > bodyTop - 12 && y < bodyBottom) {
				context.method_51430(this.field_22793, line, left + 14, y, -1511691, false);
			}
			y += 13;
		}
		context.method_44380();
	}

	private void renderRgbContainers(class_332 context) {
		int left = this.panelLeft() + this.outerPadding();
		int right = this.contentRight(Tab.RGB);
		int listTop = this.rgbStopListTop();
		int optionsLeft = this.rgbOptionsLeft();
		int bottomPadding = this.rgbSectionPadding();
		int sideTop = listTop - 42;
		int stopBottom = this.contentY(this.rgbStopListRawTop() + this.rgbVisibleStopRows() * SECTION_ROW_HEIGHT) + bottomPadding;
		int styleBottom = this.contentY(this.rgbStyleRawTop() + this.rgbStyleBlockHeightRaw()) + bottomPadding;
		int sideBottom = this.contentY(this.rgbSideContainersBottomRaw()) + bottomPadding;
		if (this.rgbCompactLayout()) {
			this.drawSectionBox(context, left, sideTop, right, stopBottom);
			this.drawSectionBox(context, optionsLeft, this.rgbOptionsTop() - 42, right, styleBottom);
		} else {
			this.drawSectionBox(context, left, sideTop, left + this.rgbStopListWidth(), sideBottom, true, false);
			this.drawSectionBox(context, optionsLeft, sideTop, right, sideBottom, false, true);
		}

		int actionsTop = this.rgbOutputActionTop();
		this.drawSectionBox(context, left, actionsTop - 30, right, actionsTop + this.rgbOutputActionGridHeightRaw() + bottomPadding);

		int presetTop = this.rgbPresetTop();
		this.drawSectionBox(context, left, presetTop - 30, right, presetTop + this.rgbPresetGridHeightRaw() + bottomPadding);

		int templateTop = this.rgbTemplateTop();
		this.drawSectionBox(context, left, templateTop - 30, right, templateTop + this.rgbTemplateBlockHeightRaw() + bottomPadding);
	}

	private void drawSectionBox(class_332 context, int left, int top, int right, int bottom) {
		this.drawSectionBox(context, left, top, right, bottom, true, true);
	}

	private void drawSectionBox(class_332 context, int left, int top, int right, int bottom, boolean leftBorder, boolean rightBorder) {
		if (bottom <= top || right <= left) {
			return;
		}
		context.method_25294(left, top, right, bottom, 856692252);
		context.method_25294(left, top, right, top + 1, -1440336830);
		context.method_25294(left, bottom - 1, right, bottom, -2144979902);
		if (leftBorder) {
			context.method_25294(left, top, left + 1, bottom, -2144979902);
		}
		if (rightBorder) {
			context.method_25294(right - 1, top, right, bottom, -2144979902);
		}
	}

	private void renderRgbStopList(class_332 context) {
		int left = this.rgbStopListContentLeft();
		int width = this.rgbStopListContentWidth();
		int top = this.rgbStopListTop();
		int bottom = top + this.rgbVisibleStopRows() * SECTION_ROW_HEIGHT;
		context.method_25294(left, top, left + width, bottom, 1880102428);
		for (RgbStopBox box : this.rgbStopBoxes) {
			RgbStopState stop = this.rgbStops.get(box.index());
			int y = box.colorBox().method_46427();
			int rowBottom = y + 22;
			context.method_25294(left + 4, y - 1, left + width - 4, rowBottom, box.index() == this.selectedRgbStop ? -1441318075 : -2011157964);
			String color = PrivateChatGradientGenerator.normalizeHexColor(
					box.colorBox().method_1882(),
					PrivateChatGradientGenerator.normalizeHexColor(stop.color, "#ffffff")
			);
			if (!color.isBlank()) {
				int argb = Integer.parseInt(color.substring(1), 16) | 0xFF000000;
				context.method_25294(left + 10, y + 4, left + 26, y + 18, argb);
			}
		}
		if (this.rgbStops.size() > this.rgbVisibleStopRows()) {
			String label = (this.rgbStopScroll + 1) + "-" + Math.min(this.rgbStops.size(), this.rgbStopScroll + this.rgbVisibleStopRows()) + " / " + this.rgbStops.size();
			int labelX = Math.max(left + 92, left + width - this.field_22793.method_1727(label));
			context.method_51433(this.field_22793, label, labelX, top - 34, -5589052, false);
		}
	}

	private void renderRgbColorPickerOverlay(class_332 context, int mouseX, int mouseY) {
		if (!this.rgbColorPickerOpen()) {
			return;
		}

		RgbStopBox box = this.rgbStopBox(this.rgbColorPickerStop);
		if (box == null || !box.colorBox().field_22764) {
			return;
		}

		int pickerWidth = this.rgbColorPickerWidth();
		int left = this.rgbColorPickerLeft(box, pickerWidth);
		int top = this.rgbColorPickerTop(box);
		int right = left + pickerWidth;
		int bottom = top + RGB_PICKER_HEIGHT;
		int color = this.rgbColorPickerColor(this.rgbColorPickerStop);
		int red = (color >> 16) & 0xFF;
		int green = (color >> 8) & 0xFF;
		int blue = color & 0xFF;

		context.method_25294(left - 1, top - 1, right + 1, bottom + 1, -14273470);
		context.method_25294(left, top, right, bottom, -267381220);
		context.method_25294(left, top, right, top + 1, -11705224);
		context.method_25294(left, bottom - 1, right, bottom, -14273470);

		int swatchLeft = left + RGB_PICKER_PADDING;
		int swatchTop = top + RGB_PICKER_PADDING;
		context.method_25294(swatchLeft, swatchTop, swatchLeft + RGB_PICKER_SWATCH_SIZE, swatchTop + RGB_PICKER_SWATCH_SIZE, -14273470);
		context.method_25294(swatchLeft + 2, swatchTop + 2, swatchLeft + RGB_PICKER_SWATCH_SIZE - 2, swatchTop + RGB_PICKER_SWATCH_SIZE - 2, 0xFF000000 | color);
		context.method_51433(this.field_22793, "Stop " + (this.rgbColorPickerStop + 1), swatchLeft + RGB_PICKER_SWATCH_SIZE + 8, top + RGB_PICKER_PADDING, -1511691, false);
		context.method_51433(this.field_22793, this.rgbHex(color), swatchLeft + RGB_PICKER_SWATCH_SIZE + 8, top + RGB_PICKER_PADDING + 14, -5589052, false);

		int closeLeft = this.rgbColorPickerCloseLeft(left, pickerWidth);
		int closeTop = top + RGB_PICKER_PADDING - 2;
		boolean closeHover = this.mouseIn(mouseX, mouseY, closeLeft, closeTop, closeLeft + RGB_PICKER_CLOSE_SIZE, closeTop + RGB_PICKER_CLOSE_SIZE);
		context.method_25294(closeLeft, closeTop, closeLeft + RGB_PICKER_CLOSE_SIZE, closeTop + RGB_PICKER_CLOSE_SIZE, closeHover ? -1436933084 : -2010105276);
		context.method_25300(this.field_22793, "x", closeLeft + RGB_PICKER_CLOSE_SIZE / 2, closeTop + 3, closeHover ? -11930 : -5589052);

		this.renderRgbSlider(context, left, top, pickerWidth, 0, red, "R", -43691);
		this.renderRgbSlider(context, left, top, pickerWidth, 1, green, "G", -11149961);
		this.renderRgbSlider(context, left, top, pickerWidth, 2, blue, "B", -10048769);
	}

	private void renderGeneralColorPickerOverlay(class_332 context, int mouseX, int mouseY) {
		if (!this.generalColorPickerOpen()) {
			return;
		}

		GeneralColorSwatch swatch = this.generalColorSwatch(this.generalColorPickerTarget);
		if (swatch == null) {
			return;
		}

		int pickerWidth = this.generalColorPickerWidth();
		int left = this.generalColorPickerLeft(swatch, pickerWidth);
		int top = this.generalColorPickerTop(swatch);
		int right = left + pickerWidth;
		int bottom = top + RGB_PICKER_HEIGHT;
		int color = this.generalColorPickerColor(this.generalColorPickerTarget);
		int red = (color >> 16) & 0xFF;
		int green = (color >> 8) & 0xFF;
		int blue = color & 0xFF;

		context.method_25294(left - 1, top - 1, right + 1, bottom + 1, -14273470);
		context.method_25294(left, top, right, bottom, -267381220);
		context.method_25294(left, top, right, top + 1, -11705224);
		context.method_25294(left, bottom - 1, right, bottom, -14273470);

		int swatchLeft = left + RGB_PICKER_PADDING;
		int swatchTop = top + RGB_PICKER_PADDING;
		context.method_25294(swatchLeft, swatchTop, swatchLeft + RGB_PICKER_SWATCH_SIZE, swatchTop + RGB_PICKER_SWATCH_SIZE, -14273470);
		context.method_25294(swatchLeft + 2, swatchTop + 2, swatchLeft + RGB_PICKER_SWATCH_SIZE - 2, swatchTop + RGB_PICKER_SWATCH_SIZE - 2, 0xFF000000 | color);
		context.method_51433(this.field_22793, this.generalColorPickerTarget.label, swatchLeft + RGB_PICKER_SWATCH_SIZE + 8, top + RGB_PICKER_PADDING, -1511691, false);
		context.method_51433(this.field_22793, this.rgbHex(color), swatchLeft + RGB_PICKER_SWATCH_SIZE + 8, top + RGB_PICKER_PADDING + 14, -5589052, false);

		int closeLeft = this.rgbColorPickerCloseLeft(left, pickerWidth);
		int closeTop = top + RGB_PICKER_PADDING - 2;
		boolean closeHover = this.mouseIn(mouseX, mouseY, closeLeft, closeTop, closeLeft + RGB_PICKER_CLOSE_SIZE, closeTop + RGB_PICKER_CLOSE_SIZE);
		context.method_25294(closeLeft, closeTop, closeLeft + RGB_PICKER_CLOSE_SIZE, closeTop + RGB_PICKER_CLOSE_SIZE, closeHover ? -1436933084 : -2010105276);
		context.method_25300(this.field_22793, "x", closeLeft + RGB_PICKER_CLOSE_SIZE / 2, closeTop + 3, closeHover ? -11930 : -5589052);

		this.renderRgbSlider(context, left, top, pickerWidth, 0, red, "R", -43691);
		this.renderRgbSlider(context, left, top, pickerWidth, 1, green, "G", -11149961);
		this.renderRgbSlider(context, left, top, pickerWidth, 2, blue, "B", -10048769);
	}

	private void renderRgbSlider(class_332 context, int pickerLeft, int pickerTop, int pickerWidth, int channel, int value, String label, int accent) {
		int rowTop = this.rgbColorPickerSliderTop(pickerTop, channel);
		int trackLeft = this.rgbColorPickerSliderLeft(pickerLeft);
		int trackRight = this.rgbColorPickerSliderRight(pickerLeft, pickerWidth);
		int trackY = rowTop + 8;
		int knobX = trackLeft + value * Math.max(1, trackRight - trackLeft) / 255;
		context.method_51433(this.field_22793, label, pickerLeft + RGB_PICKER_PADDING + 2, rowTop + 3, -5589052, false);
		context.method_25294(trackLeft, trackY, trackRight, trackY + 4, -13945278);
		context.method_25294(trackLeft, trackY, knobX, trackY + 4, accent);
		context.method_25294(knobX - 2, trackY - 4, knobX + 3, trackY + 8, -1511691);
		context.method_51433(this.field_22793, Integer.toString(value), pickerLeft + pickerWidth - 34, rowTop + 3, -5589052, false);
	}

}
