/*
 * Exercises each job on a fresh game: every test calls launch or start, then drives the game only
 * through Emulator's taps and waits and checks public fields. The help pages, the pause menu, the
 * stage select and the main menu all report their cursor through MainCanvas.selection, which
 * awaitSelection polls. Positions, enemy indexes and stage numbers follow the stage layouts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** One test a job of shared/JOBS.md, each on a fresh game in the emulator. */
public class JobsTest extends Emulator {

    @Test
    public void startShowsTheSplashThenTheMenu() throws Exception {
        Emulator.launch();
        // Image slot 0 holds the logo during the splash (state 0). Once the menu comes, that slot
        // is emptied and slot 1 holds the menu image.
        Emulator.await("the logo", () -> ((Object[]) Emulator.get("SpriteManager", "images"))[0] != null);
        assertEquals(0, Emulator.state());
        Emulator.awaitState(1);
        Object[] images = (Object[]) Emulator.get("SpriteManager", "images");
        assertNull("the logo is freed", images[0]);
        assertNotNull("the menu image", images[1]);
    }

    @Test
    public void mainMenuCyclesAndSkipsContinueWithNoSave() throws Exception {
        Emulator.start();
        for (int expected : new int[] {2, 3, 4, 0}) {
            // Alternates the arrow with its number key: even targets use RIGHT and odd ones use 6.
            // With no save the cursor goes 0, 2, 3, 4 and wraps to 0, skipping continue (1), and
            // the second loop runs back the same way.
            Emulator.tap(expected % 2 == 0 ? RIGHT : 54);
            awaitSelection(expected);
        }
        for (int expected : new int[] {4, 3, 2, 0}) {
            Emulator.tap(expected % 2 == 0 ? LEFT : 52);
            awaitSelection(expected);
        }
    }

    @Test
    public void newGameFadesInToStageZeroWithAFullHud() throws Exception {
        Emulator.start();
        Emulator.press(LEFT_SOFT);
        Emulator.await("the fade in", () -> Emulator.state() == 5);
        Emulator.awaitState(6);
        Object player = Emulator.player();
        assertEquals(0, Emulator.stage());
        assertEquals(32, Emulator.num(player, "posX"));
        assertEquals(352, Emulator.num(player, "posY"));
        assertEquals(45, Emulator.num(player, "energy"));
        assertEquals(45, Emulator.num(player, "ammo"));
    }

    @Test
    public void continuePicksAStageUpToTheSaveOrStartsANewGameWithout() throws Exception {
        Emulator.start();
        // With save 3 the stage select offers stages 0 to 3: LEFT from 0 wraps to 3, and RIGHT
        // from 3 wraps to 0.
        Emulator.saved(3);
        Emulator.tap(RIGHT);
        Emulator.tap(SELECT);
        Emulator.awaitState(13);
        Emulator.tap(LEFT);
        awaitSelection(3);
        Emulator.tap(RIGHT);
        awaitSelection(0);
        Emulator.tap(RIGHT_SOFT);
        Emulator.awaitState(1);
        Emulator.play(2);

        Emulator.start();
        Emulator.saved(3);
        // The store is deleted after the menu has seen the save, so continue is still offered.
        // With no record it goes straight to play on stage 0, skipping the stage select.
        RecordStore.deleteRecordStore("monkey");
        Emulator.tap(RIGHT);
        Emulator.tap(LEFT_SOFT);
        Emulator.awaitState(6);
        assertEquals(0, Emulator.stage());
    }

    @Test
    public void helpHasFourPagesAndReturnsWhereItCameFrom() throws Exception {
        Emulator.start();
        // Without a save, RIGHT lands on help (2), which the left soft key opens as state 2.
        Emulator.tap(RIGHT);
        Emulator.tap(LEFT_SOFT);
        Emulator.awaitState(2);
        for (int expected : new int[] {1, 2, 3, 0}) {
            // Help pages 0 to 3 are turned by RIGHT or 6 in turn and wrap; 4 (52) then goes back
            // from page 0 to page 3.
            Emulator.tap(expected % 2 == 0 ? 54 : RIGHT);
            awaitSelection(expected);
        }
        Emulator.tap(52);
        awaitSelection(3);
        Emulator.tap(RIGHT_SOFT);
        Emulator.awaitState(1);

        // Help opened from the pause menu's second entry returns to the pause menu (state 7), not
        // to the main menu.
        Emulator.newGame();
        Emulator.tap(LEFT_SOFT);
        Emulator.awaitState(7);
        Emulator.tap(DOWN);
        Emulator.tap(SELECT);
        Emulator.awaitState(2);
        Emulator.tap(RIGHT_SOFT);
        Emulator.awaitState(7);
    }

