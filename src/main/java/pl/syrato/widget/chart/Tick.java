/*
 * One axis tick with a value, a highlight flag and a label; the one-argument constructor leaves it
 * unhighlighted with a null label.
 */
package pl.syrato.widget.chart;

public class Tick
{
    public float value;
    public boolean highlighted;
    public String label;

    public Tick(float value)
    {
        this.value = value;
    }

    public Tick(float value, boolean highlighted, String label)
    {
        this.value = value;
        this.highlighted = highlighted;
        this.label = label;
    }
}
