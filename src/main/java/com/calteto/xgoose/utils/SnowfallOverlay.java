/*
 * Draws a full-screen, non-interactive particle animation (snow, rain, leaves, confetti, petals,
 * bubbles, fireflies or sparkles) over a FrameLayout, using a JSON config read from shared
 * preferences. attachIfEnabled checks that config and adds at most one overlay, found again by its
 * view tag, or removes it through detach. The constructor sets each particle's start position,
 * size, speed, drift, phase, rotation and colour once, in parallel arrays. onDraw then works out
 * every position from the time elapsed since construction and schedules its own next frame, so
 * nothing is updated per frame. All drawing shares one Paint, and each helper sets its style back
 * to fill before returning.
 */
package com.calteto.xgoose.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;

import java.util.Random;

import org.json.JSONObject;

public class SnowfallOverlay extends View {

    private static final String TAG = "radiogoose_visual_effect";
    /**
     * Sets the size of every per-particle array, so count is clamped to it; the largest preset, 68
     * for high intensity, is below it.
     */
    private static final int MAX_FLAKES = 100;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    /**
     * x and y hold fractions in [0,1) of the view's width and height, so a size change rescales
     * the layout without drawing new random values.
     */
    private final float[] x = new float[MAX_FLAKES];
    private final float[] y = new float[MAX_FLAKES];
    private final float[] size = new float[MAX_FLAKES];
    private final float[] velocity = new float[MAX_FLAKES];
    private final float[] drift = new float[MAX_FLAKES];
    private final float[] phase = new float[MAX_FLAKES];
    private final float[] rotation = new float[MAX_FLAKES];
    private final int[] colors = new int[MAX_FLAKES];
    /**
     * A fixed seed gives the same layout and colours every time an overlay is built.
     */
    private final Random random = new Random(712367L);
    /**
     * Time base for all motion; onDraw derives positions from uptime minus this value, in seconds.
     */
    private final long startedAt = SystemClock.uptimeMillis();
    private final int count;
    private final float opacity;
    private final float speed;
    private final String effect;

