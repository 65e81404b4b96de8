/*
 * Shows a dialog with number pickers for columns and, for "home" and "view", rows, beside a grid
 * that previews the chosen layout, and reports the result through GridListener. The constructor
 * does all the work: it builds and shows the dialog, sets picker ranges and layout by type in
 * setup(), and draws the first preview with updateGrid(). Each picker change stores the new count
 * and rebuilds the preview adapter. Any cancel, including the OK button, reads both pickers and
 * passes the starting and picked sizes plus the type to the listener.
 */
package g.app.gl.home

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import g.app.gl.al.numberpicker.HorizontalNumberPicker
import g.app.gl.al.numberpicker.NumberPicker

class GridPickerDialog(private val context: Context, private val type: String, startRows: Int, startColumns: Int, private val listener: GridListener) {

    /**
     * The starting sizes stay fixed so the listener can compare them with the picked ones.
     */
    private val initialRows: Int
    private var rows: Int
    private val initialColumns: Int
    private var columns: Int
    private val columnPicker : HorizontalNumberPicker
    private val rowPicker : NumberPicker
    private val gridView : GridView
    private val gridHost : LinearLayout
    /**
     * In dialog pixels, maxItemSize caps the "home"/"view" cell height at 80dp, and availableSize
     * is the 180dp budget that cell sizes are divided from.
     */
    private val maxItemSize : Int
    private val availableSize : Int
    /**
     * itemSize is the height of each preview cell and cellSize its width; a cellSize of -1 equals
     * MATCH_PARENT.
     */
    private var itemSize : Int = 0
    private var cellSize : Int = 0

    private var dialog : AlertDialog? = null

    private var layoutParams : LinearLayout.LayoutParams? = null
    /**
     * Set by updateGrid so that the adapter builds one new LayoutParams per rebuild and shares it
     * among all cells.
     */
    private var paramsDirty = false

    interface GridListener {
        fun onGridPicked(initialColumns: Int, initialRows: Int, columns: Int, rows: Int, type: String)
    }

