/*
 * Arranges a tree of child widgets inside a panel, using the layout type in layoutParams[0]: a
 * horizontal row, a vertical stack that can overflow, a fixed or fitted grid, or a five-slot
 * border layout. layout() runs layoutChildren() and then applyAlignment(), and each of these
 * recurses into nested LayoutPanels. Overflowing layouts record firstVisible and lastVisible, set
 * the scroll bar's max, and flag children outside the view through setVisible. scrollBy and
 * scrollToChild then shift the children and recompute that range. The same tree is walked to
 * collect script targets by event type, to hit-test points against cached absolute coordinates,
 * and to release children through their script ops when they are removed.
 */
package com.tordetix.widget;

import com.tordetix.sanguo.SanguoCanvas;
import com.tordetix.util.GameUtils;
import com.tordetix.vm.GameVm;
import java.util.Vector;

public class LayoutPanel extends Widget {
    /**
     * Child widgets in layout and paint order; grid cells, slot lookup and the visible-index range
     * all index into this Vector.
     */
    public Vector children = new Vector();
    /**
     * When true, move-target collection reports this panel as a single target with tag 1 instead
     * of descending into its children.
     */
    public boolean fixed;
    /**
     * Selects an intersection test (partial overlap counts as in view) over full containment in
     * scrollBy, uses each child's state[16] in the wrapped overflow test, and enables
     * edge-straddle detection in scrollToChild.
     */
    public boolean vertical;

    /**
     * Set by layoutWrapped and placeGrid when content exceeds the box; read later by
     * applyAlignment, layoutCellsAdaptive, target collection and hit testing.
     */
    public boolean overflowing;
    /**
     * Index range of children currently in view, with -1 meaning not yet computed; scrollToChild,
     * scrollToNext and scrollToPrevious read these as indexes into children.
     */
    public int firstVisible = -1;
    public int lastVisible = -1;
    // [0] layout type, [3] alignment, the rest spacing and grid values of the layout type
    public int[] layoutParams = new int[6];
    
    /**
     * Its index holds the scrolled distance and its max holds the scroll range; step 1 centres it
     * horizontally and step 2 pins it to the right edge.
     */
    Counter scrollBar;
    /**
     * One lock shared by every panel; here it guards only the setSize call in layoutWrapped.
     */
    static Object lock = new Object();

    /**
     * Places enabled children left to right from the left padding, each at its measured size, with
     * layoutParams[1] as the gap, then grows the panel to fit. Nested panels are laid out before
     * they are measured, so their own resize is seen.
     */
    private void layoutHorizontal() {
        int s = children.size();
        int x = state[9];
        int y = state[10];
        int maxHeight = 0;
        for( int i = 0; i < s; i++ ) {
            Widget child = (Widget)( children.elementAt( i ) );
            if ( !child.disabled ) {
                if ( child instanceof LayoutPanel ) {
                    LayoutPanel lp = (LayoutPanel)child;
                    lp.layoutChildren();
                }

                // A max of 0 means the measured width is not capped.
                int cw = measureWidth( child, 0 );
                int ch = measureHeight( child, cw, 0 );
                child.setBounds( x, y, cw, ch );
                // For example, with state[9]=2, widths 10 and 20 and a gap of 3, the children land
                // at x=2 and x=15, and x ends at 38.
                x += cw + layoutParams[1];
                maxHeight = Math.max( maxHeight, ch );
            }
        }

        // Only panels that report events resize to their content; right removes the gap that
        // follows the last child (38-3=35 in the example above).
        if ( reportsEvents ) {
            int right = x - layoutParams[1];
            this.setSize( state[11] + right, state[10] + maxHeight + state[12] );
            this.setPreferredSize( right - state[9], maxHeight - state[10] );
        }
    }

    /**
     * Stacks enabled children top to bottom and finds the first child whose bottom passes the
     * height limit state[15]. That child and all later ones are flagged out of view, and the
     * scroll range is recorded in group and scrollBar.max.
     */
    private void layoutWrapped() {
        int s = children.size();
        int x = state[9];
        int y = state[10];
        int maxWidth = 0;

        int overflowY = 0;
        boolean overflowed = false;
        // Reset here so the indexes can be filled in by the first overflow or, failing that, after
        // the loop.
        firstVisible = -1;
        lastVisible = -1;
        for ( int i = 0; i < s; i++ ) {
            Widget child = (Widget)( children.elementAt(i) );
            // Every child starts flagged as in view; the flag is set to true only for children
            // found past the limit.
            child.setVisible( false );

            if ( !child.disabled ) {
                if ( child instanceof LayoutPanel ) ( (LayoutPanel)(child) ).layoutChildren();

                int cw = measureWidth( child, 0 );
                int ch = measureHeight( child, cw, 0 );
                child.setBounds( x, y, cw, ch );

                // Once overflowY is set, the test is skipped, and overflowed stays true for every
                // later child.
                if ( overflowY == 0 ) {
                    if ( !vertical ) {
                        if ( y + ch + state[12] > state[15] ) overflowed = true;
                    } else {
                        // A vertical panel tests each child's content height state[16] without the
                        // bottom padding.
                        if ( y + child.state[16] > state[15] ) overflowed = true;
                    }
                }
                
                // Example: state[10]=5, heights 40, gap 4, state[12]=5, state[15]=100. The third
                // child at y=93 gives 93+40+5=138>100, so it and every child after it are flagged
                // out of view.
                if ( overflowed ) ( (Widget)( children.elementAt(i) ) ).setVisible( true );

                // In the example, lastVisible becomes 1 and overflowY becomes 93.
                if ( overflowed && overflowY == 0 ) {
                    if ( firstVisible == -1 ) firstVisible = 0;
                    if ( lastVisible == -1 ) lastVisible = i - 1;
                    overflowY = y;
                }

                // Disabled children take no space and keep the visible flag set at the top of the
                // loop.
                y += ch + layoutParams[2];
                maxWidth = Math.max( maxWidth, cw );
            }
        }

        // With no overflow, every child counts as in view; an empty panel ends with lastVisible
        // -1.
        if ( firstVisible == -1 ) firstVisible = 0;
        if ( lastVisible == -1 ) lastVisible =  s -1;

        // Full content height: in the example, 137-4+5=138.
        priority = y - layoutParams[2] + state[12];
        if ( overflowY > 0 ) {
            overflowing = true;
            // Scroll range is the content below the first overflowing child: 137-93=44 in the
            // example.
            group = y - overflowY;
            if ( scrollBar != null ) scrollBar.max = group;
        } else {
            overflowing = false;
            overflowY = y;
        }

        // The panel's height stops at the first overflowing child, capped so that height plus
        // bottom padding fits state[15]; width is clamped between state[14] and state[13].
        if ( reportsEvents ) {
            int h = overflowY - layoutParams[2];
            int w = state[9] + maxWidth + state[11];
            // The lower bound is tested first, so if state[14] exceeds state[13] the width ends at
            // state[14].
            if ( w < state[14] ) {
                w = state[14];
            } else if ( w > state[13] ) {
                w = state[13];
            }

            // In the example, h=89 and 89+5=94 fits 100, so the panel becomes 94 high.
            if ( h + state[12] > state[15] ) {
                h = state[15] - state[12];
            }
            
            synchronized( lock ) {
                this.setSize( w, h + state[12] );
            }
            this.setPreferredSize( maxWidth - state[9], h - state[11] );
        }
    }

