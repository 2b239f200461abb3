package com.branerix.component.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * The data of a Gantt chart: a tree of activities, a tree of resources, the reservations that put
 * activities on resources, the constraints between activities and the legends that colour them.
 * Changes come as {@link Update}s whose entries carry the id of the entry they change, the new
 * values (null for "unchanged") and a delete flag. Shared by client and server.
 */
public class Schedule implements Serializable {

    /**
     * Parses a date text in the given format; the client charts hand in one based on
     * DateTimeFormat, since java.text is not available there.
     */
    public interface DateProvider {
        Date parse(String format, String dateTime);
    }

    private static DateProvider s_dateProvider;

    /**
     * One provider for all schedules of the page or server.
     */
    public static void setDateProvider(DateProvider dateProvider) {
        s_dateProvider = dateProvider;
    }

    /**
     * A child list that makes its owner the parent of every entry added to it, so that
     * removeFromParent works for children added later through getActivities().add.
     */
    private static final class Children<T extends Item> extends ArrayList<T> {
        private final Item m_owner;

        Children(Item owner, List<T> items) {
            m_owner = owner;
            if (items != null) {
                for (T item : items) {
                    add(item);
                }
            }
        }

        @Override
        public boolean add(T item) {
            adopt(item);
            return super.add(item);
        }

        @Override
        public void add(int index, T item) {
            adopt(item);
            super.add(index, item);
        }

        @Override
        public boolean addAll(Collection<? extends T> items) {
            for (T item : items) {
                adopt(item);
            }
            return super.addAll(items);
        }

        @Override
        public boolean addAll(int index, Collection<? extends T> items) {
            for (T item : items) {
                adopt(item);
            }
            return super.addAll(index, items);
        }

        private void adopt(Item item) {
            item.m_parent = m_owner;
        }
    }

    /**
     * An activity or resource: an id, optional properties shown in the view's columns, and
     * children.
     */
    public abstract static class Item implements Serializable {
        private String m_id;
        private List<Property> m_properties;
        private Item m_parent;

        protected Item(String id, List<Property> properties) {
            m_id = id;
            m_properties = properties;
        }

        public String getId() {
            return m_id;
        }

        public List<Property> getProperties() {
            return m_properties;
        }

        /**
         * Null for a root, and for an entry that was never added to a parent.
         */
        public Item getParent() {
            return m_parent;
        }

        public Item getChildItem(int index) {
            return getChildren().get(index);
        }

        public int getNumChildItems() {
            return getChildren().size();
        }

        /**
         * Takes this entry out of its parent's child list. Does nothing for a root.
         */
        public void removeFromParent() {
            if (m_parent != null) {
                m_parent.getChildren().remove(this);
                m_parent = null;
            }
        }

        protected abstract List<? extends Item> getChildren();

        /**
         * Copies the id and the properties of the update where they are not null.
         */
        protected void updateItem(Item update) {
            if (update.m_id != null) {
                m_id = update.m_id;
            }
            if (update.m_properties != null) {
                m_properties = update.m_properties;
            }
        }
    }

    public static class Activity extends Item {

        /**
         * A coloured part of an activity bar, from start to end in percent of the bar.
         */
        public static class Division implements Serializable {
            private final double m_start;
            private final double m_end;
            private final String m_legend;

            public Division(double start, double end, String legend) {
                m_start = start;
                m_end = end;
                m_legend = legend;
            }

            public double getStart() {
                return m_start;
            }

            public double getEnd() {
                return m_end;
            }

            public String getLegend() {
                return m_legend;
            }
        }

        private String m_name;
        private Date m_start;
        private Date m_end;
        private boolean m_delete;
        private String m_legend;
        private Integer m_completion;
        private List<Division> m_divisions;
        private boolean m_enabled;
        private final List<Activity> m_activities;

        /**
         * An empty activity, to be filled with updateWith.
         */
        public Activity() {
            this(null, null, null, null, false, null, null, null, null, null, true);
        }

        /**
         * As an update, null values leave the updated activity's value as it is.
         *
         * @param completion percentage done, or null for none
         * @param activities child activities, or null for none
         */
        public Activity(String id, String name, Date start, Date end, boolean delete, String legend,
                Integer completion, List<Division> divisions, List<Property> properties,
                List<Activity> activities, boolean enabled) {
            super(id, properties);
            m_name = name;
            m_start = start;
            m_end = end;
            m_delete = delete;
            m_legend = legend;
            m_completion = completion;
            m_divisions = divisions;
            m_enabled = enabled;
            m_activities = new Children<Activity>(this, activities);
        }

