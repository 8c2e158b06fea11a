/*
 * Loads the XML attributes of the element being read into its complex data object. receive reads
 * the SAX attributes from the tag name held in the current context and calls addAttribute for each
 * one that has a local name; postSchemaValidationInfoset then fills absent optional attributes
 * with default or fixed values. addAttribute matches each name to a declaration, with namespace
 * tie-breaking. Failing that it builds a declaration from an AnyAttribute wildcard, then tries
 * attribute groups, and otherwise reports the attribute as wrong. The anyNameReceived flag set in
 * receive changes how addAttribute breaks ties between declarations that share a name.
 */
package biz.c24.io.api.presentation;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.Utils;
import biz.c24.io.api.data.AnyAttribute;
import biz.c24.io.api.data.Attribute;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataModel;
import biz.c24.io.api.data.GenericStringDataType;
import biz.c24.io.api.data.SimpleDataType;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Processor of attribute information.
 */
class AttributeLoader extends RemoteComponentLoader {

   // ANY attributes can be matched in two ways, either you know the
   // exact name you want or you will grab any with the namespace
   private boolean anyNameReceived = false;
   /**
    * These two flags are passed together to resolveDefault in postSchemaValidationInfoset and
    * decide whether an absent optional attribute gets its default or fixed value.
    */
   private boolean populateOptionalDefaultValues;
   private boolean populateOptionalFixedValues;

   /**
    * Constructor.
    * @param unknownComponentsAllowed Override to dynamically extend the existing model
    * structure when encountering undefined attributes
    * @param elementOrderValidationEnabled Enable strict order validation
    * @param populateOptionalDefaultValues Populate absent optional attributes with their default values
    * @param populateOptionalFixedValues Populate absent optional attributes with their fixed values
    */
   public AttributeLoader(boolean unknownComponentsAllowed,
                          boolean elementOrderValidationEnabled,
                          boolean populateOptionalDefaultValues,
                          boolean populateOptionalFixedValues) {
      super(unknownComponentsAllowed, elementOrderValidationEnabled);
      this.populateOptionalDefaultValues = populateOptionalDefaultValues;
      this.populateOptionalFixedValues = populateOptionalFixedValues;
   }

   /**
    * Checks the attributes associated with the current element.
    * @param name Not used
    * @param data Not used
    */
   @Override
   public void receive(TagName name, Object data)
   throws SAXException {
     DefaultContext context = DefaultContext.getContext();
     ComplexDataObject object = context.getTarget();
     // If the parent allows ANY, then one of our attributes could be ANY too
     ComplexDataObject parent = object.getParent();
     // The object's name is absent from the parent type's element declarations, so it was reached
     // through a wildcard. The flag then makes addAttribute skip same-named declarations whose
     // model has no target namespace.
     if(parent != null && !parent.getType().containsElementDecl(object.getName())) {
       // grab any that match the uri
       anyNameReceived = true;
     }

     // Attributes come from the context's tag name, not from the name parameter, which is ignored;
     // null means the tag carried none.
     Attributes attributes = context.getName().getAttributes();
     if (null != attributes) {
        int length = attributes.getLength();
        for (int i=0;i<length;i++) {
           String attName = attributes.getLocalName(i);
     	   // Attributes without a local name are skipped, so addAttribute always gets a non-empty
     	   // name.
     	   if(null!=attName && attName.length()!=0) {
     	     addAttribute(i, object, attName, attributes.getURI(i),attributes.getValue(i));
     	   }
        }
     }
     // Defaults are applied only after all explicit attributes are set, so only attributes still
     // missing are filled.
     postSchemaValidationInfoset(object);
   }