    public SnowfallOverlay(Context context, JSONObject config) {
        super(context);

        // The overlay takes no touches, focus or accessibility traversal, so input reaches the
        // views beneath it. setWillNotDraw(false) keeps onDraw enabled.
        setClickable(false);
        setFocusable(false);
        setFocusableInTouchMode(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setWillNotDraw(false);

        effect = config.optString("effect", "snow");
        String intensity = config.optString("intensity", "medium");
        // Any intensity other than low or high, including a missing one, gives 40 particles.
        int requestedCount = "low".equals(intensity) ? 18 : ("high".equals(intensity) ? 68 : 40);
        count = Math.min(MAX_FLAKES, requestedCount);
        // The config value is clamped to 0.05..1: for example 2.0 becomes 1 (alpha 255), and the
        // default 0.75 gives alpha round(191.25) = 191.
        opacity = clamp((float) config.optDouble("opacity", 0.75d), 0.05f, 1f);

        String speedValue = config.optString("speed", "normal");
        // Unknown speed names count as normal. The factor scales fall velocity here and the
        // confetti spin rate in onDraw.
        speed = "slow".equals(speedValue) ? 0.65f : ("fast".equals(speedValue) ? 1.5f : 1f);

        // Only the first count slots are filled. The remaining zeros are never read, because every
        // loop stops at count.
        for (int i = 0; i < count; i++) {
            x[i] = random.nextFloat();
            y[i] = random.nextFloat();
            // The random factor spans 0.65..1.55, so snow (base 5) ranges from 3.25 to 7.75
            // pixels.
            size[i] = baseSize() * (0.65f + random.nextFloat() * 0.9f);
            // Velocity is in pixels per second. Rain at normal speed gets 430 × (0.65..1.45) =
            // 279.5..623.5. Sparkles have base 0, so they never fall.
            velocity[i] = baseVelocity() * (0.65f + random.nextFloat() * 0.8f) * speed;
            // Drift is symmetric around zero, for example ±42.5 for leaves, whose range is 85.
            drift[i] = (random.nextFloat() - 0.5f) * driftRange();
            // The phase spans about one full turn in radians, so particles are out of step in
            // wave, pulse and size.
            phase[i] = random.nextFloat() * 6.28f;
            rotation[i] = random.nextFloat() * 360f;
            // Colours come from the same random stream as the geometry, so reordering these calls
            // changes the whole layout.
            colors[i] = randomColor();
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * Effects not listed here, which means sparkles among the supported ones, fall through to 4.
     */
    private float baseSize() {
        if ("snow".equals(effect)) {
            return 5f;
        }
        if ("rain".equals(effect)) {
            return 1.8f;
        }
        if ("leaves".equals(effect)) {
            return 7f;
        }
        if ("confetti".equals(effect)) {
            return 5f;
        }
        if ("petals".equals(effect)) {
            return 5.5f;
        }
        if ("bubbles".equals(effect)) {
            return 4.5f;
        }
        if ("fireflies".equals(effect)) {
            return 3.2f;
        }
        return 4f;
    }

    /**
     * Sparkles get 0 because they only hover in place.
     */
    private float baseVelocity() {
        if ("snow".equals(effect)) {
            return 34f;
        }
        if ("rain".equals(effect)) {
            return 430f;
        }
        if ("leaves".equals(effect)) {
            return 70f;
        }
        if ("confetti".equals(effect)) {
            return 95f;
        }
        if ("petals".equals(effect)) {
            return 42f;
        }
        if ("bubbles".equals(effect)) {
            return 32f;
        }
        if ("fireflies".equals(effect)) {
            return 12f;
        }
        return 0f;
    }

    /**
     * The returned value is the full width of the drift spread; the constructor centres it on
     * zero. Rain gets 0, so it only slants, in onDraw.
     */
    private float driftRange() {
        if ("rain".equals(effect)) {
            return 0f;
        }
        if ("leaves".equals(effect) || "petals".equals(effect)) {
            return 85f;
        }
        if ("fireflies".equals(effect) || "bubbles".equals(effect)) {
            return 42f;
        }
        return 28f;
    }

    /**
     * Palette effects allocate a new array and use one random int per call. Fixed-colour effects
     * use none.
     */
    private int randomColor() {
        if ("leaves".equals(effect)) {
            int[] palette = {Color.rgb(196, 78, 28), Color.rgb(224, 137, 35), Color.rgb(174, 105, 35), Color.rgb(203, 166, 54), Color.rgb(145, 65, 31)};
            return palette[random.nextInt(palette.length)];
        }
        if ("confetti".equals(effect)) {
            int[] palette = {Color.rgb(255, 75, 75), Color.rgb(255, 194, 55), Color.rgb(70, 190, 130), Color.rgb(75, 155, 245), Color.rgb(205, 105, 225), Color.WHITE};
            return palette[random.nextInt(palette.length)];
        }
        if ("petals".equals(effect)) {
            int[] palette = {Color.rgb(255, 190, 205), Color.rgb(255, 220, 228), Color.rgb(238, 150, 180), Color.rgb(255, 235, 240)};
            return palette[random.nextInt(palette.length)];
        }
        if ("fireflies".equals(effect)) {
            return Color.rgb(255, 232, 125);
        }
        if ("bubbles".equals(effect)) {
            return Color.rgb(170, 225, 255);
        }
        return Color.WHITE;
    }

    /**
     * setColor also sets alpha from the colour, so the setAlpha that follows replaces any alpha
     * passed in with the global opacity.
     */
    private void setParticleColor(int color) {
        paint.setColor(color);
        paint.setAlpha(Math.round(255 * opacity));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float width = getWidth();
        float height = getHeight();
        // Before layout the size is zero and nothing is drawn. This return also skips
        // postInvalidateDelayed, so this pass schedules no next frame.
        if (width <= 0f || height <= 0f) {
            return;
        }

        float elapsed = (SystemClock.uptimeMillis() - startedAt) / 1000f;
        for (int i = 0; i < count; i++) {
            // A slow sine sway per particle. Its angular speed 0.65 + phase × 0.08 lies between
            // 0.65 and about 1.15 radians per second.
            float wave = (float) Math.sin(phase[i] + elapsed * (0.65f + phase[i] * 0.08f));
            float drawX;
            float drawY;

            if ("rain".equals(effect)) {
                // Rain moves left at 0.42 of its fall speed to slant. The vertical wrap over
                // height + 35, shifted by -15, keeps drops between -15 and height + 20.
                drawX = wrap(x[i] * width - velocity[i] * elapsed * 0.42f, width);
                drawY = wrap(y[i] * height + velocity[i] * elapsed, height + 35f) - 15f;
            } else if ("confetti".equals(effect)) {
                drawX = wrap(x[i] * width + wave * drift[i] + drift[i] * elapsed * 0.08f, width);
                // Confetti rises: the remainder runs 0..height+40, so drawY runs from height up to
                // -40 and then jumps back to the bottom. The horizontal position wraps over the
                // width, as rain's does, so its linear drift never carries it off the sides.
                drawY = height - ((y[i] * height + velocity[i] * elapsed) % (height + 40f));
            } else if ("bubbles".equals(effect)) {
                drawX = x[i] * width + drift[i] * wave;
                // Bubbles rise the same way over height + 30 and only sway, with no linear drift.
                drawY = height - ((y[i] * height + velocity[i] * elapsed) % (height + 30f));
            } else if ("fireflies".equals(effect) || "sparkles".equals(effect)) {
                // Fireflies and sparkles orbit a fixed home point: the drift sway plus about ±8
                // pixels across and ±9 pixels down.
                drawX = x[i] * width + drift[i] * wave + (float) Math.sin(elapsed * 0.22f + phase[i]) * 8f;
                drawY = y[i] * height + (float) Math.cos(elapsed * 0.19f + phase[i]) * 9f;
            } else {
                drawX = wrap(x[i] * width + wave * drift[i] + drift[i] * elapsed * 0.12f, width);
                // Default falling motion (snow, leaves, petals) wraps over height + 40, shifted by
                // -20, so particles enter and leave 20 pixels beyond the edges.
                drawY = wrap(y[i] * height + velocity[i] * elapsed, height + 40f) - 20f;
            }

            if ("snow".equals(effect)) {
                // The radius pulses between 0.55 and 1.05 times the stored size.
                drawSnowflake(canvas, drawX, drawY, size[i] * (0.8f + 0.25f * (float) Math.sin(phase[i] + elapsed)));
            } else if ("rain".equals(effect)) {
                setParticleColor(colors[i]);
                // Rain is the only branch that switches the shared paint to stroke inline, so it
                // switches back to fill right after the line.
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(size[i]);
                canvas.drawLine(drawX, drawY, drawX - 10f, drawY + 25f, paint);
                paint.setStyle(Paint.Style.FILL);
            } else if ("leaves".equals(effect)) {
                drawLeaf(canvas, drawX, drawY, size[i], rotation[i] + wave * 35f, colors[i]);
            } else if ("confetti".equals(effect)) {
                setParticleColor(colors[i]);
                canvas.save();
                // Spins at 95 degrees per second times the speed factor. save and restore keep the
                // rotation from carrying over to later particles.
                canvas.rotate(rotation[i] + elapsed * 95f * speed, drawX, drawY);
                canvas.drawRoundRect(drawX - size[i], drawY - size[i] * 0.45f, drawX + size[i], drawY + size[i] * 0.45f, 2f, 2f, paint);
                canvas.restore();
            } else if ("petals".equals(effect)) {
                drawPetal(canvas, drawX, drawY, size[i], rotation[i] + wave * 45f, colors[i]);
            } else if ("bubbles".equals(effect)) {
                drawBubble(canvas, drawX, drawY, size[i], colors[i]);
            } else if ("fireflies".equals(effect)) {
                drawFirefly(canvas, drawX, drawY, size[i], elapsed, i);
            } else if ("sparkles".equals(effect)) {
                drawSparkle(canvas, drawX, drawY, size[i], elapsed, i);
            }
        }

        // Asks for the next frame about 40 ms later, about 25 frames per second. The loop
        // continues only while frames keep being drawn.
        postInvalidateDelayed(40L);
    }

    /**
     * Draws six spokes, 60 degrees apart, through the centre. Each spoke has two side branches at
     * 55% of its length, angled back toward the centre, and a small filled dot in the middle.
     */
    private void drawSnowflake(Canvas canvas, float cx, float cy, float radius) {
        setParticleColor(Color.WHITE);
        paint.setStrokeWidth(Math.max(1f, radius * 0.19f));
        paint.setStyle(Paint.Style.STROKE);
        for (int i = 0; i < 6; i++) {
            // A tilt of up to 0.08 radians that depends on the vertical position, so flakes appear
            // to turn as they fall.
            float angle = (float) (Math.PI * i / 3d) + 0.08f * (float) Math.sin(cy * 0.01f);
            float x2 = cx + radius * (float) Math.cos(angle);
            float y2 = cy + radius * (float) Math.sin(angle);
            canvas.drawLine(cx - radius * (float) Math.cos(angle), cy - radius * (float) Math.sin(angle), x2, y2, paint);

            float midX = cx + radius * 0.55f * (float) Math.cos(angle);
            float midY = cy + radius * 0.55f * (float) Math.sin(angle);
            for (int side = -1; side <= 1; side += 2) {
                float branchAngle = angle + side * 0.72f;
                canvas.drawLine(midX, midY, midX - radius * 0.34f * (float) Math.cos(branchAngle), midY - radius * 0.34f * (float) Math.sin(branchAngle), paint);
            }
        }
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, Math.max(0.8f, radius * 0.12f), paint);
    }

    /**
     * Rotates the canvas around the leaf centre, then draws a filled oval 0.9 radius wide and 2
     * radius tall with a darker centre vein.
     */
    private void drawLeaf(Canvas canvas, float cx, float cy, float radius, float angle, int color) {
        canvas.save();
        canvas.rotate(angle, cx, cy);
        setParticleColor(color);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawOval(cx - radius * 0.45f, cy - radius, cx + radius * 0.45f, cy + radius, paint);
        // The 170 alpha in this colour is replaced by the global opacity inside setParticleColor.
        setParticleColor(Color.argb(170, 75, 55, 25));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, radius * 0.09f));
        canvas.drawLine(cx, cy - radius * 0.78f, cx, cy + radius * 0.78f, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.restore();
    }

    /**
     * Leaves the paint style untouched and relies on every other helper having set it back to
     * fill.
     */
    private void drawPetal(Canvas canvas, float cx, float cy, float radius, float angle, int color) {
        canvas.save();
        canvas.rotate(angle, cx, cy);
        setParticleColor(color);
        canvas.drawOval(cx - radius * 0.48f, cy - radius, cx + radius * 0.48f, cy + radius, paint);
        canvas.restore();
    }

    /**
     * Draws a stroked ring, then a smaller filled highlight up and to the left at lower alpha (150
     * instead of 255, times opacity).
     */
    private void drawBubble(Canvas canvas, float cx, float cy, float radius, int color) {
        setParticleColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, radius * 0.18f));
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(Math.round(150 * opacity));
        canvas.drawCircle(cx - radius * 0.28f, cy - radius * 0.30f, Math.max(0.8f, radius * 0.16f), paint);
    }

    private void drawFirefly(Canvas canvas, float cx, float cy, float radius, float elapsed, int index) {
        // The pulse factor ranges from 0.35 to 1.0. A faint halo 2.3 times the radius is drawn
        // under a brighter core 0.65 times the radius.
        float alpha = 0.35f + 0.65f * (0.5f + 0.5f * (float) Math.sin(elapsed * 2.4f + phase[index]));
        setParticleColor(colors[index]);
        paint.setAlpha(Math.round(100 * opacity * alpha));
        canvas.drawCircle(cx, cy, radius * 2.3f, paint);
        paint.setAlpha(Math.round(255 * opacity * alpha));
        canvas.drawCircle(cx, cy, radius * 0.65f, paint);
    }

    private void drawSparkle(Canvas canvas, float cx, float cy, float radius, float elapsed, int index) {
        // Sparkles pulse more deeply than fireflies, from 0.15 to 1.0, and more quickly (2.8
        // against 2.4 radians per second).
        float alpha = 0.15f + 0.85f * (0.5f + 0.5f * (float) Math.sin(elapsed * 2.8f + phase[index]));
        setParticleColor(Color.WHITE);
        paint.setAlpha(Math.round(220 * opacity * alpha));
        paint.setStrokeWidth(Math.max(1f, radius * 0.2f));
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawLine(cx - radius, cy, cx + radius, cy, paint);
        canvas.drawLine(cx, cy - radius, cx, cy + radius, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, radius * 0.22f, paint);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    public static void attachIfEnabled(Context context, FrameLayout container) {
        // Settings are read from a file named after the package, under the visual_effects_config
        // key.
        String prefName = context.getPackageName() + "_app_settings";
        SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        String configJson = prefs.getString("visual_effects_config", "");
        try {
            // If the stored text is not valid JSON, the constructor throws, and the catch below
            // removes any overlay.
            JSONObject config = new JSONObject(configJson);
            boolean enabled = config.optBoolean("enabled", false);
            String effect = config.optString("effect", "none");
            // The effect defaults to none, which is not in this list, so a config without an
            // effect always detaches.
            boolean supported = "snow".equals(effect)
                    || "rain".equals(effect)
                    || "leaves".equals(effect)
                    || "confetti".equals(effect)
                    || "petals".equals(effect)
                    || "bubbles".equals(effect)
                    || "fireflies".equals(effect)
                    || "sparkles".equals(effect);
            if (!enabled || !supported) {
                detach(container);
                return;
            }

            // An existing overlay is kept as it is. A changed config only takes effect after
            // detach and a fresh attach.
            if (container.findViewWithTag(TAG) != null) {
                return;
            }

            SnowfallOverlay overlay = new SnowfallOverlay(context, config);
            overlay.setTag(TAG);
            // Added with the full size of the container and after its current children, so it
            // draws on top of them.
            container.addView(overlay, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            ));
        } catch (Exception ignored) {
            detach(container);
        }
    }

    public static void detach(FrameLayout container) {
        // The overlay is found by its tag alone, so only the first match is removed.
        View overlay = container.findViewWithTag(TAG);
        if (overlay != null) {
            container.removeView(overlay);
        }
    }

    /**
     * Maps any value into [0, range); for example value -30, range 100 gives -30 % 100 = -30,
     * which becomes 70.
     */
    private static float wrap(float value, float range) {
        float wrapped = value % range;
        return wrapped < 0 ? wrapped + range : wrapped;
    }
}
