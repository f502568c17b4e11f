/*
 * Base view for charts that listens to its attached model and redraws itself whenever the model
 * reports a change.
 */
package pl.syrato.widget.chart;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public abstract class ChartView extends View implements ChartModel.Listener
{
    private ChartModel chartModel;

    public ChartView(Context context)
    {
        super(context);
    }

    public ChartView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ChartView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public ChartModel getChartModel()
    {
        return chartModel;
    }

    public void setChartModel(ChartModel chartModel)
    {
        // Detaching from the previous model first keeps it from invalidating this view after the
        // switch.
        if(this.chartModel != null)
        {
            this.chartModel.removeListener(this);
        }

        this.chartModel = chartModel;
        this.chartModel.addListener(this);
    }

    @Override
    public void onChanged()
    {
        // invalidate only schedules a redraw, so several changes before the next frame lead to one
        // draw.
        invalidate();
    }
}
