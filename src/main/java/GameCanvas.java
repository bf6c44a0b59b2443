/*
 * Runs a small turn-based strategy game on a fixed 176 by 208 full-screen canvas. A worker thread
 * in run() takes the key action that keyPressed stored in m_byMenuAction and applies it through
 * UserInput. It then advances a two-level state machine, m_nGameState for whole screens and
 * m_nFuncState for the sub-screens of map state 20, repaints, and sleeps out a per-state frame
 * time; paint() and drawMap() only draw what those fields currently hold. Between battles the
 * player builds, researches and hires on a town view and explores a 6 by 6 map; battles run on a 5
 * by 5 grid in Battle_MainLoop. Progress is kept as one 200-byte RecordStore record.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * All state lives in instance fields shared, with no synchronisation, by the loop thread, the key
 * and visibility callbacks and paint. paint and drawMap also use m_nLoopX, m_nLoopY, m_aftInt,
 * m_aftInt2 and m_strText as scratch. The loop calls serviceRepaints, so a repaint it requests
 * finishes before the loop continues.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
   /**
    * Pending input action, written by keyPressed and read once per frame by UserInput: 0 none, 1
    * up, 2 down, 3 left, 4 right, 5 select, 6 and 7 for the raw key codes -6 and -7. Most handlers
    * reset it to 0 after acting. Where a handler leaves it set, the same action is applied again
    * every frame until keyReleased clears it, which is how held keys repeat.
    */
   private byte m_byMenuAction;
   /**
    * Offsets added to drawing coordinates. No method assigns either one after this initialisation,
    * so every position below is in effect absolute on the 176 by 208 screen.
    */
   private int m_nScreenHeightTranslate = 0;
   private int m_nScreenWidthTranslate = 0;
   private static final Font SMALL_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   /**
    * Font for all text. LabPos measures wrap widths with it, and its height, cached in
    * m_aSelectFontHeight, sets the line pitch of every list and text box.
    */
   private Font m_aSelectFont;
   private int m_aSelectFontHeight;
   /**
    * Holds three splash images in turn: logo1 from the constructor, logo2 on the first pass of
    * state 0, and the title image on the first pass of state 1 or when a battle ends the game.
    */
   private Image m_imgLogo;
   private Image m_imgMainBG;
   private Image m_imgBorder0;
   private Image m_imgBorder1;
   private Image m_imgBorder2;
   private Image m_imgBorder3;
   /**
    * Town-view building pictures. Index 0 is drawn once m_anBuildLevel[2] reaches 1, and indexes 1
    * to 5 once the matching m_anVillageLevel entry reaches 1.
    */
   private Image[] m_imgBuild = new Image[6];
   private Image m_imgBullet_A;
   private Image m_imgBullet_B;
   /**
    * Strip of 14-pixel-wide cursor frames. Drawing code clips to 14 by 14 and shifts the image
    * left by 0, 14 or 28 pixels to show the first, second or third frame.
    */
   private Image m_imgCursor;
   private Image m_imgLable;
   private Image m_imgMap;
   private Image m_imgCursorMap;
   /**
    * Strip of 6 by 7 digit glyphs, glyph n at x offset 6 * n, read by DisSmallNumber. The town
    * view also shows glyph 10 on its own.
    */
   private Image m_imgNumber;
   /**
    * Unit sprite strip: each unit value v (0 to 9, as stored in m_aBattle) owns a 105-pixel block
    * at offset 105 * v, holding three 35-pixel frames that are shown while standing, walking and
    * attacking.
    */
   private Image m_imgPeople;
   private Image m_imgTime;
   private Image m_imgMenuBG;
   private Image m_imgBattleMap;
   /**
    * Explosion strip of 30 by 30 frames shown on the target cell while state 30 counts up.
    */
   private Image m_imgExplo;
   /**
    * Battle-end banner strip of 131 by 31 frames: state 40 shows the second frame, and state 41
    * the first or third.
    */
   private Image m_imgMsg;
   /**
    * MIDI player. It is null between hideNotify and the next showNotify, and stays null if
    * creation fails; SetMusic catches the exception that calling it then raises.
    */
   private Player m_Mid;
   /**
    * Music switch. From state 2 on, run applies it to the player every frame; the music entry of
    * either menu flips it, and the boot sequence sets it true in state 0.
    */
   private boolean m_bMidiOn;
   /**
    * True from construction until showNotify, and again after hideNotify or ExitGame. While set,
    * paint draws nothing and run returns on its next pass.
    */
   private boolean m_bPauseGame;
   // m_bKeyRead: UserInput has run since the last key press; m_bKeyUp: a release waits for it.
   private boolean m_bKeyRead, m_bKeyUp;
   /**
    * Top-level screen: -1 and 0 boot, 1 title, 2 main menu, 3 and 4 scrolled text pages, 5
    * NANDU_STR choice, 6 intro scroll, 10 in-game menu, 20 the map with its sub-states, 21 and 22
    * end-of-day prompt and report, 23 to 25 message boxes.
    */
   private int m_nGameState = -1;
   /**
    * Serves two roles. During boot it is a progress marker (-2, -1, 0, 1) so that each boot state
    * does its one-time work on its first pass only. Afterwards it holds the state that a message
    * box, text page or submenu returns to.
    */
   private int m_nPreGameState = -2;
   /**
    * Sub-state inside state 20: 0 town view, 1 MAP_STR menu, 2 building list, 3 TECH_STRING list,
    * 4 and 9 map cursor, 5 and 6 upgrade pages, 7 BIANDUI_STRING list, 8 hire count, 20 battle
    * setup, 21 and 23 battle cursor, 22 and 25 walks, 24 and 26 attacks, 30 hit resolution, 40 and
    * 41 battle end.
    */
   private int m_nFuncState = 0;
   /**
    * Sub-state restored when a message box in states 23 to 25 closes. In battle, state 30 reads it
    * to know whether it resolves an own attack (24) or an enemy attack (26).
    */
   private int m_nReturnState;
   /**
    * True while a game is in progress. The text pages use it to choose between returning to the
    * in-game menu (10) and the main menu (2), and state 1 clears it.
    */
   private boolean m_bLoadViewMap;
   /**
    * Once-per-day flags, both cleared by UpdateDay(1). A successful building or TECH_STRING
    * upgrade sets m_nEvent_UpLvl, which blocks both upgrade lists; exploring a new cell or hiring
    * sets m_nEvent_Action, which blocks the MAP_STR menu.
    */
   private int m_nEvent_UpLvl;
   private int m_nEvent_Action;
   private long m_nCurStartTime;
   private long m_nDeltaTime;
   /**
    * Target length of the current frame in milliseconds. Each state sets it, and run sleeps away
    * whatever part of it the frame's work did not use.
    */
   private int m_nFrameTime;
   private Random m_rRand;
   private Vector m_vLabText;
   /**
    * Scroll position: a line index on text page 3, and a pixel offset for the intro scroll in
    * state 6.
    */
   private int m_nBottomDynamic;
   /**
    * Cursor row and row count shared by every list screen. Each place that switches to another
    * list sets the size again, because up and down wrap using it.
    */
   private int m_aMenuPos;
   private int m_aMenuSize;
   /**
    * Frames left before a message box closes by itself; at 100 ms per frame, 3000 ms becomes 30.
    * The value -1 means the box waits for a key.
    */
   private int m_nMsgCountdown;
   /**
    * Town-view cursor, clamped to 0 to 2. Battle_MainLoop case 0 chooses m_strTitle from it, and
    * MapInput chooses which list a select opens.
    */
   private int m_nFuncState_aMenuPos;
   private String m_strTitle;
   /**
    * Index 0 to 2 into NANDU_STR. RestartMap reads it only to pick the starting gold.
    */
   private int m_nDifficulty;
   private int m_nGold;
   private int m_nIncome;
   /**
    * m_nMonth counts 1 to 28 and then restarts, advancing m_nYear, which wraps from 11 back to 1.
    * Enemy strength in explore encounters and battles is chosen from m_nYear.
    */
   private int m_nYear;
   private int m_nMonth;
   /**
    * Level per building (rows of BUILD_MODULE_STRING, buildings 0 and 1 from 1 to 3, building 2
    * from 0 to 2), per village (0 to 2) and per TECH_STRING entry (0 or 1).
    */
   private int[] m_anBuildLevel;
   private int[] m_anTechLevel;
   private int[] m_anVillageLevel;
   /**
    * Map cell codes: 0 unexplored, -1 hidden enemy base, 1 explored, 2 base found, 20 base
    * attacked. RestartMap and SaveGame depend on these values.
    */
   private int[][] m_anMapShow;
   /**
    * Recruits waiting to be hired per unit type. Every seventh day adds to them, and confirming a
    * hire takes from them.
    */
   private int[] m_anUnitAdd;
   /**
    * Troop count per unit type 0 to 4, own and enemy. On the battle grid, own type t is stored as
    * t and enemy type t as t + 5.
    */
   private int[] m_anArmySize;
   private int[] m_anEnemySize;
   /**
    * Per-battle attack and hit points per unit type, taken from UNIT_ATTACK and UNIT_HP in battle
    * setup.
    */
   private int[] m_anArmyAtk;
   private int[] m_anEnemyAtk;
   private int[] m_anArmyHpMax;
   private int[] m_anEnemyHpMax;
   /**
    * True when the battle comes from an explore encounter, so battle setup keeps the enemy counts
    * that the encounter rolled instead of rolling new ones.
    */
   private boolean m_bExplo;
   /**
    * Battle grid indexed [x][y], x being the column, 5 by 5. -1 is empty, 0 to 4 own unit types, 5
    * to 9 enemy types. Each value appears at most once, so code finds a unit by scanning for its
    * value.
    */
   private int[][] m_aBattle;
   /**
    * Unit types whose turn it is; SelectArmy moves each on to the next type that still has troops.
    */
   private int m_nArmyType;
   private int m_nEnemyType;
   /**
    * m_anArmySize_B and m_anEnemySize_B hold the counts at battle start. The status arrays add up
    * the damage each type has taken, and the current count is derived from both.
    */
   private int[] m_anArmySize_B;
   private int[] m_anEnemySize_B;
   private int[] m_anArmyStatus;
   private int[] m_anEnemyStatus;
   /**
    * Cell of the enemy unit whose turn it is.
    */
   private int m_nEnemyXPos;
   private int m_nEnemyYPos;
   /**
    * Target cell of the current enemy: where it walks in state 25, or what it hits in states 26
    * and 30.
    */
   private int m_nToX;
   private int m_nToY;
   /**
    * Scratch coordinates for text boxes and sprite positions in paint and drawMap. SaveGame also
    * stores them.
    */
   private int m_aftInt;
   private int m_aftInt2;
   /**
    * Loop counters shared by almost every method, including LabPos and SelectArmy. No caller may
    * rely on their values across a call to another method of this class.
    */
   private int m_nLoopX;
   private int m_nLoopY;
   /**
    * Animation step counter in battle states. It is also reused as scratch: the hire count in
    * sub-state 8, the random event index when exploring, and the beaten-base count in state 41.
    */
   private int m_nFrameCount;
   /**
    * Bullet step counter in battle. In states 2 and 10 run sets it to 2 or 10 to tell paint which
    * menu list to draw.
    */
   private int m_anAniFrameCount;
   /**
    * Map cursor (0 to 5) in sub-states 4 and 9, and cell of the selected own unit (0 to 4) in
    * battle.
    */
   private int m_anSelectXPos;
   private int m_anSelectYPos;
   /**
    * Battle cursor cell, 0 to 4 on each axis, moved by MapInput in sub-states 21 and 23.
    */
   private int m_nTmpX;
   private int m_nTmpY;
   /**
    * Text for TimingAction message boxes, and the name that the upgrade page matches against in
    * drawMap case 6.
    */
   private String m_strText;
   /**
    * Main menu rows, in the order that UserInput's position switch handles. Row 2 is drawn with
    * LABEL_STRING[4] or [5] appended, depending on m_bMidiOn.
    */
   private static final String[] MENU_STR_MAIN = {"\u5f00\u59cb\u6e38\u620f", "\u8f7d\u5165\u8fdb\u5ea6", "\u97f3\u6548:",
         "\u6e38\u620f\u5e2e\u52a9", "\u5ba2\u670d\u4fe1\u606f", "\u9000\u51fa\u6e38\u620f"};
   /**
    * In-game menu rows. Row 3 gets the same music suffix as row 2 of the main menu.
    */
   private static final String[] MENU_STR_OPT = {"\u8fd4\u56de\u6e38\u620f", "\u4fdd\u5b58\u8fdb\u5ea6",
         "\u8f7d\u5165\u8fdb\u5ea6", "\u97f3\u6548:", "\u6e38\u620f\u5e2e\u52a9", "\u5ba2\u670d\u4fe1\u606f",
         "\u7ed3\u675f\u6e38\u620f"};
   private static final String[] NANDU_STR = {"\u5bb9\u6613", "\u4e2d\u7b49", "\u56f0\u96be"};
   /**
    * Indexes used by the code: 0 to 3 page titles, 4 and 5 music suffixes, 6 title prompt, 7
    * upgrade page suffix, 8 and 9 cost and prerequisite labels, 10 the text for no prerequisite,
    * 11 town title, 12 to 16 hire page labels, 14 also the suffix for maxed rows.
    */
   private static final String[] LABEL_STRING = {"\u83dc    \u5355", "\u6e38\u620f\u5e2e\u52a9", "\u5ba2\u670d\u4fe1\u606f",
         "\u6e38\u620f\u96be\u6613\u7a0b\u5ea6", "\u5f00\u542f", "\u5173\u95ed",
         "\u6309\u4efb\u610f\u952e\u7ee7\u7eed", "\u5347\u7ea7\u6761\u4ef6", "\u91d1\u94b1\uff1a ",
         "\u5176\u4ed6\uff1a ", "\u65e0", "\u5b66\u9662", "\u5f85\u62db:", "\u62db\u52df:  ", "(\u5df2\u5b8c\u6210)",
         "(\u65b9\u5411\u5de6\u53f3\u952e\u589e\u51cf\u4eba\u6570)",
         "\u62db\u52df\u58eb\u5175\u9700\u8981\u8db3\u591f\u91d1\u94b1"};
   private static final String[] MAP_STR = {"\u5730\u56fe\u63a2\u7d22", "\u653b\u6253\u654c\u4eba",
         "\u62db\u52df\u58eb\u5175"};
   private static final String[] TECH_STRING = {"\u6728\u573a", "\u7cbe\u7075", "\u5e7b\u6c60", "\u6811\u7cbe", "\u9f99\u7a74"};
   private static final String[] BIANDUI_STRING = {"\u4eba\u9a6c", "\u5f13\u5175", "\u98de\u9a6c", "\u72ec\u89d2\u517d",
         "\u91d1\u9f99"};
   /**
    * Row i names building i and column j its level j; row 2 column 2 is empty. drawMap case 6
    * picks costs by comparing m_strText with these names, so every name must stay distinct.
    */
   private static final String[][] BUILD_MODULE_STRING = {{"\u5185\u653f\u5385", "\u8bae\u4f1a", "\u56fd\u4f1a"},
         {"\u6751\u5be8", "\u5927\u672c\u8425", "\u5821\u5792"}, {"\u9152\u5427", "\u5144\u5f1f\u4f1a", ""}};
   /**
    * Row i names village i and column j its level; the level is clamped to column 1, so level 2
    * reuses the column 1 name.
    */
   private static final String[][] CUN_MODULE_STRING = {{"\u6751\u820d", "\u9ad8\u7ea7\u6751\u820d"},
         {"\u6728\u5c4b", "\u9ad8\u7ea7\u6728\u5c4b"}, {"\u9b54\u6cc9", "\u9ad8\u7ea7\u9b54\u6cc9"},
         {"\u5723\u5730", "\u6797\u95f4\u5723\u5730"}, {"\u9f99\u5d16", "\u9ad8\u7ea7\u9f99\u5d16"}};
   /**
    * Gold for upgrading building i from its current level L, read at [i][L]. Example: building 0
    * at level 2 costs 10000 to reach level 3.
    */
   private static final int[][] BUILD_UPGRADE_NEED = {{0, 2000, 10000}, {0, 3000, 10000}, {500, 3000, 0}};
   /**
    * Gold for raising village i from level L to L + 1, read at [i][L]. Example: village 2 at level
    * 1 costs 3000.
    */
   private static final int[][] CRE_UPGRADE_NEED = {{500, 1000}, {1000, 2000}, {1500, 3000}, {3000, 6000}, {8000, 20000}};
   private static final int[] TECH_UPGRADE_NEED = {500, 1000, 2000, 5000, 10000};
   /**
    * Price of one unit of type t, read at [t][villageLevel - 1], so a type can only be hired once
    * its village is at least level 1.
    */
   private static final int[][] UNIT_PRICE = {{10, 12}, {20, 22}, {100, 110}, {200, 220}, {700, 800}};
   /**
    * Indexes 0 to 5 are gold events whose amounts MapInput applies (+2000, +1000, +1500, -1000,
    * -2000, +4000). Indexes 6 to 8 are the outcomes of meeting an army: nothing happens, the army
    * joins, or a battle starts.
    */
   private static final String[] EVENT_STRING = {"\u62a5\u544a\uff0c\u53d1\u73b0\u4e00\u5904\u91d1\u77ff\uff0c\u5f00\u91c7\u91d1\u77ff\u589e\u52a0\u4e862000G\u3002",
         "\u62a5\u544a\uff0c\u53d1\u73b0\u4e00\u4e2a\u6751\u5e84\uff0c\u5f81\u96c6\u8d4b\u7a0e\u83b7\u5f971000G\u3002",
         "\u62a5\u544a\uff0c\u53d1\u73b0\u4e00\u4e2a\u5b9d\u7bb1\u3002\u6253\u5f00\u540e\u5f97\u52301500G",
         "\u62a5\u544a\uff0c\u53d1\u73b0\u4e00\u5904\u5893\u5730\uff0c\u9047\u5230\u4e86\u4ea1\u7075\uff0c\u635f\u59311000G\u3002",
         "\u62a5\u544a\uff0c\u53d1\u73b0\u4e00\u5904\u5893\u5730\uff0c\u8fdb\u5165\u6218\u6597\uff0c\u635f\u59312000G",
         "\u62a5\u544a\uff0c\u53d1\u73b0\u4e00\u5904\u91d1\u8109\uff0c\u5f00\u91c7\u91d1\u8109\u83b7\u5f974000G",
         "\u62a5\u544a\uff0c\u53d1\u73b0\u4e00\u652f\u519b\u961f\uff0c\u4ed6\u4eec\u60e7\u6015\u6211\u519b\u5b9e\u529b\u9003\u8dd1\u4e86\u3002",
         "\u62a5\u544a\uff0c\u53d1\u73b0\u519b\u961f\uff0c\u4ed6\u4eec\u4ef0\u6155\u6211\u519b\u5b9e\u529b\uff0c\u52a0\u5165\u6211\u519b\u3002",
         "\u62a5\u544a\uff0c\u53d1\u73b0\u4e00\u652f\u519b\u961f\uff0c\u4ed6\u4eec\u5411\u6211\u4eec\u53d1\u8d77\u6765\u6311\u6218\u3002"};
   /**
    * Column 0 is the own value at village level below 2, and column 1 the own value at village
    * level 2. Enemies always use column 1.
    */
   private static final int[][] UNIT_ATTACK = {{3, 4}, {5, 6}, {10, 13}, {20, 25}, {50, 60}};
   private static final int[][] UNIT_HP = {{10, 12}, {20, 25}, {60, 80}, {110, 150}, {500, 600}};

   /**
    * Pauses the loop until showNotify and marks HeroMIDlet.ready, so showNotify starts the loop
    * thread. Only the first splash image is loaded here; the rest of the media loads in boot state
    * -1.
    */
   GameCanvas(HeroMIDlet midlet) {
      m_bPauseGame = true;
      HeroMIDlet.ready = true;
      m_aSelectFont = SMALL_FONT;
      m_aSelectFontHeight = m_aSelectFont.getHeight();
      m_bLoadViewMap = false;
      InitMedia();
      m_imgLogo = LoadImage("logo1.png");
      HeroMIDlet.display.setCurrent(this);
   }

   /**
    * Draws the screen for m_nGameState. The map state and its overlays delegate to drawMap.
    * Nothing here changes game state, though scratch fields and m_aMenuSize are written.
    */
   public final void paint(Graphics graphics) {
      System.out.println("State ============" + m_nGameState);
      // Nothing is drawn while paused, so hidden or exiting states do not touch images that may be
      // released.
      if(m_bPauseGame) {
         return;
      }
      graphics.setFont(m_aSelectFont);
      graphics.setColor(0);
      graphics.setStrokeStyle(Graphics.SOLID);
      // Resets font, colour, stroke and a full-screen clip, because the previous paint may have
      // left a small frame-sized clip behind.
      graphics.setClip(0, 0, 176, 208);
      switch(m_nGameState) {
      case -1:
      case 0:
         // Anchor 3 is HCENTER | VCENTER, centring the logo at (88, 104). Elsewhere 20 is TOP |
         // LEFT, 17 is TOP | HCENTER and 65 is BOTTOM | HCENTER.
         graphics.drawImage(m_imgLogo, m_nScreenWidthTranslate + 88, m_nScreenHeightTranslate + 104, 3);
         break;
      case 1:
         graphics.drawImage(m_imgLogo, m_nScreenWidthTranslate + 88, m_nScreenHeightTranslate + 104, 3);
         graphics.setColor(255, 255, 255);
         graphics.drawString(LABEL_STRING[6], 55, 188, 0);
         break;
      // Menus: state 2 is the main menu, 10 the in-game menu, and 25 a timed message box drawn
      // over whichever menu was shown last.
      case 2:
      case 10:
      case 25:
         clearScreen(graphics);
         graphics.drawImage(m_imgMenuBG, m_nScreenWidthTranslate, m_nScreenHeightTranslate, 20);
         graphics.setColor(1966907);
         // Shift binds looser than addition, so (translate + 176) >> 1 is the horizontal centre,
         // 88 on this screen.
         graphics.drawString(LABEL_STRING[0], m_nScreenWidthTranslate + 176 >> 1, m_nScreenHeightTranslate + 20, 17);
         graphics.setColor(9111606);
         // run sets m_anAniFrameCount to 2 or 10 in those states. State 25 never changes it, so
         // the list under a message box is the one from before.
         if(m_anAniFrameCount == 2 && (m_nGameState == 2 || m_nGameState == 25)) {
            m_aMenuSize = MENU_STR_MAIN.length;
            m_nLoopX = 0;
            m_nLoopY = m_nScreenHeightTranslate;
            while(m_nLoopX < m_aMenuSize) {
               // Rows are spaced by the font height plus 5 pixels, starting 50 pixels down. The
               // cursor code below uses the same pitch so that the pointer lines up with row
               // m_aMenuPos.
               graphics.drawString(m_nLoopX == 2 ? MENU_STR_MAIN[m_nLoopX] + (m_bMidiOn ? LABEL_STRING[4] : LABEL_STRING[5]) : MENU_STR_MAIN[m_nLoopX], m_nScreenWidthTranslate + 176 >> 1, m_nScreenHeightTranslate + 50 + m_nLoopY, 17);
               m_nLoopX++;
               m_nLoopY += m_aSelectFontHeight + 5;
            }
         } else if(m_anAniFrameCount == 10 && (m_nGameState == 10 || m_nGameState == 25)) {
            m_aMenuSize = MENU_STR_OPT.length;
            m_nLoopX = 0;
            m_nLoopY = m_nScreenHeightTranslate;
            while(m_nLoopX < m_aMenuSize) {
               graphics.drawString(m_nLoopX == 3 ? MENU_STR_OPT[m_nLoopX] + (m_bMidiOn ? LABEL_STRING[4] : LABEL_STRING[5]) : MENU_STR_OPT[m_nLoopX], m_nScreenWidthTranslate + 176 >> 1, m_nScreenHeightTranslate + 50 + m_nLoopY, 17);
               m_nLoopX++;
               m_nLoopY += m_aSelectFontHeight + 5;
            }
         }
         // A 14 by 14 clip at the bottom-left corner shows the first cursor frame; the
         // bottom-right one (second frame) is drawn only in states 10 and 25.
         graphics.setClip(m_nScreenWidthTranslate, 194, 14, 14);
         graphics.drawImage(m_imgCursor, m_nScreenWidthTranslate, 194, 20);
         if(m_nGameState == 10 || m_nGameState == 25) {
            graphics.setClip(162, 194, 14, 14);
            // Drawing the strip at x 148 puts its second 14-pixel frame into the 162 to 176 clip.
            graphics.drawImage(m_imgCursor, 148, 194, 20);
         }
         // Shifting the strip left by 28 pixels shows the third frame as the row pointer, at y =
         // 50 + m_aMenuPos * (fontHeight + 5).
         graphics.setClip(m_nScreenWidthTranslate + 20, m_nScreenHeightTranslate + 50 + m_aMenuPos * (m_aSelectFontHeight + 5), 14, 14);
         graphics.drawImage(m_imgCursor, m_nScreenWidthTranslate + 20 - 28, m_nScreenHeightTranslate + 50 + m_aMenuPos * (m_aSelectFontHeight + 5), 20);
         // Message box over the menu: border3 centred on the screen with m_strText (set by
         // TimingAction) 13 pixels in and 4 down.
         if(m_nGameState == 25) {
            graphics.setClip(m_nScreenWidthTranslate, m_nScreenHeightTranslate, 176, 208);
            m_aftInt = (m_nScreenWidthTranslate + 176 - m_imgBorder3.getWidth()) / 2;
            m_aftInt2 = (m_nScreenHeightTranslate + 208 - m_imgBorder3.getHeight()) / 2;
            graphics.drawImage(m_imgBorder3, m_aftInt, m_aftInt2, 20);
            m_aftInt += 13;
            m_aftInt2 += 4;
            graphics.setColor(0);
            graphics.drawString(m_strText, m_aftInt, m_aftInt2, 20);
         }
         break;
      // Text pages: m_vLabText lines from index m_nBottomDynamic onward, one font height apart,
      // clipped to a box about nine lines tall.
      case 3:
      case 4:
         clearScreen(graphics);
         graphics.drawImage(m_imgMenuBG, m_nScreenWidthTranslate, m_nScreenHeightTranslate, 20);
         graphics.setColor(1966907);
         graphics.drawString(m_nGameState == 3 ? LABEL_STRING[1] : LABEL_STRING[2], m_nScreenWidthTranslate + 88, m_nScreenHeightTranslate + 10, 17);
         m_aftInt = m_nScreenWidthTranslate + 10;
         m_aftInt2 = m_nScreenHeightTranslate + 10 + m_aSelectFontHeight;
         graphics.setColor(9111606);
         graphics.setClip(m_aftInt, m_aftInt2, 156, m_nScreenHeightTranslate + 10 + m_aSelectFontHeight * 9 - 3);
         m_nLoopX = 0;
         while(m_nLoopX < m_vLabText.size() - m_nBottomDynamic) {
            graphics.drawString(m_vLabText.elementAt(m_nBottomDynamic + m_nLoopX).toString(), m_aftInt, m_aftInt2, 20);
            m_nLoopX++;
            m_aftInt2 += m_aSelectFontHeight;
         }
         graphics.setClip(162, 194, 14, 14);
         graphics.drawImage(m_imgCursor, 148, 194, 20);
         break;
      // NANDU_STR choice with an 8-pixel gap between rows; the cursor formula repeats the same
      // pitch for row m_aMenuPos.
      case 5:
         clearScreen(graphics);
         graphics.drawImage(m_imgMenuBG, m_nScreenWidthTranslate, m_nScreenHeightTranslate, 20);
         graphics.setColor(1966907);
         graphics.drawString(LABEL_STRING[3], m_nScreenWidthTranslate + 88, m_nScreenHeightTranslate + 10, 17);
         graphics.setColor(9111606);
         m_aftInt2 = m_nScreenHeightTranslate + m_aSelectFontHeight + 50;
         int level = 0;
         while(level < NANDU_STR.length) {
            graphics.drawString(NANDU_STR[level], m_nScreenWidthTranslate + 176 >> 1, m_aftInt2, 17);
            level++;
            m_aftInt2 += m_aSelectFontHeight + 8;
         }
         graphics.setClip(m_nScreenWidthTranslate + 20, m_nScreenHeightTranslate + m_aSelectFontHeight + 50 + m_aMenuPos * (m_aSelectFontHeight + 8), 14, 14);
         graphics.drawImage(m_imgCursor, m_nScreenWidthTranslate + 20 - 28, m_nScreenHeightTranslate + m_aSelectFontHeight + 50 + m_aMenuPos * (m_aSelectFontHeight + 8), 20);
         graphics.setClip(m_nScreenWidthTranslate, 194, 14, 14);
         graphics.drawImage(m_imgCursor, m_nScreenWidthTranslate, 194, 20);
         graphics.setClip(162, 194, 14, 14);
         graphics.drawImage(m_imgCursor, 148, 194, 20);
         break;
      // Intro text scrolling up through a window 146 by 75 pixels at (17, 70), with
      // m_nBottomDynamic as the scroll offset in pixels.
      case 6:
         clearScreen(graphics);
         graphics.drawImage(m_imgMenuBG, m_nScreenWidthTranslate, m_nScreenHeightTranslate, 20);
         m_aftInt = 17;
         m_aftInt2 = 70;
         graphics.drawImage(m_imgBorder1, m_nScreenWidthTranslate + 4, m_nScreenHeightTranslate + 38, 20);
         graphics.setClip(m_nScreenWidthTranslate + 15, m_nScreenHeightTranslate + 20, 17, 17);
         graphics.drawImage(m_imgLable, m_nScreenWidthTranslate + 15, m_nScreenHeightTranslate + 20, 20);
         graphics.setClip(162, 194, 14, 14);
         graphics.drawImage(m_imgCursor, 148, 194, 20);
         graphics.setClip(m_aftInt, m_aftInt2, 146, 75);
         // only the lines that can be inside the scrolling window are drawn
         int firstLine = (m_nBottomDynamic - 110) / (m_aSelectFontHeight + 1);
         if(firstLine < 0) {
            firstLine = 0;
         }
         int lastLine = m_nBottomDynamic / (m_aSelectFontHeight + 1);
         if(lastLine >= m_vLabText.size()) {
            lastLine = m_vLabText.size() - 1;
         }
         m_aftInt2 = m_aftInt2 + 75 - m_nBottomDynamic + firstLine * (m_aSelectFontHeight + 1);
         m_nLoopX = firstLine;
         while(m_nLoopX <= lastLine) {
            graphics.drawString(m_vLabText.elementAt(m_nLoopX).toString(), m_aftInt, m_aftInt2, 20);
            m_nLoopX++;
            m_aftInt2 += m_aSelectFontHeight + 1;
         }
         break;
      // Map screens: drawMap draws the sub-state, and the game state chooses the box laid on top.
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
         drawMap(graphics);
         graphics.setColor(0);
         // State 20 draws no box. State 22 (day report) and 24 (TimingAction text) are handled
         // here; 21 and 23 fall through to the border2 box below.
         if(m_nGameState != 21 && m_nGameState != 23) {
            if(m_nGameState == 22) {
               // Day report: border1 centred, with the m_vLabText lines that ShowMessage_Sr
               // wrapped to 130 pixels.
               m_aftInt = (m_nScreenWidthTranslate + 176 - m_imgBorder1.getWidth()) / 2;
               m_aftInt2 = (m_nScreenHeightTranslate + 208 - m_imgBorder1.getHeight()) / 2;
               graphics.drawImage(m_imgBorder1, m_aftInt, m_aftInt2, 20);
               m_aftInt += 20;
               m_aftInt2 += 16;
               m_nLoopX = 0;
               while(m_nLoopX < m_vLabText.size()) {
                  graphics.drawString(m_vLabText.elementAt(m_nLoopX).toString(), m_aftInt, m_aftInt2, 20);
                  m_nLoopX++;
                  m_aftInt2 += m_aSelectFontHeight;
               }
               break;
            }
            if(m_nGameState == 24) {
               m_aftInt = (m_nScreenWidthTranslate + 176 - m_imgBorder3.getWidth()) / 2;
               m_aftInt2 = (m_nScreenHeightTranslate + 208 - m_imgBorder3.getHeight()) / 2;
               graphics.drawImage(m_imgBorder3, m_aftInt, m_aftInt2, 20);
               m_aftInt += 2;
               m_aftInt2 += 4;
               graphics.drawString(m_strText, m_aftInt, m_aftInt2, 20);
            }
            break;
         }
         // States 21 and 23: border2 centred, with the m_vLabText lines that ShowMessage_Sr2
         // wrapped to 117 pixels, drawn 2 pixels higher than their row.
         m_aftInt = (m_nScreenWidthTranslate + 176 - m_imgBorder2.getWidth()) / 2;
         m_aftInt2 = (m_nScreenHeightTranslate + 208 - m_imgBorder2.getHeight()) / 2;
         graphics.drawImage(m_imgBorder2, m_aftInt, m_aftInt2, 20);
         m_aftInt += 10;
         m_aftInt2 += 20;
         m_nLoopX = 0;
         while(m_nLoopX < m_vLabText.size()) {
            graphics.drawString(m_vLabText.elementAt(m_nLoopX).toString(), m_aftInt, m_aftInt2 - 2, 20);
            m_nLoopX++;
            m_aftInt2 += m_aSelectFontHeight;
         }
         break;
      default:
         break;
      }
      // Leaves a full-screen clip for whatever draws next.
      graphics.setClip(0, 0, 176, 208);
   }

   /**
    * Game loop: one frame per pass, with m_nFrameTime as the target frame length in milliseconds.
    * The loop ends when the canvas is hidden, and HeroMIDlet.ready lets showNotify start a new
    * thread.
    */
   public final void run() {
      while(true) {
         if(m_bPauseGame) {
            HeroMIDlet.ready = true;
            return;
         }
         // Timing starts before input handling, so input, state logic and the wait all count
         // toward m_nFrameTime.
         m_nCurStartTime = System.currentTimeMillis();
         try {
            // From here on a key release clears the action in keyReleased directly, because this
            // frame is about to read it.
            m_bKeyRead = true;
            UserInput();
            // A key released before this frame read it has now been applied exactly once by
            // UserInput, so its deferred release is carried out here.
            if(m_bKeyUp) {
               m_bKeyUp = false;
               m_byMenuAction = 0;
            }
            // Per-state timing and automatic progress. Input has already run, so a state change
            // made by a key takes effect in this same frame.
            switch(m_nGameState) {
            case -1:
               // The first pass only sets a 500 ms frame and advances the marker, so the
               // constructor's logo is painted before the loading below begins.
               if(m_nPreGameState == -2) {
                  m_nFrameTime = 500;
                  m_nPreGameState = -1;
                  break;
               }
               // Allocates the per-game arrays once: 5 unit types, 3 buildings, 5 villages and 5
               // TECH_STRING entries, a 6 by 6 map and a 5 by 5 battle grid. RestartMap and
               // LoadGame only fill them later.
               m_rRand = new Random();
               m_anBuildLevel = new int[3];
               m_anVillageLevel = new int[5];
               m_anTechLevel = new int[5];
               m_anMapShow = new int[6][6];
               m_anUnitAdd = new int[5];
               m_anArmySize = new int[5];
               m_anEnemySize = new int[5];
               m_anArmyAtk = new int[5];
               m_anEnemyAtk = new int[5];
               m_anArmyHpMax = new int[5];
               m_anEnemyHpMax = new int[5];
               m_aBattle = new int[5][5];
               m_anArmySize_B = new int[5];
               m_anEnemySize_B = new int[5];
               m_anArmyStatus = new int[5];
               m_anEnemyStatus = new int[5];
               LoadMedia();
               System.gc();
               m_nGameState = 0;
               m_nFrameTime = 1;
               break;
            case 0:
               // Same two-pass pattern: the first pass swaps in logo2 and switches music on, and
               // the second moves to state 1.
               if(m_nPreGameState == -1) {
                  m_imgLogo = LoadImage("logo2.png");
                  m_nPreGameState = 0;
                  m_nFrameTime = 1;
                  m_bMidiOn = true;
                  break;
               }
               m_nGameState = 1;
               // A one-second frame keeps the screen on logo2, now painted as state 1, before
               // state 1 loads the title image on its first pass.
               m_nFrameTime = 1000;
               break;
            case 1:
               // Runs once per visit to the title, and marks m_nPreGameState 1, which keyPressed
               // requires before a key can leave the title.
               if(m_nPreGameState == 0) {
                  m_imgLogo = LoadImage("title.png");
                  m_nPreGameState = 1;
                  m_aMenuPos = 0;
                  m_aMenuSize = MENU_STR_MAIN.length;
               }
               m_bLoadViewMap = false;
               m_nFrameTime = 100;
               break;
            case 2:
               m_nFrameTime = 100;
               // Tells paint to draw the main-menu rows; state 10 below does the same for the
               // in-game menu.
               m_anAniFrameCount = 2;
               break;
            case 6:
               m_nFrameTime = 100;
               // Auto-scroll of one pixel per 100 ms frame. It ends once the whole block has
               // passed above the window: with 10 lines and a font height of 12 the block is 130
               // pixels tall, so the offset must reach 205.
               m_nBottomDynamic++;
               if(m_nBottomDynamic - 75 >= m_vLabText.size() * (m_aSelectFontHeight + 1)) {
                  m_nGameState = 20;
                  m_bLoadViewMap = true;
                  m_nFuncState = 0;
                  m_nFrameTime = 1;
                  m_nBottomDynamic = 0;
               }
               break;
            case 10:
               m_nFrameTime = 100;
               m_anAniFrameCount = 10;
               break;
            case 20:
               m_nFrameTime = 100;
               // In the map state, input goes through MapInput and per-frame logic through
               // Battle_MainLoop, which sets its own frame time for animations.
               Battle_MainLoop();
               break;
            case 21:
            case 22:
               m_nFrameTime = 100;
               // A positive countdown ticks down one frame at a time; at 0 the box returns to
               // m_nPreGameState. At -1 neither happens, so the box waits for a key.
               if(m_nMsgCountdown > 0) {
                  m_nMsgCountdown--;
                  break;
               }
               if(m_nMsgCountdown == 0) {
                  m_nGameState = m_nPreGameState;
               }
               break;
            case 23:
            case 24:
            case 25:
               m_nFrameTime = 100;
               if(m_nMsgCountdown > 0) {
                  m_nMsgCountdown--;
                  break;
               }
               if(m_nMsgCountdown == 0) {
                  // States 23 to 25 also restore the sub-state saved by TimingAction or
                  // ShowMessage_Sr2, whether the countdown ends the box or a key does.
                  m_nGameState = m_nPreGameState;
                  m_nFuncState = m_nReturnState;
               }
               break;
            default:
               break;
            }
            // From the menus on, the player follows m_bMidiOn every frame, so a toggle in a menu
            // is heard within one frame. Boot and title states never touch the player.
            if(m_nGameState >= 2) {
               if(m_bMidiOn) {
                  SetMusic(true);
               } else {
                  SetMusic(false);
               }
            }
         } catch (Exception e) {
            System.out.println("run error:" + e.toString());
         }
         // Only a frame that finishes early is painted and then sleeps the rest. Example: with a
         // 100 ms target and 30 ms of work it sleeps 70 ms; a frame that overruns skips both the
         // repaint and the sleep.
         m_nDeltaTime = System.currentTimeMillis() - m_nCurStartTime;
         if(m_nDeltaTime < m_nFrameTime) {
            try {
               repaint();
               serviceRepaints();
               Thread.sleep(m_nFrameTime - m_nDeltaTime);
            } catch (Exception e) {
            }
         }
      }
   }

   /**
    * Translates a key into m_byMenuAction and leaves all work to the loop thread, except on the
    * title, where it switches state directly.
    */
   public final void keyPressed(int keyCode) {
      // Marks the key unread, so a release that arrives before the next frame is deferred instead
      // of wiping the action.
      m_bKeyRead = false;
      // Only after state 1 has loaded the title image does any key open the main menu. The action
      // is cleared so that the same key does not also move the menu.
      if(m_nGameState == 1 && m_nPreGameState == 1) {
         m_nGameState = 2;
         m_byMenuAction = 0;
         return;
      }
      // Directions come from the platform's game actions first; the raw codes and number keys
      // below are tried only when no direction matched.
      switch(getGameAction(keyCode)) {
      case UP:
         m_byMenuAction = 1;
         return;
      case LEFT:
         m_byMenuAction = 3;
         return;
      case RIGHT:
         m_byMenuAction = 4;
         return;
      case DOWN:
         m_byMenuAction = 2;
         return;
      default:
         switch(keyCode) {
         // Raw codes -5 and -10 both mean select (5), while -6 and -7 get their own actions 6 and
         // 7; the meaning of each depends on the screen.
         case -10:
         case -5:
            m_byMenuAction = 5;
            break;
         case -7:
            m_byMenuAction = 7;
            return;
         case -6:
            m_byMenuAction = 6;
            return;
         // Number keys 2, 4, 6 and 8 give the same actions as up, left, right and down.
         case KEY_NUM2:
            m_byMenuAction = 1;
            return;
         case KEY_NUM4:
            m_byMenuAction = 3;
            return;
         case KEY_NUM6:
            m_byMenuAction = 4;
            return;
         case KEY_NUM8:
            m_byMenuAction = 2;
            return;
         default:
            break;
         }
         return;
      }
   }

   /**
    * Any key that keyPressed maps is cleared on release, so an action left unconsumed does not
    * repeat after the key is let go. A key let go before a frame has read it is cleared by run()
    * after that frame's input.
    */
   public final void keyReleased(int keyCode) {
      // The key has not been read yet, so the action is kept for one frame and run clears it after
      // UserInput has seen it.
      if(!m_bKeyRead) {
         m_bKeyUp = true;
         return;
      }
      switch(getGameAction(keyCode)) {
      case UP:
         m_byMenuAction = 0;
         return;
      case LEFT:
         m_byMenuAction = 0;
         return;
      case RIGHT:
         m_byMenuAction = 0;
         return;
      case DOWN:
         m_byMenuAction = 0;
         return;
      default:
         switch(keyCode) {
         case -10:
         case -5:
            m_byMenuAction = 0;
            break;
         case -7:
            m_byMenuAction = 0;
            return;
         case -6:
            m_byMenuAction = 0;
            return;
         case KEY_NUM2:
            m_byMenuAction = 0;
            return;
         case KEY_NUM4:
            m_byMenuAction = 0;
            return;
         case KEY_NUM6:
            m_byMenuAction = 0;
            return;
         case KEY_NUM8:
            m_byMenuAction = 0;
            return;
         default:
            break;
         }
         return;
      }
   }

   /**
    * Resumes the game when the canvas becomes visible, which also covers the first display set up
    * by the constructor.
    */
   public final void showNotify() {
      if(m_bPauseGame) {
         m_bPauseGame = false;
         // Recreates the player that hideNotify closed and dropped.
         if(m_Mid == null) {
            InitMedia();
         }
         // ready is true only before the first loop thread and after a loop has returned, and
         // clearing it here stops a second showNotify from starting another thread. If the old
         // loop has not yet seen the pause flag, ready is still false and no thread starts; the
         // old loop carries on because the flag is clear again.
         if(HeroMIDlet.ready) {
            System.gc();
            HeroMIDlet.ready = false;
            (new Thread(this)).start();
         }
      }
   }

   /**
    * Setting m_bPauseGame makes run() return on its next pass. The music is stopped and the
    * player closed and dropped here, and showNotify creates it again.
    */
   public final void hideNotify() {
      m_bPauseGame = true;
      SetMusic(false);
      if(m_Mid != null) {
         m_Mid.close();
      }
      m_Mid = null;
      System.gc();
   }

   /**
    * Stops the loop on its next pass and the music, then raises HeroMIDlet.done for the MIDlet to
    * act on.
    */
   private void ExitGame() {
      m_bPauseGame = true;
      SetMusic(false);
      HeroMIDlet.done = true;
   }

   /**
    * Sets up a new game: day 1 of year 1, building levels 1, 1, 0, everything else zero, three
    * hidden enemy bases and starting gold from m_nDifficulty. The arrays must already exist from
    * boot state -1, and m_nDifficulty must be set before the call.
    */
   private void RestartMap() {
      m_nBottomDynamic = 0;
      m_nYear = 1;
      m_nMonth = 1;
      m_nIncome = 1000;
      // The town cursor starts on its middle entry.
      m_nFuncState_aMenuPos = 1;
      m_nFuncState = 0;
      m_nReturnState = 0;
      m_nEvent_UpLvl = 0;
      m_nEvent_Action = 0;
      m_bLoadViewMap = false;
      m_aftInt = 0;
      m_aftInt2 = 0;
      m_anSelectXPos = 0;
      m_anSelectYPos = 0;
      m_nLoopX = 0;
      m_nLoopY = 0;
      m_nFrameCount = 0;
      m_anBuildLevel[0] = 1;
      m_anBuildLevel[1] = 1;
      m_anBuildLevel[2] = 0;
      for(m_nLoopX = 0; m_nLoopX < m_anVillageLevel.length; m_nLoopX++) {
         m_anVillageLevel[m_nLoopX] = 0;
         m_anArmyHpMax[m_nLoopX] = 0;
         m_anEnemyHpMax[m_nLoopX] = 0;
         m_anArmyAtk[m_nLoopX] = 0;
         m_anEnemyAtk[m_nLoopX] = 0;
      }
      for(m_nLoopX = 0; m_nLoopX < m_anTechLevel.length; m_nLoopX++) {
         m_anTechLevel[m_nLoopX] = 0;
      }
      for(m_nLoopX = 0; m_nLoopX < 6; m_nLoopX++) {
         for(m_nLoopY = 0; m_nLoopY < 6; m_nLoopY++) {
            m_anMapShow[m_nLoopX][m_nLoopY] = 0;
         }
      }
      // place three enemy bases, retrying when a cell is picked twice
      m_nLoopY = 3;
      // Raising the bound when a cell is picked a second time buys one extra try. Example: picks
      // (2,3), (2,3), (5,0), (1,1) take four rounds and leave three distinct -1 cells.
      for(m_nLoopX = 0; m_nLoopX < m_nLoopY; m_nLoopX++) {
         m_anSelectXPos = Rand(6);
         m_anSelectYPos = Rand(6);
         if(m_anMapShow[m_anSelectXPos][m_anSelectYPos] == -1) {
            m_nLoopY++;
         }
         m_anMapShow[m_anSelectXPos][m_anSelectYPos] = -1;
      }
      for(m_nLoopX = 0; m_nLoopX < m_anUnitAdd.length; m_nLoopX++) {
         m_anUnitAdd[m_nLoopX] = 0;
      }
      // Unit types 0 and 1 start with 2 troops each; all other own and enemy counts start at 0.
      for(m_nLoopX = 0; m_nLoopX < m_anArmySize.length; m_nLoopX++) {
         if(m_nLoopX < 2) {
            m_anArmySize[m_nLoopX] = 2;
         } else {
            m_anArmySize[m_nLoopX] = 0;
         }
         m_anEnemySize[m_nLoopX] = 0;
      }
      // Starting gold is 20000, 10000 or 7000 for difficulty 0, 1 or 2; any other value leaves
      // m_nGold as it was.
      switch(m_nDifficulty) {
      case 0:
         m_nGold = 20000;
         return;
      case 1:
         m_nGold = 10000;
         return;
      case 2:
         m_nGold = 7000;
         break;
      default:
         break;
      }
   }

   /**
    * Empties the battle grid to -1 and zeroes the per-battle counters. It also resets the town
    * title and message text to BUILD_MODULE_STRING[0][0]. Called for a new game and by LoadGame
    * before the saved grid is copied in.
    */
   private void InitBattleBuffer() {
      m_bExplo = false;
      m_strTitle = BUILD_MODULE_STRING[0][0];
      m_strText = BUILD_MODULE_STRING[0][0];
      m_anAniFrameCount = 0;
      for(m_nLoopX = 0; m_nLoopX < 5; m_nLoopX++) {
         for(m_nLoopY = 0; m_nLoopY < 5; m_nLoopY++) {
            m_aBattle[m_nLoopX][m_nLoopY] = -1;
         }
      }
      for(m_nLoopX = 0; m_nLoopX < m_anArmySize_B.length; m_nLoopX++) {
         m_anArmySize_B[m_nLoopX] = 0;
         m_anEnemySize_B[m_nLoopX] = 0;
         m_anArmyStatus[m_nLoopX] = 0;
         m_anEnemyStatus[m_nLoopX] = 0;
      }
   }

   /**
    * Picks the next type to act after the one standing on the current cell, searching downward
    * from it and wrapping from 0 to 4. The first type with troops wins, and the current type is
    * the fallback. Example: from own type 2 it tries 1, 0, 4, 3 and keeps 2 if none has troops.
    * The own side reads the cell at m_anSelectXPos/Y, the enemy side the one at m_nEnemyXPos/Y.
    */
   private void SelectArmy(boolean own) {
      if(own) {
         if(m_aBattle[m_anSelectXPos][m_anSelectYPos] == 4) {
            if(m_anArmySize[3] > 0) {
               m_nArmyType = 3;
            } else if(m_anArmySize[2] > 0) {
               m_nArmyType = 2;
            } else if(m_anArmySize[1] > 0) {
               m_nArmyType = 1;
            } else if(m_anArmySize[0] > 0) {
               m_nArmyType = 0;
            } else {
               m_nArmyType = 4;
            }
         } else if(m_aBattle[m_anSelectXPos][m_anSelectYPos] == 3) {
            if(m_anArmySize[2] > 0) {
               m_nArmyType = 2;
            } else if(m_anArmySize[1] > 0) {
               m_nArmyType = 1;
            } else if(m_anArmySize[0] > 0) {
               m_nArmyType = 0;
            } else if(m_anArmySize[4] > 0) {
               m_nArmyType = 4;
            } else {
               m_nArmyType = 3;
            }
         } else if(m_aBattle[m_anSelectXPos][m_anSelectYPos] == 2) {
            if(m_anArmySize[1] > 0) {
               m_nArmyType = 1;
            } else if(m_anArmySize[0] > 0) {
               m_nArmyType = 0;
            } else if(m_anArmySize[4] > 0) {
               m_nArmyType = 4;
            } else if(m_anArmySize[3] > 0) {
               m_nArmyType = 3;
            } else {
               m_nArmyType = 2;
            }
         } else if(m_aBattle[m_anSelectXPos][m_anSelectYPos] == 1) {
            if(m_anArmySize[0] > 0) {
               m_nArmyType = 0;
            } else if(m_anArmySize[4] > 0) {
               m_nArmyType = 4;
            } else if(m_anArmySize[3] > 0) {
               m_nArmyType = 3;
            } else if(m_anArmySize[2] > 0) {
               m_nArmyType = 2;
            } else {
               m_nArmyType = 1;
            }
         } else if(m_aBattle[m_anSelectXPos][m_anSelectYPos] == 0) {
            if(m_anArmySize[4] > 0) {
               m_nArmyType = 4;
            } else if(m_anArmySize[3] > 0) {
               m_nArmyType = 3;
            } else if(m_anArmySize[2] > 0) {
               m_nArmyType = 2;
            } else if(m_anArmySize[1] > 0) {
               m_nArmyType = 1;
            } else {
               m_nArmyType = 0;
            }
         } else {
            // A cell that holds no own unit leaves m_nArmyType unchanged.
            System.out.println("aeCur(true)  error!");
         }
      } else if(m_aBattle[m_nEnemyXPos][m_nEnemyYPos] == 9) {
         if(m_anEnemySize[3] > 0) {
            m_nEnemyType = 3;
         } else if(m_anEnemySize[2] > 0) {
            m_nEnemyType = 2;
         } else if(m_anEnemySize[1] > 0) {
            m_nEnemyType = 1;
         } else if(m_anEnemySize[0] > 0) {
            m_nEnemyType = 0;
         } else {
            m_nEnemyType = 4;
         }
      } else if(m_aBattle[m_nEnemyXPos][m_nEnemyYPos] == 8) {
         if(m_anEnemySize[2] > 0) {
            m_nEnemyType = 2;
         } else if(m_anEnemySize[1] > 0) {
            m_nEnemyType = 1;
         } else if(m_anEnemySize[0] > 0) {
            m_nEnemyType = 0;
         } else if(m_anEnemySize[4] > 0) {
            m_nEnemyType = 4;
         } else {
            m_nEnemyType = 3;
         }
      } else if(m_aBattle[m_nEnemyXPos][m_nEnemyYPos] == 7) {
         if(m_anEnemySize[1] > 0) {
            m_nEnemyType = 1;
         } else if(m_anEnemySize[0] > 0) {
            m_nEnemyType = 0;
         } else if(m_anEnemySize[4] > 0) {
            m_nEnemyType = 4;
         } else if(m_anEnemySize[3] > 0) {
            m_nEnemyType = 3;
         } else {
            m_nEnemyType = 2;
         }
      } else if(m_aBattle[m_nEnemyXPos][m_nEnemyYPos] == 6) {
         if(m_anEnemySize[0] > 0) {
            m_nEnemyType = 0;
         } else if(m_anEnemySize[4] > 0) {
            m_nEnemyType = 4;
         } else if(m_anEnemySize[3] > 0) {
            m_nEnemyType = 3;
         } else if(m_anEnemySize[2] > 0) {
            m_nEnemyType = 2;
         } else {
            m_nEnemyType = 1;
         }
      } else if(m_aBattle[m_nEnemyXPos][m_nEnemyYPos] == 5) {
         if(m_anEnemySize[4] > 0) {
            m_nEnemyType = 4;
         } else if(m_anEnemySize[3] > 0) {
            m_nEnemyType = 3;
         } else if(m_anEnemySize[2] > 0) {
            m_nEnemyType = 2;
         } else if(m_anEnemySize[1] > 0) {
            m_nEnemyType = 1;
         } else {
            m_nEnemyType = 0;
         }
      } else {
         // A cell that holds no enemy unit leaves m_nEnemyType unchanged.
         System.out.println("aeCur(false) error!");
      }
   }

   /**
    * Chooses the action of the current enemy (m_nEnemyXPos, m_nEnemyYPos). It writes
    * the target into m_nToX/m_nToY and sets m_nFuncState to 26 for an attack or 25 for a walk.
    */
   private void ePosition() {
      try {
         // lastArmy ends as the highest own type with troops (0 if none); every enemy that is not
         // adjacent to an own unit aims at that unit.
         int lastArmy = 0;
         for(m_nLoopX = 0; m_nLoopX < m_anArmySize.length; m_nLoopX++) {
            if(m_anArmySize[m_nLoopX] > 0) {
               lastArmy = m_nLoopX;
            }
         }
         // Values 6 and 7 (enemy types 1 and 2) attack from any distance, so they target lastArmy
         // wherever it stands; each value occurs once, so at most one cell matches.
         if(m_aBattle[m_nEnemyXPos][m_nEnemyYPos] == 6 || m_aBattle[m_nEnemyXPos][m_nEnemyYPos] == 7) {
            for(m_nLoopX = 0; m_nLoopX < 5; m_nLoopX++) {
               for(m_nLoopY = 0; m_nLoopY < 5; m_nLoopY++) {
                  if(m_aBattle[m_nLoopX][m_nLoopY] == lastArmy) {
                     m_nToX = m_nLoopX;
                     m_nToY = m_nLoopY;
                     m_nFuncState = 26;
                  }
               }
            }
         } else if(m_aBattle[m_nEnemyXPos][m_nEnemyYPos] != 5 && m_aBattle[m_nEnemyXPos][m_nEnemyYPos] != 8 && m_aBattle[m_nEnemyXPos][m_nEnemyYPos] != 9) {
            System.out.println("ePosition error!");
         } else if(m_nEnemyXPos > 0 && m_aBattle[m_nEnemyXPos - 1][m_nEnemyYPos] >= 0 && m_aBattle[m_nEnemyXPos - 1][m_nEnemyYPos] < 5) {
            m_nToX = m_nEnemyXPos - 1;
            m_nToY = m_nEnemyYPos;
            m_nFuncState = 26;
         } else if(m_nEnemyXPos < 4 && m_aBattle[m_nEnemyXPos + 1][m_nEnemyYPos] >= 0 && m_aBattle[m_nEnemyXPos + 1][m_nEnemyYPos] < 5) {
            m_nToX = m_nEnemyXPos + 1;
            m_nToY = m_nEnemyYPos;
            m_nFuncState = 26;
         } else if(m_nEnemyYPos > 0 && m_aBattle[m_nEnemyXPos][m_nEnemyYPos - 1] >= 0 && m_aBattle[m_nEnemyXPos][m_nEnemyYPos - 1] < 5) {
            m_nToX = m_nEnemyXPos;
            m_nToY = m_nEnemyYPos - 1;
            m_nFuncState = 26;
         } else if(m_nEnemyYPos < 4 && m_aBattle[m_nEnemyXPos][m_nEnemyYPos + 1] >= 0 && m_aBattle[m_nEnemyXPos][m_nEnemyYPos + 1] < 5) {
            m_nToX = m_nEnemyXPos;
            m_nToY = m_nEnemyYPos + 1;
            m_nFuncState = 26;
         } else {
            // With nobody adjacent the enemy walks toward lastArmy into an empty cell, and 25
            // starts the walk animation. Arrival is handled in Battle_MainLoop case 25.
            for(m_nLoopX = 0; m_nLoopX < 5; m_nLoopX++) {
               for(m_nLoopY = 0; m_nLoopY < 5; m_nLoopY++) {
                  if(m_aBattle[m_nLoopX][m_nLoopY] == lastArmy) {
                     // Value 5 moves one step: along y toward the target first, then along x, and
                     // failing both, into any free neighbour in the order y-1, y+1, x-1, x+1.
                     if(m_aBattle[m_nEnemyXPos][m_nEnemyYPos] == 5) {
                        if(m_nEnemyYPos > 0 && m_nEnemyYPos > m_nLoopY && m_aBattle[m_nEnemyXPos][m_nEnemyYPos - 1] < 0) {
                           m_nToX = m_nEnemyXPos;
                           m_nToY = m_nEnemyYPos - 1;
                        } else if(m_nEnemyYPos < 4 && m_nEnemyYPos < m_nLoopY && m_aBattle[m_nEnemyXPos][m_nEnemyYPos + 1] < 0) {
                           m_nToX = m_nEnemyXPos;
                           m_nToY = m_nEnemyYPos + 1;
                        } else if(m_nEnemyXPos > 0 && m_nEnemyXPos > m_nLoopX && m_aBattle[m_nEnemyXPos - 1][m_nEnemyYPos] < 0) {
                           m_nToX = m_nEnemyXPos - 1;
                           m_nToY = m_nEnemyYPos;
                        } else if(m_nEnemyXPos < 4 && m_nEnemyXPos < m_nLoopX && m_aBattle[m_nEnemyXPos + 1][m_nEnemyYPos] < 0) {
                           m_nToX = m_nEnemyXPos + 1;
                           m_nToY = m_nEnemyYPos;
                        } else if(m_nEnemyYPos > 0 && m_aBattle[m_nEnemyXPos][m_nEnemyYPos - 1] < 0) {
                           m_nToX = m_nEnemyXPos;
                           m_nToY = m_nEnemyYPos - 1;
                        } else if(m_nEnemyYPos < 4 && m_aBattle[m_nEnemyXPos][m_nEnemyYPos + 1] < 0) {
                           m_nToX = m_nEnemyXPos;
                           m_nToY = m_nEnemyYPos + 1;
                        } else if(m_nEnemyXPos > 0 && m_aBattle[m_nEnemyXPos - 1][m_nEnemyYPos] < 0) {
                           m_nToX = m_nEnemyXPos - 1;
                           m_nToY = m_nEnemyYPos;
                        } else if(m_nEnemyXPos < 4 && m_aBattle[m_nEnemyXPos + 1][m_nEnemyYPos] < 0) {
                           m_nToX = m_nEnemyXPos + 1;
                           m_nToY = m_nEnemyYPos;
                        }
                     } else if(m_nEnemyYPos > m_nLoopY + 1 && m_nEnemyYPos > 1 && m_aBattle[m_nEnemyXPos][m_nEnemyYPos - 1] < 0 && m_aBattle[m_nEnemyXPos][m_nEnemyYPos - 2] < 0) {
                        m_nToX = m_nEnemyXPos;
                        m_nToY = m_nEnemyYPos - 2;
                     } else if(m_nEnemyYPos < m_nLoopY - 1 && m_nEnemyYPos < 3 && m_aBattle[m_nEnemyXPos][m_nEnemyYPos + 1] < 0 && m_aBattle[m_nEnemyXPos][m_nEnemyYPos + 2] < 0) {
                        m_nToX = m_nEnemyXPos;
                        m_nToY = m_nEnemyYPos + 2;
                     } else if(m_nEnemyXPos > m_nLoopX + 1 && m_nEnemyXPos > 1 && m_aBattle[m_nEnemyXPos - 1][m_nEnemyYPos] < 0 && m_aBattle[m_nEnemyXPos - 2][m_nEnemyYPos] < 0) {
                        m_nToX = m_nEnemyXPos - 2;
                        m_nToY = m_nEnemyYPos;
                     } else if(m_nEnemyXPos < m_nLoopX - 1 && m_nEnemyXPos < 3 && m_aBattle[m_nEnemyXPos + 1][m_nEnemyYPos] < 0 && m_aBattle[m_nEnemyXPos + 2][m_nEnemyYPos] < 0) {
                        m_nToX = m_nEnemyXPos + 2;
                        m_nToY = m_nEnemyYPos;
                     } else if(m_nEnemyYPos > 0 && m_nEnemyYPos > m_nLoopY && m_aBattle[m_nEnemyXPos][m_nEnemyYPos - 1] < 0) {
                        m_nToX = m_nEnemyXPos;
                        m_nToY = m_nEnemyYPos - 1;
                     } else if(m_nEnemyYPos < 4 && m_nEnemyYPos < m_nLoopY && m_aBattle[m_nEnemyXPos][m_nEnemyYPos + 1] < 0) {
                        m_nToX = m_nEnemyXPos;
                        m_nToY = m_nEnemyYPos + 1;
                     } else if(m_nEnemyXPos > 0 && m_nEnemyXPos > m_nLoopX && m_aBattle[m_nEnemyXPos - 1][m_nEnemyYPos] < 0) {
                        m_nToX = m_nEnemyXPos - 1;
                        m_nToY = m_nEnemyYPos;
                     } else if(m_nEnemyXPos < 4 && m_nEnemyXPos < m_nLoopX && m_aBattle[m_nEnemyXPos + 1][m_nEnemyYPos] < 0) {
                        m_nToX = m_nEnemyXPos + 1;
                        m_nToY = m_nEnemyYPos;
                     } else if(m_nEnemyYPos > 0 && m_aBattle[m_nEnemyXPos][m_nEnemyYPos - 1] < 0) {
                        m_nToX = m_nEnemyXPos;
                        m_nToY = m_nEnemyYPos - 1;
                     } else if(m_nEnemyYPos < 4 && m_aBattle[m_nEnemyXPos][m_nEnemyYPos + 1] < 0) {
                        m_nToX = m_nEnemyXPos;
                        m_nToY = m_nEnemyYPos + 1;
                     } else if(m_nEnemyXPos > 0 && m_aBattle[m_nEnemyXPos - 1][m_nEnemyYPos] < 0) {
                        m_nToX = m_nEnemyXPos - 1;
                        m_nToY = m_nEnemyYPos;
                     } else if(m_nEnemyXPos < 4 && m_aBattle[m_nEnemyXPos + 1][m_nEnemyYPos] < 0) {
                        m_nToX = m_nEnemyXPos + 1;
                        m_nToY = m_nEnemyYPos;
                     }
                     m_nFuncState = 25;
                  }
               }
            }
         }
      } catch (Exception e) {
         System.out.println("**********  ePosition()  **********");
      }
   }

   // little-endian int
   private void WriteInt(byte[] data, int offset, int value) {
      data[offset] = (byte)(value & 255);
      data[offset + 1] = (byte)(value >> 8 & 255);
      data[offset + 2] = (byte)(value >> 16 & 255);
      // Casting keeps the low 8 bits, so the top byte also holds the sign; ReadInt restores it
      // when it shifts that byte back.
      data[offset + 3] = (byte)(value >> 24);
   }

   /**
    * Each signed byte is lifted back to 0 to 255 before shifting, so that sign extension does not
    * spill into higher bytes.
    */
   private int ReadInt(byte[] data, int offset) {
      int b0 = data[offset];
      if(b0 < 0) {
         b0 += 256;
      }
      int b1 = data[offset + 1];
      if(b1 < 0) {
         b1 += 256;
      }
      int value = b0 + (b1 << 8);
      int b2 = data[offset + 2];
      if(b2 < 0) {
         b2 += 256;
      }
      value += b2 << 16;
      int b3 = data[offset + 3];
      if(b3 < 0) {
         b3 += 256;
      }
      // The top byte shifted by 24 sets the sign. Example: bytes 255, 255, 255, 255 give 65535 +
      // 16711680 - 16777216 = -1, and bytes 32, 78, 0, 0 give 20000.
      return value + (b3 << 24);
   }

   /**
    * Builds the 200-byte record: gold as an int at 0, troop counts at 10 to 30 and pending
    * recruits at 40 to 60 (5 bytes apart), one byte each for the fields from 70 to 82, then the
    * village, TECH_STRING and building levels, the map and the battle grid, ending at 156. Returns
    * false if the store could not be written.
    */
   private boolean SaveGame() {
      byte[] data = new byte[200];
      WriteInt(data, 0, m_nGold);
      m_nLoopX = 0;
      // Ints take 4 bytes but are laid out 5 apart, so offsets 10, 15, 20, 25, 30 are used and the
      // fifth byte of each slot stays 0.
      m_nLoopY = 10;
      while(m_nLoopX < m_anArmySize.length) {
         WriteInt(data, m_nLoopY, m_anArmySize[m_nLoopX]);
         m_nLoopX++;
         m_nLoopY += 5;
      }
      m_nLoopX = 0;
      m_nLoopY = 40;
      while(m_nLoopX < m_anUnitAdd.length) {
         WriteInt(data, m_nLoopY, m_anUnitAdd[m_nLoopX]);
         m_nLoopX++;
         m_nLoopY += 5;
      }
      // From here every value is stored as one signed byte, so only values from -128 to 127 come
      // back unchanged. That covers the levels, the map codes (up to 20) and the day and year
      // counters.
      int pos = 70;
      data[pos++] = (byte)m_nFuncState_aMenuPos;
      data[pos++] = (byte)m_nYear;
      data[pos++] = (byte)m_nMonth;
      data[pos++] = (byte)m_nReturnState;
      data[pos++] = (byte)m_nEvent_UpLvl;
      data[pos++] = (byte)m_nEvent_Action;
      data[pos++] = (byte)m_aftInt;
      data[pos++] = (byte)m_aftInt2;
      data[pos++] = (byte)m_anSelectXPos;
      data[pos++] = (byte)m_anSelectYPos;
      // After the loop above, m_nLoopX and m_nLoopY hold 5 and 65; those are the values stored,
      // and LoadGame overwrites them again with its own loops.
      data[pos++] = (byte)m_nLoopX;
      data[pos++] = (byte)m_nLoopY;
      data[pos++] = (byte)m_nFrameCount;
      for(m_nLoopX = 0; m_nLoopX < m_anVillageLevel.length; m_nLoopX++) {
         data[pos++] = (byte)m_anVillageLevel[m_nLoopX];
      }
      for(m_nLoopX = 0; m_nLoopX < m_anTechLevel.length; m_nLoopX++) {
         data[pos++] = (byte)m_anTechLevel[m_nLoopX];
      }
      for(m_nLoopX = 0; m_nLoopX < m_anBuildLevel.length; m_nLoopX++) {
         data[pos++] = (byte)m_anBuildLevel[m_nLoopX];
      }
      // The 36 map bytes go row by row, x outer and y inner, at 96 to 131, followed by the 25
      // battle-grid bytes at 132 to 156; LoadGame reads them back in the same order.
      for(m_nLoopX = 0; m_nLoopX < 6; m_nLoopX++) {
         for(m_nLoopY = 0; m_nLoopY < 6; m_nLoopY++) {
            data[pos++] = (byte)m_anMapShow[m_nLoopX][m_nLoopY];
         }
      }
      for(m_nLoopX = 0; m_nLoopX < 5; m_nLoopX++) {
         for(m_nLoopY = 0; m_nLoopY < 5; m_nLoopY++) {
            data[pos++] = (byte)m_aBattle[m_nLoopX][m_nLoopY];
         }
      }
      try {
         // true creates the store on first use, so the only thing left to settle is whether record
         // 1 exists yet.
         RecordStore store = RecordStore.openRecordStore("game2", true);
         boolean saved = true;
         try {
            // setRecord overwrites the single save. In a store without record 1 the exception path
            // adds it, and MIDP gives the first record of a new store ID 1, which LoadGame asks
            // for.
            store.setRecord(1, data, 0, data.length);
         } catch (InvalidRecordIDException e) {
            try {
               store.addRecord(data, 0, data.length);
            } catch (Exception e1) {
               saved = false;
            }
         } catch (Exception e) {
            saved = false;
         }
         // The store is closed even after a failed write; if closing itself throws, the outer
         // catch returns false.
         store.closeRecordStore();
         return saved;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Restores a game written by SaveGame and returns false when there is no record or it is not
    * 200 bytes long. m_nIncome is not stored, so both callers run UpdateDay(0) after a successful
    * load.
    */
   private boolean LoadGame() {
      try {
         RecordStore store = RecordStore.openRecordStore("game2", true);
         byte[] record;
         try {
            // The store is closed in finally before parsing, so a missing record (getRecord
            // throwing) still closes it; the outer catch then reports no save.
            record = store.getRecord(1);
         } finally {
            store.closeRecordStore();
         }
         // A record of any other length is rejected before any field is changed.
         if(record.length != 200) {
            return false;
         }
         // Clears the per-battle counters first; the saved grid then replaces the cleared cells.
         InitBattleBuffer();
         m_nGold = ReadInt(record, 0);
         m_nLoopX = 0;
         m_nLoopY = 10;
         while(m_nLoopX < m_anArmySize.length) {
            m_anArmySize[m_nLoopX] = ReadInt(record, m_nLoopY);
            m_nLoopX++;
            m_nLoopY += 5;
         }
         m_nLoopX = 0;
         m_nLoopY = 40;
         while(m_nLoopX < m_anUnitAdd.length) {
            m_anUnitAdd[m_nLoopX] = ReadInt(record, m_nLoopY);
            m_nLoopX++;
            m_nLoopY += 5;
         }
         int pos = 70;
         // Reading a byte into an int sign-extends it, which mirrors the one-byte truncation in
         // SaveGame.
         m_nFuncState_aMenuPos = record[pos++];
         m_nYear = record[pos++];
         m_nMonth = record[pos++];
         m_nReturnState = record[pos++];
         m_nEvent_UpLvl = record[pos++];
         m_nEvent_Action = record[pos++];
         m_aftInt = record[pos++];
         m_aftInt2 = record[pos++];
         m_anSelectXPos = record[pos++];
         m_anSelectYPos = record[pos++];
         m_nLoopX = record[pos++];
         m_nLoopY = record[pos++];
         m_nFrameCount = record[pos++];
         for(m_nLoopX = 0; m_nLoopX < m_anVillageLevel.length; m_nLoopX++) {
            m_anVillageLevel[m_nLoopX] = record[pos++];
         }
         for(m_nLoopX = 0; m_nLoopX < m_anTechLevel.length; m_nLoopX++) {
            m_anTechLevel[m_nLoopX] = record[pos++];
         }
         for(m_nLoopX = 0; m_nLoopX < m_anBuildLevel.length; m_nLoopX++) {
            m_anBuildLevel[m_nLoopX] = record[pos++];
         }
         for(m_nLoopX = 0; m_nLoopX < 6; m_nLoopX++) {
            for(m_nLoopY = 0; m_nLoopY < 6; m_nLoopY++) {
               m_anMapShow[m_nLoopX][m_nLoopY] = record[pos++];
            }
         }
         for(m_nLoopX = 0; m_nLoopX < 5; m_nLoopX++) {
            for(m_nLoopY = 0; m_nLoopY < 5; m_nLoopY++) {
               m_aBattle[m_nLoopX][m_nLoopY] = record[pos++];
            }
         }
         return true;
      } catch (Exception e) {
         System.out.println("readGame error: " + e.toString());
         return false;
      }
   }

   /**
    * Loads from the absolute /res/ path. On failure it logs and returns null, and the caller's
    * field keeps that null.
    */
   private Image LoadImage(String name) {
      try {
         return Image.createImage("/res/" + name);
      } catch (Exception e) {
         System.out.println("img error: " + e.toString());
         return null;
      }
   }

   /**
    * Loads every image used after boot; the six building pictures are build0.png to build5.png,
    * loaded in index order.
    */
   private void LoadMedia() {
      m_imgMainBG = LoadImage("bg.png");
      m_imgBorder0 = LoadImage("border0.png");
      m_imgBorder1 = LoadImage("border1.png");
      m_imgBorder2 = LoadImage("border2.png");
      m_imgBorder3 = LoadImage("border3.png");
      for(m_nLoopX = 0; m_nLoopX < m_imgBuild.length; m_nLoopX++) {
         m_imgBuild[m_nLoopX] = LoadImage("build" + m_nLoopX + ".png");
      }
      m_imgBullet_A = LoadImage("abullet.png");
      m_imgBullet_B = LoadImage("ebullet.png");
      m_imgCursor = LoadImage("cursor.png");
      m_imgLable = LoadImage("head.png");
      m_imgMap = LoadImage("map.png");
      m_imgCursorMap = LoadImage("mapBorder.png");
      m_imgNumber = LoadImage("num.png");
      m_imgPeople = LoadImage("people.png");
      m_imgTime = LoadImage("time.png");
      m_imgMenuBG = LoadImage("menuBg.png");
      m_imgBattleMap = LoadImage("warMap.png");
      m_imgExplo = LoadImage("boom.png");
      m_imgMsg = LoadImage("over.png");
   }

   /**
    * Creates the MIDI player from res/Hero.mid. Class.getResourceAsStream resolves that relative
    * name against the class's package, which for this default-package class is the jar root.
    */
   private void InitMedia() {
      try {
         // The MIDI player is created again each time the canvas is shown after hideNotify has
         // closed and dropped it.
         m_Mid = Manager.createPlayer(getClass().getResourceAsStream("res/Hero.mid"), "audio/midi");
      } catch (Exception e) {
         System.out.println("initSound: " + e.toString());
      }
   }

   /**
    * realize and start are called on every frame that music is on, and stop on every frame that it
    * is off. Any exception, including one from a null player, is logged and does not stop the
    * loop.
    */
   private void SetMusic(boolean on) {
      try {
         if(on) {
            m_Mid.realize();
            m_Mid.start();
         } else {
            m_Mid.stop();
         }
      } catch (Exception e) {
         System.out.println("setSound: " + e.toString());
      }
   }

   /**
    * The unsigned shift drops the sign bit, so the remainder is in 0 to bound - 1. Example:
    * nextInt() = -7 becomes 2147483644, and % 6 gives 4. bound must be positive.
    */
   private int Rand(int bound) {
      return (m_rRand.nextInt() >>> 1) % bound;
   }

   // mode 0 only recomputes the daily income, any other mode also ends the day
   private void UpdateDay(int mode) {
      // Income from building 0 (1000, 2000 or 4000 at levels 1 to 3) plus building 2 (100 or 500
      // at levels 1 and 2). Example: levels 2 and 1 give 2100.
      int income = 0;
      if(m_anBuildLevel[0] == 1) {
         income += 1000;
      } else if(m_anBuildLevel[0] == 2) {
         income += 2000;
      } else if(m_anBuildLevel[0] == 3) {
         income += 4000;
      }
      if(m_anBuildLevel[2] == 1) {
         income += 100;
      } else if(m_anBuildLevel[2] == 2) {
         income += 500;
      }
      if(mode == 0) {
         m_nIncome = income;
         return;
      }
      // Ending a day advances the day counter before the seventh-day check, so the check sees the
      // new day.
      m_nMonth++;
      // After day 28 the counter restarts at 1 and m_nYear advances.
      if(m_nMonth > 28) {
         if(m_nMonth % 7 == 0) {
            m_anUnitAdd[0] += 10 * m_anVillageLevel[0];
            m_anUnitAdd[1] += 8 * m_anVillageLevel[1];
            m_anUnitAdd[2] += 4 * m_anVillageLevel[2];
            m_anUnitAdd[3] += 2 * m_anVillageLevel[3];
            m_anUnitAdd[4] += 1 * m_anVillageLevel[4];
         }
         m_nMonth = 1;
         m_nYear++;
         // m_nYear runs from 1 to 11 and then starts again at 1.
         if(m_nYear >= 12) {
            m_nYear = 1;
         }
      }
      // Every seventh day adds recruits per type at 10, 8, 4, 2 and 1 times that type's village
      // level. Example: village levels 1 and 2 for types 0 and 1 add 10 and 16.
      if(m_nMonth % 7 == 0) {
         m_anUnitAdd[0] += 10 * m_anVillageLevel[0];
         m_anUnitAdd[1] += 8 * m_anVillageLevel[1];
         m_anUnitAdd[2] += 4 * m_anVillageLevel[2];
         m_anUnitAdd[3] += 2 * m_anVillageLevel[3];
         m_anUnitAdd[4] += 1 * m_anVillageLevel[4];
      }
      // The day's income is added and capped at 99999, the largest value DisSmallNumber can draw.
      m_nGold += income;
      if(m_nGold > 99999) {
         m_nGold = 99999;
      }
      // New day: the one-action and one-upgrade limits are lifted.
      m_nEvent_UpLvl = 0;
      m_nEvent_Action = 0;
   }

   /**
    * Fills the screen black and leaves the clip on the full screen for the draws that follow.
    */
   private void clearScreen(Graphics graphics) {
      graphics.setClip(0, 0, 176, 208);
      graphics.setColor(0);
      graphics.fillRect(m_nScreenHeightTranslate, m_nScreenWidthTranslate, 176, 208);
      graphics.setClip(m_nScreenHeightTranslate, m_nScreenWidthTranslate, 176, 208);
   }

   /**
    * Breaks text into m_vLabText lines no wider than width pixels in m_aSelectFont, splitting also
    * at each '\n'; LabPos chooses each split. A trailing '\n' leaves one empty last line.
    */
   private void LabWrite(String text, int width) {
      m_vLabText = new Vector();
      while(true) {
         int pos = LabPos(text, width);
         // 0 means the rest fits on one line, so it is added whole and the loop ends.
         if(pos == 0) {
            m_vLabText.addElement(text);
            return;
         }
         String line;
         // At a newline split the '\n' is the last character of the chunk and is dropped from the
         // line, but still skipped in the remaining text.
         if(text.charAt(pos - 1) == '\n') {
            line = text.substring(0, pos - 1);
         } else {
            line = text.substring(0, pos);
         }
         m_vLabText.addElement(line);
         text = text.substring(pos, text.length());
      }
   }

   /**
    * Returns where the next line ends: 0 if the whole text fits, otherwise the index after the
    * line break. It uses m_nLoopX as its index, so it overwrites that field.
    */
   private int LabPos(String text, int width) {
      int last = 0;
      int lineWidth = 0;
      m_nLoopX = 0;
      while(m_nLoopX < text.length()) {
         if(text.charAt(m_nLoopX) == '\n') {
            // A leading '\n' returns 1, so LabWrite adds an empty line and skips the newline.
            if(m_nLoopX == 0) {
               return last + 1;
            }
            // For a '\n' at index i, last is i - 1, so this returns i + 1 and the character before
            // the split is the newline. Example: "ab\ncd" splits at 3 into "ab" and "cd".
            return last + 2;
         }
         // Returns the index of the first character that no longer fits. If every character were
         // 12 pixels wide and width 130, the 11th character reaches 132, so the split is at 10. A
         // single character wider than width still makes a one-character line.
         if((lineWidth += m_aSelectFont.charWidth(text.charAt(m_nLoopX))) > width) {
            return last + 1;
         }
         last = m_nLoopX;
         m_nLoopX++;
      }
      return 0;
   }

   /**
    * Draws a non-negative number of up to five digits with 6-pixel glyphs. For each digit it clips
    * a 6 by 7 cell and shifts the glyph strip left by 6 times the digit. Example: 4523 draws 4,
    * then (4523 % 1000) / 100 = 5, then 2, then 3. Numbers above 99999 draw nothing.
    */
   private void DisSmallNumber(Graphics graphics, int number, int x, int y) {
      if(number <= 9) {
         graphics.setClip(x, y, 6, 7);
         graphics.drawImage(m_imgNumber, x - 6 * number, y, 20);
      } else if(number >= 10 && number <= 99) {
         graphics.setClip(x, y, 6, 7);
         graphics.drawImage(m_imgNumber, x - 6 * (number / 10), y, 20);
         graphics.setClip(x + 6, y, 6, 7);
         // The units digit is the number minus its tens times 10, drawn one cell to the right.
         graphics.drawImage(m_imgNumber, x + 6 - 6 * (number - number / 10 * 10), y, 20);
      } else if(number >= 100 && number <= 999) {
         graphics.setClip(x, y, 6, 7);
         graphics.drawImage(m_imgNumber, x - 6 * (number / 100), y, 20);
         int digit = 1;
         int divisor = 100;
         while(digit <= 2) {
            graphics.setClip(x + 6 * digit, y, 6, 7);
            // On each round the divisor drops by 10, so (number % divisor) / (divisor / 10) picks
            // the next lower digit.
            graphics.drawImage(m_imgNumber, x + 6 * digit - 6 * ((number - number / divisor * divisor) / (divisor / 10)), y, 20);
            digit++;
            divisor /= 10;
         }
      } else if(number >= 1000 && number <= 9999) {
         graphics.setClip(x, y, 6, 7);
         graphics.drawImage(m_imgNumber, x - 6 * (number / 1000), y, 20);
         int digit = 1;
         int divisor = 1000;
         while(digit <= 3) {
            graphics.setClip(x + 6 * digit, y, 6, 7);
            graphics.drawImage(m_imgNumber, x + 6 * digit - 6 * ((number - number / divisor * divisor) / (divisor / 10)), y, 20);
            digit++;
            divisor /= 10;
         }
      } else if(number >= 10000 && number <= 99999) {
         graphics.setClip(x, y, 6, 7);
         graphics.drawImage(m_imgNumber, x - 6 * (number / 10000), y, 20);
         int digit = 1;
         int divisor = 10000;
         while(digit <= 4) {
            graphics.setClip(x + 6 * digit, y, 6, 7);
            graphics.drawImage(m_imgNumber, x + 6 * digit - 6 * ((number - number / divisor * divisor) / (divisor / 10)), y, 20);
            digit++;
            divisor /= 10;
         }
      }
      // Restores the full-screen clip for the caller.
      graphics.setClip(m_nScreenWidthTranslate, m_nScreenHeightTranslate, 176, 208);
   }

   /**
    * Prepares a one-line message box for the game state the caller has already set (24 or 25,
    * which draw m_strText). It also records the state and sub-state to return to. Time is in
    * milliseconds and becomes 100 ms frames; a negative time makes the box wait for a key.
    */
   private void TimingAction(String text, int time, int returnState, int returnFuncState) {
      if(text != null && text != "") {
         m_strText = text;
         if(time >= 0) {
            m_nMsgCountdown = time / 100;
         } else {
            m_nMsgCountdown = -1;
         }
         // The return state goes into m_nPreGameState, which run and UserInput read when the box
         // closes.
         m_nPreGameState = returnState;
         m_nReturnState = returnFuncState;
         return;
      }
      // With no text there is no box: the game state moves to returnState straight away.
      m_nGameState = returnState;
   }

   /**
    * Like TimingAction, but wraps the text to 130 pixels into m_vLabText for the day report drawn
    * in state 22. It does not record a sub-state.
    */
   private void ShowMessage_Sr(String text, int time, int returnState) {
      if(text != null && text != "") {
         LabWrite(text, 130);
         m_nBottomDynamic = 0;
         if(time >= 0) {
            m_nMsgCountdown = time / 100;
         } else {
            m_nMsgCountdown = -1;
         }
         m_nPreGameState = returnState;
         return;
      }
      m_nGameState = returnState;
   }

   /**
    * Wrapped at 117 pixels for the border2 box of states 21 and 23. It also records the sub-state
    * that UserInput or run restores on close.
    */
   private void ShowMessage_Sr2(String text, int time, int returnState, int returnFuncState) {
      if(text != null && text != "") {
         LabWrite(text, 117);
         m_nBottomDynamic = 0;
         if(time >= 0) {
            m_nMsgCountdown = time / 100;
         } else {
            m_nMsgCountdown = -1;
         }
         m_nPreGameState = returnState;
         m_nReturnState = returnFuncState;
         return;
      }
      m_nGameState = returnState;
   }

   /**
    * Applies the pending action for the current top-level state; state 20 is handed to MapInput.
    */
   private void UserInput() {
      switch(m_nGameState) {
      case 2:
      case 10:
         // Menu cursor wraps at both ends, and returning right away leaves the other checks for
         // the next frame.
         if(m_byMenuAction == 1) {
            m_aMenuPos--;
            if(m_aMenuPos < 0) {
               m_aMenuPos = m_aMenuSize - 1;
            }
            return;
         }
         if(m_byMenuAction == 2) {
            m_aMenuPos++;
            if(m_aMenuPos > m_aMenuSize - 1) {
               m_aMenuPos = 0;
            }
            return;
         }
         // Only actions 5 and 6 choose a row. Action 7 in the in-game menu returns straight to the
         // town view.
         if(m_byMenuAction != 6 && m_byMenuAction != 5) {
            if(m_byMenuAction == 7 && m_nGameState == 10) {
               m_nGameState = 20;
               m_nFuncState = 0;
               m_byMenuAction = 0;
            }
            return;
         }
         // Main menu rows: new game, load, music, two text pages, exit.
         if(m_nGameState == 2) {
            switch(m_aMenuPos) {
            case 0:
               // New game goes through the NANDU_STR choice first; m_nPreGameState 2 lets action 7
               // there come back here.
               m_nPreGameState = 2;
               m_nGameState = 5;
               m_aMenuSize = NANDU_STR.length;
               break;
            case 1:
               // A successful load goes straight to the town view; UpdateDay(0) restores
               // m_nIncome, which the record does not hold.
               if(LoadGame()) {
                  m_nGameState = 20;
                  m_nFuncState = 0;
                  m_bLoadViewMap = true;
                  UpdateDay(0);
                  break;
               }
               // Failed load: a message box over the menu (state 25) for 3 seconds, returning to
               // the main menu.
               m_nGameState = 25;
               TimingAction("\u6ca1\u6709\u8fdb\u5ea6", 3000, 2, 0);
               break;
            case 2:
               if(m_bMidiOn) {
                  m_bMidiOn = false;
                  break;
               }
               m_bMidiOn = true;
               break;
            case 3:
               m_nPreGameState = 2;
               m_nGameState = 3;
               LabWrite("\u6e38\u620f\u7b80\u4ecb\uff1a\u6570\u5343\u5e74\u524d\uff0c\u8fd9\u7247\u571f\u5730\u4e0a\u7684\u56fd\u5bb6\u906d\u53d7\u5230\u4e86\u5165\u4fb5\u8005\u7684\u6c89\u91cd\u6253\u51fb\u3002\u88ab\u8feb\u80cc\u4e95\u79bb\u4e61\uff0c\u6d41\u843d\u56db\u65b9\u3002\u800c\u5165\u4fb5\u8005\u5728\u8fd9\u91cc\u5b9a\u5c45\u540e\uff0c\u5206\u88c2\u6210\u51e0\u4e2a\u5c0f\u56fd\u3002\u73b0\u5728\uff0c\u5f53\u521d\u6218\u8d25\u8005\u7684\u540e\u88d4\u56de\u6765\u590d\u4ec7\uff0c\u4ed6\u4eec\u8981\u6d17\u5237\u81ea\u5df1\u5148\u7956\u7684\u803b\u8fb1\u3002\n\u6e38\u620f\u89c4\u5219\uff1a\u76f8\u5173\u6761\u4ef6\u6ee1\u8db3\u540e\u624d\u5efa\u9020\u6216\u5347\u7ea7\u5efa\u7b51\u7269\uff0c\u6e38\u620f\u4e2d\u6253\u8d25\u5730\u56fe\u4e2d\u6240\u6709\u654c\u4eba\u624d\u80fd\u53d6\u5f97\u6700\u7ec8\u7684\u80dc\u5229\u3002\n\u6e38\u620f\u64cd\u4f5c\uff1a\u6e38\u620f\u4e3b\u9875\u9762\u4e2d\u65b9\u5411\u952e\u4e0a\u4e0b\u548c\u6570\u5b572\u30018\u952e\u63a7\u5236\u5149\u6807\u79fb\u52a8\uff0c\u4e2d\u95f4\u786e\u5b9a\u952e\u547c\u51fa\u6e38\u620f\u9009\u9879\u83dc\u5355\uff0c\u5de6\u8f6f\u952e\u786e\u5b9a\u64cd\u4f5c\uff0c\u53f3\u8f6f\u952e\u53d6\u6d88\u64cd\u4f5c\u3002\u6e38\u620f\u4e3b\u9875\u9762\u53f3\u8f6f\u952e\u5f39\u51fa\u7cfb\u7edf\u83dc\u5355\uff0c\u5de6\u8f6f\u952e\u7ed3\u675f\u56de\u5408\uff1b\u6218\u6597\u4e2d\uff0c\u65b9\u5411\u952e\u63a7\u5236\u4eba\u7269\u79fb\u52a8\u548c\u9009\u62e9\u654c\u4eba\uff0c\u6309\u786e\u8ba4\u952e\u8fdb\u884c\u653b\u51fb\u3002\u58eb\u5175\u5206\u4e3a\u8fdc\u7a0b\u90e8\u961f\u548c\u8fd1\u6218\u90e8\u961f\uff0c\u8fd1\u6218\u90e8\u961f\u9700\u8981\u79fb\u52a8\u5230\u654c\u4eba\u8fd1\u524d\u624d\u80fd\u653b\u51fb\u5230\u654c\u4eba\uff0c\u4e14\u6bcf\u6b21\u53ea\u80fd\u79fb\u52a8\u4e24\u6b65,\u9ec4\u8272\u65b9\u6846\u4e3a\u63a7\u5236\u7684\u90e8\u961f,\u7eff\u8272\u65b9\u6846\u4e3a\u79fb\u52a8\u8303\u56f4\uff0c\u7ea2\u8272\u65b9\u6846\u9009\u62e9\u653b\u51fb\u654c\u4eba\u3002\n",
                     m_nScreenWidthTranslate + 176 - 20);
               break;
            case 4:
               m_nPreGameState = 2;
               m_nGameState = 4;
               LabWrite("\u82f1\u96c4\u65e0\u654c\uff0d\u91cd\u5f52\u6545\u571f v1.0\n\u793a\u4f8b\u5de5\u4f5c\u5ba4\n\u5ba2\u670d\u7535\u8bdd: (000)00000000\n\u5ba2\u670d\u4fe1\u7bb1\uff1asupport@studio.example\n",
                     m_nScreenWidthTranslate + 176 - 20);
               break;
            case 5:
               ExitGame();
               break;
            default:
               break;
            }
         } else if(m_nGameState == 10) {
            // In-game menu rows: resume, save, load, music, two text pages, end game.
            switch(m_aMenuPos) {
            case 0:
               m_nGameState = 20;
               m_nFuncState = 0;
               break;
            case 1:
               m_nGameState = 25;
               // The outcome is shown for 3 seconds over this menu, which the box then returns to.
               if(SaveGame()) {
                  TimingAction("\u4fdd\u5b58\u6210\u529f", 3000, 10, 0);
                  break;
               }
               TimingAction("\u4fdd\u5b58\u5931\u8d25", 3000, 10, 0);
               break;
            case 2:
               if(LoadGame()) {
                  m_nGameState = 20;
                  m_nFuncState = 0;
                  m_bLoadViewMap = true;
                  UpdateDay(0);
                  break;
               }
               m_nGameState = 25;
               TimingAction("\u6ca1\u6709\u8fdb\u5ea6", 3000, 10, 0);
               break;
            case 3:
               if(m_bMidiOn) {
                  m_bMidiOn = false;
                  break;
               }
               m_bMidiOn = true;
               break;
            case 4:
               // The text pages return through m_bLoadViewMap, which is true here, so they come
               // back to this menu.
               m_nPreGameState = 20;
               m_nGameState = 3;
               m_nBottomDynamic = 0;
               LabWrite("\u6e38\u620f\u7b80\u4ecb\uff1a\u6570\u5343\u5e74\u524d\uff0c\u8fd9\u7247\u571f\u5730\u4e0a\u7684\u56fd\u5bb6\u906d\u53d7\u5230\u4e86\u5165\u4fb5\u8005\u7684\u6c89\u91cd\u6253\u51fb\u3002\u88ab\u8feb\u80cc\u4e95\u79bb\u4e61\uff0c\u6d41\u843d\u56db\u65b9\u3002\u800c\u5165\u4fb5\u8005\u5728\u8fd9\u91cc\u5b9a\u5c45\u540e\uff0c\u5206\u88c2\u6210\u51e0\u4e2a\u5c0f\u56fd\u3002\u73b0\u5728\uff0c\u5f53\u521d\u6218\u8d25\u8005\u7684\u540e\u88d4\u56de\u6765\u590d\u4ec7\uff0c\u4ed6\u4eec\u8981\u6d17\u5237\u81ea\u5df1\u5148\u7956\u7684\u803b\u8fb1\u3002\n\u6e38\u620f\u89c4\u5219\uff1a\u76f8\u5173\u6761\u4ef6\u6ee1\u8db3\u540e\u624d\u5efa\u9020\u6216\u5347\u7ea7\u5efa\u7b51\u7269\uff0c\u6e38\u620f\u4e2d\u6253\u8d25\u5730\u56fe\u4e2d\u6240\u6709\u654c\u4eba\u624d\u80fd\u53d6\u5f97\u6700\u7ec8\u7684\u80dc\u5229\u3002\n\u6e38\u620f\u64cd\u4f5c\uff1a\u6e38\u620f\u4e3b\u9875\u9762\u4e2d\u65b9\u5411\u952e\u4e0a\u4e0b\u548c\u6570\u5b572\u30018\u952e\u63a7\u5236\u5149\u6807\u79fb\u52a8\uff0c\u4e2d\u95f4\u786e\u5b9a\u952e\u547c\u51fa\u6e38\u620f\u9009\u9879\u83dc\u5355\uff0c\u5de6\u8f6f\u952e\u786e\u5b9a\u64cd\u4f5c\uff0c\u53f3\u8f6f\u952e\u53d6\u6d88\u64cd\u4f5c\u3002\u6e38\u620f\u4e3b\u9875\u9762\u53f3\u8f6f\u952e\u5f39\u51fa\u7cfb\u7edf\u83dc\u5355\uff0c\u5de6\u8f6f\u952e\u7ed3\u675f\u56de\u5408\uff1b\u6218\u6597\u4e2d\uff0c\u65b9\u5411\u952e\u63a7\u5236\u4eba\u7269\u79fb\u52a8\u548c\u9009\u62e9\u654c\u4eba\uff0c\u6309\u786e\u8ba4\u952e\u8fdb\u884c\u653b\u51fb\u3002\u58eb\u5175\u5206\u4e3a\u8fdc\u7a0b\u90e8\u961f\u548c\u8fd1\u6218\u90e8\u961f\uff0c\u8fd1\u6218\u90e8\u961f\u9700\u8981\u79fb\u52a8\u5230\u654c\u4eba\u8fd1\u524d\u624d\u80fd\u653b\u51fb\u5230\u654c\u4eba\uff0c\u4e14\u6bcf\u6b21\u53ea\u80fd\u79fb\u52a8\u4e24\u6b65,\u9ec4\u8272\u65b9\u6846\u4e3a\u63a7\u5236\u7684\u90e8\u961f,\u7eff\u8272\u65b9\u6846\u4e3a\u79fb\u52a8\u8303\u56f4\uff0c\u7ea2\u8272\u65b9\u6846\u9009\u62e9\u653b\u51fb\u654c\u4eba\u3002\n",
                     m_nScreenWidthTranslate + 176 - 20);
               m_aMenuSize = MENU_STR_OPT.length;
               m_aMenuPos = 0;
               break;
            case 5:
               m_nPreGameState = 20;
               m_nGameState = 4;
               m_nBottomDynamic = 0;
               LabWrite("\u82f1\u96c4\u65e0\u654c\uff0d\u91cd\u5f52\u6545\u571f v1.0\n\u793a\u4f8b\u5de5\u4f5c\u5ba4\n\u5ba2\u670d\u7535\u8bdd: (000)00000000\n\u5ba2\u670d\u4fe1\u7bb1\uff1asupport@studio.example\n",
                     m_nScreenWidthTranslate + 176 - 20);
               m_aMenuSize = MENU_STR_OPT.length;
               m_aMenuPos = 0;
               break;
            case 6:
               // Ending the game goes to the title with m_nPreGameState 1, so the next key opens
               // the main menu without reloading the title image.
               m_nGameState = 1;
               m_nFuncState = 0;
               m_byMenuAction = 0;
               m_aMenuSize = MENU_STR_MAIN.length;
               m_aMenuPos = 0;
               m_nPreGameState = 1;
               break;
            default:
               break;
            }
         }
         // Every row choice clears the action, so one press picks a row only once.
         m_byMenuAction = 0;
         return;
      case 3:
      case 4:
         // Leaving a text page returns to whichever menu matches m_bLoadViewMap and resets the
         // list size for it.
         if(m_byMenuAction == 7) {
            m_nGameState = m_bLoadViewMap ? 10 : 2;
            m_byMenuAction = 0;
            m_nBottomDynamic = 0;
            m_aMenuSize = m_bLoadViewMap ? MENU_STR_OPT.length : MENU_STR_MAIN.length;
            m_aMenuPos = 0;
            return;
         }
         if(m_byMenuAction == 1) {
            if(m_nGameState == 3) {
               m_nBottomDynamic--;
               if(m_nBottomDynamic <= 0) {
                  m_nBottomDynamic = 0;
               }
            }
            break;
         }
         if(m_byMenuAction == 2 && m_nBottomDynamic + 1 >= 0 && m_nGameState == 3) {
            m_nBottomDynamic++;
            if(m_nBottomDynamic >= 30) {
               m_nBottomDynamic = 30;
            }
         }
         break;
      case 5:
         // Up and down change m_nDifficulty at once, so the highlighted row is the chosen one;
         // action 7 goes back to the main menu.
         if(m_byMenuAction != 6 && m_byMenuAction != 5) {
            if(m_byMenuAction == 7) {
               m_nGameState = m_nPreGameState;
               m_aMenuPos = 0;
               m_aMenuSize = MENU_STR_MAIN.length;
               m_nBottomDynamic = 0;
               m_byMenuAction = 0;
               return;
            }
            if(m_byMenuAction == 1) {
               m_aMenuPos--;
               if(m_aMenuPos < 0) {
                  m_aMenuPos = m_aMenuSize - 1;
               }
               m_nDifficulty = m_aMenuPos;
               return;
            }
            if(m_byMenuAction == 2) {
               m_aMenuPos++;
               if(m_aMenuPos > m_aMenuSize - 1) {
                  m_aMenuPos = 0;
               }
               m_nDifficulty = m_aMenuPos;
               return;
            }
            break;
         }
         // Choosing starts the intro scroll, wrapping its text to 130 pixels.
         m_nGameState = 6;
         m_nPreGameState = 5;
         LabWrite("\u6545\u4e61\u6211\u4eec\u56de\u6765\u4e86\uff0c\u8fd9\u6b21\u6211\u4eec\u518d\u4e5f\u4e0d\u4f1a\u79bb\u5f00\u4f60\u4e86\uff0c\u5148\u7956\u4eec\u7684\u803b\u8fb1\u8981\u7531\u6211\u4eec\u6765\u6d17\u5237\uff0c\u6211\u4eec\u8981\u654c\u4eba\u7684\u9c9c\u8840\u53d8\u6210\u80a5\u6c83\u7684\u571f\u5730\uff0c\u8981\u654c\u4eba\u7684\u5c38\u9aa8\u6765\u6784\u67b6\u6211\u4eec\u65b0\u7684\u5821\u5792\u3002",
               130);
         m_nBottomDynamic = 0;
         // m_nDifficulty is set before RestartMap because RestartMap reads it for the starting
         // gold.
         m_nDifficulty = m_aMenuPos;
         RestartMap();
         InitBattleBuffer();
         m_byMenuAction = 0;
         return;
      case 6:
         // Action 7 skips the intro and goes straight to the town view with a game marked in
         // progress.
         if(m_byMenuAction == 7) {
            m_nGameState = 20;
            m_bLoadViewMap = true;
            m_nFuncState = 0;
            m_nBottomDynamic = 0;
            m_byMenuAction = 0;
            return;
         }
         if(m_byMenuAction == 2) {
            // Holding down adds 3 pixels a frame on top of the automatic one; the same end test as
            // in run ends the intro early.
            m_nBottomDynamic += 3;
            if(m_nBottomDynamic - 75 >= m_vLabText.size() * (m_aSelectFontHeight + 1)) {
               m_nGameState = 20;
               m_bLoadViewMap = true;
               m_nFuncState = 0;
               m_nFrameTime = 1;
               m_nBottomDynamic = 0;
               return;
            }
         }
         break;
      case 20:
         MapInput();
         return;
      case 21:
         // End-of-day prompt: select or action 6 confirms, and action 7 cancels back to the town
         // view.
         if(m_byMenuAction != 6 && m_byMenuAction != 5) {
            if(m_byMenuAction == 7) {
               m_nMsgCountdown = -1;
               m_nGameState = m_nPreGameState;
               m_byMenuAction = 0;
               return;
            }
            break;
         }
         // Ends the day first, so gold and recruits are updated before the report lists them.
         UpdateDay(1);
         m_nGameState = 22;
         // The report shows m_nIncome from the last UpdateDay(0). Upgrades always recompute it, so
         // it equals the gold the day just added. Each line gives the pending recruits per type.
         ShowMessage_Sr("\u5f53\u5929\u589e\u52a0\u4e86" + m_nIncome + "G\n" + LABEL_STRING[12]
               + BIANDUI_STRING[0] + m_anUnitAdd[0] + "\n" + LABEL_STRING[12] + BIANDUI_STRING[1] + m_anUnitAdd[1]
               + "\n" + LABEL_STRING[12] + BIANDUI_STRING[2] + m_anUnitAdd[2] + "\n" + LABEL_STRING[12]
               + BIANDUI_STRING[3] + m_anUnitAdd[3] + "\n" + LABEL_STRING[12] + BIANDUI_STRING[4] + m_anUnitAdd[4]
               + "\n", 3000, 20);
         m_byMenuAction = 0;
         return;
      case 22:
         // The day report closes on select, 6 or 7; otherwise its countdown closes it.
         if(m_byMenuAction != 6 && m_byMenuAction != 5 && m_byMenuAction != 7) {
            break;
         }
         m_nMsgCountdown = -1;
         m_nGameState = m_nPreGameState;
         m_byMenuAction = 0;
         return;
      case 23:
      case 24:
      case 25:
         // Message boxes close on select, 6 or 7, restoring the saved sub-state. For an encounter
         // that saved sub-state 20, this starts the battle.
         if(m_byMenuAction != 6 && m_byMenuAction != 5 && m_byMenuAction != 7) {
            break;
         }
         m_nMsgCountdown = -1;
         m_nGameState = m_nPreGameState;
         m_nFuncState = m_nReturnState;
         m_byMenuAction = 0;
         break;
      default:
         break;
      }
   }

   /**
    * Handles input in state 20 by sub-state. Walking, attacking, setup and battle-end states have
    * no case, so keys do nothing while they animate.
    */
   private void MapInput() {
      switch(m_nFuncState) {
      case 0:
         // The town cursor clamps at 0 and 2 instead of wrapping, and a held key keeps moving it
         // each frame.
         if(m_byMenuAction == 1) {
            m_nFuncState_aMenuPos--;
            if(m_nFuncState_aMenuPos <= 0) {
               m_nFuncState_aMenuPos = 0;
            }
            break;
         }
         if(m_byMenuAction == 2) {
            m_nFuncState_aMenuPos++;
            if(m_nFuncState_aMenuPos >= 2) {
               m_nFuncState_aMenuPos = 2;
            }
            break;
         }
         // Town entries: 0 opens the MAP_STR menu, 1 the building list, 2 the TECH_STRING list.
         if(m_byMenuAction == 5) {
            switch(m_nFuncState_aMenuPos) {
            case 0:
               // Only one map action a day: after exploring or hiring, a message box replaces the
               // menu until the next day.
               if(m_nEvent_Action == 1) {
                  m_nGameState = 23;
                  ShowMessage_Sr2("\u4eca\u5929\u5df2\u4e0d\u80fd\u4e0b\u8fbe\u547d\u4ee4\u4e86\uff0c\u8bf7\u660e\u5929\u518d\u6765\uff01", 2000, 20, 0);
                  break;
               }
               m_nFuncState = 1;
               m_aMenuPos = 0;
               m_aMenuSize = MAP_STR.length;
               break;
            case 1:
               if(m_nEvent_UpLvl == 1) {
                  m_nGameState = 23;
                  ShowMessage_Sr2("\u4eca\u5929\u5df2\u4e0d\u80fd\u4e0b\u8fbe\u547d\u4ee4\u4e86\uff0c\u8bf7\u660e\u5929\u518d\u6765\uff01", 2000, 20, 0);
                  break;
               }
               m_nFuncState = 2;
               m_aMenuPos = 0;
               // 3 building rows followed by 5 village rows: rows 0 to 2 index m_anBuildLevel, and
               // rows 3 to 7 index m_anVillageLevel at row - 3.
               m_aMenuSize = m_anBuildLevel.length + m_anVillageLevel.length;
               break;
            case 2:
               if(m_nEvent_UpLvl == 1) {
                  m_nGameState = 23;
                  ShowMessage_Sr2("\u4eca\u5929\u5df2\u4e0d\u80fd\u4e0b\u8fbe\u547d\u4ee4\u4e86\uff0c\u8bf7\u660e\u5929\u518d\u6765\uff01", 2000, 20, 0);
                  break;
               }
               m_nFuncState = 3;
               m_aMenuPos = 0;
               m_aMenuSize = TECH_STRING.length;
               break;
            default:
               break;
            }
            m_byMenuAction = 0;
            return;
         }
         // Action 7 opens the in-game menu with a fresh cursor.
         if(m_byMenuAction == 7) {
            m_nGameState = 10;
            m_aMenuSize = MENU_STR_OPT.length;
            m_aMenuPos = 0;
            m_byMenuAction = 0;
            return;
         }
         // Action 6 asks whether to end the day (state 21); the prompt closes itself after 3
         // seconds.
         if(m_byMenuAction == 6) {
            m_nGameState = 21;
            ShowMessage_Sr2("\u662f\u5426\u7ed3\u675f\u56de\u5408\uff1f", 3000, 20, m_nFuncState);
            m_byMenuAction = 0;
            return;
         }
         break;
      case 1:
      case 2:
      case 3:
      case 7:
         // List navigation shared by the four list sub-states, wrapping at both ends.
         if(m_byMenuAction == 1) {
            m_aMenuPos--;
            if(m_aMenuPos < 0) {
               m_aMenuPos = m_aMenuSize - 1;
            }
            m_byMenuAction = 0;
            return;
         }
         if(m_byMenuAction == 2) {
            m_aMenuPos++;
            if(m_aMenuPos > m_aMenuSize - 1) {
               m_aMenuPos = 0;
            }
            m_byMenuAction = 0;
            return;
         }
         if(m_byMenuAction != 6 && m_byMenuAction != 5) {
            if(m_byMenuAction == 7) {
               m_nFuncState = 0;
               m_aMenuPos = 0;
               m_byMenuAction = 0;
               return;
            }
            break;
         }
         // MAP_STR rows: 0 opens the map cursor for revealing cells (sub-state 4), 1 the map
         // cursor for attacking (sub-state 9), and 2 the BIANDUI_STRING hire list.
         if(m_nFuncState == 1) {
            if(m_aMenuPos == 0) {
               m_anSelectXPos = 0;
               m_anSelectYPos = 0;
               m_nFuncState = 4;
               m_bExplo = true;
            } else if(m_aMenuPos == 1) {
               m_anSelectXPos = 0;
               m_anSelectYPos = 0;
               m_nFuncState = 9;
               m_bExplo = false;
            } else if(m_aMenuPos == 2) {
               m_nFuncState = 7;
               m_aMenuPos = 0;
               m_aMenuSize = BIANDUI_STRING.length;
            }
         } else if(m_nFuncState == 2) {
            // Sets m_strText to the same name the list row shows for that row's level, which the
            // upgrade page then matches. Buildings 0 and 1 clamp level 3 to column 2; villages
            // clamp levels above 1 to column 1.
            if(m_aMenuPos >= 0 && m_aMenuPos <= 2) {
               if(m_aMenuPos == 2 && m_anBuildLevel[m_aMenuPos] == 2) {
                  m_strText = BUILD_MODULE_STRING[2][2];
               } else {
                  m_strText = BUILD_MODULE_STRING[m_aMenuPos][m_anBuildLevel[m_aMenuPos] != 3 ? m_anBuildLevel[m_aMenuPos] : 2];
               }
            } else {
               m_strText = CUN_MODULE_STRING[m_aMenuPos - 3][m_anVillageLevel[m_aMenuPos - 3] < 2 ? m_anVillageLevel[m_aMenuPos - 3] : 1];
            }
            // The upgrade page opens only for rows that can still go up: buildings 0 and 1 below
            // level 3, building 2 below 2, villages below 2.
            if((m_aMenuPos == 0 || m_aMenuPos == 1) && m_anBuildLevel[m_aMenuPos] != 3 || m_aMenuPos == 2 && m_anBuildLevel[m_aMenuPos] != 2 || m_aMenuPos > 2 && m_anVillageLevel[m_aMenuPos - 3] != 2) {
               m_nFuncState = 6;
               m_nFrameCount = 0;
            }
         } else if(m_nFuncState == 3) {
            // TECH_STRING entries are 0 or 1, and only those at 0 open their upgrade page.
            if(m_anTechLevel[m_aMenuPos] != 1) {
               m_nFuncState = 5;
               m_aMenuSize = m_anTechLevel.length;
            }
         } else if(m_nFuncState == 7) {
            // A type can be hired only once its village is at least level 1, because the price
            // column is level - 1.
            if(m_anVillageLevel[m_aMenuPos] == 0) {
               m_nGameState = 23;
               ShowMessage_Sr2("\u7ea7\u522b\u4e0d\u591f\uff0c\u8bf7\u5148\u5347\u7ea7\uff01", 2000, 20, 0);
               m_byMenuAction = 0;
            } else {
               m_nFuncState = 8;
               m_nFrameCount = 0;
            }
         }
         m_byMenuAction = 0;
         return;
      case 4:
      case 9:
         // Map cursor over 6 by 6 cells, wrapping at the edges; a held key moves it every frame.
         if(m_byMenuAction == 1) {
            m_anSelectYPos--;
            if(m_anSelectYPos < 0) {
               m_anSelectYPos = 5;
            }
            break;
         }
         if(m_byMenuAction == 2) {
            m_anSelectYPos++;
            if(m_anSelectYPos > 5) {
               m_anSelectYPos = 0;
            }
            break;
         }
         if(m_byMenuAction == 3) {
            m_anSelectXPos--;
            if(m_anSelectXPos < 0) {
               m_anSelectXPos = 5;
            }
            break;
         }
         if(m_byMenuAction == 4) {
            m_anSelectXPos++;
            if(m_anSelectXPos > 5) {
               m_anSelectXPos = 0;
            }
            break;
         }
         if(m_byMenuAction != 6 && m_byMenuAction != 5) {
            if(m_byMenuAction == 7) {
               m_nFuncState = 1;
               m_byMenuAction = 0;
               return;
            }
            break;
         }
         // Revealing a cell: an unexplored cell triggers a random event, a hidden base becomes a
         // found base, and any other cell only gives a message.
         if(m_nFuncState == 4) {
            m_nGameState = 23;
            // Revealing uses up the day's map action and marks the cell explored before the event
            // is rolled.
            if(m_anMapShow[m_anSelectXPos][m_anSelectYPos] == 0) {
               m_nEvent_Action = 1;
               m_anMapShow[m_anSelectXPos][m_anSelectYPos] = 1;
               // m_nFrameCount is reused for the event index 0 to 8: indexes 0 to 5 change gold,
               // and 6 to 8 mean meeting an army.
               m_nFrameCount = Rand(EVENT_STRING.length);
               if(m_nFrameCount <= 5) {
                  ShowMessage_Sr2(EVENT_STRING[m_nFrameCount], 3000, 20, 0);
                  switch(m_nFrameCount) {
                  case 0:
                     m_nGold += 2000;
                     break;
                  case 1:
                     m_nGold += 1000;
                     break;
                  case 2:
                     m_nGold += 1500;
                     break;
                  case 3:
                     m_nGold -= 1000;
                     break;
                  case 4:
                     m_nGold -= 2000;
                     break;
                  case 5:
                     m_nGold += 4000;
                     break;
                  default:
                     break;
                  }
                  // Gold is kept between 0 and 99999 after the change.
                  if(m_nGold <= 0) {
                     m_nGold = 0;
                  } else if(m_nGold > 99999) {
                     m_nGold = 99999;
                  }
               } else {
                  // Army size grows with m_nYear, and type 4 never appears. Example: in year 1
                  // type 0 has 6 to 10 troops and type 1 has 2 to 4.
                  if(m_nYear == 1) {
                     m_anEnemySize[0] = Rand(5) + 6;
                     m_anEnemySize[1] = Rand(3) + 2;
                     m_anEnemySize[2] = 0;
                     m_anEnemySize[3] = 0;
                  } else if(m_nYear == 2) {
                     m_anEnemySize[0] = Rand(5) + 12;
                     m_anEnemySize[1] = Rand(5) + 6;
                     m_anEnemySize[2] = Rand(3) + 2;
                     m_anEnemySize[3] = 0;
                  } else if(m_nYear == 3) {
                     m_anEnemySize[0] = Rand(5) + 24;
                     m_anEnemySize[1] = Rand(5) + 12;
                     m_anEnemySize[2] = Rand(5) + 6;
                     m_anEnemySize[3] = Rand(3) + 2;
                  } else if(m_nYear >= 4) {
                     m_anEnemySize[0] = Rand(5) + 48;
                     m_anEnemySize[1] = Rand(5) + 24;
                     m_anEnemySize[2] = Rand(5) + 12;
                     m_anEnemySize[3] = Rand(5) + 6;
                  }
                  m_anEnemySize[4] = 0;
                  // Own and enemy totals decide the outcome. Example: 4 own troops against at
                  // least 8 enemies is under twice the enemy, so a battle follows.
                  int armyTotal = m_anArmySize[0] + m_anArmySize[1] + m_anArmySize[2] + m_anArmySize[3] + m_anArmySize[4];
                  int enemyTotal = m_anEnemySize[0] + m_anEnemySize[1] + m_anEnemySize[2] + m_anEnemySize[3] + m_anEnemySize[4];
                  // Return sub-state 20 starts a battle when the box closes; m_bExplo, set when
                  // this map cursor was opened, keeps these enemy counts.
                  if(armyTotal < enemyTotal * 2) {
                     ShowMessage_Sr2(EVENT_STRING[8], 3000, 20, 20);
                  } else if(armyTotal > enemyTotal * 3) {
                     ShowMessage_Sr2(EVENT_STRING[7], 3000, 20, 0);
                     for(m_nLoopX = 0; m_nLoopX < m_anArmySize.length; m_nLoopX++) {
                        m_anArmySize[m_nLoopX] += m_anEnemySize[m_nLoopX];
                     }
                  } else {
                     ShowMessage_Sr2(EVENT_STRING[6], 3000, 20, 0);
                  }
               }
            } else if(m_anMapShow[m_anSelectXPos][m_anSelectYPos] == -1) {
               m_nEvent_Action = 1;
               m_anMapShow[m_anSelectXPos][m_anSelectYPos] = 2;
               ShowMessage_Sr2("\u53d1\u73b0\u654c\u4eba\u57fa\u5730\uff01", 3000, 20, 0);
            } else {
               ShowMessage_Sr2("\u6b64\u5730\u5df2\u88ab\u63a2\u7d22\u8fc7\u4e86\uff01", 3000, 20, m_nFuncState);
            }
         } else if(m_anMapShow[m_anSelectXPos][m_anSelectYPos] <= 0) {
            m_nGameState = 23;
            ShowMessage_Sr2("\u6b64\u5904\u8fd8\u6ca1\u6709\u88ab\u63a2\u7d22\uff01", 3000, 20, m_nFuncState);
         } else if(m_anMapShow[m_anSelectXPos][m_anSelectYPos] == 2) {
            if(m_anArmySize[0] <= 0 && m_anArmySize[1] <= 0 && m_anArmySize[2] <= 0 && m_anArmySize[3] <= 0 && m_anArmySize[4] <= 0) {
               m_nGameState = 23;
               ShowMessage_Sr2("\u65e0\u5175\u653b\u6253\uff01", 3000, 20, 0);
            } else {
               m_nFuncState = 20;
               m_anMapShow[m_anSelectXPos][m_anSelectYPos] = 20;
            }
         } else if(m_anMapShow[m_anSelectXPos][m_anSelectYPos] == 20) {
            m_nGameState = 23;
            ShowMessage_Sr2("\u6b64\u5904\u5df2\u7ecf\u653b\u6253\u5b8c\u6bd5\uff01", 3000, 20, m_nFuncState);
         } else {
            m_nGameState = 23;
            ShowMessage_Sr2("\u6b64\u5904\u6ca1\u6709\u53d1\u73b0\u654c\u4eba\uff01", 3000, 20, m_nFuncState);
         }
         m_byMenuAction = 0;
         return;
      case 5:
         // TECH_STRING upgrade page: select tries the upgrade, and action 7 returns to the list.
         if(m_byMenuAction != 6 && m_byMenuAction != 5) {
            if(m_byMenuAction == 7) {
               m_nFuncState = 3;
               m_aMenuPos = 0;
               m_byMenuAction = 0;
               return;
            }
            break;
         }
         m_nGameState = 23;
         // Gold is checked before prerequisites. Entries 0 and 1 need only gold, 2 needs entry 0,
         // 3 needs entry 2, and 4 needs entry 3. Each success recomputes income and uses up the
         // day's upgrade.
         if(m_anTechLevel[m_aMenuPos] != 1) {
            if(m_nGold >= TECH_UPGRADE_NEED[m_aMenuPos]) {
               if(m_aMenuPos != 0 && m_aMenuPos != 1) {
                  if(m_aMenuPos == 2 && m_anTechLevel[0] == 1) {
                     m_anTechLevel[m_aMenuPos] = 1;
                     m_nGold -= TECH_UPGRADE_NEED[m_aMenuPos];
                     ShowMessage_Sr2("\u5347\u7ea7\u6210\u529f\uff01", 2000, 20, 0);
                     UpdateDay(0);
                     m_nEvent_UpLvl = 1;
                  } else if(m_aMenuPos != 3 && m_aMenuPos != 4 || m_anTechLevel[m_aMenuPos - 1] != 1) {
                     ShowMessage_Sr2("\u60a8\u7684\u6761\u4ef6\u4e0d\u8db3\uff01", 2000, 20, 0);
                  } else {
                     m_anTechLevel[m_aMenuPos] = 1;
                     m_nGold -= TECH_UPGRADE_NEED[m_aMenuPos];
                     ShowMessage_Sr2("\u5347\u7ea7\u6210\u529f\uff01", 2000, 20, 0);
                     UpdateDay(0);
                     m_nEvent_UpLvl = 1;
                  }
               } else {
                  m_anTechLevel[m_aMenuPos] = 1;
                  m_nGold -= TECH_UPGRADE_NEED[m_aMenuPos];
                  ShowMessage_Sr2("\u5347\u7ea7\u6210\u529f\uff01", 2000, 20, 0);
                  UpdateDay(0);
                  m_nEvent_UpLvl = 1;
               }
            } else {
               ShowMessage_Sr2("\u60a8\u7684\u6761\u4ef6\u4e0d\u8db3\uff01", 2000, 20, 0);
            }
         } else {
            ShowMessage_Sr2("\u6b64\u9879\u5df2\u5347\u7ea7\u5b8c\u6bd5\uff01", 2000, 20, 0);
         }
         m_byMenuAction = 0;
         return;
      case 6:
         // Building or village upgrade page: select tries the upgrade, and action 7 returns to the
         // list.
         if(m_byMenuAction != 6 && m_byMenuAction != 5) {
            if(m_byMenuAction == 7) {
               m_nFuncState = 2;
               m_aMenuPos = 0;
               m_byMenuAction = 0;
               return;
            }
            break;
         }
         m_nGameState = 23;
         // Repeats the maxed-out test of the list, so the page refuses a row that is already at
         // its top level.
         if((m_aMenuPos != 0 && m_aMenuPos != 1 || m_anBuildLevel[m_aMenuPos] < 3) && (m_aMenuPos != 2 || m_anBuildLevel[2] < 2) && (m_aMenuPos < 3 || m_aMenuPos > m_aMenuSize - 1 || m_anVillageLevel[m_aMenuPos - 3] < 2)) {
            // The cost is read at the current level. Example: building 1 at level 1 needs
            // BUILD_UPGRADE_NEED[1][1] = 3000, and village 0 at level 0 needs
            // CRE_UPGRADE_NEED[0][0] = 500.
            if(m_aMenuPos >= 0 && m_aMenuPos <= 2 && m_nGold < BUILD_UPGRADE_NEED[m_aMenuPos][m_anBuildLevel[m_aMenuPos]] || m_aMenuPos >= 3 && m_aMenuPos <= 7 && m_nGold < CRE_UPGRADE_NEED[m_aMenuPos - 3][m_anVillageLevel[m_aMenuPos - 3]]) {
               ShowMessage_Sr2("\u60a8\u7684\u6761\u4ef6\u4e0d\u8db3\uff01", 2000, 20, 0);
            } else if(m_aMenuPos == 0) {
               // Building 0 reaches level 2 only once building 2 exists, and level 3 only once
               // building 1 is at level 2 or more.
               if(m_anBuildLevel[m_aMenuPos] == 1 && m_anBuildLevel[2] >= 1) {
                  m_anBuildLevel[m_aMenuPos] = 2;
                  m_nGold -= BUILD_UPGRADE_NEED[m_aMenuPos][1];
                  ShowMessage_Sr2("\u5347\u7ea7\u6210\u529f\uff01", 2000, 20, 0);
                  UpdateDay(0);
                  m_nEvent_UpLvl = 1;
               } else if(m_anBuildLevel[m_aMenuPos] == 2 && m_anBuildLevel[1] >= 2) {
                  m_anBuildLevel[m_aMenuPos] = 3;
                  m_nGold -= BUILD_UPGRADE_NEED[m_aMenuPos][2];
                  ShowMessage_Sr2("\u5347\u7ea7\u6210\u529f\uff01", 2000, 20, 0);
                  UpdateDay(0);
                  m_nEvent_UpLvl = 1;
               } else {
                  ShowMessage_Sr2("\u60a8\u7684\u6761\u4ef6\u4e0d\u8db3\uff01", 2000, 20, 0);
               }
            } else if(m_aMenuPos == 1) {
               // Building 1 reaches level 2 only once building 0 is at level 2; level 3 has no
               // further prerequisite.
               if(m_anBuildLevel[m_aMenuPos] == 1 && m_anBuildLevel[0] >= 2) {
                  m_anBuildLevel[m_aMenuPos] = 2;
                  m_nGold -= BUILD_UPGRADE_NEED[m_aMenuPos][1];
                  ShowMessage_Sr2("\u5347\u7ea7\u6210\u529f\uff01", 2000, 20, 0);
                  UpdateDay(0);
                  m_nEvent_UpLvl = 1;
               } else if(m_anBuildLevel[m_aMenuPos] == 2) {
                  m_anBuildLevel[m_aMenuPos] = 3;
                  m_nGold -= BUILD_UPGRADE_NEED[m_aMenuPos][2];
                  ShowMessage_Sr2("\u5347\u7ea7\u6210\u529f\uff01", 2000, 20, 0);
                  UpdateDay(0);
                  m_nEvent_UpLvl = 1;
               } else {
                  ShowMessage_Sr2("\u60a8\u7684\u6761\u4ef6\u4e0d\u8db3\uff01", 2000, 20, 0);
               }
            } else if(m_aMenuPos == 2) {
               // Building 2 is built without prerequisites; its level 2 needs buildings 0 and 1
               // both at level 3.
               if(m_anBuildLevel[m_aMenuPos] == 0) {
                  m_anBuildLevel[m_aMenuPos] = 1;
                  m_nGold -= BUILD_UPGRADE_NEED[m_aMenuPos][0];
                  ShowMessage_Sr2("\u5347\u7ea7\u6210\u529f\uff01", 2000, 20, 0);
                  UpdateDay(0);
                  m_nEvent_UpLvl = 1;
               } else if(m_anBuildLevel[m_aMenuPos] == 1 && m_anBuildLevel[0] >= 3 && m_anBuildLevel[1] >= 3) {
                  m_anBuildLevel[m_aMenuPos] = 2;
                  m_nGold -= BUILD_UPGRADE_NEED[m_aMenuPos][1];
                  ShowMessage_Sr2("\u5347\u7ea7\u6210\u529f\uff01", 2000, 20, 0);
                  UpdateDay(0);
                  m_nEvent_UpLvl = 1;
               } else {
                  ShowMessage_Sr2("\u60a8\u7684\u6761\u4ef6\u4e0d\u8db3\uff01", 2000, 20, 0);
               }
            } else if(m_aMenuPos != 3 && m_aMenuPos != 4) {
               // Village 2 needs villages 0 and 1 for level 1. For level 2 it needs village 1 at
               // level 2 and TECH_STRING entry 2.
               if(m_aMenuPos == 5) {
                  if(m_anVillageLevel[m_aMenuPos - 3] == 0 && m_anVillageLevel[0] >= 1 && m_anVillageLevel[1] >= 1) {
                     m_anVillageLevel[m_aMenuPos - 3] = 1;
                     m_nGold -= CRE_UPGRADE_NEED[m_aMenuPos - 3][0];
                     ShowMessage_Sr2("\u5347\u7ea7\u6210\u529f\uff01", 2000, 20, 0);
                     UpdateDay(0);
                     m_nEvent_UpLvl = 1;
                  } else if(m_anVillageLevel[m_aMenuPos - 3] == 1 && m_anVillageLevel[1] >= 2 && m_anTechLevel[m_aMenuPos - 3] >= 1) {
                     m_anVillageLevel[m_aMenuPos - 3] = 2;
                     m_nGold -= CRE_UPGRADE_NEED[m_aMenuPos - 3][1];
                     ShowMessage_Sr2("\u5347\u7ea7\u6210\u529f\uff01", 2000, 20, 0);
                     UpdateDay(0);
                     m_nEvent_UpLvl = 1;
                  } else {
                     ShowMessage_Sr2("\u60a8\u7684\u6761\u4ef6\u4e0d\u8db3\uff01", 2000, 20, 0);
                  }
               } else if(m_aMenuPos == 6) {
                  // Village 3 needs village 2 for level 1 and TECH_STRING entry 3 for level 2.
                  if(m_anVillageLevel[m_aMenuPos - 3] == 0 && m_anVillageLevel[2] >= 1) {
                     m_anVillageLevel[m_aMenuPos - 3] = 1;
                     m_nGold -= CRE_UPGRADE_NEED[m_aMenuPos - 3][0];
                     ShowMessage_Sr2("\u5347\u7ea7\u6210\u529f\uff01", 2000, 20, 0);
                     UpdateDay(0);
                     m_nEvent_UpLvl = 1;
                  } else if(m_anVillageLevel[m_aMenuPos - 3] == 1 && m_anTechLevel[m_aMenuPos - 3] >= 1) {
                     m_anVillageLevel[m_aMenuPos - 3] = 2;
                     m_nGold -= CRE_UPGRADE_NEED[m_aMenuPos - 3][1];
                     ShowMessage_Sr2("\u5347\u7ea7\u6210\u529f\uff01", 2000, 20, 0);
                     UpdateDay(0);
                     m_nEvent_UpLvl = 1;
                  } else {
                     ShowMessage_Sr2("\u60a8\u7684\u6761\u4ef6\u4e0d\u8db3\uff01", 2000, 20, 0);
                  }
               } else if(m_anVillageLevel[m_aMenuPos - 3] == 0 && m_anVillageLevel[3] >= 1) {
                  m_anVillageLevel[m_aMenuPos - 3] = 1;
                  m_nGold -= CRE_UPGRADE_NEED[m_aMenuPos - 3][0];
                  ShowMessage_Sr2("\u5347\u7ea7\u6210\u529f\uff01", 2000, 20, 0);
                  UpdateDay(0);
                  m_nEvent_UpLvl = 1;
               } else if(m_anVillageLevel[m_aMenuPos - 3] == 1 && m_anVillageLevel[3] == 2 && m_anTechLevel[m_aMenuPos - 3] >= 1) {
                  m_anVillageLevel[m_aMenuPos - 3] = 2;
                  m_nGold -= CRE_UPGRADE_NEED[m_aMenuPos - 3][1];
                  ShowMessage_Sr2("\u5347\u7ea7\u6210\u529f\uff01", 2000, 20, 0);
                  UpdateDay(0);
                  m_nEvent_UpLvl = 1;
               } else {
                  ShowMessage_Sr2("\u60a8\u7684\u6761\u4ef6\u4e0d\u8db3\uff01", 2000, 20, 0);
               }
            } else if(m_anVillageLevel[m_aMenuPos - 3] == 0) {
               m_anVillageLevel[m_aMenuPos - 3] = 1;
               m_nGold -= CRE_UPGRADE_NEED[m_aMenuPos - 3][0];
               ShowMessage_Sr2("\u5347\u7ea7\u6210\u529f\uff01", 2000, 20, 0);
               UpdateDay(0);
               m_nEvent_UpLvl = 1;
            } else if(m_anVillageLevel[m_aMenuPos - 3] == 1 && m_anTechLevel[m_aMenuPos - 3] >= 1) {
               m_anVillageLevel[m_aMenuPos - 3] = 2;
               m_nGold -= CRE_UPGRADE_NEED[m_aMenuPos - 3][1];
               ShowMessage_Sr2("\u5347\u7ea7\u6210\u529f\uff01", 2000, 20, 0);
               UpdateDay(0);
               m_nEvent_UpLvl = 1;
            } else {
               ShowMessage_Sr2("\u60a8\u7684\u6761\u4ef6\u4e0d\u8db3\uff01", 2000, 20, 0);
            }
         } else {
            ShowMessage_Sr2("\u6b64\u9879\u5df2\u5347\u7ea7\u5b8c\u6bd5\uff01", 2000, 20, 0);
         }
         m_byMenuAction = 0;
         return;
      case 8:
         // Left hands one hire back and refunds its price. Example: type 1 at village level 2
         // refunds UNIT_PRICE[1][1] = 22. The action is not cleared, so holding the key repeats
         // each frame.
         if(m_byMenuAction == 3 && m_nFrameCount > 0) {
            m_nFrameCount--;
            m_nGold += UNIT_PRICE[m_aMenuPos][m_anVillageLevel[m_aMenuPos] - 1];
            return;
         }
         // Right hires one more, paying at once, while gold covers the price and pending recruits
         // exceed the current count.
         if(m_byMenuAction == 4 && m_nGold >= UNIT_PRICE[m_aMenuPos][m_anVillageLevel[m_aMenuPos] - 1] && m_anUnitAdd[m_aMenuPos] - m_nFrameCount > 0) {
            m_nFrameCount++;
            m_nGold -= UNIT_PRICE[m_aMenuPos][m_anVillageLevel[m_aMenuPos] - 1];
            return;
         }
         if(m_byMenuAction != 5 && m_byMenuAction != 6) {
            if(m_byMenuAction == 7) {
               m_nFuncState = 7;
               // Cancel returns to the list and refunds everything paid during this page.
               m_nGold += m_nFrameCount * UNIT_PRICE[m_aMenuPos][m_anVillageLevel[m_aMenuPos] - 1];
               m_byMenuAction = 0;
               return;
            }
            break;
         }
         // Confirming with a count of 0 just returns to the list. Otherwise the hires join the
         // army, leave the pending pool and use up the day's map action.
         if(m_nFrameCount == 0) {
            m_nFuncState = 7;
         } else {
            m_nFuncState = 0;
            m_aMenuSize = BIANDUI_STRING.length;
            m_anArmySize[m_aMenuPos] += m_nFrameCount;
            m_anUnitAdd[m_aMenuPos] -= m_nFrameCount;
            m_nEvent_Action = 1;
         }
         m_byMenuAction = 0;
         return;
      case 21:
      case 23:
         // Battle cursor over the 5 by 5 grid, wrapping at the edges.
         if(m_byMenuAction == 1) {
            m_nTmpY--;
            if(m_nTmpY < 0) {
               m_nTmpY = 4;
            }
            break;
         }
         if(m_byMenuAction == 2) {
            m_nTmpY++;
            if(m_nTmpY > 4) {
               m_nTmpY = 0;
            }
            break;
         }
         if(m_byMenuAction == 3) {
            m_nTmpX--;
            if(m_nTmpX < 0) {
               m_nTmpX = 4;
            }
            break;
         }
         if(m_byMenuAction == 4) {
            m_nTmpX++;
            if(m_nTmpX > 4) {
               m_nTmpX = 0;
            }
            break;
         }
         if(m_byMenuAction == 5) {
            m_nFrameCount = 0;
            m_anAniFrameCount = 0;
            // Move mode: choosing the unit's own cell passes the turn, and choosing an empty cell
            // starts a walk (sub-state 22) if the unit can reach it.
            if(m_nFuncState == 21) {
               if(m_nTmpX == m_anSelectXPos && m_nTmpY == m_anSelectYPos) {
                  // Confirming on the unit's own cell passes the turn: ePosition sets the current
                  // enemy's target and its attack (26) or walk (25).
                  ePosition();
                  return;
               }
               // A move target must be empty; choosing an occupied cell does nothing.
               if(m_aBattle[m_nTmpX][m_nTmpY] < 0) {
                  // Type 0 walks one cell.
                  if(m_aBattle[m_anSelectXPos][m_anSelectYPos] == 0 && Math.abs(m_nTmpX - m_anSelectXPos) + Math.abs(m_nTmpY - m_anSelectYPos) <= 1) {
                     m_nFuncState = 22;
                     return;
                  }
                  // Types 3 and 4 walk up to two cells; types 1 and 2 and any longer distance do
                  // nothing.
                  if(m_aBattle[m_anSelectXPos][m_anSelectYPos] != 3 && m_aBattle[m_anSelectXPos][m_anSelectYPos] != 4 || Math.abs(m_nTmpX - m_anSelectXPos) + Math.abs(m_nTmpY - m_anSelectYPos) > 2) {
                     break;
                  }
                  if(Math.abs(m_nTmpX - m_anSelectXPos) + Math.abs(m_nTmpY - m_anSelectYPos) == 1) {
                     m_nFuncState = 22;
                     return;
                  }
                  if(Math.abs(m_nTmpX - m_anSelectXPos) + Math.abs(m_nTmpY - m_anSelectYPos) == 2) {
                     // A straight two-cell move needs the cell in between to be empty.
                     if(m_nTmpX == m_anSelectXPos && (m_nTmpY > m_anSelectYPos && m_aBattle[m_anSelectXPos][m_anSelectYPos + 1] < 0 || m_nTmpY < m_anSelectYPos && m_aBattle[m_anSelectXPos][m_anSelectYPos - 1] < 0)
                           || m_nTmpY == m_anSelectYPos && (m_nTmpX > m_anSelectXPos && m_aBattle[m_anSelectXPos + 1][m_anSelectYPos] < 0 || m_nTmpX < m_anSelectXPos && m_aBattle[m_anSelectXPos - 1][m_anSelectYPos] < 0)) {
                        m_nFuncState = 22;
                        return;
                     }
                     // A diagonal move is allowed when the target is one of the four diagonal
                     // cells and at least one of the two cells beside both ends is empty.
                     if(m_aBattle[m_nTmpX][m_anSelectYPos] >= 0 && m_aBattle[m_anSelectXPos][m_nTmpY] >= 0 || (m_nTmpX != m_anSelectXPos - 1 || m_nTmpY != m_anSelectYPos - 1)
                           && (m_nTmpX != m_anSelectXPos - 1 || m_nTmpY != m_anSelectYPos + 1) && (m_nTmpX != m_anSelectXPos + 1 || m_nTmpY != m_anSelectYPos - 1)
                           && (m_nTmpX != m_anSelectXPos + 1 || m_nTmpY != m_anSelectYPos + 1)) {
                        break;
                     }
                     m_nFuncState = 22;
                     return;
                  }
               }
               break;
            }
            // Attack mode: choosing an enemy cell starts the attack animation (sub-state 24).
            if(m_nFuncState == 23) {
               // Types other than 1 and 2 strike only cells that share a side with them. Choosing
               // an adjacent cell with no enemy shows a 2-second box that returns to attack mode,
               // while a distant cell does nothing.
               if(m_aBattle[m_anSelectXPos][m_anSelectYPos] != 1 && m_aBattle[m_anSelectXPos][m_anSelectYPos] != 2) {
                  if(m_nTmpX == m_anSelectXPos + 1 && m_nTmpY == m_anSelectYPos || m_nTmpX == m_anSelectXPos - 1 && m_nTmpY == m_anSelectYPos || m_nTmpY == m_anSelectYPos + 1 && m_nTmpX == m_anSelectXPos
                        || m_nTmpY == m_anSelectYPos - 1 && m_nTmpX == m_anSelectXPos) {
                     if(m_aBattle[m_nTmpX][m_nTmpY] >= 5) {
                        m_nFuncState = 24;
                        return;
                     }
                     m_nGameState = 24;
                     TimingAction("\u6ca1\u6709\u654c\u4eba", 2000, 20, m_nFuncState);
                  }
                  break;
               }
               // Types 1 and 2 can hit an enemy on any cell.
               if(m_aBattle[m_nTmpX][m_nTmpY] >= 5) {
                  m_nFuncState = 24;
                  return;
               }
               m_nGameState = 24;
               TimingAction("\u6ca1\u6709\u654c\u4eba", 2000, 20, m_nFuncState);
               return;
            }
         }
         break;
      default:
         break;
      }
   }

   /**
    * Clears the screen and draws the sub-state in m_nFuncState; all battle sub-states share the
    * grid renderer at the end.
    */
   private void drawMap(Graphics graphics) {
      clearScreen(graphics);
      switch(m_nFuncState) {
      case 0:
         graphics.drawImage(m_imgMainBG, m_nScreenWidthTranslate, m_nScreenHeightTranslate, 20);
         graphics.drawImage(m_imgBorder0, m_nScreenWidthTranslate, m_nScreenHeightTranslate + 208 - m_imgBorder0.getHeight(), 20);
         graphics.drawImage(m_imgBorder3, m_nScreenWidthTranslate + 1, m_nScreenHeightTranslate + 1, 20);
         graphics.setColor(9111606);
         // m_strTitle follows the town cursor, chosen each frame by Battle_MainLoop case 0.
         graphics.drawString(m_strTitle, m_nScreenWidthTranslate + 42, m_nScreenHeightTranslate + 19, 65);
         // The two 8 by 9 frames of m_imgTime are drawn just right of the m_nMonth and m_nYear
         // numbers.
         graphics.setClip(m_nScreenWidthTranslate + 176 - 8, m_nScreenHeightTranslate + 1, 8, 9);
         graphics.drawImage(m_imgTime, m_nScreenWidthTranslate + 176 - 8 - 8, m_nScreenHeightTranslate + 1, 20);
         graphics.setClip(m_nScreenWidthTranslate + 176 - 35, m_nScreenHeightTranslate + 1, 8, 9);
         graphics.drawImage(m_imgTime, m_nScreenWidthTranslate + 176 - 35, m_nScreenHeightTranslate + 1, 20);
         graphics.setClip(m_nScreenWidthTranslate + 10, m_nScreenHeightTranslate + 200, 6, 7);
         // Glyph 10 of the digit strip is drawn just left of the income number.
         graphics.drawImage(m_imgNumber, m_nScreenWidthTranslate + 10 - 60, m_nScreenHeightTranslate + 200, 20);
         DisSmallNumber(graphics, m_nMonth, m_nScreenWidthTranslate + 176 - 20, m_nScreenHeightTranslate + 1);
         DisSmallNumber(graphics, m_nYear, m_nScreenWidthTranslate + 176 - 47, m_nScreenHeightTranslate + 1);
         DisSmallNumber(graphics, m_nGold, m_nScreenWidthTranslate + 10, m_nScreenHeightTranslate + 185);
         DisSmallNumber(graphics, m_nIncome, m_nScreenWidthTranslate + 10 + 6, m_nScreenHeightTranslate + 200);
         for(m_nLoopX = 0; m_nLoopX < m_anArmySize.length; m_nLoopX++) {
            // Troop counts per type along the bottom, 25 pixels apart, under the portraits drawn
            // next.
            DisSmallNumber(graphics, m_anArmySize[m_nLoopX], m_nScreenWidthTranslate + 55 + 25 * m_nLoopX, m_nScreenHeightTranslate + 208 - 8);
         }
         for(m_nLoopX = 0; m_nLoopX < 5; m_nLoopX++) {
            graphics.setClip(m_nScreenWidthTranslate + 55 + 25 * m_nLoopX, m_nScreenHeightTranslate + 208 - 28, 17, 17);
            // Subtracting 17 * i shows portrait frame i of the head strip inside cell i.
            graphics.drawImage(m_imgLable, m_nScreenWidthTranslate + 55 + 25 * m_nLoopX - 17 * m_nLoopX, m_nScreenHeightTranslate + 208 - 28, 20);
         }
         graphics.setClip(m_nScreenWidthTranslate, m_nScreenHeightTranslate, 176, 208);
         // Building pictures appear once their building or village exists.
         if(m_anBuildLevel[2] >= 1) {
            graphics.drawImage(m_imgBuild[0], m_nScreenWidthTranslate + 6, m_nScreenHeightTranslate + 131, 20);
         }
         if(m_anVillageLevel[0] >= 1) {
            graphics.drawImage(m_imgBuild[1], m_nScreenWidthTranslate + 45, m_nScreenHeightTranslate + 87, 20);
         }
         if(m_anVillageLevel[1] >= 1) {
            graphics.drawImage(m_imgBuild[2], m_nScreenWidthTranslate + 117, m_nScreenHeightTranslate + 130, 20);
         }
         if(m_anVillageLevel[2] >= 1) {
            graphics.drawImage(m_imgBuild[3], m_nScreenWidthTranslate + 81, m_nScreenHeightTranslate + 108, 20);
         }
         if(m_anVillageLevel[3] >= 1) {
            graphics.drawImage(m_imgBuild[4], m_nScreenWidthTranslate + 114, m_nScreenHeightTranslate + 100, 20);
         }
         if(m_anVillageLevel[4] >= 1) {
            graphics.drawImage(m_imgBuild[5], m_nScreenWidthTranslate + 72, m_nScreenHeightTranslate + 44, 20);
         }
         graphics.setClip(m_nScreenWidthTranslate, 208 - m_imgBorder0.getHeight() - 14, 14, 14);
         graphics.drawImage(m_imgCursor, m_nScreenWidthTranslate, 208 - m_imgBorder0.getHeight() - 14, 20);
         graphics.setClip(m_nScreenWidthTranslate + 176 - 14, 208 - m_imgBorder0.getHeight() - 14, 14, 14);
         graphics.drawImage(m_imgCursor, m_nScreenWidthTranslate + 176 - 14 - 14, 208 - m_imgBorder0.getHeight() - 14, 20);
         // Three fixed spots for the town cursor, one per entry, drawn with the third cursor
         // frame.
         if(m_nFuncState_aMenuPos == 0) {
            m_aftInt = m_nScreenWidthTranslate + 20;
            m_aftInt2 = m_nScreenHeightTranslate + 50;
         } else if(m_nFuncState_aMenuPos == 1) {
            m_aftInt = m_nScreenWidthTranslate + 10;
            m_aftInt2 = m_nScreenHeightTranslate + 110;
         } else if(m_nFuncState_aMenuPos == 2) {
            m_aftInt = m_nScreenWidthTranslate + 70;
            m_aftInt2 = m_nScreenHeightTranslate + 150;
         }
         graphics.setClip(m_aftInt, m_aftInt2, 14, 14);
         graphics.drawImage(m_imgCursor, m_aftInt - 28, m_aftInt2, 20);
         break;
      case 1:
         graphics.drawImage(m_imgMenuBG, m_nScreenWidthTranslate, m_nScreenHeightTranslate, 20);
         graphics.setColor(9111606);
         m_aftInt2 = m_nScreenHeightTranslate + 52;
         for(m_nLoopX = 0; m_nLoopX < MAP_STR.length; m_nLoopX++) {
            graphics.drawString(MAP_STR[m_nLoopX], m_nScreenWidthTranslate + 176 >> 1, m_aftInt2, 17);
            m_aftInt2 += m_aSelectFontHeight + 10;
         }
         m_aftInt2 = m_nScreenHeightTranslate + 52;
         graphics.setClip(m_nScreenWidthTranslate + 20, m_aftInt2 + m_aMenuPos * (m_aSelectFontHeight + 10), 14, 14);
         graphics.drawImage(m_imgCursor, m_nScreenWidthTranslate + 20 - 28, m_aftInt2 + m_aMenuPos * (m_aSelectFontHeight + 10), 20);
         graphics.setClip(m_nScreenWidthTranslate, 194, 14, 14);
         graphics.drawImage(m_imgCursor, m_nScreenWidthTranslate, 194, 20);
         graphics.setClip(162, 194, 14, 14);
         graphics.drawImage(m_imgCursor, 148, 194, 20);
         break;
      case 2:
         graphics.drawImage(m_imgMenuBG, m_nScreenWidthTranslate, m_nScreenHeightTranslate, 20);
         graphics.setColor(9111606);
         m_aftInt2 = m_nScreenHeightTranslate + 29;
         // Each building row shows its name at its current level (clamped) and adds
         // LABEL_STRING[14] once that building is maxed.
         for(m_nLoopX = 0; m_nLoopX < BUILD_MODULE_STRING.length; m_nLoopX++) {
            if(m_nLoopX != BUILD_MODULE_STRING.length - 1) {
               if(m_nLoopX == 0 && m_anBuildLevel[0] == 3 || m_nLoopX == 1 && m_anBuildLevel[1] == 3 || m_nLoopX == 2 && m_anBuildLevel[2] == 2) {
                  m_strText = BUILD_MODULE_STRING[m_nLoopX][m_anBuildLevel[m_nLoopX] != 3 ? m_anBuildLevel[m_nLoopX] : 2] + LABEL_STRING[14];
               } else {
                  m_strText = BUILD_MODULE_STRING[m_nLoopX][m_anBuildLevel[m_nLoopX] != 3 ? m_anBuildLevel[m_nLoopX] : 2];
               }
               graphics.drawString(m_strText, m_nScreenWidthTranslate + 176 >> 1, m_aftInt2, 17);
            } else {
               if(m_nLoopX == 0 && m_anBuildLevel[0] == 3 || m_nLoopX == 1 && m_anBuildLevel[1] == 3 || m_nLoopX == 2 && m_anBuildLevel[2] == 2) {
                  m_strText = BUILD_MODULE_STRING[m_nLoopX][m_anBuildLevel[m_nLoopX] < 2 ? m_anBuildLevel[m_nLoopX] : 1] + LABEL_STRING[14];
               } else {
                  m_strText = BUILD_MODULE_STRING[m_nLoopX][m_anBuildLevel[m_nLoopX] < 2 ? m_anBuildLevel[m_nLoopX] : 1];
               }
               graphics.drawString(m_strText, m_nScreenWidthTranslate + 176 >> 1, m_aftInt2, 17);
            }
            m_aftInt2 += m_aSelectFontHeight;
         }
         // Village rows follow the building rows, with the same maxed suffix at level 2.
         for(m_nLoopX = 0; m_nLoopX < CUN_MODULE_STRING.length; m_nLoopX++) {
            if(m_anVillageLevel[m_nLoopX] == 2) {
               graphics.drawString(CUN_MODULE_STRING[m_nLoopX][m_anVillageLevel[m_nLoopX] < 2 ? m_anVillageLevel[m_nLoopX] : 1] + LABEL_STRING[14], m_nScreenWidthTranslate + 176 >> 1, m_aftInt2, 17);
            } else {
               graphics.drawString(CUN_MODULE_STRING[m_nLoopX][m_anVillageLevel[m_nLoopX] < 2 ? m_anVillageLevel[m_nLoopX] : 1], m_nScreenWidthTranslate + 176 >> 1, m_aftInt2, 17);
            }
            m_aftInt2 += m_aSelectFontHeight;
         }
         m_aftInt2 = m_nScreenHeightTranslate + 26;
         // Cursor y starts 3 pixels above the first row at 29 and steps one font height per row.
         graphics.setClip(m_nScreenWidthTranslate + 20, m_aftInt2 + m_aMenuPos * m_aSelectFontHeight + 2, 14, 14);
         graphics.drawImage(m_imgCursor, m_nScreenWidthTranslate + 20 - 28, m_aftInt2 + m_aMenuPos * m_aSelectFontHeight + 2, 20);
         graphics.setClip(m_nScreenWidthTranslate, 194, 14, 14);
         graphics.drawImage(m_imgCursor, m_nScreenWidthTranslate, 194, 20);
         graphics.setClip(162, 194, 14, 14);
         graphics.drawImage(m_imgCursor, 148, 194, 20);
         break;
      case 3:
      case 7:
         graphics.drawImage(m_imgMenuBG, m_nScreenWidthTranslate, m_nScreenHeightTranslate, 20);
         if(m_nFuncState == 7) {
            graphics.setColor(1966907);
            graphics.drawString(MAP_STR[2], m_nScreenWidthTranslate + 176 >> 1, m_nScreenHeightTranslate + 30, 65);
         }
         graphics.setColor(9111606);
         // Both lists have 5 entries, so the first row sits at 208 / 4 = 52.
         m_aftInt2 = m_nScreenHeightTranslate + 208 / (m_nFuncState == 3 ? TECH_STRING.length - 1 : BIANDUI_STRING.length - 1);
         for(m_nLoopX = 0; m_nLoopX < (m_nFuncState == 3 ? TECH_STRING.length : BIANDUI_STRING.length); m_nLoopX++) {
            if(m_nFuncState == 3 && m_anTechLevel[m_nLoopX] == 1) {
               graphics.drawString(TECH_STRING[m_nLoopX] + LABEL_STRING[14], m_nScreenWidthTranslate + 176 >> 1, m_aftInt2, 17);
            } else {
               graphics.drawString(m_nFuncState == 3 ? TECH_STRING[m_nLoopX] : BIANDUI_STRING[m_nLoopX], m_nScreenWidthTranslate + 176 >> 1, m_aftInt2, 17);
            }
            m_aftInt2 += m_aSelectFontHeight + 5;
         }
         m_aftInt2 = m_nScreenHeightTranslate + 208 / (m_nFuncState == 3 ? TECH_STRING.length - 1 : BIANDUI_STRING.length - 1);
         graphics.setClip(m_nScreenWidthTranslate + 20, m_aftInt2 + m_aMenuPos * (m_aSelectFontHeight + 5), 14, 14);
         graphics.drawImage(m_imgCursor, m_nScreenWidthTranslate + 20 - 28, m_aftInt2 + m_aMenuPos * (m_aSelectFontHeight + 5), 20);
         graphics.setClip(m_nScreenWidthTranslate, 194, 14, 14);
         graphics.drawImage(m_imgCursor, m_nScreenWidthTranslate, 194, 20);
         graphics.setClip(162, 194, 14, 14);
         graphics.drawImage(m_imgCursor, 148, 194, 20);
         break;
      case 4:
      case 9:
         // Only cells marked 1, 2 or 20 are drawn; the rest stays black.
         for(m_nLoopX = 0; m_nLoopX < 6; m_nLoopX++) {
            for(m_nLoopY = 0; m_nLoopY < 6; m_nLoopY++) {
               if(m_anMapShow[m_nLoopX][m_nLoopY] == 1 || m_anMapShow[m_nLoopX][m_nLoopY] == 2 || m_anMapShow[m_nLoopX][m_nLoopY] == 20) {
                  graphics.setClip(m_nScreenWidthTranslate + m_nLoopX * 29, m_nScreenHeightTranslate + m_nLoopY * 34, 29, 34);
                  // The map image is drawn at the origin every time, so each 29 by 34 clip reveals
                  // the part of the full picture under that cell.
                  graphics.drawImage(m_imgMap, m_nScreenWidthTranslate + m_nLoopX * 29 - m_nLoopX * 29, m_nScreenHeightTranslate + m_nLoopY * 34 - m_nLoopY * 34, 20);
                  if(m_anMapShow[m_nLoopX][m_nLoopY] == 2 || m_anMapShow[m_nLoopX][m_nLoopY] == 20) {
                     graphics.setClip(m_nScreenWidthTranslate, m_nScreenHeightTranslate, 176, 208);
                     graphics.setColor(255, 0, 0);
                     // Found and attacked bases get a red 10 by 10 marker inside their cell.
                     graphics.fillRect(m_nLoopX * 29 + 9, m_nLoopY * 34 + 12, 10, 10);
                  }
               }
            }
         }
         graphics.setClip(0, 0, 176, 208);
         // The cursor frame is drawn unclipped over the cell at (m_anSelectXPos, m_anSelectYPos).
         graphics.drawImage(m_imgCursorMap, m_nScreenWidthTranslate + m_anSelectXPos * 29, m_nScreenHeightTranslate + m_anSelectYPos * 34, 20);
         break;
      case 5:
         graphics.drawImage(m_imgMenuBG, m_nScreenWidthTranslate, m_nScreenHeightTranslate, 20);
         graphics.setColor(1966907);
         graphics.drawString(TECH_STRING[m_aMenuPos] + LABEL_STRING[7], m_nScreenWidthTranslate + 176 >> 1, m_nScreenHeightTranslate + 10, 17);
         graphics.setColor(9111606);
         m_aftInt = m_nScreenWidthTranslate + 10;
         m_aftInt2 = m_nScreenHeightTranslate + 40;
         // Cost line, then a prerequisite line that follows the same rules MapInput checks.
         graphics.drawString(LABEL_STRING[8] + TECH_UPGRADE_NEED[m_aMenuPos], m_aftInt, m_aftInt2, 20);
         m_aftInt2 = m_nScreenHeightTranslate + 60;
         if(m_aMenuPos != 0 && m_aMenuPos != 1) {
            if(m_aMenuPos == 2) {
               graphics.drawString(LABEL_STRING[9] + TECH_STRING[0], m_aftInt, m_aftInt2, 20);
            } else if(m_aMenuPos == 3 || m_aMenuPos == 4) {
               graphics.drawString(LABEL_STRING[9] + TECH_STRING[m_aMenuPos - 1], m_aftInt, m_aftInt2, 20);
            }
         } else {
            graphics.drawString(LABEL_STRING[9] + LABEL_STRING[10], m_aftInt, m_aftInt2, 20);
         }
         graphics.setClip(m_nScreenWidthTranslate, 194, 14, 14);
         graphics.drawImage(m_imgCursor, m_nScreenWidthTranslate, 194, 20);
         graphics.setClip(162, 194, 14, 14);
         graphics.drawImage(m_imgCursor, 148, 194, 20);
         break;
      case 6:
         graphics.drawImage(m_imgMenuBG, m_nScreenWidthTranslate, m_nScreenHeightTranslate, 20);
         graphics.setColor(1966907);
         graphics.drawString(m_strText + LABEL_STRING[7], m_nScreenWidthTranslate + 176 >> 1, m_nScreenHeightTranslate + 10, 17);
         graphics.setColor(9111606);
         m_aftInt = m_nScreenWidthTranslate + 10;
         m_aftInt2 = m_nScreenHeightTranslate + 40;
         // The cost and prerequisite shown are chosen by matching m_strText, set by MapInput for
         // the chosen row, against each name in turn. Example: BUILD_MODULE_STRING[0][1] shows
         // cost BUILD_UPGRADE_NEED[0][1] and prerequisite BUILD_MODULE_STRING[2][0].
         if(m_strText.equals(BUILD_MODULE_STRING[0][1])) {
            graphics.drawString(LABEL_STRING[8] + BUILD_UPGRADE_NEED[0][1], m_aftInt, m_aftInt2, 20);
            m_aftInt2 = m_nScreenHeightTranslate + 60;
            graphics.drawString(LABEL_STRING[9] + BUILD_MODULE_STRING[2][0], m_aftInt, m_aftInt2, 20);
         } else if(m_strText.equals(BUILD_MODULE_STRING[0][2])) {
            graphics.drawString(LABEL_STRING[8] + BUILD_UPGRADE_NEED[0][2], m_aftInt, m_aftInt2, 20);
            m_aftInt2 = m_nScreenHeightTranslate + 60;
            graphics.drawString(LABEL_STRING[9] + BUILD_MODULE_STRING[1][1], m_aftInt, m_aftInt2, 20);
         } else if(m_strText.equals(BUILD_MODULE_STRING[1][1])) {
            graphics.drawString(LABEL_STRING[8] + BUILD_UPGRADE_NEED[1][1], m_aftInt, m_aftInt2, 20);
            m_aftInt2 = m_nScreenHeightTranslate + 60;
            graphics.drawString(LABEL_STRING[9] + BUILD_MODULE_STRING[0][1], m_aftInt, m_aftInt2, 20);
         } else if(m_strText.equals(BUILD_MODULE_STRING[1][2])) {
            graphics.drawString(LABEL_STRING[8] + BUILD_UPGRADE_NEED[1][2], m_aftInt, m_aftInt2, 20);
            m_aftInt2 = m_nScreenHeightTranslate + 60;
            graphics.drawString(LABEL_STRING[9] + BUILD_MODULE_STRING[1][1], m_aftInt, m_aftInt2, 20);
         } else if(m_strText.equals(BUILD_MODULE_STRING[2][0])) {
            graphics.drawString(LABEL_STRING[8] + BUILD_UPGRADE_NEED[2][0], m_aftInt, m_aftInt2, 20);
            m_aftInt2 = m_nScreenHeightTranslate + 60;
            graphics.drawString(LABEL_STRING[9] + LABEL_STRING[10], m_aftInt, m_aftInt2, 20);
         } else if(m_strText.equals(BUILD_MODULE_STRING[2][1])) {
            graphics.drawString(LABEL_STRING[8] + BUILD_UPGRADE_NEED[2][1], m_aftInt, m_aftInt2, 20);
            m_aftInt2 = m_nScreenHeightTranslate + 60;
            graphics.drawString(LABEL_STRING[9] + BUILD_MODULE_STRING[0][2], m_aftInt, m_aftInt2, 20);
            // A second prerequisite goes on the next line, indented by the width of the label in
            // the default font.
            m_aftInt = Font.getDefaultFont().stringWidth(LABEL_STRING[9]) - 2;
            m_aftInt2 += m_aSelectFontHeight + 3;
            graphics.drawString(BUILD_MODULE_STRING[1][2], m_aftInt, m_aftInt2, 20);
         } else if(!m_strText.equals(CUN_MODULE_STRING[0][0]) && !m_strText.equals(CUN_MODULE_STRING[1][0])) {
            if(m_strText.equals(CUN_MODULE_STRING[0][1])) {
               graphics.drawString(LABEL_STRING[8] + CRE_UPGRADE_NEED[0][1], m_aftInt, m_aftInt2, 20);
               m_aftInt2 = m_nScreenHeightTranslate + 60;
               graphics.drawString(LABEL_STRING[9] + TECH_STRING[0], m_aftInt, m_aftInt2, 20);
            } else if(m_strText.equals(CUN_MODULE_STRING[1][1])) {
               graphics.drawString(LABEL_STRING[8] + CRE_UPGRADE_NEED[1][1], m_aftInt, m_aftInt2, 20);
               m_aftInt2 = m_nScreenHeightTranslate + 60;
               graphics.drawString(LABEL_STRING[9] + TECH_STRING[1], m_aftInt, m_aftInt2, 20);
            } else if(m_strText.equals(CUN_MODULE_STRING[2][0])) {
               System.out.println("ssssssssssssssssssssssssyyyyyyyyyyyyyyyyyy");
               graphics.drawString(LABEL_STRING[8] + CRE_UPGRADE_NEED[2][0], m_aftInt, m_aftInt2, 20);
               m_aftInt2 = m_nScreenHeightTranslate + 60;
               graphics.drawString(LABEL_STRING[9] + CUN_MODULE_STRING[0][0], m_aftInt, m_aftInt2, 20);
               m_aftInt = Font.getDefaultFont().stringWidth(LABEL_STRING[9]);
               m_aftInt2 += m_aSelectFontHeight + 3;
               graphics.drawString(CUN_MODULE_STRING[1][0], m_aftInt, m_aftInt2, 20);
            } else if(m_strText.equals(CUN_MODULE_STRING[2][1])) {
               graphics.drawString(LABEL_STRING[8] + CRE_UPGRADE_NEED[2][1], m_aftInt, m_aftInt2, 20);
               m_aftInt2 = m_nScreenHeightTranslate + 60;
               graphics.drawString(LABEL_STRING[9] + CUN_MODULE_STRING[1][1], m_aftInt, m_aftInt2, 20);
               m_aftInt = Font.getDefaultFont().stringWidth(LABEL_STRING[9]);
               m_aftInt2 += m_aSelectFontHeight + 3;
               graphics.drawString(TECH_STRING[2], m_aftInt, m_aftInt2, 20);
            } else if(m_strText.equals(CUN_MODULE_STRING[3][0])) {
               graphics.drawString(LABEL_STRING[8] + CRE_UPGRADE_NEED[3][0], m_aftInt, m_aftInt2, 20);
               m_aftInt2 = m_nScreenHeightTranslate + 60;
               graphics.drawString(LABEL_STRING[9] + CUN_MODULE_STRING[2][0], m_aftInt, m_aftInt2, 20);
            } else if(m_strText.equals(CUN_MODULE_STRING[3][1])) {
               graphics.drawString(LABEL_STRING[8] + CRE_UPGRADE_NEED[3][1], m_aftInt, m_aftInt2, 20);
               m_aftInt2 = m_nScreenHeightTranslate + 60;
               graphics.drawString(LABEL_STRING[9] + TECH_STRING[3], m_aftInt, m_aftInt2, 20);
            } else if(m_strText.equals(CUN_MODULE_STRING[4][0])) {
               graphics.drawString(LABEL_STRING[8] + CRE_UPGRADE_NEED[4][0], m_aftInt, m_aftInt2, 20);
               m_aftInt2 = m_nScreenHeightTranslate + 60;
               graphics.drawString(LABEL_STRING[9] + CUN_MODULE_STRING[3][0], m_aftInt, m_aftInt2, 20);
            } else if(m_strText.equals(CUN_MODULE_STRING[4][1])) {
               graphics.drawString(LABEL_STRING[8] + CRE_UPGRADE_NEED[4][1], m_aftInt, m_aftInt2, 20);
               m_aftInt2 = m_nScreenHeightTranslate + 60;
               graphics.drawString(LABEL_STRING[9] + CUN_MODULE_STRING[3][1], m_aftInt, m_aftInt2, 20);
               m_aftInt = Font.getDefaultFont().stringWidth(LABEL_STRING[9]);
               m_aftInt2 += m_aSelectFontHeight + 3;
               graphics.drawString(TECH_STRING[4], m_aftInt, m_aftInt2, 20);
            }
         } else {
            // The first two village names share this branch and show the level-0 cost column.
            graphics.drawString(LABEL_STRING[8] + CRE_UPGRADE_NEED[m_strText.equals(CUN_MODULE_STRING[0][0]) ? 0 : 1][0], m_aftInt, m_aftInt2, 20);
            m_aftInt2 = m_nScreenHeightTranslate + 60;
            graphics.drawString(LABEL_STRING[9] + LABEL_STRING[10], m_aftInt, m_aftInt2, 20);
         }
         graphics.setClip(m_nScreenWidthTranslate, 194, 14, 14);
         graphics.drawImage(m_imgCursor, m_nScreenWidthTranslate, 194, 20);
         graphics.setClip(162, 194, 14, 14);
         graphics.drawImage(m_imgCursor, 148, 194, 20);
         break;
      // Hire page: portrait, recruits left after this count, resulting troops, and two hint lines.
      // Offset 105 * type shows the type's standing frame.
      case 8:
         graphics.drawImage(m_imgMenuBG, m_nScreenWidthTranslate, m_nScreenHeightTranslate, 20);
         m_aftInt = m_nScreenWidthTranslate + 30;
         m_aftInt2 = m_nScreenHeightTranslate + 40;
         graphics.setColor(1966907);
         graphics.drawString(BIANDUI_STRING[m_aMenuPos], m_nScreenWidthTranslate + 70, m_aftInt2, 20);
         graphics.setColor(9111606);
         graphics.drawString(LABEL_STRING[12] + (m_anUnitAdd[m_aMenuPos] - m_nFrameCount), m_aftInt + 40, m_aftInt2 + 20, 20);
         graphics.drawString(LABEL_STRING[13] + (m_anArmySize[m_aMenuPos] + m_nFrameCount), m_aftInt + 40, m_aftInt2 + 40, 20);
         graphics.drawString(LABEL_STRING[15], m_nScreenWidthTranslate + 176 >> 1, m_aftInt2 + 70, 65);
         graphics.drawString(LABEL_STRING[16], m_nScreenWidthTranslate + 176 >> 1, m_aftInt2 + 90, 65);
         graphics.setClip(m_aftInt, m_aftInt2, 35, 35);
         graphics.drawImage(m_imgPeople, m_aftInt - 105 * m_aMenuPos, m_aftInt2, 20);
         graphics.setClip(m_nScreenWidthTranslate, 194, 14, 14);
         graphics.drawImage(m_imgCursor, m_nScreenWidthTranslate, 194, 20);
         graphics.setClip(162, 194, 14, 14);
         graphics.drawImage(m_imgCursor, 148, 194, 20);
         break;
      // Battle grid: 35-pixel cells starting 14 pixels down. Walks and attacks are animated; the
      // other states draw every unit in place.
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
      case 30:
      case 40:
      case 41:
         graphics.drawImage(m_imgBattleMap, m_nScreenWidthTranslate, m_nScreenHeightTranslate, 20);
         // Sub-states 22, 24, 25 and 26 animate one unit; the rest share the still drawing in the
         // last branch.
         if(m_nFuncState != 20 && m_nFuncState != 21 && m_nFuncState != 23 && m_nFuncState != 30 && m_nFuncState != 40 && m_nFuncState != 41) {
            if(m_nFuncState == 22) {
               // own unit walking from (m_anSelectXPos, m_anSelectYPos) to (m_nTmpX, m_nTmpY)
               for(m_nLoopX = 0; m_nLoopX < 5; m_nLoopX++) {
                  for(m_nLoopY = 0; m_nLoopY < 5; m_nLoopY++) {
                     if(m_aBattle[m_nLoopX][m_nLoopY] >= 0) {
                        // Unit values are unique, so comparing with the value on the selected cell
                        // singles out the walker. Everyone else is drawn in place with their
                        // count, own from m_anArmySize and enemy from m_anEnemySize[v - 5].
                        if(m_aBattle[m_nLoopX][m_nLoopY] != m_aBattle[m_anSelectXPos][m_anSelectYPos]) {
                           m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35;
                           m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35;
                           graphics.setClip(m_aftInt, m_aftInt2, 35, 35);
                           graphics.drawImage(m_imgPeople, m_aftInt - 105 * m_aBattle[m_nLoopX][m_nLoopY], m_aftInt2, 20);
                           if(m_aBattle[m_nLoopX][m_nLoopY] <= 4 && m_anArmySize[m_aBattle[m_nLoopX][m_nLoopY]] > 0) {
                              DisSmallNumber(graphics, m_anArmySize[m_aBattle[m_nLoopX][m_nLoopY]], m_aftInt + 18, m_aftInt2 + 28);
                           }
                           if(m_aBattle[m_nLoopX][m_nLoopY] > 4 && m_anEnemySize[m_aBattle[m_nLoopX][m_nLoopY] - 5] > 0) {
                              DisSmallNumber(graphics, m_anEnemySize[m_aBattle[m_nLoopX][m_nLoopY] - 5], m_aftInt + 18, m_aftInt2 + 28);
                           }
                        } else if(Math.abs(m_nTmpX - m_anSelectXPos) + Math.abs(m_nTmpY - m_anSelectYPos) == 1) {
                           if(m_nTmpX > m_anSelectXPos) {
                              if(m_nFrameCount != 0 && m_nFrameCount != 1) {
                                 if(m_nFrameCount == 2) {
                                    m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35 + 35;
                                 }
                              } else {
                                 m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35 + m_nFrameCount * 18;
                              }
                              m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35;
                           } else if(m_nTmpX < m_anSelectXPos) {
                              if(m_nFrameCount != 0 && m_nFrameCount != 1) {
                                 if(m_nFrameCount == 2) {
                                    m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35 - 35;
                                 }
                              } else {
                                 m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35 - m_nFrameCount * 18;
                              }
                              m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35;
                           } else if(m_nTmpY > m_anSelectYPos) {
                              m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35;
                              if(m_nFrameCount != 0 && m_nFrameCount != 1) {
                                 if(m_nFrameCount == 2) {
                                    m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35 + 35;
                                 }
                              } else {
                                 m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35 + m_nFrameCount * 18;
                              }
                           } else if(m_nTmpY < m_anSelectYPos) {
                              m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35;
                              if(m_nFrameCount != 0 && m_nFrameCount != 1) {
                                 if(m_nFrameCount == 2) {
                                    m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35 - 35;
                                 }
                              } else {
                                 m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35 - m_nFrameCount * 18;
                              }
                           }
                           graphics.setClip(m_aftInt, m_aftInt2, 35, 35);
                           // The walking frame (35 pixels into the unit's block) is shown on the
                           // odd step.
                           graphics.drawImage(m_imgPeople, m_aftInt - 105 * m_aBattle[m_nLoopX][m_nLoopY] - (m_nFrameCount != 2 && m_nFrameCount != 0 ? 35 : 0), m_aftInt2, 20);
                        } else if(Math.abs(m_nTmpX - m_anSelectXPos) + Math.abs(m_nTmpY - m_anSelectYPos) == 2) {
                           if(m_nTmpX == m_anSelectXPos + 2) {
                              if(m_nFrameCount != 0 && m_nFrameCount != 1 && m_nFrameCount != 3) {
                                 if(m_nFrameCount == 2 || m_nFrameCount == 4) {
                                    m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35 + 35 * (m_nFrameCount == 4 ? 2 : 1);
                                 }
                              } else {
                                 m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35 + m_nFrameCount * 18;
                              }
                              m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35;
                           } else if(m_nTmpX == m_anSelectXPos - 2) {
                              if(m_nFrameCount != 0 && m_nFrameCount != 1 && m_nFrameCount != 3) {
                                 if(m_nFrameCount == 2 || m_nFrameCount == 4) {
                                    m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35 - 35 * (m_nFrameCount == 4 ? 2 : 1);
                                 }
                              } else {
                                 m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35 - m_nFrameCount * 18;
                              }
                              m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35;
                           } else if(m_nTmpY == m_anSelectYPos + 2) {
                              m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35;
                              if(m_nFrameCount != 0 && m_nFrameCount != 1 && m_nFrameCount != 3) {
                                 if(m_nFrameCount == 2) {
                                    m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35 + 35 * (m_nFrameCount == 4 ? 2 : 1);
                                 }
                              } else {
                                 m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35 + m_nFrameCount * 18;
                              }
                           } else if(m_nTmpY == m_anSelectYPos - 2) {
                              m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35;
                              if(m_nFrameCount != 0 && m_nFrameCount != 1 && m_nFrameCount != 3) {
                                 if(m_nFrameCount == 2 || m_nFrameCount == 4) {
                                    m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35 - 35 * (m_nFrameCount == 4 ? 2 : 1);
                                 }
                              } else {
                                 m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35 - m_nFrameCount * 18;
                              }
                           } else if(m_nTmpX == m_anSelectXPos - 1 && m_nTmpY == m_anSelectYPos - 1) {
                              if(m_aBattle[m_anSelectXPos - 1][m_anSelectYPos] < 0) {
                                 if(m_nFrameCount != 0 && m_nFrameCount != 1) {
                                    if(m_nFrameCount == 2) {
                                       m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35 - 35;
                                       m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35;
                                    } else if(m_nFrameCount == 3) {
                                       m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35 - 18;
                                       m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35 - 35;
                                    } else if(m_nFrameCount == 4) {
                                       m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35 - 35;
                                       m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35 - 35;
                                    }
                                 } else {
                                    m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35 - m_nFrameCount * 18;
                                    m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35;
                                 }
                              } else if(m_aBattle[m_anSelectXPos][m_anSelectYPos - 1] < 0) {
                                 if(m_nFrameCount != 0 && m_nFrameCount != 1) {
                                    if(m_nFrameCount == 2) {
                                       m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35 - 35;
                                       m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35;
                                    } else if(m_nFrameCount == 3) {
                                       m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35 - 18;
                                       m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35 - 35;
                                    } else if(m_nFrameCount == 4) {
                                       m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35 - 35;
                                       m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35 - 35;
                                    }
                                 } else {
                                    m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35 - m_nFrameCount * 18;
                                    m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35;
                                 }
                              }
                           } else if(m_nTmpX == m_anSelectXPos - 1 && m_nTmpY == m_anSelectYPos + 1) {
                              if(m_aBattle[m_anSelectXPos - 1][m_anSelectYPos] < 0) {
                                 if(m_nFrameCount != 0 && m_nFrameCount != 1) {
                                    if(m_nFrameCount == 2) {
                                       m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35 - 35;
                                       m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35;
                                    } else if(m_nFrameCount == 3) {
                                       m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35 + 18;
                                       m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35 - 35;
                                    } else if(m_nFrameCount == 4) {
                                       m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35 + 35;
                                       m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35 - 35;
                                    }
                                 } else {
                                    m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35 - m_nFrameCount * 18;
                                    m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35;
                                 }
                              } else if(m_aBattle[m_anSelectXPos][m_anSelectYPos + 1] < 0) {
                                 if(m_nFrameCount != 0 && m_nFrameCount != 1) {
                                    if(m_nFrameCount == 2) {
                                       m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35 + 35;
                                       m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35;
                                    } else if(m_nFrameCount == 3) {
                                       m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35 - 18;
                                       m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35 + 35;
                                    } else if(m_nFrameCount == 4) {
                                       m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35 - 35;
                                       m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35 + 35;
                                    }
                                 } else {
                                    m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35 + m_nFrameCount * 18;
                                    m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35;
                                 }
                              }
                           } else if(m_nTmpX == m_anSelectXPos + 1 && m_nTmpY == m_anSelectYPos - 1) {
                              if(m_aBattle[m_anSelectXPos + 1][m_anSelectYPos] < 0) {
                                 if(m_nFrameCount != 0 && m_nFrameCount != 1) {
                                    if(m_nFrameCount == 2) {
                                       m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35 + 35;
                                       m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35;
                                    } else if(m_nFrameCount == 3) {
                                       m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35 - 18;
                                       m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35 + 35;
                                    } else if(m_nFrameCount == 4) {
                                       m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35 - 35;
                                       m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35 + 35;
                                    }
                                 } else {
                                    m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35 + m_nFrameCount * 18;
                                    m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35;
                                 }
                              } else if(m_aBattle[m_anSelectXPos][m_anSelectYPos - 1] < 0) {
                                 if(m_nFrameCount != 0 && m_nFrameCount != 1) {
                                    if(m_nFrameCount == 2) {
                                       m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35 - 35;
                                       m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35;
                                    } else if(m_nFrameCount == 3) {
                                       m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35 + 18;
                                       m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35 - 35;
                                    } else if(m_nFrameCount == 4) {
                                       m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35 + 35;
                                       m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35 - 35;
                                    }
                                 } else {
                                    m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35 - m_nFrameCount * 18;
                                    m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35;
                                 }
                              }
                           } else if(m_nTmpX == m_anSelectXPos + 1 && m_nTmpY == m_anSelectYPos + 1) {
                              if(m_aBattle[m_anSelectXPos + 1][m_anSelectYPos] < 0) {
                                 if(m_nFrameCount != 0 && m_nFrameCount != 1) {
                                    if(m_nFrameCount == 2) {
                                       m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35 + 35;
                                       m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35;
                                    } else if(m_nFrameCount == 3) {
                                       m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35 + 18;
                                       m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35 + 35;
                                    } else if(m_nFrameCount == 4) {
                                       m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35 + 35;
                                       m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35 + 35;
                                    }
                                 } else {
                                    m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35 + m_nFrameCount * 18;
                                    m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35;
                                 }
                              } else if(m_aBattle[m_anSelectXPos][m_anSelectYPos + 1] < 0) {
                                 if(m_nFrameCount != 0 && m_nFrameCount != 1) {
                                    if(m_nFrameCount == 2) {
                                       m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35 + 35;
                                       m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35;
                                    } else if(m_nFrameCount == 3) {
                                       m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35 + 18;
                                       m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35 + 35;
                                    } else if(m_nFrameCount == 4) {
                                       m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35 + 35;
                                       m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35 + 35;
                                    }
                                 } else {
                                    m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35 + m_nFrameCount * 18;
                                    m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35;
                                 }
                              }
                           }
                           graphics.setClip(m_aftInt, m_aftInt2, 35, 35);
                           // Steps 1 and 3 of a two-cell walk show the walking frame.
                           graphics.drawImage(m_imgPeople, m_aftInt - 105 * m_aBattle[m_nLoopX][m_nLoopY] - (m_nFrameCount != 2 && m_nFrameCount != 0 && m_nFrameCount != 4 ? 35 : 0), m_aftInt2, 20);
                           if(m_aBattle[m_nLoopX][m_nLoopY] <= 4 && m_anArmySize[m_aBattle[m_nLoopX][m_nLoopY]] > 0) {
                              DisSmallNumber(graphics, m_anArmySize[m_aBattle[m_nLoopX][m_nLoopY]], m_aftInt + 18, m_aftInt2 + 28);
                           }
                           if(m_aBattle[m_nLoopX][m_nLoopY] > 4 && m_anEnemySize[m_aBattle[m_nLoopX][m_nLoopY] - 5] > 0) {
                              DisSmallNumber(graphics, m_anEnemySize[m_aBattle[m_nLoopX][m_nLoopY] - 5], m_aftInt + 18, m_aftInt2 + 28);
                           }
                        }
                     }
                  }
               }
            } else if(m_nFuncState == 25) {
               // enemy unit walking from (m_nEnemyXPos, m_nEnemyYPos) to (m_nToX, m_nToY)
               for(m_nLoopX = 0; m_nLoopX < 5; m_nLoopX++) {
                  for(m_nLoopY = 0; m_nLoopY < 5; m_nLoopY++) {
                     if(m_aBattle[m_nLoopX][m_nLoopY] >= 0) {
                        // Enemy walk: the same scheme, from (m_nEnemyXPos, m_nEnemyYPos) to
                        // (m_nToX, m_nToY).
                        if(m_aBattle[m_nLoopX][m_nLoopY] != m_aBattle[m_nEnemyXPos][m_nEnemyYPos]) {
                           m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35;
                           m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35;
                           graphics.setClip(m_aftInt, m_aftInt2, 35, 35);
                           graphics.drawImage(m_imgPeople, m_aftInt - 105 * m_aBattle[m_nLoopX][m_nLoopY], m_aftInt2, 20);
                           if(m_aBattle[m_nLoopX][m_nLoopY] <= 4 && m_anArmySize[m_aBattle[m_nLoopX][m_nLoopY]] > 0) {
                              DisSmallNumber(graphics, m_anArmySize[m_aBattle[m_nLoopX][m_nLoopY]], m_aftInt + 18, m_aftInt2 + 28);
                           }
                           if(m_aBattle[m_nLoopX][m_nLoopY] > 4 && m_anEnemySize[m_aBattle[m_nLoopX][m_nLoopY] - 5] > 0) {
                              DisSmallNumber(graphics, m_anEnemySize[m_aBattle[m_nLoopX][m_nLoopY] - 5], m_aftInt + 18, m_aftInt2 + 28);
                           }
                        } else if(Math.abs(m_nToX - m_nEnemyXPos) + Math.abs(m_nToY - m_nEnemyYPos) == 1) {
                           if(m_nToX > m_nEnemyXPos) {
                              if(m_nFrameCount != 0 && m_nFrameCount != 1) {
                                 if(m_nFrameCount == 2) {
                                    m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35 + 35;
                                 }
                              } else {
                                 m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35 + m_nFrameCount * 18;
                              }
                              m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35;
                           } else if(m_nToX < m_nEnemyXPos) {
                              if(m_nFrameCount != 0 && m_nFrameCount != 1) {
                                 if(m_nFrameCount == 2) {
                                    m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35 - 35;
                                 }
                              } else {
                                 m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35 - m_nFrameCount * 18;
                              }
                              m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35;
                           } else if(m_nToY > m_nEnemyYPos) {
                              m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35;
                              if(m_nFrameCount != 0 && m_nFrameCount != 1) {
                                 if(m_nFrameCount == 2) {
                                    m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35 + 35;
                                 }
                              } else {
                                 m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35 + m_nFrameCount * 18;
                              }
                           } else if(m_nToY < m_nEnemyYPos) {
                              m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35;
                              if(m_nFrameCount != 0 && m_nFrameCount != 1) {
                                 if(m_nFrameCount == 2) {
                                    m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35 - 35;
                                 }
                              } else {
                                 m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35 - m_nFrameCount * 18;
                              }
                           }
                           graphics.setClip(m_aftInt, m_aftInt2, 35, 35);
                           graphics.drawImage(m_imgPeople, m_aftInt - 105 * m_aBattle[m_nLoopX][m_nLoopY] - (m_nFrameCount != 2 && m_nFrameCount != 0 ? 35 : 0), m_aftInt2, 20);
                        } else if(Math.abs(m_nToX - m_nEnemyXPos) + Math.abs(m_nToY - m_nEnemyYPos) == 2) {
                           if(m_nToX == m_nEnemyXPos + 2) {
                              if(m_nFrameCount != 0 && m_nFrameCount != 1 && m_nFrameCount != 3) {
                                 if(m_nFrameCount == 2 || m_nFrameCount == 4) {
                                    m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35 + 35 * (m_nFrameCount == 4 ? 2 : 1);
                                 }
                              } else {
                                 m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35 + m_nFrameCount * 18;
                              }
                              m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35;
                           } else if(m_nToX == m_nEnemyXPos - 2) {
                              if(m_nFrameCount != 0 && m_nFrameCount != 1 && m_nFrameCount != 3) {
                                 if(m_nFrameCount == 2 || m_nFrameCount == 4) {
                                    m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35 - 35 * (m_nFrameCount == 4 ? 2 : 1);
                                 }
                              } else {
                                 m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35 - m_nFrameCount * 18;
                              }
                              m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35;
                           } else if(m_nToY == m_nEnemyYPos + 2) {
                              m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35;
                              if(m_nFrameCount != 0 && m_nFrameCount != 1 && m_nFrameCount != 3) {
                                 if(m_nFrameCount == 2) {
                                    m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35 + 35 * (m_nFrameCount == 4 ? 2 : 1);
                                 }
                              } else {
                                 m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35 + m_nFrameCount * 18;
                              }
                           } else if(m_nToY == m_nEnemyYPos - 2) {
                              m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35;
                              if(m_nFrameCount != 0 && m_nFrameCount != 1 && m_nFrameCount != 3) {
                                 if(m_nFrameCount == 2 || m_nFrameCount == 4) {
                                    m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35 - 35 * (m_nFrameCount == 4 ? 2 : 1);
                                 }
                              } else {
                                 m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35 - m_nFrameCount * 18;
                              }
                           } else if(m_nToX == m_nEnemyXPos - 1 && m_nToY == m_nEnemyYPos - 1) {
                              if(m_aBattle[m_nEnemyXPos - 1][m_nEnemyYPos] < 0) {
                                 if(m_nFrameCount != 0 && m_nFrameCount != 1) {
                                    if(m_nFrameCount == 2) {
                                       m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35 - 35;
                                       m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35;
                                    } else if(m_nFrameCount == 3) {
                                       m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35 - 18;
                                       m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35 - 35;
                                    } else if(m_nFrameCount == 4) {
                                       m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35 - 35;
                                       m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35 - 35;
                                    }
                                 } else {
                                    m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35 - m_nFrameCount * 18;
                                    m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35;
                                 }
                              } else if(m_aBattle[m_nEnemyXPos][m_nEnemyYPos - 1] < 0) {
                                 if(m_nFrameCount != 0 && m_nFrameCount != 1) {
                                    if(m_nFrameCount == 2) {
                                       m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35 - 35;
                                       m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35;
                                    } else if(m_nFrameCount == 3) {
                                       m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35 - 18;
                                       m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35 - 35;
                                    } else if(m_nFrameCount == 4) {
                                       m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35 - 35;
                                       m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35 - 35;
                                    }
                                 } else {
                                    m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35 - m_nFrameCount * 18;
                                    m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35;
                                 }
                              }
                           } else if(m_nToX == m_nEnemyXPos - 1 && m_nToY == m_nEnemyYPos + 1) {
                              if(m_aBattle[m_nEnemyXPos - 1][m_nEnemyYPos] < 0) {
                                 if(m_nFrameCount != 0 && m_nFrameCount != 1) {
                                    if(m_nFrameCount == 2) {
                                       m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35 - 35;
                                       m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35;
                                    } else if(m_nFrameCount == 3) {
                                       m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35 + 18;
                                       m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35 - 35;
                                    } else if(m_nFrameCount == 4) {
                                       m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35 + 35;
                                       m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35 - 35;
                                    }
                                 } else {
                                    m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35 - m_nFrameCount * 18;
                                    m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35;
                                 }
                              } else if(m_aBattle[m_nEnemyXPos][m_nEnemyYPos + 1] < 0) {
                                 if(m_nFrameCount != 0 && m_nFrameCount != 1) {
                                    if(m_nFrameCount == 2) {
                                       m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35 + 35;
                                       m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35;
                                    } else if(m_nFrameCount == 3) {
                                       m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35 - 18;
                                       m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35 + 35;
                                    } else if(m_nFrameCount == 4) {
                                       m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35 - 35;
                                       m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35 + 35;
                                    }
                                 } else {
                                    m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35 + m_nFrameCount * 18;
                                    m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35;
                                 }
                              }
                           } else if(m_nToX == m_nEnemyXPos + 1 && m_nToY == m_nEnemyYPos - 1) {
                              if(m_aBattle[m_nEnemyXPos + 1][m_nEnemyYPos] < 0) {
                                 if(m_nFrameCount != 0 && m_nFrameCount != 1) {
                                    if(m_nFrameCount == 2) {
                                       m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35 + 35;
                                       m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35;
                                    } else if(m_nFrameCount == 3) {
                                       m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35 - 18;
                                       m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35 + 35;
                                    } else if(m_nFrameCount == 4) {
                                       m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35 - 35;
                                       m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35 + 35;
                                    }
                                 } else {
                                    m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35 + m_nFrameCount * 18;
                                    m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35;
                                 }
                              } else if(m_aBattle[m_nEnemyXPos][m_nEnemyYPos - 1] < 0) {
                                 if(m_nFrameCount != 0 && m_nFrameCount != 1) {
                                    if(m_nFrameCount == 2) {
                                       m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35 - 35;
                                       m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35;
                                    } else if(m_nFrameCount == 3) {
                                       m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35 + 18;
                                       m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35 - 35;
                                    } else if(m_nFrameCount == 4) {
                                       m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35 + 35;
                                       m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35 - 35;
                                    }
                                 } else {
                                    m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35 - m_nFrameCount * 18;
                                    m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35;
                                 }
                              }
                           } else if(m_nToX == m_nEnemyXPos + 1 && m_nToY == m_nEnemyYPos + 1) {
                              if(m_aBattle[m_nEnemyXPos + 1][m_nEnemyYPos] < 0) {
                                 if(m_nFrameCount != 0 && m_nFrameCount != 1) {
                                    if(m_nFrameCount == 2) {
                                       m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35 + 35;
                                       m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35;
                                    } else if(m_nFrameCount == 3) {
                                       m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35 + 18;
                                       m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35 + 35;
                                    } else if(m_nFrameCount == 4) {
                                       m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35 + 35;
                                       m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35 + 35;
                                    }
                                 } else {
                                    m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35 + m_nFrameCount * 18;
                                    m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35;
                                 }
                              } else if(m_aBattle[m_nEnemyXPos][m_nEnemyYPos + 1] < 0) {
                                 if(m_nFrameCount != 0 && m_nFrameCount != 1) {
                                    if(m_nFrameCount == 2) {
                                       m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35 + 35;
                                       m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35;
                                    } else if(m_nFrameCount == 3) {
                                       m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35 + 18;
                                       m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35 + 35;
                                    } else if(m_nFrameCount == 4) {
                                       m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35 + 35;
                                       m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35 + 35;
                                    }
                                 } else {
                                    m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35 + m_nFrameCount * 18;
                                    m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35;
                                 }
                              }
                           }
                           graphics.setClip(m_aftInt, m_aftInt2, 35, 35);
                           graphics.drawImage(m_imgPeople, m_aftInt - 105 * m_aBattle[m_nLoopX][m_nLoopY] - (m_nFrameCount != 2 && m_nFrameCount != 0 && m_nFrameCount != 4 ? 35 : 0), m_aftInt2, 20);
                           if(m_aBattle[m_nLoopX][m_nLoopY] <= 4 && m_anArmySize[m_aBattle[m_nLoopX][m_nLoopY]] > 0) {
                              DisSmallNumber(graphics, m_anArmySize[m_aBattle[m_nLoopX][m_nLoopY]], m_aftInt + 18, m_aftInt2 + 28);
                           }
                           if(m_aBattle[m_nLoopX][m_nLoopY] > 4 && m_anEnemySize[m_aBattle[m_nLoopX][m_nLoopY] - 5] > 0) {
                              DisSmallNumber(graphics, m_anEnemySize[m_aBattle[m_nLoopX][m_nLoopY] - 5], m_aftInt + 18, m_aftInt2 + 28);
                           }
                        }
                     }
                  }
               }
            } else if(m_nFuncState == 24 || m_nFuncState == 26) {
               for(m_nLoopX = 0; m_nLoopX < 5; m_nLoopX++) {
                  for(m_nLoopY = 0; m_nLoopY < 5; m_nLoopY++) {
                     if(m_aBattle[m_nLoopX][m_nLoopY] >= 0) {
                        if(m_nFuncState == 24 && m_aBattle[m_nLoopX][m_nLoopY] != m_aBattle[m_anSelectXPos][m_anSelectYPos] || m_nFuncState == 26 && m_aBattle[m_nLoopX][m_nLoopY] != m_aBattle[m_nEnemyXPos][m_nEnemyYPos]) {
                           m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35;
                           m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35;
                           graphics.setClip(m_aftInt, m_aftInt2, 35, 35);
                           graphics.drawImage(m_imgPeople, m_aftInt - 105 * m_aBattle[m_nLoopX][m_nLoopY], m_aftInt2, 20);
                           if(m_aBattle[m_nLoopX][m_nLoopY] <= 4 && m_anArmySize[m_aBattle[m_nLoopX][m_nLoopY]] > 0) {
                              DisSmallNumber(graphics, m_anArmySize[m_aBattle[m_nLoopX][m_nLoopY]], m_aftInt + 18, m_aftInt2 + 28);
                           }
                           if(m_aBattle[m_nLoopX][m_nLoopY] > 4 && m_anEnemySize[m_aBattle[m_nLoopX][m_nLoopY] - 5] > 0) {
                              DisSmallNumber(graphics, m_anEnemySize[m_aBattle[m_nLoopX][m_nLoopY] - 5], m_aftInt + 18, m_aftInt2 + 28);
                           }
                        } else {
                           // attacking unit uses the attack frame on odd animation steps
                           m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35;
                           m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35;
                           graphics.setClip(m_aftInt, m_aftInt2, 35, 35);
                           // The attacker shows its third frame, 70 pixels into its block, on
                           // steps 1 and 3.
                           graphics.drawImage(m_imgPeople, m_aftInt - 105 * m_aBattle[m_nLoopX][m_nLoopY] - (m_nFrameCount != 1 && m_nFrameCount != 3 ? 0 : 70), m_aftInt2, 20);
                           if(m_aBattle[m_nLoopX][m_nLoopY] <= 4 && m_anArmySize[m_aBattle[m_nLoopX][m_nLoopY]] > 0) {
                              DisSmallNumber(graphics, m_anArmySize[m_aBattle[m_nLoopX][m_nLoopY]], m_aftInt + 18, m_aftInt2 + 28);
                           }
                           if(m_aBattle[m_nLoopX][m_nLoopY] > 4 && m_anEnemySize[m_aBattle[m_nLoopX][m_nLoopY] - 5] > 0) {
                              DisSmallNumber(graphics, m_anEnemySize[m_aBattle[m_nLoopX][m_nLoopY] - 5], m_aftInt + 18, m_aftInt2 + 28);
                           }
                        }
                     }
                  }
               }
               // Own types 1 and 2 fire a bullet that moves 35 pixels a step along a row or
               // column, reaching the target after as many steps as cells, the count
               // Battle_MainLoop case 24 waits for.
               if(m_nFuncState == 24 && (m_aBattle[m_anSelectXPos][m_anSelectYPos] == 1 || m_aBattle[m_anSelectXPos][m_anSelectYPos] == 2)) {
                  if(m_nTmpY == m_anSelectYPos) {
                     m_aftInt = m_nScreenWidthTranslate + m_anSelectXPos * 35 + m_anAniFrameCount * 35 + 17;
                     m_aftInt2 = m_nScreenHeightTranslate + 19 + m_anSelectYPos * 35 + 17;
                  } else if(m_nTmpX == m_anSelectXPos) {
                     m_aftInt = m_nScreenWidthTranslate + m_anSelectXPos * 35 + 17;
                     if(m_nTmpY > m_anSelectYPos) {
                        m_aftInt2 = m_nScreenHeightTranslate + 19 + m_anSelectYPos * 35 + 17 + m_anAniFrameCount * 35;
                     } else {
                        m_aftInt2 = m_nScreenHeightTranslate + 19 + m_anSelectYPos * 35 + 17 - m_anAniFrameCount * 35;
                     }
                  } else {
                     // Diagonal shots move 50 pixels a step in x and scale y by the slope.
                     // Example: a target 2 right and 2 down moves the bullet 50 pixels each way
                     // per step.
                     m_aftInt = m_nScreenWidthTranslate + m_anSelectXPos * 35 + m_anAniFrameCount * 50 + 17;
                     m_aftInt2 = m_nScreenHeightTranslate + m_anSelectYPos * 35 + m_anAniFrameCount * 50 * (m_nTmpY - m_anSelectYPos) / (m_nTmpX - m_anSelectXPos) + 17;
                  }
                  graphics.setClip(0, 0, 176, 208);
                  graphics.drawImage(m_imgBullet_A, m_aftInt, m_aftInt2, 20);
               } else if(m_nFuncState == 26 && (m_aBattle[m_nEnemyXPos][m_nEnemyYPos] == 6 || m_aBattle[m_nEnemyXPos][m_nEnemyYPos] == 7)) {
                  if(m_nToY == m_nEnemyYPos) {
                     m_aftInt = m_nScreenWidthTranslate + m_nEnemyXPos * 35 - m_anAniFrameCount * 35 + 17;
                     m_aftInt2 = m_nScreenHeightTranslate + 19 + m_nEnemyYPos * 35 + 17;
                  } else if(m_nToX == m_nEnemyXPos) {
                     m_aftInt = m_nScreenWidthTranslate + m_nEnemyXPos * 35 + 17;
                     if(m_nToY > m_nEnemyYPos) {
                        m_aftInt2 = m_nScreenHeightTranslate + 19 + m_nEnemyYPos * 35 + 17 + m_anAniFrameCount * 35;
                     } else {
                        m_aftInt2 = m_nScreenHeightTranslate + 19 + m_nEnemyYPos * 35 + 17 - m_anAniFrameCount * 35;
                     }
                  } else {
                     m_aftInt = m_nScreenWidthTranslate + m_nEnemyXPos * 35 - m_anAniFrameCount * 50 + 17;
                     m_aftInt2 = m_nScreenHeightTranslate + m_nEnemyYPos * 35 - m_anAniFrameCount * 50 * (m_nToY - m_nEnemyYPos) / (m_nToX - m_nEnemyXPos) + 17;
                  }
                  graphics.setClip(m_nScreenWidthTranslate, m_nScreenHeightTranslate, 176, 208);
                  graphics.drawImage(m_imgBullet_B, m_aftInt, m_aftInt2, 20);
               }
            }
         } else {
            // Still drawing for setup, cursor modes, hit resolution and battle end.
            for(m_nLoopX = 0; m_nLoopX < 5; m_nLoopX++) {
               for(m_nLoopY = 0; m_nLoopY < 5; m_nLoopY++) {
                  if(m_aBattle[m_nLoopX][m_nLoopY] >= 0) {
                     m_aftInt = m_nScreenWidthTranslate + m_nLoopX * 35;
                     m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nLoopY * 35;
                     graphics.setClip(m_aftInt, m_aftInt2, 35, 35);
                     graphics.drawImage(m_imgPeople, m_aftInt - 105 * m_aBattle[m_nLoopX][m_nLoopY], m_aftInt2, 20);
                     if(m_aBattle[m_nLoopX][m_nLoopY] <= 4 && m_anArmySize[m_aBattle[m_nLoopX][m_nLoopY]] > 0) {
                        DisSmallNumber(graphics, m_anArmySize[m_aBattle[m_nLoopX][m_nLoopY]], m_aftInt + 18, m_aftInt2 + 28);
                     }
                     if(m_aBattle[m_nLoopX][m_nLoopY] > 4 && m_anEnemySize[m_aBattle[m_nLoopX][m_nLoopY] - 5] > 0) {
                        DisSmallNumber(graphics, m_anEnemySize[m_aBattle[m_nLoopX][m_nLoopY] - 5], m_aftInt + 18, m_aftInt2 + 28);
                     }
                  }
               }
            }
            // The explosion sits on the cell that was hit: the cursor target for own attacks, and
            // m_nToX/Y for enemy ones. Steps 0 to 2 show the first frame and step 3 the fourth.
            if(m_nFuncState == 30) {
               if(m_nReturnState == 24) {
                  graphics.setClip(m_nTmpX * 35 + 2, m_nTmpY * 35 + 20, 30, 30);
                  graphics.drawImage(m_imgExplo, m_nTmpX * 35 + 2 - (m_nFrameCount >= 3 ? m_nFrameCount * 30 : 0), m_nTmpY * 35 + 20, 20);
               } else if(m_nReturnState == 26) {
                  graphics.setClip(m_nToX * 35 + 2, m_nToY * 35 + 20, 30, 30);
                  graphics.drawImage(m_imgExplo, m_nToX * 35 + 2 - (m_nFrameCount >= 3 ? m_nFrameCount * 30 : 0), m_nToY * 35 + 20, 20);
               }
            } else if(m_nFuncState == 40 || m_nFuncState == 41) {
               graphics.setClip(m_nScreenWidthTranslate + 22, m_nScreenHeightTranslate + 86, 131, 31);
               if(m_nFuncState == 41) {
                  int beatenBases = 0;
                  for(m_nLoopX = 0; m_nLoopX < 6; m_nLoopX++) {
                     for(m_nLoopY = 0; m_nLoopY < 6; m_nLoopY++) {
                        if(m_anMapShow[m_nLoopX][m_nLoopY] == 20) {
                           beatenBases++;
                        }
                     }
                  }
                  // After a win, the third frame appears when three map cells are marked 20, which
                  // is the count Battle_MainLoop case 41 uses to end the game, and the first frame
                  // otherwise.
                  graphics.drawImage(m_imgMsg, m_nScreenWidthTranslate + 22 - (beatenBases == 3 ? 262 : 0), m_nScreenHeightTranslate + 86, 20);
               } else {
                  graphics.drawImage(m_imgMsg, m_nScreenWidthTranslate + 22 - 131, m_nScreenHeightTranslate + 86, 20);
               }
            }
         }
         graphics.setClip(m_nScreenWidthTranslate, m_nScreenHeightTranslate, 176, 208);
         // Outlines are drawn only before the battle ends: yellow on the selected own unit (except
         // while it walks) and the cursor outline.
         if(m_nFuncState < 40) {
            if(m_nFuncState != 22) {
               m_aftInt = m_nScreenWidthTranslate + m_anSelectXPos * 35;
               m_aftInt2 = m_nScreenHeightTranslate + 14 + m_anSelectYPos * 35;
               graphics.setColor(248, 245, 14);
               graphics.fillRect(m_aftInt, m_aftInt2, 3, 35);
               graphics.fillRect(m_aftInt + 35 - 3, m_aftInt2, 3, 35);
               graphics.fillRect(m_aftInt, m_aftInt2, 35, 3);
               graphics.fillRect(m_aftInt, m_aftInt2 + 35 - 3, 35, 3);
            }
            // The cursor outline is red over an enemy (value 5 or more) and green over empty cells
            // and own units.
            if(m_aBattle[m_nTmpX][m_nTmpY] < 5) {
               graphics.setColor(0, 255, 0);
            } else {
               graphics.setColor(255, 0, 0);
            }
            m_aftInt = m_nScreenWidthTranslate + m_nTmpX * 35;
            m_aftInt2 = m_nScreenHeightTranslate + 14 + m_nTmpY * 35;
            graphics.fillRect(m_aftInt, m_aftInt2, 3, 35);
            graphics.fillRect(m_aftInt + 35 - 3, m_aftInt2, 3, 35);
            graphics.fillRect(m_aftInt, m_aftInt2, 35, 3);
            graphics.fillRect(m_aftInt, m_aftInt2 + 35 - 3, 35, 3);
         }
         break;
      default:
         break;
      }
      graphics.setClip(m_nScreenWidthTranslate, m_nScreenHeightTranslate, 176, 208);
   }

   /**
    * Per-frame logic of state 20: the town title in sub-state 0, and the whole battle flow from
    * setup through walks, attacks and hit resolution to the end.
    */
   private void Battle_MainLoop() {
      switch(m_nFuncState) {
      // The town title follows the cursor. Entries 0 and 1 show a building name at its level - 1,
      // entry 2 shows LABEL_STRING[11].
      case 0:
         if(m_nFuncState_aMenuPos == 0) {
            m_strTitle = BUILD_MODULE_STRING[1][m_anBuildLevel[1] - 1];
            return;
         }
         if(m_nFuncState_aMenuPos == 1) {
            m_strTitle = BUILD_MODULE_STRING[0][m_anBuildLevel[0] - 1];
            return;
         }
         m_strTitle = LABEL_STRING[11];
         return;
      case 20:
         m_nFrameTime = 100;
         // An encounter battle keeps the counts that the encounter rolled; a base attack rolls new
         // ones by m_nYear.
         if(!m_bExplo) {
            if(m_nYear == 1) {
               m_anEnemySize[0] = Rand(5) + 4;
               m_anEnemySize[1] = Rand(3) + 2;
               m_anEnemySize[2] = 1;
               m_anEnemySize[3] = 0;
               m_anEnemySize[4] = 0;
            } else if(m_nYear == 2) {
               m_anEnemySize[0] = Rand(9) + 16;
               m_anEnemySize[1] = Rand(5) + 8;
               m_anEnemySize[2] = Rand(5) + 4;
               m_anEnemySize[3] = Rand(3) + 2;
               m_anEnemySize[4] = 0;
            } else if(m_nYear == 3) {
               m_anEnemySize[0] = Rand(17) + 32;
               m_anEnemySize[1] = Rand(5) + 28;
               m_anEnemySize[2] = Rand(5) + 20;
               m_anEnemySize[3] = Rand(5) + 12;
               m_anEnemySize[4] = Rand(3) + 2;
            } else if(m_nYear >= 4) {
               m_anEnemySize[0] = Rand(9) + 88;
               m_anEnemySize[1] = Rand(17) + 32;
               m_anEnemySize[2] = Rand(5) + 28;
               m_anEnemySize[3] = Rand(5) + 20;
               m_anEnemySize[4] = Rand(5) + 12;
            }
         }
         m_nFrameCount = 0;
         m_anAniFrameCount = 0;
         // own units start in column 0, enemy units in column 4
         for(m_nLoopX = 0; m_nLoopX < 5; m_nLoopX++) {
            if(m_anArmySize[m_nLoopX] > 0) {
               // Own type i starts at column 0, row i, and enemy type i at column 4, row i, so at
               // the start every row equals the unit type on it.
               m_aBattle[0][m_nLoopX] = m_nLoopX;
               m_anSelectXPos = 0;
               m_nTmpX = 0;
               m_anSelectYPos = m_aBattle[0][m_nLoopX];
               m_nTmpY = m_aBattle[0][m_nLoopX];
               m_nArmyType = m_nLoopX;
            } else {
               m_aBattle[0][m_nLoopX] = -1;
            }
            if(m_anEnemySize[m_nLoopX] > 0) {
               m_aBattle[4][m_nLoopX] = m_nLoopX + 5;
               // The loop leaves selection, cursor and m_nArmyType on the highest own type with
               // troops, and m_nEnemyXPos/Y and m_nEnemyType on the highest enemy type.
               m_nEnemyXPos = 4;
               m_nEnemyYPos = m_nLoopX;
               m_nEnemyType = m_nLoopX;
            } else {
               m_aBattle[4][m_nLoopX] = -1;
            }
            // Clears the three middle columns left over from an earlier battle.
            m_aBattle[1][m_nLoopX] = m_aBattle[2][m_nLoopX] = m_aBattle[3][m_nLoopX] = -1;
            // Own stats use the upgraded column once that type's village is at level 2.
            m_anArmyHpMax[m_nLoopX] = UNIT_HP[m_nLoopX][m_anVillageLevel[m_nLoopX] == 2 ? 1 : 0];
            m_anArmyAtk[m_nLoopX] = UNIT_ATTACK[m_nLoopX][m_anVillageLevel[m_nLoopX] == 2 ? 1 : 0];
            // The _B arrays hold the starting counts that the running damage totals are taken
            // from, and each battle's totals start at zero.
            m_anArmySize_B[m_nLoopX] = m_anArmySize[m_nLoopX];
            m_anArmyStatus[m_nLoopX] = m_anEnemyStatus[m_nLoopX] = 0;
            // Enemies always use the upgraded column.
            m_anEnemyHpMax[m_nLoopX] = UNIT_HP[m_nLoopX][1];
            m_anEnemyAtk[m_nLoopX] = UNIT_ATTACK[m_nLoopX][1];
            m_anEnemySize_B[m_nLoopX] = m_anEnemySize[m_nLoopX];
         }
         // The side whose chosen unit sits on the lower row (own on a tie) acts first. Example:
         // own types 0 and 1 select row 1, and a year-1 enemy's highest type is 2; 1 <= 2, so the
         // player starts, and row 1 holds a ranged type, so attack mode (23).
         if(m_anSelectYPos <= m_nEnemyYPos) {
            if(m_anSelectYPos != 1 && m_anSelectYPos != 2) {
               m_nFuncState = 21;
               return;
            }
            m_nFuncState = 23;
            return;
         }
         // The enemy goes first: its row 0 type walks one cell left, rows 3 and 4 two cells, each
         // as a walk (25).
         if(m_nEnemyYPos != 1 && m_nEnemyYPos != 2) {
            if(m_nEnemyYPos == 0) {
               m_nToX = m_nEnemyXPos - 1;
            } else {
               m_nToX = m_nEnemyXPos - 2;
            }
            m_nToY = m_nEnemyYPos;
            m_nFuncState = 25;
            return;
         }
         // Rows 1 and 2 hold enemy types 1 and 2, which shoot the selected own unit at once.
         m_nFuncState = 26;
         m_nToX = m_anSelectXPos;
         m_nToY = m_anSelectYPos;
         return;
      // Own walk at 200 ms a step.
      case 22:
         m_nFrameTime = 200;
         m_nFrameCount++;
         // The walk ends after 2 steps for one cell and 4 for two, matching the frames drawMap
         // animates.
         if(Math.abs(m_nTmpX - m_anSelectXPos) + Math.abs(m_nTmpY - m_anSelectYPos) == 1 && m_nFrameCount >= 2
               || Math.abs(m_nTmpX - m_anSelectXPos) + Math.abs(m_nTmpY - m_anSelectYPos) == 2 && m_nFrameCount >= 4) {
            // An enemy beside the destination lets the walker attack right away (23) instead of
            // ending the turn.
            if(m_nTmpX > 0 && m_aBattle[m_nTmpX - 1][m_nTmpY] >= 5 || m_nTmpX < 4 && m_aBattle[m_nTmpX + 1][m_nTmpY] >= 5 || m_nTmpY > 0 && m_aBattle[m_nTmpX][m_nTmpY - 1] >= 5
                  || m_nTmpY < 4 && m_aBattle[m_nTmpX][m_nTmpY + 1] >= 5) {
               m_aBattle[m_nTmpX][m_nTmpY] = m_aBattle[m_anSelectXPos][m_anSelectYPos];
               m_aBattle[m_anSelectXPos][m_anSelectYPos] = -1;
               m_anSelectXPos = m_nTmpX;
               m_anSelectYPos = m_nTmpY;
               m_nFuncState = 23;
            } else {
               // The enemy whose turn it is answers the walk.
               for(m_nLoopX = 0; m_nLoopX < 5; m_nLoopX++) {
                  for(m_nLoopY = 0; m_nLoopY < 5; m_nLoopY++) {
                     if(m_aBattle[m_nLoopX][m_nLoopY] == m_nEnemyType + 5) {
                        m_nEnemyXPos = m_nLoopX;
                        m_nEnemyYPos = m_nLoopY;
                     }
                  }
               }
               // SelectArmy must run before the move, because it reads the walker's value from the
               // cell it is about to leave.
               SelectArmy(true);
               // The walker's value moves to the destination; the scan below then finds the next
               // own type, which gets the selection and the cursor.
               m_aBattle[m_nTmpX][m_nTmpY] = m_aBattle[m_anSelectXPos][m_anSelectYPos];
               m_aBattle[m_anSelectXPos][m_anSelectYPos] = -1;
               for(m_nLoopX = 0; m_nLoopX < 5; m_nLoopX++) {
                  for(m_nLoopY = 0; m_nLoopY < 5; m_nLoopY++) {
                     if(m_aBattle[m_nLoopX][m_nLoopY] == m_nArmyType) {
                        m_anSelectXPos = m_nLoopX;
                        m_anSelectYPos = m_nLoopY;
                        m_nTmpX = m_nLoopX;
                        m_nTmpY = m_nLoopY;
                     }
                  }
               }
               // The turn passes to the current enemy, which chooses its walk or attack.
               ePosition();
            }
            m_nFrameCount = 0;
            return;
         }
         break;
      // Own attack at 100 ms a step, ending in hit resolution (30) with m_nReturnState 24 saying
      // whose attack it was.
      case 24:
         m_nFrameTime = 100;
         m_nFrameCount++;
         m_anAniFrameCount++;
         // Melee attacks last 2 steps; ranged ones last as many steps as cells to the target.
         if(m_aBattle[m_anSelectXPos][m_anSelectYPos] != 1 && m_aBattle[m_anSelectXPos][m_anSelectYPos] != 2) {
            if(m_nFrameCount >= 2) {
               m_nFrameCount = 0;
               m_nReturnState = 24;
               m_nFuncState = 30;
               m_anAniFrameCount = 0;
               return;
            }
            break;
         }
         if(m_nFrameCount >= Math.abs(m_nTmpX - m_anSelectXPos) + Math.abs(m_nTmpY - m_anSelectYPos)) {
            m_nFrameCount = 0;
            m_nReturnState = 24;
            m_nFuncState = 30;
            m_anAniFrameCount = 0;
            return;
         }
         break;
      // Enemy walk at 200 ms a step, finishing after 2 or 4 steps like the own walk.
      case 25:
         m_nFrameTime = 200;
         m_nFrameCount++;
         if(Math.abs(m_nToX - m_nEnemyXPos) + Math.abs(m_nToY - m_nEnemyYPos) == 1 && m_nFrameCount >= 2
               || Math.abs(m_nToX - m_nEnemyXPos) + Math.abs(m_nToY - m_nEnemyYPos) == 2 && m_nFrameCount >= 4) {
            // On arrival an own unit beside the enemy is attacked, checked at x-1, x+1, y-1, y+1
            // in that order, and m_nToX/Y is moved onto it.
            if(m_nToX > 0 && m_aBattle[m_nToX - 1][m_nToY] >= 0 && m_aBattle[m_nToX - 1][m_nToY] <= 4) {
               m_aBattle[m_nToX][m_nToY] = m_aBattle[m_nEnemyXPos][m_nEnemyYPos];
               m_aBattle[m_nEnemyXPos][m_nEnemyYPos] = -1;
               m_nEnemyXPos = m_nToX;
               m_nEnemyYPos = m_nToY;
               m_nToX--;
               m_nFuncState = 26;
            } else if(m_nToX < 4 && m_aBattle[m_nToX + 1][m_nToY] >= 0 && m_aBattle[m_nToX + 1][m_nToY] <= 4) {
               m_aBattle[m_nToX][m_nToY] = m_aBattle[m_nEnemyXPos][m_nEnemyYPos];
               m_aBattle[m_nEnemyXPos][m_nEnemyYPos] = -1;
               m_nEnemyXPos = m_nToX;
               m_nEnemyYPos = m_nToY;
               m_nToX++;
               m_nFuncState = 26;
            } else if(m_nToY > 0 && m_aBattle[m_nToX][m_nToY - 1] >= 0 && m_aBattle[m_nToX][m_nToY - 1] <= 4) {
               m_aBattle[m_nToX][m_nToY] = m_aBattle[m_nEnemyXPos][m_nEnemyYPos];
               m_aBattle[m_nEnemyXPos][m_nEnemyYPos] = -1;
               m_nEnemyXPos = m_nToX;
               m_nEnemyYPos = m_nToY;
               m_nToY--;
               m_nFuncState = 26;
            } else if(m_nToY < 4 && m_aBattle[m_nToX][m_nToY + 1] >= 0 && m_aBattle[m_nToX][m_nToY + 1] <= 4) {
               m_aBattle[m_nToX][m_nToY] = m_aBattle[m_nEnemyXPos][m_nEnemyYPos];
               m_aBattle[m_nEnemyXPos][m_nEnemyYPos] = -1;
               m_nEnemyXPos = m_nToX;
               m_nEnemyYPos = m_nToY;
               m_nToY++;
               m_nFuncState = 26;
            } else {
               // Nobody is adjacent: the next enemy type is chosen before this one leaves its
               // cell, then the turn goes back to the player.
               SelectArmy(false);
               m_aBattle[m_nToX][m_nToY] = m_aBattle[m_nEnemyXPos][m_nEnemyYPos];
               m_aBattle[m_nEnemyXPos][m_nEnemyYPos] = -1;
               for(m_nLoopX = 0; m_nLoopX < 5; m_nLoopX++) {
                  for(m_nLoopY = 0; m_nLoopY < 5; m_nLoopY++) {
                     if(m_aBattle[m_nLoopX][m_nLoopY] == m_nEnemyType + 5) {
                        m_nEnemyXPos = m_nLoopX;
                        m_nEnemyYPos = m_nLoopY;
                     }
                  }
               }
               // The player gets attack mode when the selected unit is ranged or has an enemy
               // beside it, and move mode otherwise.
               if(m_aBattle[m_anSelectXPos][m_anSelectYPos] != 1 && m_aBattle[m_anSelectXPos][m_anSelectYPos] != 2) {
                  if(m_anSelectXPos > 0 && m_aBattle[m_anSelectXPos - 1][m_anSelectYPos] >= 5 || m_anSelectXPos < 4 && m_aBattle[m_anSelectXPos + 1][m_anSelectYPos] >= 5
                        || m_anSelectYPos > 0 && m_aBattle[m_anSelectXPos][m_anSelectYPos - 1] >= 5 || m_anSelectYPos < 4 && m_aBattle[m_anSelectXPos][m_anSelectYPos + 1] >= 5) {
                     m_nFuncState = 23;
                  } else {
                     m_nFuncState = 21;
                  }
               } else {
                  m_nFuncState = 23;
               }
            }
            m_nFrameCount = 0;
            return;
         }
         break;
      // Enemy attack: melee lasts 4 steps, ranged as many steps as cells, then hit resolution with
      // m_nReturnState 26.
      case 26:
         m_nFrameTime = 100;
         m_nFrameCount++;
         m_anAniFrameCount++;
         if(m_aBattle[m_nEnemyXPos][m_nEnemyYPos] != 6 && m_aBattle[m_nEnemyXPos][m_nEnemyYPos] != 7) {
            if(m_nFrameCount >= 4) {
               m_nFrameCount = 0;
               m_nReturnState = 26;
               m_nFuncState = 30;
               m_anAniFrameCount = 0;
               return;
            }
            break;
         }
         if(m_nFrameCount >= Math.abs(m_nToX - m_nEnemyXPos) + Math.abs(m_nToY - m_nEnemyYPos)) {
            m_nFrameCount = 0;
            m_nReturnState = 26;
            m_nFuncState = 30;
            m_anAniFrameCount = 0;
            return;
         }
         break;
      case 30:
         m_nFrameTime = 100;
         m_nFrameCount++;
         // Damage is applied on step 4, after the explosion has shown.
         if(m_nFrameCount == 4) {
            if(m_nReturnState == 26) {
               // enemy hits own unit at (m_nToX, m_nToY)
               m_anArmyStatus[m_aBattle[m_nToX][m_nToY]] += m_anEnemySize[m_aBattle[m_nEnemyXPos][m_nEnemyYPos] - 5] * m_anEnemyAtk[m_aBattle[m_nEnemyXPos][m_nEnemyYPos] - 5];
               // The count is the start count minus whole hit points lost. Example: 10 own type-0
               // troops with 10 HP each take 8 * 4 = 32 from 8 enemy type-0 troops and drop to 10
               // - 3 = 7; a second hit of 32 leaves 4.
               m_anArmySize[m_aBattle[m_nToX][m_nToY]] = m_anArmySize_B[m_aBattle[m_nToX][m_nToY]] - m_anArmyStatus[m_aBattle[m_nToX][m_nToY]] / m_anArmyHpMax[m_aBattle[m_nToX][m_nToY]];
               if(m_anArmySize[m_aBattle[m_nToX][m_nToY]] <= 0) {
                  m_anArmySize[m_aBattle[m_nToX][m_nToY]] = 0;
               }
               // The battle is lost once every own count is 0.
               if(m_anArmySize[0] == 0 && m_anArmySize[1] == 0 && m_anArmySize[2] == 0 && m_anArmySize[3] == 0 && m_anArmySize[4] == 0) {
                  m_aBattle[m_nToX][m_nToY] = -1;
                  m_nFuncState = 40;
               } else {
                  if(m_anArmySize[m_aBattle[m_nToX][m_nToY]] <= 0) {
                     // If the destroyed unit was the one whose turn it is, the next own type takes
                     // over the selection before the cell is cleared.
                     if(m_aBattle[m_nToX][m_nToY] == m_nArmyType) {
                        SelectArmy(true);
                        m_aBattle[m_nToX][m_nToY] = -1;
                        for(m_nLoopX = 0; m_nLoopX < 5; m_nLoopX++) {
                           for(m_nLoopY = 0; m_nLoopY < 5; m_nLoopY++) {
                              if(m_aBattle[m_nLoopX][m_nLoopY] == m_nArmyType) {
                                 m_anSelectXPos = m_nLoopX;
                                 m_anSelectYPos = m_nLoopY;
                                 m_nTmpX = m_nLoopX;
                                 m_nTmpY = m_nLoopY;
                              }
                           }
                        }
                     } else {
                        m_aBattle[m_nToX][m_nToY] = -1;
                     }
                  }
                  // After an enemy attack the turn returns to the player, in attack or move mode
                  // by the same rule as after an enemy walk.
                  if(m_aBattle[m_anSelectXPos][m_anSelectYPos] != 1 && m_aBattle[m_anSelectXPos][m_anSelectYPos] != 2) {
                     if(m_anSelectXPos > 0 && m_aBattle[m_anSelectXPos - 1][m_anSelectYPos] >= 5 || m_anSelectXPos < 4 && m_aBattle[m_anSelectXPos + 1][m_anSelectYPos] >= 5
                           || m_anSelectYPos > 0 && m_aBattle[m_anSelectXPos][m_anSelectYPos - 1] >= 5 || m_anSelectYPos < 4 && m_aBattle[m_anSelectXPos][m_anSelectYPos + 1] >= 5) {
                        m_nFuncState = 23;
                     } else {
                        m_nFuncState = 21;
                     }
                  } else {
                     m_nFuncState = 23;
                  }
                  // The next enemy type is chosen for the following enemy turn and located on the
                  // grid.
                  SelectArmy(false);
                  for(m_nLoopX = 0; m_nLoopX < 5; m_nLoopX++) {
                     for(m_nLoopY = 0; m_nLoopY < 5; m_nLoopY++) {
                        if(m_aBattle[m_nLoopX][m_nLoopY] == m_nEnemyType + 5) {
                           m_nEnemyXPos = m_nLoopX;
                           m_nEnemyYPos = m_nLoopY;
                        }
                     }
                  }
               }
            } else if(m_nReturnState == 24) {
               // own unit hits enemy at (m_nTmpX, m_nTmpY)
               m_anEnemyStatus[m_aBattle[m_nTmpX][m_nTmpY] - 5] += m_anArmySize[m_aBattle[m_anSelectXPos][m_anSelectYPos]] * m_anArmyAtk[m_aBattle[m_anSelectXPos][m_anSelectYPos]];
               // Own damage uses the current attacker count. Example: 6 type-1 troops with attack
               // 5 deal 30 to type-0 enemies with 12 HP, so a start count of 9 drops to 9 - 2 = 7.
               m_anEnemySize[m_aBattle[m_nTmpX][m_nTmpY] - 5] = m_anEnemySize_B[m_aBattle[m_nTmpX][m_nTmpY] - 5] - m_anEnemyStatus[m_aBattle[m_nTmpX][m_nTmpY] - 5] / m_anEnemyHpMax[m_aBattle[m_nTmpX][m_nTmpY] - 5];
               if(m_anEnemySize[m_aBattle[m_nTmpX][m_nTmpY] - 5] <= 0) {
                  m_anEnemySize[m_aBattle[m_nTmpX][m_nTmpY] - 5] = 0;
               }
               // The battle is won once every enemy count is 0.
               if(m_anEnemySize[0] == 0 && m_anEnemySize[1] == 0 && m_anEnemySize[2] == 0 && m_anEnemySize[3] == 0 && m_anEnemySize[4] == 0) {
                  m_aBattle[m_nTmpX][m_nTmpY] = -1;
                  m_nFuncState = 41;
               } else {
                  try {
                     if(m_anEnemySize[m_aBattle[m_nTmpX][m_nTmpY] - 5] <= 0) {
                        // If the destroyed enemy was the current one, SelectArmy(false) reads its
                        // cell before the cell is cleared, then the next enemy is located.
                        if(m_aBattle[m_nTmpX][m_nTmpY] == m_nEnemyType + 5) {
                           SelectArmy(false);
                           m_aBattle[m_nTmpX][m_nTmpY] = -1;
                           for(m_nLoopX = 0; m_nLoopX < 5; m_nLoopX++) {
                              for(m_nLoopY = 0; m_nLoopY < 5; m_nLoopY++) {
                                 if(m_aBattle[m_nLoopX][m_nLoopY] == m_nEnemyType + 5) {
                                    m_nEnemyXPos = m_nLoopX;
                                    m_nEnemyYPos = m_nLoopY;
                                 }
                              }
                           }
                        } else {
                           m_aBattle[m_nTmpX][m_nTmpY] = -1;
                        }
                     }
                  } catch (Exception e) {
                     System.out.println("error =============================: " + e.toString());
                  }
                  // The enemy replies first (ePosition sets sub-state 25 or 26); the next own type
                  // is then chosen and selected for the turn after.
                  ePosition();
                  SelectArmy(true);
                  for(m_nLoopX = 0; m_nLoopX < 5; m_nLoopX++) {
                     for(m_nLoopY = 0; m_nLoopY < 5; m_nLoopY++) {
                        if(m_aBattle[m_nLoopX][m_nLoopY] == m_nArmyType) {
                           m_anSelectXPos = m_nLoopX;
                           m_anSelectYPos = m_nLoopY;
                           m_nTmpX = m_nLoopX;
                           m_nTmpY = m_nLoopY;
                        }
                     }
                  }
               }
            }
            m_nFrameCount = 0;
            m_anAniFrameCount = 0;
            return;
         }
         break;
      // Battle end screens last three 1500 ms frames, counted from 0 after state 30 reset the
      // counter.
      case 40:
      case 41:
         m_nFrameTime = 1500;
         m_anAniFrameCount++;
         if(m_anAniFrameCount >= 3) {
            // A loss ends the game: back to the title, with m_nPreGameState 0 so that state 1
            // reloads the title and waits for a key.
            if(m_nFuncState == 40) {
               m_nFuncState = 0;
               m_nGameState = 1;
               m_nPreGameState = 0;
               try {
                  m_imgLogo = LoadImage("title.png");
                  return;
               } catch (Exception e) {
                  System.out.println("img error: " + e.toString());
                  return;
               }
            }
            m_nFrameCount = 0;
            // Counts bases marked 20. Every base attack marks its cell when the battle starts, so
            // three means all bases have been fought.
            for(m_nLoopX = 0; m_nLoopX < 6; m_nLoopX++) {
               for(m_nLoopY = 0; m_nLoopY < 6; m_nLoopY++) {
                  if(m_anMapShow[m_nLoopX][m_nLoopY] == 20) {
                     m_nFrameCount++;
                  }
               }
            }
            // After the third base the game ends at the title the same way as after a loss.
            if(m_nFrameCount >= 3) {
               m_nFuncState = 0;
               m_nGameState = 1;
               m_nPreGameState = 0;
               try {
                  m_imgLogo = LoadImage("title.png");
                  return;
               } catch (Exception e) {
                  System.out.println("img error: " + e.toString());
                  return;
               }
            }
            // Otherwise the game goes back to the town view.
            m_nFuncState = 0;
            m_nGameState = 20;
         }
         break;
      default:
         break;
      }
   }
}
