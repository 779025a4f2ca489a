/*
 * Checks ranking, insertion and the pause-proof timer on a table filled from 100 down to 10, with
 * names A to J.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NemoTest
{

    private static Nemo table()
    {
        Phone.start();
        Nemo nemo = Phone.nemo;
        // With no menu, showEntry draws nothing.
        nemo.currentMenu = null;
        for(int i = 0; i < 10; i++)
        {
            nemo.scores[i] = 100 - 10 * i;
            nemo.names[i] = String.valueOf((char) ('A' + i));
        }
        return nemo;
    }

    @Test
    public void aScoreRanksAboveTheFirstLowerRowOnly()
    {
        Nemo nemo = table();
        assertEquals(0, nemo.rankOf(101));
        // 90 ties row 1 and goes below it; 10 ties the last row and does not rank; in a table of
        // zeros, only a positive score ranks.
        assertEquals(2, nemo.rankOf(90));
        assertEquals(-1, nemo.rankOf(10));
        nemo.scores = new int[10];
        assertEquals(-1, nemo.rankOf(0));
        assertEquals(0, nemo.rankOf(1));
    }

    @Test
    public void aConfirmedEntryPushesTheLowerRowsDownAndTheLastOut()
    {
        Nemo nemo = table();
        Nemo.score = 95;
        nemo.beginNameEntry();
        // The entry ZBA goes to row 1: Z comes from stepping back from A, then B in the second
        // place; J's 10 drops out.
        nemo.previousLetter();
        nemo.cursorRight();
        nemo.nextLetter();
        nemo.confirmEntry();
        String names = "";
        for(int i = 0; i < 10; i++)
        {
            names += nemo.nameAt(i) + nemo.scoreAt(i) + " ";
        }
        assertEquals("A100 ZBA95 B90 C80 D70 E60 F50 G40 H30 I20 ", names);
        // The entry is already confirmed, so nothing shifts again.
        nemo.confirmEntry();
        assertEquals("B", nemo.nameAt(2));
    }

    @Test
    public void resumingMovesTheDeadlineOnByThePause()
    {
        Nemo.startTimer(10000);
        // the last update was 5 s ago, when 15 s were left
        Nemo.timerNow -= 5000;
        Nemo.resumeTimer();
        assertTrue(Math.abs(Nemo.timerEnd - Nemo.timerNow - 15000) < 50);
    }
}
