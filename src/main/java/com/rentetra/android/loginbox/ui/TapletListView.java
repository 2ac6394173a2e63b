/*
 * Extends the drag-sort list with an edit mode. The mode turns dragging on or off and pushes the
 * same mode to each taplet row on screen. Typed filter text goes to the adapter's filter, and the
 * adapter is told whether any filter text is set.
 */
package com.rentetra.android.loginbox.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import com.mobeta.android.dslv.DragSortListView;
import com.rentetra.android.loginbox.TapletsArrayAdapter;

public class TapletListView extends DragSortListView {

    private boolean mEditMode;

    public TapletListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Dragging starts off, so rows cannot be reordered until edit mode is turned on.
        setEditMode(false);
    }

    public boolean isEditMode() {
        return mEditMode;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public void setEditMode(boolean editMode) {
        mEditMode = editMode;
        setDragEnabled(editMode);
        // Only rows attached as children at this moment are reached, and rows created afterwards
        // are not touched by this loop. A child counts as a row when it is a TapletView, or a
        // ViewGroup whose first child is a TapletView.
        for(int i = 0; i<getChildCount(); i++){
            View child = getChildAt(i);
            if (child instanceof TapletView) {
                ((TapletView)child).setEditMode(editMode);
            } else if(child instanceof ViewGroup) {
            	if(((ViewGroup)child).getChildCount() > 0){
            		if ((((ViewGroup)child).getChildAt(0)) instanceof TapletView) {
            			TapletView tapletView = (TapletView) ((ViewGroup)child).getChildAt(0);
            			tapletView.setEditMode(editMode);
            		}
            	}
            }
        }
    }

    @Override
    public void setFilterText(String filterText){
        boolean hasFilterText = false; 
        if (filterText != null && filterText.length() > 0){
            hasFilterText = true;
        }
        ((TapletsArrayAdapter)getInputAdapter()).setmFilterApplied(hasFilterText);

        if (isTextFilterEnabled() && getInputAdapter() instanceof Filterable) {
            Filter filter = ((Filterable)getInputAdapter()).getFilter();
            filter.filter(filterText);
        }
    }
}
