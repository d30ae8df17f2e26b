/*
 * Drives the app lifecycle. The first startApp builds one GameState, shows it and runs it on its
 * own thread. Later startApp calls show it again and call GameState.resume. pauseApp marks the
 * game paused and halts sound player 0. destroyApp sets exitCode to -1 before notifying.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftASP6 extends MIDlet {
    private static Display display = null;

    static GameState game = null;

    static GloftASP6 instance;

    public GloftASP6() {
        instance = this;
    }

    public final void startApp() {
        // Display and game are static, so a restarted MIDlet reuses them and does not create a
        // second game thread.
        if (display == null) {
            display = Display.getDisplay(this);
        }

        if (game == null) {
            game = new GameState();
            display.setCurrent(game);
    
            new Thread(game).start();
        } else {
            // resume the game
            display.setCurrent(game);
            GameState.resume();
        }
    }

    public final void pauseApp() {
        GameState.paused = true;
        GameState.pauseState = 2;
        Renderer.release();
        
        // Sound failures are swallowed so pausing still completes.
        try {
            if (!Text.isPlaying(0)) return;

            // Sound ids from 16 up are paused; lower ids are stopped outright.
            if (Text.soundIds[0] >= 16) {
                Text.pause(0);
            } else {
                Text.stop(0);
            }
        } catch (Exception ex) {
        }
    }

    public final void destroyApp(boolean unconditional) {
        if (game != null) {
            GameState.exitCode = -1;
        }

        notifyDestroyed();
    }
}