   /** Adds attributes based on the index of an attribute as provided by the SAX Attributes object.
   **/
   private void addAttribute(int i, ComplexDataObject object, String name, String uri, String value) {
      Logger logger = DefaultContext.getContext().getLog();
      // For the schema-instance namespace, nil and type are ignored here. Schema location hints
      // become client properties on the object, and any other name is reported and kept as a wrong
      // attribute.
      if ("http://www.w3.org/2001/XMLSchema-instance".equals(uri)) {
         // Special xml schema instance attributes are treated as client properties
         if (!(name.equals("nil") || name.equals("type"))) {
            if (name.equals("noNamespaceSchemaLocation")) {
               object.putClientProperty("noNamespaceSchemaLocation", value);
               if (logger.isEnabledFor(Level.DEBUG))
                  debug("Adding client property 'noNamespaceSchemaLocation = " + value);
            } else if (name.equals("schemaLocation")) {
               object.putClientProperty("schemaLocation", value);
               if (logger.isEnabledFor(Level.DEBUG))
                  debug("Adding client property 'schemaLocation = " + value);
            } else {
               onError("Unrecognised attribute '" + name + "' from namespace '" + "http://www.w3.org/2001/XMLSchema-instance" + "'");
               addWrongAttribute(new TagName(name, "http://www.w3.org/2001/XMLSchema-instance"), i, value);
            }
         }
      } else {
        if (name.length() != 0) {
           // This is for the case where ANY attribute and target namespace are both present.
           Attribute aDecl = null;
           Attribute aDeclLocal;
           int aDeclCount = object.getAttrDeclCount();
           // The first declaration with this original name is taken. A later one replaces it only
           // when its model's target namespace fits the uri. With no uri, a null or empty target
           // namespace fits; otherwise it must equal the uri. Example: declarations for "a" in X
           // and Y with uri Y gives Y; with uri Z, X stays.
           for (int attrIndex = 0; attrIndex < aDeclCount; attrIndex++) {
              aDeclLocal = object.getAttrDecl(attrIndex);
              if (aDeclLocal.getOriginalName().equals(name)) {
                 if (aDecl == null) {
                    aDecl = aDeclLocal;
                 } else {
                    String targetNamespace = aDeclLocal.getModel().getTargetNamespace();
                    
                    // If we are dealing with a parent of type ANY, declarations without a target namespace are skipped
                    if (anyNameReceived && (targetNamespace == null || targetNamespace.length() == 0)) {
                      continue;
                    }

                    if (uri.length() == 0) {
                      if (targetNamespace == null) {
                        aDecl = aDeclLocal;
                      } else {
                        if (targetNamespace.equals(uri)) {
                          aDecl = aDeclLocal;
                        }
                      }
                    } else {
                      if(uri.equals(targetNamespace)) {
                         aDecl = aDeclLocal;
                      }
                    }
                 }
              }
           }

           // No declaration matched the name, so the declarations are scanned for an AnyAttribute
           // wildcard to build one from.
           if (aDecl == null) {
              if (logger.isEnabledFor(Level.DEBUG)) 
                debug("Looking for any attribute for '" + name + "'");
              Attribute anyAtt = null;
              Attribute currentAtt;
              int eDeclCount = object.getAttrDeclCount();
              // For each attribute, lets see if it is of type any attribute
              for (int declIndex = 0; declIndex < eDeclCount; declIndex++) {
                 currentAtt = object.getAttrDecl(declIndex);
                 if (currentAtt instanceof AnyAttribute) {
                    if (logger.isEnabledFor(Level.DEBUG))
                       debug("Found any attribute for '" + name + "'");
                    // Try dynamically loading any remote component
                    if (hasRemoteComponent()) {
                       // A declaration found remotely is added with the wildcard's cardinality. If
                       // none is found or the name is already declared, the generic declaration
                       // below is tried.
                       Attribute remoteAtt = getRemoteAttribute(uri, name, true);
                       if (null != remoteAtt && !object.containsAttrDecl(remoteAtt.getOriginalName())) {
                          remoteAtt.setMaxCardinality(currentAtt.getMaxCardinality());
                          remoteAtt.setMinCardinality(currentAtt.getMinCardinality());
                          object.addAttrDecl(remoteAtt);
                          if (logger.isEnabledFor(Level.DEBUG))
                             debug("Adding remote attribute declaration '" + name + "'");
                          anyAtt = remoteAtt;
                          break;
                       }
                    }
                    // if we found any attribute, we need to create an attribute with a name
                    if (allowedAny()) {
                       // The generic declaration has a string type. It uses the object's model
                       // when the target namespace equals the uri, otherwise a model created for
                       // that uri.
                       SimpleDataType attType = (SimpleDataType) GenericStringDataType.getInstance();
                       DataModel attModel = object.getModel();
                       if (!Utils.equals(attModel.getTargetNamespace(), uri)) {
                          attModel = LoaderUtils.createAnyModel(uri);
                       }
                       // see if this attribute is namespace qualified
                       Attribute actualAtt;
                       // A namespace-qualified attribute gets an optional local declaration that
                       // refers to a required global one; an unqualified one gets only the
                       // optional local declaration.
                       if (!Utils.empty(uri)) {
                         Attribute globalAtt = new Attribute(name, 1, 1, attType, attModel);
                         actualAtt = new Attribute(name, 0, 1, attType, attModel);
                         actualAtt.setRef(globalAtt);
                       } else {
                         actualAtt = new Attribute(name, 0, 1, attType, attModel);
                       }
                       object.addAttrDecl(actualAtt);
                       if (logger.isEnabledFor(Level.DEBUG))
                          debug("Adding any attribute declaration '" + name + "'");
                       anyAtt = actualAtt;
                       // The scan stops at the first wildcard that yields a declaration. If
                       // allowedAny is false and nothing remote was found, it moves on to later
                       // wildcards.
                       break;
                    }
                 }
              }
              if (null != anyAtt) {
                 try {
                    // The raw value is parsed for the declaration's simple type. Any failure keeps
                    // the raw value as a wrong attribute and reports a ParserException.
                    object.setAttr(name, LoaderUtils.parseObjectAsXML(anyAtt.getSimpleType(), value));
                 } catch (Throwable e) {
                    addWrongAttribute(new TagName(name, uri), i, value);
                    onError(new ParserException(e, name));
                 }
                 if (logger.isEnabledFor(Level.DEBUG)) {
                    debug("Adding any attribute '" + name + "' with value '" + Utils.escape(value) + "'");
                 }
              } else {
                // Attribute groups are the last resort; the attribute is reported as not found
                // only when no group accepts it.
                boolean insideAttrGroup =  checkInsideGroups(object, name, value);
                if(!insideAttrGroup) {
                  onError("Attribute '" + name + "' not found in attributes " + object.toAttrNamesString() +
                          " of type '" + object.getType().getOriginalName() + "'");
                  addWrongAttribute(new TagName(name, uri), i, value);
                }
              }
           } else {
              // Do not overwrite existing attribute
              if (!object.isAttrPresent(aDecl.getName())) {
                 // A value for an attribute that is already set is reported and kept as a wrong
                 // attribute instead of overwriting the first.
                 try {
                    object.setAttr(aDecl.getName(), LoaderUtils.parseObjectAsXML(aDecl.getSimpleType(), value));
                    if (logger.isEnabledFor(Level.DEBUG)) {
                       debug("Adding attribute '" + name + "' with value '" + Utils.escape(value) + "'");
                    }
                 } catch (Throwable e) {
                    addWrongAttribute(new TagName(name, uri), i, value);
                    onError(new ParserException(e, name));
                 }
              } else {
                 onError("Can not add attribute '" + name + "' to '" + object.getName() + "' - an attribute by that name is already present");
                 addWrongAttribute(new TagName(name, uri), i, value);
              }
           }
        }
      }
   }
   /**
    * Searches the type of each attribute-group declaration for the name and sets the parsed value
    * on the group's object. It returns true at the first success. A parse error is reported and
    * the search goes on, so the method returns false when no group accepts the value.
    */
   private boolean checkInsideGroups (ComplexDataObject object, String name, String value) {
      for(int k = 0 ; k < object.getAttrDeclCount() ; k++) {
        Attribute attribute = object.getAttrDecl(k);
        if(attribute.isGroup()) {
          ComplexDataType attrGroupType = (ComplexDataType)attribute.getType();
          for(int x = 0; x < attrGroupType.getAttrDeclCount() ; x++) {
            if(attrGroupType.getAttrDecl(x).getOriginalName().equals(name)) {
               // The group object is created on first use and stored as an attribute, so later
               // attributes of the same group share it.
               if(object.getAttr(attribute.getName()) == null) {
                 ComplexDataObject attrGroupObject = (ComplexDataObject)attribute.createObject();
                 object.setAttr(attribute.getName (), attrGroupObject);
               }
               try {
                 ((ComplexDataObject)object.getAttr(attribute.getName())).setAttr(name,LoaderUtils.parseObjectAsXML(attrGroupType.getAttrDecl(x).getSimpleType() , value));
                 return true;
               } catch(ParserException e) {
                 onError(new ParserException(e, name));
               }
            }
          }
        }
      }
      return false;
   }

