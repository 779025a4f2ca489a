/*
 * Holds the game's shared state as statics (lives, boosts, score, sound and vibration switches,
 * hit length) together with a wall-clock play timer and a ten-row high-score table kept in a
 * record store. startApp builds the string table and level names, loads the table and hands the
 * display to a new GameScreen, and does this only on its first call. The timer works as a pair:
 * startTimer sets the deadline, updateTimer moves the current time, and timerEnd minus timerNow is
 * the time left, which resumeTimer keeps across a pause. Name entry runs beginNameEntry, then
 * letter and cursor moves that rewrite the entry's row in currentMenu, then confirmEntry, which
 * puts the row into the table for saveScores to write.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: shared game state, the play timer, sound and vibration, and the high-score table
 * with its name entry. GameScreen runs everything else.
 */
public class Nemo extends MIDlet
{

    /**
     * Taken down by one in onPlayerHit.
     */
    public static int lives;
    public static int boosts;
    /**
     * Raised here through addScore; beginNameEntry ranks it and showEntry prints it in the entry
     * row.
     */
    public static int score;
    // 1 on, 0 off
    public static int sound = 1;
    /**
     * Any value other than 1 counts as off: playSound returns unless sound is 1, and onPlayerHit
     * vibrates only when this is 1.
     */
    public static int vibration = 1;
    // frames a hit shakes the player; gameconsts byte 54
    public static int hitDuration;
    public static int playerPriority = 0;
    /**
     * Deadline in milliseconds of currentTime; timerEnd minus timerNow is the play time left as of
     * the last updateTimer or resumeTimer.
     */
    public static long timerEnd;
    public static long timerNow;
    static Display display;
    static Random random = new Random();

    int state;
    int nextState;
    /**
     * Menu whose labels showEntry rewrites; while it is null showEntry does nothing.
     */
    MenuScreen currentMenu;
    StringTable strings;
    String[] levelNames;
    int keyState;
    int tileKinds;
    int tileWidth;
    int tileHeight;
    int levelSetting;
    boolean collisionsEnabled;
    /**
     * Record store name that startApp loads the table from.
     */
    String scoreStore = "scores";

    /**
     * Kept highest first: confirmEntry inserts at the row rankOf found and pushes the rest down,
     * and rankOf depends on that order. Zeros fill rows nobody has reached.
     */
    int[] scores = new int[10];
    /**
     * An empty string marks a row without a name; saveScores writes its noName text in its place.
     */
    String[] names = {"", "", "", "", "", "", "", "", "", ""};
    // name entry: the letters, the row they go to (-1 for none) and the cursor
    char[] entryName;
    int entryRank = -1;
    /**
     * 0 to 2, held there by cursorLeft and cursorRight.
     */
    int cursor;
    boolean cursorHidden;

    public void startApp()
    {
        // The platform may call startApp again after pauseApp; once strings is set the table,
        // display and GameScreen already exist and are not made again.
        if(strings != null)
        {
            return;
        }
        strings = new StringTable();
        levelNames = new String[4];
        // Level names are string table entries 28 to 31.
        for(int i = 0; i < 4; i++)
        {
            levelNames[i] = strings.getText(28 + i);
        }
        // The table is loaded before the display passes to GameScreen.
        loadScores(scoreStore);
        display = Display.getDisplay(this);
        display.setCurrent(new GameScreen(this));
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
    }

    public static long currentTime()
    {
        return System.currentTimeMillis();
    }

    public static void startTimer(long ms)
    {
        timerNow = currentTime();
        timerEnd = timerNow + ms;
    }

    public static void updateTimer()
    {
        timerNow = currentTime();
    }

    /**
     * The time since the last updateTimer is added to the deadline, so a pause costs no play time.
     */
    public static void resumeTimer()
    {
        // Example: 15 s were left at the last update, then 5 s of pause pass; the deadline moves 5
        // s on, so 15 s are still left.
        long t = currentTime();
        timerEnd += t - timerNow;
        timerNow = t;
    }

    public static int nextRandom()
    {
        // The unsigned shift drops the sign bit, giving 0 to 2^31-1, so a caller's modulo never
        // comes out negative.
        return random.nextInt() >>> 1;
    }

    public static void addScore(int n)
    {
        score += n;
    }

    public static void collectPickup()
    {
        addScore(50);
    }

    public static void collectSpecialPickup()
    {
        // The HUD draws boosts as one digit.
        if(boosts < 9)
        {
            boosts++;
        }
    }

    public static void onPlayerHit()
    {
        lives--;
        // display is set only in startApp, so a hit before that costs the life without vibrating;
        // the vibration lasts 300 ms.
        if(vibration == 1 && display != null)
        {
            display.vibrate(300);
        }
    }

    public static void playSound(int id)
    {
        if(sound != 1)
        {
            return;
        }
        try {
            // The tone is note 60 plus 7 per id, played for 150 ms at volume 80; any failure, such
            // as no audio, is dropped so play goes on.
            Manager.playTone(60 + 7 * id, 150, 80);
        } catch (Throwable t) {
        }
    }