        public String getName() {
            return m_name;
        }

        public Date getStart() {
            return m_start;
        }

        public Date getEnd() {
            return m_end;
        }

        public boolean getDelete() {
            return m_delete;
        }

        /**
         * The id of the legend that gives the bar its colour.
         */
        public String getLegend() {
            return m_legend;
        }

        public Integer getCompletion() {
            return m_completion;
        }

        public List<Division> getDivisions() {
            return m_divisions;
        }

        public boolean isEnabled() {
            return m_enabled;
        }

        /**
         * Only an activity without children can be selected, moved or resized: a parent's span
         * follows its children.
         */
        public boolean isSelectable() {
            return m_activities.isEmpty();
        }

        /**
         * The children; adding to this list makes this activity their parent.
         */
        public List<Activity> getActivities() {
            return m_activities;
        }

        @Override
        protected List<? extends Item> getChildren() {
            return m_activities;
        }

        /**
         * Takes every non-null value of the update and its enabled state. Children and the delete
         * flag stay as they are.
         */
        public void updateWith(Activity update) {
            updateItem(update);
            if (update.m_name != null) {
                m_name = update.m_name;
            }
            if (update.m_start != null) {
                m_start = update.m_start;
            }
            if (update.m_end != null) {
                m_end = update.m_end;
            }
            if (update.m_legend != null) {
                m_legend = update.m_legend;
            }
            if (update.m_completion != null) {
                m_completion = update.m_completion;
            }
            if (update.m_divisions != null) {
                m_divisions = update.m_divisions;
            }
            m_enabled = update.m_enabled;
        }
    }

    public static class Resource extends Item {
        private String m_name;
        private boolean m_delete;
        private Integer m_quantity;
        private final List<Resource> m_resources;

        /**
         * As an update, null values leave the updated resource's value as it is.
         *
         * @param resources child resources, or null for none
         */
        public Resource(String id, String name, boolean delete, Integer quantity,
                List<Property> properties, List<Resource> resources) {
            super(id, properties);
            m_name = name;
            m_delete = delete;
            m_quantity = quantity;
            m_resources = new Children<Resource>(this, resources);
        }

        public String getName() {
            return m_name;
        }

        public boolean getDelete() {
            return m_delete;
        }

        public Integer getQuantity() {
            return m_quantity;
        }

        /**
         * The children; adding to this list makes this resource their parent.
         */
        public List<Resource> getResources() {
            return m_resources;
        }

        @Override
        protected List<? extends Item> getChildren() {
            return m_resources;
        }

        /**
         * Takes every non-null value of the update. Children and the delete flag stay.
         */
        public void updateWith(Resource update) {
            updateItem(update);
            if (update.m_name != null) {
                m_name = update.m_name;
            }
            if (update.m_quantity != null) {
                m_quantity = update.m_quantity;
            }
        }
    }

    /**
     * An activity placed on a resource. A stored reservation's resource is its new resource; an
     * update moves the reservation from its old resource to its new one.
     */
    public static class Reservation implements Serializable {
        private String m_oldResource;
        private String m_newResource;
        private final String m_activity;
        private final boolean m_delete;

        public Reservation(String resource, String activity, boolean delete) {
            this(resource, resource, activity, delete);
        }

        public Reservation(String oldResource, String newResource, String activity, boolean delete) {
            m_oldResource = oldResource;
            m_newResource = newResource;
            m_activity = activity;
            m_delete = delete;
        }

        public String getOldResource() {
            return m_oldResource;
        }

        public String getNewResource() {
            return m_newResource;
        }

        public String getActivity() {
            return m_activity;
        }

        public boolean getDelete() {
            return m_delete;
        }

        public void updateWith(Reservation update) {
            m_oldResource = update.m_oldResource;
            m_newResource = update.m_newResource;
        }
    }

    /**
     * A dependency between two activities, by id.
     */
    public static class Constraint implements Serializable {
        public enum Type {
            start_start, start_end, end_start, end_end, same_activity
        }

        private final String m_from;
        private final String m_to;
        private final Type m_type;
        private final boolean m_delete;

