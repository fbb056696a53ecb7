package app.payment2;

import android.os.SystemClock;
import android.view.View;

import ed.g_2;

import functions.OneArgFunction;

import tc.v_2;

public class DebouncedClickListener implements View.OnClickListener {

    private long lastClickTime;
    private final int intervalMillis;
    private final OneArgFunction<View, v_2> onSafeClick;

    public DebouncedClickListener(int intervalMillis, OneArgFunction<? super View, v_2> onSafeClick) {
        this.intervalMillis = intervalMillis;
        this.onSafeClick = (OneArgFunction<View, v_2>) onSafeClick;
    }

    // Ignores clicks that come within intervalMillis of the last accepted one
    @Override
    public void onClick(View v) {
        if (SystemClock.elapsedRealtime() - this.lastClickTime < intervalMillis) {
            return;
        }
        this.lastClickTime = SystemClock.elapsedRealtime();
        onSafeClick.invoke(v);
    }

    // Kotlin default-argument constructor: bit 1 of mask uses a 1000 ms interval.
    public DebouncedClickListener(int intervalMillis, OneArgFunction onSafeClick, int mask, g_2 marker) {
        this((mask & 1) != 0 ? 1000 : intervalMillis, onSafeClick);
    }
}
