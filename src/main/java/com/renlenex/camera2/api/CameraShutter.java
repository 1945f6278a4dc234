package com.renlenex.camera2.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Runs the capture button's shutter modes on the main thread. NORMAL completes at once; TIMER
 * counts down once a second and then completes; TIME_LAPSE does the same over and over while
 * running; BURST completes once per shot, counting the shots left down to 0.
 */
public class CameraShutter {

    public enum ShutterMode { NORMAL, BURST, TIMER, TIME_LAPSE }

    public interface ShutterListener {
        void onCountdownTick(int count);

        void onShutterComplete();
    }

    /**
     * Options of one mode (seconds or shots) and the count left of the running one.
     */
    public static final class State {
        final int[] options;
        int index;
        int count;

        State(int... options) {
            this.options = options;
            this.count = options[0];
        }

        public int getCount() {
            return count;
        }
    }

    private static final long TICK_MS = 1000L;
    private static final long BURST_SHOT_MS = 500L;

    public static ShutterMode currentMode = ShutterMode.NORMAL;

    public ShutterListener listener;
    public boolean running;
    public final State timerState = new State(2, 5, 10, 15, 20, 30);
    public final State timeLapseState = new State(1, 2, 5, 15, 30);
    public final State burstState = new State(2, 5, 10, 20, 30);
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            State state = state();
            if (currentMode == ShutterMode.BURST) {
                state.count--;
                if (state.count <= 0) {
                    running = false;
                }
                listener.onShutterComplete();
                listener.onCountdownTick(state.count);
                if (running) {
                    handler.postDelayed(this, BURST_SHOT_MS);
                } else {
                    reset();
                }
            } else if (state.count > 0) {
                listener.onCountdownTick(state.count);
                state.count--;
                handler.postDelayed(this, TICK_MS);
            } else {
                if (currentMode != ShutterMode.TIME_LAPSE) {
                    running = false;
                }
                listener.onShutterComplete();
                reset();
                if (running) {
                    handler.post(this);
                }
            }
        }
    };

    public CameraShutter(Context context, ShutterListener listener) {
        this.listener = listener;
    }

    public static ShutterMode getMode() {
        return currentMode;
    }

    public static ShutterMode getShutterMode() {
        return currentMode;
    }

    /**
     * Switches the mode; a sequence still running in the old one ends.
     */
    public void setMode(ShutterMode mode) {
        stop();
        currentMode = mode;
    }

    /**
     * Selects the current mode's option.
     */
    public void setIndex(int index) {
        State state = state();
        if (state != null) {
            state.index = index;
            state.count = state.options[index];
        }
    }

    public int getCount() {
        State state = state();
        return state != null ? state.count : 0;
    }

    public void start() {
        // Callers on the camera thread (a time-lapse frame's ready signal) are handed to the main
        // thread, where the countdown runs.
        if (Looper.myLooper() != handler.getLooper()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    start();
                }
            });
            return;
        }
        handler.removeCallbacks(step);
        if (currentMode == ShutterMode.NORMAL) {
            listener.onShutterComplete();
            return;
        }
        running = true;
        reset();
        handler.post(step);
    }

    public void stop() {
        handler.removeCallbacks(step);
        running = false;
    }

    /**
     * Puts the current mode's count back to its selected option.
     */
    public void reset() {
        State state = state();
        if (state != null) {
            state.count = state.options[state.index];
        }
    }

    public void refresh() {
        reset();
    }

    private State state() {
        switch (currentMode) {
            case TIMER:
                return timerState;
            case TIME_LAPSE:
                return timeLapseState;
            case BURST:
                return burstState;
            default:
                return null;
        }
    }
}
