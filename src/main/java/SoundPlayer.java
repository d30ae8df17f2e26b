/**
 * Plays sounds on one background thread so callers do not block. requestPlay stores a single
 * pending request in static fields and raises busy. run polls every 50 ms, loads the sound into
 * that Text player slot when needed, sets the loop count, starts the player and then clears busy.
 * Requests are acted on only after startWorker has launched the thread.
 */
final class SoundPlayer implements Runnable {
    private static Thread worker;

    private static boolean running = false;
    private static volatile boolean busy = false;
    private static int soundId;
    private static int playerIndex;
    private static int loopCount;

    /**
     * The thread is created on the first call only; later calls do nothing.
     */
    public static void startWorker() {
        if (worker == null) {
            worker = new Thread(new SoundPlayer());
            worker.start();
        }
    }

    /**
     * A request is dropped, not queued, while another one is still waiting. busy is set last, so
     * the worker never sees it before the request's fields.
     */
    public final synchronized void requestPlay(int soundId, int playerIndex, int loops) {
        if (busy) return;

        SoundPlayer.soundId = soundId;
        SoundPlayer.playerIndex = playerIndex;
        SoundPlayer.loopCount = loops;
        busy = true;
    }

    public final void run() {
        running = true;

        while (running) {
            try {
                // An interrupted sleep discards any pending request.
                Thread.sleep(50L);
            } catch (Exception e) {
                busy = false;
            }

            if (busy) {
                try {
                    // Reload only when the slot holds another sound or its state is neither 2 nor
                    // 3; otherwise the loaded player is reused.
                    if (Text.soundIds[playerIndex] != soundId || (Text.states[playerIndex] != 2 && Text.states[playerIndex] != 3)) {
                        Text.preloadSound(soundId, playerIndex);
                    }

                    if (Text.players[playerIndex] != null) {
                        try {
                            Text.loopCounts[playerIndex] = loopCount;

                            // A count of 0 becomes setLoopCount(-1), which MMAPI treats as looping
                            // forever; a count of 3 is passed through as 3.
                            if (Text.loopCounts[playerIndex] == 0) {
                                if (Text.players[playerIndex] != null) {
                                    Text.players[playerIndex].setLoopCount(-1);
                                }
                            } else {
                                if (Text.players[playerIndex] != null) {
                                    Text.players[playerIndex].setLoopCount(Text.loopCounts[playerIndex]);
                                }
                            }

                            try {
                                // A player that is already playing is not restarted by a repeat
                                // request.
                                if (Text.players[playerIndex] != null && !Text.isPlaying(playerIndex)) {
                                    Text.players[playerIndex].start();
                                    Text.idle = false;
                                }
                            } catch (Exception ce) {
                                busy = false;
                            }
                        } catch (Exception ce) {
                            busy = false;
                        }

                        // The state becomes 3 even if start threw, and clearing busy lets the next
                        // request in.
                        Text.states[playerIndex] = 3;
                        busy = false;
                    } else {
                        busy = false;
                    }
                } catch (Exception e) {
                    busy = false;
                }
            } else {
                Thread.yield();
            }

        }
    }
}
