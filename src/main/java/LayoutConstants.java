/**
 * Pixel positions and sizes for the screen layout, shared as interface constants. Most are
 * literals or sums of them. Fields built from GameCore.screenWidth, scaleSize, scaleTime or
 * ScreenScale.factor are computed once, when the interface is first initialized, so those GameCore
 * values must be set before any such field is read.
 */
interface LayoutConstants {

    int menuItemWidth = 131;
    /**
     * Resolves to 21 + 131 + 5 = 157; menuTextX below is 138 and menuTextY is 161.
     */
    int menuItemX = 21 + menuItemWidth + 5;
    int screenBottomY = 205;
    int menuBottomY = screenBottomY - 24;
    int menuTextX = 7 + menuItemWidth;
    int menuTextY = screenBottomY - 44;
    int panelHeight = 135;
    int footerY = screenBottomY - 20;
    /**
     * With a 240-pixel screen, iconSize is 120 / 4 = 30 and iconCenterX is 60 + 30 = 90.
     */
    int iconSize = (GameCore.screenWidth >> 1) / 4;
    int iconCenterX = (GameCore.screenWidth >> 1) / 2 + iconSize;
    /**
     * Halving and then doubling clears the lowest bit: 240 stays 240, and 175 becomes 174.
     */
    int halfScreenWidth = (GameCore.screenWidth >> 1) << 1;
    int gridCellWidth = 88;
    int gridCellHeight = 80;
    int gridColumnOffset = 88;
    /**
     * For 240 pixels this is 120 + 15 + 7 + 0 = 142, and hudRightX is 240 - 15 - 1 = 224.
     */
    int scoreBoxWidth = (GameCore.screenWidth >> 1) + (GameCore.screenWidth >> 4) + (GameCore.screenWidth >> 5) + (GameCore.screenWidth >> 9);
    int hudRightX = GameCore.screenWidth - (GameCore.screenWidth >> 4) - (GameCore.screenWidth >> 7);
    int hudTopY = 78;
    int titleY = 88 + gridCellHeight + 2;
    int bannerWidth = gridCellHeight + 138;
    int bannerY = titleY - 9;
    int scaledCellWidth = GameCore.scaleSize(69 * ScreenScale.factor);
    int scaledCellHeight = GameCore.scaleSize(69 * ScreenScale.factor);
    int scaledHalfWidth = scaledCellWidth >> 1;
    int scaledHalfHeight = scaledCellHeight >> 1;
    int detailY = gridCellWidth + 82;
    /**
     * Integer division truncates, so any scaled value under 1000 ms gives 0.
     */
    int timeoutSeconds = GameCore.scaleTime(200) / 1000;
    int infoBoxY = 88;
    int infoBoxX = 88;
    int statusWidth = 146;
    int statusHeight = 146;
    int fieldWidth = statusWidth + 27;
    int fieldHeight = fieldWidth - 3;
    int inputBoxWidth = fieldWidth;
    int inputBoxHeight = fieldHeight;
    int buttonWidth = gridCellWidth;
    int buttonHeight = gridCellWidth;
    int buttonTopY = statusHeight + 27;
    int buttonBottomY = buttonTopY;
    int cursorY = 88;
    int cursorX = 5 + (scaledCellWidth >> 1);
    int cursorHeight = 4 + scaledCellHeight + 2;
    int labelY = 88;
    int labelWidth = gridCellHeight + 96;
    int labelX = gridCellHeight + 90;
    int listTopY = 88;
    int listHeight = 88;
    int listRowY = gridCellWidth;
    int listRowHeight = 92;
    int listItemY = labelWidth + 42;
    int listItemX = gridCellHeight + 96;
    int scrollBarY = 88;
    int scrollBarX = gridCellWidth;
    int scrollThumbX = listItemX - 25;
    int scrollTrackY = 88;
    int scrollTrackX = listItemX - 30;
    int iconRowY = buttonTopY - 1;
    int iconRowHeight = 88;
    int iconRowWidth = 88;
    int promptY = iconRowY;
    int promptHeight = 165;
    int promptWidth = 165;
    int footerHeight = 156;
    int footerWidth = 88;
    int footerOffset = 88;
}
