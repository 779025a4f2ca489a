/*
 * Tests StringTable lookups, and that resources still load whole when each read returns only a few
 * bytes. ShortReads defines the game's classes afresh from the parent's class files, so their
 * resource streams come through this loader, which caps every array read at 16 bytes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class StringTableTest
{

    @Test
    public void anIndexPastTheTableGivesAQuestionMarkAndTheIndex()
    {
        StringTable strings = new StringTable();
        assertEquals("Main menu", strings.getText(strings.count - 1));
        // One past the last index gives a question mark and the index, for example "?40" when
        // count is 40.
        assertEquals("?" + strings.count, strings.getText(strings.count));
    }

    /** The game's classes again, on a loader whose resource streams give at most 16 bytes a read. */
    static class ShortReads extends ClassLoader
    {
        ShortReads()
        {
            super(StringTableTest.class.getClassLoader());
        }

        protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
        {
            Class<?> c = findLoadedClass(name);
            // Test classes and all other classes go to the parent, so the tests and the libraries
            // keep one copy of each.
            if(c == null && name.startsWith("unnamed.") && !name.endsWith("Test"))
            {
                try {
                    byte[] b = Files.readAllBytes(Paths.get(getParent().getResource(name.replace('.', '/') + ".class").toURI()));
                    c = defineClass(name, b, 0, b.length);
                } catch (Exception e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
            return c != null ? c : super.loadClass(name, resolve);
        }

        public InputStream getResourceAsStream(String name)
        {
            return new FilterInputStream(getParent().getResourceAsStream(name))
            {
                public int read(byte[] b, int off, int len) throws IOException
                {
                    // Only array reads are capped; a single-byte read passes straight through.
                    return super.read(b, off, Math.min(len, 16));
                }
            };
        }
    }

    @Test
    public void resourcesDeliveredInShortReadsAreReadWhole() throws Exception
    {
        Phone.start();
        ClassLoader loader = new ShortReads();
        Class<?> table = loader.loadClass("unnamed.StringTable");
        // Classes from ShortReads are distinct from the parent's, so their methods are called by
        // reflection, and the results are compared with the normally loaded ones.
        assertEquals(new StringTable().getText(22), table.getMethod("getText", int.class).invoke(table.newInstance(), 22));
        Object player = loader.loadClass("unnamed.Sprite").getConstructor(int.class, int.class, int.class).newInstance(7, 3, 3);
        assertEquals(new Sprite(7, 3, 3).getFrameWidth(), player.getClass().getMethod("getFrameWidth").invoke(player));
    }
}
