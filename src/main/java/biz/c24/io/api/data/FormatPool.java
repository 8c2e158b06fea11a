/*
 * Hands out reusable Format objects per slot index, creating one through the FormatableDataType
 * when the slot's store yields nothing. Callers take a format, use it and give it back to the same
 * slot. The number of slots is fixed when the pool is built, so an index beyond the factory's
 * count at that time fails; a changed count needs a new pool.
 */
package biz.c24.io.api.data;

import java.lang.ref.WeakReference;
import java.text.Format;

class FormatPool {

    private final FormatableDataType factory;
    private FormatStore []  caches;


    public FormatPool( FormatableDataType factory ) {
       this.factory = factory;
       caches = new FormatStore[factory.getFormatsCount()];
       for( int i = 0; i < caches.length; i++ )
            caches[i] = createStore(); 
    }

    private FormatStore createStore () {
        // Each thread sees only the format it last gave back to that slot.
        return new FormatPoket();
    }

    public Format takeFormat( int idx ) {
        Format result = caches[idx].pop();
        if( null != result )
            return result;
        
        return factory.createFormat( idx );
    }
    
    public boolean isEmpity(){
        // With a FormatStack store this check also removes the top entry.
        return caches[0].pop() == null;
        
    }

    public void giveFormat( int idx, Format format ) {
        caches[idx].push( format );
    }

    static class FormatStack implements FormatStore {

        private LinkedReference  top;

        public void push( Format ref ) {
            LinkedReference node = new LinkedReference( ref );
            synchronized( this ) {
                node.prev = this.top;
                this.top = node;
            }
        }

        public synchronized Format pop() {
            if( null != this.top ) {
                 // The referent may have been collected, so this can return null even when entries
                 // remain.
                 Format result =  (Format) top.get();
                 top = top.prev;
                 return result;
            }
            return  null;
        }


    }

    static class LinkedReference extends WeakReference {
        LinkedReference prev;

        LinkedReference( Format referent ) {
            super( referent );
        }

    }

    static class FormatPoket implements FormatStore {

        private ThreadLocal holder = new ThreadLocal();

        
        public void push( Format ref ) {
            holder.set( ref );
        }

        public Format pop() {
            return (Format) holder.get();
        }
    }

    interface FormatStore {

        void push( Format format );
        Format pop();
    }


}
