/*
 * Plays sounds on one background worker that polls a single pending request and drives players
 * held in SoundSlots. startThread must run before requests take effect. request stores the sound
 * id, slot and loop count in static fields, and run picks them up within about 50 ms. It loads the
 * slot if needed, sets the loop count and volume, starts playback and marks the slot state 3.
 * stopLoop ends the loop after its current pass.
 */
import javax.microedition.media.control.VolumeControl;

final class SoundThread implements Runnable {
    /**
     * Cleared by stopLoop; run checks it once per pass.
     */
    private static volatile boolean running = false;
    private static volatile boolean pending = false;
    private static int soundId;
    private static int slot;
    private static int loopCount;
    private static Thread thread;

    public static void startThread() {
        // Creates the worker only while the field is null; later calls do nothing.
        if (thread == null) {
            thread = new Thread(new SoundThread());
            running = true;
            thread.start();
        }
    }

    /**
     * Holds at most one request. Calls made while one is pending are dropped, not queued. pending
     * is set last, so the worker never sees it before the request's fields.
     */
    public final synchronized void request(int soundId, int slot, int loopCount) {
        if (pending)
            return;

        this.soundId = soundId;
        this.slot = slot;
        this.loopCount = loopCount;
        pending = true;
    }

    public static void stopLoop() {
        running = false;
    }

    @Override
    public final void run() {
        while (running) {
            try {
                // Polls every 50 ms; an interrupt here discards any pending request.
                Thread.sleep(50L);
            } catch (Exception ignored) {
                pending = false;
            }

            if (pending) {
                try {
                    // Reloads when the slot holds another sound or its state is neither 2 nor 3,
                    // so a slot already loaded with the same id is reused.
                    if (SoundSlots.soundIds[slot] != soundId
                            || (SoundSlots.states[slot] != 2 && SoundSlots.states[slot] != 3))
                        SoundSlots.load(soundId, slot);

                    if (SoundSlots.players[slot] != null) {
                        try {
                            SoundSlots.loopCounts[slot] = loopCount;
                            // Zero asks for endless play, which is passed to the player as -1; any
                            // other count goes through unchanged.
                            if (SoundSlots.loopCounts[slot] == 0) {
                                if (SoundSlots.players[slot] != null)
                                    SoundSlots.players[slot].setLoopCount(-1);
                            } else if (SoundSlots.players[slot] != null) {
                                SoundSlots.players[slot].setLoopCount(SoundSlots.loopCounts[slot]);
                            }

                            if (SoundSlots.players[slot] != null) {
                                VolumeControl volume = (VolumeControl) SoundSlots.players[slot]
                                        .getControl("VolumeControl");
                                if (volume != null)
                                    volume.setLevel(SoundSlots.volumes[slot] * SoundSlots.masterVolume / 100);
                            }

                            try {
                                if (SoundSlots.players[slot] != null)
                                    SoundSlots.players[slot].start();
                            } catch (Exception ignored) {
                                pending = false;
                            }
                        } catch (Exception ignored) {
                            pending = false;
                        }

                        // Set whenever a player exists, even if a step above threw and was caught.
                        SoundSlots.states[slot] = 3;
                    }
                } catch (Exception ignored) {
                    pending = false;
                }

                // Cleared after each attempt, whether or not playback started, so the next request
                // is accepted.
                pending = false;
            } else {
                try {
                    Thread.sleep(5L);
                } catch (Exception ignored) {
                }
            }
        }
    }
}