    /**
     * Grid with a fixed number of rows (layoutParams[4]) and columns (layoutParams[5]); cell size
     * is derived from the inner box.
     */
    private void layoutCells() {
        // Zero or negative counts leave the children where they are, which also keeps placeGrid
        // from dividing by zero.
        if ( layoutParams[4] <= 0 || layoutParams[5] <= 0 ) return;

        int x = state[9];
        int y = state[10];
        // Inner box is the panel size minus the left/right and top/bottom padding.
        int boxWidth = state[5] - state[9] - state[11];
        int boxHeight = state[6] - state[10] - state[12];

        // Adding one gap before dividing lets n cells share n-1 gaps: boxWidth 100, gap 4, 3
        // columns gives 104/3-4=30.
        int cellWidth = ( boxWidth + layoutParams[1] ) / ( layoutParams[5] ) - layoutParams[1];
        int cellHeight = ( boxHeight + layoutParams[2] ) / ( layoutParams[4] ) - layoutParams[2];

        placeGrid( x, y, boxWidth, boxHeight, cellWidth, cellHeight, layoutParams[4], layoutParams[5] );
    }

    /**
     * Grid with a fixed cell size (layoutParams[4] wide, layoutParams[5] high); the number of rows
     * and columns that fit is derived from the inner box.
     */
    private void layoutCellsAdaptive() {
        int adjustX = 0;
        GameVm active;
        // Outside the "AndroidSmall" model, the grid box is narrowed by 4 pixels at screen widths
        // 480 or 320, either when the last layout overflowed or when the active VM is "ui_shop".
        if ( !SanguoCanvas.getUiModel().equals( "AndroidSmall" ) ) {
            active = GameVm.getActive();
            int screenWidth;
            screenWidth = SanguoCanvas.screenWidth;
            if ( overflowing ) {
                if( screenWidth == 480 ) {
                    adjustX = 4;
                } else if ( screenWidth== 320  ) {
                    adjustX = 4;
                }
            }
            if (  active.getName().equals("ui_shop") ) {
                System.out.println("###############ui_shop");
                if( screenWidth == 480 ) {
                    adjustX = 4;
                } else if ( screenWidth== 320  ) {
                    adjustX = 4;
                }
            }
        }

        // x and y start inside the left and top padding.
        int x = state[9];
        int y = state[10];

        int boxWidth = state[5] - state[9] - state[11];
        int boxHeight = state[6] - state[10] - state[12];

        // Cells that fit with gaps between them: boxWidth 200, gap 8, cell 40 gives 208/48=4
        // columns. A box narrower than one cell gives 0.
        int columns = ( boxWidth + layoutParams[1] ) / ( layoutParams[4] + layoutParams[1] );
        int rows = ( boxHeight + layoutParams[2] ) / ( layoutParams[5] + layoutParams[2] );

        // Columns come from the full width; only the centring inside placeGrid sees the narrower
        // box, which moves the grid about 2 pixels left.
        if( !SanguoCanvas.getUiModel().equals( "AndroidSmall" ) )
            placeGrid( x, y, boxWidth - adjustX, boxHeight, layoutParams[4], layoutParams[5], rows, columns );
        else
            placeGrid( x, y, boxWidth, boxHeight, layoutParams[4], layoutParams[5], rows, columns );
    }

    /**
     * Height of a child laid out at width w. A script op in state[25] takes precedence over the
     * stored content height plus vertical padding.
     */
    private int measureHeight( Widget child, int w, int maxH ) {
        int h;

        // The op gets the child's state[33], the width and the child's state[15]; the engine lock
        // serialises script calls.
        if ( child.state[25] != 0 ) {
            synchronized (context.engine) {
                int[] args = { child.state[33], w, child.state[15] };
                h = context.engine.callOp( child.state[25], args );
            }
        } else {
            // Without an op: content height state[16] plus top and bottom padding.
            h = child.state[16] + child.state[10] + child.state[12];
        }

        // A maxH of 0 or less means no cap.
        if ( h > maxH && maxH > 0 ) h = maxH;
        return h;
    }

    /**
     * Adds a child whose state[18] op is set to the enter targets, then descends into nested
     * panels. Children that are inactive or flagged out of view are skipped along with their
     * subtrees.
     */
    private void collectEnterTargets( Widget child, Vector targets, Vector ids ) {
        // isVisible() reads back the flag the layouts set to true for children outside the view.
        if ( !child.active || child.isVisible() ) return;
        
        // Collection also advances a running Stepper, so calling it changes stepper state.
        if ( child instanceof Stepper ) {
            Stepper stepper = (Stepper) (child);
            if ( stepper.isRunning() ) stepper.advance();
        }

        // targets and ids stay index-aligned: each widget added is matched by its id.
        if ( child.state[18] > 0 ) {
            targets.addElement( child );
            ids.addElement( new Integer( child.state[18] ) );
        }

        // Nested panels are walked after their own entry, so a parent's target comes before its
        // children's.
        if ( child instanceof LayoutPanel ) {
            LayoutPanel lp = (LayoutPanel)child;
            lp.collectAllEnterTargets( targets, ids );
            
            // The scroll bar of an overflowing nested panel is advanced as part of enter
            // collection.
            if ( lp.overflowing  ) {
                if ( lp.scrollBar != null ) lp.scrollBar.advance();
            }
        }
    }

    /**
     * Fills three index-aligned Vectors (target, script id, tag). Tag 0 marks an id-driven target,
     * 3 a Drawable, 1 a fixed panel and 2 the state[35] id. One child can appear several times, in
     * the order the checks below run.
     */
    private void collectMoveTargets( Widget child, Vector targets, Vector ids, Vector tags ) {
        if ( !child.active || child.isVisible() ) return;

        // state[34] is checked first, so its entry comes before the Drawable, state[20], child and
        // state[35] entries of the same widget.
        if ( child.state[34] > 0 ) {
            targets.addElement( child );
            ids.addElement( new Integer( child.state[34] ) );
            tags.addElement( new Integer( 0 ) );
        }

        // Drawables are always added, with id 0, whatever their ids.
        if ( child instanceof Drawable ) {
            targets.addElement( child );
            ids.addElement( new Integer( 0 ) );
            tags.addElement( new Integer( 3 ) );
        }
        if ( child.state[20] > 0 ) {
            targets.addElement( child );
            ids.addElement( new Integer( child.state[20] ) );
            tags.addElement( new Integer( 0 ) );
        }
        // A fixed panel is reported once as a whole; otherwise its children are collected
        // recursively.
        if ( child instanceof LayoutPanel ) {
            LayoutPanel lp = (LayoutPanel)(child);
            if ( lp.fixed ) {
                targets.addElement( child );
                ids.addElement( new Integer( 0 ) );
                tags.addElement( new Integer( 1 ) );
            } else {
                lp.collectAllMoveTargets( targets, ids, tags );
            }
            
            // An overflowing panel's scroll bar is added after the panel's children when it has
            // its own state[20] id.
            if ( lp.overflowing && lp.scrollBar != null ) {
                if ( lp.scrollBar.state[20] > 0 ) {
                    targets.addElement( lp.scrollBar );
                    ids.addElement( new Integer( lp.scrollBar.state[20] ) );
                    tags.addElement( new Integer( 0 ) );
                }
            }
        }
        // Added last, so a child's state[35] entry follows the entries of its whole subtree.
        if ( child.state[35] > 0 ) {
            targets.addElement( child );
            ids.addElement( new Integer( child.state[35] ) );
            tags.addElement( new Integer( 2 ) );
        }
    }

    // Releases all children (and nested scroll bars) and removes them from the context
    private void clearChildren( Panel screen ) {
        // Depth first: a nested panel's children and its scroll bar are released before the
        // panel's own script op runs below.
        int s = children.size();

        for( int i = 0; i < s; i++ ) {
            Widget child = ( Widget ) ( children.elementAt( i ) );

            if ( child instanceof LayoutPanel ) {
                LayoutPanel lp = ( LayoutPanel ) child;
                lp.clearChildren( screen );
                releaseScrollBar( lp.scrollBar, screen );
            }

            // A positive state[22] is a script op called with the child's state[33] before the
            // child is unregistered.
            if ( child.state[22] > 0 ) {
                synchronized ( context.engine ) {
                    int[] args = {child.state[33]};
                    context.engine.callOp( child.state[22], args );
                }
            }

            // Resources held by ResourceWidgets are released during clearing.
            if ( child instanceof ResourceWidget && ( ( ResourceWidget ) child ).resource != null ) {
                ( ( ResourceWidget ) child ).resource.release();
            }

            // Focus is cleared so the screen does not keep pointing at a removed widget.
            if ( screen != null && screen.activeChild == child ) screen.activeChild = null;
            child.unregister();
            context.removeObject( child );
        }

        // Elements are removed only after the loop, so the index walk over the captured size stays
        // valid.
        children.removeAllElements();
    }