    @Test
    public void aboutShowsThePublisherAndReturns() throws Exception {
        Emulator.start();
        Emulator.tap(RIGHT);
        Emulator.tap(RIGHT);
        Emulator.tap(53);
        Emulator.awaitState(3);
        Emulator.tap(RIGHT_SOFT);
        Emulator.awaitState(1);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Emulator.start();
        // LEFT from new game wraps to exit (4); ending the MIDlet clears GameMidlet.instance.
        Emulator.tap(LEFT);
        awaitSelection(4);
        Emulator.tap(SELECT);
        Emulator.await("the MIDlet to end", () -> Emulator.get("GameMidlet", "instance") == null);
    }

    @Test
    public void moveWalksJumpsCrouchesRollsAndPlatformsHold() throws Exception {
        Emulator.start();
        Emulator.newGame();
        Object player = Emulator.player();
        // At the start, x 32 is against the wall, so six frames of walking left leave x unchanged.
        Emulator.press(LEFT);
        Emulator.frames(6);
        Emulator.release(LEFT);
        assertEquals("the wall stops", 32, Emulator.num(player, "posX"));

        // 8 (56) crouches (state 2); 6 while crouched rolls right and ends crouched again; UP
        // stands the player up.
        Emulator.tap(56);
        Emulator.await("the crouch", () -> Emulator.num(player, "state") == 2);
        Emulator.tap(54);
        Emulator.await("the roll", () -> Emulator.num(player, "posX") > 32);
        Emulator.await("the crouch", () -> Emulator.num(player, "state") == 2);
        Emulator.tap(UP);
        Emulator.await("standing up", () -> Emulator.num(player, "state") == 0);

        Emulator.walk(RIGHT, () -> Emulator.num(player, "posX") >= 70);
        assertTrue("the camera follows", ((Number) Emulator.get("GameMap", "cameraX")).intValue() > 20);
        int x = Emulator.num(player, "posX");
        // 3 (51) is the side jump to the right: it rises above y 300 and moves more than 40 right
        // before landing back at 352.
        Emulator.tap(51);
        Emulator.await("the side jump", () -> Emulator.num(player, "posY") < 300);
        assertTrue("the side jump goes right", Emulator.num(player, "posX") > x + 40);
        Emulator.await("the landing", () -> Emulator.num(player, "posY") == 352);

        Emulator.start();
        Emulator.saved(1);
        Emulator.play(1);
        // On stage 1, 2 (50) jumps straight up past y 60 and lands on a platform at y 96, where
        // the player still stands five frames later.
        Emulator.tap(50);
        Emulator.await("the jump", () -> Emulator.num(Emulator.player(), "posY") < 60);
        Emulator.await("the landing", () -> Emulator.num(Emulator.player(), "state") == 0);
        Emulator.frames(5);
        assertEquals("the platform holds", 96, Emulator.num(Emulator.player(), "posY"));
    }

    @Test
    public void fightStrikesAndJumpStrikesAndEnemiesDie() throws Exception {
        Emulator.start();
        Emulator.newGame();
        // Sprite 6 of stage 0 is a shooter (subtype 10) that starts at 30 energy, so one strike
        // takes it below 30.
        Object shooter = Emulator.enemies()[6];
        assertEquals(10, Emulator.num(shooter, "subtype"));
        Emulator.attack(shooter, () -> Emulator.num(shooter, "energy") < 30);
        Object player = Emulator.player();
        // Back at the start, out of reach, a second tap during a strike that hits nothing must not
        // extend it.
        Emulator.teleport(32, 352, 0, 224);
        Emulator.await("standing", () -> Emulator.num(player, "state") == 0);
        Emulator.tap(53);
        Emulator.tap(53);
        Emulator.await("the strike to end", () -> Emulator.num(player, "animIndex") > 4 || Emulator.num(player, "state") != 9);
        assertEquals("a strike with nothing in reach is not drawn out", 0, Emulator.num(player, "state"));
        Emulator.attack(shooter);
        Emulator.await("the enemy to blink", () -> Emulator.num(shooter, "dyingTicks") > 4);
        Emulator.await("the enemy to die", () -> Emulator.num(shooter, "state") == 16);
        assertTrue(Emulator.num(shooter, "energy") <= 0);

        Emulator.await("standing", () -> Emulator.num(Emulator.player(), "state") == 0);
        Emulator.tap(50);
        Emulator.await("the rise", () -> Emulator.num(Emulator.player(), "state") == 5);
        Emulator.tap(53);
        Emulator.await("the jump attack", () -> Emulator.num(Emulator.player(), "state") == 7);
    }

