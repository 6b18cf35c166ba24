/*
 * Lets the user draw a track with one finger, then turns the stroke into a fixed 56-byte direction
 * record that is saved with a picture of the drawing. Touch events step through a three-value
 * state (ready, drawing, awaiting save) and append samples to dPoints. A persistent bitmap
 * collects the line and is copied to the SurfaceView after each change. Choosing save opens a name
 * dialog whose confirm runs caculatePoint, which resamples the stroke into 23 equal steps, treats
 * each heading change as straight or as a turn matched to the nearest RadiusComputer, and writes a
 * steering and length byte pair per step. bitmapCanvas is only created in surfaceCreated, and
 * every drawing path uses it.
 */
package com.dalretro.dalrelia.road;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalretro.R;
import com.dalretro.dalrelia.common.AppCompatActivityBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DrawRoadActivity extends AppCompatActivityBase {
    private SurfaceView sf = null;
    /**
     * paint draws stroke segments and copies the bitmap to the surface; paint1 is used for the
     * copy made after a save.
     */
    private Paint paint = null;
    private Paint paint1 = null;
    private Paint paint2 = null;
    private static final String TAG = "DrawRoad";
    /**
     * Off-screen copy of everything drawn; each surface frame is rebuilt whole from it, so earlier
     * segments stay visible.
     */
    private Bitmap bitmap;
    private Canvas bitmapCanvas;
    private int bgColor;

    //////记录画的点//////
    class DrawPoint {
        float x, y;
    }

    /**
     * Raw touch samples of the current stroke; idx is the last filled slot. The array doubles when
     * a long stroke fills it.
     */
    private DrawPoint[] dPoints = new DrawPoint[2048];
    /**
     * Path rebuilt by caculatePoint: slot 0 is one pixel off the start, slot 1 is the touch-down
     * point, and slots 2 to 24 hold one point per step.
     */
    private DrawPoint[] runPoints = new DrawPoint[54 + 1];
    private int idx = 0;
    /**
     * Counts position-changing moves since touch-down; the first such move is skipped, and samples
     * are stored only from the second onward.
     */
    private int pointIdx = 0;
    /**
     * Polyline length of the stored stroke in pixels; reset when a stroke is discarded or saved.
     */
    private float distance = 0;
    /**
     * Record handed to RoadService: constant header bytes 0 to 8, 23 steering and length pairs at
     * 9 to 54, and a closing byte at 55.
     */
    private byte[] direction = new byte[54 + 2];
    private int state = 0;//0表示准备画，1表示在画，2表示选择保存
    /**
     * Steering scale: right turns go down from DIR_CENTER toward DIR_RIGHT, and left turns go up
     * from it, capped at 120 by fillDirection.
     */
    private final static byte DIR_LEFT = (byte) 100;
    private final static byte DIR_CENTER = (byte) 62;
    private final static byte DIR_RIGHT = (byte) 0;
    /**
     * Display width in pixels, falling back to 720 when the display reports none; it scales turn
     * radii and length bytes.
     */
    private int screenWidth = 720;

    private Handler mHandler = new Handler();
    private TextView nobtn;
    private TextView yesbtn;
    private EditText editText = null;

    /**
     * One RadiusComputer per radiusMap row, in the same order.
     */
    private List<RadiusComputer> computers = new ArrayList<RadiusComputer>();
    /**
     * Each row goes to RadiusComputer.load as angle, y and x; the angle becomes the steering
     * offset for any turn matched to that row.
     */
    private int[][] radiusMap = {
            {9, 850, 60},
            {14, 850, 95},
            {21, 850, 140},
            {27, 850, 220},
            {33, 850, 300},
            {39, 850, 400},
            {44, 700, 320},
            {50, 620, 300},
            {55, 600, 300},
            {61, 550, 300}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draw_road);
        bgColor = getResources().getColor(R.color.roadColor);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        sf = (SurfaceView) findViewById(R.id.canvas_sf);
        sf.getHolder().addCallback(new SurfaceHolder.Callback() {
            public void surfaceDestroyed(SurfaceHolder holder) {
            }

            // The bitmap can only be sized once the surface exists; clearDraw then fills it with
            // the road color and shows it.
            public void surfaceCreated(SurfaceHolder holder) {
                bitmap = Bitmap.createBitmap(sf.getWidth(), sf.getHeight(), Bitmap.Config.ARGB_8888);
                bitmapCanvas = new Canvas(bitmap);
                clearDraw();
            }

            public void surfaceChanged(SurfaceHolder holder, int format,
                                       int width, int height) {
            }
        });

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Point outSize = new Point();
        outSize.x = 0;
        wm.getDefaultDisplay().getSize(outSize);
        screenWidth = outSize.x == 0 ? 720 : outSize.x;
        paint = new Paint();
        paint.setColor(getResources().getColor(R.color.colorPrimaryBg));
        paint.setStrokeWidth(4);
        paint1 = new Paint();
        paint1.setColor(getResources().getColor(R.color.colorLine2));
        paint1.setStrokeWidth(4);
        paint2 = new Paint();
        paint2.setColor(getResources().getColor(R.color.colorLine3));
        paint1.setStrokeWidth(4);
        nobtn = (TextView) findViewById(R.id.btn_no);
        yesbtn = (TextView) findViewById(R.id.btn_yes);
        yesbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popSave();
            }
        });
        nobtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Discarding returns to the ready state and wipes the canvas, so the next
                // touch-down starts a fresh stroke.
                state = 0;
                distance = 0;
                clearDraw();
                yesbtn.setVisibility(View.GONE);
                nobtn.setVisibility(View.GONE);
            }
        });
        Toast.makeText(this, R.string.road_toast_draw_track, Toast.LENGTH_SHORT).show();
        // Must run after screenWidth is set, because each radius scales with it. Example: row {9,
        // 850, 60} gives (850·850/120 + 30)/1000 ≈ 6.05, and 6.05·720/5 ≈ 871 pixels.
        for (int i = 0; i < radiusMap.length; i++) {
            RadiusComputer computer = new RadiusComputer();
            computer.load(radiusMap[i][0], radiusMap[i][1], radiusMap[i][2], screenWidth, 5);
            computers.add(computer);
        }
    }

    /**
     * Picks the profile whose arc length for this turn angle is nearest the chord between samples.
     * Ties keep the earlier row, and row 0 is returned when every gap is 100000 or more. Example:
     * 9° on the 871-pixel radius gives 9·π·871/180 ≈ 137 pixels.
     */
    private RadiusComputer findBestComputer(float angle, float distance) {
        int size = computers.size();
        int bidx = 0;
        float minLen = 100000;
        float len;
        for (int i = 0; i < size; i++) {
            RadiusComputer computer = computers.get(i);
            len = computer.caculateRadius(angle);
            len -= distance;
            if (len < 0) {
                len = -len;
            }
            if (minLen > len) {
                minLen = len;
                bidx = i;
            }
        }
        return computers.get(bidx);
    }

    /**
     * Cancel keeps state 2, so the yes and no buttons stay visible; the typed name is read later
     * from the editText field by caculatePoint.
     */
    private void popSave() {
        editText = new EditText(this);
        new AlertDialog.Builder(this).setTitle(R.string.road_enter_track_name)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setView(editText)
                .setPositiveButton(R.string.road_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // A stroke too short to save leaves the screen open to draw again.
                        if (!caculatePoint()) {
                            return;
                        }
                        finish();
                        Toast.makeText(DrawRoadActivity.this, R.string.road_saving, Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(R.string.road_cancel, null)
                .show();
    }

    /**
     * Every event is consumed, and each action acts only in its matching state, so touches while
     * awaiting save are ignored.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                if (state == 1) {
                    state = 2;
                    yesbtn.setVisibility(View.VISIBLE);
                    nobtn.setVisibility(View.VISIBLE);
                    pointIdx = 0;
                }

                break;
            case MotionEvent.ACTION_DOWN:
                if (state == 0) {
                    Log.d(TAG, "start:" + event.getX() + " " + event.getY());
                    // Restarting at slot 0 discards the samples of any earlier stroke, and the
                    // bitmap is wiped so that only the new stroke shows.
                    idx = 0;
                    pointIdx = 0;
                    dPoints[idx] = new DrawPoint();
                    dPoints[idx].x = event.getX();
                    dPoints[idx].y = event.getY();
                    state = 1;
                    bitmapCanvas.drawColor(bgColor);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Samples equal to the last stored point are dropped, so no zero-length segment
                // enters the distance or the resampling.
                if (state == 1 && (event.getX() != dPoints[idx].x || event.getY() != dPoints[idx].y)) {
                    pointIdx++;
                    if (pointIdx >= 2) {
                        Log.d(TAG, "move:" + event.getX() + " " + event.getY());
                        idx++;
                        if (idx == dPoints.length) {
                            dPoints = Arrays.copyOf(dPoints, idx * 2);
                        }
                        dPoints[idx] = new DrawPoint();
                        dPoints[idx].x = event.getX();
                        dPoints[idx].y = event.getY();
                        float xgap = dPoints[idx].x - dPoints[idx - 1].x;
                        float ygap = dPoints[idx].y - dPoints[idx - 1].y;
                        // Each stored segment adds its Euclidean length, so distance is the
                        // polyline length that caculatePoint later splits into steps.
                        distance += Math.sqrt(xgap * xgap + ygap * ygap);
                        drawLine();
                    }
                }
                break;
        }

        return true;
    }

    /**
     * Adds only the newest segment to the bitmap, then copies the whole bitmap to the surface. A
     * failed lock is caught and logged, and only a canvas that was obtained gets unlocked.
     */
    private void drawLine() {
        bitmapCanvas.drawLine(dPoints[idx - 1].x, dPoints[idx - 1].y, dPoints[idx].x, dPoints[idx].y, paint);
        SurfaceHolder sfh = sf.getHolder();
        Canvas canvas = null;
        try {
            canvas = sfh.lockCanvas();
            canvas.drawBitmap(bitmap, 0, 0, paint);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (canvas != null) {
                sf.getHolder().unlockCanvasAndPost(canvas);
            }
        }

    }

    /**
     * Same copy to the surface as drawLine, done after filling the bitmap with the road color.
     */
    private void clearDraw() {
        bitmapCanvas.drawColor(bgColor);
        SurfaceHolder sfh = sf.getHolder();
        Canvas canvas = null;
        try {
            canvas = sfh.lockCanvas();
            canvas.drawBitmap(bitmap, 0, 0, paint);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (canvas != null) {
                sf.getHolder().unlockCanvasAndPost(canvas);
            }
        }
    }

    //line角度计算根据屏幕坐标系进行转换

    private DrawPoint getNextDistancePoint(DrawPoint startPoint, DrawPoint endPoint, float distance) {
        // Moves distance pixels from startPoint along the heading toward endPoint, with the
        // heading truncated to whole degrees. Each quadrant uses sine for x and cosine for y, with
        // screen y growing downward. For example, heading 90 and distance 10 give x + 10 with y
        // unchanged.
        DrawPoint p = new DrawPoint();
        float angle = caculateAngle(startPoint, endPoint);
        //将坐标系转为正常坐标系
        if (angle <= 90) {
            double an = Math.toRadians(angle);
            p.x = startPoint.x + (float) Math.sin(an) * distance;
            p.y = startPoint.y - (float) Math.cos(an) * distance;
        } else if (angle <= 180) {
            double an = Math.toRadians(180 - angle);
            p.x = startPoint.x + (float) Math.sin(an) * distance;
            p.y = startPoint.y + (float) Math.cos(an) * distance;

        } else if (angle <= 270) {
            double an = Math.toRadians(angle - 180);
            p.x = startPoint.x - (float) Math.sin(an) * distance;
            p.y = startPoint.y + (float) Math.cos(an) * distance;
        } else {
            double an = Math.toRadians(360 - angle);
            p.x = startPoint.x - (float) Math.sin(an) * distance;
            p.y = startPoint.y - (float) Math.cos(an) * distance;
        }
        return p;

    }

    /**
     * Writes the steering byte at idx and the length byte at idx + 1. The length is
     * 5·distance/screenWidth·10, truncated: 100 pixels on a 720-pixel screen give about 6.9,
     * stored as 6.
     */
    private void fillDirection(int idx, boolean isLeft, int direction, float distance) {
        int val;
        if (isLeft) {
            val = direction + DIR_CENTER;
            if (val > 120) {
                val = 120;
            }
        } else {
            val = DIR_CENTER - direction;
            if (val < 0) {
                val = 0;
            }
        }
        this.direction[idx] = (byte) val;
        val = (int) ((5f * distance / screenWidth) * 10);
        this.direction[idx + 1] = (byte) val;
    }

    /**
     * Resamples the stroke into 23 equal arc-length steps and turns each step into a byte pair.
     * Returns false, with nothing saved, when fewer than four points are stored.
     */
    @SuppressLint("ResourceAsColor")
    private boolean caculatePoint() {
        direction[0] = (byte) 0xAA;
        direction[1] = (byte) 5;

        direction[2] = 0;
        direction[3] = 0x33;
        direction[4] = 40;
        direction[5] = DIR_CENTER;
        direction[6] = 6;
        direction[7] = DIR_CENTER;
        direction[8] = 4;

        direction[55] = 0x55;
        // The 23 steps cover distance − 5 pixels, which keeps the walk short of the stroke's end
        // so that dPoints[pdir + 1] stays among the stored samples. For example, 465 pixels gives
        // 20 per step.
        float len = (distance - 5) / 23;
        float gap = len;
        // Length not yet walked on the raw segment that starts at dPoints[pdir]; −1 means the next
        // segment must be loaded.
        float gaph = -1;
        float runLen = 5f * distance / screenWidth;
        int pdir = 0, rpdir = 2;
        DrawPoint prePoint = null, startPoint = null;

        int startDirIdx = 9;
        // too few points drawn: nothing is saved
        if (idx < 3) {
            return false;
        }

        DrawPoint brakePoint = dPoints[0];
        runPoints[1] = dPoints[0];
        float preAngle = 0;
        for (int i = startDirIdx; i < 54 + 1; i += 2) {
            float cgap = gap;
            // Consumes whole raw segments until the rest of the step fits inside one. cgap is then
            // the offset from startPoint, which is either that segment's start or the previous
            // sample.
            while (true) {
                if (gaph < 0) {
                    gaph = pointDistance(dPoints[pdir], dPoints[pdir + 1]);
                    startPoint = dPoints[pdir];
                }
                if (cgap > gaph) {
                    cgap -= gaph;
                    gaph = -1;
                    pdir++;
                } else {
                    gaph -= cgap;
                    break;
                }
            }
            // The new sample lies on the current raw segment, so it becomes the base for the next
            // step's offset.
            prePoint = getNextDistancePoint(startPoint, dPoints[pdir + 1], cgap);
            startPoint = prePoint;
            float angle1 = caculateAngle(brakePoint, prePoint);
            float nextDistance = pointDistance(brakePoint, prePoint);
            // Before the first step there is no previous heading. It is set to straight down (180)
            // when the first sample lies below the touch-down point and straight up (0) otherwise.
            if (i == startDirIdx) {
                runPoints[0] = new DrawPoint();
                if (startPoint.y > runPoints[1].y) {
                    preAngle = 180;
                    runPoints[0].x = runPoints[1].x;
                    runPoints[0].y = runPoints[1].y - 1;
                } else {
                    preAngle = 0;
                    runPoints[0].x = runPoints[1].x;
                    runPoints[0].y = runPoints[1].y + 1;
                }
                Log.i(TAG, "angle1:" + angle1 + " angle0:" + preAngle);
            }
            // Folds the heading change into 0 to 180; for example, 350 to 10 gives 340, then 20.
            float gapAngle = angle1 - preAngle;
            if (gapAngle < 0.0) {
                gapAngle = -gapAngle;
            }
            if (gapAngle > 180) {
                gapAngle = 360 - gapAngle;
            }
            // A change under 5 degrees counts as straight: steering is centered and the chord is
            // used as the length.
            if (gapAngle < 5) {
                runPoints[rpdir] = new DrawPoint();
                caculateNextPoint(runPoints[rpdir - 1], preAngle, runPoints[rpdir], nextDistance);
                fillDirection(i, true, 0, nextDistance);
            } else {
                // For a turn, the chosen radius gives the arc length carRotateLen, which is
                // written as the step length, and the chord lineLen, which is used for the rebuilt
                // path.
                RadiusComputer computer = findBestComputer(gapAngle, nextDistance);
                float radius = computer.radius;
                float carAngle = computer.angle;
                float carRotateLen = (float) (gapAngle * Math.PI * radius / 180);
                float lineLen = (float) (2.0 * radius * Math.sin(Math.toRadians(gapAngle / 2)));
                float nextAngle;
                // With headings clockwise from up, a heading that drops without wrapping is a left
                // turn; crossing 0/360 flips the side. nextAngle is the mean of the two headings.
                // Example: 30 to 10 is a left turn with nextAngle 20, while 350 to 10 is a right
                // turn with gapAngle 20 and nextAngle 360, folded to 0.
                if (preAngle > angle1) {
                    gapAngle = preAngle - angle1;
                    if (gapAngle < 180) {
                        nextAngle = angle1 + gapAngle / 2;
                        fillDirection(i, true, (int) carAngle, carRotateLen);
                    } else {
                        gapAngle = angle1 + 360 - preAngle;
                        nextAngle = gapAngle / 2 + preAngle;
                        if (nextAngle >= 360) {
                            nextAngle -= 360;
                        }
                        fillDirection(i, false, (int) carAngle, carRotateLen);
                    }
                } else {
                    gapAngle = angle1 - preAngle;
                    if (gapAngle < 180) {
                        nextAngle = preAngle + gapAngle / 2;
                        fillDirection(i, false, (int) carAngle, carRotateLen);
                    } else {
                        gapAngle = preAngle + 360 - angle1;
                        nextAngle = gapAngle / 2 + angle1;
                        if (nextAngle >= 360) {
                            nextAngle -= 360;
                        }
                        fillDirection(i, true, (int) carAngle, carRotateLen);
                    }
                }
                runPoints[rpdir] = new DrawPoint();
                caculateNextPoint(runPoints[rpdir - 1], nextAngle, runPoints[rpdir], lineLen);

            }
            // The sample just placed becomes the reference for the next step's heading and chord.
            rpdir++;
            preAngle = angle1;
            brakePoint = prePoint;
        }
        // Saving ends the stroke, so the screen goes back to ready with both buttons hidden.
        state = 0;
        distance = 0;
        yesbtn.setVisibility(View.GONE);
        nobtn.setVisibility(View.GONE);
        StringBuilder sb = new StringBuilder();
        paint.setTextSize(26);
        SurfaceHolder sfh = sf.getHolder();
        Canvas canvas = null;
        try {
            canvas = sfh.lockCanvas();
            canvas.drawBitmap(bitmap, 0, 0, paint1);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (canvas != null) {
                sfh.unlockCanvasAndPost(canvas);
            }
        }

        //保存成文件
        RoadService.getInstance().saveDrawRoad(editText.getText().toString(), direction, bitmap);
        // The saved drawing stays on screen for 4 seconds before it is cleared, unless the screen
        // has closed by then.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                clearDraw();
                Toast.makeText(DrawRoadActivity.this, R.string.road_you_can_continue_to_draw_a_new_track, Toast.LENGTH_SHORT).show();
            }
        }, 4000);
        return true;
    }

    //勾股定理求线段长度

    /**
     * 计算两点之间的距离
     *
     * @param p1 第一个点的坐标
     * @param p2 第二个点的坐标
     * @return 两点之间的距离
     */
    public float pointDistance(DrawPoint p1, DrawPoint p2) {
        float gx = p1.x - p2.x;
        float gy = p1.y - p2.y;
        float len = (float) Math.sqrt(gx * gx + gy * gy);
        return len;
    }

    /**
     * Same quadrant mapping as getNextDistancePoint, but taking an explicit heading and writing
     * into the given ePoint.
     */
    public void caculateNextPoint(DrawPoint sPoint, float angle, DrawPoint ePoint, float len) {
        if (angle <= 90) {
            double an = Math.toRadians(angle);
            ePoint.x = sPoint.x + (float) Math.sin(an) * len;
            ePoint.y = sPoint.y - (float) Math.cos(an) * len;
        } else if (angle <= 180) {
            double an = Math.toRadians(180 - angle);
            ePoint.x = sPoint.x + (float) Math.sin(an) * len;
            ePoint.y = sPoint.y + (float) Math.cos(an) * len;

        } else if (angle <= 270) {
            double an = Math.toRadians(angle - 180);
            ePoint.x = sPoint.x - (float) Math.sin(an) * len;
            ePoint.y = sPoint.y + (float) Math.cos(an) * len;
        } else {
            double an = Math.toRadians(360 - angle);
            ePoint.x = sPoint.x - (float) Math.sin(an) * len;
            ePoint.y = sPoint.y - (float) Math.cos(an) * len;
        }
    }

    /**
     * Angle at cen between the rays to first and second, from the dot product divided by the
     * product of their lengths; returns −1 when either ray has zero length.
     */
    public float caculateAngle(DrawPoint cen, DrawPoint first, DrawPoint second) {
        float x1 = first.x - cen.x;
        float y1 = first.y - cen.y;
        float x2 = second.x - cen.x;
        float y2 = second.y - cen.y;

        float ml = (float) Math.sqrt(x1 * x1 + y1 * y1) * (float) Math.sqrt(x2 * x2 + y2 * y2);
        float theta;
        if (ml == 0)
            theta = -1;
        else {
            theta = (float) Math.toDegrees(Math.acos((x1 * x2 + y1 * y2) / ml));
        }
        return theta;
    }

    /**
     * 求两点连线与y轴夹角
     */
    public int caculateAngle(DrawPoint a, DrawPoint b) {
        // Heading from a to b in whole degrees, clockwise from screen-up: 0 is up, 90 right, 180
        // down, 270 left. Identical points give 0, because the NaN from 0/0 casts to int 0.
        if (b.y <= a.y && b.x >= a.x) {
            return (int) Math.toDegrees(Math.atan((b.x - a.x) / (a.y - b.y)));
        }
        if (b.y >= a.y && b.x >= a.x) {
            return 90 + (int) Math.toDegrees(Math.atan((b.y - a.y) / (b.x - a.x)));
        }
        if (b.y >= a.y && b.x <= a.x) {
            return 180 + (int) Math.toDegrees(Math.atan((a.x - b.x) / (b.y - a.y)));
        }
        return 270 + (int) Math.toDegrees(Math.atan((a.y - b.y) / (a.x - b.x)));

    }
}