    // Runs a scroll bar's state[22] script, then unregisters it and removes it from the context
    private void releaseScrollBar( Counter bar, Panel screen ) {
        // A null bar is ignored, so panels without a scroll bar can be passed in.
        if ( bar != null ) {
            if ( bar.state[22] > 0 ) {
                synchronized ( context.engine ) {
                    int[] args = {bar.state[33]};
                    context.engine.callOp( bar.state[22], args );
                }
            }

            if ( screen != null && screen.activeChild == bar ) screen.activeChild = null;
            bar.unregister();
            context.removeObject( bar );
        }
    }

    /**
     * Walks each direct child; recursion into deeper panels happens inside collectEnterTargets.
     */
    private void collectAllEnterTargets( Vector targets, Vector ids ) {  
        int s = children.size();

        for( int i = 0; i < s; i++ ) {
            Widget child = (Widget)(children.elementAt(i));
            collectEnterTargets( child, targets, ids );
        }
    }

    /**
     * Each child goes through the same filters as the top-level call, so inactive or out-of-view
     * subtrees are skipped at every depth.
     */
    private void collectAllMoveTargets( Vector targets, Vector ids, Vector tags ) {
        int s = children.size();

        for( int i = 0; i < s; i++ ) {
            Widget child = (Widget)(children.elementAt(i));
            collectMoveTargets( child, targets, ids, tags );
        }
    }

    /**
     * rows is the number of rows that fit in the box and columns the number of cells in each row.
     * columns must be nonzero or the divisions throw ArithmeticException.
     */
    private void placeGrid( int x, int y, int boxWidth, int boxHeight, int cellWidth, int cellHeight, int rows, int columns ) {
        // Leftover width after the columns and their gaps; half of it shifts the grid right so the
        // grid is centred (a negative value shifts it left).
        int freeX = boxWidth - ( cellWidth + layoutParams[1] ) * columns;
        x += freeX / 2;

        boxWidth -= freeX;

        int freeY = boxHeight - ( cellHeight + layoutParams[2] ) * rows;
        y += freeY / 2;
        boxHeight -= freeY;
 
        int s = children.size();
        // Rows needed for all children, rounded up: 7 children in 3 columns gives 2, plus 1 for
        // the remainder, so 3 rows.
        int numRows = s / columns;

        if ( ( s % columns ) > 0 ) numRows++;

        for( int row = 0; row < numRows; row++ ) {
            for( int col = 0; col < columns; col++ ) {
                if ( row * columns + col > s - 1 ) break;                      
                // Half a gap is added before each cell, so the gaps are split evenly on both
                // sides.
                int cellX = x + col * ( cellWidth + layoutParams[1] ) + layoutParams[1] / 2;
                int cellY = y + row * ( cellHeight + layoutParams[2] ) + layoutParams[2] / 2;
                Widget child = (Widget)( children.elementAt(row * columns + col) );

                // Children that report events are stretched to the cell; others keep their own
                // size and are centred in it.
                if ( child.reportsEvents ) {
                    child.setBounds( cellX, cellY, cellWidth, cellHeight );
                } else {
                    // Centring uses the child's current width and height, so these must be set
                    // before the grid is placed.
                    int childWidth = child.state[5];
                    int childHeight = child.state[6];
                    cellX += ( cellWidth - childWidth ) / 2;
                    cellY += ( cellHeight - childHeight ) / 2;
                    child.setBounds( cellX, cellY, childWidth, childHeight );
                }
            }
        }

        // Every child is placed, including disabled ones, and counts toward overflow.
        int totalItems = children.size();
        int visibleCells = rows * columns;

        // Overflow happens when more children exist than the rows that fit can show.
        if ( visibleCells < totalItems ) {
            overflowing = true;
            // Scroll range is the hidden rows times the row pitch: 3 rows needed, 2 shown, cell
            // 30, gap 4 gives 34.
            group = ( numRows - rows ) * ( layoutParams[2] + cellHeight );
            if ( scrollBar != null  ) scrollBar.max = group;   
            firstVisible = 0;
            lastVisible = visibleCells - 1;
            for( int i = 0; i < totalItems; i++ ) {
                Widget child = (Widget)( children.elementAt(i) );
                // Children past the visible cells are flagged true, that is, out of view.
                child.setVisible( i >= visibleCells );
            }
        } else {
            overflowing = false;
            if ( scrollBar != null ) scrollBar.max = 0;
            
            firstVisible = 0;
            lastVisible =( totalItems - 1 );
            // Without overflow, every child is flagged in view.
            for( int i = 0; i < totalItems; i++ ) {
                Widget child = (Widget)( children.elementAt(i) );
                child.setVisible( false );
            }
        }
    }

    /**
     * Unlike enter and move collection, exit collection has no active or visibility filter, so
     * every descendant with a state[21] op is reported.
     */
    private void collectExitTargets( Widget child, Vector targets, Vector ids ) {
        if ( child.state[21] > 0 ) {
            targets.addElement( child );
            ids.addElement( new Integer( child.state[21] ) );
        }

        // Children of nested panels come after the panel's own entry.
        if ( child instanceof LayoutPanel )
            ( (LayoutPanel ) child ).collectAllExitTargets( targets, ids );
    }

    /**
     * Walks each direct child, and through collectExitTargets every deeper panel as well.
     */
    private void collectAllExitTargets( Vector targets, Vector ids ) {
        int l = children.size();

        for( int i = 0; i < l; i++ ) {
            Widget child = (Widget)( children.elementAt(i) );
            collectExitTargets( child, targets, ids );
        }
    }
    
    /**
     * Width of a child. A script op in state[24] takes precedence over the stored content width
     * plus horizontal padding.
     */
    private int measureWidth( Widget child, int max ) {
        int x;
        // The op gets the child's state[33] and its state[13].
        if ( child.state[24] != 0 ) {
            synchronized ( context.engine ) {
                int[] args = {child.state[33], child.state[13]};
                x = context.engine.callOp( child.state[24], args );
            }
        } else {
            // Without an op: content width state[14] plus left and right padding.
            x = child.state[14] + child.state[9] + child.state[11];
        }

        // A max of 0 or less means no cap; layoutSlots passes the remaining box width here.
        if ( x > max && max > 0 ) x = max;

        return x;
    }

    /**
     * Looks up a child by its layer field (set by addChildWithId); with duplicate ids, the
     * earliest child wins.
     */
    private Widget findChildById( int id ) {
        Widget child = null;
        int l = children.size();

        for( int i = 0; i < l; i++ ) {
            child = ( Widget ) children.elementAt(i);
            // Returns null when no child matches, which layoutSlots treats as an empty slot.
            if ( child.layer == id ) return child;
        }

        return null;
    }

    /**
     * Links a newly added child to this panel and requests a redraw.
     */
    private void adoptChild( Widget child ) {
        child.parent = this;
        // state[17] holds nesting depth, one more than the parent's; it is set only for the child
        // itself, not for the child's own subtree.
        child.state[17] = state[17] + 1;
        requestUpdate();
    }
    
    /**
     * Repaints Drawable children that are in view, recursing into nested panels; children flagged
     * out of view are skipped with their subtrees.
     */
    private void refreshChildren() {
        int i = children.size();
        for( int k = 0; k < i; k++ ) {
            Widget child;
            child = ( Widget )( children.elementAt( k ) );
            // The flag is false for children in view.
            if ( !child.isVisible() ) {
                if ( child instanceof Drawable ) ( ( Drawable ) ( child ) ).paint();
                if ( child instanceof LayoutPanel) ( ( LayoutPanel ) ( child ) ).refreshChildren();
            }
        }        
    }
    
