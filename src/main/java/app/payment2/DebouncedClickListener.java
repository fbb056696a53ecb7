/*
 * Wraps a click callback so that taps arriving too soon after the last tap this listener accepted
 * are dropped.
 */
package app.payment2;

import android.os.SystemClock;
import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class DebouncedClickListener implements View.OnClickListener {

    private long lastClickTime;
    private final int intervalMillis;
    private final Function1<View, Unit> onSafeClick;

    public DebouncedClickListener(int intervalMillis, Function1<? super View, Unit> onSafeClick) {
        this.intervalMillis = intervalMillis;
        this.onSafeClick = (Function1<View, Unit>) onSafeClick;
    }

    // Ignores clicks that come within intervalMillis of the last accepted one
    @Override
    public void onClick(View v) {
        // Uses the boot clock, which only moves forward. With a 500 ms interval and a tap accepted
        // at 10000, a tap at 10300 is dropped and one at 10500 passes.
        if (SystemClock.elapsedRealtime() - this.lastClickTime < intervalMillis) {
            return;
        }
        this.lastClickTime = SystemClock.elapsedRealtime();
        onSafeClick.invoke(v);
    }
}
