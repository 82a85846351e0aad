/*
 * Runs the game's screens as a state machine on a full-screen MIDP canvas. The canvas is drawn and
 * updated by its own background thread. The constructor enters state 0, shows the canvas and
 * starts the thread. Each frame, run calls updateState and then paints, unless a key press is
 * being handled. keyPressed switches states from the event thread, and changeState does each
 * state's entry work before recording the new state. currentState, previousState and selection are
 * static and shared by all of these. Progress is one byte, the highest stage index, kept in the
 * "monkey" record store.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends FullCanvas implements Runnable {

    /**
     * Cleared only by the exit menu choice, which stops run's loop at its next check.
     */
    private boolean running = true;
    private Thread gameThread;
    /**
     * Held true for the whole of keyPressed, which runs on the event thread, so the game thread
     * skips update and paint while a handler changes state.
     */
    private boolean inputLocked = false;

    /**
     * State codes as used by paint: 0 splash image, 1 main menu, 2 help, 3 about, 4 loading, 5
     * fade-in, 6 play, 7 in-game menu, 8 fade-out, 9 message screen, 10 paused, 11 stage exit, 12
     * win screen, 13 stage select.
     */
    public static byte currentState = 0, previousState = 0;
    /**
     * Shared cursor and counter. It is the menu index in states 1, 7 and 13, the help page in
     * state 2, and a frame counter in states 0 and 11. Every changeState resets it to 0.
     */
    public static int selection = 0;
    /**
     * 0 means no fade is running. fadeTransition picks the start value on its first call and puts
     * it back to 0 when the fade ends.
     */
    public static byte fadeStep = 0;

    //主菜单选项
    public String[] menuItems = {
        "\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u5e2e    \u52a9", "\u5173    \u4e8e", "\u9000\u51fa\u6e38\u620f"
    };

    /**
     * Replaced by a new Level on every pass through state 4.
     */
    public static Level world;
    //游戏刷新时间
    public static long frameStartTime, frameEndTime;
    //是否存在存档
    public static boolean hasSaveData;
    /**
     * Counts painted frames during play (state 6) only.
     */
    public static int frameCount = 0;

    /**
     * Entering state 0 first loads the splash image and level data, so images[0] exists before the
     * first paint.
     */
    public MainCanvas(GameMidlet midlet) {
        changeState((byte) 0);
        Display.getDisplay(midlet).setCurrent(this);
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Paces frames to about 60 ms. For example, if update and paint take 25 ms the thread sleeps
     * 35 ms, and if they take 60 ms or more it does not sleep. An interrupted sleep is ignored.
     */
    public final void run() {
        while (running) {
            frameStartTime = System.currentTimeMillis();
            // While a key is being handled the frame is still timed, so the loop just sleeps the
            // full 60 ms.
            if (!inputLocked) {
                updateState();
                repaint();
                serviceRepaints();
            }
            frameEndTime = System.currentTimeMillis();

            if (frameEndTime - frameStartTime < 60L) {
                try {
                    Thread.sleep(60L - (frameEndTime - frameStartTime));
                } catch (InterruptedException ex) {
                }
            }
        }
    }

    /**
     * Entry work runs before currentState changes. Then previousState keeps the state being left,
     * which lets help and about return to where they came from.
     */
    private static void changeState(byte state) {
        //状态初始化
        switch (state) {
            case 0:
                SpriteManager.loadImage((byte) 0);
                SpriteManager.loadLevelData("/res/mapedit.init.bin");
                break;
            case 1:
                // loadGame also sets Level.stageIndex to the saved stage as a side effect.
                // hasSaveData then controls whether the main menu offers item 1.
                hasSaveData = loadGame();
                SpriteManager.unloadImage((byte) 0);
                SpriteManager.loadImage((byte) 1);
                selection = 0;
                break;
            // Leaving the menu for loading frees only the menu image (slot 1).
            case 4:
                SpriteManager.unloadImage((byte) 1);
                break;
            // Clears the movement and hold flags and stores progress, which saveGame only ever
            // raises. It then releases the sprite images before the message screen.
            case 9:
                Enemy.paused = false;
                Level.view.blockedLeft = false;
                Level.view.blockedRight = false;
                Level.player.holding = false;
                Level.variant = 0;
                saveGame();
                SpriteManager.releaseImages();
                break;
            // Stops view blocking and holding so the stage exit can move the player freely.
            case 11:
                Level.view.blockedLeft = false;
                Level.view.blockedRight = false;
                Level.player.holding = false;
                break;
            case 12:
                GameMap.cameraX = 0;
                GameMap.cameraY = 0;
                break;
            default:
                break;
        }
        // Each screen starts at its first item and each counter at 0.
        selection = 0;
        previousState = currentState;
        currentState = state;
    }

    /**
     * Called once per frame before painting. Only states with automatic transitions reach
     * changeState. Every other state returns early so nothing changes.
     */
    private void updateState() {
        byte next;
        switch (currentState) {
            case 0:
                //等待开始界面切换到菜单界面
                if (++selection > 10) {
                    next = 1;
                } else {
                    return;
                }
                break;
            case 1:
                return;
            case 4:
                //等待游戏读取界面切换到游戏界面
                repaint();
                // A fresh Level is built and reloadLevel is called, and the next frame fades in
                // through state 5.
                world = new Level();
                world.reloadLevel();
                next = 5;
                break;
            case 5:
                return;
            case 6:
                return;
            case 7:
                return;
            case 8:
                // Runs every frame of the fade-out while paint drives fadeTransition toward state
                // 9.
                world.clearEntities();
                return;
            case 9:
                //所有界面显示都是从0,0开始
                GameMap.cameraX = 0;
                GameMap.cameraY = 0;
                return;
            case 10:
                return;
            case 11:
                // stageIndex is advanced before saveGame so the newly reached stage is stored.
                // Entities and images are released before either next state rebuilds them.
                Level.stageIndex++;
                world.clearEntities();
                saveGame();
                SpriteManager.releaseImages();
                // If stageIndex equals LevelData.stageCount after the increment, the win screen
                // follows. Otherwise the next stage reloads through the loading state. The save
                // runs first and only ever raises the stored stage.
                if (Level.stageIndex == LevelData.stageCount) {
                    next = 12;
                } else {
                    Enemy.paused = false;
                    next = 4;
                }
                break;
            case 12:
                // Holds stageIndex and selection at 0 each frame until a key press leaves the win
                // screen.
                Level.stageIndex = 0;
                selection = 0;
                return;
            default:
                return;
        }
        // Reached only by the break paths: 0→1, 4→5, and 11→12 or 11→4.
        changeState(next);
    }

    public final void keyPressed(int key) {
        inputLocked = true;
        switch (currentState) {
            case 1:
                switch (key) {
                    // -6 and -7 are the Nokia left and right soft keys and -5 the select key. -1
                    // to -4 are up, down, left and right.
                    case -6: 
                    case -5: 
                    // The 5 key confirms in the main menu just like the soft and select keys.
                    case KEY_NUM5:
                        switch (selection) {
                            case 0: 
                                Level.stageIndex = 0;
                                changeState((byte) 4);
                                break;
                            // Continue re-reads the save. With no record it starts a new game, and
                            // otherwise it opens stage select, where stageIndex is the highest
                            // saved stage.
                            case 1: 
                                if (!loadGame()) {
                                    Level.stageIndex = 0;
                                    changeState((byte) 4);
                                    break;
                                }
                                selection = 0;
                                changeState((byte) 13);
                                break;
                            case 2: 
                                changeState((byte) 2);
                                break;
                            case 3: 
                                changeState((byte) 3);
                                break;
                            case 4: 
                                running = false;
                                GameMidlet.exitApp();
                                break;
                        }
                        selection = 0;
                        break;
                    case -4: 
                    case KEY_NUM6: 
                        // With no save, moving right from item 0 jumps to 2 so item 1 is skipped.
                        // Otherwise the cursor wraps, so from 4 it goes to 0.
                        if (!hasSaveData && selection == 0) {
                            selection = 2;
                        } else {
                            if (selection >= menuItems.length - 1) {
                                selection = 0;
                            } else {
                                selection++;
                            }
                        }
                        break;
                    case -3: 
                    case KEY_NUM4: 
                        // With no save and the cursor on 2 it goes to 0, skipping item 1.
                        // Otherwise it moves back and wraps from 0 to 4.
                        if (hasSaveData || selection != 2) {
                            if (selection <= 0) {
                                selection = (menuItems.length - 1);
                            } else {
                                selection--;
                            }
                        } else {
                            // 没有存档时跳过"继续游戏"
                            selection = 0;
                        }
                        break;
                }
                break;
            case 13:
                switch (key) {
                    case -4: 
                        // The entries run from 0 to stageIndex inclusive, but when stageIndex is
                        // above 6 the top entry is left out. For example, stageIndex 3 cycles
                        // 0,1,2,3,0, while stageIndex 7 cycles 0 to 6.
                        if (Level.stageIndex > 6) {
                            if (selection >= Level.stageIndex - 1) {
                                selection = 0;
                            } else {
                                selection++;
                            }
                            break;
                        }
                        if (selection >= Level.stageIndex) {
                            selection = 0;
                        } else {
                            selection++;
                        }
                        break;
                    case -3: 
                        if (Level.stageIndex > 6) {
                            if (selection <= 0) {
                                selection = (Level.stageIndex - 1);
                            } else {
                                selection--;
                            }
                            break;
                        }
                        if (selection <= 0) {
                            selection = Level.stageIndex;
                        } else {
                            selection--;
                        }
                        break;
                    case -6: 
                    case -5: 
                        // The chosen entry becomes the stage to load. Since saveGame never lowers
                        // the stored byte, replaying an earlier stage keeps the saved progress.
                        Level.stageIndex = (byte) selection;
                        changeState((byte) 4);
                        break;
                    case -7: 
                        selection = 0;
                        // changeState(1) calls loadGame again, putting stageIndex back to the
                        // saved value.
                        changeState((byte) 1);
                        break;
                }
                break;
            //--------------------------------------------------------
            case 2: // 帮助
                switch (key) {
                    case -7:
                        // previousState is 7 only when help was opened from the in-game menu, so
                        // the right soft key goes back there, and otherwise to the main menu.
                        changeState(previousState == 7 ? (byte) 7 : (byte) 1);
                        break;
                    case -4: 
                    case KEY_NUM6: 
                        // The page index wraps within 0..3 because drawHelpScreen uses it to index
                        // the four pages of helpLines.
                        if (selection >= 3) {
                            selection = 0;
                        } else {
                            selection++;
                        }
                        break;
                    case -3: 
                    case KEY_NUM4:
                        if (selection <= 0) {
                            selection = 3;
                        } else {
                            selection--;
                        }
                        break;
                }
                break;
            case 3: // 关于
                switch (key) {
                    case -7:
                        changeState(previousState == 7 ? (byte) 7 : (byte) 1);
                        break;
                }
                break;
            //--------------------------------------------------------
            case 6: 
                // The left soft key opens the in-game menu and the right soft key pauses. Either
                // way the key is still passed to Level after the state changes.
                if (key == -6) {
                    changeState((byte) 7);
                }
                if (key == -7) {
                    changeState((byte) 10);
                }
                // Every key press during play goes to Level.keyPressed, and keyReleased passes the
                // same key to Level.keyReleased.
                Level.keyPressed(key);
                break;
            //--------------------------------------------------------
            case 7: // 游戏中菜单
                switch (key) {
                    case -2:
                        // The cursor wraps within 0..2, matching the three options drawn by
                        // drawPauseMenu.
                        if (selection >= 2) {
                            selection = 0;
                        } else {
                            selection++;
                        }
                        break;
                    case -1:
                        if (selection <= 0) {
                            selection = 2;
                        } else {
                            selection--;
                        }
                        break;
                    case -6: 
                    case -5:
                        if (selection == 0) {
                            changeState((byte) 6);
                        } else if (selection == 1) {
                            changeState((byte) 2);
                        } else if (selection == 2) {
                            // Clears the play flags, entities and images, and saves before
                            // changeState(1) reloads the save and menu image. The camera is reset
                            // afterwards.
                            Level.variant = 0;
                            Enemy.paused = false;

                            Level.view.blockedLeft = false;
                            Level.view.blockedRight = false;
                            Level.player.holding = false;
                            world.clearEntities();
                            SpriteManager.releaseImages();
                            saveGame();
                            changeState((byte) 1);

                            GameMap.cameraX = 0;
                            GameMap.cameraY = 0;
                        }
                        break;
                    case -7: // 返回游戏
                        changeState((byte) 6);
                        break;
                }
                break;
            //--------------------------------------------------------
            case 9:
                // Any key leaves the message screen for the main menu after reloading the saved
                // stage.
                selection = 0;
                loadGame();
                changeState((byte) 1);
                break;
            case 10:
                // Only the right soft key resumes play from the paused screen.
                if (key == -7) {
                    changeState((byte) 6);
                }
                break;
            case 12:
                changeState((byte) 1);
                // Runs after changeState(1) has loaded the saved stage, so stageIndex ends at 0
                // while hasSaveData stays as loaded.
                Level.stageIndex = 0;
                selection = 0;
                break;
        }
        inputLocked = false;
    }

    public final void keyReleased(int key) {
        // Key releases reach Level only during play.
        if (currentState == 6) {
            Level.keyReleased(key);
        }
    }

    public final void paint(Graphics g) {
        // The screen is treated as a fixed 128×128 area. Some states also advance the game from
        // inside paint: world updates, fades and the stage-exit counter.
        g.setClip(0, 0, 128, 128);
        switch (currentState) {
            case 0: 
                // Anchor 3 is HCENTER|VCENTER, so the image is centred at (64,64).
                g.drawImage(SpriteManager.images[0], 64, 64, 3);
                break;
            case 1: 
                drawMainMenu(g);
                break;
            case 2: 
                drawHelpScreen(g);
                break;
            case 3: 
                drawAboutScreen(g);
                break;
            case 4: 
                drawLoading(g);
                break;
            case 5: 
                // 16777215 is 0xFFFFFF, white. The fade-in then shrinks black squares over it and
                // enters play.
                clearScreen(g, 16777215);
                fadeTransition(g, 1, (byte) 6);
                break;
            case 6: 
                // world.update runs only while Level.player.onGround is false, but the world is
                // rendered every frame.
                if (!Level.player.onGround) {
                    world.update();
                }
                world.render(g);
                // Sprites queued in SpriteManager during the frame are drawn in layer order, and
                // then the queue is emptied.
                drawSprites(g);
                Level.drawHud(g, GameMap.cameraX, GameMap.cameraY);
                frameCount++;
                break;
            case 7: 
                drawPauseMenu(g);
                break;
            case 8: 
                fadeTransition(g, -1, (byte) 9);
                break;
            case 9: 
                fillBackground(g, 0);
                SpriteManager.drawOutlinedText(g, "\u6e38\u620f\u7ed3\u675f", 64, 64, 17, 0xff0000, 0xffffff);
                SpriteManager.drawOutlinedText(g, "\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 64, 108, 33, 0xff0000, 0xffffff);
                break;
            case 10: 
                drawPausedScreen(g);
                break;
            case 11: 
                // Each stage-exit frame updates and renders the world while tickStageExit walks
                // the player and counts frames.
                clearScreen(g, 0);
                world.update();
                tickStageExit();
                world.render(g);
                break;
            case 12:
                drawWinScreen(g);
                break;
            case 13: 
                drawStageSelect(g);
                break;
        }
    }

    /**
     * Also resets the font to small system text and the clip, so later text drawing starts from a
     * known state.
     */
    private static void clearScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, 128, 128);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setClip(0, 0, 128, 128);
    }

    private void drawMainMenu(Graphics g) {
        clearScreen(g, 0);
        g.drawImage(SpriteManager.images[1], 64, 64, 3);
        g.setColor(0xff0000);
        // Anchor 33 is HCENTER|BOTTOM, so the selected item's label sits centred just above the
        // bottom edge.
        SpriteManager.drawOutlinedText(g, " << " + menuItems[selection] + " >> ", 64, 123, 33, 0xff0000, 0xffffff);
    }

    private static void drawLoading(Graphics g) {
        fillBackground(g, 0);
        // "读取..."
        SpriteManager.drawOutlinedText(g, "\u8bfb\u53d6...", 64, 64, 17, 0xff0000, 0xffffff);
    }

    /**
     * Draws an 11×11 grid of black squares, one per 20 px cell, with sides of 2×fadeStep. A
     * fade-in (direction > 0) starts at 10 and shrinks: it draws sides 18 down to 4, then on the
     * 9th call it switches state without drawing. A fade-out starts at 1 and grows: it draws sides
     * 4 up to 18, then on the 9th call it switches state and fills the screen black. A negative
     * nextState ends the fade without a state change.
     */
    private static void fadeTransition(Graphics g, int direction, byte nextState) {
        if (fadeStep == 0) {
            if (direction > 0) {
                fadeStep = 10;
            } else {
                if (direction < 0) {
                    fadeStep = 1;
                }
            }
        }
        if (direction > 0) {
            if (--fadeStep <= 1) {
                if (nextState >= 0) {
                    changeState(nextState);
                }
                fadeStep = 0;
                return;
            }
        } else {
            if (direction < 0) {
                if (++fadeStep >= 10) {
                    if (nextState >= 0) {
                        changeState(nextState);
                    }
                    fadeStep = 0;
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 128);
                    return;
                }
            }
        }
        g.setColor(0);
        for (int x = 0; x < 11; x++) {
            for (int y = 0; y < 11; y++) {
                g.fillRect(x * 20, y * 20, fadeStep << 1, fadeStep << 1);
            }
        }
    }

    private static void tickStageExit() {
        // When Level.player is in state 0 or 1, it is set facing right and put into state 1
        // through setState(1, 1).
        if (Level.player.state == 1 || Level.player.state == 0) {
            Level.player.facingLeft = false;
            Level.player.setState(1, 1);
        }
        // selection counts frames here, so after 30 calls (about 1.8 s) the fade-out begins.
        // currentState is set directly, so no changeState entry work runs and previousState stays
        // as it was.
        if (++selection == 30) {
            selection = 0;
            currentState = 8;
        }
    }

    // 按图层对精灵绘制顺序做插入排序
    private static void sortSprites() {
        // Insertion sort of the first ringCount queued sprite indices by spriteLayer, ascending,
        // so lower layers are drawn first and covered by higher ones. It is stable. For example,
        // layers [2,0,1] become [0,1,2], and equal layers keep their queued order.
        for (int i = 1; i < SpriteManager.ringCount; i++) {
            if ((SpriteManager.spriteLayer[SpriteManager.ringHistory[i]]) >= (SpriteManager.spriteLayer[SpriteManager.ringHistory[i - 1]])) {
                continue;
            }
            int tmp = SpriteManager.ringHistory[i];
            int j = i - 1;
            // Runs at least once because the element before i is known to be on a higher layer. It
            // keeps shifting while the earlier entries are on higher layers.
            do {
                SpriteManager.ringHistory[j + 1] = SpriteManager.ringHistory[j];
            } while (--j >= 0 && SpriteManager.spriteLayer[tmp] < SpriteManager.spriteLayer[SpriteManager.ringHistory[j]]);
            SpriteManager.ringHistory[j + 1] = tmp;
        }
    }

    private void drawSprites(Graphics g) {
        sortSprites();
        for (int i = 0; i < SpriteManager.ringCount; i++) {
            SpriteManager.drawSprite(g, SpriteManager.ringHistory[i]);
        }
        // Emptying the queue means sprites must be queued again every frame to stay visible.
        SpriteManager.ringCount = 0;
    }

    private static void fillBackground(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, 128, 128);
    }

    private static void drawBackdrop(Graphics g) {
        // Light blue fill shared by the help, about and stage-select screens.
        fillBackground(g, 0x9aa9d4);
    }

    private static void drawPauseMenu(Graphics g) {
        String[] options = {"\u7ee7\u7eed\u6e38\u620f", "\u5e2e  \u52a9", "\u8fd4\u56de\u83dc\u5355"};
        g.setClip(0, 0, 128, 128);
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        for (int i = 0; i < options.length; i++) {
            // The selected option is drawn red and the others white, centred at 20 px steps from y
            // 30.
            if (i == selection) {
                g.setColor(16711680);
            } else {
                g.setColor(16777215);
            }
            g.drawString(options[i], 64, 30 + i * 20, 17);
        }
    }

    private static void drawAboutScreen(Graphics g) {
        String[] aboutLines = {
            "\u793a\u4f8b\u516c\u53f8-\u4e2d\u56fd\u5730\u533a\u53d1\u884c\u5546", "\u7535\u8bdd\uff1a", "010-55501234-100",
            "\u7f51\u5740\uff1a", "www.publisher.example", "\u90ae\u7bb1\uff1a", "support@publisher.example"
        };
        drawBackdrop(g);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        SpriteManager.drawOutlinedText(g, "\u5173     \u4e8e", 64, 5, 17, 0xff0000, 0xffffff);
        g.setColor(0);
        for (int i = 0; i < aboutLines.length; i++) {
            // Seven lines are drawn at 15 px steps from y 20, with anchor 0, which MIDP treats as
            // top-left.
            g.drawString(aboutLines[i], 10, 20 + i * 15, 0);
        }
    }

    private static void drawHelpScreen(Graphics g) {
        String[][] helpLines = {
            {
                "\u83dc\u5355\u4e2d,\u5de6\u8f6f\u952e\u786e\u5b9a,", "\u53f3\u8f6f\u952e\u8fd4\u56de.",
                "\u6e38\u620f\u4e2d\u5de6\u8f6f\u952e\u8c03\u51fa\u83dc", "\u5355,\u53f3\u8f6f\u952e\u6682\u505c/\u7ee7\u7eed,",
                "\u4e0a\u65b9\u5411\u952e\u62162\u952e:\u4e0a\u8df3,", "\u5de6\u65b9\u5411\u952e\u62164\u952e:\u5de6\u79fb,"
            },
            {
                "\u53f3\u65b9\u5411\u952e\u62166\u952e:\u53f3\u79fb,", "\u4e0b\u65b9\u5411\u952e\u62168\u952e:\u4e0b\u8e72,",
                "5\u952e\uff1a\u666e\u901a\u653b\u51fb\uff0c", "1\u952e\uff1a\u5411\u5de6\u8df3\uff0c",
                "3\u952e\uff1a\u5411\u53f3\u8df3\uff0c", "7\u952e\uff1a\u5927\u62db\u653b\u51fb\uff0c"
            },
            {
                "9\u952e\uff1a\u5207\u6362\u5927\u62db\uff0c", "\u8df3\u8d77\u540e\u63094/6\u952e\u79fb\u52a8\uff0c",
                "\u5148\u6309\u4e0a\u65b9\u5411\u952e\u62162\u952e", "\u518d\u63095\u952e\uff1a\u8df3\u653b\u51fb\uff0c",
                "\u8e72\u4e0b\u540e\u63094/6\u952e\uff1a\u5de6", "\u53f3\u7ffb\u6eda."
            },
            {
                "1\u81f33\u5173\u53d1\u51fa\u4e00\u79cd\u5927\u62db\uff0c", "4\u81f37\u5173\u53d1\u51fa\u4e24\u79cd\u5927\u62db."
            }};
        drawBackdrop(g);
        g.setColor(16711680);
        SpriteManager.drawOutlinedText(g, "\u5e2e    \u52a9", 64, 5, 17, 0xff0000, 0xffffff);
        g.setClip(0, 0, 128, 128);
        g.setColor(0);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // selection must be 0..3 to index a page. The footer shows the page number counting from
        // 1, so selection 2 draws "<<3/4>>".
        for (int i = 0; i < helpLines[selection].length; i++) {
            g.drawString(helpLines[selection][i], 2, 20 + i * 15, 20);
        }
        g.setColor(16711680);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        SpriteManager.drawOutlinedText(g, "<<" + (1 + selection) + "/4" + ">>", 64, 108, 17, 0xff0000, 0xffffff);
        g.setClip(0, 0, 128, 128);
        g.setColor(16711680);
        g.drawString("\u8fd4\u56de", 100, 98, 20);
    }

    private void drawPausedScreen(Graphics g) {
        clearScreen(g, 0);
        SpriteManager.drawText(g, "\u6682  \u505c", 64, 60, 17, 16777215);
    }

    private final void drawWinScreen(Graphics g) {
        clearScreen(g, 0);
        SpriteManager.drawText(g, "\u606d\u559c\u901a\u5173", 64, 60, 17, 16777215);
        SpriteManager.drawText(g, "\u6309\u4efb\u610f\u952e\u8fd4\u56de", 64, 80, 17, 16777215);
    }

    private static void drawStageSelect(Graphics g) {
        drawBackdrop(g);
        g.setColor(0);
        // "第N节"
        for (int i = 0; i <= Level.stageIndex; i++) {
            int color = (i == selection) ? 0xff0000 : 0xffffff;
            if (selection <= 3) {
                SpriteManager.drawSpacedText(g, "\u7b2c" + (i + 1) + "\u8282", 15 + i * 30, 44, 0, color);
            } else {
                SpriteManager.drawSpacedText(g, "\u7b2c" + (i + 1) + "\u8282", 15 + i * 30 - (selection - 3) * 30, 44, 0, color);
            }
        }
    }

    public final void showNotify() {
    }

    public final void hideNotify() {
        // Hiding the canvas during play switches straight to the paused state without entry work.
        // Since showNotify does nothing, play resumes only on the right soft key.
        if (currentState == 6) {
            currentState = 10;
        }
    }

    /**
     * Record 1 of "monkey" holds one byte, the highest stage reached. The first save adds it,
     * which in a fresh store gets record ID 1. Later saves rewrite it only when stageIndex is
     * greater. Errors are printed and otherwise ignored.
     */
    private static void saveGame() {
        try {
            RecordStore store = RecordStore.openRecordStore("monkey", true);
            if (store.getNumRecords() > 0) {
                byte[] lastData = store.getRecord(1);
                if (Level.stageIndex > lastData[0]) {
                    byte[] data = new byte[]{Level.stageIndex};
                    store.setRecord(1, data, 0, data.length);
                }
            } else {
                byte[] data = new byte[]{Level.stageIndex};
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("erro in saveGame");
        }
    }

    /**
     * Opens the store without creating it, so a missing store throws, is caught and gives false.
     * On success it sets Level.stageIndex from record 1 and returns true only if a record exists.
     */
    private static boolean loadGame() {
        boolean hasData = false;
        try {
            RecordStore store = RecordStore.openRecordStore("monkey", false);
            if (store.getNumRecords() > 0) {
                byte[] data = store.getRecord(1);
                Level.stageIndex = data[0];
                hasData = true;
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("erro in loadGame");
            return false;
        }
        return hasData;
    }
}
