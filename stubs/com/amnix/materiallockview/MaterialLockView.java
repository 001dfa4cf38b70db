// A small working replacement of the pattern lock view library (no registry serves it), written from the app's calls; not its code.
package com.amnix.materiallockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A 3x3 grid of dots drawn on the canvas. Touching and dragging across the dots builds a
 * pattern; the listener hears the start, each added cell, the end (onPatternDetected) and a
 * touch that ends without any cell (onPatternCleared). The pattern string handed to the
 * listener has one character per cell, the cell's id 1-9 (row * 3 + column + 1), in order.
 */
public class MaterialLockView extends View {

    /** One dot of the grid. */
    public static class Cell {
        private final int row;
        private final int column;

        public Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }

        /** 1-9, row by row. */
        public int getId() {
            return row * 3 + column + 1;
        }
    }

    /** How the current pattern is coloured. */
    public enum DisplayMode {
        Correct, Animate, Wrong
    }

    /** Pattern events; every method does nothing unless overridden. */
    public static abstract class OnPatternListener {
        public void onPatternStart() {
        }

        public void onPatternCleared() {
        }

        public void onPatternCellAdded(List<Cell> pattern, String patternString) {
        }

        public void onPatternDetected(List<Cell> pattern, String patternString) {
        }
    }

    private static final int COLOR_DOT = 0xFF9E9E9E;
    private static final int COLOR_CORRECT = 0xFF2196F3;
    private static final int COLOR_WRONG = 0xFFF44336;

    private final List<Cell> pattern = new ArrayList<>();
    private final boolean[][] selected = new boolean[3][3];
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternListener listener;
    private DisplayMode displayMode = DisplayMode.Correct;
    private boolean inStealthMode;
    private boolean tactileFeedbackEnabled = true;
    private boolean inProgress;
    private float lastX;
    private float lastY;

    public MaterialLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotPaint.setStyle(Paint.Style.FILL);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
        setClickable(true);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
        invalidate();
    }

    /** In stealth mode the path and the chosen dots are not drawn. */
    public void setInStealthMode(boolean inStealthMode) {
        this.inStealthMode = inStealthMode;
        invalidate();
    }

    public void setTactileFeedbackEnabled(boolean tactileFeedbackEnabled) {
        this.tactileFeedbackEnabled = tactileFeedbackEnabled;
    }

    /** Empties the pattern and goes back to the Correct mode. */
    public void clearPattern() {
        pattern.clear();
        for (boolean[] row : selected) {
            Arrays.fill(row, false);
        }
        inProgress = false;
        displayMode = DisplayMode.Correct;
        invalidate();
    }

    private String patternString() {
        StringBuilder sb = new StringBuilder();
        for (Cell cell : pattern) {
            sb.append(cell.getId());
        }
        return sb.toString();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // square when one side is free
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        if (wMode == MeasureSpec.UNSPECIFIED && hMode == MeasureSpec.UNSPECIFIED) {
            w = h = (int) (240 * getResources().getDisplayMetrics().density);
        } else if (wMode == MeasureSpec.UNSPECIFIED) {
            w = h;
        } else if (hMode == MeasureSpec.UNSPECIFIED) {
            h = w;
        } else if (hMode == MeasureSpec.AT_MOST && wMode == MeasureSpec.EXACTLY) {
            h = Math.min(w, h);
        } else if (wMode == MeasureSpec.AT_MOST && hMode == MeasureSpec.EXACTLY) {
            w = Math.min(w, h);
        } else if (wMode == MeasureSpec.AT_MOST && hMode == MeasureSpec.AT_MOST) {
            w = h = Math.min(w, h);
        }
        setMeasuredDimension(w, h);
    }

    private float cellWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 3f;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
    }

    private float centerX(int column) {
        return getPaddingLeft() + cellWidth() * (column + 0.5f);
    }

    private float centerY(int row) {
        return getPaddingTop() + cellHeight() * (row + 0.5f);
    }

    /** The cell whose dot is near (x, y), or null. */
    private Cell cellAt(float x, float y) {
        float radius = Math.min(cellWidth(), cellHeight()) * 0.4f;
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                float dx = x - centerX(column);
                float dy = y - centerY(row);
                if (dx * dx + dy * dy <= radius * radius) {
                    return new Cell(row, column);
                }
            }
        }
        return null;
    }

    private void addCellAt(float x, float y) {
        Cell cell = cellAt(x, y);
        if (cell == null || selected[cell.getRow()][cell.getColumn()]) {
            return;
        }
        selected[cell.getRow()][cell.getColumn()] = true;
        pattern.add(cell);
        if (tactileFeedbackEnabled) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
        if (listener != null) {
            listener.onPatternCellAdded(new ArrayList<>(pattern), patternString());
        }
    }

    /** Adds every cell the finger passed over between the last point and (x, y). */
    private void addCellsAlong(float x, float y) {
        float step = Math.max(1f, Math.min(cellWidth(), cellHeight()) / 4f);
        float dx = x - lastX;
        float dy = y - lastY;
        int steps = (int) Math.ceil(Math.sqrt(dx * dx + dy * dy) / step);
        for (int i = 1; i <= steps; i++) {
            addCellAt(lastX + dx * i / steps, lastY + dy * i / steps);
        }
        lastX = x;
        lastY = y;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                clearPattern();
                inProgress = true;
                lastX = x;
                lastY = y;
                if (listener != null) {
                    listener.onPatternStart();
                }
                addCellAt(x, y);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (inProgress) {
                    addCellsAlong(x, y);
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (inProgress) {
                    addCellsAlong(x, y);
                    inProgress = false;
                    if (listener != null) {
                        if (pattern.isEmpty()) {
                            listener.onPatternCleared();
                        } else {
                            listener.onPatternDetected(new ArrayList<>(pattern), patternString());
                        }
                    }
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (inProgress) {
                    clearPattern();
                    if (listener != null) {
                        listener.onPatternCleared();
                    }
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(cellWidth(), cellHeight());
        // Animate is drawn with the same colour as Correct, and nothing replays the pattern. The
        // library's Animate mode plays the pattern back dot by dot.
        int colour = displayMode == DisplayMode.Wrong ? COLOR_WRONG : COLOR_CORRECT;
        boolean showPath = !inStealthMode;
        if (showPath && !pattern.isEmpty()) {
            pathPaint.setColor(colour);
            pathPaint.setAlpha(160);
            pathPaint.setStrokeWidth(size * 0.08f);
            for (int i = 1; i < pattern.size(); i++) {
                Cell a = pattern.get(i - 1);
                Cell b = pattern.get(i);
                canvas.drawLine(centerX(a.getColumn()), centerY(a.getRow()),
                        centerX(b.getColumn()), centerY(b.getRow()), pathPaint);
            }
            if (inProgress) {
                Cell last = pattern.get(pattern.size() - 1);
                canvas.drawLine(centerX(last.getColumn()), centerY(last.getRow()), lastX, lastY, pathPaint);
            }
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                boolean chosen = showPath && selected[row][column];
                dotPaint.setColor(chosen ? colour : COLOR_DOT);
                canvas.drawCircle(centerX(column), centerY(row), size * (chosen ? 0.12f : 0.07f), dotPaint);
                if (chosen) {
                    dotPaint.setColor(Color.argb(60, Color.red(colour), Color.green(colour), Color.blue(colour)));
                    canvas.drawCircle(centerX(column), centerY(row), size * 0.3f, dotPaint);
                }
            }
        }
    }
}
