package app.bradaren;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * Passes every call to the wrapped model and re-fires that model's change events to this model's
 * own listeners.
 */
public class DelegatingTableModel extends AbstractTableModel implements TableModelListener
{

  /** Holds value of property model. */
  protected TableModel model;

  /** Getter for property model.
   * @return Value of property model.
   */
  public TableModel getModel()
  {
    return this.model;
  }

  /** Setter for property model.
   * @param model New value of property model.
   */
  public void setModel(TableModel model)
  {
    if (this.model != null)
      this.model.removeTableModelListener(this);
    this.model = model;
    model.addTableModelListener(this);
    // Tables showing this model take the new columns and rows.
    fireTableStructureChanged();
  }

///////////////////////////////////////////////////////////////////////////////

  public Object getValueAt(int row, int col)
  {
    return model.getValueAt(row, col);
  }

  public void setValueAt(Object value, int row, int col)
  {
    model.setValueAt(value, row, col);
  }

  public int getRowCount()
  {
    // Zero rows and columns while no model is set, so a table can be built before setModel. The
    // other methods need a model.
    return model == null ? 0 : model.getRowCount();
  }

  public int getColumnCount()
  {
    return model == null ? 0 : model.getColumnCount();
  }

  public String getColumnName(int col)
  {
    return model.getColumnName(col);
  }

  public Class getColumnClass(int col)
  {
    return model.getColumnClass(col);
  }

  public boolean isCellEditable(int row, int col)
  {
    return model.isCellEditable(row, col);
  }

///////////////////////////////////////////////////////////////////////////////

  public void tableChanged(TableModelEvent e)
  {
  	// The event is re-fired as received, so its source is the wrapped model, not this one.
  	fireTableChanged(e);
  }

///////////////////////////////////////////////////////////////////////////////

}
