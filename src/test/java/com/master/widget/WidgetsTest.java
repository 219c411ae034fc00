/*
 * Tests that build a DashboardView or RectangleChartView in code, lay it out and draw it onto
 * Drawn. Drawn records draw calls, so assertions check recorded texts, baselines, bar heights and
 * pointer angle instead of pixels. draw always measures with the width left free and the given
 * height spec, then lays the view out at its measured size, and only then draws. Layout must
 * follow measure for the size to be known.
 */
package com.master.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.View.MeasureSpec;

import com.master.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The dashboard's gauge and bar chart, drawn as Android draws them, with ranges the app may set. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /** A measure spec that leaves the view its own size. */
    private static final int SIZES_ITSELF = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

    /**
     * The application context is shared by every view built in these tests.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void aGaugeMadeInCodeTakesItsSizeFromTheBackgroundGivenLater() {
        DashboardView gauge = new DashboardView(ctx);
        gauge.setBackground(ctx.getDrawable(R.drawable.mid_gauge_background));
        gauge.setTitle("购销比");
        gauge.setValueRange(0, 200);
        gauge.setGraduationNum(8);
        Drawn drawn = draw(gauge, SIZES_ITSELF);

        // The background is set only after construction, and the gauge's width still follows it.
        assertEquals(gauge.getBackground().getMinimumWidth(), gauge.getWidth());
        // The title and the value are the last two texts drawn. The value was never set, so it
        // shows 0 with two decimals.
        assertEquals(List.of("购销比", "0.00"), drawn.texts.subList(drawn.texts.size() - 2, drawn.texts.size()));
    }

    @Test
    public void aGaugeKeepsNoScreenAliveOnceItIsGone() throws InterruptedException {
        // The gauge is built in a separate method so that no local variable in this frame still
        // holds the context.
        WeakReference<Context> screen = gaugeOnScreen();
        // Up to 20 rounds of collection at 10 ms each, ending early once the reference clears.
        // Anything the gauge registers that still holds the context keeps it alive and fails the
        // assert.
        for (int i = 0; i < 20 && screen.get() != null; i++) {
            System.gc();
            Thread.sleep(10);
        }
        assertNull(screen.get());
    }

    private WeakReference<Context> gaugeOnScreen() {
        Context screen = new ContextWrapper(ctx);
        new DashboardView(screen, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.background, "@drawable/mid_gauge_background").build());
        return new WeakReference<>(screen);
    }

    @Test
    public void aGaugesPointerTurnsFromItsRangesMinimum() {
        DashboardView gauge = new DashboardView(ctx, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.background, "@drawable/mid_gauge_background").build());
        gauge.setPointer(R.drawable.mid_gauge_pin);
        gauge.setValueRange(50, 150);
        gauge.setGraduationNum(10);
        float[] angles = new float[3];
        for (int value = 50; value <= 150; value += 50) {
            gauge.setValue(value);
            // value / 50 - 1 maps 50, 100 and 150 to indexes 0, 1 and 2.
            angles[value / 50 - 1] = draw(gauge, SIZES_ITSELF).pointer;
        }
        // The three angles fit 60 + (value - 50) / 100 * 240. The minimum sits at 60 degrees, and
        // 100 gives 60 + 120 = 180.
        assertEquals(List.of(60f, 180f, 300f), List.of(angles[0], angles[1], angles[2]));
    }

    @Test
    public void aChartLabelsItsAxisWithoutALabelCountAndWithMoreLabelsThanNumbers() {
        RectangleChartView chart = new RectangleChartView(ctx);
        chart.setYAxisRange(0, 100);
        // With no label count, only the top and bottom values are labelled, drawn top first.
        assertEquals(List.of("100", "0"), draw(chart, SIZES_ITSELF).texts);

        chart.setYAxisRange(0, 3);
        chart.setYAxisLabels(5);
        // Five labels are asked for a range of 0 to 3, yet exactly the four whole values are
        // drawn, with no fractions or repeats.
        assertEquals(List.of("3", "2", "1", "0"), draw(chart, SIZES_ITSELF).texts);
    }

    @Test
    public void aChartsBarsRiseFromItsRangesMinimum() {
        RectangleChartView chart = new RectangleChartView(ctx);
        chart.setYAxisRange(50, 150);
        chart.setYAxisLabels(5);
        chart.setDataset(new double[] {100, 150});
        List<Float> heights = draw(chart, SIZES_ITSELF).bars;

        // Heights are measured from 50, so 100 rises 50 and 150 rises 100. The first bar is half
        // the second, within 0.01.
        assertEquals(heights.get(1) / 2, heights.get(0), 0.01f);
    }

    @Test
    public void aChartOfFixedHeightPlacesItsTitleAsWhenItSizesItself() {
        RectangleChartView chart = new RectangleChartView(ctx);
        chart.setTitle("本月指标");
        chart.setYAxisRange(0, 100);
        chart.setYAxisLabels(5);
        float own = draw(chart, SIZES_ITSELF).firstY;

        // A second chart: the first would keep the font heights of its own measure.
        RectangleChartView fixed = new RectangleChartView(ctx);
        fixed.setTitle("本月指标");
        fixed.setYAxisRange(0, 100);
        fixed.setYAxisLabels(5);
        // The fixed chart gets exactly the first chart's height. Its first baseline must match
        // exactly, with a delta of 0.
        assertEquals(own, draw(fixed, MeasureSpec.makeMeasureSpec(chart.getHeight(), MeasureSpec.EXACTLY)).firstY, 0f);
    }

    private static Drawn draw(View view, int heightSpec) {
        view.measure(SIZES_ITSELF, heightSpec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Drawn drawn = new Drawn();
        view.draw(drawn);
        return drawn;
    }

    /** Keeps what a view draws: its texts, the first text's baseline, its bars' heights and the pointer's turn. */
    private static class Drawn extends Canvas {
        final List<String> texts = new ArrayList<>();
        final List<Float> bars = new ArrayList<>();
        float firstY = -1;
        float turned;
        float pointer;

        Drawn() {
            // The 800 by 800 bitmap gives the base Canvas a real target for the calls passed on to
            // it.
            super(Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            // Fails once more than 50 texts have been drawn, showing the first ten.
            if (texts.size() > 50) {
                throw new AssertionError("drawing does not end: " + texts.subList(0, 10));
            }
            texts.add(text);
            // Only the first text's baseline is kept; later texts leave it unchanged.
            firstY = firstY < 0 ? y : firstY;
        }

        @Override
        public void drawRect(float left, float top, float right, float bottom, Paint paint) {
            // Every call to this drawRect overload counts as a bar, including any rectangle that
            // is not one.
            bars.add(bottom - top);
        }

        @Override
        public void rotate(float degrees) {
            // Keeps the latest rotation and still applies it, so later drawing is turned as usual.
            turned = degrees;
            super.rotate(degrees);
        }

        @Override
        public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
            // The pointer angle is the rotation in force when a bitmap is drawn. The bitmap itself
            // is not drawn.
            pointer = turned;
        }
    }
}
