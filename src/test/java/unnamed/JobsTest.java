/*
 * Runs the whole game through the shared Phone helpers, covering the title, menus, play,
 * creatures, pause, level end, failure, name entry and options. Each test starts from title() or
 * play() and moves on by keys and frames, setting fields such as entities, lives or the timer
 * directly when a case needs it. meet and find pick a creature out of the loaded level and put it
 * on the player.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * One test a job of the game, each as a player runs it: keys in, frames painted, state read back.
 */
public class JobsTest
{

    private static String text(int i)
    {
        return nemo.strings.getText(i);
    }

    private static int pixel(int x, int y)
    {
        // The alpha byte is masked off so the value compares with plain colors such as 0xffffff.
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** Puts the creature on the player and plays one frame. */
    private static void meet(Entity creature)
    {
        Entity player = screen.player;
        // The creature becomes the only one in the level, and the scroll trigger is set to now so
        // this frame adds no distance score.
        screen.entities = new Entity[] {creature};
        screen.lastScrollTrigger = screen.scrollLayer.totalScroll;
        // The creature's x is in map coordinates and 16.16: the current scroll plus 12 px to the
        // right of the player's screen x; y is 4 px below the player.
        creature.setPosition(screen.scrollLayer.totalScroll + (player.x + 12 << 16), player.y + 4 << 16);
        frames(1);
    }

    /** The first creature of the level of that kind after the given one. */
    private static Entity find(Entity[] level, Class kind, int mode, Entity after)
    {
        // With no after given, the search starts at once; otherwise it starts on the entry after
        // that one. A mode below 0 skips the mode test, which also keeps non-Hopper kinds from
        // being cast.
        boolean passed = after == null;
        for(int i = 0; i < level.length; i++)
        {
            if(passed && kind.isInstance(level[i]) && (mode < 0 || ((Hopper) level[i]).mode == mode))
            {
                return level[i];
            }
            passed |= level[i] == after;
        }
        return null;
    }

    @Test
    public void startShowsTheBobbingTitleThenAnyKeyOpensTheMainMenu()
    {
        title();
        assertEquals(0, nemo.state);
        screen.frameCounter = 0;
        frames(1);
        // At frame count 0 this point is inked and at 30 it is white, so the title has moved
        // between the two.
        assertFalse(pixel(88, 120) == 0xffffff);
        screen.frameCounter = 30;
        frames(1);
        assertEquals(0xffffff, pixel(88, 120));
        assertEquals(0xffffff, pixel(2, 2));
        tap(OTHER);
        assertEquals(15, nemo.state);
        assertEquals(text(52), nemo.currentMenu.title);
    }

    @Test
    public void mainMenuMovesWithUpAndDownAndShowsInstructionsAndAbout()
    {
        title();
        tap(OTHER);
        MenuScreen menu = nemo.currentMenu;
        // By index: 0 starts a game, 1 shows text 22, 2 the score table, 3 text 4, 4 the options
        // and 5 exits, as the other tests reach them.
        int[] labels = {7, 5, 9, 6, 49, 16};
        assertEquals(labels.length, menu.itemCount);
        for(int i = 0; i < labels.length; i++)
        {
            assertEquals(text(labels[i]), menu.labels[i]);
        }
        tap(UP);
        // UP at the top leaves the selection where it is.
        assertEquals(0, menu.selection);
        tap(DOWN);
        tap(FIRE);
        assertEquals(text(5), nemo.currentMenu.title);
        assertEquals(text(22), nemo.currentMenu.text);
        int ink = 0;
        // Counts black pixels in column 20 below the title to show the wrapped text was painted.
        for(int y = 20; y < 60; y++)
        {
            ink += pixel(20, y) == 0 ? 1 : 0;
        }
        assertTrue(ink > 0);
        tap(OTHER);
        assertEquals(text(52), nemo.currentMenu.title);
        tap(DOWN);
        tap(DOWN);
        tap(DOWN);
        tap(FIRE);
        assertEquals(text(6), nemo.currentMenu.title);
        assertEquals(text(4), nemo.currentMenu.text);
        // About goes back on FIRE; the instructions page went back on OTHER.
        tap(FIRE);
        assertEquals(text(52), nemo.currentMenu.title);
    }

    @Test
    public void newGameShowsTheIntroThenLoadsTheLevelAndPlays()
    {
        title();
        tap(OTHER);
        tap(FIRE);
        assertEquals(10, nemo.state);
        assertEquals(0, screen.messageType);
        skipMessage();
        assertEquals(2, nemo.state);
        assertEquals(0, screen.levelIndex);
        assertTrue(screen.entities.length > 0);
        // Rounded to whole seconds, the first level gives 180 s.
        assertEquals(180, (Nemo.timerEnd - Nemo.timerNow + 500) / 1000);
    }

    @Test
    public void playMovesInsideTheBandBoostsScrollsAndScores()
    {
        play();
        screen.entities = new Entity[0];
        Entity player = screen.player;
        screen.keyPressed(UP);
        frames(10);
        // Holding UP for ten frames stops at y 8, the top of the band the player keeps to.
        assertEquals(8, player.y);
        screen.keyReleased(UP);
        frames(1);
        assertEquals(-2, player.velY);
        player.setVelocity(0, 0);
        player.x = 4;
        // Each measurement then starts on a 16 px tile edge.
        while((screen.scrollLayer.totalScroll >> 16) % 16 != 0)
        {
            frames(1);
        }
        // The further right the player, the faster the scroll: at x 4, 16 px take 8 frames (2 a
        // frame); at 30 they take 4; at 100 they take 2.
        int[] xs = {4, 30, 100};
        for(int i = 0; i < 3; i++)
        {
            player.x = xs[i];
            int before = screen.scrollLayer.totalScroll;
            frames(8 >> i);
            assertEquals(16, screen.scrollLayer.totalScroll - before >> 16);
        }
        player.x = 4;
        // Distance score comes in steps of 5 counted from lastScrollTrigger, not every frame.
        screen.lastScrollTrigger = screen.scrollLayer.totalScroll;
        int score = Nemo.score;
        frames(8);
        assertEquals(score, Nemo.score);
        frames(1);
        assertEquals(score + 5, Nemo.score);
        // FIRE spends one boost and starts the ten-step boost sequence: one frame with the key
        // held, then nine more to end it.
        screen.keyPressed(FIRE);
        frames(1);
        screen.keyReleased(FIRE);
        assertEquals(2, Nemo.boosts);
        assertEquals(1, player.state);
        frames(9);
        assertEquals(0, player.state);
        Nemo.score = 1234;
        frames(1);
        // HUD digits are held lowest first: 1234 puts 4 in slot 0 and 1 in slot 3.
        assertEquals(4, screen.hudDigitValues[0]);
        assertEquals(1, screen.hudDigitValues[3]);
    }

    @Test
    public void creaturesHitOrAreKnockedAwayAndPickupsPay()
    {
        play();
        Entity[] level = screen.entities;
        Entity player = screen.player;
        Chaser chaser = (Chaser) find(level, Chaser.class, -1, null);
        // Without a boost, the chaser starts its dash and the player takes a hit; the life goes
        // after hitDuration frames, and the blink lasts up to three times that.
        meet(chaser);
        assertEquals(1, chaser.state);
        assertEquals(2, player.state);
        frames(Nemo.hitDuration + 2);
        assertEquals(2, Nemo.lives);
        assertEquals(3, player.state);
        frames(3 * Nemo.hitDuration + 2);
        assertEquals(0, player.state);
        ((Flasher) player).beginSequence();
        int score = Nemo.score;
        chaser = (Chaser) find(level, Chaser.class, -1, chaser);
        meet(chaser);
        assertEquals(3, chaser.state);
        assertEquals(score + 10, Nemo.score);
        assertEquals(2, Nemo.lives);
        Entity coin = find(level, Hopper.class, 1, null);
        meet(coin);
        assertFalse(coin.sprite.isVisible());
        // The coin pays 50 on top of the 10.
        assertEquals(score + 60, Nemo.score);
        int boosts = Nemo.boosts;
        meet(find(level, Hopper.class, 2, null));
        assertEquals(boosts + 1, Nemo.boosts);
    }

    @Test
    public void aSolidTileAtThePlayersNoseHitsIt()
    {
        play();
        screen.entities = new Entity[0];
        Entity player = screen.player;
        player.setVelocity(0, 0);
        player.y = 60;
        frames(1);
        assertEquals(0, player.state);
        // Map column of the point 30 px ahead of the player's x; tile 1 there on row 4 puts a
        // solid tile in its path.
        int col = ((screen.scrollLayer.totalScroll >> 16) + player.x + 30) / 16;
        screen.scrollLayer.tiles[4][col] = 1;
        frames(1);
        assertEquals(2, player.state);
        frames(Nemo.hitDuration + 2);
        assertEquals(2, Nemo.lives);
    }

    @Test
    public void theOtherKeyPausesAndContinueResumesWithTheTimerStopped() throws Exception
    {
        play();
        screen.entities = new Entity[0];
        // OTHER is held for two frames, then released; the pause menu shows once the release is
        // seen.
        screen.keyPressed(OTHER);
        frames(2);
        screen.keyReleased(OTHER);
        frames(1);
        assertEquals(15, nemo.state);
        assertEquals(text(15), nemo.currentMenu.labels[0]);
        long left = Nemo.timerEnd - Nemo.timerNow;
        // The 400 ms of sleep must not come off the time left; 200 ms of slack covers the frames
        // around it.
        Thread.sleep(400);
        tap(FIRE);
        assertEquals(2, nemo.state);
        assertTrue(Nemo.timerEnd - Nemo.timerNow > left - 200);
    }

    @Test
    public void theMapsEndAddsTheBonusAndLeadsToTheNextLevelUntilTheFourth()
    {
        play();
        // Runs the first level, then jumps by 3 to the fourth (index 3).
        for(int level = 0; level < 4; level += 3)
        {
            screen.entities = new Entity[0];
            screen.levelIndex = level;
            ScrollLayer layer = screen.scrollLayer;
            // Scrolling to map width minus buffer width, in 16.16, puts the view at the map's end.
            layer.totalScroll = layer.mapWidth - layer.bufferWidth << 16;
            screen.lastScrollTrigger = layer.totalScroll;
            int score = Nemo.score;
            frames(1);
            assertEquals(2, screen.messageType);
            // The bonus is 500 times the level number plus the milliseconds left divided by 100:
            // level 1 with 120 s left gives 500 + 1200.
            assertEquals(score + 500 * (level + 1) + (int) ((Nemo.timerEnd - Nemo.timerNow) / 100), Nemo.score);
            skipMessage();
            if(level == 0)
            {
                assertEquals(1, screen.levelIndex);
                assertEquals(0, screen.messageType);
                skipMessage();
                assertEquals(2, nemo.state);
                assertTrue(screen.scrollLayer != layer);
            }
        }
        // After the fourth level, message 3 follows instead of another level.
        assertEquals(3, screen.messageType);
    }

    @Test
    public void noLivesOrNoTimeFailsTheLevelAndAScoreThatDoesNotRankGoesToTheTitle()
    {
        play();
        // A deadline one second in the past runs the time out on the next frame.
        Nemo.timerEnd = Nemo.currentTime() - 1000;
        frames(1);
        assertEquals(1, screen.messageType);
        play();
        Nemo.lives = 0;
        frames(1);
        assertEquals(1, screen.messageType);
        // A zero score never ranks, so the game returns to the title without name entry.
        Nemo.score = 0;
        skipMessage();
        assertEquals(0, nemo.state);
    }

    @Test
    public void aRankingScoreTakesANameAndTheTableIsSavedInTheRecordStore()
    {
        play();
        Nemo.lives = 0;
        frames(1);
        Nemo.score = 1234;
        skipMessage();
        assertEquals(3, screen.messageType);
        skipMessage();
        assertEquals(16, nemo.state);
        assertTrue(nemo.currentMenu.labels[0].endsWith("1234"));
        // UP moves the letter on (A to B), RIGHT moves the cursor, DOWN moves the letter back (A
        // to Z), and FIRE confirms: BZA.
        tap(UP);
        tap(RIGHT);
        tap(DOWN);
        tap(FIRE);
        assertEquals("BZA", nemo.nameAt(0));
        assertEquals(1234, nemo.scoreAt(0));
        assertEquals(4, screen.messageType);
        skipMessage();
        assertEquals(0, nemo.state);
        // Clearing the scores shows the reload reads from the store, not from memory; row 1 comes
        // back with the placeholder name saveScores writes for empty rows.
        nemo.scores = new int[10];
        nemo.loadScores(nemo.scoreStore);
        assertEquals("BZA", nemo.nameAt(0));
        assertEquals(1234, nemo.scoreAt(0));
        assertEquals("???", nemo.nameAt(1));
    }

    @Test
    public void highScoresFromTheMenuListTenRowsAndFireGoesBack()
    {
        title();
        // Set before the menu opens so the table shows it.
        nemo.scores[0] = 700;
        nemo.names[0] = "ABC";
        tap(OTHER);
        tap(DOWN);
        tap(DOWN);
        tap(FIRE);
        assertEquals(text(9), nemo.currentMenu.title);
        assertEquals(10, nemo.currentMenu.itemCount);
        assertEquals("1   ABC      700", nemo.currentMenu.labels[0]);
        // Rank padded to 4, the empty name to 6, and score 0 right-aligned in 6.
        assertEquals("10             0", nemo.currentMenu.labels[9]);
        tap(FIRE);
        assertEquals(text(52), nemo.currentMenu.title);
    }

    private static void option(int item, int choice)
    {
        // Moves down to the options item at index 4 from a selection at or above it; then item
        // picks the setting and choice picks its value.
        while(nemo.currentMenu.selection < 4)
        {
            tap(DOWN);
        }
        tap(FIRE);
        assertEquals(text(49), nemo.currentMenu.title);
        for(int i = 0; i < item; i++)
        {
            tap(DOWN);
        }
        tap(FIRE);
        for(int i = 0; i < choice; i++)
        {
            tap(DOWN);
        }
        tap(FIRE);
    }

    @Test
    public void optionsSwitchSoundAndVibrationAndAHitVibratesOnlyWhenOn()
    {
        title();
        tap(OTHER);
        Nemo.sound = 1;
        // Item 1 is sound and item 0 vibration; choice 0 turns a setting on and choice 1 turns it
        // off.
        option(1, 1);
        assertEquals(0, Nemo.sound);
        option(0, 1);
        assertEquals(0, Nemo.vibration);
        tap(FIRE);
        skipMessage();
        int vibrations = Phone.vibrations;
        screen.entities = new Entity[0];
        screen.player.activate();
        // A hit with vibration off leaves the phone's vibration count unchanged; once it is turned
        // back on, the second hit adds one.
        frames(Nemo.hitDuration + 2);
        assertEquals(vibrations, Phone.vibrations);
        tap(OTHER);
        option(0, 0);
        assertEquals(1, Nemo.vibration);
        tap(FIRE);
        screen.player.activate();
        frames(Nemo.hitDuration + 2);
        assertEquals(1, Nemo.lives);
        assertEquals(vibrations + 1, Phone.vibrations);
    }

    @Test
    public void exitDestroysTheGame()
    {
        title();
        tap(OTHER);
        for(int i = 0; i < 5; i++)
        {
            tap(DOWN);
        }
        tap(FIRE);
        // After exit, the bridge no longer holds this MIDlet as the current one.
        assertNotSame(nemo, MIDletBridge.getCurrentMIDlet());
    }
}
