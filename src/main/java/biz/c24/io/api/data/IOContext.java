package biz.c24.io.api.data;

import biz.c24.io.api.Utils;

/**
 * This class forms a wrapper around a data object instance and a data component.
 * An IOContext instance provides enough information to be able to store
 * a data instance or convert it to some form of textual/binary
 * representation.<br />
 * The IOContext also allows you to pass through a parent
 * data object. This can be useful for some readers and writers which need a
 * little more information than just the object itself.
 *
 */

public class IOContext implements Comparable {
    
    private DataComponent component;
    
    private Object instance;
    
    private ComplexDataObject parent;
    
    public IOContext() {
        
    }
    
    /**
     * Takes the parent and component from the object itself; obj must not be null.
     */
    public IOContext(ComplexDataObject obj) {
        this(obj.getParent(), obj, obj.getDefiningElementDecl());
    }
    
    public IOContext(ComplexDataObject parent, Object instance, DataComponent component) {
        this.parent = parent;
        this.instance = instance;
        this.component = component;
    }

    public ComplexDataObject getParent() {
        return parent;
    }

    public Object getInstance() {
        return instance;
    }

    public DataComponent getComponent() {
        return component;
    }

    public void setParent(ComplexDataObject parent) {
        this.parent = parent;
    }

    public void setInstance(Object instance) {
        this.instance = instance;
    }

    public void setComponent(DataComponent component) {
        this.component = component;
    }

    /**
     * Hashes the fields equals compares; an array instance, which equals compares by content,
     * adds nothing.
     */
    public int hashCode() {
        return (getInstance() instanceof Object[] ? 0 : Utils.objectHashCode(getInstance()))
                ^ Utils.objectHashCode(getComponent()) ^ Utils.objectHashCode(getParent());
    }

    public boolean equals(Object obj) {
        // Equal when instance, component and parent all match through Utils.equals.
        if ((obj != null) && (obj instanceof IOContext)) {
            IOContext context = (IOContext)obj;
            return (Utils.equals(context.getInstance(), getInstance()) &&
                    Utils.equals(context.getComponent(), getComponent()) &&
                    Utils.equals(context.getParent(), getParent()));
        }
        return false;
    }

    public String toString() {
        if (getInstance() != null) {
            return getInstance().toString();
        } else {
            return "null instance";
        }
    }

    /**
     * Orders by instance only. Throws ClassCastException if o is not an IOContext, and returns 0
     * when either instance is not Comparable, so such contexts tie.
     */
    public int compareTo(Object o) {
        IOContext ioc = (IOContext)o;
        if (getInstance() instanceof Comparable && ioc.getInstance() instanceof Comparable) {
            return ((Comparable)getInstance()).compareTo((Comparable)ioc.getInstance());
        } else {
            return 0; // Can't compare non-Comparable objects    
        }
    }

}
