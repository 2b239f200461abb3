/*
 * Checks the Schedule model types on their own: an update through updateWith keeps each value the
 * update leaves null, children join and leave a parent Activity through its activity list, and a
 * Reservation update moves it to another resource.
 */
package com.branerix.component.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

import com.branerix.component.shared.Schedule.Activity;
import com.branerix.component.shared.Schedule.Reservation;
import com.branerix.component.shared.Schedule.Resource;

public class ScheduleTest {

    /**
     * Builds an activity whose name equals its id, with legend "L", completion 50 and the given
     * children, so tests can check which of these values an update keeps.
     */
    private static Activity activity(String id, Date start, Date end, Activity... children) {
        return new Activity(id, id, start, end, false, "L", 50, null, null, Arrays.asList(children), true);
    }

    @Test
    public void activityUpdateChangesOnlyWhatItCarries() {
        Activity activity = activity("A", new Date(1000), new Date(2000));
        // The update carries only the id, a new end and false flags; the asserts below show that
        // name, start, legend and completion are kept, the end is replaced and isEnabled is false
        // afterwards.
        activity.updateWith(new Activity("A", null, null, new Date(3000), false, null, null, null, null, null, false));
        assertEquals("A", activity.getName());
        assertEquals(new Date(1000), activity.getStart());
        assertEquals(new Date(3000), activity.getEnd());
        assertEquals("L", activity.getLegend());
        assertEquals(Integer.valueOf(50), activity.getCompletion());
        assertFalse(activity.isEnabled());

        Resource resource = new Resource("R", "Crane", false, 2, null, null);
        // Name and quantity are null in the update, so "Crane" and 2 survive it.
        resource.updateWith(new Resource("R", null, true, null, null, null));
        assertEquals("Crane", resource.getName());
        assertEquals(Integer.valueOf(2), resource.getQuantity());
    }

    @Test
    public void childrenAddedLaterLeaveTheirParentOneByOne() {
        Activity child = activity("C1", null, null);
        Activity root = activity("R", null, null, child);
        Activity added = activity("C2", null, null);
        // Adding through the list from getActivities sets the parent; the root stops being
        // selectable once it has children, while the leaf stays selectable.
        root.getActivities().add(added);
        assertSame(root, added.getParent());
        assertFalse(root.isSelectable());
        assertTrue(added.isSelectable());

        // GanttChart deletes children this way; the loop ends only if each removal takes effect.
        int removed = 0;
        // The bound of 3 stops the loop if a removal leaves the child in the list; two children
        // mean exactly two passes.
        while (!root.getActivities().isEmpty() && removed < 3) {
            root.getActivities().get(0).removeFromParent();
            removed++;
        }
        assertEquals(2, removed);
        assertEquals(0, root.getNumChildItems());
        // The child passed to the constructor loses its parent too, not only the one added later.
        assertNull(child.getParent());
    }

    @Test
    public void childrenAddedTogetherLeaveTheirParent() {
        Activity root = activity("R", null, null);
        Activity added = activity("C1", null, null);
        // addAll must set the parent just as add does, or removeFromParent would leave the child
        // counted.
        root.getActivities().addAll(Arrays.asList(added));
        assertSame(root, added.getParent());
        added.removeFromParent();
        assertEquals(0, root.getNumChildItems());
    }

    @Test
    public void reservationUpdateMovesItToTheNewResource() {
        Reservation stored = new Reservation("R1", "A", false);
        // The four-argument form carries R2 as the new resource; after updateWith the stored
        // reservation reports R2 and still has activity "A".
        Reservation move = new Reservation("R1", "R2", "A", false);
        stored.updateWith(move);
        assertEquals("R2", stored.getNewResource());
        assertEquals("A", stored.getActivity());
    }
}
