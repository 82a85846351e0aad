/*
 * Runs the game in MicroEmulator's headless runner and drives it from the test thread. launch
 * keeps the running MIDlet's class loader in the static field game, and every later field read or
 * write loads game classes through it, so launch or start must come first. Each launch points all
 * helpers at the new game. Keys go in as press and release calls on the shown display, spaced by
 * sleeps. Every wait polls a Check every 20 ms and fails with an AssertionError after WAIT_MS;
 * saved, play, walk, attack and fightBoss chain these on the public fields of the menu, player and
 * enemies.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet in MicroEmulator (headless) the way the emulator runs it, through its MIDlet
 * class loader, sends it key codes through the emulator's event queue and reads the game's fields.
 */
class Emulator {

    /**
     * Number keys are sent by their MIDP key code, which is the digit's character code: 53 is 5,
     * 54 is 6 and 52 is 4.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static final long WAIT_MS = 60000;

    static ClassLoader game;

    Emulator() {
    }

    static Object canvas() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /** Puts the player and the camera at a place deep in a stage, as a start for a rule's test. */
    static void teleport(int x, int y, int cameraX, int cameraY) throws Exception {
        set(player(), "posX", (short) x);
        set(player(), "posY", (short) y);
        // The camera fields are static, hence the null instance; posX and posY above are passed as
        // Short because Field.set will not narrow an Integer into a short field.
        game.loadClass("GameMap").getField("cameraX").set(null, cameraX);
        game.loadClass("GameMap").getField("cameraY").set(null, cameraY);
    }