    /**
     * Dispatches on the layout type in layoutParams[0]. Type 0 only recurses into enabled nested
     * panels; values with no case here, such as 16 from setTileLayout, lay out nothing.
     */
    private void layoutChildren() {
        // layoutHorizontal and layoutWrapped lay out nested panels themselves; grid types do not.
        switch( layoutParams[0] ) {
        // Type 0 keeps children where they are but still lets nested panels run their own layouts.
        case 0: {
            int s = children.size();
            for( int i = 0; i < s; i++ ) {
                Widget child = (Widget)( children.elementAt(i) );

                if ( !child.disabled ) {
                    if ( child instanceof LayoutPanel )
                        ( (LayoutPanel)(child) ).layoutChildren();
                }                    
            }
            break;
        }

        case 1: {
            layoutHorizontal();
            break;
        }

        case 2: {
            layoutWrapped();
            break;		
        }

        case 4: {
            layoutCells();
            break;
        }
            
        case 8: {
            layoutCellsAdaptive(); 
            break;    
        }
            
        case 17: {
            layoutSlots();         
            break;
        }                
        }
    }

    /**
     * The state array and label are passed to Widget unchanged.
     */
    public LayoutPanel( GameVm context, int layer, int[] state, String label ) {
        super( context, layer, state, label );
        // Panels start out resizing to their content, and grids and alignment stretch any child
        // panel to its cell or slot.
        reportsEvents = true;
    }

    /**
     * The copy gets layer 0, a cloned state array and no label; copyTo fills in the rest.
     */
    @Override
    public Widget copy( GameVm context ) {
        LayoutPanel widgetCopy = new LayoutPanel( context, 0, cloneState(), null );
        copyTo( widgetCopy );
        return widgetCopy;
    }


    /**
     * Returns the child's state array itself rather than a copy; an index outside 0..size-1 makes
     * elementAt throw ArrayIndexOutOfBoundsException.
     */
    public Object getChildState( int index ) {
        return ( ( Widget )( children.elementAt( index ) ) ).state;
    }

    /**
     * Moving the panel changes every descendant's absolute position, so the cached coordinates are
     * refreshed before the scroll bar is placed.
     */
    @Override
    public void setPosition( int x, int y ) {
        super.setPosition( x, y );
        // Hit tests read state[7] and state[8], which updateChildBounds fills in from each child's
        // absolute position.
        updateChildBounds();

        if ( scrollBar != null ) {
            // Only the position of the scroll bar is updated here; setBounds also sets its height.
            switch ( scrollBar.step ) {
            case 1: {
                scrollBar.setPosition( ( state[5] - scrollBar.state[14] ) / 2, 0 );
                break;
            }

            case 2: {
                scrollBar.setPosition( state[5] - scrollBar.state[14], 0 );
                break;
            }
            }
        }        	
    }

    /**
     * Resizing also refreshes descendants' absolute coordinates, and the scroll bar is stretched
     * to the new panel height.
     */
    @Override
    public void setBounds( int x, int y, int width, int height ) {
        super.setBounds( x, y, width, height );
        updateChildBounds();

        if ( scrollBar != null ) {
            switch ( scrollBar.step ) {
            case 1: {
                // Step 1 centres the bar: panel 200 wide with a bar 10 wide puts it at x=95.
                scrollBar.setBounds( ( state[5] - scrollBar.state[14] ) / 2, 0, scrollBar.state[14], state[6] );
                break;
            }

            case 2: {
                scrollBar.setBounds( state[5] - scrollBar.state[14], 0, scrollBar.state[14], state[6] );
                break;
            }							
            }
        }
    }

    /**
     * Sets all six parameters at once; what indexes 4 and 5 mean depends on the type (rows and
     * columns for type 4, cell size for type 8).
     */
    public void setLayoutParams( int type, int spacingX, int spacingY, int alignment, int rowsOrCellWidth, int columnsOrCellHeight ) {
        layoutParams[0] = type;    
        layoutParams[1] = spacingX;
        layoutParams[2] = spacingY;
        layoutParams[3] = alignment;
        layoutParams[4] = rowsOrCellWidth;
        layoutParams[5] = columnsOrCellHeight;
    }

    /**
     * Type 1 collects enter targets, 2 exit targets (tags unused) and 4 move targets; other
     * types collect nothing.
     */
    public void collectTargets( int type, Vector targets, Vector ids, Vector tags ) {
        // Each direct child is tested by the collector for the type; the collectors recurse on
        // their own.
        int s = children.size();
        if ( s <= 0 ) return;

        for( int i = 0; i < s; i++ ) {
            Widget child = (Widget)(children.elementAt(i));

            switch ( type ) {
            case 1: {
                collectEnterTargets( child, targets, ids );
                break;
            }

            case 2: {
                collectExitTargets( child, targets, ids );
                break;
            }

            case 4: {
                collectMoveTargets( child, targets, ids, tags );
                break;
            }
            }
        }
    }

    /**
     * Also makes this panel the bar's parent; a null bar throws NullPointerException at that
     * assignment.
     */
    public void setScrollBar( Counter scrollBar ) {
        this.scrollBar = scrollBar;
        // The bar is not added to children, so layouts skip it and the code handles it separately.
        scrollBar.parent = this;
    }

    /**
     * Appends at the end and adopts the child, so it gets the next grid cell or stack position.
     */
    public void addChild( Widget child ) {
        children.addElement( child );
        adoptChild( child );
    }


    /**
     * Adds number independent copies of widget; zero or a negative count adds nothing.
     */
    public void addCopies( Widget widget, int number ) {
        for( int i = 0; i < number; i++ ) {
            Widget copy = widget.copy( context );
            addChild( copy );
            // state[30] gets each copy's 0-based index, written after the copy has been added.
            copy.state[30] = i;
        }
    }

    /**
     * Scrolls so that childToScroll comes into view while focus moves from child. It acts only
     * when the target is flagged out of view or, in a vertical panel, straddles an edge.
     * firstVisible and lastVisible must be valid indexes, or elementAt throws.
     */
    public void scrollToChild( Widget child, Widget childToScroll ) {
        if ( child == childToScroll ) return;
        // A straddling target crosses either the top edge (y<0 with its bottom below 0) or the
        // bottom edge (top above state[6] with its bottom beyond it).
        boolean straddlesEdge = false;

        if ( vertical ) {
            if ( (childToScroll.state[4] < 0 && childToScroll.state[4] + childToScroll.state[6] > 0 ) ||
                 (childToScroll.state[4] < state[6] && childToScroll.state[4] + childToScroll.state[6] > state[6] ) )
                straddlesEdge = true;
        }

        int newPosition;
        // A target already fully in view leaves the scroll position unchanged.
        if ( childToScroll.isVisible() || straddlesEdge ) {
            // newPosition is the dy passed to scrollBy, where positive moves content down and
            // lowers the scroll index.
            Widget firstShown = ( Widget ) ( children.elementAt( firstVisible ) );
            Widget lastShown = ( Widget ) ( children.elementAt( lastVisible ) );

            // For the first child, a dy equal to the scroll index brings the index back to 0, that
            // is, to the top.
            if ( children.elementAt( 0 ) == childToScroll ) {      
                newPosition = ( scrollBar != null ? scrollBar.index : 0 );  
            } else if ( childToScroll == children.elementAt( children.size() - 1 )) {
                // This simplifies to newPosition = lastShown bottom - target bottom: with
                // lastShown ending at 180 and the target at 240, dy=-60, which aligns the target's
                // bottom with it.
                int offset = lastShown.state[4] + lastShown.state[6] - firstShown.state[4] - childToScroll.state[4] - childToScroll.state[6];
                newPosition = ( ( Widget ) ( children.elementAt( firstVisible ) ) ).state[4] + offset;
            } else if ( childToScroll.state[4] < child.state[4] ) {
                if ( child.isVisible() ) {
                    if ( childToScroll.state[4] < child.state[4])
                        newPosition = -childToScroll.state[4] + firstShown.state[4] + firstShown.state[6];
                    else
                        newPosition = -child.state[4] + lastShown.state[4];	  
                } else {
                    // For a target at y=-12, dy=12 puts it at y=0.
                    if ( straddlesEdge ) { 
                        newPosition = -childToScroll.state[4];
                    } else {
                        newPosition = -childToScroll.state[4] + firstShown.state[4];
                    }
                }
            } else if ( child.isVisible() ) {
                if ( childToScroll.state[4] > child.state[4] )
                    newPosition = -child.state[4] + firstShown.state[4];
                else
                    newPosition = -child.state[4] + lastShown.state[4] + lastShown.state[6];
            } else {
                // Straddling example: panel 200 high, target at 190 and 30 high gives
                // dy=-190-30+200=-20.
                newPosition = ( straddlesEdge ? -childToScroll.state[4] - childToScroll.state[6] + state[6] : lastShown.state[4] + lastShown.state[6] - childToScroll.state[4] - childToScroll.state[6] );
            }

            // scrollBy clamps this delta to the scroll bar's range and recomputes the visible
            // range.
            scrollBy( 0, newPosition );
        }
    }

