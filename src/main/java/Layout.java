// Screen layout coordinates
interface Layout {
   /**
    * Interface fields are static and final, and they are set in declaration order when Layout is
    * first initialized. A field such as dialogTextTop therefore reads dialogTop after it has been
    * set. Each init method returns a fixed number, so dialogTop is 178.
    */
   int dialogTop = initDialogTop();
   int dialogBottom = initDialogBottom();
   /**
    * 178 + 35 gives 213. dialogTextBottom is 279 - 32 = 247, and dialogButtonY is 279 - 20 = 259.
    */
   int dialogTextTop = dialogTop + 30 + 5;
   int dialogTextBottom = dialogBottom - 32;
   int dialogCenterY = initDialogCenterY();
   int dialogButtonY = dialogBottom - 20;
   /**
    * Computed once from Engine.baseSize when Layout is initialized, so a later change to baseSize
    * is not seen. It is half the base size divided by four: with a base size of 4096, this is 2048
    * / 4 = 512.
    */
   int eighthSize = (Engine.baseSize >> 1) / 4;
   /**
    * A quarter of the base size plus eighthSize, about three eighths. With 4096 this is 1024 + 512
    * = 1536.
    */
   int threeEighthsSize = (Engine.baseSize >> 1) / 2 + eighthSize;
   /**
    * Shifting right and then left by one clears the lowest bit, which rounds the base size down to
    * an even number: 4097 gives 4096.
    */
   int evenSize = Engine.baseSize >> 1 << 1;
   int logoX = initLogoX();
   int logoY = initLogoY();
   int progressX = initProgressX();
   /**
    * Half plus one sixteenth, one thirty-second and one five-hundred-twelfth of the base size.
    * With 4096: 2048 + 256 + 128 + 8 = 2440.
    */
   int majorSize = (Engine.baseSize >> 1) + (Engine.baseSize >> 4) + (Engine.baseSize >> 5) + (Engine.baseSize >> 9);
   /**
    * The base size minus one sixteenth and one hundred twenty-eighth of it. With 4096: 4096 - 256
    * - 32 = 3808.
    */
   int nearFullSize = Engine.baseSize - (Engine.baseSize >> 4) - (Engine.baseSize >> 7);
   int progressY = initProgressY();
   int footerY = initFooterY();
   int rightSoftkeyX = initRightSoftkeyX();
   int scoreX = initScoreX();
   int fullWidth = initFullWidth();
   /**
    * Integer division truncates, so any Engine.scale(200) result below 1000 gives 0.
    */
   int scaledOffset = Engine.scale(200) / 1000;
   int titleX = initTitleX();
   int subtitleX = initSubtitleX();
   int titleY = initTitleY();
   int subtitleY = initSubtitleY();
   int hudY = initHudY();
   int hudShadowY = initHudShadowY();
   /**
    * The HUD label shares the HUD rows: 237 for the text and 234 for its shadow.
    */
   int hudLabelY = hudY;
   int hudLabelShadowY = hudShadowY;
   int pauseX = initPauseX();
   int pauseHintX = initPauseHintX();
   int pauseY = initPauseY();
   int pauseHintY = initPauseHintY();
   int gameOverX = initGameOverX();
   int gameOverHintX = initGameOverHintX();
   int gameOverWidth = initGameOverWidth();
   int gameOverY = initGameOverY();
   int resultX = initResultX();
   int resultHintX = initResultHintX();
   int resultScoreX = initResultScoreX();
   int resultScoreY = initResultScoreY();
   int resultHintY = initResultHintY();
   int infoY = initInfoY();
   int infoX = initInfoX();
   int infoHintX = initInfoHintX();
   /**
    * 237 - 55 = 182. infoHintY is 237 - 30 = 207.
    */
   int infoTitleY = infoY - 45 - 10;
   int infoTitleX = initInfoTitleX();
   int infoHintY = infoY - 30;
   int statusY = initStatusY();
   int statusX = initStatusX();
   int statusHintX = initStatusHintX();
   /**
    * 236 - 8 = 228.
    */
   int statusTextY = statusY - 8;
   int bottomBarY = initBottomBarY();
   int bottomBarTextY = initBottomBarTextY();
   int bottomBarWidth = initBottomBarWidth();
   int bottomBarX = initBottomBarX();
   int bottomBarTextX = initBottomBarTextX();

   /**
    * The init methods return fixed coordinates for a 240 by 297 screen. The many 120 values are
    * half of the 240-pixel width.
    */
   static int initDialogTop() {
      return 180 - 2;
   }

   static int initDialogBottom() {
      return 279;
   }

   static int initDialogCenterY() {
      return 199;
   }

   static int initLogoX() {
      return 120;
   }

   static int initLogoY() {
      return 105;
   }

   static int initProgressX() {
      return 120;
   }

   static int initProgressY() {
      return 106;
   }

   static int initFooterY() {
      return 295;
   }

   static int initRightSoftkeyX() {
      return 225;
   }

   static int initScoreX() {
      return 230;
   }

   static int initFullWidth() {
      return 240;
   }

   static int initTitleX() {
      return 120;
   }

   static int initSubtitleX() {
      return 120;
   }

   static int initTitleY() {
      return 205;
   }

   static int initSubtitleY() {
      return 205;
   }

   static int initHudY() {
      return 239 - 2;
   }

   static int initHudShadowY() {
      return 239 - 2 - 3;
   }

   static int initPauseX() {
      return 120;
   }

   static int initPauseHintX() {
      return 120;
   }

   static int initPauseY() {
      return 239 - 2;
   }

   static int initPauseHintY() {
      return 239 - 2;
   }

   static int initGameOverX() {
      return 120;
   }

   static int initGameOverHintX() {
      return 120;
   }

   /**
    * Equals 240, the same as fullWidth.
    */
   static int initGameOverWidth() {
      return 242 - 2;
   }

   static int initGameOverY() {
      return 234;
   }

   static int initResultX() {
      return 120;
   }

   static int initResultHintX() {
      return 120;
   }

   static int initResultScoreX() {
      return 120;
   }

   static int initResultScoreY() {
      return 124;
   }

   static int initResultHintY() {
      return 293;
   }

   static int initInfoY() {
      return 239 - 2;
   }

   static int initInfoX() {
      return 120;
   }

   static int initInfoHintX() {
      return 120;
   }

   static int initInfoTitleX() {
      return 120;
   }

   static int initStatusY() {
      return 238 - 2;
   }

   static int initStatusX() {
      return 120;
   }

   static int initStatusHintX() {
      return 120;
   }

   static int initBottomBarY() {
      return 242;
   }

   static int initBottomBarTextY() {
      return 242;
   }

   static int initBottomBarWidth() {
      return 220;
   }

   static int initBottomBarX() {
      return 120;
   }

   static int initBottomBarTextX() {
      return 120;
   }
}
