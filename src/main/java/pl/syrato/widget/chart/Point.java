/*
 * A mutable plottable item holding one point's x and y values.
 */
package pl.syrato.widget.chart;

public class Point implements ChartModel.Plottable
{
    public double xValue;
    public double yValue;

    public Point(double xValue, double yValue)
    {
        this.xValue = xValue;
        this.yValue = yValue;
    }
}