    init {
        initialRows = startRows
        rows = startRows
        initialColumns = startColumns
        columns = startColumns
        // A "THEME" preference of 0 picks the light device theme and any other value the dark one;
        // the OK text colour below follows the same test.
        val builder = AlertDialog.Builder(context, if (AppSettings.prefs.getInt("THEME", 0) == 0) AlertDialog.THEME_DEVICE_DEFAULT_LIGHT else AlertDialog.THEME_DEVICE_DEFAULT_DARK)
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.screen_grid, null, false)
        columnPicker = view.findViewById<View>(R.id.nocolumns) as HorizontalNumberPicker
        rowPicker = view.findViewById<View>(R.id.norows) as NumberPicker
        gridView = view.findViewById<View>(R.id.grid_picker_gridView) as GridView
        gridHost = view.findViewById<View>(R.id.grid_picker_gridView_host) as LinearLayout
        builder.setView(view)
        val okButton = view.findViewById<View>(R.id.grid_picker_ok) as Button
        okButton.setTextColor(if (AppSettings.prefs.getInt("THEME", 0) == 0) Color.BLACK else Color.WHITE)
        // OK cancels instead of dismissing, so the cancel listener is the one path that reports a
        // result.
        view.findViewById<View>(R.id.grid_picker_ok).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dialog?.cancel()
            }
        })
        // itemSize has to be known before setup(), because applyLayout() sets the "dock" grid
        // height from it.
        maxItemSize = dpToPx(context, 80)
        availableSize = dpToPx(context, 180)
        if (type == "viewges") {
            itemSize = dpToPx(context, 177) / 4
        } else if (type == "dock") {
            // Dock cells keep the height of one eighth of availableSize for any column count, so
            // only their width changes.
            itemSize = availableSize / 8
        }
        setup()
        updateGrid()
        dialog = builder.create()
        // Back press or an outside touch also cancels, so they report the current picker values
        // too.
        dialog?.setOnCancelListener(object : DialogInterface.OnCancelListener {
            override fun onCancel(di: DialogInterface) {
                rows = rowPicker.value
                columns = columnPicker.value
                listener.onGridPicked(initialColumns, initialRows, columns, rows, type)
            }
        })
        dialog?.show()
        // The listeners are attached after the first preview is drawn; each value change stores
        // the count and rebuilds the whole adapter.
        rowPicker.setOnValueChangedListener(object : NumberPicker.NumberPickerValueListener {
            override fun onValueChanged(picker: NumberPicker, oldVal: Int, newVal: Int) {
                rows = newVal
                updateGrid()
            }
        })
        columnPicker.setOnValueChangedListener(object : HorizontalNumberPicker.HorizontalNumberPickerValueListener {
            override fun onValueChanged(picker: HorizontalNumberPicker, oldVal: Int, newVal: Int) {
                columns = newVal
                updateGrid()
            }
        })
    }

    /**
     * The pixel result is truncated toward zero, e.g. 177dp at density 2.75 gives 486.75, stored
     * as 486.
     */
    private fun dpToPx(context: Context, dp: Int): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics).toInt()
    }

    private fun applyLayout() {
        // These types let the grid host fill the width and centre the column picker; "home" and
        // "view" keep their layout-defined widths.
        if (type == "viewges" || type == "folder" || type == "dock") {
            val params = gridHost.layoutParams as LinearLayout.LayoutParams
            params.width = LinearLayout.LayoutParams.MATCH_PARENT
            gridHost.layoutParams = params

            val pickerParams = columnPicker.layoutParams as RelativeLayout.LayoutParams
            pickerParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
            columnPicker.layoutParams = pickerParams
        }
        if (type == "dock") {
            // The dock preview is one row, so the grid is exactly one cell tall.
            val params = gridView.layoutParams as LinearLayout.LayoutParams
            params.height = itemSize
            gridView.layoutParams = params
        }
    }

    private fun updateGrid() {
        val count: Int
        paramsDirty = true
        // -1 makes each cell match the parent width unless a cell width is set below
        cellSize = -1
        if (type == "folder") {
            count = columns
            // Folder cells share the 180dp budget as height and fill their column width, e.g.
            // 360px at density 2 with 4 columns gives 90px.
            itemSize = availableSize / columns
        } else if (type == "dock") {
            count = columns
            // Dock cells split the 180dp budget across the columns as width, e.g. 360px over 6
            // columns gives 60px each.
            cellSize = availableSize / columns

        } else {
            when(type) {
                "home", "view" -> {
                    count = columns * rows
                    // Cell height shrinks as rows grow: at density 2 with 5 rows, dpToPx(175) =
                    // 350 and 350 / 5 = 70px, below the 160px cap.
                    itemSize = dpToPx(context, 180 - rows) / rows
                    if (itemSize > maxItemSize) itemSize = maxItemSize
                    val params = gridView.layoutParams as LinearLayout.LayoutParams
                    params.width = dpToPx(context, 160)
                    gridView.layoutParams = params
                }
                "viewges" -> {
                    count = columns
                    cellSize = itemSize
                    val params = gridView.layoutParams as LinearLayout.LayoutParams
                    // The grid is made exactly as wide as its columns, so the row of cells is not
                    // stretched.
                    params.width = columns * cellSize
                    gridView.layoutParams = params
                }
                else -> {
                    count = columns * rows
                    cellSize = itemSize
                    val params = gridView.layoutParams as LinearLayout.LayoutParams
                    params.width = columns * cellSize
                    gridView.layoutParams = params
                }
            }
        }
        // The labels only give the adapter one entry per cell; the cell layout sets what is shown.
        val cellLabels = ArrayList<String>()
        for (i in 0 until count) {
            cellLabels.add(i.toString())
        }
        val adapter = object : ArrayAdapter<String>(context, R.layout.grid_picker_item, cellLabels) {
            // Giving every position its own view type means a recycled view only returns to the
            // same position, so it keeps the size set when it was inflated.
            override fun getItemViewType(position: Int): Int {
                return position
            }

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                var v = convertView
                if (v == null) {
                    val inflater = getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                    v = inflater.inflate(R.layout.grid_picker_item, null, false)

                    val linearLayout = v.findViewById<View>(R.id.grid_picker_list_item) as LinearLayout
                    if (paramsDirty) {
                        // All cells of one rebuild share this single params object, sized cellSize
                        // wide by itemSize tall.
                        layoutParams = LinearLayout.LayoutParams(cellSize, itemSize)
                        paramsDirty = false
                    }
                    linearLayout.layoutParams = layoutParams
                }
                return v
            }

            // Matches the one-type-per-position scheme in getItemViewType.
            override fun getViewTypeCount(): Int {
                return getCount()
            }
        }
        // The column count is set before the adapter so the new cells lay out in the picked number
        // of columns.
        gridView.numColumns = columns
        gridView.adapter = adapter
    }

    private fun setup() {
        // Sets the picker ranges for each type and hides the row picker unless rows are chosen;
        // wrapping is off so values stop at the bounds.
        when(type) {
            "home", "view" -> {
                columnPicker.minValue = 3
                columnPicker.maxValue = 10
                columnPicker.wrapSelectorWheel = false
                rowPicker.minValue = 3
                rowPicker.maxValue = 10
                rowPicker.wrapSelectorWheel = false
                rowPicker.value = rows
                columnPicker.value = columns
                applyLayout()
            }
            "viewges" -> {
                rowPicker.visibility = View.GONE
                columnPicker.minValue = 1
                columnPicker.maxValue = 5
                columnPicker.wrapSelectorWheel = false
                columnPicker.value = columns
                applyLayout()
            }
            "dock" -> {
                rowPicker.visibility = View.GONE
                columnPicker.minValue = 1
                columnPicker.maxValue = 8
                columnPicker.wrapSelectorWheel = false
                columnPicker.value = columns
                applyLayout()
            }
            else -> {
                rowPicker.visibility = View.GONE
                columnPicker.minValue = 3
                columnPicker.maxValue = 10
                columnPicker.wrapSelectorWheel = false
                columnPicker.value = columns
                applyLayout()
            }
        }
    }
}
