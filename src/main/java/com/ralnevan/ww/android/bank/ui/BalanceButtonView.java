/*
 * Draws a balance button into an offscreen bitmap and shows it as the view's background; a click
 * records analytics and opens the bank dialog. initialize() sizes the view and bitmap, draws a
 * loading state and calls update(). update() fetches the balance and either picks a bundled coin
 * icon or downloads one on a background task, then calls redraw(). redraw() lays out bands inside
 * a 3:1 plate and paints the frame, icon, currency and amount on the UI thread. Failed fetches and
 * downloads retry update() after 5 seconds, and balance notifications also trigger it while the
 * view is attached.
 */
package com.ralnevan.ww.android.bank.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;

import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.bank.Balance;
import com.ralnevan.global.android.bank.BankAnalyticsFactory;
import com.ralnevan.global.android.bank.IBankAnalyticsManager;
import com.ralnevan.global.android.bank.ui.BalanceButton;
import com.ralnevan.global.android.notification.Notification;
import com.ralnevan.global.android.notification.NotificationCenter;
import com.ralnevan.global.android.notification.SocialServiceNotifications;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.global.android.util.DebugLog;

import java.io.IOException;
import java.net.URL;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("ViewConstructor")
public final class BalanceButtonView extends BalanceButton
        implements View.OnClickListener {
    private Activity activity;
    /**
     * Offscreen ARGB bitmap the size of bounds; redraw paints into it and getImage returns it, and
     * it is null until initialize runs.
     */
    Bitmap buffer;
    /**
     * Written from the balance callback or from the download thread, and read by redraw on the UI
     * thread.
     */
    Bitmap coinIcon = null;
    /**
     * Button rectangle set in initialize; redraw measures the plate and frame from it, so
     * initialize must run before any redraw.
     */
    Rect bounds;
    Rect coinIconBounds = null;
    /**
     * Kept so that onDetachedFromWindow unregisters exactly the observer registered on attach.
     */
    private Observer balanceObserver = null;

    /**
     * The activity is kept for runOnUiThread, string lookup and opening the bank dialog.
     */
    public BalanceButtonView(Activity activity) {
        super(activity);

        this.activity = activity;
    }

    @Override
    public final void initialize(int width, int height) {

        DebugLog.logVerbose("USBalanceButton", "init");

        // Enforces a minimum of 100x50 pixels, so initialize(80, 40) yields a 100x50 button.
        width = Math.max(width, 100);
        height = Math.max(height, 50);

        bounds = new Rect(0, 0, width, height);
        setFrame(bounds.left, bounds.top, bounds.right, bounds.bottom);
        // 229 out of 255 gives about 90% opacity.
        setAlpha(229);

        // The bitmap must exist before redraw, which draws into it.
        buffer = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);

        // The first draw has no balance or currency, so it shows the loading string and no
        // currency text until update delivers values.
        redraw(null, null);
        update();

        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setOnClickListener(this);
    }

    /**
     * While the view is in a window, every BalanceUpdate notification fetches the balance again.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        balanceObserver = SocialServiceNotifications.BalanceUpdate.addObserver(new NotificationCenter.INotificationCenterCallback() {
            public void onNotificationReceived(Notification notification) {
                // The instanceof test keeps any other notification type from triggering a refetch.
                if (notification instanceof SocialServiceNotifications.BalanceUpdate) {
                    update();
                }
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        SocialServiceNotifications.BalanceUpdate.removeObserver(balanceObserver);
    }

    /**
     * Each call starts its own fetch, and the result arrives through the callback below.
     */
    @Override
    public final void update() {
        Balance.getBalance(new Balance.BalanceCallback() {
            public final void onBalance(final int balance,
                    final String currency,
                    final String currencyIconUrl) {
                DebugLog.logDebug("USBalanceButton", "getBalance is successed! balance=" + balance + ", currency=" + currency + ", currencyIconURL=" + currencyIconUrl);

                // This currency uses the bundled white coin drawable and redraws at once; any
                // other currency downloads its icon from currencyIconUrl on a background task.
                if (currency.equals("MobaCoin")) {
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    coinIcon = BitmapFactory.decodeResource(
                            getContext().getResources(),
                            RalnevanResource.getDrawableId("ralnevan_coin_white"),
                            o);
                    coinIconBounds = new Rect(
                            0, 0, coinIcon.getWidth(), coinIcon.getHeight());
                    redraw(Integer.toString(balance), currency);
                } else {
                    new AsyncTask<Void, Void, Void>() {
                        protected Void doInBackground(Void... params) {
                            try {
                                URL u = new URL(currencyIconUrl);
                                Bitmap b = BitmapFactory.decodeStream(u.openStream());
                                // An undecodable image gives null. Then the balance is drawn
                                // without a new icon.
                                if (b != null) {
                                    coinIcon = b;
                                    coinIconBounds = new Rect(
                                            0, 0, coinIcon.getWidth(), coinIcon.getHeight());
                                }
                                // Calling redraw from the background task is allowed because
                                // redraw itself posts its work to the UI thread.
                                redraw(Integer.toString(balance), currency);
                            } catch (IOException e) {
                                // A download failure refetches the whole balance after 5 seconds,
                                // with a new Timer for each retry that ends its thread once run.
                                final Timer t = new Timer();
                                t.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        t.cancel();
                                        update();
                                    }
                                }, 5000);
                            }
                            return null;
                        }
                    }.execute();
                }
            }

            public final void onError(com.ralnevan.global.android.lang.Error error) {
                DebugLog.logError("USBalanceButton", "getBalance error:" + error.toString());
                // A failing fetch keeps retrying every 5 seconds for as long as it fails; each
                // Timer ends its thread once run.
                final Timer t = new Timer();
                t.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        t.cancel();
                        update();
                    }
                }, 5000);
            }
        });
    }

    @Override
    public final Bitmap getImage() {
        return buffer;
    }

    /**
     * Sets the width to x, keeping the left edge.
     */
    private static void setRightEdge(Rect r, int x) {
        r.right = r.left + x;
    }

    /**
     * Moves the right edge by x; a negative x narrows the rectangle.
     */
    private static void growRight(Rect r, int x) {
        r.right = r.right + x;
    }

    /**
     * Sets the height to y, keeping the top edge.
     */
    private static void setBottomEdge(Rect r, int y) {
        r.bottom = r.top + y;
    }

    /**
     * Moves the bottom edge by y; a negative y shortens the rectangle.
     */
    private static void growBottom(Rect r, int y) {
        r.bottom = r.bottom + y;
    }

    // Splits off a strip of width |x|; a negative x takes the strip from the right side.
    private static Rect[] splitHorizontally(Rect parent, int x) {
        Rect left = new Rect(parent);
        Rect right = new Rect(parent);

        // With parent (0,0,148,50) and x of -93, the first result is the right strip (55,0,148,50)
        // and the second is (0,0,55,50). With x of 42, the results are (0,0,42,50) and
        // (42,0,148,50).
        if (x < 0) {
            setRightEdge(left, -x);
            growRight(right, x);
            left.offset(right.width(), 0);
        } else {
            setRightEdge(left, x);
            right.offset(x, 0);
            growRight(right, -x);
        }

        return new Rect[] {
                left, right
        };
    }

    // Splits off a strip of height |y|; a negative y takes the strip from the bottom.
    private static Rect[] splitVertically(Rect parent, int y) {
        Rect top = new Rect(parent);
        Rect bottom = new Rect(parent);

        // With parent (0,0,90,50) and y of 18, the results are (0,0,90,18) and (0,18,90,50); a
        // negative y returns the bottom strip first, as in the horizontal case.
        if (y < 0) {
            setBottomEdge(top, -y);
            growBottom(bottom, y);
            top.offset(0, bottom.height());
        } else {
            setBottomEdge(top, y);
            bottom.offset(0, y);
            growBottom(bottom, -y);
        }

        return new Rect[] {
                top, bottom
        };
    }

    private static void createPaint(int color) {
        Paint p = new Paint();
        p.setColor(color);
        p.setAlpha(0x33);
    }

    /**
     * Safe to call from any thread because all drawing is posted to the UI thread. A null or empty
     * balance shows the loading string, and a null or empty currency skips the currency text.
     */
    private void redraw(final String balance, final String currency) {
        DebugLog.logDebug("USBalanceButton", "draw button");
        // Write down the policy for layouting the button.

        activity.runOnUiThread(new Runnable() {
            public void run() {
                Canvas canvas = new Canvas(buffer);

                // These values are lengths for a plate 148 pixels wide; they are scaled to the
                // real plate below.
                ButtonLayout layout = new ButtonLayout();
                layout.balancePart.margin = 85;
                layout.balancePart.padding = 40;
                layout.balancePart.inset.left = 5;
                layout.balancePart.inset.bottom = 2;
                layout.balancePart.inset.right = 3;
                layout.balancePart.inset.top = 3;

                layout.titlePart.margin = 42;
                layout.titlePart.padding = 42;
                layout.titlePart.inset.top = 3;
                layout.titlePart.inset.right = 5;
                layout.titlePart.inset.bottom = 1;

                layout.iconPart.padding = 15;
                layout.iconPart.inset.bottom = 3;
                layout.iconPart.size = 14;

                layout.framePart.size = 14;
                layout.cornerRadius = 6;
                layout.strokeWidth = 2;

                Rect inner = bounds;
                int min = inner.height(), max = inner.width();
                // Picks the largest centred 3:1 plate. A 300x60 button gets a 180x60 plate at left
                // 60, and a 100x50 button gets a 100x33 plate at top 8.
                if (min * 3 > max) {
                    min = max / 3;
                } else {
                    min = inner.height();
                    max = min * 3;
                }

                Rect plate = new Rect();
                plate.top = (bounds.height() - min) / 2;
                plate.left = (bounds.width() - max) / 2;
                plate.bottom = plate.top + min;
                plate.right = plate.left + max;
                // A 180-wide plate gives a scale of about 1.216, which multiplies every layout
                // length.
                float scale = plate.width() / 148.0f;
                layout.balancePart.scale(scale);
                layout.titlePart.scale(scale);
                layout.iconPart.scale(scale);
                layout.framePart.scale(scale);
                layout.cornerRadius *= scale;
                // The compound assignment casts back to int, so a stroke of 2 at scale 1.216
                // becomes 2.
                layout.strokeWidth *= scale;

                Rect[] divisions;

                // Traced at scale 1 on plate (0,0,148,49): 5+85+3 is 93, so balanceBand is
                // (93,0,148,49) and divisions[0] is (0,0,93,49).
                divisions = splitHorizontally(
                        plate,
                        (int) Math.floor(layout.balancePart.inset.left
                                + layout.balancePart.margin
                                + layout.balancePart.inset.right));
                Rect balanceBand = divisions[1];

                // Taking 90 pixels from (0,0,93,49) leaves alignBand at (0,0,90,49).
                divisions = splitHorizontally(
                        divisions[0],
                        (int) Math.floor(layout.balancePart.inset.left
                                + layout.balancePart.margin));
                Rect alignBand = divisions[0];

                // The top 43 pixels give (0,0,90,43); the next two splits trim 5 from the left and
                // 3 from the top, giving (5,3,90,43).
                divisions = splitVertically(
                        alignBand,
                        (int) Math.floor(layout.balancePart.inset.top
                                + layout.balancePart.padding));
                alignBand = divisions[0];

                divisions = splitHorizontally(
                        alignBand,
                        (int) Math.floor(layout.balancePart.inset.left));
                alignBand = divisions[1];

                divisions = splitVertically(
                        alignBand,
                        (int) Math.floor(layout.balancePart.inset.top));
                alignBand = divisions[1];

                // The first 42 pixels of the right band give titleBand (93,0,135,49); cutting it
                // to height 45 and dropping the top 3 leaves iconBand (93,3,135,45).
                divisions = splitHorizontally(
                        balanceBand,
                        (int) Math.floor(layout.titlePart.margin));
                Rect titleBand = divisions[0];

                divisions = splitVertically(
                        titleBand,
                        (int) Math.floor(layout.titlePart.inset.top
                                + layout.titlePart.margin));
                titleBand = divisions[0];

                divisions = splitVertically(
                        titleBand,
                        (int) Math.floor(layout.titlePart.inset.top));
                Rect iconBand = divisions[1];

                // Splitting (5,3,90,43) at 18 gives footerBand (5,21,90,43) for the amount, and
                // the upper part (5,3,90,21) is cut to currencyBand (5,3,90,18).
                divisions = splitVertically(
                        alignBand,
                        (int) Math.floor(layout.iconPart.padding
                                + layout.iconPart.inset.bottom));
                Rect footerBand = divisions[1];

                divisions = splitVertically(
                        divisions[0],
                        (int) Math.floor(layout.iconPart.padding));
                Rect currencyBand = divisions[0];

                createPaint(0xff000000);
                createPaint(0xffff0000);
                createPaint(0xff0000ff);
                createPaint(0xffff6600);
                createPaint(0xffffcc00);

                canvas.drawARGB(0, 0, 0, 0);
                // The frame covers the whole bounds, not only the plate, with a top-to-bottom
                // gradient, rounded corners and a stroke, both sized by the plate's scale.
                GradientDrawable frame = new GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[] {
                                0xff2359af, 0xff1d3760
                        });
                frame.setCornerRadius(layout.cornerRadius);
                frame.setStroke(layout.strokeWidth, 0xff000a15);
                frame.setBounds(bounds);
                frame.setAlpha(255);
                frame.draw(canvas);

                // The icon is scaled from its full size into iconBand, and is skipped until one
                // has loaded.
                if (coinIcon != null && coinIconBounds != null) {
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG
                            | Paint.FILTER_BITMAP_FLAG
                            | Paint.DITHER_FLAG);
                    canvas.drawBitmap(coinIcon, coinIconBounds, iconBand, paint);
                }

                if (currency != null && !currency.equals("")) {
                    Paint paint = new Paint(
                            Paint.ANTI_ALIAS_FLAG
                            | Paint.SUBPIXEL_TEXT_FLAG);
                    paint.setColor(0xffffffff);
                    paint.setTextSize((int) layout.iconPart.size);
                    Typeface t = Typeface.create("DroidSansJapanese", Typeface.NORMAL);
                    paint.setTypeface(t);
                    Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
                    // FontMetricsInt.bottom is the lowest extent below the baseline, so
                    // subtracting it rests the text's lowest point on the band's bottom.
                    canvas.drawText(
                            currency,
                            currencyBand.left,
                            currencyBand.bottom - fontMetrics.bottom,
                            paint);
                }

                String str = balance;
                if (str == null || str.equals("")) {
                    str = activity.getString(RalnevanResource.getStringId("ralnevan_loading_experience"));
                }
                Paint paint = new Paint(
                        Paint.ANTI_ALIAS_FLAG
                        | Paint.SUBPIXEL_TEXT_FLAG);
                paint.setColor(0xfff7da10);
                paint.setTextSize((int) layout.framePart.size);
                Typeface t = Typeface.create("DroidSans-Bold", Typeface.BOLD);
                paint.setTypeface(t);
                Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
                // FontMetricsInt.top is negative, so subtracting it puts the tallest glyph's top
                // on footerBand.top.
                canvas.drawText(
                        str,
                        footerBand.left,
                        footerBand.top - fontMetrics.top,
                        paint);

                // The updated bitmap is wrapped in a new drawable each time, so the background is
                // set again after every repaint.
                BalanceButtonView.this.setBackgroundDrawable(
                        new BitmapDrawable(getContext().getResources(),
                                buffer));
            }
        });
    }

    /**
     * Each click creates a new analytics manager, starts a visit and reports the click before
     * opening the bank dialog on the stored activity.
     */
    public void onClick(View v) {
        IBankAnalyticsManager manager = BankAnalyticsFactory.getInstance().createAnalyticsManager(true);
        manager.startVisit();
        manager.reportBankBalanceButtonClick();
        Service.openBankDialog(activity);
    }

    /**
     * Measurement holder for redraw. Margin, padding and inset are pixel lengths once scaled, and
     * size is used only as a text size.
     */
    final class ButtonLayout {
        public final class Part {
            public float size = 0;
            public float margin = 0;
            public float padding = 0;
            public RectF inset = new RectF();

            /**
             * Multiplies every length in the part by ratio; cornerRadius and strokeWidth are
             * scaled separately in redraw.
             */
            public final void scale(float ratio) {
                size *= ratio;
                margin *= ratio;
                padding *= ratio;
                inset.top *= ratio;
                inset.left *= ratio;
                inset.bottom *= ratio;
                inset.right *= ratio;
            }
        }

        public ButtonLayout.Part balancePart = new Part();
        public ButtonLayout.Part titlePart = new Part();
        public ButtonLayout.Part iconPart = new Part();
        public ButtonLayout.Part framePart = new Part();
        public float cornerRadius;
        public int strokeWidth;
    }
}
