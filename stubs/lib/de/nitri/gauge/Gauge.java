// Stand-in for the de.nitri.gauge Gauge view (no reachable registry serves it): a dial with nicks,
// an upper and a lower text and a needle; moveToValue(value) moves the needle to that value.
package de.nitri.gauge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class Gauge extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int totalNicks = 120;
    private int majorNickInterval = 10;
    private int deltaTimeInterval = 5;
    private float needleStepFactor = 3f;
    private float minValue = 0;
    private float maxValue = 100;
    private float valuePerNick = 1;
    private float value;
    private String upperText = "";
    private String lowerText = "";

    /**
     * The attributes go only to View here; the library's Gauge also reads its own styled
     * attributes, such as nicks, range and texts, from them, so those XML settings have no effect
     * in this stub.
     */
    public Gauge(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTotalNicks(int totalNicks) {
        this.totalNicks = totalNicks;
        invalidate();
    }

    public void setMajorNickInterval(int majorNickInterval) {
        this.majorNickInterval = majorNickInterval;
        invalidate();
    }

    public void setDeltaTimeInterval(int deltaTimeInterval) {
        this.deltaTimeInterval = deltaTimeInterval;
    }

    public void setNeedleStepFactor(float needleStepFactor) {
        this.needleStepFactor = needleStepFactor;
    }

    public void setMinValue(float minValue) {
        this.minValue = minValue;
        invalidate();
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        invalidate();
    }

    public void setValuePerNick(float valuePerNick) {
        this.valuePerNick = valuePerNick;
        invalidate();
    }

    public void setUpperText(String upperText) {
        this.upperText = upperText;
        invalidate();
    }

    public void setLowerText(String lowerText) {
        this.lowerText = lowerText;
        invalidate();
    }

    /** Moves the needle to the value, kept within the dial's range. */
    public void moveToValue(float value) {
        // The needle jumps straight to the value here, while the library's Gauge animates it
        // toward the target, paced by deltaTimeInterval and needleStepFactor, which this stub
        // stores but never reads.
        this.value = Math.max(minValue, Math.min(maxValue, value));
        invalidate();
    }

    /** Nick 0 sits at the lower left; the dial runs clockwise, one nick per 360/totalNicks degrees. */
    private float angleOf(float nick) {
        return 210f + nick * 360f / totalNicks;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) * 0.9f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(33, 33, 33));
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(radius / 60);
        int lastNick = valuePerNick > 0 ? Math.round((maxValue - minValue) / valuePerNick) : 0;
        for (int nick = 0; nick <= Math.min(lastNick, totalNicks); nick++) {
            boolean major = majorNickInterval > 0 && nick % majorNickInterval == 0;
            double angle = Math.toRadians(angleOf(nick));
            float inner = radius * (major ? 0.8f : 0.88f);
            canvas.drawLine(cx + inner * (float) Math.sin(angle), cy - inner * (float) Math.cos(angle),
                    cx + radius * 0.95f * (float) Math.sin(angle), cy - radius * 0.95f * (float) Math.cos(angle), paint);
        }
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(radius / 5);
        canvas.drawText(upperText, cx, cy - radius / 3, paint);
        canvas.drawText(lowerText, cx, cy + radius / 2, paint);
        double needle = Math.toRadians(angleOf(valuePerNick > 0 ? (value - minValue) / valuePerNick : 0));
        paint.setColor(Color.rgb(229, 57, 53));
        paint.setStrokeWidth(radius / 25);
        canvas.drawLine(cx, cy, cx + radius * 0.75f * (float) Math.sin(needle), cy - radius * 0.75f * (float) Math.cos(needle), paint);
        canvas.drawCircle(cx, cy, radius / 12, paint);
    }
}
