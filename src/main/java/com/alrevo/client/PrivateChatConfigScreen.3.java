package com.alrevo.client;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
final class PrivateChatConfigScreen extends class_437 {
    private final PrivateChatClientManager manager;
    private class_342 colorBox;
    private class_342 rgbTextBox;
    private class_342 rgbTemplateNameBox;
    private final List<RgbStopState> rgbStops = defaultRgbStops();
    private final List<RgbStopBox> rgbStopBoxes = new ArrayList<>();
    private class_342 rgbStepBox;
    private String rgbText = "text";
    private String rgbTemplateName = "Template";
    private String rgbStatus = "";
    private boolean rgbStatusError;
    private String rgbStep = "1";
    private boolean rgbBold = true;
    private boolean rgbItalic = false;
    private boolean rgbUnderline = false;
    private boolean rgbStrikethrough = false;
    private boolean rgbObfuscate = false;
    private boolean rgbTrimSpaces = true;
    private boolean rgbLowercase = false;

    private int rgbStopScroll;
    private int selectedRgbStop = -1;
    private int selectedRgbTemplateIndex;
    private int rgbColorPickerStop = -1;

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

    private void buildRgbWidgets(int panelLeft, int panelTop) {
        int rawX = rgbFullContentLeft();
        int rawContentRight = rgbFullContentRight();
        int rawY = contentY(contentRawTop());
        int fullW = Math.max(1, rawContentRight - rawX);
        int stopX = rgbStopListContentLeft();
        int stopW = rgbStopListContentWidth();
        int optionsX = rgbOptionsContentLeft();
        int stopY = rgbStopListTop();
        int customY = rgbOptionsTop();
        int customW = rgbOptionsContentWidth();

        rgbTextBox = new class_342(field_22793, rawX, rawY, fullW, 20,
                class_2561.method_43470("RGB text"));
        rgbTextBox.method_1880(128);
        rgbTextBox.method_1852(rgbText);
        addContentWidget(rgbTextBox);

        int startStop = clamp(rgbStopScroll, 0, Math.max(0, rgbStops.size() - rgbVisibleStopRows()));
        rgbStopScroll = startStop;
        for (int row = 0; row < rgbVisibleStopRows(); row++) {
            int index = startStop + row;
            if (index >= rgbStops.size()) {
                break;
            }
            RgbStopState stop = rgbStops.get(index);
            int y = stopY + row * 28;
            class_342 colorBox = new class_342(field_22793, rgbStopColorX(), y,
                    rgbStopColorWidth(), 20, class_2561.method_43470("Color"));
            colorBox.method_1880(9);
            colorBox.method_1852(stop.color);
            addContentWidget(colorBox);

            class_342 positionBox = new class_342(field_22793, rgbStopPositionX(), y,
                    rgbStopPositionWidth(), 20, class_2561.method_43470("Position"));
            positionBox.method_1880(5);
            positionBox.method_1852(stop.position);
            addContentWidget(positionBox);

            class_4185 removeStop = class_4185.method_46430(class_2561.method_43470("x"), button -> {
                        captureRgbFields();
                        if (!rgbStops.isEmpty()) {
                            rgbStops.remove(index);
                            selectedRgbStop = Math.min(selectedRgbStop, rgbStops.size() - 1);
                            if (rgbColorPickerStop == index) {
                                closeRgbColorPicker();
                            } else if (rgbColorPickerStop > index) {
                                rgbColorPickerStop--;
                            }
                            rgbStopScroll = clamp(rgbStopScroll, 0, Math.max(0, rgbStops.size() - rgbVisibleStopRows()));
                            rebuildPrivateChatWidgets(false);
                        }
                    })
                    .method_46434(stopX + stopW - 24, y, 24, 20)
                    .method_46431();
            removeStop.field_22763 = !rgbStops.isEmpty();
            addContentWidget(removeStop);
            rgbStopBoxes.add(new RgbStopBox(index, colorBox, positionBox));
        }

        rgbStepBox = new class_342(field_22793, rgbStepX(), customY, rgbStepWidth(), 20,
                class_2561.method_43470("Step"));
        rgbStepBox.method_1880(2);
        rgbStepBox.method_1852(rgbStep);
        addContentWidget(rgbStepBox);

        int styleY = rgbStyleTop();

        int symbolX = optionsX;
        int symbolAvailableW = customW;
        int symbolColumns = buttonColumns(symbolAvailableW, 34, 5);
        int symbolW = buttonWidth(symbolAvailableW, symbolColumns);
        addContentWidget(class_4185.method_46430(toggleMessage("B", rgbBold), button -> {
                    rgbBold = !rgbBold;
                    button.method_25355(toggleMessage("B", rgbBold));
                })
                .method_46434(buttonX(symbolX, symbolW, 0, symbolColumns), buttonY(styleY, 0, symbolColumns), symbolW, 20)
                .method_46431());
        addContentWidget(class_4185.method_46430(toggleMessage("I", rgbItalic), button -> {
                    rgbItalic = !rgbItalic;
                    button.method_25355(toggleMessage("I", rgbItalic));
                })
                .method_46434(buttonX(symbolX, symbolW, 1, symbolColumns), buttonY(styleY, 1, symbolColumns), symbolW, 20)
                .method_46431());
        addContentWidget(class_4185.method_46430(toggleMessage("U", rgbUnderline), button -> {
                    rgbUnderline = !rgbUnderline;
                    button.method_25355(toggleMessage("U", rgbUnderline));
                })
                .method_46434(buttonX(symbolX, symbolW, 2, symbolColumns), buttonY(styleY, 2, symbolColumns), symbolW, 20)
                .method_46431());
        addContentWidget(class_4185.method_46430(toggleMessage("S", rgbStrikethrough), button -> {
                    rgbStrikethrough = !rgbStrikethrough;
                    button.method_25355(toggleMessage("S", rgbStrikethrough));
                })
                .method_46434(buttonX(symbolX, symbolW, 3, symbolColumns), buttonY(styleY, 3, symbolColumns), symbolW, 20)
                .method_46431());
        addContentWidget(class_4185.method_46430(toggleMessage("K", rgbObfuscate), button -> {
                    rgbObfuscate = !rgbObfuscate;
                    button.method_25355(toggleMessage("K", rgbObfuscate));
                })
                .method_46434(buttonX(symbolX, symbolW, 4, symbolColumns), buttonY(styleY, 4, symbolColumns), symbolW, 20)
                .method_46431());

        int optionsY = styleY + buttonGridHeight(5, symbolColumns) + 8;
        int optionColumns = buttonColumnsForLabels(customW, 96, 3, "Trim Spaces", "Color Spaces", "lowercase", "UPPERCASE", "Birdflop");
        int optionW = buttonWidth(customW, optionColumns);
        addContentWidget(class_4185.method_46430(class_2561.method_43470(rgbTrimSpaces ? "Trim Spaces" : "Color Spaces"), button -> {
                    rgbTrimSpaces = !rgbTrimSpaces;
                    button.method_25355(class_2561.method_43470(rgbTrimSpaces ? "Trim Spaces" : "Color Spaces"));
                })
                .method_46434(buttonX(optionsX, optionW, 0, optionColumns), buttonY(optionsY, 0, optionColumns), optionW, 20)
                .method_46431());
        addContentWidget(class_4185.method_46430(class_2561.method_43470(rgbLowercase ? "lowercase" : "UPPERCASE"), button -> {
                    rgbLowercase = !rgbLowercase;
                    button.method_25355(class_2561.method_43470(rgbLowercase ? "lowercase" : "UPPERCASE"));
                })
                .method_46434(buttonX(optionsX, optionW, 1, optionColumns), buttonY(optionsY, 1, optionColumns), optionW, 20)
                .method_46431());
        addContentWidget(class_4185.method_46430(class_2561.method_43470("Birdflop"), button -> manager.openBirdflopRgb())
                .method_46434(buttonX(optionsX, optionW, 2, optionColumns), buttonY(optionsY, 2, optionColumns), optionW, 20)
                .method_46431());

        int stopToolRowY = rgbStyleStopToolTop();
        int stopToolsAvailableW = customW;
        int stopToolColumns = buttonColumnsForLabels(stopToolsAvailableW, 108, 2, "+ Stop", "Even Spread");
        int stopToolW = buttonWidth(stopToolsAvailableW, stopToolColumns);
        addContentWidget(class_4185.method_46430(class_2561.method_43470("+ Stop"), button -> {
                    captureRgbFields();
                    rgbStops.add(new RgbStopState("#ffffff", "100"));
                    selectedRgbStop = rgbStops.size() - 1;
                    rgbStopScroll = Math.max(0, rgbStops.size() - rgbVisibleStopRows());
                    rebuildPrivateChatWidgets(false);
                })
                .method_46434(buttonX(optionsX, stopToolW, 0, stopToolColumns), buttonY(stopToolRowY, 0, stopToolColumns), stopToolW, 20)
                .method_46431());
        addContentWidget(class_4185.method_46430(class_2561.method_43470("Even Spread"), button -> {
                    captureRgbFields();
                    spreadRgbStopsEvenly();
                    rebuildPrivateChatWidgets(false);
                })
                .method_46434(buttonX(optionsX, stopToolW, 1, stopToolColumns), buttonY(stopToolRowY, 1, stopToolColumns), stopToolW, 20)
                .method_46431());

        int actionRowY = rgbOutputActionTop();
        int actionAvailableW = fullW;
        int actionColumns = buttonColumnsForLabels(actionAvailableW, 104, 4, "Copy", "Send", "Use Name", "Set Label");
        int actionW = buttonWidth(actionAvailableW, actionColumns);
        addContentWidget(class_4185.method_46430(class_2561.method_43470("Copy"), button -> {
                    captureRgbFields();
                    manager.copyFormattedText(rgbOutput());
                })
                .method_46434(buttonX(rawX, actionW, 0, actionColumns), buttonY(actionRowY, 0, actionColumns), actionW, 20)
                .method_46431());
        addContentWidget(class_4185.method_46430(class_2561.method_43470("Send"), button -> {
                    captureRgbFields();
                    String output = rgbOutput();
                    PrivateChatClientManager.FormattedTextValidation validation = manager.validateFormattedText(output);
                    if (!validation.ok()) {
                        rgbStatus = validation.message();
                        rgbStatusError = true;
                        return;
                    }
                    manager.sendFormattedText(output);
                    rgbStatus = "Sent " + validation.plainLength() + "/256 characters.";
                    rgbStatusError = false;
                })
                .method_46434(buttonX(rawX, actionW, 1, actionColumns), buttonY(actionRowY, 1, actionColumns), actionW, 20)
                .method_46431());
        addContentWidget(class_4185.method_46430(class_2561.method_43470("Use Name"), button -> {
                    captureRgbFields();
                    manager.useFormattedDisplayName(rgbOutput());
                })
                .method_46434(buttonX(rawX, actionW, 2, actionColumns), buttonY(actionRowY, 2, actionColumns), actionW, 20)
                .method_46431());
        addContentWidget(class_4185.method_46430(class_2561.method_43470("Set Label"), button -> {
                    captureRgbFields();
                    manager.useGradientLabelColor(rgbStops.isEmpty() ? "#ffffff" : rgbStops.get(0).color);
                })
                .method_46434(buttonX(rawX, actionW, 3, actionColumns), buttonY(actionRowY, 3, actionColumns), actionW, 20)
                .method_46431());

        int presetRowY = rgbPresetTop();
        int presetColumns = buttonColumnsForLabels(fullW, 82, 5,
                "Fire", "Ice", "Toxic", "Sunset", "Ocean", "Candy", "Neon", "Pastel", "Forest", "Royal");
        int presetW = buttonWidth(fullW, presetColumns);
        addContentWidget(class_4185.method_46430(class_2561.method_43470("Fire"), button -> applyRgbPreset("fire"))
                .method_46434(buttonX(rawX, presetW, 0, presetColumns), buttonY(presetRowY, 0, presetColumns), presetW, 20).method_46431());
        addContentWidget(class_4185.method_46430(class_2561.method_43470("Ice"), button -> applyRgbPreset("ice"))
                .method_46434(buttonX(rawX, presetW, 1, presetColumns), buttonY(presetRowY, 1, presetColumns), presetW, 20).method_46431());
        addContentWidget(class_4185.method_46430(class_2561.method_43470("Toxic"), button -> applyRgbPreset("toxic"))
                .method_46434(buttonX(rawX, presetW, 2, presetColumns), buttonY(presetRowY, 2, presetColumns), presetW, 20).method_46431());
        addContentWidget(class_4185.method_46430(class_2561.method_43470("Sunset"), button -> applyRgbPreset("sunset"))
                .method_46434(buttonX(rawX, presetW, 3, presetColumns), buttonY(presetRowY, 3, presetColumns), presetW, 20).method_46431());
        addContentWidget(class_4185.method_46430(class_2561.method_43470("Ocean"), button -> applyRgbPreset("ocean"))
                .method_46434(buttonX(rawX, presetW, 4, presetColumns), buttonY(presetRowY, 4, presetColumns), presetW, 20).method_46431());
        addContentWidget(class_4185.method_46430(class_2561.method_43470("Candy"), button -> applyRgbPreset("candy"))
                .method_46434(buttonX(rawX, presetW, 5, presetColumns), buttonY(presetRowY, 5, presetColumns), presetW, 20).method_46431());
        addContentWidget(class_4185.method_46430(class_2561.method_43470("Neon"), button -> applyRgbPreset("neon"))
                .method_46434(buttonX(rawX, presetW, 6, presetColumns), buttonY(presetRowY, 6, presetColumns), presetW, 20).method_46431());
        addContentWidget(class_4185.method_46430(class_2561.method_43470("Pastel"), button -> applyRgbPreset("pastel"))
                .method_46434(buttonX(rawX, presetW, 7, presetColumns), buttonY(presetRowY, 7, presetColumns), presetW, 20).method_46431());
        addContentWidget(class_4185.method_46430(class_2561.method_43470("Forest"), button -> applyRgbPreset("forest"))
                .method_46434(buttonX(rawX, presetW, 8, presetColumns), buttonY(presetRowY, 8, presetColumns), presetW, 20).method_46431());
        addContentWidget(class_4185.method_46430(class_2561.method_43470("Royal"), button -> applyRgbPreset("royal"))
                .method_46434(buttonX(rawX, presetW, 9, presetColumns), buttonY(presetRowY, 9, presetColumns), presetW, 20).method_46431());

        int templateRowY = rgbTemplateTop();
        int templateX = rawX;
        int templateAvailableW = fullW;
        boolean sideBySideTemplate = templateAvailableW >= 360;
        int templateSaveMinW = labelButtonWidth(112, "Save Template");
        int templateBoxW = sideBySideTemplate
                ? Math.max(128, Math.min(280, templateAvailableW - templateSaveMinW - 8))
                : templateAvailableW;
        rgbTemplateNameBox = new class_342(field_22793, templateX, templateRowY, templateBoxW, 20, class_2561.method_43470("Template name"));
        rgbTemplateNameBox.method_1880(24);
        rgbTemplateNameBox.method_1852(rgbTemplateName);
        addContentWidget(rgbTemplateNameBox);
        addContentWidget(class_4185.method_46430(class_2561.method_43470("Save Template"), button -> {
                    captureRgbFields();
                    manager.saveRgbTemplate(rgbTemplateState(), rgbOutput());
                    selectedRgbTemplateIndex = 0;
                    rgbStatus = "Template saved. Limit: 10.";
                    rgbStatusError = false;
                    rebuildPrivateChatWidgets();
                })
                .method_46434(
                        sideBySideTemplate ? templateX + templateBoxW + 8 : templateX,
                        sideBySideTemplate ? templateRowY : templateRowY + 28,
                        sideBySideTemplate ? Math.max(templateSaveMinW, templateAvailableW - templateBoxW - 8) : templateAvailableW,
                        20)
                .method_46431());

        List<String> templateNames = manager.rgbTemplateNames();
        int templateSelectorY = templateRowY + (sideBySideTemplate ? 28 : 56);
        boolean selectorInline = templateAvailableW >= 430;
        int templateSelectorW = selectorInline ? Math.max(150, templateAvailableW - 252) : templateAvailableW;
        class_4185 selectTemplate = class_4185.method_46430(class_2561.method_43470(templateSelectorLabel(templateNames)), button -> {
                    if (!templateNames.isEmpty()) {
                        selectedRgbTemplateIndex = (selectedRgbTemplateIndex + 1) % templateNames.size();
                        rebuildPrivateChatWidgets();
                    }
                })
                .method_46434(templateX, templateSelectorY, templateSelectorW, 20)
                .method_46431();
        selectTemplate.field_22763 = !templateNames.isEmpty();
        addContentWidget(selectTemplate);

        int templateActionY = selectorInline ? templateSelectorY : templateSelectorY + 28;
        int templateActionX = selectorInline ? templateX + templateSelectorW + 8 : templateX;
        int templateActionW = selectorInline ? Math.max(1, templateAvailableW - templateSelectorW - 8) : templateAvailableW;
        int templateActionColumns = buttonColumnsForLabels(templateActionW, 76, 3, "Load", "Delete", "Copy Last");
        int templateActionButtonW = buttonWidth(templateActionW, templateActionColumns);
        class_4185 loadTemplate = class_4185.method_46430(class_2561.method_43470("Load"), button -> {
                    PrivateChatClientConfig.RgbTemplate template = manager.rgbTemplateState(selectedRgbTemplateIndex);
                    if (template != null) {
                        applyRgbTemplate(template);
                        rgbStatus = "Template loaded.";
                        rgbStatusError = false;
                        rebuildPrivateChatWidgets(false);
                    }
                })
                .method_46434(buttonX(templateActionX, templateActionButtonW, 0, templateActionColumns), buttonY(templateActionY, 0, templateActionColumns), templateActionButtonW, 20)
                .method_46431();
        loadTemplate.field_22763 = !templateNames.isEmpty();
        addContentWidget(loadTemplate);
        class_4185 deleteTemplate = class_4185.method_46430(class_2561.method_43470("Delete"), button -> {
                    captureRgbFields();
                    if (manager.deleteRgbTemplate(selectedRgbTemplateIndex) > 0) {
                        List<String> remaining = manager.rgbTemplateNames();
                        selectedRgbTemplateIndex = remaining.isEmpty() ? 0 : clamp(selectedRgbTemplateIndex, 0, remaining.size() - 1);
                        rgbStatus = "Template deleted.";
                        rgbStatusError = false;
                    } else {
                        rgbStatus = "Select a saved template first.";
                        rgbStatusError = true;
                    }
                    rebuildPrivateChatWidgets();
                })
                .method_46434(buttonX(templateActionX, templateActionButtonW, 1, templateActionColumns), buttonY(templateActionY, 1, templateActionColumns), templateActionButtonW, 20)
                .method_46431();
        deleteTemplate.field_22763 = !templateNames.isEmpty();
        addContentWidget(deleteTemplate);
        addContentWidget(class_4185.method_46430(class_2561.method_43470("Copy Last"), button -> {
                    String template = manager.latestRgbTemplate();
                    if (!template.isBlank()) {
                        manager.copyFormattedText(template);
                    }
                })
                .method_46434(buttonX(templateActionX, templateActionButtonW, 2, templateActionColumns), buttonY(templateActionY, 2, templateActionColumns), templateActionButtonW, 20)
                .method_46431());
    }
}