    @Test
    public void specialAttacksSpendAmmoAndShotsHit() throws Exception {
        Emulator.start();
        Emulator.newGame();
        Object player = Emulator.player();
        Emulator.walk(RIGHT, () -> Emulator.num(player, "posX") >= 80);
        // 9 (57) switches to ice only from stage 3, so variant stays 0 here.
        Emulator.tap(57);
        assertEquals("no ice before stage 3", 0, ((Number) Emulator.get("Level", "variant")).intValue());
        // Sprite 13 is the rusher. A fire shot with 7 costs 5 ammo, taking it from 45 to 40.
        Object rusher = Emulator.enemies()[13];
        int energy = Emulator.num(rusher, "energy");
        Emulator.tap(55);
        Emulator.await("the fire shot", () -> Emulator.num(player, "ammo") == 40);
        Emulator.await("the hit", () -> Emulator.num(rusher, "energy") <= 0);
        Emulator.await("the shot to pass", () -> ((Vector<?>) Emulator.get("Level", "bullets")).isEmpty());
        assertTrue("20 a frame, not once more for each enemy of the stage", Emulator.num(rusher, "energy") > energy - 100);

        Emulator.start();
        Emulator.saved(3);
        Emulator.play(3);
        Emulator.tap(57);
        Emulator.await("ice from stage 3", () -> ((Number) Emulator.get("Level", "variant")).intValue() == 1);
        // Recording starts before the burst, so its first shot is in the list; index 9 equal to 1
        // marks an ice shot.
        List<int[]> bullets = Emulator.recordShots("bullets");
        Emulator.tap(55);
        Emulator.await("the ice burst", () -> Emulator.num(Emulator.player(), "ammo") < 45);
        Emulator.await("ice shots", () -> !bullets.isEmpty() && bullets.get(0)[9] == 1);
        assertTrue("each shot of a burst falls from its own height", Emulator.heights(bullets) > 3);
    }

    @Test
    public void enemiesAttackAndShootAndCostEnergy() throws Exception {
        Emulator.start();
        Emulator.newGame();
        Object player = Emulator.player();
        // Past x 100 the rusher reaches the player; at x 236 the player is in a shooter's range.
        Emulator.walk(RIGHT, () -> Emulator.num(player, "posX") >= 100);
        Emulator.await("the rush to hurt", () -> Emulator.num(player, "energy") < 45);
        int energy = Emulator.num(player, "energy");
        Emulator.walk(RIGHT, () -> Emulator.num(player, "posX") >= 236);
        // Either condition counts, since a shot can be added and hit between two polls.
        Emulator.await("a shot", () -> !((Vector<?>) Emulator.get("Level", "enemyShots")).isEmpty()
                || Emulator.num(player, "energy") < energy);
        Emulator.await("the shot to hurt", () -> Emulator.num(player, "energy") < energy);

        Emulator.start();
        Emulator.saved(4);
        Emulator.play(4);
        List<int[]> shots = Emulator.recordShots("enemyShots");
        Emulator.set(Emulator.player(), "posX", (short) 96);
        assertTrue("each shot of the boss's rain falls from its own height", Emulator.heights(shots) > 3);
    }

    @Test
    public void movingHazardsHurtOnContact() throws Exception {
        Emulator.start();
        Emulator.saved(1);
        Emulator.play(1);
        Object player = Emulator.player();
        // Walks left until hurt or past x 700; the hurt must come while x is still above 740.
        Emulator.walk(LEFT, () -> Emulator.num(player, "energy") < 45 || Emulator.num(player, "posX") < 700);
        assertTrue("the hazard at column 24 hurts", Emulator.num(player, "energy") < 45);
        assertTrue(Emulator.num(player, "posX") > 740);
    }

