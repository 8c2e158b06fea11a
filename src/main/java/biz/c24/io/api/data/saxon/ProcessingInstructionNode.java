package biz.c24.io.api.data.saxon;

import net.sf.saxon.type.Type;

/**
 * A processing instruction node, created as a leaf of the tree
 */
public class ProcessingInstructionNode extends LeafNode {
   private String target;
   /**
    * -1 means the name has not been allocated yet.
    */
   private int nameCode = -1;
   
   ProcessingInstructionNode(String target, String value,
         ElementNode parent, int relativePosition) {
      this.target = target;
      this.value = value;
      this.parent = parent;
      this.relativePosition = relativePosition;
   }
   
   /**
    * Return the type of node.
    * 
    * @return Type.PROCESSING_INSTRUCTION
    * @see net.sf.saxon.type.Type
    */
   public int getNodeKind() {
      return Type.PROCESSING_INSTRUCTION;
   }

   /**
    * @see biz.c24.io.api.data.saxon.LeafNode#getNodeKindRank()
    */
   int getNodeKindRank() {
      // Among same-parent leaves of different kinds, this rank decides the order.
      return 2;
   }
   
   /**
    * Get the name code (a coded form of the QName) of the node, used for names
    * in the name pool. The code is allocated from the name pool on first use.
    * 
    * @see biz.c24.io.api.data.saxon.LeafNode#getNameCode()
    */
   public int getNameCode() {
      if (nameCode == -1) {
         // The code is allocated lazily with an empty prefix and URI, using the target as the
         // local name. The first call therefore touches the name pool.
         nameCode = getNamePool().allocate("", "", target);
      }
      return nameCode;
   }
   
   /**
    * @see biz.c24.io.api.data.saxon.LeafNode#getDisplayName()
    */
   public String getDisplayName() {
      return target;
   }
   
   /**
    * @see biz.c24.io.api.data.saxon.LeafNode#getLocalPart()
    */
   public String getLocalPart() {
      return target;
   }
   
   /**
    * @see biz.c24.io.api.data.saxon.LeafNode#getFingerprint()
    */
   public int getFingerprint() {
      return getNameCode();
   }
   
   public boolean isId() {
      return false;
   }
   
   public boolean isIdref() {
      return false;
   }
   
   
   /**
    * Always false, even when the value is null, unlike the LeafNode default.
    */
   public boolean isNilled() {
      return false;
   }
   
}
