import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
 private static byte[][] tileTypes;
 private static byte[][] cellTypes;
 private static byte[][] unitIds;
 private static byte[][] mapFlags;
 private static short[] tileOffsets;
 private static byte mode = 0;
 private static byte phase = 1;
 private static short frameDelay = 45;
 private static byte screenState = 0;
 private static byte cursorCol = 0;
 private static byte cursorRow = 0;
 private static byte gameMode = 1;
 private static byte chosenDifficulty = 0;
 private Image iconImage;
 private Image backgroundImage;

  // Draws the bar at the bottom of the screen with the info on the cell under the cursor.
  private void drawStatusBar(Graphics graphics) {
         graphics.setClip(0, 0, 240, 320);
    graphics.setClip(0, 0, 240, 320);
    graphics.setColor(0);
    graphics.fillRect(0, 299, 240, 303);

    // Seven 32-pixel background tiles at x 16 to 208, each clipped to its own cell.
    for(int i4 = 16; i4 < 224; i4+=32) {
        graphics.setClip(i4, 300, 32, 32);
          // Picks tile 8 or 39 for the bar background from gameMode, mode and difficulty.
          if ((gameMode <= 1 && mode >= 11) || (gameMode > 1 && chosenDifficulty == 2))
              graphics.drawImage(backgroundImage, i4 - pixelsToNextTile(8), 300 - snapToTile(8), 20);
          else 
              graphics.drawImage(backgroundImage, i4 - pixelsToNextTile(39), 300 - snapToTile(39), 20);
       
    }
    // Difficulty values outside 0 to 2 leave the end cap in the black set above.
    switch (chosenDifficulty) {
      case 0: graphics.setColor(0xF4AC52); break;
      case 1: graphics.setColor(0x766936); break;
      case 2: graphics.setColor(0xDBDBDA); break;
    }  
         graphics.setClip(0, 0, 240, 320);
    graphics.fillRect(0, 300, 16, 20);
    // In states 64 to 66 the left cap shows two outlined squares instead of the icon slice.
    if (super.gameState == 66 || super.gameState == 64 || super.gameState == 65) {
          graphics.setClip(0, 300, 16, 32);
      graphics.setColor(0x910B10);
      graphics.drawRect(2, 302, 8, 8);
      graphics.setColor(0x0);
      graphics.drawRect(5, 308, 8, 8);
    } else {
         graphics.setClip(0, 300, 16, 32);
       // Drawing the strip at x -61 under a clip of x 0 to 15 shows strip columns 61 to 76.
       graphics.drawImage(iconImage, -61, 300, 20);
    }
         graphics.setClip(0, 0, 240, 320);
         graphics.setColor(0x0);
         graphics.fillRect(16, 300, 1, 20);
    switch (chosenDifficulty) {
      case 0: graphics.setColor(0xF4AC52); break;
      case 1: graphics.setColor(0x766936); break;
      case 2: graphics.setColor(0xDBDBDA); break;
    } 
        graphics.setClip(0, 0, 240, 320);
    graphics.fillRect(224, 300, 16, 20);
        graphics.setColor(0x0);
         graphics.setClip(0, 0, 240, 320);
         graphics.fillRect(224, 300, 1, 20);
    graphics.setClip(228, 300, 10, 32);
    // Drawn at x 151 under a clip of x 228 to 237, this shows strip columns 77 to 86.
    graphics.drawImage(iconImage, 151, 300, 20);
        graphics.setFont(this.font);
         graphics.setColor(0xFFFFFF);
         // Difficulty 2 has a light bar colour, so text goes black with a white shadow; otherwise
         // white with a black shadow.
         if (chosenDifficulty == 2) {
      graphics.setColor(0x0);
      this.textShadowColor = 0xFFFFFF;
         }
         else {
         graphics.setColor(0xFFFFFF);
      this.textShadowColor = 0x0;
         }
    // Anchor 17 is HCENTER|TOP, so the text is centred on x 120; anchor 20 used below is TOP|LEFT.
    if (super.gameState == 7 || super.gameState == 41) {
        graphics.setClip(0, 0, 240, 320);
        this.drawText(texts[20], 120, 300 + 2, 240, 320, 0, false, 17);
    } else {
        if (super.gameState == 2 || super.gameState == 64) {
          // The 127 test comes first, so hasPiece and getUnit are never called with that id; cells
          // with mapFlags 1 go to the else branch below instead.
          if (unitIds[cursorCol][cursorRow] != 127 && hasPiece(unitIds[cursorCol][cursorRow]) && mapFlags[cursorCol][cursorRow] != 1) {
          // Cell types 0x10 and 0x11 skip the three-stat readout; 0x11 gets health plus texts[16]
          // below, and 0x10 draws nothing here.
          if (cellTypes[cursorCol][cursorRow] != 0x11 && cellTypes[cursorCol][cursorRow] != 0x10) {
             drawSelection(graphics, cellTypes[cursorCol][cursorRow], getUnit(unitIds[cursorCol][cursorRow]).owner);

             graphics.setColor(16777215);
             if (chosenDifficulty == 2) {
               graphics.setColor(0);
               this.textShadowColor = 16777215;
             }
             else {
               graphics.setColor(16777215);
               this.textShadowColor = 0;
             }
           // three icons, each followed by its value
           int i4 = (240 - iconImage.getHeight() * 6) / 2;
           graphics.setClip(i4, 300, iconImage.getHeight(), iconImage.getHeight());
           graphics.drawImage(iconImage, i4, 300, 20);
           graphics.setClip(0, 0, 240, 320);
           // Negative health is shown as 0.
           drawText(Integer.toString(getUnit( unitIds[cursorCol][cursorRow]).health < 0 ? 0 : getUnit( unitIds[cursorCol][cursorRow]).health),i4 +iconImage.getHeight(), 302, 240, 320, 0, true, 20);
           i4 += iconImage.getHeight() * 2;
           graphics.setClip(i4, 300, iconImage.getHeight(), iconImage.getHeight());
           // Shifting the strip left by one icon height shows its second frame in the clip; the
           // next block shifts by two for the third.
           graphics.drawImage(iconImage, i4 - iconImage.getHeight(), 300, 20);
           graphics.setClip(0, 0, 240, 320);
           drawText(Integer.toString(getUnit( unitIds[cursorCol][cursorRow]).attack),i4 +iconImage.getHeight(), 302, 240, 320, 0, true, 20);
           i4 += iconImage.getHeight() * 2;
           graphics.setClip(i4, 300, iconImage.getHeight(), iconImage.getHeight());
           graphics.drawImage(iconImage, i4 - iconImage.getHeight()*2, 300, 20);
           graphics.setClip(0, 0, 240, 320);
           drawText(Integer.toString(getUnit( unitIds[cursorCol][cursorRow]).defense), i4+iconImage.getHeight(), 302, 240, 320, 0, true, 20);
          } else {
           if (cellTypes[cursorCol][cursorRow] == 0x11 && mapFlags[cursorCol][cursorRow] != 1) {
             drawSelection(graphics, cellTypes[cursorCol][cursorRow], getUnit(unitIds[cursorCol][cursorRow]).owner);

             graphics.setColor(16777215);
             if (chosenDifficulty == 2) {
               graphics.setColor(0);
               this.textShadowColor = 16777215;
             }
             else {
               graphics.setColor(16777215);
               this.textShadowColor = 0;
             }
           int i4 = (240 - iconImage.getHeight() * 6) / 2;
           graphics.setClip(i4, 300, iconImage.getHeight(), iconImage.getHeight());
           graphics.drawImage(iconImage, i4, 300, 20);
           graphics.setClip(0, 0, 240, 320);
           drawText(Integer.toString(getUnit( unitIds[cursorCol][cursorRow]).health),i4 +iconImage.getHeight(), 302, 240, 320, 0, true, 20);
           // Only one icon step here, so texts[16] follows the health value with a 2-pixel gap.
           i4 += iconImage.getHeight();
           graphics.setClip(0, 0, 240, 320);
           drawText(texts[16],i4+iconImage.getHeight()+2, 302, 240, 320, 0, true, 20);
          }
          } 
        } else {
          if (mapFlags[cursorCol][cursorRow] != 1) drawTileLabel(graphics);
          else {
            graphics.setClip(0, 0, 240, 320);
            this.drawText(texts[150], 120, 302, 240, 320, 0, true, 17);
          }
        }
       }
       // Runs only outside states 7 and 41.
       this.textShadowColor = 0;
   }

  }

  // Shows the name of the terrain under the cursor.
  private void drawTileLabel(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
    // Tile types matching none of these ranges draw no label.
    if (inRange((int)tileTypes[cursorCol][cursorRow], 61, 63)) this.drawText(texts[2], 120, 302, 240, 320, 0, true, 17);
    else if (inRange((int)tileTypes[cursorCol][cursorRow], 56, 59)) this.drawText(texts[3], 120, 302, 240, 320, 0, true, 17);
    else if (inRange((int)tileTypes[cursorCol][cursorRow], 60, 60)) {
          // The text for this tile type depends on chosenDifficulty; a value outside 0 to 2 draws
          // nothing.
          switch (chosenDifficulty) {
            case 0: this.drawText(texts[15], 120, 302, 240, 320, 0, true, 17); break;
            case 1: this.drawText(texts[138], 120, 302, 240, 320, 0, true, 17); break;
            case 2: this.drawText(texts[17], 120, 302, 240, 320, 0, true, 17); break;
          }
    }
    else if (inRange((int)tileTypes[cursorCol][cursorRow], 48, 49)) this.drawText(texts[4], 120, 302, 240, 320, 0, true, 17);
    else if (inRange((int)tileTypes[cursorCol][cursorRow], 42, 47)) this.drawText(texts[5], 120, 302, 240, 320, 0, true, 17);
    else if (inRange((int)tileTypes[cursorCol][cursorRow], 53, 53)) this.drawText(texts[6], 120, 302, 240, 320, 0, true, 17);
    else if (inRange((int)tileTypes[cursorCol][cursorRow], 50, 51)) this.drawText(texts[7], 120, 302, 240, 320, 0, true, 17);
    else if (inRange((int)tileTypes[cursorCol][cursorRow], 13, 23)) this.drawText(texts[8], 120, 302, 240, 320, 0, true, 17);
    else if (inRange((int)tileTypes[cursorCol][cursorRow], 0, 0)) this.drawText(texts[11], 120, 302, 240, 320, 0, true, 17);
    else if (inRange((int)tileTypes[cursorCol][cursorRow], 1, 1)) this.drawText(texts[46], 120, 302, 240, 320, 0, true, 17);
    else if (inRange((int)tileTypes[cursorCol][cursorRow], 2, 3))
          switch (chosenDifficulty) {
            case 0: this.drawText(texts[11], 120, 302, 240, 320, 0, true, 17); break;
            case 1: this.drawText(texts[61], 120, 302, 240, 320, 0, true, 17); break;
            case 2: this.drawText(texts[18], 120, 302, 240, 320, 0, true, 17); break;
          }
    else if (inRange((int)tileTypes[cursorCol][cursorRow], 6, 6))
          switch (chosenDifficulty) {
            case 0: this.drawText(texts[11], 120, 302, 240, 320, 0, true, 17); break;
            case 1: this.drawText(texts[140], 120, 302, 240, 320, 0, true, 17); break;
            case 2: this.drawText(texts[140], 120, 302, 240, 320, 0, true, 17); break;
          }
    else if (inRange((int)tileTypes[cursorCol][cursorRow], 11, 11))
          switch (chosenDifficulty) {
            case 0: this.drawText(texts[11], 120, 302, 240, 320, 0, true, 17); break;
            case 1: this.drawText(texts[139], 120, 302, 240, 320, 0, true, 17); break;
            case 2: this.drawText(texts[172], 120, 302, 240, 320, 0, true, 17); break;
          }
    else if (inRange((int)tileTypes[cursorCol][cursorRow], 4, 5)) this.drawText(texts[11], 120, 302, 240, 320, 0, true, 17);
    else if (inRange((int)tileTypes[cursorCol][cursorRow], 7, 10)) this.drawText(texts[11], 120, 302, 240, 320, 0, true, 17);
    else if (inRange((int)tileTypes[cursorCol][cursorRow], 12, 12)) this.drawText(texts[11], 120, 302, 240, 320, 0, true, 17);
    else if (inRange((int)tileTypes[cursorCol][cursorRow], 40, 41)) this.drawText(texts[9], 120, 302, 240, 320, 0, true, 17);
    else if (inRange((int)tileTypes[cursorCol][cursorRow], 24, 39)) this.drawText(texts[10], 120, 302, 240, 320, 0, true, 17);
    else if (inRange((int)tileTypes[cursorCol][cursorRow], 52, 52)) this.drawText(texts[12], 120, 302, 240, 320, 0, true, 17);
    else if (inRange((int)tileTypes[cursorCol][cursorRow], 54, 54))
          switch (chosenDifficulty) {
            case 0: this.drawText(texts[14], 120, 302, 240, 320, 0, true, 17); break;
            case 1: this.drawText(texts[103], 120, 302, 240, 320, 0, true, 17); break;
            case 2: this.drawText(texts[30], 120, 302, 240, 320, 0, true, 17); break;
          }
    else if (inRange((int)tileTypes[cursorCol][cursorRow], 55, 55))
          switch (chosenDifficulty) {
            case 0: this.drawText(texts[13], 120, 302, 240, 320, 0, true, 17); break;
            case 1: this.drawText(texts[137], 120, 302, 240, 320, 0, true, 17); break;
            case 2: this.drawText(texts[30], 120, 302, 240, 320, 0, true, 17); break;
          }
  }


}
