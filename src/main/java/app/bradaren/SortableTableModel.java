/*
 * Shows the wrapped TableModel's rows in sorted order through an index array, without reordering
 * the wrapped model. rowIndexes maps each view row to a model row, and getValueAt and setValueAt
 * translate through it. Each change event from the wrapped model rebuilds the array in natural
 * order, which removes any sort. setSortColumn stores one key column and a direction, merge-sorts
 * rowIndexes through compareRows and compareColumn, and then notifies listeners.
 * installHeaderListener connects single clicks on the first column's header to setSortColumn.
 */
package app.bradaren;

import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Date;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class SortableTableModel extends DelegatingTableModel {
	/**
	 * rowIndexes[v] is the model row shown at view row v; its length must match the model's row
	 * count, which checkModelSync reports on.
	 */
	int [] rowIndexes;
	Vector sortColumns = new Vector();
	boolean ascending = true;
	int comparisonCount;

	public SortableTableModel() {
		this.rowIndexes = new int[0];
	}

	public SortableTableModel(TableModel model) {
		setModel(model);
	}

	// Set the model and reallocate the indexes.
	public void setModel(TableModel model) {
		super.setModel(model);
		updateRowIndexes();
	}

	// Compare two rows by the values in one column.
	public int compareColumn(int row1, int row2, int column) {
		// Nulls sort first, and then the rule depends on the declared column class. Direct
		// subclasses of Number compare by double value, Date by milliseconds, String by compareTo,
		// and Boolean with false before true; any other class compares toString text. Results are
		// reduced to -1, 0 or 1. For example, Integer values 3 and 10 give -1, but the same values
		// in an Object column compare as "3" against "10" and give 1.
		Class c = model.getColumnClass(column);

		// Check for nulls
		Object ob1 = model.getValueAt(row1, column);
		Object ob2 = model.getValueAt(row2, column);
		if (ob1 == null && ob2 == null) {
			return 0;
		} else if (ob1 == null) { // Define null less than everything.
			return -1;
		} else if (ob2 == null) {
		  return 1;
    }

		if (c.getSuperclass() == Number.class) {
			double n1 = ((Number)model.getValueAt(row1, column)).doubleValue();
			double n2 = ((Number)model.getValueAt(row2, column)).doubleValue();
			if (n1 < n2) { return -1; }
		    if (n1 > n2) { return 1; }
			return 0;
		}

	    // Treat as a Date
		if (c == java.util.Date.class) {
			long d1 = ((java.util.Date)model.getValueAt(row1, column)).getTime();
			long d2 = ((java.util.Date)model.getValueAt(row2, column)).getTime();
			if (d1 < d2) { return -1; }
			if (d1 > d2) { return 1; }
			return 0;
		}

		// Treat as a String
		if (c == String.class) {
		  String s1 = (String)model.getValueAt(row1, column);
	    String s2 = (String)model.getValueAt(row2, column);
		  int result = s1.compareTo(s2);
			if (result < 0) {
				return -1;
			} else if (result > 0) {
				return 1;
			}
			return 0;
		}

		// c is a Boolean type
		if (c == Boolean.class) {
			boolean bool1 = ((Boolean)model.getValueAt(row1, column)).booleanValue();
			boolean bool2 = ((Boolean)model.getValueAt(row2, column)).booleanValue();
			if (bool1 == bool2) { return 0; }
			if (bool1) { return 1; } // Define false < true
			return -1;
		}

		// string
		String s1 = model.getValueAt(row1, column).toString();
		String s2 = model.getValueAt(row2, column).toString();
		int result = s1.compareTo(s2);
		if (result < 0) {
			return -1;
		} else if (result > 0) {
			return 1;
		}

		return 0;
	}

	public int compareRows(int row1, int row2) {
		comparisonCount++;

		for (int level = 0; level < sortColumns.size(); level++) {
			// Columns are compared in the order they were added; the first non-zero result
			// decides, and descending order only flips its sign.
			int column = ((Integer)sortColumns.elementAt(level)).intValue();
			int result = compareColumn(row1, row2, column);
			if (result != 0) {
				return ascending ? result : -result;
			}
		}
		return 0;
	}

	public void updateRowIndexes() {
		int rowCount = model.getRowCount();
		rowIndexes = new int[rowCount];
		for (int row = 0; row < rowCount; row++) {
			rowIndexes[row] = row;
		}
	}

	public void tableChanged(TableModelEvent e) {
		updateRowIndexes();
		super.tableChanged(e);
	}

	public void checkModelSync() {
		if (rowIndexes.length != model.getRowCount()) {
			System.err.println("Sorter not informed of a change in model.");
		}
	}

	public void sort(Object sender) {
		checkModelSync();

		comparisonCount = 0;
		// The copy is the source and rowIndexes the destination, so the sorted order ends up in
		// rowIndexes itself.
		mergeSort(rowIndexes.clone(), rowIndexes, 0, rowIndexes.length);
	}

    public void sortSelection() {
      // Exchange sort over the view rows.
      for (int i = 0; i < this.getRowCount(); i++) {
        for (int j = i + 1; j < this.getRowCount(); j++) {
          if (this.compareRows(this.rowIndexes[i], this.rowIndexes[j]) == -1) {
            this.swapRows(i, j);
          }
        }
      }
    }

	// Recursive merge sort of the index range [low, high) from src into dest.
	public void mergeSort(int src[] , int dest[] ,
						  int low , int high) {

		int length = high - low;

		// Nothing to sort in ranges of fewer than two elements
		if (length < 2) { return; }

		// Recursively sort halves of dest into src
		int mid = (low + high) / 2;
		// Each level sorts the halves from dest into src, so the buffers swap roles at each level
		// and the merge below reads src and writes dest.
		mergeSort(dest, src, low, mid);
		mergeSort(dest, src, mid, high);

		// If list is already sorted, then copy quickly and return
		int p = low;
		int q = mid;
		// Shortcut for ranges of four or more: if the last element of the left half is not greater
		// than the first of the right, the whole range is already in order and is copied as is.
		if (high - low >= 4 &&
			compareRows(src[mid - 1], src[mid]) <= 0) {
			for (int i = low; i < high; i++) {
				dest[i] = src[i];
			}
			return;
		}

		// Merge sorted halves (now in src) into dest
		for (int i = low; i < high; i++) {
			// On ties the left element is taken, so rows that compare equal keep their earlier
			// relative order.
			if (q >= high || (p < mid && compareRows(src[p], src[q]) <= 0)) {
				dest[i] = src[p++];
			} else {
				dest[i] = src[q++];
			}
		}
	}

	public void swapRows(int i, int j) {
		int tmp = rowIndexes[i];
		rowIndexes[i] = rowIndexes[j];
		rowIndexes[j] = tmp;
	}

	//// TableModel interface methods ////

	public Object getValueAt(int row, int column) {
		checkModelSync();

		// View row to model row; the row must be below rowIndexes.length.
		row = rowIndexes[row];

		return model.getValueAt(row, column);
	}

	public void setValueAt(Object aValue, int row, int column) {
		checkModelSync();

		row = rowIndexes[row];

		model.setValueAt(aValue, row, column);
	}

	public void setSortColumn(int column) {
		setSortColumn(column, true);
	}

	public void setSortColumn(int column, boolean ascending) {
		this.ascending = ascending;
		sortColumns.removeAllElements();
		sortColumns.addElement(new Integer(column));
		sort(this);
		// Calls the parent directly, so listeners are notified without running this class's
		// tableChanged, which would reset rowIndexes to natural order.
		super.tableChanged(new TableModelEvent(this));
	}

  // Sorts on the first column when its header is clicked; shift-click sorts descending.
  public void installHeaderListener(JTable table) {
    final SortableTableModel sorter = this;
    final JTable sortTable = table;
    // Column selection is turned off, so header clicks do not select columns.
    sortTable.setColumnSelectionAllowed(false);
    MouseAdapter headerListener = new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        TableColumnModel columnModel = sortTable.getColumnModel();
        int viewColumn = columnModel.getColumnIndexAtX(e.getX());
        // Converted to the model index so the click still finds model column 0 after the user
        // reorders columns.
        int column = sortTable.convertColumnIndexToModel(viewColumn);
        if (e.getClickCount() == 1 && column == 0) {
          boolean ascending = (e.getModifiers() & InputEvent.SHIFT_MASK) == 0;
          sorter.setSortColumn(column, ascending);
        }
      }
    };
    JTableHeader header = sortTable.getTableHeader();
    header.addMouseListener(headerListener);

  }
}