    /**
     * Returns each child's state array, in child order.
     */
    public Object[] toArray() {
        int l = children.size();
        Object[] array = new Object[l];

        for( int i = 0; i < l; i++ ) {
            array[i] = ( ( Widget ) ( children.elementAt( i ) ) ).state;
        }
        return array;
    }

    /**
     * Matches by identity, not equals; -1 when the widget is not a direct child.
     */
    public int indexOf( Widget child ) {
        int s = children.size();

        for( int i = 0; i < s; i++ ) {
            if ( child == children.elementAt(i) ) return i;
        }

        return -1;
    }

    /**
     * Returns the child widget itself; elementAt throws for an index outside the Vector.
     */
    public Object getChild( int index ) {
        return children.elementAt( index );
    }

    /**
     * Type 8 fits as many cells of the given size as the box holds, and alignment 256 is set with
     * it.
     */
    public void setGridLayout( int spacingX, int spacingY, int cellWidth, int cellHeight ) {
        layoutParams[0] = 8;
        layoutParams[1] = spacingX;
        layoutParams[2] = spacingY;
        layoutParams[4] = cellWidth;
        layoutParams[5] = cellHeight;
        layoutParams[3] = 256;
    }

    /**
     * The id goes into layer after adding, so findChildById and layoutSlots can find the child.
     */
    public void addChildWithId( Widget child, int id ) {
        addChild( child );
        child.layer = id;
    }

    /**
     * Affects only how move targets are collected.
     */
    public void setFixed( boolean fixed ) {
        this.fixed = fixed;	
    }

    /**
     * Returns the child widgets themselves, not their state arrays as toArray does.
     */
    public Object[] getChildStates() {
        Object[] array = new Object[children.size()];
        children.copyInto( array );
        return array;
    }

    /**
     * Re-adding through addChild adopts the child again, which recomputes its depth and requests
     * an update.
     */
    public void moveChildToEnd( int index ) {
        Widget child = ( Widget ) ( children.elementAt( index ) );
        children.removeElementAt( index );
        addChild( child );
    }

    /**
     * Shifting the panel changes absolute positions, so the descendants' cached coordinates are
     * refreshed.
     */
    @Override
    public void translate( int dx, int dy ) {
        super.translate( dx, dy );
        updateChildBounds();
    }

    /**
     * Type 17: parameters 1 and 2 are the gaps after the top and before the bottom slot, and 3 and
     * 4 the gaps beside the left and right slots. Because applyAlignment reads layoutParams[3] as
     * the alignment, the left gap also selects an alignment case there.
     */
    public void setSlotLayout( int topGap, int bottomGap, int leftGap, int rightGap ) {
        layoutParams[0] = 17;
        layoutParams[1] = topGap;
        layoutParams[2] = bottomGap;
        layoutParams[3] = leftGap;
        layoutParams[4] = rightGap;
    }

    /**
     * Does nothing unless there is a scroll bar with a positive range.
     */
    public void resetScroll( Widget child ) {
        if ( scrollBar != null && scrollBar.max > 0 ) {
            // The index is zeroed before scrolling, so scrollBy clamps the scroll as if starting
            // from the top.
            scrollBar.index = 0;
            scrollToChild( ( Widget ) children.elementAt( 0 ), child );
        }
    }

    /**
     * An index above size() makes insertElementAt throw ArrayIndexOutOfBoundsException.
     */
    public void insertChild( Widget child, int index ) {
        children.insertElementAt( child, index );
        adoptChild( child );
    }

    public Counter getScrollBar() {
        return scrollBar;
    }

    /**
     * Moves the child at index to the front, where it gets the first cell or stack position on the
     * next layout.
     */
    public void moveChildToStart( int index ) {
        Widget child = ( Widget ) ( children.elementAt( index ) );
        children.removeElementAt( index );
        insertChild( child, 0 );
    }

    // Shifts all children, clamped to the scroll bar's range, and recomputes the visible range
    public void scrollBy( int x, int y ) {
        // Both indexes are recomputed from the children's new positions in the loop below.
        firstVisible = -1;
        lastVisible = -1;

        // Without a scroll bar, dy is applied unclamped.
        if ( scrollBar != null ) {
            // Content moving up (negative y) raises the index. With index 10, max 44 and y=-40,
            // 50>44, so y becomes -34 and the index stops at 44.
            if ( scrollBar.index - y > scrollBar.max ) {
                y = scrollBar.index - scrollBar.max;
                scrollBar.index = scrollBar.max;
            } else {
                // With index 10 and y=25 the index would be -15, so it is clamped to 0 and y
                // becomes 10, just enough to reach the top.
                int oldIndex = scrollBar.index;  
                scrollBar.index -= y;
                if ( scrollBar.index < 0 ) {
                    scrollBar.index = 0;
                    y = oldIndex;
                }
            }
        }

        int s = children.size();
        boolean visible;

        // Only y is clamped; x is applied as given.
        for( int i = 0; i < s; i++ ) {
            Widget child = ( Widget )( children.elementAt( i ) );
            child.setPosition( child.state[3] + x, child.state[4] + y );

            // Vertical panels count a partly shown child as in view; horizontal ones require the
            // child to be fully inside.
            if ( vertical ) {
                visible = GameUtils.rectIntersects( 0, 0, state[5], state[6], child.state[3], child.state[4], child.state[5], child.state[6] );
            } else {
                visible = GameUtils.rectContainsRect( 0, 0, state[5], state[6], child.state[3], child.state[4], child.state[5], child.state[6] );
            }

            // In-view children get the false flag, which hit tests and enter collection treat as
            // shown.
            if ( visible ) {
                child.setVisible( false );
                if ( firstVisible == -1 ) firstVisible = i;   
                if ( i == s - 1 && lastVisible == -1 ) {   
                    lastVisible = i;
                }
            } else {
                // lastVisible becomes the child just before the first out-of-view child that
                // follows an in-view one; it stays -1 when nothing is in view.
                child.setVisible( true );
                if ( lastVisible == -1 && firstVisible != -1 ) {   
                    lastVisible = i - 1;     
                }
            }
        }

        // Positions changed, so the cached absolute coordinates must be refreshed before hit
        // testing.
        updateChildBounds();
    }

