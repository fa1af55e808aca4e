/*
 * Lays out a table view: it gathers the row views beneath it without entering nested tables,
 * groups their cells into columns, and asks a TableLayout chosen from the CSS table-layout value
 * for column widths and row heights. Row and column lists, the width last laid out and the height
 * last laid out are cached in fields. The invalidation methods drop these caches, and any width
 * reset also reaches every enclosing TableView. renderTableCellEdit recomputes widths after a cell
 * edit and widens the caller's dirty rectangle with the root box before and after revalidation.
 */
package com.m7.wide.mleditor.table;

import com.m7.util.SwingUtil;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.css.BorderSpacingValue;
import com.m7.wide.mldoc.css.CssProperty;
import com.m7.wide.mldoc.css.CssPropertyValue;
import com.m7.wide.mldoc.css.TableLayoutValue;
import com.m7.wide.mldoc.internal.MutableBoolean;
import com.m7.wide.mldoc.internal.MutableBooleanPool;
import com.m7.wide.mldoc.internal.MutableInteger;
import com.m7.wide.mleditor.BlockView;
import com.m7.wide.mleditor.ElemView;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

public class TableView extends BlockView
{
	public TableView( DocumentElement elem, BlockView parent )
	{
		super( elem, parent );
	}

	int getCountRows()
	{
		return getRowViews().size();
	}

	RowView getRowView( int rowIndex )
	{
		return (RowView)getRowViews().get( rowIndex );
	}

	int getCountColumns()
	{
		return getColumns().size();
	}

	Column getColumn( int colIndex )
	{
		return (Column)getColumns().get( colIndex );
	}

	/**
	 * Drops the row and column lists as well as the cached sizes, so the next access rebuilds
	 * rows, spans and columns from the view tree.
	 */
	protected void cellAttributesModified()
	{
		invalidateCells();
	}

	/**
	 * Keeps the row and column lists and only forgets the cached width and height.
	 */
	protected void rowAttributesModified()
	{
		invalidateLayoutCache();
	}

	/**
	 * Resets this table's width cache and every enclosing table's, plus the height cache; the
	 * TableLayout object itself survives, and only elementAttributesModified discards it.
	 */
	public void invalidateLayoutCache()
	{
		invalidateColWidths( false );
		mLayoutHeight = INVALID_LENGTH;
	}

	public void invalidateCells()
	{
		mRowViews = null;
		mColumns = null;
		invalidateLayoutCache();
	}

	/**
	 * Returns true only when the edit changed a column width or a height; the root view has then
	 * been revalidated and invalidBox covers both the old and new root boxes. When minMaxChanged
	 * is set, a width must already have been laid out.
	 */
	public boolean renderTableCellEdit( boolean minMaxChanged,
		boolean heightChanged, Rectangle invalidBox )
	{
		if ( !minMaxChanged && !heightChanged )
			return false;

		boolean colWidthChanged = false;
		if ( minMaxChanged )
		{
			assert mLayoutWidth != INVALID_LENGTH;
			MutableBoolean oColWidthChanged = MutableBooleanPool.borrow();
			computeColumnWidths( mLayoutWidth, oColWidthChanged );
			colWidthChanged = oColWidthChanged.value;
			MutableBooleanPool.free( oColWidthChanged );
		}

		if ( !colWidthChanged && !heightChanged )
		{
			return false;
		}

        // True keeps this table's mLayoutWidth, which computeColumnWidths has just stored, and
        // forces only enclosing tables to redo their columns.
        invalidateColWidths( true );
		BlockView rootView = getRootView();
		// The union before revalidation covers the old geometry, the one after it covers the new
		// geometry, so both get repainted.
		SwingUtil.computeUnion( rootView.getBox(), invalidBox );
        rootView.revalidateBoxes();
		SwingUtil.computeUnion( rootView.getBox(), invalidBox );
		return true;
	}

	/**
	 * Builds the row list on first use: rows are collected depth-first, mCellSpanner works over
	 * them, then each non-null cell slot is told its column and row index.
	 */
	private List getRowViews()
	{
		if ( mRowViews != null )
			return mRowViews;

		mRowViews = new ArrayList();
		addRowViews( this );
		mCellSpanner.spanCells( mRowViews );

		// getCountRows calls back into getRowViews, which now returns the list being built because
		// mRowViews is already non-null.
		int countRows = getCountRows();
		for ( int rowIndex = 0; rowIndex < countRows; rowIndex++ )
		{
			RowView rowView = getRowView( rowIndex );
			int countCells = rowView.getCountCells();
			for ( int cellIndex = 0; cellIndex < countCells; cellIndex++ )
			{
				CellView cellView = rowView.getCellView( cellIndex );
				if ( cellView != null )
				{
					cellView.setCellColAndRow( cellIndex, rowIndex );
				}
			}
		}

		return mRowViews;
	}

