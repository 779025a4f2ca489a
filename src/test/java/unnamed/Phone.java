package unnamed;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Starts Nemo once in MicroEmulator's headless device, as the emulator starts it, then takes its
 * GameScreen off the display so that only the tests paint it, frame by frame, on an off-screen
 * image. The device is wrapped to count Display.vibrate calls.
 */
class Phone
{
    static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56, OTHER = 42;
    static Nemo nemo;
    static GameScreen screen;
    static Image image;
    static Graphics g;
    static int vibrations;

    static synchronized void start()
    {
        if(nemo != null)
        {
            return;
        }
        Nemo.sound = 0;
        Headless.main(new String[] {"--appclassloader", "system", "unnamed.Nemo"});
        nemo = (Nemo) MIDletBridge.getCurrentMIDlet();
        Display display = Display.getDisplay(nemo);
        // setCurrent takes effect on the emulator's event thread
        while(display.getCurrent() == null)
        {
            Thread.yield();
        }
        screen = (GameScreen) display.getCurrent();
        Form other = new Form("");
        display.setCurrent(other);
        while(display.getCurrent() != other)
        {
            Thread.yield();
        }
        image = Image.createImage(screen.screenWidth, screen.screenHeight);
        g = image.getGraphics();
        final Device device = DeviceFactory.getDevice();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class}, new InvocationHandler()
        {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
            {
                if(method.getName().equals("vibrate"))
                {
                    vibrations++;
                }
                return method.invoke(device, args);
            }
        }));
    }

    static void frames(int n)
    {
        for(int i = 0; i < n; i++)
        {
            // each paint starts untranslated and unclipped, as the emulator hands it
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, image.getWidth(), image.getHeight());
            screen.paint(g);
        }
    }

    /** A key held for one frame, then released. */
    static void tap(int key)
    {
        screen.keyPressed(key);
        frames(1);
        screen.keyReleased(key);
        frames(1);
    }

    /** The title screen of a fresh start, with an empty score table. */
    static void title()
    {
        start();
        nemo.scores = new int[10];
        nemo.names = new String[] {"", "", "", "", "", "", "", "", "", ""};
        nemo.keyState = 0;
        Nemo.hitDuration = 0;
        screen.lastInput = 0;
        screen.resetToTitle();
        frames(1);
    }

    /** New game chosen from the main menu and its intro skipped: level 1 in play. */
    static void play()
    {
        title();
        tap(OTHER);
        tap(FIRE);
        skipMessage();
    }

    /** Waits until a key skips the message on screen, skips it and paints what follows. */
    static void skipMessage()
    {
        while(screen.messageTimer < 5 || nemo.state == 14)
        {
            frames(1);
        }
        tap(OTHER);
        frames(1);
    }
}
