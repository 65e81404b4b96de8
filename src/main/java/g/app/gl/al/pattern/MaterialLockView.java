/*
 * Draws a 3x3 grid of dots, follows one finger across it, and builds an ordered pattern of touched
 * cells. onTouchEvent hit-tests each point with cellAt, and addCell adds the cell, plus any cell
 * jumped over in a straight line, through appendCell. appendCell keeps pattern and used in step,
 * gives haptic feedback and notifies the listener. onDraw reads the same state, together with
 * inProgress and the last touch point, to draw the path and the enlarged dots. A new touch clears
 * any pattern still shown.
 */
package g.app.gl.al.pattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 3x3 pattern lock drawn on a canvas. A pattern is reported as text with one digit per cell, the
 * cell index row * 3 + column (0 top-left to 8 bottom-right), so a 4-cell pattern is 4 characters.
 */
public class MaterialLockView extends View {

    /**
     * The constructor is private, so the only instances are the nine in CELLS and cells can be
     * compared by identity.
     */
    public static final class Cell {
        public final int row;
        public final int column;

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }
    }

    /** Wrong draws the pattern in red until it is cleared. */
    public enum DisplayMode {
        Correct, Wrong
    }

    /** Every method does nothing by default; override the ones needed. */
    public static abstract class OnPatternListener {
        /** The first cell of a new pattern was touched. */
        public void onPatternStart(List<Cell> pattern, String s) {
        }

        public void onPatternCleared() {
        }

        public void onPatternCellAdded() {
        }

        /** The finger was lifted; s is the pattern as text. */
        public void onPatternDetected(List<Cell> pattern, String s) {
        }
    }

    private static final Cell[][] CELLS = new Cell[3][3];

    static {
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 3; c++)
                CELLS[r][c] = new Cell(r, c);
    }

    /**
     * Cells in the order they were touched; it never exceeds nine because used blocks repeats.
     */
    private final ArrayList<Cell> pattern = new ArrayList<>(9);
    /**
     * Mirrors the membership of pattern so that a repeat can be checked without searching the
     * list.
     */
    private final boolean[][] used = new boolean[3][3];
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused on every draw and rewound first, so no Path is allocated per frame.
     */
    private final Path path = new Path();
    private final float density;
    private OnPatternListener listener;
    private DisplayMode displayMode = DisplayMode.Correct;
    private int circleColor = Color.WHITE;
    private boolean inStealthMode;
    private boolean tactileFeedbackEnabled = true;
    /**
     * True from ACTION_DOWN until ACTION_UP; only then do moves add cells and the line follow the
     * finger.
     */
    private boolean inProgress;
    /**
     * The last finger position, where the trailing line segment ends.
     */
    private float touchX;
    private float touchY;

    public MaterialLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(4 * density);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setCircleColor(int color) {
        circleColor = color;
        invalidate();
    }

    public void setDisplayMode(DisplayMode mode) {
        displayMode = mode;
        invalidate();
    }

    /** In stealth mode the drawn path and the touched cells are not shown. */
    public void setInStealthMode(boolean stealth) {
        inStealthMode = stealth;
        invalidate();
    }

    public boolean isTactileFeedbackEnabled() {
        return tactileFeedbackEnabled;
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        tactileFeedbackEnabled = enabled;
    }

    public void setOnPatternListener(OnPatternListener patternListener) {
        listener = patternListener;
    }

    /** Removes the drawn pattern, returns to Correct mode and reports onPatternCleared. */
    public void clearPattern() {
        // Also runs on ACTION_CANCEL even when nothing is shown, so onPatternCleared may arrive
        // for an empty pattern.
        pattern.clear();
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 3; c++)
                used[r][c] = false;
        inProgress = false;
        displayMode = DisplayMode.Correct;
        invalidate();
        if (listener != null)
            listener.onPatternCleared();
    }

    private String patternString() {
        // For example, cells (0,0), (1,1), (2,2) give "048".
        StringBuilder sb = new StringBuilder(pattern.size());
        for (Cell cell : pattern)
            sb.append(cell.row * 3 + cell.column);
        return sb.toString();
    }

    private float cellSize() {
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        // The grid is square and based on the smaller inner side: inner size 300 by 450 gives
        // cells of 100.
        return Math.min(w, h) / 3f;
    }

    private float centerX(int column) {
        float size = cellSize();
        // Centers the square grid in the inner width: width 500, no padding, cell 100 gives left
        // 100, so column 1 is centered at 250.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size * 3) / 2;
        return left + size * column + size / 2;
    }

    private float centerY(int row) {
        float size = cellSize();
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size * 3) / 2;
        return top + size * row + size / 2;
    }

    /** The cell whose touch circle (70% of the cell) holds the point, or null. */
    private Cell cellAt(float x, float y) {
        // The circles do not overlap, so at most one cell matches; a point in the gap between
        // cells matches none.
        float radius = cellSize() * 0.35f;
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 3; c++) {
                float dx = x - centerX(c);
                float dy = y - centerY(r);
                if (dx * dx + dy * dy <= radius * radius)
                    return CELLS[r][c];
            }
        return null;
    }

    private void addCell(Cell cell) {
        if (!pattern.isEmpty()) {
            // A straight jump over an untouched cell (for example corner to corner) takes it too
            Cell last = pattern.get(pattern.size() - 1);
            int dr = cell.row - last.row;
            int dc = cell.column - last.column;
            // dr and dc lie in -2..2 and both being even means the move skips exactly one cell, so
            // (0,0) to (2,2) adds (1,1) and (0,0) to (0,2) adds (0,1). A move such as (0,0) to
            // (1,2) has no middle cell. Both can't be zero, because handleMove never passes a used
            // cell.
            if (dr % 2 == 0 && dc % 2 == 0) {
                Cell middle = CELLS[last.row + dr / 2][last.column + dc / 2];
                if (!used[middle.row][middle.column])
                    appendCell(middle);
            }
        }
        appendCell(cell);
    }

    private void appendCell(Cell cell) {
        used[cell.row][cell.column] = true;
        pattern.add(cell);
        // FLAG_IGNORE_VIEW_SETTING makes the feedback ignore the view's own haptic setting, so
        // tactileFeedbackEnabled alone decides it.
        if (tactileFeedbackEnabled)
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                    HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
        if (listener != null) {
            // The listener gets a copy of the list, so it can't change the view's pattern;
            // onPatternStart comes before the first onPatternCellAdded.
            if (pattern.size() == 1)
                listener.onPatternStart(new ArrayList<>(pattern), patternString());
            listener.onPatternCellAdded();
        }
    }

    private void handleMove(float x, float y) {
        Cell cell = cellAt(x, y);
        // Passing over an already used cell adds nothing.
        if (cell != null && !used[cell.row][cell.column])
            addCell(cell);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A pattern still on screen (detected or wrong) is cleared by the next touch
                if (!pattern.isEmpty() || displayMode != DisplayMode.Correct)
                    clearPattern();
                // Stops a scrolling or paging parent from taking the drag.
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(true);
                inProgress = true;
                // The touch-down point may already be on a cell.
                handleMove(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (!inProgress)
                    return true;
                // A fast drag batches several points into one event; testing each of them keeps
                // cells crossed between frames from being skipped.
                for (int i = 0; i < event.getHistorySize(); i++)
                    handleMove(event.getHistoricalX(i), event.getHistoricalY(i));
                handleMove(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                if (!inProgress)
                    return true;
                // The pattern stays drawn after the finger lifts; the next ACTION_DOWN clears it.
                inProgress = false;
                invalidate();
                // Lifting without having touched any cell reports nothing.
                if (!pattern.isEmpty() && listener != null)
                    listener.onPatternDetected(new ArrayList<>(pattern), patternString());
                return true;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                return true;
            default:
                return true;
        }
        // Only DOWN and MOVE get here; UP and CANCEL return earlier and leave the old touch point
        // unused.
        touchX = event.getX();
        touchY = event.getY();
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = cellSize();
        // Before layout the size is zero or negative, so nothing is drawn.
        if (size <= 0)
            return;
        // In Wrong mode the path and touched dots are red; untouched dots always use circleColor.
        int color = displayMode == DisplayMode.Wrong ? Color.RED : circleColor;
        boolean showPath = !inStealthMode && !pattern.isEmpty();
        if (showPath) {
            path.rewind();
            for (int i = 0; i < pattern.size(); i++) {
                Cell cell = pattern.get(i);
                if (i == 0)
                    path.moveTo(centerX(cell.column), centerY(cell.row));
                else
                    path.lineTo(centerX(cell.column), centerY(cell.row));
            }
            if (inProgress)
                path.lineTo(touchX, touchY);
            linePaint.setColor(color);
            // Set after setColor, which overwrites the alpha.
            linePaint.setAlpha(128);
            canvas.drawPath(path, linePaint);
        }
        // The dot radius is 6dp capped at an eighth of a cell, and touched dots are twice as
        // large: density 2 and cell 80 give radius 10, or 20 when touched.
        float dot = Math.min(6 * density, size / 8);
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 3; c++) {
                // In stealth mode showPath is false, so every dot is drawn plain.
                boolean selected = showPath && used[r][c];
                dotPaint.setColor(selected ? color : circleColor);
                canvas.drawCircle(centerX(c), centerY(r), selected ? dot * 2 : dot, dotPaint);
            }
    }
}
