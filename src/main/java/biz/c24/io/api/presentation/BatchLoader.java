package biz.c24.io.api.presentation;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.Element;

import org.apache.log4j.Level;
import org.xml.sax.SAXException;

/**
 * Loader which manages batch or sub-batch data.
 */
class BatchLoader extends ChainedLoader {

   private ParseListener listener;

   /**
    * Constructor.
    * @param listener Instance of parse listener that will deal with the elements encountered
    */
   public BatchLoader(ParseListener listener) {
      this.listener = listener;
   }

   @Override
   public void onStartElement(TagName name)
   throws SAXException {
     DefaultContext context = DefaultContext.getContext();
     Element element = context.getExpectedType();
      // If we are a batch, chain a new batch loader in front of the current loader
      // so that nested batches are handled too
      if (isBatch(element)) {
         if (null != listener) {
            ChainedLoader loader = context.getLoader();
            context.setLoader(new BatchLoader(listener).chain(loader));
            if (context.getLog().isEnabledFor(Level.DEBUG)) {
              debug(name + ": Override loader for '" + name + "'");
            }
            try {
               listener.onStartBatch(element);
            } catch (ParserException e) {
               // Listener exceptions are wrapped in SAXException to stop parsing.
               throw new SAXException("Parsing stopped", e);
            }
         } else {
            if (context.getLog().isEnabledFor(Level.WARN))
               warning("Element '" + name + "' is a batch, but no parse listener is set");
         }
      }
      // The superclass start handling runs whether or not the element is a batch.
      super.onStartElement(name);
   }

   @Override
   public void receive(TagName name, Object data)
   throws SAXException {
      // A null name carries the batch element's own text, which is not an entry.
      if (null == name || null == listener) {
         super.receive(name, data);
         return;
      }
      Object external = data;
      // Listeners receive the unwrapped value of simple objects, not the wrapper.
      if (data instanceof SimpleDataObject) {
        external = ((SimpleDataObject) data).getData();
      }
      DefaultContext context = DefaultContext.getContext();
      // The failure is reset after reporting, so it does not mark later entries as failed.
      if (context.isFailed()) {
         try {
            listener.onBatchEntryFailed(external, context.getFailure());
         } catch (ParserException e) {
            throw new SAXException("Parsing stopped", e);
         }
         context.resetFailure();
      } else {
         try {
            // A null result from the listener drops the entry; it is not added to the parent.
            if (null != listener.onBatchEntryParsed(external)) {
               try {
                  super.receive(name, data);
               } catch (Exception e) {
                  // Report the failed entry to the listener and reset the failure
                  DefaultContext errContext = DefaultContext.getContext();
                  onError("Can't add " + name + " to " + errContext.getName());
                  // Failures while adding the entry are reported as failed entries and do not stop
                  // parsing.
                  listener.onBatchEntryFailed(external, errContext.getFailure());
                  errContext.resetFailure();
               }
            }
         } catch (ParserException e) {
            // Pass this to the outside world
            throw new SAXException("Parsing stopped", e);
         }
      }
   }

   @Override
   public void onEndElement(TagName name)
   throws SAXException {
      Element element = DefaultContext.getContext().getExpectedType();
      if (isBatch(element) && null != listener) {
        try {
          // Pass this to the outside world
          listener.onEndBatch(element);
        } catch (ParserException e) {
          throw new SAXException("Parsing stopped", e);
        }
      }
      super.onEndElement(name);
   }

   private boolean isBatch(Element element) {
      if (LoaderUtils.isComplexObject(element)) {
         ComplexDataType type = (ComplexDataType) element.getType();
         // Besides the type's batch flag, the listener may mark further complex elements as
         // batches.
         return type.isProcessAsBatch() || (listener != null && listener.isAdditionalBatch(element));
      } else {
         return false;
      }
   }

}