	/**
	 * Walks block children depth-first in document order; a null child list ends that branch, and
	 * other blocks are searched recursively so rows inside wrappers are found.
	 */
	private void addRowViews( BlockView parent )
	{
		List children = parent.getBlockViews();
		if ( children == null )
			return;
		int countChildren = children.size();
		for ( int i = 0; i < countChildren; i++ )
		{
			BlockView bv = (BlockView)children.get( i );
			if ( bv instanceof RowView )
			{
				RowView rowView = (RowView)bv;
				// The row index is the row's position in the table-wide list, counting across all
				// wrappers.
				rowView.setRowIndex( mRowViews.size() );
				rowView.invalidateCells();
				mRowViews.add( rowView );
			}
			else if ( bv instanceof TableView )
			{
				// rows of nested tables belong to the nested table
			}
			else
			{
				addRowViews( bv );
			}
		}
	}

	/**
	 * The column count comes from the first row's cell count, and zero rows give zero columns; no
	 * row may hold more cells than the first. Each column receives its cell views in row order,
	 * null slots included.
	 */
	private List getColumns()
	{
		if ( mColumns != null )
			return mColumns;

		int countRows = getCountRows();
		int countColumns = countRows == 0 ? 0 : getRowView( 0 )
			.getCountCells();

		mColumns = new ArrayList( countColumns );
		for ( int i = 0; i < countColumns; i++ )
		{
			mColumns.add( new Column() );
		}

		for ( int rowIndex = 0; rowIndex < countRows; rowIndex++ )
		{
			RowView rowView = getRowView( rowIndex );
			int countRowCells = rowView.getCountCells();
			for ( int cellIndex = 0; cellIndex < countRowCells; cellIndex++ )
			{
				CellView cellView = rowView.getCellView( cellIndex );
				((Column)mColumns.get( cellIndex )).addCellView( cellView );
			}
		}

		return mColumns;
	}

	/**
	 * Created lazily and kept until elementAttributesModified clears it: a missing or auto
	 * table-layout gives AutoTableLayout, any other value FixedTableLayout.
	 */
	private TableLayout getLayout()
	{
		if ( mLayout == null )
		{
			TableLayoutValue layoutValue = getElement()
				.getCssStyle().getTableLayout();
			if ( layoutValue == null || layoutValue.isAuto() )
			{
				mLayout = new AutoTableLayout( this );
			}
			else
			{
				mLayout = new FixedTableLayout( this );
			}
		}
		return mLayout;
	}

	/**
	 * Stores each column's width from the layout and returns their sum without spacing, e.g. 100
	 * and 50 give 150. colWidthChanged, when given, is only ever set to true here, never back to
	 * false.
	 */
	private int computeColumnWidths( int availWidth,
		MutableBoolean colWidthChanged )
	{
		TableLayout layout = getLayout();
		layout.setAvailableWidth( availWidth );
		int[] colWidths = layout.computeColumnWidths();

		int countColumns = getCountColumns();
		assert countColumns == colWidths.length;

		int totalWidth = 0;
		for ( int colIndex = 0; colIndex < countColumns; colIndex++ )
		{
			int colWidth = colWidths[colIndex];
			Column column = getColumn( colIndex );
			if ( colWidthChanged != null
				&& colWidth != column.getComputedWidth() )
			{
				colWidthChanged.value = true;
			}
			column.setComputedWidth( colWidth );
			totalWidth += colWidth;
		}

		// Recording the width lets computeContentBoxWidth skip relayout while the available width
		// stays the same.
		mLayoutWidth = (short)availWidth;
		return totalWidth;
	}

	/**
	 * Walks the whole parent chain rather than stopping at the nearest table, so every enclosing
	 * table recomputes its columns.
	 */
	private void invalidateColWidths( boolean parentTablesOnly )
	{
		if ( !parentTablesOnly )
		{
			mLayoutWidth = INVALID_LENGTH;
		}
		for ( ElemView v = this;; )
		{
			v = v.getParent();
			if ( v == null )
				break;
			if ( v instanceof TableView )
			{
				((TableView)v).mLayoutWidth = INVALID_LENGTH;
			}
		}
	}

