/*
 * Draws a 270-degree speed dial whose bottom-right quadrant is closed by a horizontal progress
 * bar. onSizeChanged derives every rect, width and gradient from the view size, and onDraw paints
 * from them, so a size change must come before the first draw. setValue clamps the speed to 0–50
 * and stores it with the percent as one point in the chart model. onDraw reads that point back,
 * turns the speed into a sweep angle through SpeedScale and the percent into the bar length.
 * SpeedScale supplies 28 evenly spaced ticks, four of them labelled 0, 1, 8 and 50, with each
 * labelled range taking a third of the dial.
 */
package pl.syrato.ispeedtest.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;

import java.text.NumberFormat;

import pl.syrato.ispeedtest.R;
import pl.syrato.math.Curve;
import pl.syrato.math.LinearRamp;
import pl.syrato.widget.chart.ChartModel;
import pl.syrato.widget.chart.ChartScale;
import pl.syrato.widget.chart.ChartView;
import pl.syrato.widget.chart.Point;
import pl.syrato.widget.chart.Tick;

/**
 * Speedometer-like view showing the measured speed on a dial together with the test progress.
 * It draws:
 * - the dial, or speedometer,
 * - the percentage indicator,
 * - the measured speed.
 */
public class TransferSpeedometer extends ChartView {

    /**
     * Sine of a 10-degree tilt; computeOffsetY uses it to reserve vertical room proportional to
     * the gauge size.
     */
    private final static float SIN_TILT = (float) Math.sin(Math.toRadians(10));

    private final static int COLOR_DARK_GREY = Color.rgb(0x95, 0x95, 0x95);
    private final static int COLOR_LIGHT_GREY = Color.rgb(0xd0, 0xd0, 0xd0);
    private final static int COLOR_TRACK = Color.rgb(0xdd, 0xdd, 0xdd);
    private final static int COLOR_ORANGE = Color.rgb(0xfe, 0x76, 0x00);
    private final static int COLOR_RED_BRIGHT = Color.rgb(0xcc, 0x01, 0x00);
    private final static int COLOR_RED_DARK = Color.rgb(0xc0, 0, 0);
    private final static int COLOR_GREY_202 = Color.rgb(202, 202, 202);
    private final static int COLOR_RED = Color.rgb(204, 0, 0);
    private final static int COLOR_TEXT_GREY = Color.rgb(79, 80, 82);
    private final static int COLOR_TEXT_DARK = Color.rgb(56, 56, 56);
    private final static int COLOR_RED_ALT = Color.rgb(203, 1, 1);

    /**
     * One Paint serves every stroke and text in onDraw. Each section sets the style, width, color,
     * shader or cap it needs, and resets style, shader and cap afterwards.
     */
    private final Paint paint = new Paint();

    private Rect textBounds = new Rect();
    private int valueColor = COLOR_RED, percentColor = COLOR_RED_ALT;

    /**
     * Built only in onSizeChanged and null before it runs.
     */
    private RectF gaugeRect, arcRect, innerRect;
    private float radius, tickInnerRadius, tickWidth;
    private float trackWidth, arcWidth;
    private LinearGradient fillGradient, progressGradient;

    private RectF labelRect, valueRect;
    private float unitStrokeWidth;
    private float labelStrokeWidth, percentStrokeWidth;
    private float valueStrokeWidth, innerStrokeWidth;
    private float labelTextSize, percentTextSize;
    private LinearGradient progressGradientAlt, rimGradient;
    private String unitLabel;
    private String progressLabel;

    public TransferSpeedometer(Context context) {
        super(context);
        readAttributes(null);
    }

    public TransferSpeedometer(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    /**
     * Initializes the dial component view.
     *
     * @param attrs object containing layout and initialization attributes.
     */
    private void readAttributes(AttributeSet attrs) {

        if (attrs != null) {
            // Both colors are optional and fall back to the same defaults as the field
            // initializers; recycle must follow the last read.
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.TransferSpeedometer);
            valueColor = typedArray.getColor(R.styleable.TransferSpeedometer_valueColor, COLOR_RED);
            percentColor = typedArray.getColor(R.styleable.TransferSpeedometer_percentColor, COLOR_RED_ALT);
            typedArray.recycle();
        }

        unitLabel = getContext().getString(R.string.megabits_per_second);
        progressLabel = getContext().getString(R.string.progress);

        // onDraw casts getScales()[0] back to SpeedScale, so this single scale must stay at index
        // 0.
        ChartScale[] horizontalScales = {new SpeedScale()};
        ChartModel model = new ChartModel(horizontalScales);
        setChartModel(model);
    }