    /** A fresh game, with a fresh record store in memory, at the splash screen. */
    static void launch(String... rms) throws Exception {
        // Kept so that the wait below holds only for a MIDlet other than one a previous launch
        // left registered.
        MIDlet old = MIDletBridge.getCurrentMIDlet();
        // Only the first rms argument counts: memory, the default, gives each launch an empty
        // store, while file keeps the store on disk.
        String[] args = {"--rms", rms.length > 0 ? rms[0] : "memory", "--resizableDevice", "128", "128",
            "--appclasspath", "target/classes", "GameMidlet"};
        Headless.main(args);
        await("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet() != old);
        game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    /** A fresh game waiting at the main menu. */
    static void start(String... rms) throws Exception {
        launch(rms);
        awaitState(1);
    }

    /** Stores the save as the game writes it, then has the menu read it again (through about). */
    static void saved(int stage) throws Exception {
        // In the empty store of a memory launch this becomes record 1, which is the record
        // savedStage reads.
        RecordStore store = RecordStore.openRecordStore("monkey", true);
        store.addRecord(new byte[] {(byte) stage}, 0, 1);
        store.closeRecordStore();
        // With no save the menu skips continue, so two RIGHT taps go from new game (0) to about
        // (3); leaving about makes the menu read the save again.
        tap(RIGHT);
        tap(RIGHT);
        tap(SELECT);
        awaitState(3);
        tap(RIGHT_SOFT);
        await("the menu with the save", () -> state() == 1 && Boolean.TRUE.equals(get("MainCanvas", "hasSaveData")));
    }

    static int savedStage() throws Exception {
        RecordStore store = RecordStore.openRecordStore("monkey", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data[0];
    }

    /** From the menu with a save: continue, pick the stage and wait for play. */
    static void play(int stage) throws Exception {
        tap(RIGHT);
        tap(SELECT);
        awaitState(13);
        // The select starts at 0 and wraps past the highest stage it offers, so stage must not
        // exceed the save: with save 3, four taps land on 0.
        for (int i = 0; i < stage; i++) {
            tap(RIGHT);
        }
        tap(LEFT_SOFT);
        await("play on stage " + stage, () -> state() == 6 && stage() == stage);
    }

    /** From play, the pause menu's last entry: back to the main menu, which saves. */
    static void leaveToMenu() throws Exception {
        tap(LEFT_SOFT);
        awaitState(7);
        tap(UP);
        tap(SELECT);
        awaitState(1);
    }

    static int selection() throws Exception {
        return ((Number) get("MainCanvas", "selection")).intValue();
    }

    static Object get(String className, String field) throws Exception {
        return game.loadClass(className).getField(field).get(null);
    }

    static Object get(Object object, String field) throws Exception {
        return object.getClass().getField(field).get(object);
    }

    static int num(Object object, String field) throws Exception {
        return ((Number) get(object, field)).intValue();
    }

    static void set(Object object, String field, Object value) throws Exception {
        Field f = object.getClass().getField(field);
        f.set(object, value);
    }

    /**
     * Searches only the methods the object's own class declares and takes the first with that name
     * and arity; setAccessible reaches protected ones such as hideNotify.
     */
    static Object call(Object object, String method, Object... args) throws Exception {
        for (Method m : object.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(object, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    static int state() throws Exception {
        return ((Number) get("MainCanvas", "currentState")).intValue();
    }

    static int stage() throws Exception {
        return ((Number) get("Level", "stageIndex")).intValue();
    }

    static Object player() throws Exception {
        return get("Level", "player");
    }

    /** Swaps one of Level's shot lists for one that keeps a copy of each shot as it is added. */
    static List<int[]> recordShots(String list) throws Exception {
        List<int[]> added = new Vector<>();
        game.loadClass("Level").getField(list).set(null, new Vector<Object>(20) {
            @Override
            public synchronized void addElement(Object shot) {
                // Only addElement is watched. Each shot is cloned so that later changes to the
                // game's array leave the record as it was when added.
                added.add(((int[]) shot).clone());
                super.addElement(shot);
            }
        });
        return added;
    }

    /** How many heights the first eight recorded shots, two volleys or more, start from. */
    static long heights(List<int[]> shots) throws Exception {
        await("two volleys", () -> shots.size() >= 8);
        // If every shot of a volley shared one height, eight shots from two volleys would give at
        // most 2 distinct values, short of the more than 3 the tests ask for.
        return shots.stream().limit(8).mapToInt(shot -> shot[1]).distinct().count();
    }

    static Object[] enemies() throws Exception {
        return (Object[]) get(get("MainCanvas", "world"), "sprites");
    }

    static void press(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    }

    static void release(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    static void tap(int key) throws Exception {
        press(key);
        Thread.sleep(30);
        release(key);
        Thread.sleep(90);
    }

    interface Check {
        boolean holds() throws Exception;
    }

    /**
     * The check runs before any sleep, so a condition that already holds returns at once; a failed
     * assertion inside the check ends the wait.
     */
    static void await(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    static void awaitState(int state) throws Exception {
        await("state " + state, () -> state() == state);
    }

    /** Waits for the given number of game frames (each at least 60 ms). */
    static void frames(int n) throws Exception {
        Thread.sleep(60L * n);
    }

    /** From the menu: a new game, waiting until play (state 6) on stage 0. */
    static void newGame() throws Exception {
        // The left soft key takes the menu's current entry, so this starts a new game only while
        // the selection is on entry 0, as start leaves it.
        press(LEFT_SOFT);
        awaitState(6);
    }

    /** Holds a walking key until done, pressing it again whenever a hit has stopped the player. */
    static void walk(int key, Check done) throws Exception {
        // The loop also ends once play (state 6) is left; a check that never holds relies on this
        // to walk until game over.
        long end = System.currentTimeMillis() + WAIT_MS;
        press(key);
        while (!done.holds() && state() == 6) {
            if (System.currentTimeMillis() > end) {
                release(key);
                throw new AssertionError("walking timed out at x=" + num(player(), "posX") + " y=" + num(player(), "posY"));
            }
            // A standing player (state 0) while the key is held means a hit has stopped it, so the
            // key is pressed again.
            if (num(player(), "state") == 0) {
                release(key);
                press(key);
            }
            Thread.sleep(20);
        }
        release(key);
    }

    /** Melee: steps up to the enemy and strikes with 5 until it is dying. */
    static void attack(Object enemy) throws Exception {
        attack(enemy, () -> num(enemy, "state") == 15 || num(enemy, "state") == 16);
    }

    /** Melee: steps up to the enemy and strikes with 5 until done. */
    static void attack(Object enemy, Check done) throws Exception {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (!done.holds() && state() == 6) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("fight timed out");
            }
            closeInOrStrike(enemy, 18);
        }
    }

    /** A boss stage: fire while there is ammo and the boss is ahead, then melee. */
    static void fightBoss() throws Exception {
        Object boss = enemies()[0];
        int stage = stage();
        long end = System.currentTimeMillis() + 3 * WAIT_MS;
        while (stage() == stage && state() == 6) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("boss fight timed out");
            }
            int dx = num(boss, "posX") - num(player(), "posX");
            // Fires with 7 (55) only when standing, 31 to 99 away from the boss, with 5 ammo for a
            // shot, and facing it: facingLeft must equal dx < 0, so a dx of -50 needs facingLeft
            // true.
            if (num(player(), "state") == 0 && Math.abs(dx) > 30 && Math.abs(dx) < 100 && num(player(), "ammo") >= 5
                    && Boolean.TRUE.equals(get(player(), "facingLeft")) == dx < 0) {
                tap(55);
                Thread.sleep(200);
            } else {
                closeInOrStrike(boss, 22);
            }
        }
    }

    /** Walks a frame toward the enemy, or strikes once it is within reach. */
    private static void closeInOrStrike(Object enemy, int reach) throws Exception {
        int dx = num(enemy, "posX") - num(player(), "posX");
        int st = num(player(), "state");
        // Standing and out of reach: a 60 ms press, about one frame, of 6 or 4 toward the enemy.
        // For example, dx -25 with reach 18 presses 52.
        if (st == 0 && Math.abs(dx) > reach) {
            int key = dx > 0 ? 54 : 52;
            press(key);
            Thread.sleep(60);
            release(key);
        } else if (st == 0 || st == 9 && Boolean.TRUE.equals(get(player(), "attackHit"))) {
            tap(53);
        }
        Thread.sleep(20);
    }
}
