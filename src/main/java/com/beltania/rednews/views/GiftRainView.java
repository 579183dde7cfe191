package com.beltania.rednews.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Coins fall from the top at random places and speeds while it rains; after stopRainDely() no
 * new coins come and the falling ones finish their way down.
 */
public class GiftRainView extends View {
    private final List<float[]> coins = new ArrayList<float[]>(); // x, y, speed (px/ms), image
    private final Random random = new Random();
    private final List<Bitmap> images = new ArrayList<Bitmap>();
    private boolean raining;
    private long lastFrame, lastSpawn;
    private ValueAnimator animator; // ticks every frame on the UI thread

    public GiftRainView(Context context) {
        super(context);
    }

    public void setImages(int... resIds) {
        images.clear();
        for (int id : resIds) {
            Bitmap b = BitmapFactory.decodeResource(getResources(), id);
            if (b != null) images.add(b);
        }
    }

    public void startRain() {
        raining = true;
        lastFrame = SystemClock.uptimeMillis();
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(1000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                step();
            }
        });
        animator.start();
    }

    public void stopRainDely() {
        raining = false;
    }

    // One frame: spawn (every 100 ms while raining), move, drop the coins below the bottom.
    private void step() {
        long now = SystemClock.uptimeMillis();
        long dt = now - lastFrame;
        lastFrame = now;
        if (raining && getWidth() > 0 && !images.isEmpty() && now - lastSpawn >= 100) {
            lastSpawn = now;
            int img = random.nextInt(images.size());
            Bitmap b = images.get(img);
            float x = random.nextFloat() * Math.max(1, getWidth() - b.getWidth());
            float speed = getHeight() * (0.3f + random.nextFloat() * 0.5f) / 1000f;
            coins.add(new float[] {x, -b.getHeight(), speed, img});
        }
        for (Iterator<float[]> it = coins.iterator(); it.hasNext(); ) {
            float[] c = it.next();
            c[1] += c[2] * dt;
            if (c[1] > getHeight()) it.remove();
        }
        if (!raining && coins.isEmpty()) animator.cancel();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (float[] c : coins) {
            canvas.drawBitmap(images.get((int) c[3]), c[0], c[1], null);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animator != null) animator.cancel();
    }
}