    /**
     * Computes the gauge size: the given maximum if the dimension exceeds it,
     * otherwise three quarters of the dimension.
     *
     * @param dimension    either width or height.
     * @param maxDimension constraint set by the other dimension.
     * @return the gauge size.
     */
    public float fitSize(float dimension, float maxDimension) {
        // Example: fitSize(800, 400) gives 400, while fitSize(400, 600) gives 300, three quarters
        // of the width.
        return (dimension > maxDimension) ? maxDimension : dimension * 0.75f;
    }

    /**
     * Computes the left offset that centers a rectangle of the given width
     * horizontally within the target width, plus one pixel.
     *
     * @param targetWidth the width of the target rectangle.
     * @param rectWidth   width of the centered rectangle.
     * @return the left offset.
     */
    protected float centerOffsetX(float targetWidth, float rectWidth) {
        // Example: width 800 and a 320-pixel gauge give 241.
        return (targetWidth - rectWidth) / 2.0f + 1;
    }

    /**
     * Computes the top offset of a gauge of the given size within the target
     * height, never less than one pixel.
     *
     * @param targetHeight height of the target rectangle.
     * @param gaugeSize    size of the gauge.
     * @return the top offset.
     */
    protected float computeOffsetY(float targetHeight, float gaugeSize) {
        // Subtracts the gauge and a tilt allowance of half the gauge (plus one) times sin 10°,
        // then halves the rest. For example, height 400 and gauge 320 give (400 - 161 × 0.174 -
        // 320) / 2 ≈ 26, so about 27 is returned.
        float desiredPadding = (targetHeight - (gaugeSize + 2.0f) / 2.0f * SIN_TILT - gaugeSize) / 2.0f;
        float minPadding = 0f;
        float padding = Math.max(desiredPadding, minPadding);
        return padding + 1;
    }

    /**
     * Returns rect that contains the gauge (external rect).
     *
     * @return gauge rect.
     */
    public RectF getGaugeExternalRect() {
        return gaugeRect;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Portrait keeps the full fitted size but cuts the top offset to 38%, while landscape
        // shrinks the gauge to 80%. For example, 800×400 gives a 320-pixel gauge at about (241,
        // 27), and 400×600 gives 300 pixels at about (51, 52).
        float sizeCorrection = w < h ? 0.38f : 1f;
        float speedometerScale = w < h ? 1f : 0.8f;
        float speedometerSize = speedometerScale * fitSize(w, h);
        float offsetX = centerOffsetX(w, speedometerSize);
        float offsetY = sizeCorrection * computeOffsetY(h, speedometerSize);

        float gaugeLeft = offsetX;
        float gaugeTop = offsetY;
        gaugeRect = new RectF(gaugeLeft, gaugeTop, gaugeLeft + speedometerSize, gaugeTop + speedometerSize);

        // Every size below is a fraction of the gauge side, so the drawing scales uniformly. Ticks
        // span from radius in to tickInnerRadius, about 1.7% of the side.
        radius = 0.500f * speedometerSize;
        tickInnerRadius = 0.483f * speedometerSize;
        tickWidth = 0.009f * speedometerSize;

        float arcPadding = 0.091f * speedometerSize;
        arcRect = new RectF(gaugeRect);
        arcRect.inset(arcPadding, arcPadding);

        // arcWidth exceeds trackWidth, so onDraw's wider light grey stroke shows as a thin border
        // around the track.
        arcWidth = 0.062f * speedometerSize;
        trackWidth = 0.056f * speedometerSize;

        // Vertical gradients spanning the arc's height; MIRROR reflects them past that span.
        fillGradient = new LinearGradient(0, arcRect.top, 0, arcRect.bottom, COLOR_RED_DARK, COLOR_RED_BRIGHT, Shader.TileMode.MIRROR);
        progressGradient = new LinearGradient(0, arcRect.top, 0, arcRect.bottom, COLOR_RED_BRIGHT, COLOR_ORANGE, Shader.TileMode.MIRROR);

        float innerArcPadding = 0.150f * speedometerSize;
        innerRect = new RectF(gaugeRect);
        innerRect.inset(innerArcPadding, innerArcPadding);
        innerStrokeWidth = 0.007f * speedometerSize;


        // large numeric value and label description
        float valueLeftPadding = 0.220f * speedometerSize;
        valueRect = new RectF(gaugeRect);
        valueRect.inset(valueLeftPadding, 0);
        float valueHeight = 0.170f * speedometerSize;
        // The value box starts an eighth of its height above the gauge center and extends down,
        // then shifts left by three quarters of its height. onDraw right-aligns the number to its
        // right edge, with the baseline at its vertical center.
        valueRect.top = gaugeRect.centerY() - valueHeight / 8;
        valueRect.bottom = valueRect.top + valueHeight;
        float labelRight = 0.75f * valueRect.height();
        valueRect.offset(-labelRight, 0);

        valueStrokeWidth = 0.015f * speedometerSize;

        float unitTop = gaugeTop + 0.600f * speedometerSize;
        // Shares valueRect.right, so the unit text is right-aligned under the number. Its height
        // also serves as the text size for the unit and the tick labels.
        labelRect = new RectF(0, unitTop, valueRect.right, unitTop + 0.055f * speedometerSize);
        unitStrokeWidth = 0.004f * speedometerSize;

        labelTextSize = 0.045f * speedometerSize;
        labelStrokeWidth = 0.003f * speedometerSize;
        percentTextSize = 1.44f * labelTextSize;
        percentStrokeWidth = labelStrokeWidth;

        // x1 sits right of center by the arc inset less half the stroke, and x2 sits at the arc
        // stroke's outer right edge. The bar runs between them along arcRect.bottom, and onDraw
        // recomputes the same two values, so both pairs of formulas must match.
        float x1 = gaugeRect.centerX() + arcRect.left - gaugeRect.left - arcWidth / 2f;
        float x2 = arcRect.right + arcWidth / 2f;
        progressGradientAlt = new LinearGradient(x1, 0, x2, 0, COLOR_ORANGE, COLOR_RED_BRIGHT, Shader.TileMode.MIRROR);
        rimGradient = new LinearGradient(x1, 0, x2, 0, COLOR_RED_BRIGHT, COLOR_RED_DARK, Shader.TileMode.MIRROR);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);