        public Constraint(String from, String to, Type type, boolean delete) {
            m_from = from;
            m_to = to;
            m_type = type;
            m_delete = delete;
        }

        public String getFrom() {
            return m_from;
        }

        public String getTo() {
            return m_to;
        }

        public Type getType() {
            return m_type;
        }

        public boolean getDelete() {
            return m_delete;
        }
    }

    /**
     * A colour (or pattern, as Pattern.parse reads it) with the text that explains it.
     */
    public static class Legend implements Serializable {
        private final String m_id;
        private final String m_color;
        private final String m_description;

        public Legend(String id, String color, String description) {
            m_id = id;
            m_color = color;
            m_description = description;
        }

        public String getId() {
            return m_id;
        }

        public String getColor() {
            return m_color;
        }

        public String getDescription() {
            return m_description;
        }
    }

    /**
     * A named value of an activity or resource, shown in the column with the same id.
     */
    public static class Property implements Serializable {
        private final String m_id;
        private final String m_label;
        private final String m_value;

        public Property(String id, String label, String value) {
            m_id = id;
            m_label = label;
            m_value = value;
        }

        public String getId() {
            return m_id;
        }

        public String getLabel() {
            return m_label;
        }

        public String getValue() {
            return m_value;
        }
    }

    /**
     * A batch of changes of one kind; the getters of the other kinds return null.
     */
    public static class Update implements Serializable {
        private Activity[] m_activities;
        private Resource[] m_resources;
        private Reservation[] m_reservations;
        private Constraint[] m_constraints;

        public Update(Activity[] activities) {
            m_activities = activities;
        }

        public Update(Resource[] resources) {
            m_resources = resources;
        }

        public Update(Reservation[] reservations) {
            m_reservations = reservations;
        }

        public Update(Constraint[] constraints) {
            m_constraints = constraints;
        }

        public Activity[] getActivities() {
            return m_activities;
        }

        public Resource[] getResources() {
            return m_resources;
        }

        public Reservation[] getReservations() {
            return m_reservations;
        }

        public Constraint[] getConstraints() {
            return m_constraints;
        }
    }

    private final Activity m_rootActivity;
    private final Resource m_rootResource;
    private final Reservation[] m_reservations;
    private final Constraint[] m_constraints;
    private final Legend[] m_legends;
    private final boolean m_showGantt;
    private final boolean m_showSchedule;
    private final boolean m_startSchedule;
    private final boolean m_expandAll;
    private final boolean m_showCompletion;
    private final boolean m_deleteAllowed;

    /**
     * @param rootResource null when the schedule has no resources
     * @param showGantt show the activity (Gantt) view
     * @param showSchedule show the resource (schedule) view
     * @param startSchedule select the resource view first
     * @param expandAll expand every row rather than the root only
     * @param showCompletion show the completion of the activities
     * @param deleteAllowed let the user delete entries
     */
    public Schedule(Activity rootActivity, Resource rootResource, Reservation[] reservations,
            Constraint[] constraints, Legend[] legends, boolean showGantt, boolean showSchedule,
            boolean startSchedule, boolean expandAll, boolean showCompletion, boolean deleteAllowed) {
        m_rootActivity = rootActivity;
        m_rootResource = rootResource;
        m_reservations = reservations;
        m_constraints = constraints;
        m_legends = legends;
        m_showGantt = showGantt;
        m_showSchedule = showSchedule;
        m_startSchedule = startSchedule;
        m_expandAll = expandAll;
        m_showCompletion = showCompletion;
        m_deleteAllowed = deleteAllowed;
    }

    public Activity getRootActivity() {
        return m_rootActivity;
    }

    public Resource getRootResource() {
        return m_rootResource;
    }

    public Reservation[] getReservations() {
        return m_reservations;
    }

    public Constraint[] getConstraints() {
        return m_constraints;
    }

    public Legend[] getLegends() {
        return m_legends;
    }

    public boolean getShowGantt() {
        return m_showGantt;
    }

    public boolean getShowSchedule() {
        return m_showSchedule;
    }

    public boolean getStartSchedule() {
        return m_startSchedule;
    }

    public boolean getExpandAll() {
        return m_expandAll;
    }

    public boolean getShowCompletion() {
        return m_showCompletion;
    }

    public boolean getDeleteAllowed() {
        return m_deleteAllowed;
    }
}
