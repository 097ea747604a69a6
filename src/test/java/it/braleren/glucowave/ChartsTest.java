/*
 * Robolectric tests of the chart and statistic screens. Each test stores readings at chosen times
 * through Screens.addReading, builds a chart activity, moves its time window with the navigation
 * arrows and checks the window label and the averages. drawn() renders the chart onto an offscreen
 * bitmap and then reads mLineChartArray, keyed by the hour, weekday, day of month or minute of day
 * that the screen groups by.
 */
package it.braleren.glucowave;

import static it.braleren.glucowave.Screens.addReading;
import static it.braleren.glucowave.Screens.daysAgo;
import static it.braleren.glucowave.Screens.next;
import static it.braleren.glucowave.Screens.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChartsTest {

    /**
     * A time just before now, so the reading lands in the Today window unless the run crosses
     * midnight.
     */
    private static Calendar secondsAgo(int seconds) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.SECOND, -seconds);
        return c;
    }

    private static Activity app() {
        return Robolectric.buildActivity(Activity.class).get();
    }

    /** Runs the chart's onDraw over its data and returns the data. */
    private static Map<Integer, GlucoChartItem> drawn(ChartActivity chart) {
        chart.mChart.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        return chart.mChart.mLineChartArray;
    }

    private static String window(Activity chart, int id) {
        return ((TextView) chart.findViewById(id)).getText().toString();
    }

    @Test
    public void chartListOpensEachScreen() {
        ChartMenuActivity charts = Screens.fromMenu(R.id.menu_graphs, ChartMenuActivity.class);
        ListView list = (ListView) charts.findViewById(R.id.chartmenu_listview);
        Class<?>[] screens = { DailyLineChartActivity.class, MonthlyLineChartActivity.class,
                DailyDotChartActivity.class, WeeklyLineChartActivity.class, StatisticActivity.class };
        assertEquals(screens.length, list.getAdapter().getCount());
        for (int i = 0; i < screens.length; i++) {
            // Row i of the chart menu must start screens[i]; asSubclass only narrows the Class for
            // next().
            list.performItemClick(null, i, i);
            next(charts, screens[i].asSubclass(Activity.class));
        }
    }

    @Test
    public void averagePerHourAndWeekdayFollowTheWindow() {
        // Yesterday's readings at 08:10 and 08:40 average 110 in hour 8; the one two days ago
        // gives 200 in hour 14.
        addReading(app(), 100, daysAgo(1, 8, 10), 1, null);
        addReading(app(), 120, daysAgo(1, 8, 40), 1, null);
        addReading(app(), 200, daysAgo(2, 14, 0), 3, null);

        DailyLineChartActivity hourly = Robolectric.buildActivity(DailyLineChartActivity.class).setup().get();
        assertEquals("Today", window(hourly, R.id.chart_window));
        assertTrue(drawn(hourly).isEmpty());
        // Left from Today shows Last 90 days; two right presses then pass through Today again to
        // Last 7 days.
        hourly.findViewById(R.id.chart_navigate_left).performClick();
        assertEquals("Last 90 days", window(hourly, R.id.chart_window));
        hourly.findViewById(R.id.chart_navigate_righ).performClick();
        hourly.findViewById(R.id.chart_navigate_righ).performClick();
        assertEquals("Last 7 days", window(hourly, R.id.chart_window));
        Map<Integer, GlucoChartItem> perHour = drawn(hourly);
        assertEquals(2, perHour.size());
        assertEquals(110f, perHour.get(8).getGlucovalue(), 0.01);
        assertEquals(200f, perHour.get(14).getGlucovalue(), 0.01);

        WeeklyLineChartActivity weekly = Robolectric.buildActivity(WeeklyLineChartActivity.class).setup().get();
        // One right press moves the weekday chart from its first window, DAILY_WINDOW, to
        // WEEKLY_WINDOW, so yesterday and two days ago count.
        weekly.findViewById(R.id.chart_navigate_righ).performClick();
        Map<Integer, GlucoChartItem> perWeekday = drawn(weekly);
        // Weekday keys run from Sunday at 0, hence DAY_OF_WEEK minus 1; 08:10 is used for two days
        // ago because any time of that day gives the same key.
        assertEquals(110f, perWeekday.get(daysAgo(1, 8, 10).get(Calendar.DAY_OF_WEEK) - 1).getGlucovalue(), 0.01);
        assertEquals(200f, perWeekday.get(daysAgo(2, 8, 10).get(Calendar.DAY_OF_WEEK) - 1).getGlucovalue(), 0.01);
        int emptyDay = daysAgo(4, 8, 10).get(Calendar.DAY_OF_WEEK) - 1;
        if (emptyDay > 0)
            assertEquals(0f, perWeekday.get(emptyDay).getGlucovalue(), 0.01);
    }

    @Test
    public void perDayOfMonthThisAndPreviousMonth() {
        Calendar previous = Calendar.getInstance();
        previous.add(Calendar.MONTH, -1);
        // Readings on the 10th of last month, one hour apart, average 120 under key 9, day of
        // month minus 1; the 5th alone gives 80 under key 4.
        previous.set(Calendar.DAY_OF_MONTH, 10);
        addReading(app(), 100, previous, 0, null);
        previous.add(Calendar.HOUR_OF_DAY, 1);
        addReading(app(), 140, previous, 0, null);
        previous.set(Calendar.DAY_OF_MONTH, 5);
        addReading(app(), 80, previous, 0, null);
        addReading(app(), 90, secondsAgo(1), 0, null);

        DailyLineChartActivity hourly = Robolectric.buildActivity(DailyLineChartActivity.class).setup().get();
        MonthlyLineChartActivity monthly = Robolectric.buildActivity(MonthlyLineChartActivity.class).setup().get();
        drawn(hourly); // with its own count of labels, not the month's
        assertEquals("This month", window(monthly, R.id.chart_window));
        Map<Integer, GlucoChartItem> thisMonth = drawn(monthly);
        assertEquals(1, thisMonth.size());
        assertEquals(90f, thisMonth.get(Calendar.getInstance().get(Calendar.DAY_OF_MONTH) - 1).getGlucovalue(), 0.01);

        monthly.findViewById(R.id.chart_navigate_righ).performClick();
        assertEquals("Previous month", window(monthly, R.id.chart_window));
        Map<Integer, GlucoChartItem> lastMonth = drawn(monthly);
        assertEquals(2, lastMonth.size());
        assertEquals(120f, lastMonth.get(9).getGlucovalue(), 0.01);
        assertEquals(80f, lastMonth.get(4).getGlucovalue(), 0.01);
    }

    @Test
    public void dotsByMinuteOfDayInMmol() {
        // measure_unit 1 selects mmol/L, so 90 mg/dL is drawn as 5 and 180 as 10, a factor of 18.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt("measure_unit", 1).commit();
        Calendar recent = secondsAgo(1);
        addReading(app(), 90, recent, 0, null);
        // Twelve hours away, so the two readings never share a minute-of-day key; e.g. now at
        // 15:xx gives hour 3, whose key is 3*60+10 = 190.
        int hour = (recent.get(Calendar.HOUR_OF_DAY) + 12) % 24; // a minute of day apart from now
        addReading(app(), 180, daysAgo(2, hour, 10), 1, null);

        DailyDotChartActivity dots = Robolectric.buildActivity(DailyDotChartActivity.class).setup().get();
        Map<Integer, GlucoChartItem> today = drawn(dots);
        assertEquals(1, today.size());
        int minute = recent.get(Calendar.HOUR_OF_DAY) * 60 + recent.get(Calendar.MINUTE);
        assertEquals(5f, today.get(minute).getGlucovalue(), 0.01);

        dots.findViewById(R.id.chart_navigate_righ).performClick();
        Map<Integer, GlucoChartItem> week = drawn(dots);
        assertEquals(2, week.size());
        assertEquals(10f, week.get(hour * 60 + 10).getGlucovalue(), 0.01);
    }

    @Test
    public void statisticsOfTheWindowInBothUnits() {
        // Three readings today, 60, 100 and 200, at parts of day 0, 1 and 2, and one of 100 three
        // days ago outside Today.
        addReading(app(), 60, secondsAgo(1), 0, null);
        addReading(app(), 100, secondsAgo(2), 1, null);
        addReading(app(), 200, secondsAgo(3), 2, null);
        addReading(app(), 100, daysAgo(3, 9, 0), 1, null);

        StatisticActivity stats = Robolectric.buildActivity(StatisticActivity.class).setup().get();
        assertEquals("Today", window(stats, R.id.statistic_window));
        // Mean (60+100+200)/3 = 120, maximum 200, minimum 60, then three counts of one reading
        // each, each 33% of 3, the total 3 and 3.0 per day.
        assertEquals(List.of("120.0", "200.0", "60.0", "1", "1", "1", "3", "3.0"), rows(stats, R.id.statistic_listview, "value"));
        assertEquals(List.of("mg/dL", "mg/dL", "mg/dL", "33%", "33.0%", "33.0%", "", ""), rows(stats, R.id.statistic_listview, "secondvalue"));
        assertEquals("Per day", rows(stats, R.id.statistic_listview, "title").get(7));

        stats.findViewById(R.id.statistic_navigate_righ).performClick();
        assertEquals("Last 7 days", window(stats, R.id.statistic_window));
        // Last 7 days adds the 100 from three days ago: mean (60+100+200+100)/4 = 115, the second
        // count becomes 2, and 4 readings give 0.5 per day.
        assertEquals(List.of("115.0", "200.0", "60.0", "2", "1", "1", "4", "0.5"), rows(stats, R.id.statistic_listview, "value"));

        assertEquals(4, new GlucoWaveDB(stats).getWeeklyLog().size());
        assertEquals(4, new GlucoWaveDB(stats).getMontlyLog().size());

        PreferenceManager.getDefaultSharedPreferences(stats).edit().putInt("measure_unit", 1).commit();
        // A new screen is built after the change so it starts in mmol/L: 120/18 shows as 6.7,
        // 200/18 as 11.1 and 60/18 as 3.3.
        stats = Robolectric.buildActivity(StatisticActivity.class).setup().get();
        assertEquals(List.of("6.7", "11.1", "3.3"), rows(stats, R.id.statistic_listview, "value").subList(0, 3));
        assertEquals("mmol/L", rows(stats, R.id.statistic_listview, "secondvalue").get(0));
        assertFalse(rows(stats, R.id.statistic_listview, "value").contains("120.0"));
    }
}