    public static String padRight(Nemo midlet, MenuScreen menu, String s, int n)
    {
        // Spaces are appended until the length is n; a string already n or longer comes back
        // unchanged.
        StringBuffer sb = new StringBuffer(s);
        while(sb.length() < n)
        {
            sb.append(' ');
        }
        return sb.toString();
    }

    public static String padLeft(Nemo midlet, MenuScreen menu, String s, int n)
    {
        // The spaces go in front, so the text ends up right-aligned: "700" padded to 6 gives three
        // spaces, then 700.
        StringBuffer sb = new StringBuffer(s);
        while(sb.length() < n)
        {
            sb.insert(0, ' ');
        }
        return sb.toString();
    }

    public int scoreAt(int rank)
    {
        return scores[rank];
    }

    public String nameAt(int rank)
    {
        return names[rank];
    }

    /**
     * The first row whose score is lower, else -1; so 0 never ranks.
     */
    public int rankOf(int value)
    {
        // Example with 100, 90, ..., 10: 90 is not lower than row 1's 90, so it goes to row 2
        // below the equal score, and 10 finds no row.
        for(int i = 0; i < 10; i++)
        {
            if(scores[i] < value)
            {
                return i;
            }
        }
        return -1;
    }

    public void beginNameEntry()
    {
        // -1 when the score does not rank; showEntry and confirmEntry then do nothing.
        entryRank = rankOf(score);
        entryName = new char[] {'A', 'A', 'A'};
        cursor = 0;
        cursorHidden = false;
        showEntry();
    }

    public void nextLetter()
    {
        stepLetter(1);
    }

    public void previousLetter()
    {
        // Stepping by 25 modulo 26 moves one letter back without a negative remainder: A gives 25,
        // so Z.
        stepLetter(25);
    }

    private void stepLetter(int step)
    {
        // Example: Z plus 1 is 26, and 26 modulo 26 is 0, so A.
        entryName[cursor] = (char)('A' + (entryName[cursor] - 'A' + step) % 26);
        showEntry();
    }

    public void cursorLeft()
    {
        if(cursor > 0)
        {
            cursor--;
        }
        showEntry();
    }

    public void cursorRight()
    {
        if(cursor < 2)
        {
            cursor++;
        }
        showEntry();
    }

    public void blinkCursor()
    {
        cursorHidden = !cursorHidden;
        showEntry();
    }

    // The entry's row in the score table, laid out as GameScreen.showScoreScreen lays the others.
    private void showEntry()
    {
        if(entryRank < 0 || currentMenu == null)
        {
            return;
        }
        // A copy, so the blink's underscore never enters entryName.
        StringBuffer name = new StringBuffer(new String(entryName));
        if(cursorHidden)
        {
            name.setCharAt(cursor, '_');
        }
        // Rank padded to 4, name to 6, score right-aligned in 6: rank 1, ABC, 700 gives "1   ABC
        // 700".
        currentMenu.labels[entryRank] = padRight(this, currentMenu, String.valueOf(entryRank + 1), 4) + padRight(this, currentMenu, name.toString(), 6) + padLeft(this, currentMenu, String.valueOf(score), 6);
        // Without this the changed row would not show until something else asks for a redraw.
        currentMenu.needsRedraw = true;
    }

    public void confirmEntry()
    {
        if(entryRank < 0)
        {
            return;
        }
        // Walking up from the bottom copies each row before it is overwritten; row 9's old entry
        // falls out.
        for(int i = 9; i > entryRank; i--)
        {
            scores[i] = scores[i - 1];
            names[i] = names[i - 1];
        }
        scores[entryRank] = score;
        names[entryRank] = new String(entryName);
        // Cleared so that a second confirm changes nothing.
        entryRank = -1;
    }

    /**
     * One record of ten rows, each a name (noName for a row without one) and a score.
     */
    public void saveScores(String store, String noName)
    {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for(int i = 0; i < 10; i++)
            {
                // loadScores reads these back in the same order; empty names become noName, so
                // after a reload those rows carry that text.
                out.writeUTF(names[i].length() == 0 ? noName : names[i]);
                out.writeInt(scores[i]);
            }
            byte[] data = bytes.toByteArray();
            // Created if absent; the table lives in record 1, the id RecordStore gives to the
            // first record added.
            RecordStore rs = RecordStore.openRecordStore(store, true);
            if(rs.getNumRecords() == 0)
            {
                rs.addRecord(data, 0, data.length);
            } else
            {
                rs.setRecord(1, data, 0, data.length);
            }
            // Any exception is dropped, and the table in memory stays as it was.
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // A missing store leaves the table empty.
    void loadScores(String store)
    {
        try {
            // With false, a missing store throws instead of being created. A record that ends
            // early leaves the rows already read replaced and the rest as they were.
            RecordStore rs = RecordStore.openRecordStore(store, false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            for(int i = 0; i < 10; i++)
            {
                names[i] = in.readUTF();
                scores[i] = in.readInt();
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
