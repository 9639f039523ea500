import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
  private static int[] menuItems;
  private static int[] colBuffer;
  private static int[] boardIndex;
  private static int[] mainMenuItems;
  private static int[] optionsMenuItems;
  private static int[] pageTitleIds;
  private static int[][] menuLayouts;
  private static byte[] buffer2;
  private static int[] prizeValues;
  private static int[] bonusValues;
  private static int[] labelIds;
  private static int[][] flagSets;
  private static int[] slotY;
  private static int[] pauseMenuItems;
  static Graphics graphics;
  static byte[] keyStates;
  private static byte[] frameData;
  private static byte[] gameData;
  private static long animTick3;
  private static boolean running;
  static int frameCount;
  private static long elapsedTotal;
  static int currentState;
  private static byte keyState;
  private static boolean stateChanged;
  private static boolean gameOver;
  static int frameDelta;
  private static Graphics bufferGraphics;
  private static Image logo;
  private static Graphics offscreenGraphics;
  private static Image backgroundImage;
  private static String menuText;
  private static int[] cursors;
  private static int layerOffset;
  private static boolean menuDirty;
  private static boolean[] flags;
  private static int[] menuOffsets;
  private static int layerStride;
  private static int layerBase;
  private static byte[] choices;
  private static boolean needRedraw;
  static int[] counters;
  private static int[] pathY;
  private static int[][] itemOptions;
  private static byte[][][] coefTable;
  private static int[][] prices;
  private static int[] slotIndices;
  private static int[] endValues;
  private static byte[][] actorSpawn;
  private static byte[] slotSelection;
  private static byte[][] cellFlags;
  private static int[][] palettes;
  private static short[][] slotStats;
  private static byte[] activeFlags;
  private static byte[] hasIcon;
  private static byte[] markers;
  private static byte keyMask;
  private static int animFrame;
  private static int animSpeed;
  private static int animTick;
  private static int[][][] layoutTree;
  private static int menuIndex;
  private static int menuSelection = -1;
  private static boolean altLanguage;
  static int difficulty2;
  private static int counterB;
  private static int carry;
  private static int menuLimit;
  private static byte flagA;
  private static byte[] cellKinds;
  private static byte flagB;
  private static Sprite[] iconSprites;
  static Sprite[] enemies;
  private static String levelName;
  private static int flashTimer;
  static int trackLength;
  static int[] segmentIndex;
  private static short[] bucketSizes;
  private static Car[][] bucketsA;
  private static short[] bucketCounts;
  private static Car[][] bucketsB;
  private static int colorB;
  private static int colorIndex;
  private static int fontSize;
  private static int fontStyle;
  private static byte[] difficultyTable;
  private static long startTime;
  private static long endTime;
 
  private static void addSprite( Car sprite ) {
    if ( !sprite.visible ) return;

    int i;
    // Distance ahead of the first visible segment, wrapped around the track length. For example,
    // segment 2 with segmentIndex[0] 98 on a 100-segment track gives 4.
    if ( ( i = sprite.segment - segmentIndex[0] ) < 0 ) i += trackLength;

    // Only 7 segments ahead are kept, plus those in segment 7 nearer than flashTimer.
    if ( i < 7 || ( i == 7 && sprite.depth < flashTimer ) ) {
      if ( sprite.project( i ) ) {
        int j = bucketSizes[i];
        Car[] bucketA = bucketsA[i];
        int k = 0;

        if ( j < bucketA.length ) {
          // insertion keeps each bucket sorted by descending depth
          for ( k = 0; k < j && sprite.depth <= bucketA[k].depth; k++ );
          while ( j > k ) bucketA[j] = bucketA[--j];
          bucketA[k] = sprite;
          ++bucketSizes[i];
        }

        // Types 0 and 4 go to bucketsB even when bucketsA was full and skipped them above.
        if ( sprite.type == 0 || sprite.type == 4 ) {
          bucketsB[i][bucketCounts[i]] = sprite;
          ++bucketCounts[i];
        }
      }
    }
  }

  private static int countUnlockFlags() {
    int count = 0;
    for ( int i = 0; i < flagSets.length; ++i ) {
        // Counts set bits of flagB among the first flagSets.length positions.
        if ( ( flagB >> i & 1 ) == 1 ) ++count;
    }
    return count;
  }

  private static void countUnitsByKind( int counts[] ) {
    int x, y;
    counts[0] = counts[1] = counts[2] = 0;
    for ( y = 0; y < layoutTree.length; ++y ) {
      for ( x = 0; x < layoutTree[y].length; ++x ) {
        // cellKinds is laid out six entries per row. Only kinds 1, 2 and 3 are counted, and any
        // other kind is ignored.
        int cellRef = y * 6 + layoutTree[y][x][0];
        if ( cellKinds[cellRef] == 1 ) ++counts[0];
        if ( cellKinds[cellRef] == 2 ) ++counts[1];
        if ( cellKinds[cellRef] == 3 ) ++counts[2];
      }
    }
  }

  /**
   * Clears the first 10 cursors and flags, so both arrays need at least 10 entries.
   */
  private static void resetMenu( int state ) {
    for ( int i = 0; i < 10; ++i ) {
      cursors[i] = 0;
      flags[i] = false;
    }
    layerStride = 0;
    layerBase = state;
    menuDirty = true;
  }

  private static void enterMenuItem( int index ) {
    int newState;
    // Columns from 3 on hold child layer indices, and -1 means go back. Column 0 of the child row
    // is its state.
    if ( ( newState = menuLayouts[layerBase][index + 3] ) == -1 ) {
      popMenu();
      return;
    }

    int firstState = menuLayouts[newState][0];

    // menuOffsets is a stack indexed by depth, and popMenu reads it back in reverse.
    menuOffsets[layerStride] = layerBase;

    // A child state of -1 saves records before the state switch.
    if ( -1 == firstState ) syncRecords( true );

    setPendingState( firstState );

    layerBase = newState;
    layerStride++;
  }

  private static void popMenu() {
    // At depth 0 there is no parent, so nothing changes.
    if ( layerStride > 0 ) {
      layerStride--;
      layerBase = menuOffsets[layerStride];
      menuDirty = true;
      setPendingState( menuLayouts[layerBase][0] );
    }
  }

  /**
   * Keys count as pressed when their state is negative. A dirty menu consumes select (6 or 13) and
   * returns true without moving. Otherwise up and down move the cursor, wrapping or stopping at
   * the ends, and layerOffset records the last direction (-1 or 1).
   */
  private static boolean adjustMenuCursor( int index, int size, int up, int down, boolean wrap ) {
    layerOffset = 0;
    if ( menuDirty && ( keyStates[6] < 0 || keyStates[13] < 0 ) ) {
      if ( keyStates[14] < 0 ) keyStates[14] = 0;
      return true;
    }
    if ( keyStates[up] < 0 ) {
      layerOffset = -1;
      if ( cursors[index] == 0 ) {
        if ( wrap ) cursors[index] = size - 1;
      } else --cursors[index];
      flags[index] = true;
    }

    if ( keyStates[down] < 0 ) {
      layerOffset = 1;
      if ( cursors[index] == size - 1 ) {
        if ( wrap ) cursors[index] = 0;
      } else ++cursors[index];
      flags[index] = true;
    }
    return false;
  }

  private static void drawMenuOptions( boolean first, boolean second ) {
    enemies[0].style = 0;
    if ( first ) drawMenuOption( menuLayouts[layerBase][1], false );
    if ( second ) drawMenuOption( menuLayouts[layerBase][2], true );
  }

  private static void drawMenuOption( int x, boolean left ) {
    int row = !left ? 1 : 0;

    int side, oy;
    int cellId;
    enemies[0].style = 0;

    side = 0;
    oy = 0;

    // id 10 has nothing to draw
    if ( x == 10 ) return;

    // The left option (row 0) uses cell 5 at x 0 with text centred at 21. The right option uses
    // cell 4 at x 128 with text at 107.
    if ( row != 0 ) {
      cellId = 4;
      oy = 107;
    } else {
      cellId = 5;
      oy = 21;
    }

    iconSprites[0].draw( graphics, cellId, 0 + side + row * 128, 160, 0 );

    drawStringById( x, oy, 159, Graphics.HCENTER | Graphics.BOTTOM );
  }

  private static void drawBackground() {
    // Loaded lazily from "/5". If loading throws, the image stays null and the next call tries
    // again.
    if ( backgroundImage == null )
      try {
        SoundManager.open( "/5" );
        backgroundImage = SoundManager.loadImage( 0 );
        SoundManager.close();
      } catch ( Exception exception ) {
      }

    graphics.drawImage( backgroundImage, 0, 0, 0 );

    // Horizontal lines on every second row are skipped in states 14 to 17.
    if ( currentState != 15 && currentState != 14 && currentState != 16 && currentState != 17 ) {
      int k = 0;
      int l = 10724259;
      graphics.setColor( l );
      for ( int y = 0; y < 160; y += 2 ) {
        graphics.drawLine( k, y, k + 128, y );
      }
    }

    if ( currentState == 15 ) {
      drawStringById( 166, 64, 158, Graphics.HCENTER | Graphics.BOTTOM );
      enemies[0].setPalette( 0 );
    }
  }

  private static void drawPanel( int i, int j ) {
    int k = j != 2 && j != 0 ? 0 : 1;

    int l = iconSprites[1].getHeight( 1 );

    if ( k != 0 ) {
      setClipRect( 0, l, 128, i );
      drawBackground();
      setClipRect( 0, 0, 128, 160 );
    }
  }

  private static void drawStatusBar( boolean flag ) {
    if ( !flag ) {
      int h = iconSprites[1].getHeight( 1 ) / 2 + 1;

      String s = SoundManager.getString( colorB );

      if ( currentState == 36 )
        drawText( SoundManager.getString( 102 ), 128 - 10, h, Graphics.RIGHT | Graphics.VCENTER );

      enemies[0].style = 0;
      drawText( s, 10, h, Graphics.LEFT | Graphics.VCENTER );
    }
    if ( currentState != 20 && currentState != 21 &&
        currentState != 19 ) {

      int y = 160 - iconSprites[1].getHeight( 2 ) - 10 + 2;

      // Progress bar width is carry scaled to 128 px, e.g. carry 5 of cost 10 gives 64. Past the
      // last level it is full width, which also avoids indexing beyond the table.
      int l = flagA < difficultyTable.length ? ( carry << 7 ) / difficultyTable[flagA] : 128;

      if ( 36 == currentState ) {
        y -= 12;

        setClipRect( 0, y, 128, 1 );
        drawBackground();
        graphics.setColor( colorIndex );
        fillClipped( 0, y, l, 1 );
        setClipRect( 0, 0, 128, 160 );

        iconSprites[1].draw( graphics, 2, 128 / 2, 149, 0 );

        if ( keyState == 0 ) {
          setClipRect( 0, 160 - 21, 128, 11 );
          drawBackground();
          setClipRect( 0, 0, 128, 160 );
        }
      }

      enemies[0].style = 0;
      renderRoad();
    }
  }

  private static void setCursor( int i, int j ) {
    animSpeed = i;
    animTick = j;
  }

  private static void moveCursor( int i, int j ) {
    animSpeed = i;
    animTick = j;
  }

  private static boolean handleAction( int i ) {
    boolean flag = false;
    if ( i == 0 ) {
      if ( keyStates[6] < 0 || keyStates[13] < 0 ) {
        // Toggles difficulty2 between 0 and 1. 0 silences all sound, and 1 restarts clip 3 after
        // stopping the rest.
        difficulty2 = ( difficulty2 + 1 ) % 2;
        flag = true;
      }

      if ( flag ) {
        if ( difficulty2 == 0 ) SoundManager.stopAll();
        else {
          SoundManager.stopAll();
          SoundManager.playClip( 3, 0 );
        }
      }
    } else if ( i == 1 )
      if ( keyStates[6] < 0 || keyStates[13] < 0 ) {
        altLanguage = !altLanguage;
        flag = true;
      }

    // Any toggle is persisted at once.
    if ( flag ) syncRecords( true );

    return flag;
  }

  /**
   * Must be paired with endOffscreen before flushOffscreen. A second begin without an end would
   * overwrite the saved screen Graphics. The 128x160 buffer is created once and reused.
   */
  private static void beginOffscreen() {
    if ( logo == null ) {
      logo = Image.createImage( 128, 160 );
      bufferGraphics = logo.getGraphics();
    }

    offscreenGraphics = graphics;
    graphics = bufferGraphics;
  }

  private static void endOffscreen() {
    graphics = offscreenGraphics;
    offscreenGraphics = null;
  }

  private static void flushOffscreen() {
    if ( logo != null ) graphics.drawImage( logo, 0, 0, 0 );
  }

  private static void updateTimer() {
    // While menuSelection is -1, menuIndex counts down by frameDelta. After it reaches zero, each
    // call advances menuSelection and rearms menuIndex to 16000.
    if ( menuSelection == -1 ) {
      if ( ( menuIndex -= frameDelta ) <= 0 ) menuSelection = 0;
    } else {
      menuIndex = 16000;
      menuSelection++;
    }
  }

  private static void drawSpriteIcon( int i, int j ) {
    Car.drawTimed( iconSprites[1], 1, i, j, (int) elapsedTotal & 0x1ff, 512 );
  }

  private static void drawSelector( int i, int j, boolean flag, int k, boolean flag1 ) {
    int l = 0;
    if ( flag ) {
      // Frame set 0 to 3 is picked by bit 0 of k and flag1 when flag is set. Otherwise it is 4 or
      // 5 by bit 1 of k.
      if ( ( 1 & k ) == 0 ) l = flag1 ? 0 : 2;
      else l = flag1 ? 1 : 3;
    } else if ( ( k & 2 ) == 0 ) l = 4;
    else l = 5;

    int i1 = iconSprites[0].getFrameCount( l );

    iconSprites[0].drawFrame( graphics, l, (int) ( animTick3 % (long) i1 ), i, j, 0 );
  }

  private static void drawHeader( int i, int j, int k ) {
    int l = iconSprites[1].getHeight( 1 ) + k + iconSprites[0].getHeight( 0 ) / 2;

    int i1 = iconSprites[1].getWidth( 5 ) + 30;
    iconSprites[1].getHeight( 5 );
    int k1 = iconSprites[0].getWidth( 0 );

    if ( i == 132 ) {
      drawStringById( i, 64, l - 2 - 4, Graphics.VCENTER | Graphics.HCENTER );
      drawStringById( 136, 64, l - 2 + 4, Graphics.VCENTER | Graphics.HCENTER );
    } else drawStringById( i, 64, l - 2, Graphics.VCENTER | Graphics.HCENTER );

    int l1 = iconSprites[0].getFrameCount( 0 );

    iconSprites[0].drawFrame( graphics, 1, frameCount % l1, 64 - i1 / 2 - k1 / 2, l, 0 );
    iconSprites[0].drawFrame( graphics, 0, frameCount % l1, 64 + i1 / 2 + k1 / 2, l, 0 );
  }

  private static void fillLayoutBounds( int[] a ) {
    a[0] = 0;
    a[1] = iconSprites[1].getHeight( 1 ) + 47 + 1;
    a[2] = 128;
    a[3] = iconSprites[0].getHeight( 0 ) + 1;
  }

  private static void drawLabel( int i, int j ) {
    int k = iconSprites[1].getHeight( 5 );
    int l = iconSprites[0].getWidth( 0 );

    iconSprites[1].draw( graphics, 5, 26 - l / 2, j - k / 2, 0 );
  }

  private static void renderRoad() {
    enemies[0].style = 1;

    // Values of 10,000,000 or more are shown as 9999999 so at most seven digits are drawn.
    if ( counterB < 10000000 ) drawNumberText( counterB, 65, 0, 2, 148, Graphics.BOTTOM | Graphics.LEFT );
    else drawNumberText( 9999999, 65, 0, 2, 148, Graphics.BOTTOM | Graphics.LEFT );

    enemies[0].style = 0;

    // The returned width of the right-aligned level number positions label 22 just to its left.
    int l = 128 - 2 - drawNumberText( flagA, -1, 0, 128 - 2, 149, Graphics.BOTTOM | Graphics.RIGHT );
    drawStringById( 22, l, 149, Graphics.BOTTOM | Graphics.RIGHT );
  }

  private static void drawStats() {
    accumulateCoefficients( endValues, slotSelection );
    accumulateCoefficients( slotIndices, actorSpawn[choices[0]] );

    drawStringById( 137, 55, 74, Graphics.TOP | Graphics.RIGHT );
    if ( !altLanguage ) drawStringById( 138, 55, 82, Graphics.TOP | Graphics.RIGHT );
    else drawStringById( 139, 55, 82, Graphics.TOP | Graphics.RIGHT );
    drawStringById( 143, 55, 90, Graphics.TOP | Graphics.RIGHT );
    drawStringById( 145, 55, 98, Graphics.TOP | Graphics.RIGHT );

    int l = 0;

    updateSegmentDirection( slotStats[choices[0]][0], 0 );

    l = scaleWithTable( slotStats[choices[0]][0], 0, endValues );

    if ( altLanguage ) drawNumberText( l, 62, 0, 73, 74, Graphics.TOP | Graphics.LEFT );
    else drawNumberText( l * 1000 / 1609, 63, 0, 73, 74, Graphics.TOP | Graphics.LEFT );

    updateSegmentDirection( slotStats[choices[0]][1], 1 );

    drawNumberText( scaleWithTable( slotStats[choices[0]][1], 1, endValues ), 64, 1, 73, 82, Graphics.TOP | Graphics.LEFT );

    updateSegmentDirection( slotStats[choices[0]][2], 2 );

    drawNumberText( scaleWithTable( slotStats[choices[0]][2], 2, endValues ) * 10, 67, 0, 73, 90, Graphics.TOP | Graphics.LEFT );

    updateSegmentDirection( slotStats[choices[0]][3], 3 );

    drawNumberText( scaleWithTable( slotStats[choices[0]][3], 3, endValues ), 72, 0, 73, 98, Graphics.TOP | Graphics.LEFT );

    enemies[0].style = 0;
  }

  //--------------------------------------------------
  //+++	HorizontalList: Item Selection	+++
  //--------------------------------------------------

  private static void drawItemList( int panelIndex ) {
    int i = Math.min( Math.max( frameDelta * 3, 0 ), 4096 );

    // Eases animFrame toward zero by i/4096 of its distance each frame, with i clamped to 0..4096
    // so a long frame never overshoots. The shift floors, so the extra ±1 step below makes sure it
    // actually reaches zero. For example, animFrame 40 and frameDelta 100 give i 300, a step of
    // -3, then 37, then 36.
    animFrame += i * ( 0 - animFrame ) >> 12;

    if ( animFrame < 0 ) ++animFrame;
    else if ( animFrame > 0 ) --animFrame;

    int j = 25 + animFrame;
    int k = cursors[panelIndex];

    // Walks left from the cursor in 40 px steps until an item is fully off screen, wrapping index
    // 0 back to 7, so the list behaves as a ring of 8. Only the cursor item gets palette 0.
    for ( int l = pathY[k]; j + iconSprites[2].getFrameOffset( l, 0 ) > -40; l = pathY[k] ) {
      if ( k == cursors[panelIndex] ) iconSprites[2].setPalette( 0 );
      else iconSprites[2].setPalette( 1 );
      iconSprites[2].draw( graphics, l, j, 11, 0 );

      if ( hasIcon[k] != 0 && 31 != currentState ) drawItemCell( l, j );

      k--;
      j -= 40;
      if ( k < 0 ) k = 7;
    }

    j = 25 + animFrame + 40;
    int i1 = cursors[panelIndex] + 1;
    if ( i1 == 8 ) i1 = 0;
    int j1 = pathY[i1];
    iconSprites[2].setPalette( 1 );

    // Second pass draws the items right of the cursor until they pass the 128 px edge, all with
    // palette 1.
    for ( ; j + iconSprites[2].getFrameOffset( j1, 0 ) < 128; j1 = pathY[i1] ) {
      iconSprites[2].draw( graphics, j1, j, 11, 0 );

      if ( i1 != 8 && hasIcon[i1] != 0 && 31 != currentState ) drawItemCell( j1, j );

      j += 40;
      if ( ++i1 == 8 ) i1 = 0;
    }
  }

  private static void drawItemCell( int i, int j ) {
    int k = j + iconSprites[2].getFrameOffset( i, 0 );

    drawIcon( k, 15 );
  }

  private static void drawIcon( int i, int j ) {
    Car.drawTimed( iconSprites[1], 1, i, j, (int) elapsedTotal & 0x1ff, 512 );
  }

  private static void drawWarnings() {
    updateTimer();

    for ( int i = 0; i < keyMask; ++i ) {
      int y = 14 + i * 25;
      if ( activeFlags[i] < 0 && hasIcon[i] != -1 ) drawSpriteIcon( y + 97, 30 );
    }
  }

  private static void drawTitledBox( int x, int y, int w, int h, int p, int p1 ) {
    int j2, k2;

    int i1 = x + w / 2;
    int j1 = y + 23;

    drawTextOutlined( SoundManager.getString( 25 ), i1, j1, Graphics.HCENTER | Graphics.VCENTER );
    drawNumberText( p, 65, 0, i1, j1, Graphics.HCENTER | Graphics.VCENTER );

    int k1 = x + w / 3;
    k1 += w / 3;

    k2 = y + 63;
    j2 = k2 - 7;

    animTick = j2;

    drawStringById( 120, k1 - w / 3, j2, Graphics.HCENTER | Graphics.VCENTER );
    if ( p1 == 0 ) animSpeed = k1 - w / 3 - Sprite.frameWidth / 2;

    drawStringById( 121, k1, j2, Graphics.HCENTER | Graphics.VCENTER );
    if ( p1 == 1 ) animSpeed = k1 - Sprite.frameWidth / 2;

    drawSelector( animSpeed, animTick, true, 0, false );

  }

  private static void drawCenteredText( int i, int j, int k, int l ) {
    int i1 = i + k / 2;
    int j1 = j + l / 2;
    String s = SoundManager.getString( 26 );
    s = wrapText( s, 0, k );
    drawTextOutlined( s, i1, j1, Graphics.HCENTER | Graphics.VCENTER );
  }

  private static void drawMenuItems() {
    // A parent cursor of 0 shows the colour swatch list. Any other value shows that entry's option
    // list.
    boolean flag = cursors[( layerStride - 1 )] == 0;
    int[] bounds = new int[4];
    iconSprites[0].getBounds( bounds, 2, 0, 0, 0 );
    int ptrHeight = bounds[2] - bounds[0];
    if ( flag ) {
      int j3 = palettes[choices[0]].length;
      animSpeed = 44 + ptrHeight;
      int i3 = animSpeed + 4;
      int j2 = ( fontSize << 1 ) + fontStyle;
      int j = j2 / 2 - ( j3 << 3 ) / 2 + 1;

      int artW = 84 - ( i3 - 42 << 1 );
      int k2 = 4;

      for ( int k = 0; k < j3; ++k ) {
        graphics.setColor( palettes[choices[0]][k] );
        fillClipped( i3, j, artW, 4 );

        graphics.setColor( 0 );
        graphics.drawRect( i3, j, artW, 4 );

        graphics.setColor( 0xffffff );
        graphics.drawRect( i3 - 1, j - 1, artW + 2, k2 + 2 );

        // animTick takes the y of the selected row so drawSelector points at it.
        if ( k == cursors[layerStride] ) animTick = j + k2;

        j += 8;
      }
      drawSelector( animSpeed, animTick, true, 0, false );
    } else {
      int j2 = enemies[0].metrics[2] + enemies[0].metrics[1];
      animSpeed = 44 + ptrHeight;
      int k1 = animSpeed + 20;
      int j = ( fontSize << 1 ) + fontStyle;
      int l = j / 2 - j2 * 3 / 2;
      int i2 = ( animSpeed + k1 ) >> 1;
      int l2 = itemOptions[cursors[( layerStride - 1 )]].length;

      for ( int l1 = 0; l1 < l2; ++l1 ) {
        if ( l1 == cursors[layerStride] ) animTick = l;
        if ( markers[l1] == 1 ) iconSprites[1].draw( graphics, 7, i2, l, 0 );
        if ( hasIcon[l1] == 1 ) {
          int j1 = frameCount % iconSprites[1].getFrameCount( 1 );
          int i1 = iconSprites[1].getWidth( 10 );
          iconSprites[1].drawFrame( graphics, 1, j1, i2 - ( i1 >> 1 ), l, 0 );
        }

        // A price is drawn only when bit l1 of the cellFlags entry is clear.
        if ( ( cellFlags[choices[0]][cursors[( layerStride - 1 )]] >> l1 & 1 ) != 1 )
          drawNumberText( prices[cursors[( layerStride - 1 )]][l1], 65, 0, 125, l, Graphics.RIGHT | Graphics.VCENTER );

        drawStringById( itemOptions[cursors[( layerStride - 1 )]][l1], k1, l, Graphics.LEFT | Graphics.VCENTER );

        l += j2;
      }
      drawSelector( animSpeed, animTick, true, 0, false );
    }
  }

  private static void drawColorBars( int i, int j, int k, int l, int ai[] ) {
    for ( int i1 = 0; i1 < 7; ++i1 ) {
      graphics.setColor( ai[i1] );
      graphics.drawLine( i, j, i + k, j );
      ++j;
    }
  }

  /**
   * Spends menuLimit on levels. difficultyTable[flagA] is the cost of the current level and carry
   * is what has already been paid toward it. For example, with cost 10, carry 3 and menuLimit 20,
   * 7 is spent, flagA advances and 13 is left for the next level. Stops at the last table entry or
   * when menuLimit is empty.
   */
  private static void advanceLevel() {
    if ( flagA <= difficultyTable.length )
      while ( flagA < difficultyTable.length && menuLimit > 0 ) {
        int i = (int) difficultyTable[flagA] - carry;
        if ( menuLimit >= i ) {
          menuLimit -= i;
          ++flagA;
          carry = 0;
        } else {
          carry += menuLimit;
          menuLimit = 0;
        }
      }
  }

  static void startTimer() {
    // endTime 0 marks a running timer. stopTimer freezes the value only on its first call.
    endTime = 0L;
    startTime = System.currentTimeMillis();
  }

  static int getElapsedTime() {
    if ( endTime != 0L ) return (int) ( endTime - startTime );
    else return (int) ( System.currentTimeMillis() - startTime );
  }

  private static void stopTimer() {
    if ( endTime == 0L ) endTime = System.currentTimeMillis();
  }

  private static void drawGradient( int i, int j, int k, int l, int i1,
                                    int j1, int k1, int l1 ) {
    // Band height is the integer share of the span, so leftover rows stay undrawn. l1 of 0 throws
    // ArithmeticException.
    int i2 = ( l - j ) / l1;
    for ( int k2 = 0; k2 < l1; ++k2 ) {
      graphics.setColor( k2 % 2 == 0 ? i1 : j1 );
      drawLine( i, j + k2 * i2, k, j + k2 * i2, k, j + k2 * i2 + i2 );
      drawLine( i, j + k2 * i2, k, j + k2 * i2 + i2, i,
          j + k2 * i2 + i2 );
    }
  }

  private static void drawHeaderBar( int i, int j, boolean flag ) {
    i--;

    if ( j == 0 || flag ) {
      drawBackground();

      if ( currentState == 39 ) {
        enemies[0].style = 0;
        drawTextOutlined( wrapText( levelName, 0, 128 - 20 ), 64, 70, Graphics.VCENTER | Graphics.HCENTER );
      }
      graphics.setColor( 0 );
      graphics.drawRect( 39 - 1, i - 1, 51, 3 );
      graphics.setColor( 0x484848 );
      fillClipped( 39, i, 50, 2 );
      enemies[0].style = 0;
      drawText( menuText, 64, i - 1 - 2, Graphics.BOTTOM | Graphics.HCENTER );
    }
    if ( j > 0 ) {
      graphics.setColor( 0xff0000 );
      // j runs up to 26 and fills up to 50 px, e.g. j 13 gives 25 px.
      fillClipped( 39, i, 100 * j / 26 / 2, 2 );
    }
  }
}
