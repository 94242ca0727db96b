/*
 * Fills the list in recycler_main with the subclass's adapter, in a two-column grid, once the base
 * onCreate has set the layout.
 */
package com.ixlerel.dev636428.app798604;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

/**
 * A screen that shows a grid of entries: a DetachingRecyclerView laid out by a
 * ColumnGridLayoutManager, above the ad container R.id.contentAdLayout.
 */
public abstract class AndromoRecyclerActivity extends AndromoActivity {
    /**
     * Set in onCreate and null before it.
     */
    protected RecyclerView recyclerView;

    /** The adapter of the screen's entries. */
    protected abstract RecyclerView.Adapter createAdapter();

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.recycler_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Works only after super.onCreate, which calls setContentLayout and so inflates
        // recycler_main.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        recyclerView.setAdapter(createAdapter());
    }
}