        ChartModel model = getChartModel();

        // Works only because readAttributes installed a SpeedScale as the first scale.
        SpeedScale scale = (SpeedScale) model.getScales()[0];
        Tick ticks[] = scale.getTicks();

        // dial grid
        float gaugeCenterX = gaugeRect.centerX();
        float gaugeCenterY = gaugeRect.centerY();
        paint.setColor(COLOR_DARK_GREY);
        for (int i = 0; i < ticks.length; i++) {
            Tick tick = ticks[i];

            // Highlighted ticks reach 3% further out and are 2.5 times wider; this local radius
            // shadows the field.
            float radius = tick.highlighted ? 1.030f * this.radius : this.radius;
            float width = tick.highlighted ? 2.500f * tickWidth : tickWidth;

            // position of the tick mark in degrees: from 270 to 0
            float degrees = 270f - tick.value * 270f;
            float angle = (float) Math.toRadians(degrees);
            // Y is subtracted because canvas Y grows downward, so 270° lies below center and 0° to
            // the right. Ticks therefore run clockwise on screen from the bottom through left and
            // top to the right; tick 9, value 1/3, sits at 180° on the left.
            float outerX = gaugeCenterX + radius * (float) Math.cos(angle);
            float outerY = gaugeCenterY - radius * (float) Math.sin(angle);
            float innerX = gaugeCenterX + tickInnerRadius * (float) Math.cos(angle);
            float innerY = gaugeCenterY - tickInnerRadius * (float) Math.sin(angle);
            paint.setStrokeWidth(width);
            canvas.drawLine(outerX, outerY, innerX, innerY, paint);

            if (tick.highlighted) {
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setStrokeWidth(unitStrokeWidth);
                paint.setTextSize(labelRect.height());
                paint.getTextBounds(tick.label, 0, tick.label.length(), textBounds);

                // position the labels
                float labelX, labelY;
                // The cases match SpeedScale's TICK_INDICES (bottom, left, top, right), and each
                // pushes its label outward: below, left, above or right of its tick. Any other
                // index draws no label.
                switch (i) {
                    case 0:
                        labelX = outerX - textBounds.width() / 2.0f;
                        labelY = outerY + (outerY - innerY) / 2.0f + textBounds.height();
                        canvas.drawText(tick.label, labelX, labelY, paint);
                        break;
                    case 9:
                        labelX = outerX - 3 * (innerX - outerX) / 4 - textBounds.width();
                        labelY = outerY + textBounds.height() / 2.0f;
                        canvas.drawText(tick.label, labelX, labelY, paint);
                        break;
                    case 18:
                        labelX = outerX - textBounds.width() / 2.0f;
                        labelY = outerY + 3 * (innerY - outerY) / 4 - textBounds.height();
                        canvas.drawText(tick.label, labelX, labelY, paint);
                        break;
                    case 27:
                        labelY = outerY + textBounds.height() / 2.0f;
                        canvas.drawText(tick.label, outerX + (outerX - innerX) / 2, labelY, paint);
                        break;
                }

                paint.setStyle(Paint.Style.STROKE);
            }
        }

