package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringTableTest
{

    @Test
    public void anIndexPastTheTableGivesAQuestionMarkAndTheIndex()
    {
        StringTable strings = new StringTable();
        assertEquals("Main menu", strings.getText(strings.count - 1));
        assertEquals("?" + strings.count, strings.getText(strings.count));
    }
}
