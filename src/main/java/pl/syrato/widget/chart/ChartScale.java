/*
 * Maps a data value to a float drawing coordinate by evaluating the curve given to the
 * constructor, whose subclasses also supply the value range.
 */
package pl.syrato.widget.chart;

import pl.syrato.math.Curve;

public abstract class ChartScale
{
    private double minValue;
    private double maxValue;
    private Curve transform;

    public ChartScale(double minValue, double maxValue, Curve transform)
    {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.transform = transform;
    }

    public float scale(double input)
    {
        return (float) transform.evaluate(input);
    }
}
