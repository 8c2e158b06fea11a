package biz.c24.io.api.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A lazily built message for {@link ValidationEvent ValidationEvents} and parser errors.
 * <p>
 * The parts given to the constructor and to {@link #with(Object)} are only kept; they are
 * turned into text, one after the other, when the message is first asked for. Most events are
 * never read, so the cost of rendering their values is only paid for those that are.
 * </p>
 * <pre>
 *   new EventMessage("found ").with(count).with(" characters, required ").with(size)
 * </pre>
 */
public class EventMessage implements Serializable
{
    /**
     * The parts not yet rendered. After rendering the list holds just the text, so parts added
     * later are appended to it.
     */
    private transient List parts;

    /**
     * Creates an empty message, whose text is "".
     */
    public EventMessage()
    {
    }

    /**
     * Creates a message that starts with the given text.
     *
     * @param text the start of the message
     */
    public EventMessage(String text)
    {
        with(text);
    }

    /**
     * Appends a part to the message. The part is rendered with String.valueOf when the text is
     * first needed, so a null part reads "null".
     *
     * @param part the part to append
     * @return this message, to chain further parts
     */
    public EventMessage with(Object part)
    {
        // Created with the first part, so a message that never gets one has no list and reads "".
        if (parts == null)
            parts = new ArrayList(4);
        parts.add(part);
        return this;
    }

    /**
     * @return the whole text of the message, the same as {@link #toString()}
     */
    public String getMessage()
    {
        return toString();
    }

    /**
     * Renders the parts into the text of the message.
     *
     * @return the whole text of the message
     */
    public String toString()
    {
        if (parts == null)
            return "";
        // A lone String is returned as it is; this is also the state after rendering, so later
        // calls come here.
        if (parts.size() == 1 && parts.get(0) instanceof String)
            return (String) parts.get(0);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < parts.size(); i++)
            sb.append(parts.get(i));
        String text = sb.toString();
        // keep only the rendered text, so the parts are not rendered again
        parts.clear();
        parts.add(text);
        return text;
    }

    // The parts need not be serializable, so only the rendered text is written.
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.defaultWriteObject();
        // Null marks a message with no parts, so it reads back without a list rather than with one
        // empty part.
        out.writeObject(parts == null ? null : toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        String text = (String) in.readObject();
        // Restores the text as the single part, the same state as after rendering.
        if (text != null)
            with(text);
    }
}