        // the rim
        paint.setColor(COLOR_LIGHT_GREY);
        paint.setStrokeWidth(arcWidth);
        // Canvas angles run clockwise from three o'clock, so start 90° with a 270° sweep traces
        // the same bottom-left-top-right path as the ticks.
        canvas.drawArc(arcRect, 90f, 270f, false, paint);
        float x1 = gaugeRect.centerX() + arcRect.left - gaugeRect.left - arcWidth / 2f;
        float x2 = arcRect.right + arcWidth / 2f;
        canvas.drawLine(x1, arcRect.bottom, x2, arcRect.bottom, paint);

        // The narrower track drawn over the light grey stroke leaves a border of (arcWidth -
        // trackWidth) / 2 on each side, 0.3% of the gauge side.
        paint.setColor(COLOR_TRACK);
        paint.setStrokeWidth(trackWidth);
        canvas.drawArc(arcRect, 90f, 270f, false, paint);
        canvas.drawLine(x1, arcRect.bottom, x2, arcRect.bottom, paint);

        // the filling
        ChartModel.Plottable items[] = model.getItems();
        // Before any setValue call, only the empty dial, track and inner ring are drawn.
        if (items.length > 0) {
            Point point = (Point) items[0];
            float speed = (float) point.xValue;
            // The scale's result is multiplied by the full 270° sweep. Anything under 5° is raised
            // to 5°, so a zero reading still shows a sliver.
            float sweepAngle = scale.scale(speed) * 270f;
            sweepAngle = (sweepAngle < 5f) ? 5f : sweepAngle;

            paint.setShader(fillGradient);
            paint.setStrokeWidth(arcWidth);
            canvas.drawArc(arcRect, 90f, sweepAngle, false, paint);

            // The percent becomes a fraction: 40 gives 0.4, which puts the bar end at x1 + 0.4 ×
            // (x2 - x1).
            double progress = point.yValue / 100d;

            paint.setShader(rimGradient);
            float x2Display = x1 + (float) progress * (x2 - x1);
            canvas.drawLine(x1, arcRect.bottom, x2Display, arcRect.bottom, paint);

            // highlight over the filled arc
            paint.setShader(progressGradient);
            paint.setStrokeWidth(trackWidth);
            // The first 4° use a flat cap so the start stays square. The rest uses a round cap,
            // which is reset to BUTT so the next frame starts flat; at the 5° minimum the round
            // part sweeps 1°.
            canvas.drawArc(arcRect, 90f, 4f, false, paint);
            paint.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawArc(arcRect, 94f, sweepAngle - 4f, false, paint);
            paint.setStrokeCap(Paint.Cap.BUTT);

            // highlight over the progress bar
            paint.setShader(progressGradientAlt);
            canvas.drawLine(x1, arcRect.bottom, x2Display, arcRect.bottom, paint);

            // Cleared before the text, since a shader would override the colors set below.
            paint.setShader(null);

            paint.setColor(valueColor);
            paint.setStrokeWidth(valueStrokeWidth);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setTextSize(valueRect.height());
            // Always two fraction digits in the default locale, so a speed of 8 shows as 8.00.
            NumberFormat numberFormat = NumberFormat.getNumberInstance();
            numberFormat.setMinimumFractionDigits(2);
            numberFormat.setMaximumFractionDigits(2);
            String valueText = numberFormat.format(speed);
            paint.getTextBounds(valueText, 0, valueText.length(), textBounds);
            canvas.drawText(valueText, valueRect.right - textBounds.width(), valueRect.centerY(), paint);

            paint.setColor(COLOR_TEXT_GREY);
            paint.setStrokeWidth(unitStrokeWidth);
            paint.setTextSize(labelRect.height());
            paint.getTextBounds(unitLabel, 0, unitLabel.length(), textBounds);
            canvas.drawText(unitLabel, labelRect.right - textBounds.width(), labelRect.centerY(), paint);

            paint.setColor(COLOR_TEXT_DARK);
            paint.setStrokeWidth(labelStrokeWidth);
            paint.setTextSize(labelTextSize);
            // The baseline sits one arc width above the bar's line, moved down by a quarter of the
            // text size.
            float y = arcRect.bottom - arcWidth + labelTextSize / 4.0f;
            paint.getTextBounds(progressLabel, 0, progressLabel.length(), textBounds);
            canvas.drawText(progressLabel, x1, y, paint);

            paint.setColor(percentColor);
            paint.setStrokeWidth(percentStrokeWidth);
            paint.setTextSize(percentTextSize);
            String percent = NumberFormat.getPercentInstance().format(progress);
            // textBounds still holds the progress label's bounds, so the percentage starts after
            // the label plus a gap of half its height; measuring any other text in between would
            // misplace it. The percent instance formats 0.4 as 40% in an English locale.
            canvas.drawText(percent, x1 + textBounds.width() + textBounds.height() / 2f, y, paint);

            paint.setStyle(Paint.Style.STROKE);
        }

