/*
 * Holds a chart's scales and its current plottable items, and calls every registered listener
 * synchronously, in registration order, whenever the items are replaced. The items start as an
 * empty array rather than null.
 */
package pl.syrato.widget.chart;

import java.util.LinkedList;

public class ChartModel
{
    private ChartScale[] scales;
    private Plottable[] items = new Plottable[0];
    private LinkedList<Listener> listeners = new LinkedList<Listener>();

    public ChartModel(ChartScale[] scales)
    {
        this.scales = scales;
    }

    public ChartScale[] getScales()
    {
        return scales;
    }

    public Plottable[] getItems()
    {
        return items;
    }

    public void setItems(Plottable[] items)
    {
        // Only replacing the array notifies listeners; changing elements of the array returned by
        // getItems does not.
        this.items = items;
        notifyListeners();
    }

    public void addListener(Listener listener)
    {
        // Duplicate registrations are ignored, so each listener gets one onChanged per change.
        if( ! listeners.contains(listener))
        {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener)
    {
        listeners.remove(listener);
    }

    protected void notifyListeners()
    {
        for(Listener listener : listeners) { listener.onChanged(); }
    }

    public static interface Listener
    {
        public void onChanged();
    }

    public static interface Plottable
    {
    }
}