    /**
     * Removes the first occurrence of child; the cleanup below runs even when the widget was not a
     * child.
     */
    public void removeChild( Widget child ) {
        // Removed from the Vector first, so the child is not part of the next layout.
        children.removeElement( child );

        // A nested panel is detached, which clears its own children and scroll bar and runs its
        // callback.
        if ( child instanceof LayoutPanel ) {
            ( (LayoutPanel) child).detach();
        } else {
            // Plain widgets get their state[22] op run and lose focus here; nested panels do both
            // inside detach.
            if ( child.state[22] > 0 ) {
                synchronized ( context.engine ) {
                    int[] args = {child.state[33]};
                    context.engine.callOp( child.state[22], args );
                }
            }

            // The screen is looked up from the child, and focus on the removed child is cleared.
            Panel screen = child.getScreen();
            if ( screen != null && screen.activeChild == child ) screen.activeChild = null;
        }

        // Removing a child changes layout, so an update is requested before the child is
        // unregistered.
        requestUpdate();
        child.unregister();   
        context.removeObject( child );
    }

    /**
     * Returns the first widget under the point, using cached absolute coordinates. Nested active
     * panels are searched before the panel itself; when nothing inside matches, the scroll bar of
     * an overflowing panel is tried.
     */
    public Widget findChildAt( int x, int y ) {
        Widget found = null;
        int s = children.size();
        for( int i = 0; i < s; i++ ) {
            Widget child = ( Widget ) ( children.elementAt( i ) );
            // Outside the "AndroidSmall" model, while the active VM is "ui_chat_check_msg",
            // inactive children and their subtrees are skipped entirely.
            if ( !SanguoCanvas.getUiModel().equals( "AndroidSmall" ) && GameVm.getActiveName().equals("ui_chat_check_msg") && !child.active )  continue;

            // Inactive panels are not searched for children but can still match below as a widget.
            if ( child instanceof LayoutPanel && child.active ) {
                found = ( ( LayoutPanel )( child ) ).findChildAt(x, y);
                if ( found == null ) {
                    LayoutPanel lp = (LayoutPanel)child;
                    // The scroll bar is hit only when it has state[27] or state[28] equal to 1,
                    // the same flags children need.
                    if ( lp.overflowing && lp.scrollBar != null  ) {
                        if(((lp.scrollBar.state[27] == 1 || lp.scrollBar.state[28] == 1) && GameUtils.rectContains( lp.scrollBar.state[7], lp.scrollBar.state[8], lp.scrollBar.state[5], lp.scrollBar.state[6], x, y ))){
                            return lp.scrollBar;
                        }
                    }
                }
            }     
            
            if ( found != null ) {
                return found;
            }
            
            // A child is hit only when it has one of these flags set, is flagged in view, and its
            // rectangle at state[7] and state[8] contains the point.
            if ((child.state[27] == 1 || child.state[28] == 1) && !child.isVisible() && GameUtils.rectContains( child.state[7], child.state[8], child.state[5], child.state[6], x, y ) ) {
                return child;
            }
        }
        return null;
    }
    
    /**
     * Scrolls so that the child after lastVisible moves to lastVisible's position, showing one
     * more item at the end.
     */
    public void scrollToNext() {
        if ( lastVisible > -1 && lastVisible + 1 < children.size() ) {
            Widget last = (Widget)children.elementAt( lastVisible );
            Widget next = (Widget)children.elementAt( lastVisible + 1 );            
            // With last at y=60 and next at y=104, dy=-44.
            scrollBy( 0, last.state[4] - next.state[4] );
        }
    }

    /**
     * Like findChildAt but without the state[27]/[28] flags, so any in-view widget under the point
     * can be returned. A scroll bar of an overflowing panel matches by rectangle alone.
     */
    public Widget findFocusableAt( int x, int y ) {
        Widget found = null;
        int s = children.size();

        for( int i = 0; i < s; i++ ) {
            Widget child = ( Widget ) ( children.elementAt( i ) );
            // Same model and active VM filter as findChildAt.
            if ( !SanguoCanvas.getUiModel().equals( "AndroidSmall" ) && GameVm.getActiveName().equals("ui_chat_check_msg") && !child.active ) continue;

            // The nested panel is searched first; a found descendant wins over the panel.
            if ( child instanceof LayoutPanel && child.active ) {
                found = ( ( LayoutPanel ) ( child ) ).findFocusableAt( x, y );
                if ( found == null ) {
                    LayoutPanel lp = ( LayoutPanel ) child;
                    if ( lp.overflowing && lp.scrollBar != null ) {
                        if ( GameUtils.rectContains( lp.scrollBar.state[7], lp.scrollBar.state[8], lp.scrollBar.state[5], lp.scrollBar.state[6], x, y ) ) {
                            return lp.scrollBar;		  
                        }
                    }
                }
            }

            if (found != null ) return found;

            // A panel whose rectangle contains the point is searched again, even if it is
            // inactive; it returns itself only when nothing inside matches and it is overflowing,
            // so a scrollable area can take focus.
            if ( !child.isVisible() && GameUtils.rectContains( child.state[7], child.state[8], child.state[5], child.state[6], x, y ) ) {
                if ( child instanceof LayoutPanel ) {
                    found = ( ( LayoutPanel ) ( child ) ).findFocusableAt( x, y );
                    // A non-overflowing panel with no match inside lets the search continue to
                    // later children.
                    if ( found == null && ( ( LayoutPanel ) child ).overflowing ) return child;
                } else {
                    return child;   
                }
            }
        }
        return null;
    }
    
    /**
     * Mirrors scrollToNext: the child before firstVisible moves to firstVisible's position, with a
     * positive dy.
     */
    public void scrollToPrevious() {
        if ( firstVisible > -1 && firstVisible > 0 ) {
            Widget previous = (Widget)children.elementAt( firstVisible - 1 );
            Widget first = (Widget)children.elementAt( firstVisible );
            // With previous at y=-40 and first at y=4, dy=44.
            scrollBy( 0, first.state[4] - previous.state[4] );
        }
    }
    
    /**
     * Left empty, so panels do nothing on an update.
     */
    public void onUpdate() {}

    /**
     * Type 1 lays children in a row with the given gap; the alignment goes to layoutParams[3].
     */
    public void setHorizontalLayout( int spacing, int alignment ) {
        layoutParams[0] = 1;
        layoutParams[1] = spacing;
        layoutParams[3] = alignment;
    }

    /**
     * Walks nested panels and resets each one's scroll: toward the focused widget when it is a
     * direct child, otherwise toward the first child.
     */
    public void updateFocus() {
        Panel p = getScreen();
        // Without a screen, the panel itself is used when it is a Panel; if both fail, p is null
        // and p.activeChild throws NullPointerException.
        if ( p == null && this instanceof Panel ) p = (Panel)(this);
        
        // Nothing is reset when no widget has focus.
        if ( p.activeChild != null ) {
            int s = children.size();
            for( int i = 0; i < s; i++ ) {
                Widget child = ( Widget ) ( children.elementAt( i ) );

                if ( child instanceof LayoutPanel ) {
                    LayoutPanel lp = ( LayoutPanel ) ( child );
                    // contains checks only the panel's direct children, not deeper descendants.
                    if ( lp.children.contains( p.activeChild ) ) {
                        lp.resetScroll( p.activeChild );
                    } else if ( lp.children.size() > 0 ) {
                        lp.resetScroll( ( Widget ) ( lp.children.elementAt( 0 ) ) );
                    }
                    // Recursion lets deeper panels reset their own scroll too.
                    lp.updateFocus();
                }
            }
        }
    }

    /**
     * Type 2 is the wrapped vertical stack; its gap goes to layoutParams[2].
     */
    public void setVerticalLayout( int spacing, int alignment ) {
        layoutParams[0] = 2;
        layoutParams[2] = spacing;
        layoutParams[3] = alignment;
    }

    /**
     * Releases every child with its scripts and rewinds the scroll bar, but keeps the panel itself
     * registered, unlike detach.
     */
    public void reattachToParent() {
        clearChildren( getScreen() );
        // Resets the scroll bar, since the content it scrolled has been removed.
        if ( scrollBar != null ) scrollBar.reset();
        requestUpdate();
    }

