package biz.c24.io.api.presentation;

import biz.c24.io.api.ParserError;
import biz.c24.io.api.ParserException;
import biz.c24.io.api.Utils;
import biz.c24.io.api.data.Attribute;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.ContentModelEnum;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.GenericStringDataType;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * Base of the chain of loaders that turns SAX events into data objects. Each loader handles the
 * events meant for it and passes the others on to the next loader of the chain. The state of the
 * element being read lives in the current {@link DefaultContext}; a loader that takes charge of an
 * element makes itself the context's loader, and then receives the element's text and children.
 */
class ChainedLoader {

    private ChainedLoader next;
    private ParseListener listener;

    /**
     * Builds the chain that SAXSource sends its events to. The expected type loader comes first,
     * since it pushes the context of each new element. The xsi:nil and xsi:type loaders come before
     * the type-specific loaders, because they can stop an element or change the type those loaders
     * create. The batch loader comes last, so that it wraps the loader that the complex object
     * loader has just made current.
     */
    static ChainedLoader buildChainForSAX(boolean strictNamespaces,
                                          boolean unknownComponentsAllowed,
                                          ParseListener listener,
                                          boolean elementOrderValidationEnabled,
                                          boolean skipWrongData,
                                          boolean populateOptionalDefaultValues,
                                          boolean populateOptionalFixedValues) {
        // Each chain call returns its receiver, so the nested expression links the loaders from
        // the innermost outward and yields the expected type loader as the head.
        ChainedLoader chain = new ExpectedTypeLoader(strictNamespaces, unknownComponentsAllowed,
                elementOrderValidationEnabled, skipWrongData)
            .chain(new XsiNilLoader()
            .chain(new XsiTypeLoader()
            .chain(new SimpleObjectLoader(populateOptionalDefaultValues, populateOptionalFixedValues)
            .chain(new AnyObjectLoader(elementOrderValidationEnabled, unknownComponentsAllowed)
            .chain(new ComplexObjectLoader(elementOrderValidationEnabled, unknownComponentsAllowed,
                    populateOptionalDefaultValues, populateOptionalFixedValues)
            .chain(new BatchLoader(listener)))))));
        // Setting the listener on the head passes it down to every loader of the chain.
        chain.setListener(listener);
        return chain;
    }

    /**
     * Sets the loader that receives the events this one passes on.
     * @return this loader
     */
    ChainedLoader chain(ChainedLoader next) {
        // This replaces any previous link, and the loaders after the old one are no longer reached
        // from here.
        this.next = next;
        return this;
    }

    /**
     * Sets the listener on this loader and the rest of the chain.
     */
    public void setListener(ParseListener listener) {
        this.listener = listener;
        if (null != next) next.setListener(listener);
    }

    public void onStartElement(TagName name) throws SAXException {
        // The last loader has no next one, so events it passes on are dropped.
        if (null != next) next.onStartElement(name);
    }

    public void onEndElement(TagName name) throws SAXException {
        if (null != next) next.onEndElement(name);
    }

    /**
     * Receives a finished child (name and object) or, with a null name, the text of the current
     * element.
     */
    public void receive(TagName name, Object data) throws SAXException {
        if (null != next) next.receive(name, data);
    }

    /**
     * Buffers character data in the current context, which delivers it to its loader when the
     * next element starts or the current one ends.
     */
    public void receive(char[] ch, int start, int length) {
        // Text is not passed along the chain. It goes to the current context, whichever loader
        // receives it.
        DefaultContext.getContext().append(ch, start, length);
    }

    /* ---------------------- logging and errors ---------------------- */

    protected void debug(String message) {
        Logger log = DefaultContext.getContext().getLog();
        if (null != log) log.debug(message);
    }

    protected void warning(String message) {
        Logger log = DefaultContext.getContext().getLog();
        if (null != log) log.warn(message);
    }

    /**
     * Records a failure on the current context; it reaches the document when the context is
     * popped.
     */
    protected void onError(String reason) {
        DefaultContext context = DefaultContext.getContext();
        // The check avoids building the message when debug logging is off.
        if (null != context.getLog() && context.getLog().isEnabledFor(Level.DEBUG)) {
            debug("Error: " + reason);
        }
        // The failure is recorded even when there is no log.
        context.addFailure(reason);
    }

    /**
     * Records the errors the exception carries, or else its message, on the current context.
     */
    protected void onError(ParserException e) {
        ParserError[] errors = e.getErrors();
        // Structured errors take precedence. The message is used only when the exception carries
        // none.
        if (null != errors && 0 < errors.length) {
            DefaultContext.getContext().addFailure(errors);
            return;
        }
        String message = e.getMessage();
        // With no message, the cause's text is used. The node, when known, is put in front of the
        // message.
        if (null == message && null != e.getCause()) message = e.getCause().toString();
        onError(null != e.getNode() ? e.getNode() + ": " + message : message);
    }

    /* ------------------------ rejected data ------------------------- */

    /**
     * Keeps a child that could not be added to the current target under a stand-in declaration
     * named by the parse listener, placed where the rejected element is declared.
     * @param element declaration of the rejected child, or null if unknown
     */
    protected void addWrongElement(TagName name, Element element, Object data) {
        // Complex data is kept as a complex child, and anything else as a string.
        keepWrongElement(name, element, data, !(data instanceof ComplexDataObject));
    }

