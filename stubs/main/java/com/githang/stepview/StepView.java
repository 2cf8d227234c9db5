/* Stand-in for the StepView library (com.githang:stepview): a horizontal row of numbered step
   circles joined by lines, with the steps up to the selected one filled in an accent colour and
   each step's label drawn below its circle. */
package com.githang.stepview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class StepView extends View {

    private static final int DONE_COLOR = Color.rgb(0, 102, 204);
    private static final int TODO_COLOR = Color.rgb(189, 189, 189);

    private final List<String> steps = new ArrayList<>();
    /** 1-based number of the current step; steps 1..selected are drawn as reached. */
    private int selected = 1;
    private final float dp;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public StepView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dp = context.getResources().getDisplayMetrics().density;
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setSteps(List<String> steps) {
        this.steps.clear();
        if (steps != null) this.steps.addAll(steps);
        requestLayout();
        invalidate();
    }

    /** Marks step {@code step} (1 = first) as the current one. */
    public void selectedStep(int step) {
        selected = step;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wanted = (int) (56 * dp) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(wanted, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int n = steps.size();
        if (n == 0) return;
        float radius = 10 * dp;
        float cellWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) n;
        float cy = getPaddingTop() + 4 * dp + radius;
        paint.setStrokeWidth(2 * dp);
        for (int i = 0; i < n; i++) {
            float cx = getPaddingLeft() + cellWidth * (i + 0.5f);
            boolean reached = i + 1 <= selected;
            if (i > 0) {  // line from the previous circle to this one
                paint.setColor(reached ? DONE_COLOR : TODO_COLOR);
                canvas.drawLine(cx - cellWidth + radius, cy, cx - radius, cy, paint);
            }
            paint.setColor(reached ? DONE_COLOR : TODO_COLOR);
            paint.setStyle(reached ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(cx, cy, radius, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(11 * dp);
            paint.setColor(reached ? Color.WHITE : TODO_COLOR);
            canvas.drawText(String.valueOf(i + 1), cx, cy - (paint.ascent() + paint.descent()) / 2, paint);
            paint.setTextSize(12 * dp);
            paint.setColor(i + 1 == selected ? DONE_COLOR : Color.DKGRAY);
            canvas.drawText(steps.get(i), cx, cy + radius + 6 * dp - paint.ascent(), paint);
        }
    }
}
