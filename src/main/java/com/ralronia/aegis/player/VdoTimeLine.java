package com.ralronia.aegis.player;

/**
 * A timeline made of {@link VdoWindow}s.
 */
public abstract class VdoTimeLine {

    /**
     * An empty {@link VdoTimeLine}
     */
    public static final VdoTimeLine EMPTY = new VdoTimeLine() {
        @Override
        public int getWindowCount() {
            return 0;
        }

        @Override
        public VdoWindow getWindow(
                int windowIndex, long defaultPositionProjectionUs) {
            // The window count is zero, so every index is out of range.
            throw new IndexOutOfBoundsException();
        }

        @Override
        public VdoWindow getWindow(int windowIndex) {
            throw new IndexOutOfBoundsException();
        }
    };

    /**
     * Valid window indices run from 0 to getWindowCount() - 1.
     */
    public abstract int getWindowCount();

    public abstract VdoWindow getWindow(int windowIndex);

    /**
     * Returns the {@link VdoWindow} at a given index.
     */
    public abstract VdoWindow getWindow(
            int windowIndex, long defaultPositionProjectionUs);

    /**
     * A mutable holder whose fields are public and writable directly. set() overwrites every field
     * and returns this, so one instance can be refilled and chained.
     */
    public static final class VdoWindow {
        public Object uid;

        public long presentationStartTimeMs;

        public long windowStartTimeMs;

        public long elapsedRealtimeEpochOffsetMs;

        public boolean isSeekable;

        public boolean isDynamic;

        public long defaultPositionMs;

        /**
         * Stored independently of durationUs; set() does not derive one from the other. Callers
         * keep them consistent, for example 2000 ms with 2000000 us.
         */
        public long durationMs;

        public long durationUs;

        /**
         * @param uid An identifier for the window.
         * @param presentationStartTimeMs See {@link #presentationStartTimeMs}.
         * @param windowStartTimeMs See {@link #windowStartTimeMs}.
         * @param elapsedRealtimeEpochOffsetMs See {@link #elapsedRealtimeEpochOffsetMs}.
         * @param isSeekable See {@link #isSeekable}.
         * @param isDynamic See {@link #isDynamic}.
         * @param defaultPositionMs See {@link #defaultPositionMs}.
         * @param durationMs See {@link #durationMs}.
         * @param durationUs See {@link #durationUs}.
         * @return This window, for convenience.
         */
        public VdoWindow set(
                Object uid,
                long presentationStartTimeMs,
                long windowStartTimeMs,
                long elapsedRealtimeEpochOffsetMs,
                boolean isSeekable,
                boolean isDynamic,
                long defaultPositionMs,
                long durationMs,
                long durationUs) {
            this.uid = uid;
            this.presentationStartTimeMs = presentationStartTimeMs;
            this.windowStartTimeMs = windowStartTimeMs;
            this.elapsedRealtimeEpochOffsetMs = elapsedRealtimeEpochOffsetMs;
            this.isSeekable = isSeekable;
            this.isDynamic = isDynamic;
            this.defaultPositionMs = defaultPositionMs;
            this.durationMs = durationMs;
            this.durationUs = durationUs;
            return this;
        }

        public Object getUid() {
            return uid;
        }

        public long getPresentationStartTimeMs() {
            return presentationStartTimeMs;
        }

        public long getWindowStartTimeMs() {
            return windowStartTimeMs;
        }

        /**
         * The current Unix time: the elapsed-realtime clock plus elapsedRealtimeEpochOffsetMs, or
         * the wall clock when the offset is unknown (C.TIME_UNSET).
         */
        public long getCurrentUnixTimeMs() {
            return elapsedRealtimeEpochOffsetMs == androidx.media3.common.C.TIME_UNSET
                    ? System.currentTimeMillis()
                    : android.os.SystemClock.elapsedRealtime() + elapsedRealtimeEpochOffsetMs;
        }

        public boolean isSeekable() {
            return isSeekable;
        }


        public boolean isDynamic() {
            return isDynamic;
        }

        public long getDefaultPositionMs() {
            return defaultPositionMs;
        }

        public long getDurationMs() {
            return durationMs;
        }

        public long getDurationUs() {
            return durationUs;
        }

    }
}