    /**
     * Type 4 grid with fixed rows and columns; the spacing in layoutParams[1] and [2] is kept from
     * earlier settings.
     */
    public void setCellLayout( int rows, int columns ) {
        layoutParams[0] = 4;
        layoutParams[4] = rows;
        layoutParams[5] = columns;
    }
    
    /**
     * Caches each descendant's absolute position in state[7] and state[8] for hit testing,
     * recursing through nested panels and their scroll bars.
     */
    public void updateChildBounds() {
        int s = children.size();

        for( int i = 0; i < s; i++ ) {
            Widget child = ( Widget ) ( children.elementAt( i ) );

            // Parents are updated before children, as the loop order and recursion run.
            child.state[7] = child.getAbsoluteX();
            child.state[8] = child.getAbsoluteY();   

            if ( child instanceof LayoutPanel ) {
                LayoutPanel lp = ( LayoutPanel ) child;
                lp.updateChildBounds();

                if ( lp.scrollBar != null ) {
                    lp.scrollBar.state[7] = lp.scrollBar.getAbsoluteX();   
                    lp.scrollBar.state[8] = lp.scrollBar.getAbsoluteY();
                }
            }
        }
    }

    /**
     * Sets type 16 with a rows-by-columns tile grid that layoutTiles reads.
     */
    public void setTileLayout( int rows, int columns ) {
        layoutParams[0] = 16;
        layoutParams[4] = rows;
        layoutParams[5] = columns;
    }

    /**
     * Removes the panel and everything under it: children first, then its own scroll bar, then its
     * own state[22] script, then focus and registration.
     */
    public void detach() {
        Panel screen = getScreen();
        clearChildren( screen );

        // This panel's own scroll bar is released like a nested panel's in clearChildren.
        releaseScrollBar( scrollBar, screen );
      
        // The panel's own script runs after everything below it has been released.
        if ( state[22] > 0 ) {
            synchronized ( context.engine ) {
                int[] args = {state[33]};
                context.engine.callOp( state[22], args );
            }
        }
      
        // Focus is cleared before unregistering, so the screen does not keep a removed panel as
        // its active child.
        if ( screen != null && screen.activeChild == this ) screen.activeChild = null;
        unregister();   
        context.removeObject( this );
    }

    /**
     * Paints the panel itself first, so children painted afterwards are not covered by it.
     */
    public void prepare() {
        if ( this instanceof Drawable ) ( ( Drawable ) ( this ) ).paint();
        refreshChildren();
    }

    /**
     * Alignment runs after layout because it reads the sizes and positions that layout has just
     * set.
     */
    public void layout() {
        layoutChildren();
        applyAlignment();
    }
    
    /**
     * Adjusts positions after layout, using the alignment code in layoutParams[3]: 0 recurses
     * only, 256 stretches, 512 centres horizontally and 1024 centres vertically. It then places
     * the scroll bar by its step.
     */
    public void applyAlignment() {
        int s = children.size();
        int adjustX = 0;

        // When overflowing on the "AndroidLargeNew" or "AndroidNew" models, widths shrink by 4
        // pixels.
        if ( !SanguoCanvas.getUiModel().equals( "AndroidSmall" ) ) {
            if ( overflowing ) {
                if ( SanguoCanvas.getUiModel().equals( "AndroidLargeNew" ) ) {
                    adjustX = 4;
                } else if ( SanguoCanvas.getUiModel().equals( "AndroidNew" ) ) {
                    adjustX = 4;
                }
            }
        }

        // Codes other than 0, 256, 512 and 1024 move no children and skip the recursion, but the
        // scroll bar is still placed.
        switch ( ( layoutParams[3] ) ) {
        // Code 0 touches only enabled nested panels, letting their own alignment run.
        case 0: {
            for( int i = 0; i < s; i++ ) {
                Widget child = ( Widget ) ( children.elementAt( i ) );
        
                if ( !child.disabled )
                    if ( child instanceof LayoutPanel )
                        ( ( LayoutPanel ) ( child ) ).applyAlignment();
            }
            break;
        }
            
        // For the horizontal type, the inner width is split into equal slots after the gaps: width
        // 100, padding 2+2, gap 4 and 3 children give (100-4-8)/3=29.
        case 256: {
            int slotWidth = 0;
            // With no children, slotWidth stays 0.
            if ( layoutParams[0] == 1 && s > 0 ) {
                slotWidth = ( state[5] - state[9] - state[11] - ( s - 1 ) * layoutParams[1] ) / s;  
            } 

            for( int i = 0; i < s; i++ ) {
                Widget child = ( Widget ) ( children.elementAt( i ) );
              
                if ( child.disabled ) continue;
      
                // Vertical stacks stretch each child to the inner width and keep its x, y and
                // height.
                if ( layoutParams[0] == 2 ) {
                    if( !SanguoCanvas.getUiModel().equals( "AndroidSmall" ) )
                        child.setBounds( child.state[3], child.state[4], state[5] - state[9] - state[11] - adjustX, child.state[6] );
                    else
                        child.setBounds( child.state[3], child.state[4], state[5] - state[9] - state[11], child.state[6] );
    
                } else if ( layoutParams[0] == 1 ) {
                    // In the example, slot i starts at 2+33*i, and a child 20 wide is centred at
                    // 6+33*i.
                    int posX = state[9];   
                    int slotX = posX + ( layoutParams[1] + slotWidth ) * i;   											   
                    int centerX = ( slotWidth - child.state[5] ) / 2;
                    posX += centerX + ( layoutParams[1] + slotWidth ) * i;
                    int childWidth = child.state[5];

                    // Children that report events fill their whole slot instead of being centred.
                    if ( child.reportsEvents ) {
                        posX = slotX;		
                        childWidth = slotWidth;
                    }

                    child.setBounds( posX, child.state[4], childWidth, child.state[6] );
                }

                if ( child instanceof LayoutPanel )
                    ( ( LayoutPanel )( child ) ).applyAlignment();
            }
            break;
        } 
        // Horizontal centring offsets the current x by half the free inner width; outside
        // "AndroidSmall" the width also shrinks by adjustX.
        case 512: {
            for( int i = 0; i < s; i++ ) {
                Widget child = ( Widget ) ( children.elementAt( i ) );

                if ( !child.disabled ) {
                    // Inner width 96 with a 40-wide child adds 28 to its x.
                    if(!SanguoCanvas.getUiModel().equals( "AndroidSmall" ))
                        child.setBounds( child.state[3] + ( state[5] - state[9] - state[11] - child.state[5] ) / 2, child.state[4], child.state[5] - adjustX, child.state[6] );
                    else
                        child.setPosition( child.state[3] + ( state[5] - state[9] - state[11] - child.state[5] ) / 2, child.state[4] );

                    if ( child instanceof LayoutPanel )
                        ( ( LayoutPanel )( child ) ).applyAlignment();
                }	        
            }
            break;
        }

        // Vertical centring offsets the current y by half the free inner height; width is
        // unchanged.
        case 1024: {
            for( int i = 0; i < s; i++ ) {
                Widget child = ( Widget ) ( children.elementAt( i ) );

                if ( child.disabled ) continue;

                // Inner height 60 with a 20-high child adds 20 to its y.
                child.setPosition( child.state[3], child.state[4] + ( state[6] - state[10] - state[12] - child.state[6] ) / 2 );
                if ( child instanceof LayoutPanel )
                    ( ( LayoutPanel ) child ).applyAlignment();
            }
            break;
        }
        }

        // Placed last, so the bar follows the panel's final size.
        if ( scrollBar != null ) {
            switch ( scrollBar.step ) {
            case 1: {
                scrollBar.setBounds( ( state[5] - scrollBar.state[14] ) / 2, 0, scrollBar.state[14], state[6] );
                break;          
            }
            case 2: {
                scrollBar.setBounds( state[5] - scrollBar.state[14], 0, scrollBar.state[14], state[6] );
                break;
            } 
            }
        }
    }

