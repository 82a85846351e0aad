/*
 * Checks the game's rules under the same harness as JobsTest, with a fresh game in each case. Some
 * assertions sit inside the Check passed to attack, so the first strike that breaks a rule fails
 * the test at once rather than at the end.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rules the jobs rest on: menus and the save, damage and death, pickups and stage exits. */
public class RulesTest extends Emulator {

    @Test
    public void menuAndStageSelectFollowTheSave() throws Exception {
        // With save 7, continue is offered and 4 goes back to it from help; the stage select still
        // stops at 6, wrapping from 0 to 6.
        Emulator.start();
        Emulator.saved(7);
        Emulator.tap(RIGHT);
        JobsTest.awaitSelection(1);
        Emulator.tap(RIGHT);
        JobsTest.awaitSelection(2);
        Emulator.tap(52);
        JobsTest.awaitSelection(1);
        Emulator.tap(SELECT);
        Emulator.awaitState(13);
        Emulator.tap(LEFT);
        JobsTest.awaitSelection(6);
        Emulator.tap(RIGHT);
        JobsTest.awaitSelection(0);
    }

    @Test
    public void theSaveOnlyRises() throws Exception {
        Emulator.start();
        // Playing stage 2 and then leaving does not lower a save of 5.
        Emulator.saved(5);
        Emulator.play(2);
        Emulator.leaveToMenu();
        assertEquals(5, Emulator.savedStage());
    }

    @Test
    public void strikesAndShotsDamageByTheirRules() throws Exception {
        Emulator.start();
        Emulator.newGame();
        Object shooter = Emulator.enemies()[6];
        // Runs on every pass of the fight. The shooter starts at 30, so every drop is a multiple
        // of 5 (30, 25, 20 and so on); the fight ends when the shooter is dying (15).
        Emulator.attack(shooter, () -> {
            assertEquals("a strike costs 5", 0, (30 - Emulator.num(shooter, "energy")) % 5);
            return Emulator.num(shooter, "state") == 15;
        });

        Emulator.start();
        Emulator.saved(2);
        Emulator.play(2);
        Object boss = Emulator.enemies()[0];
        Object player = Emulator.player();
        Emulator.walk(RIGHT, () -> Math.abs(Emulator.num(boss, "posX") - Emulator.num(player, "posX")) < 90);
        Emulator.await("standing", () -> Emulator.num(player, "state") == 0);
        Emulator.tap(55);
        Emulator.await("the shot to hit", () -> Emulator.num(boss, "energy") < 150);
        Emulator.await("the shot to pass", () -> ((java.util.Vector<?>) Emulator.get("Level", "bullets")).isEmpty());
        int energy = Emulator.num(boss, "energy");
        assertEquals("a fire shot costs the boss 10 a frame", 0, (150 - energy) % 10);
        // After the shot (for example 150 to 130), melee must take 3 at a time until at least 9
        // are gone, three strikes, stopping at 121 or below.
        Emulator.attack(boss, () -> {
            assertEquals("a strike costs the boss 3", 0, (energy - Emulator.num(boss, "energy")) % 3);
            return Emulator.num(boss, "energy") <= energy - 9;
        });
    }

    @Test
    public void enemyShotsSpendTheLastEnergyAndEndTheGame() throws Exception {
        Emulator.start();
        Emulator.newGame();
        Object player = Emulator.player();
        Emulator.walk(RIGHT, () -> Emulator.num(player, "posX") >= 200);
        Emulator.await("the rush to pass", () -> Emulator.num(Emulator.enemies()[13], "state") >= 15);
        Emulator.walk(RIGHT, () -> Emulator.num(player, "posX") >= 236);
        // With 2 energy the next shot ends the game; y still at 352 shows the end came from the
        // hit and not from a fall.
        Emulator.set(player, "energy", (short) 2);
        Emulator.await("the last hit", () -> Emulator.num(player, "state") == 15 || Emulator.state() != 6);
        Emulator.awaitState(9);
        assertEquals(352, Emulator.num(player, "posY"));
    }

    @Test
    public void theRefillSetsEnergyAndAmmoTo45() throws Exception {
        Emulator.start();
        Emulator.newGame();
        Object player = Emulator.player();
        // Places the player just left of the refill with energy and ammo at 10; touching it
        // (player state 12) sets both to 45 and leaves pickup 13 in mode 2.
        Emulator.teleport(230, 224, 180, 134);
        Emulator.set(player, "energy", (short) 10);
        Emulator.set(player, "ammo", (short) 10);
        Emulator.walk(RIGHT, () -> Emulator.num(player, "state") == 12);
        Emulator.await("the refill", () -> Emulator.num(player, "energy") == 45 && Emulator.num(player, "ammo") == 45);
        Object refill = ((Object[]) Emulator.get("Level", "pickups"))[13];
        assertEquals("used up", 2, Emulator.num(refill, "mode"));
    }

    @Test
    public void crumblingPlatformsHoldThenFall() throws Exception {
        Emulator.start();
        Emulator.saved(3);
        Emulator.play(3);
        Object player = Emulator.player();
        Object platform = ((Object[]) Emulator.get("Level", "pickups"))[2];
        // Places the player on crumbling platform pickup 2: mode 1 while it still holds the player
        // at y 96, then mode 2 once it falls and the player drops with it.
        Emulator.teleport(144, 96, 80, 6);
        Emulator.await("the platform to crumble", () -> Emulator.num(platform, "mode") == 1);
        assertEquals("it holds", 96, Emulator.num(player, "posY"));
        Emulator.await("the platform to fall", () -> Emulator.num(platform, "mode") == 2);
        Emulator.await("the player to fall", () -> Emulator.num(player, "posY") > 96);
    }

    @Test
    public void reachingTheCornerExitClearsTheStage() throws Exception {
        Emulator.start();
        Emulator.newGame();
        // Places the player near stage 0's corner exit; walking right into it loads stage 1 and
        // saves 1.
        Emulator.teleport(900, 96, 832, 6);
        Emulator.walk(RIGHT, () -> Emulator.stage() == 1);
        Emulator.await("stage 1", () -> Emulator.state() == 6);
        assertEquals(1, Emulator.savedStage());
    }
}
