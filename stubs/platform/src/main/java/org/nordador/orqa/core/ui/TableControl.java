/*
 * Stands in for the automation platform's table control: an SWT table of rows of type T whose
 * columns, declared as Column instances, share the width by weight. An editable table edits its
 * cells in place through the columns' setText and hands the edited row on.
 */
package org.nordador.orqa.core.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class TableControl<T> extends Composite {

    private final TableViewer viewer;
    private final TableColumnLayout layout = new TableColumnLayout();
    private final Consumer<T> onEdit;

    /**
     * onEdit, when not null, makes the cells editable and receives each edited row.
     */
    public TableControl(Composite parent, int style, Consumer<T> onEdit) {
        super(parent, SWT.NONE);
        this.onEdit = onEdit;
        setLayout(layout);
        viewer = new TableViewer(this, style | SWT.FULL_SELECTION | SWT.BORDER);
        viewer.getTable().setHeaderVisible(true);
        viewer.getTable().setLinesVisible(true);
        viewer.setContentProvider(ArrayContentProvider.getInstance());
    }

    /**
     * A column: its text for a row comes from getText; setText takes an edited value.
     */
    public abstract class Column {

        public Column(String title, int style, int weight, int minimumWidth) {
            TableViewerColumn column = new TableViewerColumn(viewer, style);
            column.getColumn().setText(title);
            layout.setColumnData(column.getColumn(), new ColumnWeightData(weight, minimumWidth));
            column.setLabelProvider(new ColumnLabelProvider() {
                @SuppressWarnings("unchecked")
                @Override
                public String getText(Object element) {
                    return Column.this.getText((T) element);
                }
            });
            if (onEdit != null) {
                column.setEditingSupport(new EditingSupport(viewer) {
                    @Override
                    protected CellEditor getCellEditor(Object element) {
                        return new TextCellEditor(viewer.getTable());
                    }

                    @Override
                    protected boolean canEdit(Object element) {
                        return true;
                    }

                    @SuppressWarnings("unchecked")
                    @Override
                    protected Object getValue(Object element) {
                        return Column.this.getText((T) element);
                    }

                    @SuppressWarnings("unchecked")
                    @Override
                    protected void setValue(Object element, Object value) {
                        Column.this.setText((T) element, String.valueOf(value));
                        onEdit.accept((T) element);
                        viewer.update(element, null);
                    }
                });
            }
        }

        protected abstract String getText(T row);

        protected abstract void setText(T row, String value);
    }

    public void setRows(List<T> rows) {
        viewer.setInput(rows);
    }

    @SuppressWarnings("unchecked")
    public List<T> getSelectedRows() {
        return new ArrayList<>(((IStructuredSelection) viewer.getSelection()).toList());
    }
}
