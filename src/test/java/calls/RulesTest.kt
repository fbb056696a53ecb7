/*
 * Unit checks on helpers the screens depend on: card-expiry validation, BitVector packing, click
 * debouncing on the shadow clock, theme wrapping from layout attributes, and SignInConfiguration's
 * parcel creator. Inputs are built directly with Robolectric. Expiry checks are relative to the
 * current month, so they hold on any date.
 */
package calls

import android.os.Parcel
import android.util.TypedValue
import android.view.View
import androidx.appcompat.view.ContextThemeWrapper
import app.R
import app.bitvector.BitVector
import app.payment2.DebouncedClickListener
import app.payment2.ExpiryDateValidator
import app.signin.SignInConfigurationCreator
import app.theme.ThemeWrapperHelper
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.internal.SignInConfiguration
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import java.time.YearMonth

/** Job 13: the validators and helpers the screens rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun expiryIsAcceptedOnlyAfterThisMonthInEitherYearForm() {
        // Months relative to now keep the test valid on any date; a four-digit year and its last
        // two digits are both accepted.
        val next = YearMonth.now().plusMonths(1)
        val last = YearMonth.now().minusMonths(1)
        assertTrue(ExpiryDateValidator.isNotExpired(next.monthValue, next.year))
        assertTrue(ExpiryDateValidator.isNotExpired(next.monthValue, next.year % 100))
        // Month 1 of next year, written as two digits, is still in the future.
        assertTrue(ExpiryDateValidator.isNotExpired(1, YearMonth.now().year % 100 + 1))
        assertFalse(ExpiryDateValidator.isNotExpired(last.monthValue, last.year))
        assertFalse(ExpiryDateValidator.isNotExpired(last.monthValue, last.year % 100))
        // Months outside 1..12 are rejected even in a future year.
        assertFalse(ExpiryDateValidator.isNotExpired(13, next.year + 1))
        assertFalse(ExpiryDateValidator.isNotExpired(0, next.year + 1))
    }

    @Test
    fun bitVectorAppendsMostSignificantFirstAcrossWords() {
        val v = BitVector()
        v.appendBits(0b101, 3)
        v.appendBit(true)
        // The expected text starts with a space, then shows X for each set bit and . for each
        // clear one, in append order: 101 then 1.
        assertEquals(" X.XX", v.toString())
        // -1 supplies 32 one bits, bringing the size from 4 to 36.
        v.appendBits(-1, 32) // crosses into a second int
        val tail = BitVector().apply { appendBits(0b0110, 4) }
        v.appendBitVector(tail)
        assertEquals(40, v.size)
        assertEquals(5, v.sizeInBytes)
        val bytes = ByteArray(5)
        v.toBytes(0, bytes, 0, 5)
        // 1011 followed by four ones gives 0xBF, the middle 24 ones give three 0xFF bytes, and the
        // last four ones followed by 0110 give 0xF6.
        assertArrayEquals(byteArrayOf(0xBF.toByte(), -1, -1, -1, 0xF6.toByte()), bytes)

        val copy = v.clone()
        assertEquals(v, copy)
        copy.xor(v)
        assertFalse((0 until 40).any { copy.getBit(it) })
        // xor requires equal sizes, and at most 32 bits can be appended in one call.
        assertThrows(IllegalArgumentException::class.java) { copy.xor(tail) }
        assertThrows(IllegalArgumentException::class.java) { v.appendBits(0, 33) }
    }

    @Test
    fun debouncedClickIgnoresTapsWithinTheInterval() {
        var clicks = 0
        val view = View(RuntimeEnvironment.getApplication())
        view.setOnClickListener(DebouncedClickListener(1000) { clicks++ })
        // Moving the clock 2 s first keeps the first tap from falling inside an interval measured
        // from clock zero.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        view.performClick()
        view.performClick()
        ShadowSystemClock.advanceBy(Duration.ofMillis(999))
        view.performClick()
        assertEquals(1, clicks)
        ShadowSystemClock.advanceBy(Duration.ofMillis(1))
        // At 999 ms the tap is still ignored; at exactly 1000 ms a tap counts, so the interval's
        // end is inclusive.
        view.performClick()
        assertEquals(2, clicks)
    }

    @Test
    fun wrapWithThemeAppliesTheOverlayAndTheTheme() {
        val app = RuntimeEnvironment.getApplication()
        val color = TypedValue().also { app.resources.getValue(R.color.text, it, true) }.data
        for (themeAttr in listOf(android.R.attr.theme, R.attr.theme)) {
            val attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.themeOverlay, "@style/full_screen_dialog")
                .addAttribute(themeAttr, "@style/Label").build()
            val wrapped = ThemeWrapperHelper.wrapWithTheme(app, attrs, 0, 0) as ContextThemeWrapper
            assertEquals(R.style.full_screen_dialog, wrapped.themeResId)
            val value = TypedValue()
            assertTrue(wrapped.theme.resolveAttribute(android.R.attr.textColor, value, true))
            assertEquals(color, value.data)
            // already wrapped in that overlay: kept as it is
            assertSame(wrapped, ThemeWrapperHelper.wrapWithTheme(wrapped, attrs, 0, 0))
        }
        val plain = Robolectric.buildAttributeSet().addAttribute(android.R.attr.theme, "@style/Label").build()
        // Without a themeOverlay attribute, the original context is returned unchanged.
        assertSame(app, ThemeWrapperHelper.wrapWithTheme(app, plain, 0, 0))
    }

    @Test
    fun signInConfigurationComesBackFromItsParcel() {
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().requestIdToken("client-1").build()
        val config = SignInConfiguration("app.merchant", options)
        val parcel = Parcel.obtain()
        config.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        assertEquals(config, SignInConfigurationCreator().createFromParcel(parcel))
        parcel.recycle()

        // a field the creator does not know is skipped
        val parcel2 = Parcel.obtain()
        // Ids 2 and 5 carry the same package name and options as config, so equality shows that id
        // 3 was passed over.
        val start = SafeParcelWriter.beginObjectHeader(parcel2)
        SafeParcelWriter.writeString(parcel2, 2, "app.merchant", false)
        SafeParcelWriter.writeString(parcel2, 3, "unknown", false)
        SafeParcelWriter.writeParcelable(parcel2, 5, options, 0, false)
        SafeParcelWriter.finishObjectHeader(parcel2, start)
        parcel2.setDataPosition(0)
        assertEquals(config, SignInConfigurationCreator().createFromParcel(parcel2))
        parcel2.recycle()
    }
}