	/**
	 * Reuses the stored column widths when the available width equals mLayoutWidth and a layout
	 * exists, otherwise recomputes them. The result is the column total, not the available width.
	 */
	protected int computeContentBoxWidth( ViewInsets insets )
	{
		int contentWidth = super.computeContentBoxWidth( insets );
		int countColumns = getCountColumns();
		int totalWidth;
		if ( contentWidth != mLayoutWidth || mLayout == null )
		{
			totalWidth = computeColumnWidths( contentWidth, null );
		}
		else
		{
			totalWidth = 0;
			for ( int colIndex = 0; colIndex < countColumns; colIndex++ )
			{
				totalWidth += getColumn( colIndex ).getComputedWidth();
			}
		}
		BorderSpacingValue spacing = getElement()
			.getCssStyle().getBorderSpacing();
		if ( spacing != null )
		{
			// Spacing sits only between columns: 3 columns totalling 200 with spacing 4 give 200 +
			// 2 × 4 = 208.
			totalWidth += ( countColumns - 1 )
				* spacing.getComputedHSpacing();
		}

		return totalWidth;
	}

	/**
	 * A table floated "center" or "right" (as html.tlei sets its align attribute) is moved into
	 * the middle or to the right of the width that its containing block leaves free.
	 */
	protected int computeContentBoxLeft( ViewInsets insets )
	{
		int left = super.computeContentBoxLeft( insets );
		CssPropertyValue align = getElement().getCssStyle().getPropertyValue( CssProperty.FLOAT );
		// free is the containing block's width minus this table's horizontal insets; Math.max
		// keeps the shift at zero when the table is wider. Example: free 600, width 400, center
		// shifts by 100, right by 200.
		int free = getContainingBlockBox().width - insets.getHorizontalInset();
		if ( align != null && "center".equalsIgnoreCase( align.getSpecifiedString() ) )
			left += Math.max( 0, free - computeContentBoxWidth( insets ) ) / 2;
		else if ( align != null && "right".equalsIgnoreCase( align.getSpecifiedString() ) )
			left += Math.max( 0, free - computeContentBoxWidth( insets ) );
		return left;
	}

	/**
	 * Passes the available height to the layout and copies each row height into its RowView; the
	 * return value is the available height, not the sum of the rows.
	 */
	protected int computeContentBoxHeight( ViewInsets insets )
	{
		int contentHeight = super.computeContentBoxHeight( insets );
		// Row heights are recomputed only when the available height changes or the layout was
		// dropped. invalidateLayoutCache resets mLayoutHeight.
		if ( contentHeight == mLayoutHeight && mLayout != null )
			return contentHeight;

		TableLayout layout = getLayout();
		layout.setAvailableHeight( contentHeight );
		int[] rowHeights = layout.computeRowHeights();

		int countRows = getCountRows();
		assert countRows == rowHeights.length;

		for ( int rowIndex = 0; rowIndex < countRows; rowIndex++ )
		{
			getRowView( rowIndex ).setComputedHeight( rowHeights[rowIndex] );
		}

		mLayoutHeight = (short)contentHeight;
		return contentHeight;
	}

	/**
	 * Example: layout content widths 120 and 300 with horizontal insets 10 give 130 and 310. The
	 * borrowed insets object goes back to the pool afterwards.
	 */
	protected void computeMinMaxBoxWidth( MutableInteger minWidth,
		MutableInteger maxWidth )
	{
		TableLayout layout = getLayout();
		layout.computeMinMaxContentWidth( minWidth, maxWidth );

		ViewInsets insets = ViewInsetsPool.borrow();
		getHorizontalInsets( insets, true );
		int hinset = insets.getHorizontalInset();
		minWidth.value += hinset;
		maxWidth.value += hinset;
		ViewInsetsPool.free( insets );
	}

	/**
	 * The layout object is dropped too, since a changed table-layout value may select the other
	 * layout class.
	 */
	public void elementAttributesModified()
	{
		super.elementAttributesModified();
		mLayout = null;
		invalidateLayoutCache();
	}

	private CellSpanner mCellSpanner = new CellSpanner();
	private TableLayout mLayout;
	private List mRowViews;
	private List mColumns;
	/**
	 * INVALID_LENGTH (-1) in either field means no size has been laid out since the last
	 * invalidation.
	 */
	private short mLayoutWidth = INVALID_LENGTH;
	private short mLayoutHeight = INVALID_LENGTH;

	private static final short INVALID_LENGTH = -1;
}