    /**
     * Places children on a rows-by-columns grid by each child's quad: column, row, column span,
     * row span, then top, bottom, left and right insets. Children without a quad are skipped.
     */
    public void layoutTiles() {
        int x = state[9];
        int y = state[10];

        int boxWidth = state[5] - state[9] - state[11];
        int boxHeight = state[6] - state[10] - state[12];

        // layoutParams[5] of 0, or a box narrower than the column count (column width 0), makes
        // the divisions below throw ArithmeticException.
        int columnWidth = boxWidth / layoutParams[5];
        int rowHeight = boxHeight / layoutParams[4];
        int coveredWidth = columnWidth*layoutParams[5];
        // The width lost to integer division goes to the tiles in the last column: boxWidth 103
        // over 4 columns gives 25 each, 100 covered and 103%25+1=4 extra.
        int extraPixels = boxWidth % columnWidth + 1;
        int l = children.size();
     
        for( int i = 0; i < l; i++ ) {
            Widget child = ( Widget )( children.elementAt( i ) );

            if ( child.quad == null ) continue;
            // Width is the span of columns minus the left and right insets; height is the span of
            // rows minus the top and bottom insets.
            int width = child.quad[2] * columnWidth - child.quad[6] - child.quad[7];
            int height = child.quad[3] * rowHeight - child.quad[4] - child.quad[5];
            int childX = x + child.quad[0] * columnWidth + child.quad[6];
            int childY = y + child.quad[1] * rowHeight + child.quad[4];

            // A tile whose span ends at the covered width (for example column 2 spanning 2 of 4)
            // gets the extra pixels.
            if ( ( child.quad[0] + child.quad[2]) * columnWidth == coveredWidth ) width += extraPixels;

            // As in placeGrid, event-reporting children fill the tile, and others keep their own
            // size centred in it.
            if ( child.reportsEvents ) {
                child.setBounds( childX, childY, width, height );
            } else {
                int childWidth = child.state[5];
                int childHeight = child.state[6];
                childX += ( width - childWidth ) / 2;
                childY += ( height - childHeight ) / 2;
                child.setBounds( childX, childY, childWidth, childHeight );
            }
        }
    }
    
    // Slot ids: 0 top, 1 bottom, 2 left, 3 right, 4 the remaining center area
    public void layoutSlots() {
        // Slots are laid out in order top, bottom, left, right and centre, each taking space from
        // the remaining box.
        int x = state[9];
        int y = state[10];
        int boxWidth = state[5] - state[9] - state[11];
        int boxHeight = state[6] - state[10] - state[12];

        // Missing slots are null and leave their space to the others.
        Widget slot0 = findChildById( 0 );
        Widget slot1 = findChildById( 1 );
        Widget slot2 = findChildById( 2 );
        Widget slot3 = findChildById( 3 );
        Widget slot4 = findChildById( 4 );    

        // The top slot spans the full inner width; its measured height is capped by the box, and
        // the box shrinks below it by that height plus gap 1.
        if ( slot0 != null ) {
            // The width is set before the nested layout so it can measure against the final width.
            slot0.state[5] = boxWidth;
            if ( slot0 instanceof LayoutPanel && !slot0.disabled ) ( ( LayoutPanel ) ( slot0 ) ).layoutChildren();
            // A boxHeight of 0 leaves the height uncapped.
            int cellHeight = measureHeight( slot0, boxWidth, boxHeight );
            slot0.setBounds( x, y, boxWidth, cellHeight );
            y += slot0.state[6] + layoutParams[1];
            boxHeight -= slot0.state[6] + layoutParams[1];
        }

        // The bottom slot sits at the panel's bottom padding; only the remaining height shrinks,
        // because y stays just below the top slot.
        if ( slot1 != null ) {
            slot1.state[5] = boxWidth;
            if ( slot1 instanceof LayoutPanel && !slot1.disabled ) ( ( LayoutPanel ) ( slot1 ) ).layoutChildren();
            int childHeight = measureHeight( slot1, boxWidth, boxHeight );

            // Panel 200 high, bottom padding 5 and a slot 30 high put it at y=165.
            slot1.setBounds( x, state[6] - childHeight - state[12], boxWidth, childHeight );
            boxHeight -= slot1.state[6] + layoutParams[2];
        }

        // The left slot takes its measured width, capped by the remaining width, and the full
        // remaining height; a height of 0 falls back to its measured height.
        if ( slot2 != null ){
            if ( slot2 instanceof LayoutPanel && !slot2.disabled ) ( ( LayoutPanel )( slot2 ) ).layoutChildren();
            int w = measureWidth( slot2, boxWidth );   
            // x then moves past the slot and its gap for the right and centre slots.
            slot2.setBounds( x, y, w, boxHeight == 0 ? measureHeight( slot2, w, boxHeight ) : boxHeight );
            x += slot2.state[5] + layoutParams[3];
            boxWidth -= slot2.state[5] + layoutParams[3];
        }

        // The right slot is measured the same way and is anchored against the right padding.
        if ( slot3 != null ) {
            if ( slot3 instanceof LayoutPanel && !slot3.disabled ) ( ( LayoutPanel ) ( slot3 ) ).layoutChildren();
            int w = measureWidth( slot3, boxWidth );
            int h = boxHeight == 0 ? measureHeight( slot3, w, boxHeight) : boxHeight;

            // Panel 200 wide, right padding 5 and a slot 40 wide put it at x=155.
            slot3.setBounds( state[5] - w - state[11], y, w, h );
            boxWidth -= slot3.state[5] + layoutParams[4];
        }

        // The centre slot fills whatever box remains after the edge slots.
        if ( slot4 != null ) {
            // Bounds are set before the nested layout so that it sees the final box.
            slot4.setBounds( x, y, boxWidth, boxHeight );
            if ( slot4 instanceof LayoutPanel && !slot4.disabled ) ( ( LayoutPanel ) ( slot4 ) ).layoutChildren();
            // Set again because a nested panel that reports events resizes itself during its
            // layout, and the slot must keep the remaining box.
            slot4.setBounds( x, y, boxWidth, boxHeight );
        }

        // A zero remaining width means the width comes from content: the wider of top and bottom,
        // or side gaps plus left, right and centre widths. The result goes to state[14], which
        // measureWidth reads.
        if ( boxWidth == 0 ) {
            int w = 0;
            if ( slot0 != null ) w = slot0.state[5];    
            if ( slot1 != null ) { if ( w < slot1.state[5] ) w = slot1.state[5]; }
            
            int slotsWidth = layoutParams[3] + layoutParams[4];
      
            if ( slot2 != null )  slotsWidth += slot2.state[5];
            if ( slot3 != null ) slotsWidth += slot3.state[5];
            if ( slot4 != null ) slotsWidth += slot4.state[5];          
            if ( w < slotsWidth ) w = slotsWidth;
            state[14] = w;
        }

        // A zero remaining height means the height comes from content: the tallest middle slot,
        // plus both gaps and the top and bottom heights.
        if ( boxHeight == 0 ) {
            int h = 0;
            
            if ( slot2 != null )  h = slot2.state[6];   
            if ( slot3 != null ) { if ( h < slot3.state[6] ) h = slot3.state[6]; }
            if ( slot4 != null ) { if ( h < slot4.state[6] ) h = slot4.state[6]; }

            // Both vertical gaps are counted even when the top or bottom slot is missing.
            h += layoutParams[1] + layoutParams[2];
            
            if ( slot0 != null ) h += slot0.state[6];            
            if ( slot1 != null ) h += slot1.state[6];
            
            // Stored as content height in state[16], which measureHeight adds padding to when a
            // parent measures this panel.
            state[16] = h;
        }
    }
}