    @Test
    public void pauseMenuContinuesOrSavesAndReturnsToTheMenu() throws Exception {
        Emulator.start();
        Emulator.newGame();
        Emulator.tap(LEFT_SOFT);
        Emulator.awaitState(7);
        // The pause menu has entries 0 to 2: DOWN goes 1, 2, 0, UP from 0 wraps to 2, and two more
        // UPs bring the cursor back to continue (0).
        for (int expected : new int[] {1, 2, 0}) {
            Emulator.tap(DOWN);
            awaitSelection(expected);
        }
        Emulator.tap(UP);
        awaitSelection(2);
        Emulator.tap(UP);
        Emulator.tap(UP);
        Emulator.tap(SELECT);
        Emulator.awaitState(6);
        Emulator.tap(LEFT_SOFT);
        Emulator.awaitState(7);
        // UP reaches the last entry, and the left soft key confirms it as SELECT would, returning
        // to the menu and saving stage 0.
        Emulator.tap(UP);
        Emulator.tap(LEFT_SOFT);
        Emulator.awaitState(1);
        assertEquals(0, Emulator.savedStage());
        assertEquals(Boolean.TRUE, Emulator.get("MainCanvas", "hasSaveData"));
    }

    @Test
    public void pauseStopsPlayUntilTheRightSoftKey() throws Exception {
        Emulator.start();
        Emulator.newGame();
        Emulator.tap(RIGHT_SOFT);
        Emulator.awaitState(10);
        Emulator.press(RIGHT);
        Emulator.frames(5);
        Emulator.release(RIGHT);
        assertEquals(32, Emulator.num(Emulator.player(), "posX"));
        Emulator.tap(RIGHT_SOFT);
        Emulator.awaitState(6);

        // Calling hideNotify, as the platform does when the canvas leaves the screen, pauses the
        // game too (state 10).
        Emulator.call(Emulator.canvas(), "hideNotify");
        Emulator.awaitState(10);
        Emulator.tap(RIGHT_SOFT);
        Emulator.awaitState(6);
    }

    @Test
    public void killingTheBossClearsTheStageSavesAndLoadsTheNext() throws Exception {
        Emulator.start();
        Emulator.saved(2);
        Emulator.play(2);
        Emulator.fightBoss();
        Emulator.await("stage 3", () -> Emulator.stage() == 3 && Emulator.state() == 6);
        assertEquals(3, Emulator.savedStage());
        assertEquals(384, Emulator.num(Emulator.player(), "posY"));
    }

    @Test
    public void clearingStageSixWins() throws Exception {
        Emulator.start();
        Emulator.saved(6);
        Emulator.play(6);
        Emulator.fightBoss();
        // After the win screen the stage is back at 0, and the save holds 7, one past the last
        // stage.
        Emulator.awaitState(12);
        Emulator.tap(53);
        Emulator.awaitState(1);
        assertEquals(0, Emulator.stage());
        assertEquals(7, Emulator.savedStage());
    }

    @Test
    public void fallingOffTheMapEndsTheGame() throws Exception {
        Emulator.start();
        Emulator.newGame();
        Object player = Emulator.player();
        // A check that never holds keeps walking right until play ends; the pit drops the player
        // to y 384 or below, and the game over screen is state 9.
        Emulator.walk(RIGHT, () -> false);
        Emulator.await("the game over screen", () -> Emulator.state() == 9);
        assertTrue("fell through the pit at column 14", Emulator.num(player, "posY") >= 384);
        Emulator.tap(53);
        Emulator.awaitState(1);
    }

    @Test
    public void theSaveIsKeptAcrossRuns() throws Exception {
        // A new temporary directory is set as user.home before the first file-backed launch, so
        // this run starts with no save.
        System.setProperty("user.home", Files.createTempDirectory("rms").toString());
        Emulator.start("file");
        assertEquals(Boolean.FALSE, Emulator.get("MainCanvas", "hasSaveData"));
        // Leaving play through the pause menu saves stage 0; the second file-backed launch finds
        // that save, so continue (1) is offered.
        Emulator.newGame();
        Emulator.leaveToMenu();

        Emulator.start("file");
        assertEquals(Boolean.TRUE, Emulator.get("MainCanvas", "hasSaveData"));
        Emulator.tap(RIGHT);
        awaitSelection(1);
        Emulator.tap(SELECT);
        Emulator.awaitState(13);
    }

    static void awaitSelection(int expected) throws Exception {
        Emulator.await("selection " + expected, () -> Emulator.selection() == expected);
    }
}
