/**
 * Menu and dialog coordinates in pixels, mostly literals or sums of them. listStartX and
 * menuCenterX read GameCanvas.menuEntries and menuWidth, and fadeSeconds calls GameCore.scaleTime,
 * so these values are fixed when the interface first initializes.
 */
interface MenuLayout {

    int dialogWidth = 200;
    int dialogHeight = 219;
    int dialogMaxY = dialogHeight + 1;
    int fadeSeconds = GameCore.scaleTime(3000) / 1000;
    int dialogRowY = 88;
    /**
     * Shift binds looser than minus, so this is (270 - entries * 20) / 2; 5 entries give 85.
     */
    int listStartX = 270 - GameCanvas.menuEntries.length * 20 >> 1;
    int optionHeight = 88;
    int optionY = 88;
    int titleBarY = 133;
    int titleBarHeight = 49;
    int soundIconX = dialogWidth + 2;
    int soundIconY = dialogRowY - 78;
    int soundIconHeight = soundIconX - 42;
    int menuCenterX = 110 - GameCanvas.menuWidth / 2;
    int menuRowStep = optionY + 73;
    int menuBottomMargin = optionY + 73;
    int promptX = 156;
    int promptY = titleBarY - 23;
    int promptWidth = dialogWidth - 54;
    int panelRightX = 173;
    int panelTopY = 88;
    int panelBottomY = panelRightX - 10;
    int rowLabelX = 172;
    int rowLabelY = 17;
    int rowLabelHeight = dialogHeight - 53;
    int rowValueX = dialogRowY;
    int rowValueY = 176;
    int rowValueWidth = rowLabelHeight;
}