        // inner ring
        paint.setColor(COLOR_GREY_202);
        paint.setStrokeWidth(innerStrokeWidth);
        // Drawn last, over any fill, and drawn even when no value is set.
        canvas.drawArc(innerRect, 90f, 270f, false, paint);
    }

    /**
     * Updates the dial's value; the speed is clamped to the range 0 to 50.
     *
     * @param speed   speed value in the speed units.
     * @param percent percentage value in range 0% to 100%.
     */
    public void setValue(float speed, int percent) {

        // Only the speed is clamped; the percent passes unchanged, and onDraw divides it by 100.
        if (speed < 0)
            speed = 0;
        else if (speed > 50)
            speed = 50;

        // dial value position
        ChartModel.Plottable point = new Point(speed, percent);

        // Replaces all items with this single point; onDraw reads only the first item.
        ChartModel.Plottable items[] = {point};
        getChartModel().setItems(items);
    }

    private static class SpeedScale extends ChartScale {

        /**
         * The breakpoints give both the labels of the highlighted ticks and the piecewise mapping;
         * TICK_INDICES gives each label's tick slot.
         */
        private static final double SCALE_VALUES[] = {0, 1, 8, 50};
        private static final int TICK_INDICES[] = {0, 9, 18, 27};

        private Tick ticks[] = new Tick[28];  // the 4 labelled ticks are at 270, 180, 90 and 0 degrees

        public SpeedScale() {
            // The range 0 to 50 matches the clamp in setValue.
            super(0, 50, new PiecewiseMapping());

            // 4 main labels at set positions
            for (int j = 0; j < TICK_INDICES.length; j++) {
                // Slots 0, 9, 18 and 27 give values 0, 1/3, 2/3 and 1, so each labelled range
                // (0–1, 1–8, 8–50) takes a third of the dial despite their different speed spans.
                float value = TICK_INDICES[j] / 27.0f;
                String label = Integer.toString((int) SCALE_VALUES[j]);
                Tick tick = new Tick(value, true, label);
                ticks[TICK_INDICES[j]] = tick;
            }

            // all the rest of ticks fill in between
            for (int i = 0; i < ticks.length; i++) {
                // The remaining 24 slots get unlabelled ticks at i / 27, evenly spaced between the
                // labelled ones.
                if (ticks[i] == null) {
                    float value = i / 27.0f;
                    Tick tick = new Tick(value);
                    ticks[i] = tick;
                }
            }
        }

        public Tick[] getTicks() {
            // Returns the internal array itself, which onDraw reads on every frame.
            return ticks;
        }

        /**
         * A piece wise linear mapping between 'x' values and 'y' values.
         */
        private static class PiecewiseMapping extends Curve {

            private LinearRamp domainRange;
            private LinearRamp segments[];

            public PiecewiseMapping() {
                // Built over the breakpoint indices, from 0 to 3.
                this.domainRange = new LinearRamp(0, SCALE_VALUES.length - 1);

                // build segments according to the defined mapping
                this.segments = new LinearRamp[SCALE_VALUES.length - 1];
                // Three segments for four breakpoints, each spanning one pair of neighbouring
                // breakpoints.
                for (int i = 0; i < SCALE_VALUES.length - 1; i++) {
                    double fromY = SCALE_VALUES[i];
                    double toY = SCALE_VALUES[i + 1];
                    this.segments[i] = new LinearRamp(fromY, toY);
                }
            }

            @Override
            public double evaluate(double x) {
                // Segments are scanned in increasing order and the first whose max exceeds x is
                // used, so any x below the first segment's max, negative x included, falls into
                // the first segment.
                for (int i = 0; i < segments.length; i++) {
                    LinearRamp segment = segments[i];
                    if (x < segment.getMax()) {
                        double fromX = domainRange.evaluate(i);
                        return fromX + segment.evaluate(x) / domainRange.getMax();
                    }
                }
                // Inputs at or above every segment's max give 1, the end of the scale.
                return 1;
            }
        }
    }
}