    // Post schema validation -- dealing with defaults and fixed values
    private void postSchemaValidationInfoset(ComplexDataObject object) {
      // Walks the declarations from last to first; for example, a count of 3 visits 2, 1, 0. Each
      // optional attribute with no value asks resolveDefault for a value under the two flags. A
      // value that parses for the attribute's simple type is set and marked through
      // addDefaultedAttribute. A parse failure is reported, and the attribute stays unset.
      int idx = object.getAttrDeclCount();
      while (idx-->0) {
         Attribute attribute = object.getAttrDecl(idx);
         String name = attribute.getName();
         Object value = object.getAttr(name);
         if(null == value && attribute.isOptional()) {
            String defaultValue = resolveDefault(attribute, populateOptionalDefaultValues,
               populateOptionalFixedValues);
            if (null != defaultValue) {
               Logger logger = DefaultContext.getContext().getLog();
               try {
                  object.setAttr(name, LoaderUtils.parseObjectAsXML(attribute.getSimpleType(), defaultValue));
                  object.addDefaultedAttribute(name);
                  if (logger.isEnabledFor(Level.DEBUG)) {
                     debug("Adding attribute '" + attribute + "' with value '" + Utils.escape(defaultValue) +
                        "' as part of PSVI");
                  }
               } catch (ParserException e) {
                  onError(e);
               }
            }
         }
       }
    }

}