    /**
     * Keeps a simple value that could not be added to the current target as a string child.
     */
    protected void addWrongSimpleElement(TagName name, Element element, Object data) {
        keepWrongElement(name, element, data, true);
    }

    /**
     * Keeps content text the current target's type could not parse as a string child.
     */
    protected void addWrongContent(TagName name, String content) {
        keepWrongElement(name, null, content, true);
    }

    /**
     * Keeps an attribute value that was refused as a string attribute under a name from the parse
     * listener, placed at its position among the tag's attributes. A name already holding a
     * rejected value gets a number, so no value is lost.
     * @param index position of the attribute in the SAX attributes of the tag
     */
    protected void addWrongAttribute(TagName name, int index, String value) {
        ComplexDataObject target = DefaultContext.getContext().getTarget();
        if (null == target) return;
        String base = generateFailedName(name.getName());
        String failedName = base;
        // This finds the first name that is undeclared or holds no value. If "error" and "error1"
        // both hold values, "error2" is used. A name that is declared but empty is reused.
        for (int i = 1; target.containsAttrDecl(failedName) && target.isAttrPresent(failedName); i++) {
            failedName = base + i;
        }
        // A declaration is added only for a new name, optional and single, with string type.
        if (!target.containsAttrDecl(failedName)) {
            Attribute decl = new Attribute(failedName, 0, 1, GenericStringDataType.getInstance(),
                LoaderUtils.createAnyModel(name.getUri()));
            // The index is clamped to 0 through the count, so an index past the end appends the
            // declaration.
            target.addAttrDecl(decl, Math.max(0, Math.min(index, target.getAttrDeclCount())));
        }
        target.setAttr(failedName, value);
        DefaultContext context = DefaultContext.getContext();
        if (null != context.getLog() && context.getLog().isEnabledFor(Level.DEBUG)) {
            debug("Adding attribute value '" + Utils.escape(value) + "' of '" + name + "' as bad data '" + failedName + "'");
        }
    }

    private void keepWrongElement(TagName name, Element element, Object data, boolean simple) {
        DefaultContext context = DefaultContext.getContext();
        ComplexDataObject target = context.getTarget();
        if (null == target) return;
        String original = null != element ? element.getName() : name.getName();
        TagName failedName = new TagName(generateFailedName(original), "");
        LoaderUtils.addFakeElement(target, element, failedName, data, simple);
        if (null != context.getLog() && context.getLog().isEnabledFor(Level.DEBUG)) {
            debug("Adding value '" + Utils.escape(String.valueOf(data)) + "' as bad data '" + failedName.getName() + "'");
        }
    }

    /**
     * The parse listener names the stand-in for rejected data; without a listener, or when it
     * gives no name, "error" is used.
     */
    private String generateFailedName(String original) {
        String result = null;
        if (null != listener) result = listener.generateFailedName(original);
        // A null name from the listener also falls back to "error".
        return null != result ? result : "error";
    }

    /* ---------------------------- model ----------------------------- */

    /**
     * Returns the value to use for an absent or empty component: its default value if defaults
     * are used and it has one, else its fixed value if fixed values are used, else null.
     */
    protected String resolveDefault(DataComponent component, boolean useDefault, boolean useFixed) {
        if (null == component) return null;
        // When both apply, the default value wins over the fixed value.
        if (useDefault && null != component.getDefaultValue()) return component.getDefaultValue();
        if (useFixed && null != component.getFixedValue()) return component.getFixedValue();
        return null;
    }

    /**
     * Returns false if the parent cannot take another occurrence of the child with the given
     * original name: its maximum cardinality is reached or, when the parent is an element group,
     * the group's content model no longer allows it (a later member of a sequence, or another
     * branch of a choice, is already present). The caller then closes the group, so that the
     * child starts a new occurrence of it. A name the parent does not declare is allowed.
     */
    protected boolean isAllowedElement(ComplexDataObject parent, String name) {
        if (null == parent || null == name) return true;
        int count = parent.getElementDeclCount();
        int index = -1;
        Element decl = null;
        for (int i = 0; i < count; i++) {
            Element e = parent.getElementDecl(i);
            // Declarations are matched by original name, and the first match wins. Counts are then
            // read by the current name.
            if (name.equals(e.getOriginalName())) {
                decl = e;
                index = i;
                break;
            }
        }
        if (null == decl) return true;
        int max = decl.getMaxCardinality();
        // A negative maximum means unbounded, so only a non-negative one can be reached.
        if (0 <= max && parent.getElementCount(decl.getName()) >= max) return false;
        ComplexDataType type = parent.getType();
        if (type.isElementGroup()) {
            if (type.getContentModel() == ContentModelEnum.SEQUENCE) {
                // In a sequence, a later member already present means this child starts a new
                // occurrence of the group.
                for (int i = index + 1; i < count; i++) {
                    if (0 < parent.getElementCount(parent.getElementDecl(i).getName())) return false;
                }
            } else if (type.getContentModel() == ContentModelEnum.CHOICE) {
                // In a choice, any other branch already present rules this child out of this
                // occurrence.
                for (int i = 0; i < count; i++) {
                    if (i != index && 0 < parent.getElementCount(parent.getElementDecl(i).getName())) return false;
                }
            }
        }
        return true;
    }

}//ChainedLoader
