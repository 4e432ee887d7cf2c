/*
 * Tracks one swipe state per string id so that reused SwipeRevealLayout views can be bound to an
 * id and shown open or closed as that id was last left. bindLayout attaches a layout to an id,
 * restores its state and installs a drag listener that writes each new state into the shared map.
 * When sync is enabled, that listener calls closeOthers, which closes every other layout once more
 * than one id counts as open.
 */
package com.zenlerio.jio.jioswitch.ui.elements.SwipeLayout;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SwipeLayoutManager {

    ////////////////////////////
    // Bind IDs to states     //
    ////////////////////////////
    // Each ID can associate to only one state
    private Map<String, Integer> states;
    /**
     * Current layout for each id; a layout sits under at most one id because bindLayout first
     * removes it from any earlier id.
     */
    private Map<String, SwipeRevealLayout> layouts;
    private Set<String> lockedIds;

    private volatile boolean syncEnabled;
    private final Object lock;

    public SwipeLayoutManager() {
        this.states = Collections.synchronizedMap(new HashMap<String, Integer>());
        this.layouts = Collections.synchronizedMap(new HashMap<String, SwipeRevealLayout>());
        this.lockedIds = Collections.synchronizedSet(new HashSet<String>());

        this.syncEnabled = false;
        this.lock = new Object();
    }



    public void bindLayout(final SwipeRevealLayout layout, final String id) {
        if(layout.isOpen())
            layout.requestLayout();
        // Removes the entry left from the id this reused layout showed before, so the map never
        // holds one layout under two ids.
        this.layouts.values().remove(layout);
        this.layouts.put(id, layout);
        layout.reset();
        layout.setDragStateChangeListener(new SwipeRevealLayout.DragStateListener() {
            @Override
            public void onDragStateChanged(int state) {
                states.put(id, state);
                if(SwipeLayoutManager.this.syncEnabled) {
                    closeOthers(id, layout);
                }
            }
        });

        // An id seen for the first time starts in state 0 and is shown closed without animation; a
        // known id is restored from its recorded state.
        if(!this.states.containsKey(id)) {
            this.states.put(id, 0);
            layout.close(false);
        }
        else {
            final int state = this.states.get(id);
            // States 0, 1 and 4 are shown closed, all others open
            if (state == 0 ||
                    state == 1 ||
                    state == 4)
                layout.close(false);
            else
                layout.open(false);
        }
        // Drag is locked only for ids found in lockedIds.
        layout.setLockDrag(this.lockedIds.contains(id));
    }

    public void setSyncEnabled(boolean syncEnabled) {
        this.syncEnabled = syncEnabled;
    }

    private void closeOthers(final String id, final SwipeRevealLayout layout) {

        synchronized (this.lock) {
            // Acts only when two or more ids are open. For example, if A is in state 2 and B just
            // reached 2, the count is 2, so A is reset to 0 and its layout is closed with
            // animation while B stays open.
            if (countOpen() > 1) {

                for (Map.Entry<String, Integer> entry : this.states.entrySet()) {
                    if (!entry.getKey().equals(id)) {
                        entry.setValue(0);
                    }
                }

                for (SwipeRevealLayout swipe : this.layouts.values()) {
                    if (swipe != layout)
                        swipe.close(true);
                }
            }
        }
    }

    // Counts the layouts in state 2 or 3
    private int countOpen() {
        int count = 0;
        for (int state : this.states.values()) {
            if (state == 2 || state == 3)
                ++count;
        }
        return count;
    }
}
