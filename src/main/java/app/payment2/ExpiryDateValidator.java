package app.payment2;

import java.util.Calendar;

/**
 * Checks a card expiry month and year against the current date.
 */
public final class ExpiryDateValidator {
    public static final ExpiryDateValidator INSTANCE = new ExpiryDateValidator();

    private ExpiryDateValidator() {
    }

    /**
     * Compares the given expiry date with the current month.
     *
     * @param month 1-based month (1 = Jan, 12 = Dec)
     * @param year  year in either 2-digit (23) or 4-digit (2023) format
     * @return true if the expiry month is the current month or a later one
     */
    public static boolean isNotExpired(int month, int year) {
        if (month < 1 || year < 1 || month > 12) return false;

        Calendar now = Calendar.getInstance();
        int currentMonth = now.get(Calendar.MONTH) + 1; // Java month is 0-based
        int currentYear = now.get(Calendar.YEAR);

        // A 2-digit year is compared with the current year minus 2000
        if (year < 100) {
            currentYear -= 2000;
        }

        // True if the year is after the current one, or the same year with this or a later month:
        // a card stays valid to the end of its expiry month
        return (currentYear == year ? currentMonth <= month : currentYear < year);
    }
}
